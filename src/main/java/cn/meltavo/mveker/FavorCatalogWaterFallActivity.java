/*
 * Shows a module's favor items as a waterfall of columns inside a pull-to-refresh view. onCreate
 * builds the columns and asks a FavorDAO for the list, and the load listener stores the list and
 * starts an EThread. That thread creates one FavorFlowView at a time and hands each the activity's
 * handler. The handler's FAVOR_MSG_SENDDATA case appends the received view to the currently
 * shortest column, records its height and re-arms the thread for the next item. A refresh stops
 * the thread, drops queued messages and reloads, and the listener then rebuilds the columns before
 * adding the new items.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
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
import cn.meltavo.mveker.comp.waterfall.FavorFlowView;
import cn.meltavo.mveker.comp.waterfall.LazyScrollView;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.FavorDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.vo.Favor;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.HashMap;

public class FavorCatalogWaterFallActivity extends BaseActivity implements RefreshableView.RefreshListener{
	
	/**
	 * Message code whose msg.obj must be a FavorFlowView ready to place; the handler casts it
	 * without checking.
	 */
	public final static int FAVOR_MSG_SENDDATA = 1;
	private RefreshableView mRefreshableView;
	private static final int DETAIL_REQUEST = 0;
	/**
	 * Every per-column array, the column loop, item_width and the margin choice are derived from
	 * this count.
	 */
	private int column_count=2;
	private int page_count=30;
	private Context context = null;
	private int current_page=0;
	private int item_width=0;
	/**
	 * Number of items the running EThread has created, shared between that thread and the UI
	 * thread; reset to 0 before each new thread and on refresh, and also used as the 1-based view
	 * id.
	 */
	private int loaded_count=0;
	private Display display;
	private ArrayList<LinearLayout> waterfall_items;
	private LazyScrollView waterfall_scroll;
	private RelativeLayout waterfall_container;
	/**
	 * Per column, maps a line index (0-based position in that column) to the column's cumulative
	 * height after that item.
	 */
	private HashMap<Integer, Integer>[] pin_mark=null;
	private int range;
	int scroll_height;
	/**
	 * Running pixel height of each column; the handler places the next view in the smallest one.
	 */
	private int[] column_height;
	private int[] lineIndex;
	private int[] bottomIndex;
	private int[] topIndex;
	private HashMap<Integer, String> pins;
	private HashMap<Integer, FavorFlowView> iviews;
	private cn.meltavo.mveker.vo.Module module;
	private EThread eThread;
	private int imgW,imgH;
	/**
	 * Holds the last loaded list so the click listener can turn a tapped item into a position.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private boolean isShowAllOk = false;
	private CommImageFetcher commImageFetcher  = new CommImageFetcher();
	private Handler handler;
	/**
	 * Full margin at the outer column edges, half of it on each side between columns, and the gap
	 * below each item.
	 */
	static int bordMargin = 10;
	private String moduleChacheKeyStr;

	/**
	 * onDestroy clears the DAO and sets it to null.
	 */
	FavorDAO dao;
	// The DAO that FavorDetailActivity reuses; only the instance that made it clears it.
	static FavorDAO sharedDao;
	

    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Favor flow=(Favor)v.getTag();
            Intent intent=new Intent(FavorCatalogWaterFallActivity.this,FavorDetailActivity.class);
            int index=0;
            // Linear scan on favorid; if several items match the last one wins, and if none match
            // the position stays 0.
            for(int i=0;i<dataList.size();i++){
            	Favor tmp = (Favor)dataList.get(i);
                if(flow.favorid==tmp.favorid)
                    index=i;
            }
            intent.putExtra("position", index);
            intent.putExtra("imgW", imgW);
            intent.putExtra("imgH", imgH);
            intent.putExtra("module", module);
            startActivity(intent);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.favor_catalog_waterfall);
    	parent = (BaseActivityGroup) getParent();
    	
        module = (cn.meltavo.mveker.vo.Module) getIntent().getParcelableExtra("tabModule");
        // Screen width and height are only passed on to the detail screen as imgW and imgH.
        imgW = App.getMetrics(this).widthPixels;
    	imgH = App.getMetrics(this).heightPixels;
    	
        mRefreshableView = (RefreshableView)findViewById(R.id.refresh_root);
        mRefreshableView.setRefreshListener(this);

        
        initStyle();
    	
    	initLayout();
    	
    	if(module != null){
    		if(loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
    		// Including the app info id and the module id gives each module its own cache entry.
    		moduleChacheKeyStr =  "datakey_favor_module_" + ShareDataLocal.getInstance(this).getAppInfoId() + "_" +  module.id;
    		sharedDao = dao = new FavorDAO(this,module,moduleChacheKeyStr,loadListener);
    		// The non-refresh load; its result arrives through loadListener, which starts the item
    		// thread.
    		dao.loadDataList(false);
    	}
    	
    	if(btnMineCoupon != null){
    		btnMineCoupon.setVisibility(View.VISIBLE);
    		btnMineCoupon.setOnClickListener(this);
    	}
    	
    	if(parent != null) parent.onLoadedSubActivity(false);
    }
 
    private void initLayout(){

        display = getWindowManager().getDefaultDisplay();
        // For a 720 px display with two columns: (720 - 10*3) / 2 = 345, minus 10 and 2 gives 333
        // px per item.
        item_width=(display.getWidth()-bordMargin*(column_count+1))/column_count-bordMargin-2;
        column_height = new int[column_count];
        
        context=FavorCatalogWaterFallActivity.this;
        pins=new HashMap<Integer, String>();
        iviews=new HashMap<Integer, FavorFlowView>();

        pin_mark = new HashMap[column_count];
        lineIndex = new int[column_count];
        bottomIndex = new int[column_count];
        topIndex = new int[column_count];
        int i=0;
        for (i=0;i<column_count;i++){
            lineIndex[i]=-1;
            bottomIndex[i]=-1;
            pin_mark[i]=new HashMap<Integer, Integer>();
        }
        
        waterfall_scroll=(LazyScrollView)findViewById(R.id.picture_catalog_waterfall_list);
        range=waterfall_scroll.computeVerticalScrollRange();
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
				
				
			}

			@Override
			public void onAutoScroll(int paramInt1, int paramInt2,
					int paramInt3, int paramInt4) {
				// Only records the scroll view's measured height; the other scroll callbacks do
				// nothing beyond logging.
				scroll_height = waterfall_scroll.getMeasuredHeight();
				Log.d("FavorCatalogWaterFallActivity", "scroll_height:" + scroll_height);
			}
			
		});
        waterfall_container=(RelativeLayout)findViewById(R.id.waterfall_container);


        // Created on the UI thread; because initLayout runs again on refresh, views made after a
        // refresh get the new handler.
        handler = new Handler(){
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
            }

            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                case FAVOR_MSG_SENDDATA:
                	 // Re-arming the thread first lets the next view be created while this one is
                	 // placed.
                	 if(eThread != null)eThread.setIsShowOk(true);
                	 if(loadingBar != null) loadingBar.setVisibility(View.GONE);
                    FavorFlowView v=(FavorFlowView)msg.obj;
                    String[] pics = v.getFavor().picurl.split(",");
                    // Only the first comma-separated URL is kept, e.g. "a.jpg,b.jpg" stores
                    // "a.jpg" under the view's id.
                    String url=pics[0];
                    int columnIndex;

                        // Chosen before measuring, so the shortest column is judged by heights of
                        // views already placed.
                        columnIndex=getMinValue(column_height);
                        v.setColumnIndex(columnIndex);

                    int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    // UNSPECIFIED specs give the view's natural height before layout, so the
                    // column height can be updated at once.
                    v.measure(widthSpec, heightSpec);
                    int height = v.getMeasuredHeight();

                    column_height[columnIndex] += height;
                    pins.put(v.getId(), url);
                    iviews.put(v.getId(), v);
                    waterfall_items.get(columnIndex).addView(v);
                    lineIndex[columnIndex]++;

                    // E.g. views of 200 and 150 px landing in column 0 give pin_mark[0] = {0:200,
                    // 1:350} and bottomIndex[0] = 1.
                    pin_mark[columnIndex].put(lineIndex[columnIndex], column_height[columnIndex]);
                    bottomIndex[columnIndex]=lineIndex[columnIndex];
                    break;
                default:
                    break;
                    }
                }

            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return super.sendMessageAtTime(msg, uptimeMillis);
            }
        };

        waterfall_items=new ArrayList<LinearLayout>();
        for(i=0;i<column_count;i++){
        	LinearLayout itemLayoutAll = new LinearLayout(this);
            LinearLayout itemLayout=new LinearLayout(FavorCatalogWaterFallActivity.this);
            LinearLayout.LayoutParams itemParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first and last columns get the full outer margin; inner edges get half, so
            // neighbours are bordMargin apart.
            if(i==0)
                itemParam.setMargins(bordMargin, bordMargin, bordMargin / 2, 0);
            else if(i==column_count-1)
                itemParam.setMargins(bordMargin / 2, bordMargin, bordMargin, 0);
            else
                itemParam.setMargins(bordMargin / 2, bordMargin, bordMargin / 2, 0);

            itemLayout.setOrientation(LinearLayout.VERTICAL);
            itemLayout.setLayoutParams(itemParam);
            waterfall_items.add(itemLayout);
            itemLayoutAll.addView(itemLayout);

            if(i==0){
            	// Ids start at 1 so the next column's RIGHT_OF rule can name this column by the
            	// loop index i.
            	itemLayoutAll.setId(i+1);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                  LinearLayout.LayoutParams.WRAP_CONTENT);

                lp1.addRule(RelativeLayout.ALIGN_TOP, -1);
                lp1.addRule(RelativeLayout.ALIGN_LEFT, -1);

                waterfall_container.addView(itemLayoutAll, lp1);
            }else{
            	itemLayoutAll.setId(i+1);
                RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                  LinearLayout.LayoutParams.WRAP_CONTENT);

                lp1.addRule(RelativeLayout.RIGHT_OF, i);
                lp1.addRule(RelativeLayout.ALIGN_TOP, -1);
                lp1.addRule(RelativeLayout.ALIGN_LEFT, -1);

                waterfall_container.addView(itemLayoutAll, lp1);
            }
        }
    }


    /**
     * Returns the index of the smallest value; only a strictly smaller value replaces the current
     * pick, so ties keep the earliest index, e.g. {300, 300} gives 0 and {400, 250} gives 1.
     */
    private int getMinValue(int[] array) {
        int m = 0;
        int length=array.length;
        for(int i=0;i<length;++i){
            if(array[i]<array[m])
                m=i;
            else
                if(array[i]==array[m] && i<m) m=i;
        }

        return m;
    }

    private void addItemToContainer(ArrayList<Parcelable> dataList, int pageindex, int pagecount){
    	// The old thread is stopped first because both would share loaded_count.
    	if(eThread != null){
    		eThread.interrupt();
    		eThread = null;
    	}
    	isShowAllOk = false;
        loaded_count = 0;
    	eThread = new EThread(dataList, pageindex, pagecount);
    	// Pre-armed so the first item is created at once instead of waiting for a handler message.
    	eThread.setIsShowOk(true);
    	eThread.start();
    }
    
    /**
     * 
     * @param favor    数据信息
     * @param rowIndex 所在行号
     * @param id       索引
     */
    private void addFavorView(Favor favor, int rowIndex, int id){
    	
    	 // Runs on EThread; the view is not added to a layout here, since the handler's
    	 // FAVOR_MSG_SENDDATA case adds the view it receives.
    	 FavorFlowView itemView = new FavorFlowView(context, favor);
    	 LinearLayout.LayoutParams itemParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	 itemParam.setMargins(0, 0, 0, bordMargin);
    	 itemView.setLayoutParams(itemParam);
    	 itemView.setRowIndex(rowIndex);
    	 itemView.setId(id);
    	 itemView.setLoadId(id);
    	 // The handler given here is the one current when this view is built.
    	 itemView.setViewHandler(handler);
    	 itemView.setItemWidth(item_width);
    	 itemView.LoadImage();
    	 itemView.setTag(favor);
    	 itemView.setOnClickListener(myOnClickListener);
    }
    
    private void onLoadFinished(ArrayList<Parcelable> moreList){
    	
    	 if(dataList == null) dataList = new ArrayList<Parcelable>();
    	 
  
        // Uses the activity's dataList, which the listener has just set to the same list passed in
        // as moreList.
        if(dataList.size()==0){
        	if(loadingBar != null) loadingBar.setVisibility(View.GONE);
        	findViewById(R.id.list_empty_text).setVisibility(View.VISIBLE);
        }else{
        	findViewById(R.id.list_empty_text).setVisibility(View.GONE);
        }

        if(moreList != null){
        		addItemToContainer(moreList, current_page, page_count);
        }
    	
    }
    

    private void initStyle(){
    	setModuleStyle();
    	
    	btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
    	  
    	
		btnPre.setVisibility(View.GONE); 
		btnNext.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		if(btnCardExpend != null) btnCardExpend.setVisibility(View.GONE);
		btnShopingChat.setVisibility(View.GONE);
    }
     
    private BaseDAO.LoadDataTaskListener loadListener =new BaseDAO.LoadDataTaskListener() {
		
		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> moreList) {
			// A null result is treated as an empty list so the empty-text branch runs.
			if(moreList == null) moreList = new ArrayList<Parcelable>();
			if(dao.getIsRefresh() == true){
				//先将内容清空
				waterfall_container.removeAllViews();
				
				// Clearing the per-column state before initLayout makes the new items start from
				// zero-height columns with fresh ids and maps.
				column_height = null;
				iviews = null;
				pins = null;
				pin_mark = null;
				lineIndex = null;
				bottomIndex = null;
				topIndex = null;
				 
				initLayout();
				
				mRefreshableView.finishRefresh();
				
				// Cleared here so later loads skip this rebuild branch.
				dao.setIsRefresh(false);
			}
			dataList = moreList;
			onLoadFinished(dataList);
		}
		@Override
		public void onLoadDataFinished(ParamMap result) {
			
		}
		
		@Override
		public void onError(String desp){
			if(loadingBar != null) loadingBar.setVisibility(View.GONE);
			// On a failed refresh the pull view is closed after 600 ms and the refresh flag
			// cleared, leaving the shown items in place.
			if(dao.getIsRefresh() == true){
				final Handler h = new Handler();
				h.postDelayed(new Runnable(){
					public void run(){
						mRefreshableView.finishRefresh();
					}
				} ,600);
				dao.setIsRefresh(false);
			}
		}
	};
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK leave the DAO's listener unchanged.
		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
		case DETAIL_REQUEST:
			// Points the DAO's callbacks back at this activity's listener.
			dao.setLoadDataTaskListener(loadListener);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if(dao != null){
			// The static reference is cleared only when it still points at this instance's DAO, so
			// a DAO made by another instance is not dropped.
			if(sharedDao == dao){
				sharedDao = null;
			}
			dao.clear();
			dao = null;
		}
		
		// Pending image tasks are cancelled and the item thread stopped before super.onDestroy, so
		// no new views are created afterwards.
		CommImageFetcher.cancelAllTask();
		
		if(eThread != null){
    		eThread.interrupt();
    		eThread = null;
    	}
		
		if(loadingBar != null) loadingBar.setVisibility(View.GONE);
		if(btnMineCoupon != null) btnMineCoupon.setVisibility(View.GONE);
		
		System.gc();
		
		super.onDestroy();
	}
	
	@Override
	public String getTopBarTitle() {
		// The module is read again from the intent here rather than relying on onCreate having set
		// it.
		module = (cn.meltavo.mveker.vo.Module) this.getIntent().getParcelableExtra("tabModule");
		// Inside a BaseActivityGroup the title is empty; otherwise the module name, or the coupons
		// string when there is no module.
		if (getParent() instanceof BaseActivityGroup){
			return "";
		}
		else if (module != null) {
			return module.name;
		} else {
			return res.getString(R.string.coupons);
		}
	}
	
	

	@Override
	public void onRefresh(RefreshableView view) {
		if(loadingBar != null) loadingBar.setVisibility(View.VISIBLE);
		
		if(eThread != null && eThread.isAlive()){
			eThread.interrupt();
			eThread = null;
		}
		// Removes queued placement messages for views of the old list so they are not added to the
		// columns the refresh rebuilds.
		handler.removeMessages(FAVOR_MSG_SENDDATA);
		loaded_count = 0;
		// The refresh flag makes the load listener tear down and rebuild the columns before adding
		// the reloaded items.
		dao.setIsRefresh(true);
		dao.setIsCallback(true);
		dao.loadDataList(true);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
        case R.id.btn_left_menu:
        case R.id.btn_left_web_menu:
        	if(parent != null && parent instanceof SlidingMenuMainActivity)
        	{
        		SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity)parent;
        		if(SlidingMenuMainActivity.isMenuOpen) menuAct.hideMenu();
        		else menuAct.showMenu();
        	}
        	break;
			
		case R.id.btn_favor_mine_coupon:
			Intent intent = new Intent(this, UserCouponActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	// Adds the items one by one; the next one is added after the handler has placed the previous one.
	class EThread extends Thread{
		private volatile boolean isShowOk;
		private int allSize = 0;
		private int pageindex = 0;
		private int pagecount = 0;
		
		private ArrayList<Parcelable> dataList;
		
		public EThread(ArrayList<Parcelable> dataList, int pageindex, int pagecount){
			this.dataList = dataList;
			this.pageindex = pageindex;
			this.pagecount = pagecount;
			allSize = dataList.size();
		}
		
        @Override
        public void run() {
            // Loops until interrupted, adding one item each time the handler has re-armed
            // isShowOk.
            while(!this.interrupted() && !this.interrupted()) {
            	if(loaded_count >= allSize){
            		// Reached after the last item is created; the thread interrupts itself so the
            		// loop ends.
            		isShowAllOk = true;
            		this.interrupt();
            		break;
                }else if(isShowOk == true){
                	isShowOk = false;
                	loaded_count++;
                	// Row index is ceil(loaded_count / column_count), e.g. the third item with two
                	// columns gets row ceil(1.5) = 2; the id equals loaded_count.
                	addFavorView((Favor)dataList.get(loaded_count -1), 
                			(int)Math.ceil((double)loaded_count/column_count), 
                			loaded_count);
                }
            }
        }
        
        /**
         * Called from the UI thread's handler; isShowOk is volatile so this thread sees the
         * change.
         */
        private void setIsShowOk(boolean flag){
    		this.isShowOk = flag;
    	}
        
        private boolean getIsShowOk(){
    		return this.isShowOk;
    	}
    }


}
