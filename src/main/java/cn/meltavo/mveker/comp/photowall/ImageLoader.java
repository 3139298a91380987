package cn.meltavo.mveker.comp.photowall;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片墙的图片内存缓存（按图片地址），最多占用可用内存的八分之一。
 */
public class ImageLoader {

	private static ImageLoader mImageLoader;

	private LruCache<String, Bitmap> mMemoryCache;

	private ImageLoader() {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageLoader getInstance() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader();
		}
		return mImageLoader;
	}

	public Bitmap getBitmapFromMemoryCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}
}
