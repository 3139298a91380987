/*
 * Shows favor records one per page in a TurnPagesFlipper, taking the list from the intent or from
 * a FavorDAO that is either shared by FavorCatalogWaterFallActivity or created here to load the
 * module's list. Horizontal swipes, seen by a touch listener on each page's scroll view, and the
 * prev/next buttons turn pages, and the flipper's page callback keeps `position` as the index of
 * the shown record. The get button, the share actions and the back result all read `position`. The
 * get button sends a receoverCoupon request for the stored user, or opens login when there is
 * none. A popup menu opened from the options menu leads to a weibo share dialog or a WX web page
 * share with a size-limited thumbnail.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.LoadCacheAsyncTask;
import cn.meltavo.mveker.comp.TurnPagesFlipper;
import cn.meltavo.mveker.comp.ZakerPageView;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.FavorDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.util.HtmlRegexpUtil;
import cn.meltavo.mveker.vo.Favor;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class FavorDetailActivity extends BaseActivity{
	
	
	private static final int COMMENT_REQUEST = 0;

	/**
	 * Request code for the login screen that getFavor opens when no user is stored.
	 */
	private static final int LOGIN_REQUEST = 1;
	
	/**
	 * Records shown one per page, each cast to Favor when read; set from the intent, from the DAO
	 * or by the load listener.
	 */
	private List<Parcelable> dataList = null;
	/**
	 * Index in dataList of the shown record. With one record per page it equals the page index; it
	 * is seeded from the intent and is returned to the caller on back.
	 */
	private int position = 0;
	
    private TurnPagesFlipper turnPagesFlipper;
    
    private LoadCacheAsyncTask loadCacheTask;
    private CommAsyncTask getDataTask;
    
    private boolean isFirstLoad = true;
    private static final int PICTURE_DETAIL_REQUEST = 0;
    private PopupWindow mPopupWindow;
	private View sub_view;
	/**
	 * Side in pixels of the square WX thumbnail. Each time an encoded thumbnail exceeds
	 * MAX_THUMB_SIZE it drops by 20, and the lower value stays for later shares in this activity.
	 */
	private int thumbBmpW = 120;
	/**
	 * Byte limit checked against the encoded thumbnail data before a WX request is sent.
	 */
	private final int MAX_THUMB_SIZE = 30000;
	private ProgressDialog progressDialog = null;
	/**
	 * Start and end points of the current gesture; zero means not yet recorded, and
	 * resetTouchParam clears all four.
	 */
	private float x1 = 0, y1 = 0;
	private float x2 = 0, y2 = 0;
	private FavorDAO dao;	
	private cn.meltavo.mveker.vo.Module module;

	private TextView pageTitle;	
	
	private static final int DIALOG_SHARE = 1;
	private static final int DIALOG_BIND = 2;
	private static final int DIALOG_WEIXIN = 3;
	
	/**
	 * Returns false so the scroll view still gets each event and can scroll vertically. Example:
	 * DOWN at (100,200) and last MOVE at (40,215) give disX 60 and disY 15, so turnPage(100, 40)
	 * is called.
	 */
	private View.OnTouchListener myOnTouchLs = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			if(action == MotionEvent.ACTION_DOWN){
				x1 = event.getX();
				y1 = event.getY();
			}else if(action == MotionEvent.ACTION_MOVE){
				// A zero start coordinate on MOVE means no DOWN was recorded, so the first move
				// becomes the start; later moves overwrite the end.
				if(x1==0){
					x1 = event.getX();
				}else{
					x2 = event.getX();
				}
				if(y1==0){
					y1 = event.getY();
				}else{
					y2 = event.getY();
				}				
			}else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
				// The start and end points hold the first and last positions of the gesture. A tap
				// with no MOVE takes the start point as the end point, so it has no travel.
				if(x2==0){
					x2 = x1;
				}
				if(y2==0){
					y2 = y1;
				}
				float disX = Math.abs(x2 - x1);
				float disY  = Math.abs(y2 - y1);
				if(disX > disY){
					//x轴上的位移大于y轴上的位移，认为是x轴上的事件，y轴上造成的位移为无效
					turnPagesFlipper.turnPage(x1, x2);
				}
				// Clearing here lets the next gesture start with both points at zero.
				resetTouchParam();
			}
			return false;
		}
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favor_detail);
		setModuleStyle();

		btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		btnPre.setVisibility(View.VISIBLE);
		btnNext.setVisibility(View.VISIBLE);

		Bundle bundle = getIntent().getExtras();
		if(bundle.containsKey("dataList")){
			dataList = bundle.getParcelableArrayList("dataList");
		}
		if(bundle.containsKey("position")){
			position = bundle.getInt("position");
		}
		if(bundle.containsKey("module")){
			module = (cn.meltavo.mveker.vo.Module)bundle.get("module");
		}
		
		// Without a list in the extras the data comes from a DAO. The extras must then hold a
		// module, since module.id is read when no shared DAO exists.
		if(dataList==null){
			
			dao = FavorCatalogWaterFallActivity.sharedDao;
			if(dao==null){
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
				// Cache key built from the app info id and module id; for example app id 5 and
				// module 12 give "datakey_favor_module_5_12".
				String moduleChacheKeyStr = "datakey_favor_module_"+ShareDataLocal.getInstance(this).getAppInfoId()+"_" + module.id;				
				dao = new FavorDAO( this,module,moduleChacheKeyStr,loadListener);
				// Loaded records come back through loadListener, which calls onLoadFinished.
				dao.loadDataList(false);
			}else{
				if(loadingBar!=null){
					loadingBar.setVisibility(View.GONE);
				}
				// The shared DAO's listener is pointed at this activity so that its later loads
				// refresh this screen.
				dao.setLoadDataTaskListener(loadListener);
				dataList = dao.getDataList();
			}
					
			// initView runs even while dataList is still null. It builds the flipper only for a
			// non-empty list, and onLoadFinished calls it again when the DAO reports a first load.
			initView();
		}else{
			if(loadingBar!=null){
				loadingBar.setVisibility(View.GONE);
			}
			initView();
		}
		// The popup menu is built only when a module is known, because the WX share URL needs
		// module.id; showPopupWindow skips a null popup.
		if(module!=null){
			initPopuWindow();
		}
		if(parent!=null){
			parent.onLoadedSubActivity(false);
		}
	}



    /**
     * Hides the loading bar, and when records exist binds the flipper to a DetailPageAdapter,
     * moves to `position` and writes the "page/total" title. Next is enabled only when there is
     * more than one page, and Prev is not touched here.
     */
    private void initView() {
		
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		

		if(dataList!=null&&dataList.size()>0){

			pageTitle = (TextView)findViewById(R.id.magazine_page_title);
			pageTitle.setVisibility(View.VISIBLE);

		
			turnPagesFlipper = (TurnPagesFlipper) this
					.findViewById(R.id.magazine_detail_turnpageview);
			turnPagesFlipper.init(new DetailPageAdapter());
	        //设置滑动事件,默认滑动多少触发翻页，单位为像素
			turnPagesFlipper.setMoveMinDistance(30);
			
	        turnPagesFlipper.setOnPageChangeListener(new TurnPagesFlipper.OnPageChangeListener(){
	
				@Override
				public void onBeforePageChange(int newPageNum) {
					
				}
	
				@Override
				public void onAfterPageChange(int newPageNum) {
					resetTouchParam();
					
					int pageCount = turnPagesFlipper.getPageCount();
					// With a page size of 1, page n shows record n-1; for example newPageNum 3
					// sets position 2.
					position = (newPageNum-1) * turnPagesFlipper.getAdapter().getPageSize();
					pageTitle.setText(newPageNum+"/"+pageCount);
					
					// With one page the buttons are left as they are. With 5 pages, page 5 enables
					// Prev and disables Next, and page 1 disables Prev and enables Next.
					if(pageCount>1){
						if(newPageNum>1){
							btnPre.setEnabled(true);
							if(newPageNum<pageCount){
								btnNext.setEnabled(true);
							}else{
								btnNext.setEnabled(false);
							}
						}else{
							btnPre.setEnabled(false);
							btnNext.setEnabled(true);
						}
					}
				}
	
				@Override
				public void onRemovePage(ZakerPageView removedPage) {
					
				}
	
				@Override
				public void onAnimationEnd(ZakerPageView view) {
					
				}
	
				@Override
				public void onAnimationStart(ZakerPageView view) {
				}
			});
	        // Moves the flipper to the record given in the intent before the title is computed
	        // from the current page index.
	        turnPagesFlipper.switchPage(position, false);
			pageTitle.setText((turnPagesFlipper.getCurPageIndex()+1) + "/" + turnPagesFlipper.getPageCount());
			if(turnPagesFlipper.getPageCount() > 1){
				btnNext.setEnabled(true);
			}
		
		}
    
    }
    
    

	private void refreshCurrentView(){
		Favor item = (Favor)dataList.get(position);
		View itemView = (View)turnPagesFlipper.getCurrentView();
		initItemView(item, itemView);
		itemView.requestLayout();
		itemView.getParent().requestLayout();
	}
	

	/**
	 * Binds one record into a page view: the swipe listener, text fields, first picture, type
	 * label, end date and the get button. The adapter calls it for each page it builds, including
	 * reused views.
	 */
	private void initItemView(Favor item,View itemView) {
		ScrollView itemScorll = (ScrollView)itemView.findViewById(R.id.favor_detail_scorll);
		itemScorll.setOnTouchListener(myOnTouchLs);
				
		final ImageView iv = (ImageView)itemView.findViewById(R.id.favor_detail_pic);
		TextView name = (TextView)itemView.findViewById(R.id.favor_detail_name);
		TextView desc = (TextView)itemView.findViewById(R.id.favor_detail_desc);
		TextView remarks = (TextView)itemView.findViewById(R.id.favor_detail_remarks);
		
		// replaceString removes p tags, carriage returns and tabs; favordesc must not be null,
		// since replace is called on it.
		desc.setText(res.getString(R.string.brief_introduction)+"："+replaceString(item.favordesc));

		remarks.setText(res.getString(R.string.each_person_max_get)+item.maxdownnum+res.getString(R.string.ticket) );

		name.setText("名称："+item.favorname);
		name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		name.setSingleLine(false);

		// picurl holds comma-separated URLs and only the first is shown. An empty value splits to
		// an empty array, so the picture is hidden.
		String[] pcs = StringUtils.split((item.picurl==null?"":item.picurl), ",");
		if(pcs!=null && pcs.length!=0){
			
			final String picurl = pcs[0];
			
			iv.requestLayout();
			iv.setVisibility(View.VISIBLE);
			// The image is decoded at screen size. A null bitmap leaves the view showing whatever
			// it had before.
			CommImageFetcher.loadImageFromResUri(this, picurl, App.getMetrics(this).widthPixels, App.getMetrics(this).heightPixels, new CommImageFetcher.OnImageFetchedListener() {
				
				@Override
				public void onImageFetched(String url, Bitmap bitmap) {
					if(bitmap!=null){
					  	iv.setImageBitmap(bitmap); 
					  	iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				}
			});
			
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(FavorDetailActivity.this, MagazineImageActivity.class);
					it.putExtra("imgUrl", picurl);
					// Pending image fetches are cancelled before the full-size image screen opens.
					CommImageFetcher.cancelAllTask();
					startActivityForResult(it, PICTURE_DETAIL_REQUEST);
				}
			});
		}else{
			iv.setVisibility(View.GONE);
		}
		
		TextView typeTv = (TextView)itemView.findViewById(R.id.favor_detail_type);
		// Type 1 shows the discounts label and type 2 the vouchers label; any other value leaves
		// the text as the layout or an earlier binding set it.
		if(item.favortype==1){
			typeTv.setText(res.getString(R.string.type_discounts));
		}else if(item.favortype==2){
			typeTv.setText(res.getString(R.string.type_vouchers));
		}
		
		
		TextView validTv = (TextView)itemView.findViewById(R.id.favor_detail_valid_date);
		// endtime is read as epoch milliseconds and formatted by DateUtil.getYyyyMMddStr.
		validTv.setText(res.getString(R.string.valid)+"："+DateUtil.getYyyyMMddStr(new Date(item.endtime))+res.getString(R.string.cutoff));
		
		Button getFavorBtn = (Button)itemView.findViewById(R.id.favor_detail_get_btn);
		// The tag carries the record, so the listener acts on whichever record was bound to this
		// view last.
		getFavorBtn.setTag(item);
		getFavorBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Favor item = (Favor)v.getTag();
				getFavor(item);
			}
		});

		itemView.requestLayout();
	}
	
	/**
	 * With no stored user, opens the login screen. Otherwise it posts uteid and favorid as
	 * "receoverCoupon". A result of 0 shows a toast and opens UserCouponDetailActivity with
	 * couponid (0 if absent). Any other result shows resultinfo.
	 */
	private void getFavor(Favor item) {
		
		User user = ShareDataLocal.getInstance(this).getUserInfo();
		if(user==null){
			Intent it  = new Intent(this,UserLoginActivity.class);
			startActivityForResult(it, LOGIN_REQUEST);
		}else{
			ParamMap	params				= new ParamMap();
			params.put("uteid", user.uteid);
			params.put("favorid", item.favorid);	
			new CommAsyncTask(this,"receoverCoupon", new CommAsyncTask.TaskFinishedListener() {
					@Override
					public void onFinished(ParamMap param) {
						
						int result = param.getInt("result");
						String str = param.getString("resultinfo");
						if(result==0){
							Toast.makeText(FavorDetailActivity.this, res.getString(R.string.get_two_dimensional_code_ok), Toast.LENGTH_LONG).show();
							long couponid = param.getLong("couponid", 0L);
							Intent intent = new Intent(FavorDetailActivity.this,UserCouponDetailActivity.class);
							intent.putExtra("couponid", couponid);
							startActivity(intent);
						}else{
							Toast.makeText(FavorDetailActivity.this, str, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onError(String err) {
						// Empty or blank error texts produce no toast.
						if(err!=null&&!err.trim().equals("")){
							Toast.makeText(FavorDetailActivity.this, err, Toast.LENGTH_LONG).show();
						}
					}
				}).setDialogMessage(res.getString(R.string.geting_two_dimensional_code)).execute(params);
		}
	}

	
    /**
     * Runs on a timer thread, so it posts message 1 to mHandler, which calls showPopupWindow on
     * the main thread.
     */
    private class showPopupWindow extends TimerTask {
		  
	    @Override
	    public void run() {
	      Message message = new Message();
	      message.what = 1;
	      mHandler.sendMessage(message);
	    }
	}
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			
			switch(msg.what){
			case 1:
				showPopupWindow();
				break;

			}

		}
	};
	
    /**
     * Shows one record per page in a single column, so the page count equals dataList.size().
     * initItemView fills each page, and the row style methods return null.
     */
    public class DetailPageAdapter implements ZakerPageView.PageAdapter{

		@Override
		public String getLineColor() {
			return "#ffcdcdcd";
		}

		@Override
		public int getLineSize() {
			return 0;
		}

		@Override
		public int getMaxCols() {
			return 1;
		}

		@Override
		public View getPageItemView(int position, int style, View itemView) {
	
			Favor item = (Favor)dataList.get(position);
			
			// A null picurl is replaced by "" on the record itself, so later splits see an empty
			// string.
			if(item.picurl==null){
				item.picurl = "";
			}
			
			// A view handed back by the flipper is reused; otherwise a new item layout is
			// inflated.
			if(itemView==null){
				itemView = LayoutInflater.from(FavorDetailActivity.this).inflate(R.layout.favor_detail_item, null);
			}
			
			
			initItemView(item,itemView);
			itemView.requestLayout();
			return itemView;
		}

		@Override
		public int getPageSize() {

			return 1;
		}

		@Override
		public int getRecordCount() {

			return dataList.size();
		}

		@Override
		public int[] getRowHeightWeights(ArrayList<int[]> rowStyles) {
	
			return null;
		}

		@Override
		public ArrayList<int[]> getRowStylesInPage(int pageIndex) {

			return null;
		}

		@Override
		public void onItemClickListener(int position, View itemView,
				int pageIndex) {
			
		}
    	
    }

	/**
	 * Cancels any unfinished tasks, then returns RESULT_OK with the current position so the caller
	 * can go to the same record, handing the back press to the parent when hosted.
	 */
	@Override
	public void onBackPressed() {
		if (getDataTask != null && !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if (loadCacheTask != null && !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}
		setResult(Activity.RESULT_OK,new Intent().putExtra("position", position));
		if(parent!=null){
			parent.onBackPressed();
		}else{
			super.onBackPressed();
		}
	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.btn_return:
			onBackPressed();
			break;
		case R.id.btn_pre_page:
			turnPagesFlipper.turnPagePre();
			break;			
		case R.id.btn_next_page:
			turnPagesFlipper.turnPageNext();
			break;
		}
	}

	/**
	 * Cancels image fetches and unfinished tasks before destruction; System.gc only asks the VM to
	 * collect.
	 */
	@Override
	protected void onDestroy() {
		CommImageFetcher.cancelAllTask();
		
		if (getDataTask != null && !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if (loadCacheTask != null && !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		System.gc();
		super.onDestroy();
	}
	
	private void resetTouchParam(){
		x1 = 0; y1= 0; x2 = 0; y2 = 0;
	}

	
	
	/**
	 * On success the loaded list is used; on error the DAO's current list is used instead. Both
	 * paths end in onLoadFinished, and onLoadDataFinished is ignored.
	 */
	private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener() {
		
			@Override
			public void onLoadDataListFinished(ArrayList<Parcelable> datalist) {
				dataList = datalist;
				onLoadFinished();
			}
		
			@Override
			public void onLoadDataFinished(ParamMap result) {
				
			}
			@Override
			public void onError(String err) {	
				dataList = dao.getDataList();
				onLoadFinished();
			}
	};
	/**
	 * A null list becomes empty, so the adapter reports 0 records. On the DAO's first load the
	 * view is built. Later loads refresh the flipper and title, which needs an earlier initView
	 * run with a non-empty list.
	 */
	private void onLoadFinished() {
		if(dataList == null){
			dataList = new ArrayList<Parcelable>();
		}
		if(dao.isFirstLoad()){
			initView();
		}else{
			turnPagesFlipper.setDataParams();
			pageTitle.setText((turnPagesFlipper.getCurPageIndex()+1) + "/" + turnPagesFlipper.getPageCount());
		}
	}
	
	
	/**
	 * Builds a full-width popup from popup_menu. The web and comment rows are hidden, and the WX
	 * button is hidden when no WX app id is stored. While the popup shows, the menu key dismisses
	 * it.
	 */
	private void initPopuWindow() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		sub_view = inflater.inflate(R.layout.popup_menu, null);
		mPopupWindow = new PopupWindow( sub_view, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_menu_bg));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		mPopupWindow.update();
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		sub_view.setFocusableInTouchMode(true);
		sub_view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					if(mPopupWindow.isShowing()){
						mPopupWindow.dismiss();
						return true;
					}else {
						return false;
					}
				} else {
					return false;
				}
			}
		});
		
		sub_view.findViewById(R.id.popup_menu_weixing_btn).setOnClickListener(popupMenuOnClickListener);
		
		sub_view.findViewById(R.id.popup_menu_web_layout).setVisibility(View.GONE);
		sub_view.findViewById(R.id.popup_menu_forward_btn).setOnClickListener(popupMenuOnClickListener);

		sub_view.findViewById(R.id.popup_menu_comment_layout).setVisibility(View.GONE);
		String wxAppid = ShareDataLocal.getInstance(this).getWXAppid();
		
		if(wxAppid == null || wxAppid.length()==0){
			sub_view.findViewById(R.id.popup_menu_weixing_btn).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Dismisses the popup, then opens the share list or the WX dialog. Nothing opens when position
	 * is outside the list, as when a reload shrank the list to 3 records while position is 4.
	 */
	private View.OnClickListener popupMenuOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mPopupWindow.dismiss();
			if(dataList.size() <= position){
				return;
			}
			Favor favor = (Favor)dataList.get(position);
			switch(v.getId()){
				case R.id.popup_menu_forward_btn:
					showDialog(DIALOG_SHARE);
					break;
				case R.id.popup_menu_weixing_btn:
						showDialog(DIALOG_WEIXIN);
					break;
			}
		}
		
	};	
	
	private String replaceString(String s){
		return s.replace("<p>", "").replace("<p/>", "").replace("</p>", "").replace("\r", "").replace("\t", "");
	}
	
	/**
	 * Returns the type followed by the current millisecond count, or the count alone for a null
	 * type.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
	}
	
	/**
	 * Returns at once without a module, because the share URL uses module.id. The URL combines the
	 * share prefix, app info id, module id and favor id. The title and description are stripped of
	 * HTML, the description with 40 as the length argument. isFriend true posts to the timeline
	 * scene and false to the session scene.
	 */
	private void send2WX(final Favor favor,final boolean isFriend) {
		if(module == null){
			return;
		}
		
		if(progressDialog==null){
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(res.getString(R.string.submiting_please_wait));
		progressDialog.show();
		
		String wxAppid = ShareDataLocal.getInstance(this).getWXAppid();
		final IWXAPI api = WXAPIFactory.createWXAPI(this, wxAppid,true);
		api.registerApp(wxAppid);
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl  = getResources().getString(R.string.wx_share_url_prefix)
				+ ShareDataLocal.getInstance(this).getAppInfoId() + "/"
				+ "type/sales" + "/"
				+ "mid/" + module.id + "/"
				+ "id/" + favor.favorid;
		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		final WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = HtmlRegexpUtil.getNoHTMLString(favor.favorname, favor.favorname.length());
		String  desc = HtmlRegexpUtil.getNoHTMLString(favor.favordesc, 40);
		msg.description = desc;
		
		 String[] pcs = StringUtils.split((favor.picurl==null?"":favor.picurl), ",");
		 if(pcs!=null && pcs.length!=0){
			// The first picture is fetched at half the screen size and then scaled down for the
			// thumbnail.
			CommImageFetcher.loadImageFromResUri(this, pcs[0], App.getMetrics(this).widthPixels/2, App.getMetrics(this).heightPixels/2, new CommImageFetcher.OnImageFetchedListener() {

				@Override
				public void onImageFetched(String imageUri, Bitmap bitmap) {
					if(bitmap!=null){
						//默认最高120
						int height = thumbBmpW;
						// The thumbnail is square, thumbBmpW by thumbBmpW. If it is too large, one
						// smaller try is made per share; for example 120 becomes 100.
						Bitmap wxthumb = Bitmap.createScaledBitmap(bitmap,thumbBmpW,height, true);
						msg.thumbData = CheckUtil.bmpToByteArray(wxthumb, true);
						if(msg.thumbData.length>MAX_THUMB_SIZE){
							//大于30k，缩略图必须小于30k
							msg.thumbData = null;
							thumbBmpW = thumbBmpW-20;
							height = thumbBmpW;
							wxthumb = Bitmap.createScaledBitmap(bitmap,thumbBmpW,height, true);
							msg.thumbData = CheckUtil.bmpToByteArray(wxthumb, true);
						}
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("webpage");
						req.message = msg;
						req.scene = isFriend?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
						api.sendReq(req);
						
						progressDialog.dismiss();
					}else{
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("text");
						req.message = msg;
						req.scene = isFriend?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
						api.sendReq(req);
						progressDialog.dismiss();
					}
				}
			});
		}else{
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text");
			req.message = msg;
			req.scene = isFriend?SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Shows the popup at the bottom, anchored to popup_menu_layout, unless it is already showing.
	 */
	private void showPopupWindow() {
		if(mPopupWindow!=null&&!mPopupWindow.isShowing()){
			mPopupWindow.showAtLocation((View) findViewById(R.id.popup_menu_layout), Gravity.BOTTOM,0,0);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		// A single item gives the options menu something to open, so onMenuOpened is reached.
		menu.add("menu");		
		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if(mPopupWindow!=null&&!mPopupWindow.isShowing()){
			mPopupWindow.showAtLocation((View) findViewById(R.id.popup_menu_layout), Gravity.BOTTOM,0,0);
		}
		// Returning false suppresses the system menu, so only the popup appears.
		return false;		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			switch (requestCode) {
				case 90: // weibo share result
					Toast.makeText(FavorDetailActivity.this, data.getStringExtra("toast"), Toast.LENGTH_LONG).show();
					break;
				case 99: // weibo bind result
					Toast.makeText(FavorDetailActivity.this, res.getString(R.string.bind_weibo_ok), Toast.LENGTH_SHORT).show();
					if(data.hasExtra("weiboType")){
						int weiboType = data.getIntExtra("weiboType", 0);
						shareWeibo(weiboType);
					}
					break;
			}
		}else{
			if(requestCode==90){
				if(data!=null){
					Toast.makeText(FavorDetailActivity.this, data.getStringExtra("toast"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	
	@Override
	public String getTopBarTitle() {
		
		Bundle bundle = getIntent().getExtras();
		String title = "";
		if(bundle.containsKey("dataList")){
			dataList = bundle.getParcelableArrayList("dataList");
			btnNext.setVisibility(View.GONE);
			btnPre.setVisibility(View.GONE);
			title = res.getString(R.string.associated_details);
		}else{
			module = (cn.meltavo.mveker.vo.Module)bundle.getParcelable("module");
			position = bundle.getInt("position");
			title = module.name;
		}
		
		return title;
	}
	/**
	 * Share item chosen in the list dialog, kept for the bind dialog and passed to
	 * WeiboBindActivity.
	 */
	private int weiboType = 0;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id==DIALOG_SHARE){
			dialog = new AlertDialog.Builder(getParent()==null?this:getParent())
			.setItems(R.array.share_weibo_items, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) { 
					if (which == 0) {
						if(ShareDataLocal.getInstance(FavorDetailActivity.this).getSinaWeiboToken()==null){
							weiboType = which;
							showDialog(DIALOG_BIND);
						}else{
							shareWeibo(which);
						}
					}else if(which == 1){
						if(ShareDataLocal.getInstance(FavorDetailActivity.this).getTencentWeiboToken()==null){
							weiboType = which;
							showDialog(DIALOG_BIND);
						}else{
							shareWeibo(which);
						}
					}else{
						shareWeibo(which);
					}
				}
			}).create();			
		}else if(id==DIALOG_BIND){
			// For item 1 no bind dialog is created; a toast shows instead and null is returned.
			if(weiboType==1){
		         Toast.makeText(FavorDetailActivity.this, res.getString(R.string.not_open_weibo_share), Toast.LENGTH_SHORT).show();
		         return null;
			}
			dialog = new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.prompt))
					.setMessage(res.getString(R.string.unbind_weibo_bind_now))
					.setNegativeButton(res.getString(R.string.not_open_weibo_share), null)
					.setNeutralButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(FavorDetailActivity.this, WeiboBindActivity.class);
							intent.putExtra("weiboType", weiboType);
							startActivityForResult(intent,99);
						}
					}).create();
		}else if(id == DIALOG_WEIXIN){
			// Checks that WX is installed and supports the API, removing the cached dialog on
			// failure so it is rebuilt next time. Item 0 sends to a friend session and any other
			// item to the timeline.
			dialog = new AlertDialog.Builder(this)    
		   	.setItems(R.array.share_weixin_items, new DialogInterface.OnClickListener() {   
		       	public void onClick(DialogInterface dialog, int which) {   
		       		String wxAppid = ShareDataLocal.getInstance(FavorDetailActivity.this).getWXAppid();	
					IWXAPI api = WXAPIFactory.createWXAPI(FavorDetailActivity.this, wxAppid,true);
		       		if (!api.isWXAppInstalled()) {
			        	Toast.makeText(FavorDetailActivity.this, res.getString(R.string.install_weixin_first), Toast.LENGTH_SHORT).show();
			        	removeDialog(DIALOG_WEIXIN);
						return;
					}else if (!api.isWXAppSupportAPI()) {
						Toast.makeText(FavorDetailActivity.this, res.getString(R.string.cannot_share_install_weixin), Toast.LENGTH_SHORT).show();
			        	removeDialog(DIALOG_WEIXIN);
						return;
					}		       		
					Favor favor = (Favor)dataList.get(position);
			       	if(which == 0){//微信应用好友
				        send2WX(favor,false);
			       	}else{//微信应用朋友圈
				        send2WX(favor,true);
			       	}
		       	}   
		   	}).create();
		}
		return dialog;
	}

	/**
	 * Builds the post from the record's prices in cents: originalprice 5000 and cash 1500 give a
	 * current price of 35.0 and an original of 50.0. It appends the share URL with the favorid and
	 * "&type=2", then opens WeiboShareActivity with request code 90.
	 */
	private void shareWeibo(int weiboType) {
		Favor m = (Favor)dataList.get(position);
		String content = m.favorname + "，" + res.getString(R.string.current_price) + "："+(m.originalprice-m.cash)/100d + res.getString(R.string.yuan) + "，"+res.getString(R.string.original_price)+"："+
				m.originalprice/100d+res.getString(R.string.hurry_to_receive)+getResources().getString(R.string.share_url_prefix)+m.favorid+"&type=2";
				
        Intent it = new Intent (this, WeiboShareActivity.class);
        it.putExtra("weiboType", weiboType);
        it.putExtra("com.weibo.android.content", content);
        startActivityForResult(it, 90);
	}
}
