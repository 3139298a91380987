/*
 * Shows a two-column waterfall of saler cards loaded page by page through SalerDAO, with
 * pull-to-refresh and loading more at the bottom of the scroll. onCreate builds the columns in
 * initLayout and starts a DAO load. loadListener receives the list, keeps only items not already
 * in oldDataList (getMoreDataList), and onLoadFinished hands them to addItemToContainer. A
 * background EThread builds one SalerFlowView at a time, and the UI-thread handler places each
 * view it receives in the shortest column, then re-arms the thread for the next item.
 * loaded_count, column heights and the per-column index arrays are shared by the thread and the
 * handler; a refresh clears them and runs initLayout again.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import cn.meltavo.mveker.comp.waterfall.LazyScrollView;
import cn.meltavo.mveker.comp.waterfall.SalerFlowView;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.SalerDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.Saler;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.HashMap;

public class SalesIntroductionActivity extends BaseActivity implements
		RefreshableView.RefreshListener {
	/**
	 * Full list last delivered by the DAO, replaced on every load; onBottom compares its size with
	 * dao.getAllSize() to decide whether more can be requested.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	/**
	 * Snapshot of dataList taken in loadMore before a request; getMoreDataList drops any item
	 * whose id appears here, so only new salers get views. Cleared on refresh so every item counts
	 * as new.
	 */
	private ArrayList<Parcelable> oldDataList = new ArrayList<Parcelable>();
	SalerDAO dao;
	private RefreshableView mRefreshableView;
	/**
	 * 瀑布流主体部分
	 */
	private RelativeLayout waterfall_container;
	private LazyScrollView waterfall_scroll;
	/**
	 * 中间隔10
	 */
	static int bordMargin = 10;
	/**
	 * 列数
	 */
	private int column_count = 2;
	/**
	 * 逐个添加，每次添加pagecount
	 */
	private int page_count = 30;
	/**
	 * 当前屏所在的页码
	 */
	private int current_page = 0;
	/**
	 * 加载控件的ID号，也用来记录当前加载到第几个项目了
	 */
	private int loaded_count = 0;
	/**
	 * Views placed so far, keyed by their view id, which is the 1-based position within the
	 * current batch.
	 */
	private HashMap<Integer, SalerFlowView> iviews;
	/**
	 * 栏目宽度
	 */
	private int item_width;
	/**
	 * 滚动视图的测量高度
	 */
	int scroll_height;
	/**
	 * 屏幕的宽度和高度
	 */
	private int imgW;
	private int imgH;
	private ArrayList<LinearLayout> waterfall_items;
	/**
	 * 几个column的临时高度，会实时增加
	 */
	private int[] column_height;
	private Handler handler;// 刷新瀑布流使用
	/**
	 * 存放目前栏目内的照片的IDs
	 */
	private HashMap<Integer, String> pins;
	/**
	 * 每列中行号与该列累计高度的映射
	 */
	private HashMap<Integer, Integer>[] pin_mark = null;
	/**
	 * 记录最后一行 Index
	 */
	private int[] lineIndex;
	/**
	 * 用来记录要开始创建的中的view的在每列的Index
	 */
	private int[] bottomIndex;
	/**
	 * 用来记录在上面删除的时候要开始创建的view的在每列的Index
	 */
	private int[] topIndex;
	/**
	 * 逐个添加视图的线程
	 */
	private EThread eThread;

	/**
	 * 是否在的view添加到容器内完成
	 */
	private boolean isShowAllOk = false;
	/**
	 * 滚动范围
	 */
	private int range;
	private Display display;

	/**
	 * Cache key handed to SalerDAO, built from the app info id and the module id, e.g. module id 5
	 * gives "datakey_sales_<appInfoId>_5".
	 */
	private String moduleChacheKeyStr;
	private Context context;
	/**
	 * What-code of the messages the handler turns into placed views; onRefresh removes queued
	 * ones.
	 */
	public static final int SALER_MSG_SENDDATA = 1;
	private cn.meltavo.mveker.vo.Module module;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sales_introduction);
		parent = (BaseActivityGroup)getParent();
		
		module = getIntent().getParcelableExtra("tabModule");
		
		imgW = App.getMetrics(this).widthPixels;
		imgH = App.getMetrics(this).heightPixels;
		mRefreshableView = (RefreshableView) findViewById(R.id.refresh_root);
		mRefreshableView.setRefreshListener(this);

		// Both must run before the DAO load below, because the load listener writes into the
		// column containers and arrays that initLayout creates.
		initStyle();
		initLayout();
		
		moduleChacheKeyStr = "datakey_sales_"
				+ ShareDataLocal.getInstance(this).getAppInfoId() + "_"
				+ module.id;
		
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		dao = new SalerDAO(this, module, moduleChacheKeyStr, loadListener);
		dao.setLimit(page_count);
		dao.loadDataList(false);

		if (parent != null) {
			parent.onLoadedSubActivity(false);
		}
	}

	private void initLayout() {

		display = getWindowManager().getDefaultDisplay();
		// Integer arithmetic, e.g. a 720 px wide display with margin 10 and 2 columns gives (720 -
		// 30) / 2 - 10 - 2 = 333.
		item_width = (display.getWidth() - bordMargin * (column_count + 1))
				/ column_count - bordMargin - 2;

		// 创建放置列高度的数组
		column_height = new int[column_count];

		context = this;
		// 瀑布流布局
		iviews = new HashMap<Integer, SalerFlowView>();
		pins = new HashMap<Integer, String>();
		// Java cannot create an array of a generic type, so a raw HashMap array is made and each
		// slot is filled in the loop below.
		pin_mark = new HashMap[column_count];
		lineIndex = new int[column_count];
		bottomIndex = new int[column_count];
		topIndex = new int[column_count];
		for (int i = 0; i < column_count; i++) {
			// Starting at -1 makes the first increment in the handler give row 0 for that column.
			lineIndex[i] = -1;
			bottomIndex[i] = -1;
			pin_mark[i] = new HashMap<Integer, Integer>();
		}

		// 瀑布流滚动部分
		waterfall_scroll = (LazyScrollView) findViewById(R.id.picture_catalog_waterfall_list);

		// 滚动范围
		range = waterfall_scroll.computeVerticalScrollRange();

		waterfall_scroll.getView();

		waterfall_scroll
				.setOnScrollListener(new LazyScrollView.OnScrollListener() {

					@Override
					public void onTop() {
						Log.d("LazyScroll", "Scroll to top");
					}

					@Override
					public void onScroll() {

					}

					@Override
					public void onBottom() {
						//判断数据是否完全获取，获取完就不去尝试加载更多数据了
						if (dataList.size() < dao.getAllSize()) {
							if (isShowAllOk) {
								// 最底部
								loadMore();
							}
						}
					}

					@Override
					public void onAutoScroll(int l, int t, int oldl, int oldt) {
						// 记录滚动视图的高度
						scroll_height = waterfall_scroll.getMeasuredHeight();
						Log.d("SalesIntroductionActivity", "scroll_height:"
								+ scroll_height);
					}
				});
		waterfall_container = (RelativeLayout) findViewById(R.id.waterfall_container);
		handler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
			}

			@Override
			public void handleMessage(Message msg) {
				// Runs on the thread that created the handler, the UI thread, so column views are
				// changed only here, not on EThread.
				switch (msg.what) {
				case SALER_MSG_SENDDATA:
					// Releases EThread to build the next item as soon as this one is being placed,
					// giving a one-at-a-time handoff.
					if (eThread != null) {
						eThread.setIsShowOk(true);
					}
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}
					// 获取已知条件
					SalerFlowView v = (SalerFlowView) (msg.obj);
					// Only the first comma-separated entry of photo is kept as the pin URL; a
					// value without commas is used whole.
					String[] pics = v.getSaler().photo.split(",");
					String url = pics[0];
					// 获取当前 (所有数据中在 )列中最短的一列，进行定位
					int columnIndex = getMinValue(column_height);
					// 设置图片所在的列的索引
					v.setColumnIndex(columnIndex);
					// Measuring with UNSPECIFIED specs gives the card's natural height before
					// layout, so the column total can be updated at once.
					int w = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					int h = View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED);
					v.measure(w, h);
					int height = v.getMeasuredHeight();
					// E.g. heights [300, 250] and a 200 px card: column 1 is chosen and becomes
					// 450, so the next card goes to column 0.
					column_height[columnIndex] += height;
					// 将最短列的图片的ID放到 (当前列中)
					pins.put(v.getId(), url);
					// 缓存该图片 的ID和图片logo
					iviews.put(v.getId(), v);
					// 创建该图片 到 图片容器内
					waterfall_items.get(columnIndex).addView(v);
					lineIndex[columnIndex]++;
					// 记录该列当前行的累计高度
					pin_mark[columnIndex].put(lineIndex[columnIndex],
							column_height[columnIndex]);
					// 底部ID
					bottomIndex[columnIndex] = lineIndex[columnIndex];
					break;
				}
			}

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return super.sendMessageAtTime(msg, uptimeMillis);
			}

		};
		waterfall_items = new ArrayList<LinearLayout>();
		// 创建容器（瀑布流容器）
		for (int i = 0; i < column_count; i++) {
			LinearLayout itemLayoutAll = new LinearLayout(this);
			LinearLayout itemLayout = new LinearLayout(this);
			LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i == 0) {
				itemParam.setMargins(bordMargin, bordMargin, bordMargin / 2, 0);
			} else if (i == column_count - 1) {
				itemParam.setMargins(bordMargin / 2, bordMargin, bordMargin, 0);
			} else {
				itemParam.setMargins(bordMargin / 2, bordMargin, bordMargin / 2,
						0);
			}

			itemLayout.setOrientation(LinearLayout.VERTICAL);
			itemLayout.setLayoutParams(itemParam);
			waterfall_items.add(itemLayout);
			itemLayoutAll.addView(itemLayout);

			// 网格布局重点，布局设置
			if (i == 0) {
				// Ids start at 1 so column i has id i + 1, and the RIGHT_OF rule below, which
				// names id i, points at the previous column.
				itemLayoutAll.setId(i + 1);
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp1.addRule(RelativeLayout.ALIGN_TOP,
						RelativeLayout.TRUE);
				lp1.addRule(RelativeLayout.ALIGN_LEFT,
						RelativeLayout.TRUE);
				waterfall_container.addView(itemLayoutAll, lp1);
			} else {
				itemLayoutAll.setId(i + 1);
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp1.addRule(RelativeLayout.RIGHT_OF, i);
				lp1.addRule(RelativeLayout.ALIGN_TOP,
						RelativeLayout.TRUE);
				lp1.addRule(RelativeLayout.ALIGN_LEFT,
						RelativeLayout.TRUE);
				waterfall_container.addView(itemLayoutAll, lp1);
			}
		}

	}

	/**
	 * 获取数组中的最小值的Index
	 */
	private int getMinValue(int[] arr) {
		// Returns the first index holding the smallest value, since m never exceeds i; e.g. [120,
		// 80, 80] gives 1. An empty array gives 0 without reading it.
		int m = 0;
		int length = arr.length;
		for (int i = 0; i < length; ++i) {

			if (arr[i] < arr[m]) {
				m = i;

			} else if (arr[i] == arr[m]) {
				// 高度相同的时候，取 Index 较小的
				if (i < m) {
					m = i;
				}
			}
		}
		// 返回的是 索引
		return m;
	}

	/**
	 * 启动线程，逐个添加视图
	 * 
	 * @param dataList
	 *            要添加的数据
	 * @param pageindex
	 *            页码
	 * @param pagecount
	 *            页内容数量
	 */
	private void addItemToContainer(ArrayList<Parcelable> dataList,
			int pageindex, int pagecount) {
		// Stops any earlier batch before resetting loaded_count, because the thread reads that
		// shared field to pick the next item.
		if (eThread != null) {
			eThread.interrupt();
			eThread = null;
		}
		isShowAllOk = false;
		loaded_count = 0;
		eThread = new EThread(dataList, pageindex, pagecount);
		// Set before start so the first item is built without waiting for a handler message.
		eThread.setIsShowOk(true);
		eThread.start();
	}

	/**
	 * 内部类，上一项显示完成后添加下一项，全部添加完则退出线程
	 * 
	 */
	class EThread extends Thread {

		/**
		 * Volatile because the handler writes it on the UI thread while run() polls it on this
		 * thread.
		 */
		private volatile boolean isShowOk;
		private int allSize = 0;
		/**
		 * 页码
		 */
		private int pageindex = 0;
		/**
		 * 一页加载多少
		 */
		private int pagecount = 0;

		private ArrayList<Parcelable> dataList;

		public EThread(ArrayList<Parcelable> dataList, int pageindex,
				int pagecount) {
			this.dataList = dataList;
			this.pageindex = pageindex;
			this.pagecount = pagecount;
			allSize = dataList.size();
		}

		@Override
		public void run() {
			while (true) {
				// Thread.interrupted() checks and clears the interrupt flag of the running thread,
				// which is this one inside run().
				if (this.interrupted()) {
					break;
				}
				if (this.interrupted()) {
					break;
				}
				// A finished batch sets isShowAllOk, which is what lets onBottom request more
				// data. An empty batch ends here at once.
				if (loaded_count >= allSize) {
					isShowAllOk = true;
					this.interrupt();
					break;
				}

				// Polls without sleeping until the handler sets isShowOk again, then takes the
				// next item.
				if (isShowOk) {
					isShowOk = false;
					loaded_count++;
					// The row is ceil(position / column_count): with 2 columns, positions 1 and 2
					// are row 1 and position 3 is row 2. The position also becomes the view id.
					addItemView((Saler) dataList.get(loaded_count - 1), (int) Math
							.ceil(loaded_count / (double) column_count),
							loaded_count);
				}
			}

		}

		private void setIsShowOk(boolean isShowOk) {
			this.isShowOk = isShowOk;
		}

		private boolean getIsShowOk() {
			return this.isShowOk;
		}

	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the Saler set in addItemView; ACTION_DIAL only opens the dialer with the
			// number filled in, it does not place the call.
			Saler saler = (Saler) v.getTag();
			// 用intent启动拨打电话
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ saler.mobile));
			startActivity(intent);
		}
	};

	/**
	 * 添加显示内容
	 * 
	 * @param saler
	 * @param rowindex
	 *            当前行
	 * @param ID
	 *            当前第几个元素
	 */
	private void addItemView(Saler saler, int rowindex, int ID) {
		// Called on EThread. The view is not added to a column here; it gets the handler, which
		// adds SalerFlowView objects received in msg.obj to the shortest column.
		SalerFlowView itemView = new SalerFlowView(context, saler);
		LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		itemParam.setMargins(0, 0, 0, bordMargin); // 加载参数
		itemView.setLayoutParams(itemParam);
		itemView.setRowIndex(rowindex); // 获取索引
		itemView.setId(ID); // 计算栏目的ID(子项的ID)
		itemView.setLoadId(ID);
		itemView.setViewHandler(handler);
		itemView.setItemWidth(item_width); // 设置图片宽度
		itemView.LoadImage(); // 加载图片内容
		itemView.setTag(saler);
		itemView.setOnClickListener(myOnClickListener);
	}

	/**
	 * 加载更多
	 */
	private void loadMore() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		// Snapshot of what is held now, so the reply can be reduced to the new items.
		oldDataList.clear();
		for (int j = 0; j < dataList.size(); j++) {
			oldDataList.add(dataList.get(j));
		}

		if (dataList != null && dataList.size() != 0) {
			// The next page is asked to start after the id of the last held saler, or from 0 when
			// none are held.
			dao.setStartid(((Saler) dataList.get(dataList.size() - 1)).id);
		} else {
			dao.setStartid(0);
		}
		dao.setIsLoadMore(true);
		dao.setIsCallback(true);
		dao.loadMoreDataList();
	}

	private void onLoadFinished(ArrayList<Parcelable> moreList) {
		// Emptiness is judged on the whole dataList, not on the new items, so the empty text shows
		// only when nothing has been loaded.
		if (dataList.size() == 0) {
			if(loadingBar!=null){
				loadingBar.setVisibility(View.GONE);	
			}
	
			this.findViewById(R.id.list_empty_text).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.list_empty_text).setVisibility(View.GONE);
		}
		
		// The listener always passes a list, so a batch thread is started even for no new items
		// and just marks the batch done.
		if(moreList!=null){
			addItemToContainer(moreList, current_page, page_count);
		}
	}

	/**
	 * 根据dataList 和 旧的dataList，返回 最新数据
	 * 
	 * @param arrayAll
	 */
	public ArrayList<Parcelable> getMoreDataList(ArrayList<Parcelable> arrayAll) {
		ArrayList<Parcelable> tmpList = new ArrayList<Parcelable>();
		// Copies arrayAll first, then removes every copy whose id also appears in oldDataList;
		// e.g. old ids [1, 2] and incoming [1, 2, 3, 4] give [3, 4].
		for (int i = 0; i < arrayAll.size(); i++) {
			tmpList.add(arrayAll.get(i));
		}
		for (int i = 0; i < arrayAll.size(); i++) {
			for (int j = 0; j < oldDataList.size(); j++) {
				Saler m1 = (Saler) arrayAll.get(i);
				Saler m2 = (Saler) oldDataList.get(j);
				if (m1.id == m2.id) {
					for (int k = 0; k < tmpList.size(); k++) {
						Saler m3 = (Saler) tmpList.get(k);
						if (m1.id == m3.id) {
							tmpList.remove(k);
						}
					}
				}
			}
		}
		return tmpList;
	}

	/**
	 * 加载初始化
	 */
	private void initStyle() {
		// The buttons come from BaseActivity. btnCardExpend is null-checked, unlike the others.
		setModuleStyle();

		btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		btnPre.setVisibility(View.GONE);
		btnNext.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		if(btnCardExpend!=null){
			btnCardExpend.setVisibility(View.GONE);
		}
		btnShopingChat.setVisibility(View.GONE);

	}

	@Override
	protected void onDestroy() {
		// dao is cleared and set to null here, and the adding thread is stopped so it creates no
		// further views.
		if (dao != null) {
			dao.clear();
			dao = null;
		}
		// Pending image fetches are cancelled so no further images arrive for views being torn
		// down.
		CommImageFetcher.cancelAllTask();
		if (eThread != null) {
			eThread.interrupt();
			eThread = null;
		}
		if(loadingBar!=null){
			loadingBar.setVisibility(View.GONE);	
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public String getTopBarTitle() {
		module = getIntent().getParcelableExtra("tabModule");
		String title = "";
		// Inside a BaseActivityGroup the title stays empty; otherwise it is the module name, or
		// the string resource when no module was passed.
		if(getParent() instanceof BaseActivityGroup){
			title = "";
		}else{
		if(null!=module){
            title = module.name;
			}else{
				title = res.getString(R.string.sales_introduce);
			}
		}
		return title;
	}

	@Override
	public void onRefresh(RefreshableView view) {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		if (eThread != null && eThread.isAlive()) {
			eThread.interrupt();
			eThread = null;
		}
		// Messages already queued from the stopped batch are dropped so their views are not placed
		// into the columns rebuilt after the refresh.
		handler.removeMessages(SALER_MSG_SENDDATA);
		loaded_count = 0;
		dao.setIsRefresh(true);
		dao.setLimit(page_count);
		dao.setIsCallback(true);
		// A refresh reloads from the start, unlike loadMore, which continues after the last held
		// id.
		dao.setStartid(0);
		dao.loadDataList(true);
	}

	private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener() {
		@Override
		public void onError(String err) {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			
			if (dao.getIsRefresh()) {
				// The refresh header is closed after 600 ms; the flags are cleared so the next
				// load is not taken for a refresh or a load-more.
				new Handler().postDelayed(new Runnable() {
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

		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> list) {
			if (list == null) {
				list = new ArrayList<Parcelable>();
			}
			// On refresh all column state is dropped and initLayout rebuilds the containers,
			// arrays and handler. oldDataList is emptied so every item in the new list gets a
			// view.
			if (dao.getIsRefresh()) {
				oldDataList.clear();
				waterfall_container.removeAllViews();
				column_height = null;
				iviews = null;
				pins = null;
				pin_mark = null;
				lineIndex = null;
				bottomIndex = null;
				topIndex = null;
				initLayout();
				mRefreshableView.finishRefresh();
				dao.setIsRefresh(false);
			}
			dataList = list;
			if (dao.getIsLoadMore()) {
				dao.setIsLoadMore(false);
			}
			
			ArrayList<Parcelable> moreList = new ArrayList<Parcelable>();
			// Only items whose ids were not in oldDataList go on to be added as views.
			moreList = getMoreDataList(list);
			onLoadFinished(moreList);
		}

		@Override
		public void onLoadDataFinished(ParamMap result) {
			
		}
	};
}
