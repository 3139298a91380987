/*
 * Shows one favorite as a waterfall cell: an inflated item layout with an image and the favor's
 * name, with the picture fetched off the UI thread. The caller sets the item width and an optional
 * handler, then calls LoadImage. A worker thread decodes the first URL into the shared bitmap
 * field, and a UI-thread step sizes the ImageView, shows the image or a placeholder, and notifies
 * the handler. recycle frees the bitmap, and Reload fetches it again.
 */
package cn.meltavo.mveker.comp.waterfall;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.FavorCatalogWaterFallActivity;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.Favor;

import org.apache.commons.lang.StringUtils;

public class FavorFlowView extends LinearLayout {
	private Favor favor;
	private Context context;
	private int itemWidth;
	/**
	 * Written by the loader threads and read on the UI thread, by recycle and by Reload; null
	 * means no image is held, which is the only state in which Reload starts a fetch.
	 */
	public Bitmap bitmap;

    private AnimationDrawable loadingAnimation;
    
	private ImageView imgView;
	private TextView descView;
	private View itemView;
	
	private int loadid;
	private int columnIndex;
	private int rowIndex;
	
	private Handler viewHandler;
	
	/**
	 * favor must not be null here, because Init reads its name at once even though the load
	 * methods check for null.
	 */
	public FavorFlowView(Context context, Favor favor) {
		super(context);
		this.favor = favor;
		this.context = context;
		Init();		
	}
	
	private void Init(){
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(context);
        itemView = inflater.inflate(R.layout.favor_catalog_waterfall_item, null);
        imgView = (ImageView)itemView.findViewById(R.id.favor_catalog_item_img);
        descView = (TextView)itemView.findViewById(R.id.favor_catalog_item_name);
        descView.setText(favor.favorname);
        setLayoutParams(lp);
        addView(itemView);
	}
	
	public void LoadImage(){
		if(favor!=null){	
			new LoadImageThread().start();
		}
	}
	
	public void recycle(){
		if(imgView!=null){
			imgView.setImageBitmap(null);
		}	
		
		if(bitmap!=null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	public void Reload(){
		if(bitmap == null && favor!=null){
			new ReloadImageThread().start();
		}
	}
	
	public  Favor getFavor() {
		return favor;
	}

	public void setMagazine(Favor favor) {
		this.favor = favor;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	/**
	 * Call this before LoadImage, since the loader uses itemWidth both as the decode width and as
	 * the cell width; the name text is kept 10 pixels narrower, so 200 gives a max width of 190.
	 */
	public void setItemWidth(int itemWidth) {
		if(descView!=null){
			this.descView.setMaxWidth(itemWidth-10);
		}
		this.itemWidth = itemWidth;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getLoadId() {
		return loadid;
	}

	public void setLoadId(int loadid) {
		this.loadid = loadid;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	class LoadImageThread extends Thread{		
		public LoadImageThread(){
			
		}
		
		@Override
		public void run() {
			if(favor!=null && imgView!=null){
				// A null picurl becomes an empty string, which split turns into an empty array, so
				// nothing is loaded; of several comma-separated URLs only the first is used.
				String[] urls = StringUtils.split(favor.picurl==null?"":favor.picurl, ",");
				if(urls!=null && urls.length>0){
					bitmap = CommImageFetcher
							.syncLoadImageFromResUrl(context, urls[0], itemWidth,
									App.getMetrics(context).heightPixels);
					
		    		if(context!=null){
						((Activity)context).runOnUiThread(new Runnable(){
							public void run(){
								if(bitmap != null){
									int w = bitmap.getWidth();
									int h =  bitmap.getHeight();
									// Only images narrower than the cell are resized, to itemWidth
									// wide with the aspect ratio kept: a 100x150 bitmap in a
									// 200-wide cell gets a height of 200*150/100 = 300, while
									// wider images keep the current layout params.
									if(w<itemWidth){	
										LayoutParams para = (LayoutParams)imgView.getLayoutParams();
										int height = itemWidth*h/w;
						        		if(para == null){	            			
											para = new LayoutParams(itemWidth, height);
						        		}else{
						        			para.width = itemWidth;
						        			para.height = height;
						        		}
										imgView.setLayoutParams(para);	
										imgView.requestLayout();
										imgView.getParent().requestLayout();						
										itemView.requestLayout();
									}
									
									imgView.setImageBitmap(bitmap);
									imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
									
									Handler h1 = getViewHandler();
									if(h1!=null){
										// The message carries this view as its object and is sent
										// after the image is set.
										Message m = h1.obtainMessage(FavorCatalogWaterFallActivity.FAVOR_MSG_SENDDATA,FavorFlowView.this);
										h1.sendMessage(m);
									}
			                	}else{
			                		// On a failed fetch the cell becomes an itemWidth square with
			                		// the loading drawable behind it, and the handler is still
			                		// notified, so the caller hears back either way.
			                		LayoutParams para = (LayoutParams)imgView.getLayoutParams();
			                		if(para == null){	            			
										para = new LayoutParams(itemWidth, itemWidth);
			                		}else{
			                			para.width = itemWidth;
			                			para.height = itemWidth;
			                		}
									imgView.setLayoutParams(para);					
									imgView.requestLayout();
									imgView.getParent().requestLayout();						
									itemView.requestLayout();
									imgView.setBackgroundResource(R.drawable.default_loading_1);						
									imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			                		
									Handler h1 = getViewHandler();
									if(h1!=null){
										Message m = h1.obtainMessage(FavorCatalogWaterFallActivity.FAVOR_MSG_SENDDATA,FavorFlowView.this);
										h1.sendMessage(m);
									}
			                	}
							}
						});
		    		}
				}
			}
		}
		
	}
	
	/**
	 * Fetches the same first URL again after recycle but only sets the image: there is no resize,
	 * no placeholder and no handler message.
	 */
	class ReloadImageThread extends Thread{		
		public ReloadImageThread(){
			
		}
		
		@Override
		public void run() {
			if(favor!=null && imgView!=null){
				String[] urls = StringUtils.split(favor.picurl==null?"":favor.picurl, ",");
				if(urls!=null && urls.length>0){
					bitmap = CommImageFetcher
							.syncLoadImageFromResUrl(context, urls[0], itemWidth,
									App.getMetrics(context).heightPixels);
					
		    		if(context!=null){
						((Activity)context).runOnUiThread(new Runnable(){
							public void run(){
								if(bitmap != null){
									imgView.setImageBitmap(bitmap);
			                	}	                	
							}
						});
		    		}
				}
			}
		}
	}

	public Handler getViewHandler() {
		return viewHandler;
	}
	
	public FavorFlowView setViewHandler(Handler handler) {
		this.viewHandler = handler;
		return this;
	}

}
