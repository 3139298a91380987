/*
 * Shows a module's magazine items as pictures in a two-column waterfall, with pull-to-refresh and
 * loading more at the bottom. On create, the columns are built and a MagazineDAO loads the first
 * page into loadListener. That listener keeps only items whose ids are not already shown and
 * starts an EThread. The thread creates one PictureFlowView at a time and waits until the handler,
 * on PICTURE_MSG_SENDDATA, has placed the previous view in the shortest column. Reaching the
 * bottom calls loadMore, and a refresh clears all column state and rebuilds it through initLayout.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.RefreshableView;
import cn.meltavo.mveker.comp.photowall.ImageLoader;
import cn.meltavo.mveker.comp.waterfall.LazyScrollView;
import cn.meltavo.mveker.comp.waterfall.PictureFlowView;
import cn.meltavo.mveker.dao.BaseMapDAO;
import cn.meltavo.mveker.dao.MagazineDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.Magazine;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 类说明：页面：列表界面－大图（瀑布流）
 */
public class PictureCatalogWaterFallActivity2 extends BaseActivity implements RefreshableView.RefreshListener {
	// 图片数据
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	/**
	 * Copy of dataList taken by loadMore before the DAO call; getMoreDataList drops result items
	 * whose ids appear here, so a later page adds only new items. Refresh clears it so all items
	 * are shown again.
	 */
	private ArrayList<Parcelable> oldDataList = new ArrayList<Parcelable>();
	// 存储容器
	private ArrayList<LinearLayout> waterfall_items;
	// 布局
	private LazyScrollView waterfall_scroll;
	private RelativeLayout waterfall_container;
	//设备尺寸
	private Display display;
	// 瀑布流列数
	private int column_count = 2;
	// 列高
	private int[] column_height;
	private static Set<PhoneWallAsyncTask> taskCollection;
	private ImageLoader imageLoader;
	// 显示图片控件集合
	private HashMap<Integer, PictureFlowView> iviews;
	// 显示图片URL集合
	private HashMap<Integer, String> pins;

	//记录每个项空间在每个列中的顺序
	private HashMap<Integer, Integer>[] pin_mark = null;
	//记录最后项在每列的位置
	private int[] lineIndex;
	//记录第一部分项每列的位置
	private int[] topIndex;
	//记录最后项在每列的位置
	private int[] bottomIndex;
	
	//设备项宽度
	private int item_width;
    int scroll_height;

	private int current_page = 0;

	// 页面常量
	static int bordMargin = 10;
	private Handler handler;
	private EThread eThread;
	/**
	 * Set true by EThread once every item in its list has been handed out, and reset to false by
	 * addItemToContainer; onBottom loads more only while it is true.
	 */
	private volatile boolean isShowAllOk = false;
	MagazineDAO dao;
	private cn.meltavo.mveker.vo.Module module;
	private Context context;
	private int page_count = 30;
	private String moduleChacheKeyStr;
	/**
	 * Count of items EThread has handed to addPictureView, also used as each view's 1-based id;
	 * EThread writes it and the UI thread resets it in onRefresh and addItemToContainer.
	 */
	private volatile int loaded_count = 0;
	private RefreshableView mRefreshableView;

	private int range;

