/*
 * Loads one image by URL into an ImageView on a background thread while a default drawable is
 * shown. doInBackground looks in CacheService.sImageCache under Crc64Long of the URL, downloads
 * with IoUtil.getBytesByURL on a miss, decodes into mBitmap and stores the bytes. onPostExecute
 * shows the bitmap on success and reports the outcome to an optional listener.
 */
package cn.meltavo.mveker.comp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.IoUtil;

public  class FetchWeiboImageTask extends AsyncTask<String, String, Boolean>{

	private OnFinishedListener onFinishedListener;

 
	public interface OnFinishedListener {
		void onFinished(boolean boo,Bitmap draw);
	}

	BitmapDrawable defaultBitmap   ;
	
	int      position;
	ImageView view;
	Bitmap mBitmap;
	public FetchWeiboImageTask(int position, ImageView view ,
			 BitmapDrawable defaultBitmap) {
		super();
		 
		this.position = position;
		this.view = view;
		this.defaultBitmap = defaultBitmap;
	}

	/**
	 * Null until doInBackground has decoded an image.
	 */
	public Bitmap getBitmap(){
		return mBitmap;
	}

	/**
	 * Acts only when a default was given, and casts the view's drawable to BitmapDrawable. The
	 * current bitmap is recycled unless it is the default's own, so the shared default is never
	 * recycled.
	 */
	@Override
	protected void onPreExecute() {
		if (defaultBitmap != null) {
			
			BitmapDrawable img = (BitmapDrawable) view.getDrawable();
			if (img != null && img.getBitmap() != null) {
				// Before setting a new
				// background, call .recycle() on the ImageView's current
				// background. This will
				// reduce java heap usage, in
				// most cases saving several
				// megabytes each time you
				// recycle a resource.

				if (img.getBitmap() != defaultBitmap.getBitmap()) {
					img.getBitmap().recycle();
					view.setImageDrawable(null);
					view.refreshDrawableState();
				}
			} 

			view.setImageDrawable(defaultBitmap);
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		//建议先从缓存中寻找，如果没有，则从网络上下载
		String url = params[0];
		
		long key = CommImageFetcher.Crc64Long(url);
		// With sImageCache null, every call downloads and nothing is stored.
		byte[] imgData = CacheService.sImageCache!=null
				?CacheService.sImageCache.get(key, 0L)
				:null ;
		if ( imgData == null ){
			imgData = IoUtil.getBytesByURL(url);
		}
		if (imgData != null) {
			
			mBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
			// Bytes are written back even when they came from the cache, rewriting the same key.
			if (CacheService.sImageCache != null ){
				CacheService.sImageCache.put(key, imgData, 0);
				CacheService.sImageCache.flush();
			}
			return true;
		} else {
			return false;
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The result means bytes were obtained, not that decoding succeeded, so mBitmap can still
		// be null here.
		if (result) {
			view.setImageBitmap(mBitmap);
			view.requestLayout();
			view.invalidate();
		}
		
		if (onFinishedListener != null){
			onFinishedListener.onFinished(result,mBitmap);
		}
	}

	public void setOnFinishedListener(OnFinishedListener onFinishedListener) {
		this.onFinishedListener = onFinishedListener;
	}

 
	
}
