/*
 * Feeds a Gallery one ImageView per URL. Each view is two fifths of the screen width tall and
 * shows a default picture until CommImageFetcher delivers the bitmap. The context must be an
 * Activity, because the fetch callback casts it to check whether the Activity is finishing.
 */
package cn.meltavo.mveker.comp;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.R;

public class ImageAdapter extends BaseAdapter{
	private Context mContext;
	private String[] mUrls;
	int mGalleryItemBackground;
	
	public ImageAdapter(Context c, String[] urls){
		mContext = c;
		mUrls = urls;
		
		// Reads index 0 of the styleable as a resource id, falling back to 0 when the theme does
		// not set it.
		TypedArray android = c.obtainStyledAttributes(R.styleable.Gallery);
		mGalleryItemBackground = android.getResourceId(0, 0);
		
		android.recycle();
	}
	
	public int getCount() {
		return mUrls.length;
	}

	public Object getItem(int arg0) {
		return mUrls[arg0];
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new ImageView is built on every call; convertView is not used.
		final ImageView iv = new ImageView(mContext);
		// For example, a 1080 px wide screen gives 1080 * 2 / 5 = 432 px.
		int height = App.getMetrics(mContext).widthPixels * 2 / 5;
		Gallery.LayoutParams lp = new Gallery.LayoutParams(
				Gallery.LayoutParams.WRAP_CONTENT, 
				height);
		iv.setLayoutParams(lp);
		
		String imgUrl = mUrls[position];
		
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		iv.setImageResource(R.drawable.default_img);
		if(imgUrl!=null && imgUrl.length()!=0){
			CommImageFetcher.loadImageFromResUri(mContext, imgUrl, App.getMetrics(mContext).widthPixels, height, new CommImageFetcher.OnImageFetchedListener() {
				public void onImageFetched(String url, Bitmap bitmap) {
					if (bitmap != null) {
						//先判断Activity是否已经finished
						if (((Activity)mContext).isFinishing()) {
							// A finishing Activity no longer shows the view, so the bitmap is
							// recycled instead of set.
							bitmap.recycle();
						}else{
							iv.setImageBitmap(bitmap);
						}
					}
				}
			});	
		}
		
		return iv;
	}
	
	public float getScale(boolean focused, int offset) {  
	    /* Formula: 1 / (2 ^ |offset|) */  
	    return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));  
	}  
	
}
