/*
 * Shows one image per magazine entry in a Gallery, using the first of the entry's comma-separated
 * image URLs. Each getView call builds a fresh image view showing a placeholder. It then fills the
 * view from the shared memory cache, or starts an async fetch whose callback adds the bitmap to
 * that cache.
 */
package cn.meltavo.mveker.comp.galleryimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.Magazine;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ImageGalleryAdapter extends BaseAdapter {
	/**
	 * getView casts each element to Magazine, so every entry must be one.
	 */
	public ArrayList<Parcelable> mList = new ArrayList<Parcelable>();

	private ImageCacheManager mImageCacheManager;
	
	private Context mContext;

	public ImageGalleryAdapter(Context context, ArrayList<Parcelable> data) {
		mList = data;
		this.mContext = context;
		mImageCacheManager = ImageCacheManager.getInstance();
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored and a new view is built on every call, so each fetch callback
		// writes only to the view it was created for.
		final MyImageView view = new MyImageView(mContext);

		view.setLayoutParams(new Gallery.LayoutParams(
				Gallery.LayoutParams.FILL_PARENT,
				Gallery.LayoutParams.FILL_PARENT));
		view.setImageResource(R.drawable.default_img);
		// The original scale type is saved before the placeholder switches to CENTER_INSIDE, and
		// it is restored once a real bitmap is shown.
		final ImageView.ScaleType stype = view.getScaleType();
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		Magazine magazine = (Magazine) mList.get(position);

		// A null imgUrl becomes "" and yields no URLs. For "a.jpg,b.jpg" only "a.jpg" is used.
		String[] imgUrls = StringUtils.split(magazine.imgUrl == null ? ""
				: magazine.imgUrl, ",");
		if (imgUrls == null || imgUrls.length == 0) {
			return view;
		}
		Bitmap pic = mImageCacheManager.getBitmapFromMemoryCache(imgUrls[0]);
		if (pic != null) {
			view.setScaleType(stype);
			view.setImageBitmap(pic);
		} else {
			// On success the bitmap is cached under its URL and shown. On null the placeholder
			// comes back, but the scale type stays CENTER_INSIDE.
			CommImageFetcher.loadImageFromResUri(mContext, imgUrls[0],
					App.imgW, App.imgH, new CommImageFetcher.OnImageFetchedListener() {
						@Override
						public void onImageFetched(String url, Bitmap bm) {
							if (bm != null) {
								view.setScaleType(stype);
								mImageCacheManager.addBitmapToMemoryCache(url,
										bm);
								view.setImageBitmap(bm);
							} else {
								view.setImageBitmap(null);
								view.setImageResource(R.drawable.default_img);
							}
						}
					});
		}
		return view;
	}

}
