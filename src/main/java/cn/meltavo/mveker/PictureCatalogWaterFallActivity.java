/*
 * Shows a module's pictures as a two-column waterfall that grows as the user scrolls and can be
 * rebuilt by a pull-down refresh. A MagazineDAO loads the list and reports to loadListener, which
 * keeps only the entries not already shown and hands them to an EThread. That thread creates one
 * PictureFlowView at a time. It then waits until the handler receives a view in a
 * PICTURE_MSG_SENDDATA message, places it in the shortest column and lets the thread create the
 * next one. Once every item of a batch is placed, reaching the bottom asks the DAO for the items
 * after the last id, and a tap on a picture opens PictureDetailActivity at its position.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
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
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements RefreshListener so that the RefreshableView around the scroll view calls onRefresh on
 * a pull-down.
 */
public class PictureCatalogWaterFallActivity extends BaseActivity implements RefreshableView.RefreshListener {

    private RelativeLayout waterfall_container;

    /**
     * dataList is the full list last reported by the DAO; oldDataList is a copy taken just before
     * a load-more request and is used to tell new entries from ones already on screen.
     */
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    private ArrayList<Parcelable> oldDataList = new ArrayList<Parcelable>();
    /**
     * One inner vertical LinearLayout per column; the list index is the column index the handler
     * picks.
     */
    private ArrayList<LinearLayout> waterfall_items;
    private int column_count = 2; // 显示列数
    private int item_width; // PictureFlowView的宽度
    /**
     * Running sum of the measured heights of the items added to each column; the handler puts the
     * next item where this is smallest.
     */
    private int[] column_height; // 记录每列的高度
    /**
     * Screen width and height in pixels, passed on to PictureDetailActivity.
     */
    private int imgW;
    private int imgH;

    private LazyScrollView waterfall_scroll;
    private Display display; // 用于获取手机屏幕的信息
    private ImageLoader imageLoader;

    private Handler handler;
    private String moduleChacheKeyStr;
    private Context context;
    private EThread eThread;
    /**
     * Both maps are keyed by view id, which is the 1-based loaded_count of the item; pins holds
     * the first URL of the item's comma-separated imgUrl.
     */
    private HashMap<Integer, PictureFlowView> iviews;
    private HashMap<Integer, String> pins;
    private RefreshableView mRefreshableView;

    /**
     * page_count is the limit sent to the DAO per request; current_page stays 0 here and is only
     * passed into EThread.
     */
    private int page_count = 30;
    private int current_page = 0;
    /**
     * Number of views the current EThread has created; written on that thread and reset on the UI
     * thread, hence volatile.
     */
    private volatile int loaded_count = 0;

    /**
     * Pixels used as the outer margin, halved on the inner column sides, and as the space below
     * each item.
     */
    static int bordMargin = 10;

    /**
     * For each column, maps a row index within that column to the column's total height after that
     * row's item was added.
     */
    private HashMap<Integer, Integer>[] pin_mark = null;

    private int[] lineIndex; // 各列已加到多少个元素了
    /**
     * bottomIndex is set to the column's last row after each add; topIndex is allocated at zeros
     * and not updated in this class.
     */
    private int[] bottomIndex;
    private int[] topIndex;
    /**
     * Set by EThread when all items of its batch are created and cleared when a new batch starts;
     * onBottom only loads more while it is true.
     */
    private volatile boolean isShowAllOk = false;
    int scroll_height;
    private int range;

    /**
     * Shared by every item's touch listener; holds the y of the most recent ACTION_DOWN.
     */
    private float lastY = 0;

