/*
 * Shows one magazine entry as a waterfall cell, with an image and the entry's content text, and
 * loads the image on a background thread. The caller sets the item width and an optional handler
 * before calling LoadImage. The worker decodes the first comma-separated imgUrl into the public
 * bitmap field, then posts a UI-thread step. That step resizes narrow images, falls back to a
 * square placeholder on failure, and sends this view to the handler. recycle and Reload release
 * the bitmap and fetch it again without touching layout.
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
import cn.meltavo.mveker.PictureCatalogWaterFallActivity;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.Magazine;

import org.apache.commons.lang.StringUtils;

public class PictureFlowView extends LinearLayout {
	private Magazine magazine;
	private Context context;
	private int itemWidth;
	/**
	 * Shared between the worker threads and the UI thread; recycle sets it back to null, which is
	 * what lets Reload run again.
	 */
	public Bitmap bitmap;

    private AnimationDrawable loadingAnimation;
    
	private ImageView imgView;
	private TextView descView;
	private View itemView;
	
	/**
	 * Load id, column and row are only stored and returned here for the code that places the
	 * cells.
	 */
	private int loadid;
	private int columnIndex;
	private int rowIndex;
	
	private Handler viewHandler;
	
	/**
	 * magazine must be non-null at construction, because Init reads and may write its contentText.
	 */
	public PictureFlowView(Context context, Magazine magazine) {
		super(context);
		this.magazine = magazine;
		this.context = context;
		Init();		
	}
	
	private void Init(){
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(context);
        itemView = inflater.inflate(R.layout.picture_catalog_waterfall_item, null);
        imgView = (ImageView)itemView.findViewById(R.id.picture_catalog_item_img);
        descView = (TextView)itemView.findViewById(R.id.picture_catalog_item_desc);
        // Missing text is replaced by an empty string on the magazine object itself, so other
        // holders of that object see the change too.
        if(magazine.contentText==null || magazine.contentText.length()==0)
        	magazine.contentText="";
        descView.setText(magazine.contentText);
        setLayoutParams(lp);
        addView(itemView);
	}
	
	public void LoadImage(){
		if(magazine!=null){			
			new LoadImageThread().start();
		}
	}
	
	/**
	 * The ImageView lets go of the bitmap before it is recycled, so the view is not left pointing
	 * at freed pixels.
	 */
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
		if(bitmap == null && magazine!=null){
			new ReloadImageThread().start();
		}
	}
	
	public  Magazine getMagazine() {
		return magazine;
	}

	public void setMagazine(Magazine magazine) {
		this.magazine = magazine;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	/**
	 * Must be set before LoadImage, because the loader decodes and sizes the cell from itemWidth;
	 * the description gets 10 pixels less, e.g. 300 gives 290.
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

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	
	public int getLoadId() {
		return loadid;
	}

	public void setLoadId(int loadid) {
		this.loadid = loadid;
	}
	
	class LoadImageThread extends Thread{		
		public LoadImageThread(){
			
		}
		
		@Override
		public void run() {
			if(magazine!=null && imgView!=null){
				// With a null imgUrl, split receives an empty string and returns an empty array,
				// so no load or callback happens.
				String[] urls = StringUtils.split(magazine.imgUrl==null?"":magazine.imgUrl, ",");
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
									// Narrow images are stretched to the cell width with the
									// height scaled to match: a 150x100 bitmap in a 300-wide cell
									// gives 300*100/150 = 200. Images at least as wide as the cell
									// keep whatever layout params the view already has.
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
										// The parent and the item layout are also asked to lay out
										// again so the column picks up the new height.
										imgView.getParent().requestLayout();						
										itemView.requestLayout();
									}
									
									imgView.setImageBitmap(bitmap);
									imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
									
									Handler h1 = getViewHandler();
									if(h1!=null){
										Message m = h1.obtainMessage(PictureCatalogWaterFallActivity.PICTURE_MSG_SENDDATA,PictureFlowView.this);
										h1.sendMessage(m);
									}
			                	}else{
			                		// On a null bitmap the view becomes an itemWidth square with
			                		// the loading drawable as background, and the handler is
			                		// notified just as on success.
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
										Message m = h1.obtainMessage(PictureCatalogWaterFallActivity.PICTURE_MSG_SENDDATA,PictureFlowView.this);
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
	 * Only used after the bitmap is cleared; it puts the decoded image back into the existing
	 * layout without resizing or messaging the handler.
	 */
	class ReloadImageThread extends Thread{		
		public ReloadImageThread(){
			
		}
		
		@Override
		public void run() {
			if(magazine!=null && imgView!=null){
				String[] urls = StringUtils.split(magazine.imgUrl==null?"":magazine.imgUrl, ",");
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
	
	public PictureFlowView setViewHandler(Handler handler) {
		this.viewHandler = handler;
		return this;
	}

}
