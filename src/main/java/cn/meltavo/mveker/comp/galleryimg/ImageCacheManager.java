/*
 * A process-wide bitmap memory cache keyed by image address. It is sized in bytes to one eighth of
 * the VM's maximum heap and evicts the least recently used entries. getInstance lazily creates the
 * single shared instance.
 */
package cn.meltavo.mveker.comp.galleryimg;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片浏览的图片内存缓存（按图片地址），最多占用可用内存的八分之一。
 */
public class ImageCacheManager {

	private static ImageCacheManager mInstance;

	private LruCache<String, Bitmap> mMemoryCache;

	protected ImageCacheManager() {
		// maxMemory is in bytes and sizeOf also returns bytes, so both use the same unit; a 64 MB
		// maximum heap gives an 8 MB cache.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new ImageCacheManager();
		}
		return mInstance;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key is kept and later ones are dropped. The lookup also
		// marks the existing entry as recently used.
		if (key != null && bitmap != null && getBitmapFromMemoryCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemoryCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}
}
