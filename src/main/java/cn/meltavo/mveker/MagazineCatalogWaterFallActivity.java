/*
 * Shows one module's magazines as a pull-to-refresh list whose first row is a swiping image
 * carousel and whose other rows are single magazines. onCreate builds a MagazineDAO for the
 * module, reads its cached list and requests a first page of 30. The DAO reports back through
 * loadListener, which rebuilds dataList (every item), topList (carousel items) and bottomList
 * (adapter rows), then onLoadFinished refreshes the adapter and the footer. Scrolling to the last
 * row calls loadMore, which pages from the last loaded id. Tapping a row or slide opens
 * MagazineDetailActivity with the item's index in dataList. Thumbnails are fetched asynchronously
 * into a soft-reference map that onDestroy recycles.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.LoadCacheAsyncTask;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.comp.viewflow.SlideImageLayout;
import cn.meltavo.mveker.dao.BaseMapDAO;
import cn.meltavo.mveker.dao.MagazineDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Magazine;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class MagazineCatalogWaterFallActivity extends BaseActivity {

     private static final String tag = "MagazineCatalogWaterFallActivity";

     /**
      * Request code for both ways of opening the detail screen; onActivityResult acts on it only
      * when the result is RESULT_OK.
      */
     private static final int DETAIL_REQUEST = 0;

     /**
      * Set only when onCreate receives a module, and nulled again in onDestroy.
      */
     MagazineDAO dao;
     // The DAO that MagazineDetailActivity reuses; only the instance that made it clears it.
     static MagazineDAO sharedDao;

     private CommAsyncTask getDataTask = null;

     /**
      * Every magazine from the latest load, in the order the DAO returned. Detail launches send an
      * index into this list and its size, and loadMore pages from the id of its last entry.
      */
     private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
     // 缓存列表
     private ArrayList<Parcelable> cacheList = new ArrayList<Parcelable>();

     // 列表所需要绘制的数据
     private ArrayList<Parcelable> topList = new ArrayList<Parcelable>();
     /**
      * The adapter is given this same list object, so loadListener clears and refills it in place.
      * Index 0 is always a blank Magazine placeholder that getView draws as the carousel row, and
      * later indexes hold the non-top magazines. The top magazines go to topList instead.
      * cacheList holds the cached snapshot, and any id missing from it is drawn with the new
      * badge.
      */
     private ArrayList<Parcelable> bottomList =  new ArrayList<Parcelable>();

     private Module module;
     /**
      * Built as "datakey_" + app info id + "_" + module id. For example, app id 7 and module 12
      * give "datakey_7_12". It is handed to the MagazineDAO constructor.
      */
     private String moduleChacheKeyStr;

     private MagazineAdapter adpter;
     private PullToRefreshListView mListView;
     
     /**
      * Screen size in pixels. The carousel is imgH/3 tall, and thumbnails are requested at a
      * quarter of each dimension.
      */
     private int imgW, imgH;
     // 按图片地址缓存的位图
     public HashMap<String, SoftReference<Bitmap>> itemsImageMap = null;

     /**
      * Footer row shown under the list while more pages may exist. It is inflated in onCreate, but
      * only addListFooterMore attaches it.
      */
     private View pageLoadView;
     private TextView moreTextView;
     private LinearLayout loadProgressBar;
     /**
      * Guards onScroll so only one loadMore is in flight. It is cleared there before loading and
      * set again by updateMagazineView.
      */
     private boolean isLoadMoreFinish = true;

	/** 图片轮播图变量 */
	// 滑动标题、指标布局
	private TextView mSlideTitle = null;
	/**
	 * One page view per topList entry. It is rebuilt every time row 0 is drawn and read by the
	 * pager adapter.
	 */
	private ArrayList<View> mImagePageViewList = null;
	// 滑动包装器
	private SlideImageLayout mSlideLayout = null;
	// mViewPager, mImageCircleViews 为滑动图片视图
	private ViewPager mViewPager = null;
	private ViewGroup mImageCircleView = null;
	/**
	 * One indicator dot per top item. onPageSelected gives the shown page dot_selected and every
	 * other dot dot_none.
	 */
	private ImageView[] mImageCircleViews = null;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          setContentView(R.layout.magazine_catalog_waterfall);
          // 获得参数  
          getIntent().getExtras();  
          // If no module is passed, no DAO is created and no load starts. The list then stays
          // empty.
          module = getIntent().getParcelableExtra("tabModule");  
          imgW = App.getMetrics(this).widthPixels;
          imgH = App.getMetrics(this).heightPixels;
          
          // 设置模块样式
          setModuleStyle();

          // init data
          itemsImageMap = new HashMap<String, SoftReference<Bitmap>>();
          
          btnNext.setOnClickListener(this);
          btnPre.setOnClickListener(this);
          
          btnPre.setVisibility(View.GONE);
          btnNext.setVisibility(View.GONE);
          
          btnMineCoupon.setVisibility(View.GONE);
          btnShopingChat.setVisibility(View.GONE);
          if(btnCardExpend != null) {
               btnCardExpend.setVisibility(View.GONE);
          }
          btnRefresh.setVisibility(View.GONE);
          
          // 初始化List
          mListView = (PullToRefreshListView) findViewById(R.id.magazine_catalog_list);
          // The adapter keeps a reference to bottomList itself rather than a copy, which is why
          // the load callbacks must clear and refill it instead of assigning a new list.
          adpter = new MagazineAdapter(this, bottomList);
          mListView.setAdapter(adpter);
          
          if(module != null){
               moduleChacheKeyStr = "datakey_" + ShareDataLocal.getInstance(this).getAppInfoId()
                         + "_" + module.id;
               if(loadingBar != null) {
                    loadingBar.setVisibility(View.VISIBLE);
               }
               // 初始化dao
               sharedDao = dao= new MagazineDAO(this, module, moduleChacheKeyStr, loadListener);
               // 判断缓存问题
               cacheList = dao.loadCachedDataList();
               // First page: start id 0, at most 30 items. The result arrives in
               // loadListener.onLoadDataListFinished, or in onError.
               dao.setStartid(0);
               dao.setLimit(30);
               dao.loadDataList(false);
          }
          
          // 点击事件
          mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Maps a list position p to bottomList[p-1]. With bottomList holding the
                    // placeholder plus four items, position 1 gives i 0, the carousel row, and
                    // position 6 gives i 5, the footer row. Both are skipped here.
                    int i = position-1;
                    // 判断点击的是否为footer或轮播项
                    boolean flag;
                    if(i == bottomList.size()){
                         flag = true;
                    }else if(i == 0){
                         flag = true;
                    }else{
                         flag = false;
                    }
                    
                    if ( !flag){
                         Magazine mag = (Magazine)bottomList.get(i);
                         // Finds the magazine in dataList by id. The last match wins, and 0 is
                         // used if none matches.
                         int dataIndex = 0;
                         for (int k = 0; k < dataList.size(); k++) {
                              Magazine tmp = (Magazine) dataList.get(k);
                              if (tmp.id == mag.id) {
                                   dataIndex = k;
                              }
                         }
                         
                         Intent intent = new Intent(MagazineCatalogWaterFallActivity.this, MagazineDetailActivity.class);
                         intent.putExtra("position", dataIndex);
                         intent.putExtra("tabModule", module);
                         intent.putExtra("count", dataList.size());
                         // Pending thumbnail fetches are cancelled before the detail screen takes
                         // over.
                         CommImageFetcher.cancelAllTask();
                         startActivityForResult(intent, DETAIL_REQUEST);
                    }
               }
          });
          
          
          // 下拉刷新
          mListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
               
                               @Override
                               public void onRefresh() {
                                    // Re-reads the cache before reloading, so the new badges are
                                    // judged against the latest cached snapshot. The isRefresh
                                    // flag makes loadListener call onRefreshComplete once data
                                    // arrives.
                                    cacheList = dao.loadCachedDataList();
                                    dao.setIsRefresh(true);
                                    dao.setStartid(0);
                                    dao.setIsCallback(true);
                                    dao.loadDataList(true);
                               }
                          });
          mListView.setOnScrollListener(new MyOnScrollListener());
          // 加载更多
          pageLoadView = LayoutInflater.from(this).inflate(R.layout.list_magazine_page_load, null);
          moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
          loadProgressBar = (LinearLayout) pageLoadView.findViewById(R.id.load_id); 
          // 加载完成
          if(parent != null) {
               parent.onLoadedSubActivity(false);
          }
     }
     
     @Override
     protected void onResume() {
          super.onResume();
     }
     
     @Override
     protected void onActivityResult( int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
          if (resultCode == Activity.RESULT_OK) {
               switch (requestCode) {
               case DETAIL_REQUEST:
                    // Puts this activity's loadListener back on the DAO, which the detail screen
                    // can reach through sharedDao. Later loads then update this list again.
                    dao.setLoadDataTaskListener(loadListener);
                    break;
               default:
                    break;
               }
          }
          
     }

     /**
      * Recreates any missing footer parts before adding the footer. Callers check
      * getFooterViewsCount() == 0 first so the footer is not added twice.
      */
     private void addListFooterMore() {
          if (pageLoadView == null) {
               pageLoadView = LayoutInflater.from(this).inflate(R.layout.list_magazine_page_load, null);
          }
          if (moreTextView == null) {
               moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
          }
          if (loadProgressBar == null) {
               loadProgressBar = (LinearLayout) pageLoadView.findViewById(R.id.load_id);
          }
          mListView.addFooterView(pageLoadView);
     }
     
     /**
      * Pages by id rather than by offset. If the last loaded magazine has id 512, the next request
      * starts at 512. An empty dataList starts again at 0.
      */
     private void loadMore() {
          isLoadDataProbar(true);
          if (dataList == null || dataList.size() == 0) {
               dao.setStartid(0);
          } else {
               Magazine mag = (Magazine) dataList.get(dataList.size() - 1);
               dao.setStartid(mag.id);
          }
          dao.setIsLoadMore(true);
          dao.setIsCallback(true);
          dao.setLimit(30);
          dao.loadMoreDataList();
     }

     /**
      * true shows the footer's progress bar and hides its text. false does the reverse, which both
      * load callbacks do when a load ends.
      */
     private void isLoadDataProbar(boolean flag) {
          if (pageLoadView == null) {
               pageLoadView = LayoutInflater.from(this).inflate(R.layout.list_magazine_page_load, null);
          }
          if (moreTextView == null) {
               moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
          }
          if (loadProgressBar == null) {
               loadProgressBar = (LinearLayout) pageLoadView.findViewById(R.id.load_id);
          }
          
          if (flag) {
               moreTextView.setVisibility(View.GONE);
               loadProgressBar.setVisibility(View.VISIBLE);
          } else {
               moreTextView.setVisibility(View.VISIBLE);
               loadProgressBar.setVisibility(View.GONE);
          }
     }

     public final class MyOnScrollListener implements AbsListView.OnScrollListener {

          public void onScrollStateChanged(AbsListView view, int scrollState) {

          }

          public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
               // Keeps the pull-to-refresh list's own first-visible index current; the list reads
               // it from this field.
               mListView.firstItemIndex = firstVisibleItem;
               // Only runs while fewer items are held than the DAO's total size.
               if (dao != null && dataList.size() < dao.getAllSize()) {
                    int totalItem = firstVisibleItem + visibleItemCount;
                    // Example: 31 rows with a limit of 30 gives currenPage 1 and nextPage 2. With
                    // a total of 100 and 3 top items, 2 < 98 holds, so a load is allowed once the
                    // last row is visible.
                    int currenPage = totalItemCount / dao.getLimit();
                    int nextPage = currenPage + 1;

                    if (totalItem == totalItemCount
                              && nextPage < dao.getAllSize() - topList.size() + 1) {
                         if (isLoadMoreFinish) {
                              isLoadMoreFinish = false;
                              // If the previous load returned fewer than the limit, the footer is
                              // dropped. Otherwise it is made sure to be present before loading.
                              if (dao.count < dao.getLimit()) {
                                   mListView.removeFooterView(pageLoadView);
                              } else {
                                   if (mListView.getFooterViewsCount() == 0) {
                                        addListFooterMore();
                                   }
                              }
                              // 加载更多数据
                              loadMore();
                         }
                    }
               }
          }
     }

     /**
      * Draws bottomList rows. Row 0 uses a carousel layout built from topList, and every other row
      * shows one magazine.
      */
     private class MagazineAdapter extends BaseAdapter {

          private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
          private Context mContext;

          public MagazineAdapter(Context context, ArrayList<Parcelable> list) {
               this.mContext = context;
               this.mList = list;
          }

          @Override
          public int getCount() {
               return mList.size();
          }

          @Override
          public Object getItem(int position) {
               return mList.get(position);
          }

          @Override
          public long getItemId(int position) {
               return 0;
          }

          @Override
          public View getView(int position, View view, ViewGroup parentview) {
               // Cleans the title in place, which changes the shared Magazine object. It then
               // splits imgUrl on commas, where a null URL becomes an empty array that hides the
               // image. Finally it scans cacheList by id to decide the new badge.
               Magazine item = (Magazine) mList.get(position);
               
               if(item.title != null){
                    item.title = replaceString(item.title);
               }

               String[] pics = StringUtils.split(item.imgUrl == null ? "" : item.imgUrl, ","); 
               // 判断是否显示是否是 新的杂志
               boolean isNew = true;
               if(cacheList != null){
                    for(int i = 0; i < cacheList.size(); i++){
                         Magazine tmp = (Magazine)cacheList.get(i);
                         if(tmp.id == item.id){
                              isNew = false;
                              break;
                         }
                    }
               }
               
               // Row 0 ignores its own item, which is the placeholder, and builds the carousel
               // from topList.
               if(position == 0){
                    // 首页需要数据轮播
                    if (view != null) {
                         // View tags record the layout kind: true means a carousel layout and
                         // false means a normal row. A recycled view of the other kind is
                         // discarded and a fresh one inflated.
                         boolean flag = (Boolean) view.getTag();
                         if(!flag){
                              view = LayoutInflater.from(mContext).inflate(R.layout.magazine_catalog_waterfall_first_item, null);
                         }
                    } else {
                         view = LayoutInflater.from(mContext).inflate(R.layout.magazine_catalog_waterfall_first_item, null);
                         view.setBackgroundResource(R.drawable.item_bg_normal_selector);
                    }
                    view.setTag(Boolean.valueOf(true));
                    
                    final View isNewView = view.findViewById(R.id.magazine_is_new);

                    // All carousel state (pages, dots, slide layout) is rebuilt from topList on
                    // every call for row 0.
                    mImagePageViewList = new ArrayList<View>();
                    
                    getLayoutInflater();
                    if(mViewPager != null) {
                         mViewPager = null;
                    }
                    mViewPager = (ViewPager) view.findViewById(R.id.image_slide_page);
                    // For example, a 1920-pixel-tall screen gives a 640-pixel carousel.
                    mViewPager.setLayoutParams(new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, imgH/3));
                    int length = topList.size();
                    if(mImageCircleViews != null) {
                         mImageCircleViews = null;
                    }
                    mImageCircleViews = new ImageView[length];
                    if(mImageCircleView != null) {
                         mImageCircleView = null;
                    }
                    mImageCircleView = (ViewGroup) view.findViewById(R.id.layout_circle_images);
                    mImageCircleView.removeAllViews();
                    
                    if(mSlideLayout != null) {
                         mSlideLayout = null;
                    }
                    
                    // 图片滑动
                    mSlideLayout = new SlideImageLayout(mContext, topList);
                    mSlideLayout.setCircleImageLayout(length);

                    // Builds one page and one dot per top item. Each page gets its own
                    // ImageOnClickListener to open the detail screen.
                    for (int i = 0; i < length; i++) {
                         Magazine tmp = (Magazine)topList.get(i);
                         
                         View imagePageView = (View)mSlideLayout.getSlideImageLayout(tmp, new ImageOnClickListener());
                         mImagePageViewList.add(imagePageView);
                         // mImageCircleViews
                         mImageCircleViews[i] = mSlideLayout.getCircleImageLayout(i);
                         mImageCircleView.addView(mSlideLayout.getLinearLayout(mImageCircleViews[i], 10, 10));
                    }

                    // Dots are hidden when there is at most one slide.
                    if (length <= 1) {
                         mImageCircleView.setVisibility(View.GONE);
                    } else {
                         mImageCircleView.setVisibility(View.VISIBLE);
                    }

                    // Row 0 only exists when bottomList is non-empty, and both load callbacks then
                    // guarantee that topList has at least one item.
                    Magazine firstMag =(Magazine)topList.get(0);
                    mSlideTitle = (TextView) view.findViewById(R.id.magazine_catalog_title);
                    mSlideTitle.setText(firstMag.title.trim());
                    
                    // Inside this adapter these names refer to its own nested classes, not the
                    // activity-level classes of the same names.
                    mViewPager.setAdapter(new SlideImageAdapter());
                    mViewPager.setOnPageChangeListener(new ImagePageChangeListener(isNewView));
                    
                    // Also checks the first top item against the cache, so the badge matches the
                    // slide shown first.
                    if(cacheList != null){
                         for(int i = 0; i < cacheList.size(); i++){
                              Magazine tmp = (Magazine)cacheList.get(i);
                              if(tmp.id == firstMag.id){
                                   isNew = false;
                                   break;
                              }
                         }
                    }
                    if(isNew){
                         isNewView.setVisibility(View.VISIBLE);
                    }else{
                         isNewView.setVisibility(View.GONE);
                    }
                    return view;
               }else{
                    if (view != null) {
                         boolean flag = (Boolean) view.getTag();
                         if(flag){
                              view = LayoutInflater.from(mContext).inflate(R.layout.magazine_catalog_waterfall_item, null);
                         }
                    } else {
                         view = LayoutInflater.from(mContext).inflate(R.layout.magazine_catalog_waterfall_item, null);
                         view.setBackgroundResource(R.drawable.item_bg_normal_selector);
                    }
                    view.setTag(Boolean.valueOf(false));

                    // 判断是否显示是否是 新的杂志
                    if(isNew){
                         view.findViewById(R.id.magazine_is_new).setVisibility(View.VISIBLE);
                    }else{
                         view.findViewById(R.id.magazine_is_new).setVisibility(View.GONE);
                    }

                    ImageView img = (ImageView) view.findViewById(R.id.magazine_catalog_img);
                    TextView title = (TextView) view.findViewById(R.id.magazine_catalog_title);
                    TextView time = (TextView) view.findViewById(R.id.magazine_catalog_time);
                    time.setVisibility(View.VISIBLE);

                    // Only the first comma-separated URL is shown as the thumbnail.
                    if (pics == null || pics.length == 0) {
                         img.setVisibility(View.GONE);
                    } else {
                         loadImage(pics[0], img);
                         img.setVisibility(View.VISIBLE);
                    }

                    // 标题
                    title.setText(item.title.trim());
                    // createTime is treated as epoch milliseconds by new Date.
                    time.setText(DateUtil.getReadableStr(new Date(item.createTime), mContext));
                    
                    // Unlocks the host's sliding menu while a finger is down or moving, and locks
                    // it again on release or cancel. Returning false leaves the touch to the list,
                    // so row clicks still work.
                    view.setOnTouchListener(new View.OnTouchListener() {
                         
                         public boolean onTouch(View v, MotionEvent event) {
                              switch(event.getAction()){
                              case MotionEvent.ACTION_DOWN:
                              case MotionEvent.ACTION_MOVE:
                                   if(parent != null && parent instanceof SlidingMenuMainActivity) {
                                        SlidingMenuMainActivity act = (SlidingMenuMainActivity)parent;
                                        act.slidingMenuView.unlock();
                                   }
                                   break;
                              case MotionEvent.ACTION_CANCEL:
                              case MotionEvent.ACTION_UP:
                                   if(parent != null && parent instanceof SlidingMenuMainActivity) {
                                        SlidingMenuMainActivity act = (SlidingMenuMainActivity)parent;
                                        act.slidingMenuView.lock();
                                   }
                                   break;
                              }
                              return false;
                         }
                    });

                    return view;
               }
          }
          
          /**
           * Strips paragraph tags, line breaks and tabs. For example, "<p>Spring\tIssue" becomes
           * "SpringIssue".
           */
          private String replaceString(String s) {
               return s.replace("<p>", "")
                         .replace("<p/>", "")
                         .replace("\n", "")
                         .replace( "\r", "" )
                         .replace("\t", "");
          }
          
          /** ********图片滑动监听********* */
          private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
               
               private View isNewView;
               
               public ImagePageChangeListener(View view){
                    this.isNewView = view;
               }

               @Override
               public void onPageSelected(int index) {
                    
                    // Page indexes match topList positions because the pages were built from
                    // topList in order.
                    Magazine item = (Magazine)topList.get(index);
                    if(item.title != null){
                         item.title = replaceString(item.title);
                    }
                    
                    mSlideLayout.setPageIndex(index);
                    mSlideTitle.setText(item.title);
                    
                    // Marks the selected dot and resets all others.
                    for (int i = 0; i < mImageCircleViews.length; i++) {
                         mImageCircleViews[index].setBackgroundResource(R.drawable.dot_selected);
                         if (index != i) {
                              mImageCircleViews[i].setBackgroundResource(R.drawable.dot_none);
                         }
                    }
                    
                    // Repeats the cache lookup for the newly shown slide and updates the badge
                    // view captured when row 0 was built.
                    boolean isNew = true;
                    if(cacheList != null){
                         for(int i = 0; i < cacheList.size(); i++){
                              Magazine tmp = (Magazine)cacheList.get(i);
                              if(tmp.id == item.id){
                                   isNew = false;
                                   break;
                              }
                         }
                    }
                    
                    if(isNew){
                         if(isNewView != null){
                              isNewView.setVisibility(View.VISIBLE);
                         }
                    }else{
                         if(isNewView != null){
                              isNewView.setVisibility(View.GONE);
                         }
                    }
               }

               @Override
               public void onPageScrolled(int arg0, float arg1, int arg2) {
                    
               }

               @Override
               public void onPageScrollStateChanged(int arg0) {
                    
               }
          }

          /** ********Slide图片点击事件********* */
          private class ImageOnClickListener implements View.OnClickListener {

               @Override
               public void onClick(View v) {
                    // The slide view's tag is read as the Magazine it shows, and its index is
                    // found in dataList by id as in the row click handler.
                    Magazine item = (Magazine)v.getTag();
                    int dataIndex = 0;
                    for (int i = 0; i < dataList.size(); i++) {
                         Magazine tmp = (Magazine) dataList.get(i);
                         if (tmp.id == item.id) {
                              dataIndex = i;
                         }
                    }
                    Intent intent = new Intent(MagazineCatalogWaterFallActivity.this, MagazineDetailActivity.class);
                    intent.putExtra("position", dataIndex);
                    intent.putExtra("tabModule", module);
                    intent.putExtra("count", dataList.size());
                    CommImageFetcher.cancelAllTask();
                    startActivityForResult(intent, DETAIL_REQUEST);
                    
               }

          }

          /** ********图片轮播适配器********* */
          private class SlideImageAdapter extends PagerAdapter {

               @Override
               public int getCount() {
                    // Page count is fixed by the list built in getView.
                    return mImagePageViewList.size();
               }

               @Override
               public boolean isViewFromObject(View arg0, Object arg1) {
                    return arg0 == arg1;
               }

               @Override
               public int getItemPosition(Object object) {
                    return super.getItemPosition(object);
               }

               /**
                * Removes the exact view that instantiateItem returned for this page.
                */
               @Override
               public void destroyItem(View container, int position, Object object) {
                    ((ViewPager) container).removeView((View) object);
               }

               @Override
               public Object instantiateItem(View container, int position) {
                    ((ViewPager) container).addView(mImagePageViewList.get(position));
                    return mImagePageViewList.get(position);
               }

               @Override
               public void startUpdate(View arg0) {
               }

               @Override
               public void restoreState(Parcelable state, ClassLoader loader) {
               }

               @Override
               public Parcelable saveState() {
                    // No pager state is saved, so pages are rebuilt from topList after recreation.
                    return null;
               }

               @Override
               public void finishUpdate(View arg0) {
               }

          }

     }
     
     /**
      * The URL is stored as the view's tag so that a late result for a recycled ImageView is
      * dropped unless the tag still matches. A loading image is shown first, then a cached bitmap
      * if its soft reference still holds one. An empty URL shows the failure image, and anything
      * else is fetched at a quarter of screen size, for example 270x480 on a 1080x1920 screen.
      */
     private void loadImage(final String url, final ImageView iv) {
          iv.setVisibility(View.VISIBLE);
          iv.setTag(url);
          
          // 易变情况 设置默认图
          iv.setImageResource(R.drawable.default_loading_2);
          
          if(itemsImageMap == null){
               itemsImageMap = new HashMap<String, SoftReference<Bitmap>>();
          }
          
          SoftReference<Bitmap> softReference = itemsImageMap.get(url);
          if (softReference != null && softReference.get() != null) {
               iv.setImageBitmap(softReference.get());
          } else {
               if (url == null || url.length() == 0) {
                    iv.setImageResource(R.drawable.default_img_2);
               } else {
                    // load the image
                    CommImageFetcher.loadImageFromResUri(MagazineCatalogWaterFallActivity.this, url, (imgW/4), (imgH/4),
                              new CommImageFetcher.OnImageFetchedListener() {

                                   @Override
                                   public void onImageFetched(String key, Bitmap bmp) {
                                        // A bitmap that arrives while finishing is recycled
                                        // instead of cached. Otherwise it is cached under the
                                        // fetcher's key and shown only if the view still wants
                                        // this URL. A null bitmap shows the failure image.
                                        if (bmp != null) {
                                             if (isFinishing()) {
                                                  bmp.recycle();
                                             } else {
                                                  itemsImageMap.put(key, new SoftReference<Bitmap>(bmp));
                                                  if (url.equals(iv.getTag())) {
                                                       iv.setImageBitmap(bmp);
                                                  }
                                             }

                                        } else if (url.equals(iv.getTag())) {
                                             iv.setImageResource(R.drawable.default_img_2);
                                        }
                                   }
                              });
               }
          }
     }
     
     /**
      * Locks the host's sliding menu while there are carousel items to swipe and unlocks it
      * otherwise. It then redraws the list and tells the parent once the first load has finished.
      */
     private void onLoadFinished() {
          // 判断是否锁定侧滑菜单
          if(parent != null && parent instanceof SlidingMenuMainActivity) {
               SlidingMenuMainActivity act = (SlidingMenuMainActivity)parent;
               if(topList.size() > 0) {
                    act.slidingMenuView.lock();
               }else {
                    act.slidingMenuView.unlock();
               }
          }
          
          if(dataList != null){
               updateMagazineView();
          }
          // 首次加载完成
          if (dao.isFirstLoad() && parent != null) {
               parent.onLoadedSubActivity(false);
          }
     }
     
     // 配置更新的列表
     private void updateMagazineView() {
          // Re-arms onScroll so the next page can be requested.
          isLoadMoreFinish = true;
          // Points the adapter back at bottomList before notifying it.
          adpter.mList = bottomList;
          adpter.notifyDataSetChanged();

          TextView tv = (TextView) findViewById(R.id.list_empty_text);
          mListView.setEmptyView(tv);
          // Drops the footer when the last page came back short or everything is loaded. For
          // example, a limit of 30 and a count of 12 removes it. Otherwise the footer is added if
          // missing.
          if (dao.count < dao.getLimit() || dataList.size() == dao.getAllSize()) {
               mListView.removeFooterView(pageLoadView);
          } else {
               if (mListView.getFooterViewsCount() == 0) {
                    addListFooterMore();
               }
          }
     }
    
     /**
      * Stops fetches and tasks and recycles every cached bitmap still held; dao is cleared and
      * nulled here so it does not outlive this activity.
      */
     @Override
     protected void onDestroy() {
          if(btnRefresh != null) {
               btnRefresh.setVisibility(View.GONE);
          }
          if(dao != null) {
               if(sharedDao == dao) {
                    sharedDao = null;
               }
               dao.clear();
               dao = null;
          }
          if(loadingBar != null) {
               loadingBar.setVisibility(View.GONE);
          }
          CommImageFetcher.cancelAllTask();
          
          // Recycles each bitmap that has not yet been reclaimed, clears its reference, then
          // empties and drops the map so loadImage callbacks no longer find it.
          if(!itemsImageMap.isEmpty()){
               for (SoftReference<Bitmap> soft : itemsImageMap.values()) {
                    if(soft != null && soft.get() != null){
                         if(!soft.get().isRecycled()){
                              soft.get().recycle();
                         }
                         soft.clear();
                    }
               }
               itemsImageMap.clear();
          }
          itemsImageMap = null;
          // Cancels either task only while it has not finished.
          if(getDataTask != null &&  !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)){
               getDataTask.cancel(true);
               getDataTask = null;
          }
          if(loadCacheTask != null &&  !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)){
               loadCacheTask.cancel(true);
               loadCacheTask = null;
          }
          System.gc();
          super.onDestroy();
     }
     
     @Override
     public void onBackPressed() {
          // Cancels unfinished tasks before the default back handling closes the screen.
          if(getDataTask != null &&  !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)){
               getDataTask.cancel(true);
               getDataTask = null;
          }
          if(loadCacheTask != null &&  !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)){
               loadCacheTask.cancel(true);
               loadCacheTask = null;
          }
          super.onBackPressed();
     }
     
     @Override
     public String getTopBarTitle() {
          // Returns an empty title when hosted in a BaseActivityGroup. Otherwise it uses the
          // module name, or empty without a module.
          if(getParent() instanceof BaseActivityGroup) {
               return "";
          }else if(module != null) {
               return module.name;
          }else {
               return "";
          }
     }

     /** ********图片滑动监听********* */
     private class ImagePageChangeListener implements ViewPager.OnPageChangeListener {

          /**
           * Unlike the adapter's listener of the same name, this one trims the title without
           * stripping markup and leaves the new badge alone.
           */
          @Override
          public void onPageSelected(int index) {
               Magazine item = (Magazine)topList.get(index);
               mSlideLayout.setPageIndex(index);
               mSlideTitle.setText(item.title.trim());

               for (int i = 0; i < mImageCircleViews.length; i++) {
                    mImageCircleViews[index].setBackgroundResource(R.drawable.dot_selected);
                    if (index != i) {
                         mImageCircleViews[i].setBackgroundResource(R.drawable.dot_none);
                    }
               }
          }

          @Override
          public void onPageScrolled(int arg0, float arg1, int arg2) {

          }

          @Override
          public void onPageScrollStateChanged(int arg0) {

          }
     }

     /** ********图片轮播适配器********* */
     private class SlideImageAdapter extends PagerAdapter {

          @Override
          public int getCount() {
               return mImagePageViewList.size();
          }

          @Override
          public boolean isViewFromObject(View arg0, Object arg1) {
               return arg0 == arg1;
          }

          @Override
          public int getItemPosition(Object object) {
               return super.getItemPosition(object);
          }

          /**
           * Removes the page by its position in mImagePageViewList.
           */
          @Override
          public void destroyItem(View container, int position, Object object) {
               ((ViewPager) container).removeView(mImagePageViewList.get(position));
          }

          @Override
          public Object instantiateItem(View container, int position) {
               ((ViewPager) container).addView(mImagePageViewList.get(position));
               return mImagePageViewList.get(position);
          }

          @Override
          public void startUpdate(View arg0) {
          }

          @Override
          public void restoreState(Parcelable state, ClassLoader loader) {
          }

          @Override
          public Parcelable saveState() {
               return null;
          }

          @Override
          public void finishUpdate(View arg0) {
          }

     }

     private LoadCacheAsyncTask loadCacheTask;
     /**
      * Receives DAO results. Each success rebuilds dataList, topList and bottomList from the full
      * list it is given.
      */
     private BaseMapDAO.LoadDataTaskListener loadListener = new BaseMapDAO.LoadDataTaskListener() {

          @Override
          public void onLoadDataListFinished(final ArrayList<Parcelable> list) {
               if(loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
               }
               // A null result is treated as an empty list, which leaves all three lists empty and
               // the carousel row absent.
               ArrayList<Parcelable> tmp = list;
               if (tmp == null) {
                    tmp = new ArrayList<Parcelable>();
               }
               if (dataList == null) {
                    dataList = new ArrayList<Parcelable>();
               }
               if (topList == null) {
                    topList = new ArrayList<Parcelable>();
               }
               if (bottomList == null) {
                    bottomList = new ArrayList<Parcelable>();
               }
               // Clearing rather than reassigning keeps the adapter's reference to bottomList
               // valid.
               dataList.clear();
               topList.clear();
               bottomList.clear();

               // Splits by contenttop. For example, [A(top), B, C] gives topList [A] and
               // bottomList [placeholder, B, C], while dataList keeps [A, B, C].
               if (tmp.size() != 0) {
                    bottomList.add(new Magazine());
                    for (int i = 0; i < tmp.size(); i++) {
                         Magazine tmpMag = (Magazine)tmp.get(i);
                         if(tmpMag.contenttop == 1){
                              topList.add(tmp.get(i));
                         }else{
                              bottomList.add(tmp.get(i));
                         }
                         dataList.add(tmp.get(i));
                    }
                    // Without any top item, the first magazine becomes the carousel and is taken
                    // out of the rows. For example, [A, B, C] gives topList [A] and bottomList
                    // [placeholder, B, C].
                    if (topList.size() == 0) {
                         // top 为0 的时候去一条默认为top
                         topList.add(tmp.get(0));
                         for (int j = 0; j < bottomList.size(); j++) {
                              Magazine tmpmag = (Magazine) bottomList.get(j);
                              if (tmpmag.id == ((Magazine)tmp.get(0)).id) {
                                   bottomList.remove(j);
                              }
                         }
                    }
               }

               // 下拉刷新完成
               if (dao.getIsRefresh()) {
                    mListView.onRefreshComplete();
                    dao.setIsRefresh(false);
               }

               // 去掉加载图标
               isLoadDataProbar(false);
               onLoadFinished();
          }

          @Override
          public void onLoadDataFinished(ParamMap result) {
          }

          @Override
          public void onError(String err) {
               if(loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
               }
               // On failure, the cached list replaces dataList and is split the same way as a
               // successful result. It is then handed back to the DAO.
               dataList = dao.loadCachedDataList();
               if (dataList == null) {
                    dataList = new ArrayList<Parcelable>();
               }

               if (topList == null) {
                    topList = new ArrayList<Parcelable>();
               }
               if (bottomList == null) {
                    bottomList = new ArrayList<Parcelable>();
               }

               topList.clear();
               bottomList.clear();

               if (dataList.size() != 0) {
                    bottomList.add(new Magazine());
                    for (int i = 0; i < dataList.size(); i++) {
                         Magazine tmp = (Magazine)dataList.get(i);
                         if(tmp.contenttop == 1){
                              topList.add(dataList.get(i));
                         }else{
                              bottomList.add(dataList.get(i));
                         }
                    }
                    if (topList.size() == 0) {
                         // top 为0 的时候去一条默认为top
                         topList.add(dataList.get(0));
                         for (int j = 0; j < bottomList.size(); j++) {
                              Magazine tmpmag = (Magazine) bottomList.get(j);
                              if (tmpmag.id == ((Magazine)dataList.get(0)).id) {
                                   bottomList.remove(j);
                              }
                         }
                    }
               }

               // 下拉刷新完成
               if (dao.getIsRefresh()) {
                    mListView.onRefreshComplete();
                    dao.setIsRefresh(false);
               }

               // 去掉加载图标
               isLoadDataProbar(false);
               // Gives the DAO the list this screen now shows, so later detail launches and paging
               // refer to the same items.
               dao.setDataList(dataList);
               onLoadFinished();
          }
     };
}
