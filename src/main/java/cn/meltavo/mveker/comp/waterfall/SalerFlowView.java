/*
 * Shows one seller as a waterfall cell: the seller's name under a photo that is fetched on a
 * worker thread. Callers set the item width and an optional handler, then call LoadImage. The
 * worker decodes the first comma-separated photo into the public bitmap field, then a UI-thread
 * step adjusts the ImageView size. That step shows the photo or a placeholder and passes this view
 * to the handler. recycle frees the bitmap, and Reload refetches it only while the bitmap is null.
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
import cn.meltavo.mveker.SalesIntroductionActivity;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.Saler;

import org.apache.commons.lang.StringUtils;

public class SalerFlowView extends LinearLayout {
	private Saler saler;
	private Context context;
	private int itemWidth;
	/**
	 * Set from the loader threads and read on the UI thread and in recycle; null marks a cell with
	 * no image, the only case in which Reload fetches.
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
	 * saler must not be null, since Init reads its name during construction.
	 */
	public SalerFlowView(Context context, Saler saler) {
		super(context);
		this.saler = saler;
		this.context = context;
		Init();		
	}
	
	private void Init(){
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(context);
        itemView = inflater.inflate(R.layout.sales_introduction_waterfall_item, null);
        imgView = (ImageView)itemView.findViewById(R.id.sales_introduction_item_img);
        descView = (TextView)itemView.findViewById(R.id.sales_introduction_item_name);
        descView.setText(saler.name);
        setLayoutParams(lp);
        addView(itemView);
	}
	
	public void LoadImage(){
		if(saler!=null){	
			new LoadImageThread().start();
		}
	}
	
	/**
	 * Clearing the ImageView first keeps it from drawing a bitmap that is about to be recycled.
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
		if(bitmap == null && saler!=null){
			new ReloadImageThread().start();
		}
	}
	
	public  Saler getSaler() {
		return saler;
	}

	public void setSaler(Saler saler) {
		this.saler = saler;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	/**
	 * Set this before LoadImage, because the worker uses itemWidth to decode and to size the cell;
	 * the name is capped 10 pixels narrower, e.g. 240 gives 230.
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
			if(saler!=null && imgView!=null){
				// A null photo is treated as an empty string, and split then returns an empty
				// array, so no fetch happens; only the first comma-separated entry is loaded.
				String[] photos = StringUtils.split(saler.photo==null?"":saler.photo, ",");
				if(photos!=null && photos.length>0){
					bitmap = CommImageFetcher
							.syncLoadImageFromResUrl(context, photos[0], itemWidth,
									App.getMetrics(context).heightPixels);
					
		    		if(context!=null){
						((Activity)context).runOnUiThread(new Runnable(){
							public void run(){
								if(bitmap != null){
									int w = bitmap.getWidth();
									int h =  bitmap.getHeight();
									// A photo narrower than the cell is widened to itemWidth with
									// the same aspect ratio, e.g. 120x180 in a 240-wide cell gives
									// 240*180/120 = 360; wider photos leave the layout params
									// unchanged.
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
										Message m = h1.obtainMessage(SalesIntroductionActivity.SALER_MSG_SENDDATA,SalerFlowView.this);
										h1.sendMessage(m);
									}
			                	}else{
			                		// A failed fetch leaves an itemWidth square with the loading
			                		// drawable, and the handler still gets this view, so the
			                		// caller gets a reply for each load that reaches this step.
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
										Message m = h1.obtainMessage(SalesIntroductionActivity.SALER_MSG_SENDDATA,SalerFlowView.this);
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
	 * Repeats the fetch of the first photo after recycle but only sets the image, without resizing
	 * or notifying the handler.
	 */
	class ReloadImageThread extends Thread{		
		public ReloadImageThread(){
			
		}
		
		@Override
		public void run() {
			if(saler!=null && imgView!=null){
				String[] photos = StringUtils.split(saler.photo==null?"":saler.photo, ",");
				if(photos!=null && photos.length>0){
					bitmap = CommImageFetcher
							.syncLoadImageFromResUrl(context, photos[0], itemWidth,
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
	
	public SalerFlowView setViewHandler(Handler handler) {
		this.viewHandler = handler;
		return this;
	}

}