    private cn.meltavo.mveker.vo.Module module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picture_catalog_waterfall);
        getIntent().getExtras();

        // When the direct parent is a ContainerActivity, its own parent is used as the group, so
        // the notification at the end of onCreate goes to the outer group.
        parent = (BaseActivityGroup) getParent();
        if (parent instanceof ContainerActivity) {
            parent = (BaseActivityGroup) getParent().getParent();
        }
        module = getIntent().getParcelableExtra("tabModule");

        imgW = App.getMetrics(this).widthPixels;
        imgH = App.getMetrics(this).heightPixels;

        mRefreshableView = (RefreshableView) findViewById(R.id.refresh_root);
        mRefreshableView.setRefreshListener(this);

        initStyle();
        initLayout();

        imageLoader = ImageLoader.getInstance();

        // The cache key combines the app info id and the module id, so each module of each app
        // caches its own list.
        moduleChacheKeyStr = "datakey_picture_"+ShareDataLocal.getInstance(this).getAppInfoId()+"_"+module.id;

        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        // The same DAO is published as sharedDao; results arrive in loadListener, and the first
        // request asks for page_count (30) items starting from id 0.
        sharedDao = dao = new MagazineDAO(this, module, moduleChacheKeyStr, loadListener);
        dao.setLimit(page_count);
        dao.setStartid(0);
        dao.loadDataList(false);

        if (topbar != null) {
            topbar.setVisibility(View.VISIBLE);
        }

        if ( parent != null ) {
            parent.onLoadedSubActivity( false );
        }
    }

    private void initLayout() {
        display = this.getWindowManager().getDefaultDisplay();
        // For a 720 px wide display: (720 - 10 * 3) / 2 - 10 - 2 = 345 - 12 = 333 px per item.
        item_width = (display.getWidth() - bordMargin * (column_count + 1)) / column_count - (bordMargin) - 2;
        column_height = new int[column_count];
        this.context = this;

        iviews = new HashMap<Integer, PictureFlowView>();
        pins = new HashMap<Integer, String>();

        pin_mark = new HashMap[column_count];

        lineIndex = new int[column_count];
        bottomIndex = new int[column_count];
        topIndex = new int[column_count];
        for (int i = 0; i < column_count; i++) {
            // Starting at -1 means the handler's increment gives the first item of a column row 0.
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
                // Loads more only when the DAO reports more items than are held, the current batch
                // is fully placed, and a batch thread exists without its interrupt flag set; this
                // keeps repeated bottom events from firing requests while a batch is still being
                // drawn.
                if (dataList != null && dao != null && dataList.size() < dao.getAllSize() && isShowAllOk
                        && eThread != null && !eThread.isInterrupted()) {

                    loadMore();
                }

            }

            @Override
            public void onAutoScroll(int l, int t, int oldl, int oldt) {
                // Only records the scroll view's measured height for logging.
                scroll_height = waterfall_scroll.getMeasuredHeight();
                Log.d("PictureCatalogWaterFallActivity", "scroll_height:" + scroll_height);
            }

        });

        waterfall_container = (RelativeLayout) findViewById(R.id.waterfall_container);

        // Recreated on every initLayout call, including after a refresh, so views of a new list
        // report to the new handler.
        handler = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
            }

            @Override
            public void handleMessage(Message msg) {
                int columnIndex;

                switch (msg.what) {
                case PICTURE_MSG_SENDDATA:
                    // 瀑布效果
                    {
                        if (eThread != null) {
                            // Lets EThread create the next view only after this one is placed, so
                            // items are added one by one in list order.
                            eThread.setIsShowOk(true);
                        }
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }

                        PictureFlowView v = (PictureFlowView) msg.obj;
                        String[] pics = v.getMagazine().imgUrl.split(",");
                        String url = pics[0];
                        // Ties go to the left column: with heights [300, 250] the item goes to
                        // column 1, with [300, 300] to column 0.
                        columnIndex = getMinValue(column_height); // 获取当前高度最小的列
                        v.setColumnIndex(columnIndex);

                        // UNSPECIFIED specs let the view report its natural height, which is added
                        // to column_height before any layout pass happens.
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        v.measure(widthSpec, heightSpec);

                        int height = v.getMeasuredHeight();
                        column_height[columnIndex] += height;

                        pins.put(v.getId(), url);
                        iviews.put(v.getId(), v);
                        waterfall_items.get(columnIndex).addView(v);
                        lineIndex[columnIndex]++;
                        // Stores the column height after this item under its row number in that
                        // column.
                        pin_mark[columnIndex].put(lineIndex[columnIndex], column_height[columnIndex]);
                        bottomIndex[columnIndex] = lineIndex[columnIndex];
                    }
                    break;
                }
            }

            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return super.sendMessageAtTime(msg, uptimeMillis);
            }

        };

        waterfall_items = new ArrayList<LinearLayout>();
        for (int i = 0; i < column_count; i++) {
            // 创建一个整的LinearLayout
            LinearLayout itemLayoutAll = new LinearLayout(this);
            LinearLayout itemLayout = new LinearLayout(this);

            LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // First column gets 10 px left and 5 px right, last gets 5 px left and 10 px right, so
            // the gap between columns equals the outer edges; the middle branch applies only with
            // three or more columns.
            if (i == 0) {
                itemParam.setMargins(bordMargin, bordMargin, bordMargin / 2, 0);
            } else if (i == column_count - 1) {
                itemParam.setMargins(bordMargin / 2, bordMargin, bordMargin, 0);
            } else {
                itemParam.setMargins(bordMargin / 2, bordMargin, bordMargin / 2, 0);
            }

            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setLayoutParams(itemParam);

            waterfall_items.add(itemLayout);
            itemLayoutAll.addView(itemLayout);

            // Column wrappers get ids 1 to column_count, and each later column is placed RIGHT_OF
            // the wrapper with id i, the one before it.
            if (i == 0) {
                itemLayoutAll.setId(i + 1);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.ALIGN_TOP, -1);
                lp1.addRule(RelativeLayout.ALIGN_LEFT, -1);
                waterfall_container.addView(itemLayoutAll, lp1);
            } else {
                itemLayoutAll.setId(i + 1);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.RIGHT_OF, i);
                lp1.addRule(RelativeLayout.ALIGN_TOP, -1);
                lp1.addRule(RelativeLayout.ALIGN_LEFT, -1);
                waterfall_container.addView(itemLayoutAll, lp1);
            }

        }

    }
    
    private void loadMore() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        // The snapshot is taken before the request so that the callback can drop entries already
        // shown.
        oldDataList.clear();
        for (int i=0;i<dataList.size();i++) {
            oldDataList.add(dataList.get(i));
        }
        
        if (dataList == null || dataList.size() == 0) {
            dao.setStartid(0);
        } else {
            // The next page starts after the id of the last item held; entries are cast to
            // Magazine.
            dao.setStartid(((Magazine)dataList.get(dataList.size()-1)).id);
        }
        
        dao.setIsLoadMore(true);
        dao.setIsCallback(true);
        dao.loadMoreDataList();
    }

    // 获取高度最小的列
    private int getMinValue(int[] array) {
        // Only a strictly smaller height replaces m, so the leftmost of equal columns is kept.
        int m = 0;

        int length = array.length;
        for (int i = 0; i < length; i++) {

            if (array[i] < array[m]) {
                m = i;
            } else if (array[i] == array[m]) { // 如果相等，取靠左边的位置
                if (i < m) {
                    m = i;
                }
            }
        }

        return m;
    }

    private void addItemToContainer(ArrayList<Parcelable> dataList, int pageindex, int pagecount) {
        // Stops the previous batch thread before a new one starts adding views.
        if (eThread != null) {
            eThread.interrupt();
            eThread = null;
        }

        isShowAllOk = false;
        loaded_count = 0;
        eThread = new EThread(dataList, pageindex, pagecount);
        // Set to true so the first item of the batch is created without waiting for a handler
        // message.
        eThread.setIsShowOk(true);
        eThread.start();
    }

    private void addPictureView(final Magazine magazine, int rowIndex, final int id) {
        // Runs on EThread; the 1-based id serves as both view id and load id, and the handler keys
        // iviews and pins on it.
        final PictureFlowView itemView = new PictureFlowView(context, magazine);
        LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParam.setMargins(0, 0, 0, bordMargin);

        itemView.setLayoutParams(itemParam);
        itemView.setRowIndex(rowIndex);
        itemView.setId(id);
        itemView.setLoadId(id);
        itemView.setViewHandler(handler);
        itemView.setItemWidth(item_width);
        itemView.setTag(magazine);
        // The view is placed later by the handler, once it has been sent back through the handler
        // set above.
        itemView.LoadImage();

        itemView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float currentY = event.getY();
                    // An up event within 5 px of the down event counts as a tap; larger movement
                    // is treated as a scroll and opens nothing.
                    if (Math.abs(currentY - lastY) < 5) {
                        Magazine magazine = (Magazine) itemView.getTag();
                        Intent intent = new Intent(PictureCatalogWaterFallActivity.this, PictureDetailActivity.class);

                        int index = 0;
                        // Finds the item's position by id in the full list; the last match wins
                        // and 0 is used when none matches.
                        for (int i = 0; i < dataList.size(); i++) {
                            Magazine tmp = (Magazine)dataList.get(i);
                            if (magazine.id == tmp.id) {                            
                                index = i;
                            }
                        }
                        
                        intent.putExtra("position", index);
                        intent.putExtra("imgW", imgW);
                        intent.putExtra("imgH", imgH);
                        intent.putExtra("module", module);
                        startActivity(intent);
                    }
                    break;
                }
                // Returning true consumes every touch event on the item.
                return true;
            }

        });
    }

    /*
     * 加载完成后,同步数据,显示列表,显示加载状态 dataList 数据集
     */
    private void onLoadFinished(ArrayList<Parcelable> moreList) {
        // With an empty list no view reaches the handler to hide the loading bar, so it is hidden
        // here with the empty text shown.
        if (dataList.size() == 0) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
            findViewById(R.id.list_empty_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.list_empty_text).setVisibility(View.GONE);
        }

        if (moreList != null) {
            addItemToContainer(moreList, current_page, page_count);
        }
    }

    /**
     * Keeps the entries of arrayAll whose id is not in oldDataList, in order: ids [1, 2, 3, 4]
     * with old ids [1, 2] give [3, 4].
     */
    public ArrayList<Parcelable> getMoreDataList(ArrayList<Parcelable> arrayAll) {
        ArrayList<Parcelable> tmpList = new ArrayList<Parcelable>();
        
        // 先填充移除数组
        for (int i=0;i<arrayAll.size();i++) {
            tmpList.add(arrayAll.get(i));
        }
        
        for (int i=0;i<arrayAll.size();i++) {
            for (int j=0;j<oldDataList.size();j++) {
                Magazine m1 = (Magazine)arrayAll.get(i);
                Magazine m2 = (Magazine)oldDataList.get(j);
                
                if (m1.id == m2.id) {
                    for (int k=0;k<tmpList.size();k++) {
                        Magazine m3 = (Magazine)tmpList.get(k);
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

        // This screen handles next and previous clicks itself but hides them along with the other
        // top-bar buttons.
        btnNext.setOnClickListener(this);
        btnPre.setOnClickListener(this);

        btnPre.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        btnMineCoupon.setVisibility(View.GONE);
        if (null != btnCardExpend) {
            btnCardExpend.setVisibility(View.GONE);
        }
        btnShopingChat.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case DETAIL_REQUEST:
                // Points the DAO's callbacks back at this activity when the detail screen returns
                // RESULT_OK.
                dao.setLoadDataTaskListener(loadListener);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (dao != null) {
            if (sharedDao == dao) {
                sharedDao = null;
            }
            dao.clear();
            dao = null;
        }

        // Cancels pending image fetches so they stop after the activity is gone.
        CommImageFetcher.cancelAllTask();

        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }

        // Stops the batch thread so it creates no more views for a destroyed activity.
        if (eThread != null) {
            eThread.interrupt();
            eThread = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public String getTopBarTitle() {
        module = getIntent().getParcelableExtra("tabModule");
        // Returns an empty title when hosted in a BaseActivityGroup; otherwise the module's name,
        // or the default string when the intent carries no module.
        if (getParent() instanceof BaseActivityGroup) {
            return "";
        } else {
            return (module != null ? module.name : res.getString(R.string.beautiful_pictures));
        }
    }

    /**
     * 下拉刷新
     * 
     * @param view
     */
    @Override
    public void onRefresh(RefreshableView view) {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        if (eThread != null && eThread.isAlive()) {
            eThread.interrupt();
            eThread = null;
        }
        // Drops views already queued from the old batch so they are not added to the rebuilt
        // columns.
        handler.removeMessages(PICTURE_MSG_SENDDATA);
        loaded_count = 0;
        dao.setIsRefresh(true);
        dao.setLimit(page_count);
        dao.setIsCallback(true);
        // A refresh restarts from id 0 and passes true to loadDataList, unlike the first load in
        // onCreate.
        dao.setStartid(0);
        dao.loadDataList(true);
    }

    private static final int DETAIL_REQUEST = 0;

    public static final int PICTURE_MSG_SENDDATA = 1;

    MagazineDAO dao;
    // The DAO that PictureDetailActivity reuses; only the instance that made it clears it.
    static MagazineDAO sharedDao;

    private BaseMapDAO.LoadDataTaskListener loadListener = new BaseMapDAO.LoadDataTaskListener() {

        @Override
        public void onLoadDataListFinished(ArrayList<Parcelable> dataForAllList) {

            // A null result is treated as an empty list, so the empty text is shown.
            if (dataForAllList == null)
                dataForAllList = new ArrayList<Parcelable>();

            // 添加至显示列表:
            if (dao.getIsRefresh()) {
                // 刷新数据,重新显示
                oldDataList.clear();
                // On refresh the columns and all index arrays are discarded and initLayout builds
                // them anew, with a new handler and zeroed heights.
                waterfall_container.removeAllViews(); // 清空所有的小item
                column_height = null;
                iviews = null;
                pins = null;
                pin_mark = null;
                lineIndex = null;
                bottomIndex = null;
                topIndex = null;

                // 重新初始化布局
                initLayout();

                mRefreshableView.finishRefresh();
                dao.setIsRefresh(false);
            }

            // The full list replaces dataList rather than being appended.
            dataList = dataForAllList;

            if (dao.getIsLoadMore()) {
                // 加载更多
                dao.setIsLoadMore(false);
            }
            
            ArrayList<Parcelable> moreList = new ArrayList<Parcelable>();
            
            // 获取新增的数据
            moreList = getMoreDataList(dataForAllList);
            
            onLoadFinished(moreList);

        }

        @Override
        public void onLoadDataFinished(ParamMap data) {

        }

        @Override
        public void onError(String errorString) {

            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }

            if (dao.getIsRefresh()) {
                // 刷新失败...
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // 停止刷新
                        mRefreshableView.finishRefresh();
                    }
                }, 600);
                dao.setIsRefresh(false);
            }

            if (dao.getIsLoadMore()) {
                // 加载失败...
                dao.setIsLoadMore(false);
            }

        }
    };

    /**
     * Feeds one batch of entries to addPictureView, one at a time, each time the handler allows
     * it.
     */
    class EThread extends Thread {

        private int allSize = 0;
        private int pageindex = 0;
        private int pagecount = 0;
        private volatile boolean isShowOk = false;
        private ArrayList<Parcelable> mList;

        public EThread(ArrayList<Parcelable> dataAll, int pageindex, int pagecount) {
            mList = dataAll;
            this.pageindex = pageindex;
            this.pagecount = pagecount;
            allSize = dataAll.size();
        }

        @Override
        public void run() {

            // Polls in a loop without sleeping; an item is created only while isShowOk is true,
            // which the handler sets after placing the previous view.
            while (true) {

                if (Thread.interrupted()) {
                    break;
                }

                // A batch of 30 ends after the 30th view is created; isShowAllOk then lets
                // onBottom request more.
                if (loaded_count >= allSize) {
                    isShowAllOk = true;
                    // the thread ends without interrupting itself: onBottom asks !eThread.isInterrupted(), and a finished thread may keep the flag
                    break;
                }

                if (isShowOk) {
                    isShowOk = false;
                    loaded_count++;
                    // The row index is ceil(loaded_count / column_count): with 2 columns the 3rd
                    // item gets ceil(1.5) = 2; the list index is loaded_count - 1.
                    addPictureView((Magazine) mList.get(loaded_count - 1),
                            (int) Math.ceil((double) loaded_count / (double) column_count), loaded_count);
                }
            }
        }

        private void setIsShowOk(boolean flag) {
            isShowOk = flag;
        }

        @SuppressWarnings("unused")
        private boolean getIsShowOk() {
            return isShowOk;
        }

    }
}
