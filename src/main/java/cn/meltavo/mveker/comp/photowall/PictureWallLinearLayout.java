/*
 * Lays pictures out in two columns, always placing the next one into the currently shorter column.
 * showView must run first: it binds the data, finds both columns, records the column width, and
 * loads the first page. Each page of 30 entries starts one LoadImageTask per entry. Each task
 * loads that entry's first image scaled to the column width, then adds a cell and tags it with its
 * top, bottom and URL. A static handler polls the scroll offset every 5 ms until it stops
 * changing, then calls checkVisibility to rebind cells.
 */
package cn.meltavo.mveker.comp.photowall;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.Magazine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 图片墙视图控件
 */
public class PictureWallLinearLayout extends LinearLayout {
	private Context mContext;
	
	private LinearLayout firstColumn;
	private LinearLayout secondColumn;

	private List<View> itemViewList = new ArrayList<View>();

	/**
	 * Running pixel totals of the scaled heights placed in each column, compared to choose where
	 * the next cell goes.
	 */
	private int firstColumnHeight;
	private int secondColumnHeight;
	/**
	 * Read once in showView. All image scaling and decode bounds use this value.
	 */
	private int columnWidth;

	private boolean loadOnce;

	public static final int PAGE_SIZE = 30;
	/**
	 * Index of the next page; it advances only after that page's tasks are started.
	 */
	private int page;
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private ProgressBar loadingBar;
	private ImageLoader imageLoader;

	/**
	 * Static, and replaced with a new set by every constructor.
	 */
	private static Set<LoadImageTask> taskCollection;

	/**
	 * Static and shared. It starts at -1, so the first poll normally reschedules instead of
	 * checking.
	 */
	private static int lastScrollY = -1;

