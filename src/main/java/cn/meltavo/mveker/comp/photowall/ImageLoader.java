/*
 * A second singleton of the same bitmap cache, separate from ImageCacheManager's instance, so each
 * one has its own budget of one eighth of the heap.
 */
package cn.meltavo.mveker.comp.photowall;

import cn.meltavo.mveker.comp.galleryimg.ImageCacheManager;

/**
 * 图片墙的图片内存缓存（按图片地址），与图片浏览的缓存一样，自有一份。
 */
public class ImageLoader extends ImageCacheManager {

	private static ImageLoader mImageLoader;

	public static synchronized ImageLoader getInstance() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader();
		}
		return mImageLoader;
	}
}
