/* Stand-in for afinal's FinalBitmap (net.tsz.afinal, not served by any registry): display() shows
 * the loading image, fetches the URL on a background thread, decodes it no larger than the
 * configured size and shows it, or the load-fail image when fetching or decoding fails. */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches and decodes every image afresh with no memory or disk cache and ignores the Context
 * passed to create, unlike afinal's FinalBitmap, which caches bitmaps in memory and on disk.
 */
public class FinalBitmap {

	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FinalBitmap");
			t.setDaemon(true);
			return t;
		}
	});

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int loadingImage;
	private int loadfailImage;
	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	public static FinalBitmap create(Context ctx) {
		return new FinalBitmap();
	}

	public void configLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configLoadfailImage(int resId) {
		loadfailImage = resId;
	}

	public void configBitmapMaxWidth(int w) {
		maxWidth = w;
	}

	public void configBitmapMaxHeight(int h) {
		maxHeight = h;
	}

	public void display(final ImageView view, final String url) {
		final int failImage = loadfailImage;
		final int w = maxWidth, h = maxHeight;
		view.setTag(url);
		if (loadingImage != 0) {
			view.setImageResource(loadingImage);
		}
		POOL.execute(new Runnable() {
			public void run() {
				final Bitmap bmp = load(url, w, h);
				handler.post(new Runnable() {
					public void run() {
						if (url == null ? view.getTag() != null : !url.equals(view.getTag())) {
							return; // the view was given another URL meanwhile
						}
						if (bmp != null) {
							view.setImageBitmap(bmp);
						} else if (failImage != 0) {
							view.setImageResource(failImage);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String url, int maxW, int maxH) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			byte[] data = out.toByteArray();
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 1;
			while (opts.outWidth / opts.inSampleSize > maxW || opts.outHeight / opts.inSampleSize > maxH) {
				opts.inSampleSize *= 2;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (Exception e) {
			return null;
		}
	}
}