	/**
	 * Request code that onActivityResult matches to give loadListener back to the DAO.
	 */
	private final static int DETAIL_REQUEST = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.picture_catalog_waterfall);

		getIntent().getExtras();
		// The tab group is normally the direct parent, but when this activity sits inside a
		// ContainerActivity the group is one level higher.
		parent = (BaseActivityGroup) getParent();
		if (parent instanceof ContainerActivity) {
			parent = (BaseActivityGroup) getParent().getParent();
		}
		
		module = getIntent().getParcelableExtra("tabModule");
		imgW = App.getMetrics(this).widthPixels;
		imgH = App.getMetrics(this).heightPixels;
		// 设置下拉刷新监听器
		mRefreshableView = (RefreshableView) findViewById(R.id.refresh_root);
		mRefreshableView.setRefreshListener(this);
		initStyle();
		initLayout();
		
		imageLoader = ImageLoader.getInstance();
		// The key combines the app info id and the module id, so each module of each app gets its
		// own cached list in the DAO.
		moduleChacheKeyStr = "datakey_picture_"+ ShareDataLocal.getInstance(this).getAppInfoId() + "_"+ module.id;
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		// The first request starts at id 0 and asks for page_count (30) items; results arrive in
		// loadListener.
		dao = new MagazineDAO(this, module, moduleChacheKeyStr, loadListener);
		dao.setLimit(page_count);
		dao.setStartid(0);
		dao.loadDataList(false);
		if (topbar != null) {
			topbar.setVisibility(View.VISIBLE);
		}
		if (parent != null) {
			parent.onLoadedSubActivity(false);
		}

	}

	
	//初始化布局
	private void initLayout() {
		display = this.getWindowManager().getDefaultDisplay();
		// Integer arithmetic, for example a 720 px display: 720 - 10*3 = 690, then 690/2 = 345,
		// then 345 - 10 - 2 = 333 px per item.
		item_width = (int) (display.getWidth() - bordMargin * (column_count + 1)) / column_count - bordMargin-2;
		column_height = new int[column_count];
		context = this;
		iviews = new HashMap<Integer, PictureFlowView>();
		pins = new HashMap<Integer, String>();
		//记录每个项空间在每个列中的顺序
		pin_mark = new HashMap[column_count];
		//记录最后项在每列的位置
		lineIndex = new int[column_count];
		//记录最后项在每列的位置
		bottomIndex = new int[column_count];
		//记录第一部分项最上方在每列的位置
		topIndex = new int[column_count];
		// Starting at -1 lets the handler's increment give a column's first view position 0;
		// topIndex stays all zeros.
		for (int i = 0; i < column_count; i++) {
			lineIndex[i] = -1;
			bottomIndex[i] = -1;
			pin_mark[i] = new HashMap<Integer, Integer>();
		}
		waterfall_scroll = (LazyScrollView) findViewById(R.id.picture_catalog_waterfall_list);
		range = waterfall_scroll.computeVerticalScrollRange();
		waterfall_scroll.getView();

		waterfall_scroll.setOnScrollListener(new LazyScrollView.OnScrollListener() {
			@Override
			public void onTop() {
				Log.d("LazyScroll", "Scroll to top");
			}

			@Override
			public void onScroll() {
			}

			@Override
			public void onBottom() {
				// More is requested only if the DAO reports more items than dataList holds, the
				// current EThread has placed all of its items, and that thread has not been
				// interrupted.
				if (dataList.size() < dao.getAllSize() && isShowAllOk) {
					if (eThread != null && !eThread.isInterrupted()) {
						loadMore();
					}
				}
			}

			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
				scroll_height = waterfall_scroll.getMeasuredHeight();
				Log.d("PictureCatalogWaterFallActivity", "scroll_height:" + scroll_height);
			}
		});
		waterfall_container = (RelativeLayout) findViewById(R.id.waterfall_container);

		// dispatchMessage and sendMessageAtTime only call super; the work is in handleMessage.
		handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
			}

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return super.sendMessageAtTime(msg, uptimeMillis);
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Re-arming isShowOk lets EThread create the next view, so views are built and
				// placed one at a time and in list order.
				case PICTURE_MSG_SENDDATA:
					if(eThread!=null){
						eThread.setIsShowOk(true);
					}
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}
					PictureFlowView v = (PictureFlowView) msg.obj;
					// Only the first URL of the comma-separated imgUrl is stored as the view's
					// pin.
					String[] pics = v.getMagazine().imgUrl.split(",");

					String url = pics[0];
					// Picks the shortest column, with ties going to the lower index. For example,
					// heights {400, 380} give column 1, and {0, 0} give column 0.
					int columnIndex = getMinValue(column_height);
					v.setColumnIndex(columnIndex);
					
					// UNSPECIFIED specs let the view report its natural height before layout, and
					// that height is added to the running height of the chosen column.
					int widthSpec =  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
					v.measure(widthSpec, heightSpec);    
					int height =v.getMeasuredHeight();

					column_height[columnIndex] += height;
					pins.put(v.getId(),url);
					iviews.put(v.getId(), v);
					 
					waterfall_items.get(columnIndex).addView(v);
					// lineIndex counts each column's views. pin_mark maps that position to the
					// column's running height, so a first view 300 px tall in column 0 gives
					// pin_mark[0] = {0: 300}.
					lineIndex[columnIndex]++;
					pin_mark[columnIndex].put(lineIndex[columnIndex],column_height[columnIndex]);  
					bottomIndex[columnIndex]=lineIndex[columnIndex];
				}
			}

		};
		// Each column is a vertical LinearLayout, kept in waterfall_items to receive item views,
		// wrapped in an outer LinearLayout placed in waterfall_container. Outer edges get a full
		// bordMargin and inner edges half, so each gap is as wide as an edge.
		waterfall_items = new ArrayList<LinearLayout>();
		for (int i = 0; i < column_count; i++) {
			LinearLayout itemLayoutAll = new LinearLayout(this);
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i == 0) {
				itemParam.setMargins(bordMargin, bordMargin,
						bordMargin / 2, 0);
			} else if (i == column_count - 1) {
				itemParam.setMargins(bordMargin / 2, bordMargin,
						bordMargin, 0);

			} else {
				itemParam.setMargins(bordMargin / 2, bordMargin,
						bordMargin / 2, 0);

			}

			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfall_items.add(itemLayout);
            itemLayoutAll.addView(itemLayout);
            RelativeLayout.LayoutParams lp1;
            if (i==0){
                // Column ids run from 1 to column_count, so RIGHT_OF i puts each later column to
                // the right of the one before it.
                itemLayoutAll.setId(i+1);
                lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.ALIGN_TOP,-1);
                lp1.addRule(RelativeLayout.ALIGN_LEFT,-1);
                waterfall_container.addView(itemLayoutAll,lp1);
            }else {
                itemLayoutAll.setId(i+1);
                lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.RIGHT_OF, i);
                lp1.addRule(RelativeLayout.ALIGN_TOP,-1);
                lp1.addRule(RelativeLayout.ALIGN_LEFT,-1);
                waterfall_container.addView(itemLayoutAll,lp1);
            }
			
		}

		
	}
	//加载更多数据到列表中
	private void loadMore() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		// The copy lets getMoreDataList filter the coming result. Paging continues from the id of
		// the last item held, or from 0 when nothing is loaded.
		oldDataList.clear();
		for (int k = 0; k < dataList.size(); k++){
			oldDataList.add(dataList.get(k));
		}
		if(dataList==null || dataList.size()==0){
			dao.setStartid(0);
		}else{
			Magazine m = (Magazine) dataList.get(dataList.size() - 1);
			dao.setStartid(m.id);
		}

		
		// isLoadMore is cleared again by loadListener, whether the load succeeds or fails.
		dao.setIsLoadMore(true);
		dao.setIsCallback(true);
		dao.loadMoreDataList();
	}
	//查找最小值位置
	private int getMinValue(int[] array) {
		int m = 0;
		int length = array.length;
		for (int i = 0; i < length; ++i) {
			if (array[i] < array[m]) {
				m = i;
			} else if (array[i] == array[m]) {
				if(i<m){
					m = i;
				}

			}
		}
		return m;
	}

	//循环开启线程加载图片
	private void addItemToContainer(ArrayList<Parcelable> dataList, int pageindex,
			int pagecount) {
		// The previous thread is interrupted first and the counters are reset, so the new list is
		// handed out from its first item. isShowOk starts true so the first view is created
		// without waiting for the handler.
		if (eThread != null) {
			eThread.interrupt();
			eThread = null;

		}

		isShowAllOk = false;
		loaded_count = 0;
		eThread = new EThread(dataList, pageindex, pagecount);
		eThread.setIsShowOk(true);
		eThread.start();

	}
	//将图片加入控件中
	private void addPictureView(Magazine magazine, int rowIndex,int id) {
		// The view is not attached here. It gets the handler, whose PICTURE_MSG_SENDDATA case
		// takes a PictureFlowView from msg.obj and adds it to a column. rowIndex is
		// ceil(count/columns), so with 2 columns the 5th item is row 3.
		PictureFlowView itemView = new PictureFlowView(context,magazine);

		LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		itemParam.setMargins(0, 0, 0, bordMargin);
		itemView.setLayoutParams(itemParam);
		itemView.setRowIndex(rowIndex);
		itemView.setId(id);
		itemView.setLoadId(id);
		itemView.setViewHandler(handler);
		itemView.setItemWidth(item_width);
		// The tag carries the magazine to myOnClickListener.
		itemView.setTag(magazine); 
		itemView.LoadImage();
		itemView.setOnClickListener(myOnClickListener);
	}
	
	//加入图片项的画点击监听
	private View.OnClickListener myOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Magazine magazine = (Magazine) v.getTag();  
			Intent i = new Intent(PictureCatalogWaterFallActivity2.this,
					PictureDetailActivity.class);
			// Finds the clicked item's position in dataList by id; the last match wins and 0 is
			// used if none matches.
			int index = 0;
			for (int k = 0; k < dataList.size(); k++) {
				Magazine m = (Magazine) dataList.get(k);
				if (magazine.id == m.id) {
					index = k;
				}
			}
			i.putExtra("position", index);
			i.putExtra("imgW", imgW);
			i.putExtra("imgH", imgH);
			
			i.putExtra("module", module);
			startActivity(i);
		}
	};

	private BaseMapDAO.LoadDataTaskListener loadListener = new BaseMapDAO.LoadDataTaskListener() {
		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> result) {
			if (result == null) {
				result = new ArrayList<Parcelable>();
			}

			// On refresh, the columns and every map and index array are dropped, and initLayout
			// rebuilds them, with a new handler and scroll listener, before the new items are
			// placed.
			if (dao.getIsRefresh()) {
				oldDataList.clear();
				waterfall_container.removeAllViews();
				column_height = null;
				iviews = null;
				pins = null;
				pin_mark = null;
				lineIndex=null;
				bottomIndex = null;
				topIndex = null;
				initLayout();
				mRefreshableView.finishRefresh();
				dao.setIsRefresh(false);
			}
			// dataList takes the whole result, but only the items getMoreDataList keeps are handed
			// to EThread. For example, old ids {1,2,3} and result ids {1,2,3,4,5} leave {4,5}.
			dataList = result;

			if (dao.getIsLoadMore()) {
				dao.setIsLoadMore(false);

			}
			ArrayList<Parcelable> okDataList = new ArrayList<Parcelable>();
			okDataList = getMoreDataList(result);
			onLoadFinished(okDataList);
		}

		@Override
		public void onLoadDataFinished(ParamMap map) {

		}

		@Override
		public void onError(String err) {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}

			// A failed refresh closes the pull-to-refresh header after a 600 ms delay.
			if (dao.getIsRefresh()) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mRefreshableView.finishRefresh();
					}
				}, 600);
				dao.setIsRefresh(false);
			}
			if (dao.getIsLoadMore()) {

				dao.setIsLoadMore(false);
			}
			 
		}
	};

	private int imgW;
	private int imgH;

	private void onLoadFinished(ArrayList<Parcelable> waterfallList) {
		// The empty-list text depends on dataList, the full result, not on the filtered list.
		if (dataList.size() == 0) {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			findViewById(R.id.list_empty_text).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.list_empty_text).setVisibility(View.GONE);
		}
		if (waterfallList != null) {
		
			addItemToContainer(waterfallList, current_page, page_count);
		}

	}

	//获取入新的Model中，但是原来没有的项
	public ArrayList<Parcelable> getMoreDataList(ArrayList<Parcelable> arrayAll) {
		// Starts from a full copy, then for each result item whose id matches an old item, removes
		// copy entries with that id. The cost grows with the result size times the old list size.
		ArrayList<Parcelable> tmpList = new ArrayList<Parcelable>();
		for (int i = 0; i < arrayAll.size(); i++) {
			tmpList.add(arrayAll.get(i));
		}
		for (int i = 0; i < arrayAll.size(); i++) {
			for (int j = 0; j < oldDataList.size(); j++) {
				Magazine m1 = (Magazine) arrayAll.get(i);
				Magazine m2 = (Magazine) oldDataList.get(j);
				if (m1.id == m2.id) {
					for (int k = 0; k < tmpList.size(); k++) {
						Magazine m3 = (Magazine) tmpList.get(k);
						if (m1.id == m3.id) {
							tmpList.remove(k);
						}
					}
				}
			}
		}
		return tmpList;
	}

	private void initStyle() {
		setModuleStyle();
		// Both buttons get this activity as listener but are hidden right after.
		btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		btnPre.setVisibility(View.GONE);
		btnNext.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		if (btnCardExpend != null) {
			btnCardExpend.setVisibility(View.GONE);
		}
		btnShopingChat.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK with DETAIL_REQUEST reattaches loadListener; other results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case DETAIL_REQUEST:
				dao.setLoadDataTaskListener(loadListener);
				break;
			default:
				break;
			}
		}
	}

	
	@Override
	protected void onDestroy() {
		// The DAO is cleared and set to null here, ending its callbacks into this activity.
		if (dao != null) {
			dao.clear();
			dao = null;
		}
		// Pending image fetches are cancelled and the placement thread is stopped along with the
		// DAO.
		CommImageFetcher.cancelAllTask();
		if (loadingBar != null)
			loadingBar.setVisibility(View.GONE);
		if(eThread!=null){
			eThread.interrupt();
			eThread=null;
		}
		System.gc();
		super.onDestroy();
		
	}
		
	public static final int PICTURE_MSG_SENDDATA = 1;
	 
	 @Override
	 public String getTopBarTitle() {
	 	// Reads the module from the intent itself instead of relying on the field. The title is
	 	// empty when hosted in a BaseActivityGroup, and otherwise is the module name or a default
	 	// string.
	 	module = getIntent().getParcelableExtra("tabModule");
	 	return getParent() instanceof BaseActivityGroup ? "" : module != null ?  module.name : res.getString(R.string.beautiful_pictures);
	 }
	 
	 /**
	  * Worker that hands one list's items to addPictureView in order, pacing itself on isShowOk.
	  */
	 class EThread extends Thread {

		 private volatile boolean isShowOk;
		 private ArrayList<Parcelable> mList;
		 private int allSize = 0;
		 private int pageindex = 0;
		 private int pagecount = 0;

		 public EThread(ArrayList<Parcelable> dataList, int pageindex,int pagecount) {
			 mList = dataList;
			 this.pageindex = pageindex;
			 this.pagecount = pagecount;
			 allSize = dataList.size();
		 }

		 @Override
		 public void run() {

			 // Polls continually. It stops when interrupted or when every item has been handed
			 // out, and otherwise creates a view only after isShowOk has been set true again.
			 while (!interrupted() && !interrupted()) {
				 int loadSize  = allSize;
				 if (loaded_count >= loadSize) {
					 isShowAllOk = true;
					 // the thread ends without interrupting itself: onBottom asks !eThread.isInterrupted(), and a finished thread may keep the flag
					 break;
				 }
				 if (isShowOk == true) {
					 isShowOk = false;
					 loaded_count++;
					 // loaded_count is raised first, so it is both the 1-based id and one past the
					 // list index of the item.
					 addPictureView((Magazine) mList.get(loaded_count - 1),(int)Math.ceil((double)loaded_count/(double)column_count),loaded_count);
				 }
			 }

		 }

		 /**
		  * Called from the UI thread by addItemToContainer and the handler, which is why isShowOk
		  * is volatile.
		  */
		 private void setIsShowOk(boolean flag) {
			 isShowOk = flag;
		 }

		 private boolean getIsShowOk() {
			 return isShowOk;
		 }
	 }
	 
	 @Override
	 public void onRefresh(RefreshableView view) {
	 	if (loadingBar != null) {
	 		loadingBar.setVisibility(View.VISIBLE);
	 	}
	 	// Pending placement messages are removed so views from the old list are not added to the
	 	// rebuilt columns. The refresh flag tells loadListener to rebuild the layout.
	 	if (eThread != null && eThread.isAlive()) {
	 		eThread.interrupt();
	 		eThread = null;
	 	}
	 	handler.removeMessages(PICTURE_MSG_SENDDATA);
	 	loaded_count = 0;
	 	dao.setIsRefresh(true);
	 	dao.setLimit(page_count);
		dao.setIsCallback(true);
		dao.setStartid(0);
		dao.loadDataList(true);
	 }
	 
	 
	 /**
	  * Looks up the thumbnail of an item's first image URL in the cache, by its CRC64 key, and
	  * decodes it if present; the decoded bitmap is not kept, and the task returns null.
	  */
	 class PhoneWallAsyncTask extends AsyncTask<Magazine, String, ParamMap>{
		 @Override
		 protected ParamMap doInBackground(Magazine... params) {
			 Magazine magazine = (Magazine) params[0];
			// A null imgUrl is treated as an empty string.
			String[] imgUrls = StringUtils.split(magazine.imgUrl == null ? "" : magazine.imgUrl, ",");
			if (imgUrls != null) {
			     long key =   CommImageFetcher.Crc64Long(imgUrls[0]); 
			     // The thumbnail cache is started on demand when its static instance is still
			     // null.
			     if(CacheService.sImageThumbnailCache==null)
					   CacheService.start();
			     if (CacheService.sImageThumbnailCache.isDataAvailable(key, 0) ) {
						byte[] dataBuffer = CacheService.sImageThumbnailCache.get(key, 0);	
						BitmapFactory.decodeByteArray(dataBuffer, 0, dataBuffer.length);
				 
					}
			}
			return null;
		 }
		 
		 
	 } 	

}