	/**
	 * For scroll offsets 400, 420, 420, the first two messages reschedule and the third calls
	 * checkVisibility. The message's obj must be a PictureWallLinearLayout.
	 */
	private static Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			PictureWallLinearLayout myScrollView = (PictureWallLinearLayout) msg.obj;
			int scrollY = myScrollView.getScrollY();
			if (scrollY == lastScrollY) {
				// 如果相等，则说明已经停止滚动了
				myScrollView.checkVisibility();
			} else {
				lastScrollY = scrollY;
				Message message = new Message();
				message.obj = myScrollView;
				handler.sendMessageDelayed(message, 5); // 单位是毫秒
			}
		}
	};

	public PictureWallLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		taskCollection = new HashSet<LoadImageTask>();

		imageLoader = ImageLoader.getInstance();
		this.mContext = context;
	}

	public void showView(ArrayList<Parcelable> dataList, ProgressBar loadingBar) {
		this.dataList = dataList;
		this.loadingBar = loadingBar;

		firstColumn = (LinearLayout) findViewById(R.id.first_column);
		secondColumn = (LinearLayout) findViewById(R.id.second_column);
		
		columnWidth = firstColumn.getWidth();

		loadOnce = true;
		loadMoreViews();
	}

	public void loadMoreViews() {
		// With page 1 and 45 entries, this gives 30 to 60, and the end is clamped to 45 below.
		int startIndex = page * PAGE_SIZE;
		int endIndex = page * PAGE_SIZE + PAGE_SIZE;
		if (startIndex < dataList.size()) {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			}

			if (endIndex > dataList.size()) {
				endIndex = dataList.size();
			}
			for (int i = startIndex; i < endIndex; i++) {
				LoadImageTask task = new LoadImageTask();
				taskCollection.add(task);
				task.execute((Magazine) dataList.get(i));
			}
			// When the page is past the end, no tasks start; the user gets a toast and the bar is
			// hidden.
			page++;
		} else {
			Toast.makeText(this.getContext(),
					"已没有更多图片", Toast.LENGTH_SHORT)
					.show();
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
		}
	}

	public void checkVisibility() {

		// Relies on the tags each cell carries and rewrites its image and text.
		for (int i = 0; i < itemViewList.size(); i++) {
			View itemView = itemViewList.get(i);
			ImageView imgView = (ImageView) itemView
					.findViewById(R.id.picture_catalog_item_img);
			TextView descView = (TextView) itemView
					.findViewById(R.id.picture_catalog_item_desc);
			Magazine vo = (Magazine) itemView.getTag(R.string.photo_wall_vo);
			int border_top = (Integer) itemView.getTag(R.string.border_top);
			int border_bottom = (Integer) itemView
					.getTag(R.string.border_bottom);
			String imageUrl = (String) itemView.getTag(R.string.image_url);
			Bitmap bitmap = imageLoader.getBitmapFromMemoryCache(imageUrl);
			if (bitmap != null) {
				imgView.setImageBitmap(bitmap);
			} else {
				// This no-argument task has no cell to update, so its result goes through
				// addItemView's new-cell branch.
				LoadImageTask task = new LoadImageTask();
				task.execute(vo);
			}

			if (vo.contentText == null || vo.contentText.length() == 0) {
				vo.contentText = "";
			}
			descView.setText(vo.contentText);
		}
	}


	/**
	 * Decodes off the main thread and places the cell on it. A null mItemView means a new cell;
	 * otherwise the existing cell's image is replaced.
	 */
	class LoadImageTask extends AsyncTask<Magazine, Void, Bitmap> {
		private PictureFlowView1 mItemView;

		private Magazine mMagazine;

		public LoadImageTask() {
		}

		public LoadImageTask(PictureFlowView1 itemView) {
			this.mItemView = itemView;
		}

		protected Bitmap doInBackground(Magazine... params) {
			mMagazine = params[0];
			// On a cache miss, the first URL is loaded synchronously on the worker thread, bounded
			// by column width and screen height.
			Bitmap imageBitmap = imageLoader
					.getBitmapFromMemoryCache(mMagazine.imgUrl);
			if (imageBitmap == null) {
				 
				String[] imgUrls = StringUtils.split(mMagazine.imgUrl == null? "" : mMagazine.imgUrl, ",");
				// No URLs makes the result null, so onPostExecute adds nothing.
				if (imgUrls.length == 0) {
					return null;
				}
				imageBitmap = CommImageFetcher.syncLoadImageFromResUrl(mContext, imgUrls[0], columnWidth, App.getMetrics(mContext).heightPixels);
			}
			return imageBitmap;
		}


		@SuppressWarnings("deprecation")
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				// A 600x900 bitmap in a 300-pixel column gives a ratio of 2.0 and a height of 450.
				double ratio = bitmap.getWidth() / (columnWidth * 1.0);
				int scaledHeight = (int) (bitmap.getHeight() / ratio);
				addItemView(mMagazine, bitmap, columnWidth, scaledHeight);
			}
		}

		private void addItemView(Magazine vo, Bitmap bitmap, int width,
				int height) {
						
			String[] imgUrls = StringUtils.split(vo.imgUrl == null? "" : vo.imgUrl, ",");
			
			if(mItemView != null){
				ImageView imgView = (ImageView) mItemView
						.findViewById(R.id.picture_catalog_item_img);
				TextView descView = (TextView) mItemView.findViewById(R.id.picture_catalog_item_desc);
				imgView.setImageBitmap(bitmap);
			}else{
				mItemView = new PictureFlowView1(mContext, vo);
				ImageView imgView = (ImageView) mItemView
						.findViewById(R.id.picture_catalog_item_img);
				TextView descView = (TextView) mItemView.findViewById(R.id.picture_catalog_item_desc);

				imgView.setImageBitmap(bitmap);
				// The URL tag is the cache key checkVisibility looks up.
				mItemView.setTag(R.string.image_url, imgUrls[0]);
				
				LinearLayout column = findColumnToAdd(mItemView, height);
				
				column.addView(mItemView);
				itemViewList.add(mItemView);
			}
		}


		private LinearLayout findColumnToAdd(PictureFlowView1 childView,
				int height) {
			// Ties go to the first column. For heights 450 and 300 the cell goes second, tagged
			// top 300 and bottom 300 plus its height.
			if (firstColumnHeight <= secondColumnHeight) {
				childView.setTag(R.string.border_top, firstColumnHeight);
				firstColumnHeight += height;
				childView.setTag(R.string.border_bottom, firstColumnHeight);
				return firstColumn;
			} else {
				childView.setTag(R.string.border_top, secondColumnHeight);
				secondColumnHeight += height;
				childView.setTag(R.string.border_bottom, secondColumnHeight);
				return secondColumn;
			}
		}
	}
}
