/*
 * Shows a list of Magazine items one per page in a TurnPagesFlipper, each page being a
 * MagazineWebView that loads a local HTML template and can call back into Java through a script
 * interface named "android". The list comes either from the "dataList" intent extra or from the
 * shared MagazineDAO of MagazineCatalogWaterFallActivity; in the DAO case more items are fetched
 * as the reader nears the end, and loadListener refreshes the flipper. The field position is the
 * shared state: page changes write it, and the popup menu, the sharing dialogs and onBackPressed
 * read the current item from dataList at that index. A popup menu, opened from the options menu,
 * leads to the source page, weibo or WX sharing, and comments, whose results come back through
 * onActivityResult.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.LoadCacheAsyncTask;
import cn.meltavo.mveker.comp.MagazineWebView;
import cn.meltavo.mveker.comp.MagazineWebViewClient;
import cn.meltavo.mveker.comp.TurnPagesFlipper;
import cn.meltavo.mveker.comp.ZakerPageView;
import cn.meltavo.mveker.dao.BaseMapDAO;
import cn.meltavo.mveker.dao.MagazineDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.util.HtmlRegexpUtil;
import cn.meltavo.mveker.vo.Magazine;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class MagazineDetailActivity extends BaseActivity{
	/**
	 * Request codes for startActivityForResult and ids for showDialog live in separate number
	 * spaces, so LOGIN_REQUEST and DIALOG_SHARE both being 1 does not clash.
	 */
	private static final int LOGIN_REQUEST = 1;
	private static final int COMMENT_REQUEST = 0;
	private static final int DIALOG_SHARE = 1;
	private static final int DIALOG_BIND = 2;
	private static final int REQUEST_DOWNLOAD = 4;
	private static final int DIALOG_WEIXIN = 3;
	private static final int REQUEST_SHARE = 90;
	private static final int REQUEST_BIND = 99;
	/**
	 * Items shown, one per page; every read casts the entry to Magazine.
	 */
	private List<Parcelable> dataList = null;
	 /**
	  * Index into dataList of the item on screen; with a page size of 1 it equals the zero-based
	  * page index.
	  */
	 private int position = 0;
	 
	 private MagazineDAO dao = null;
	 private Module module;
	 private long moduleid;
	 /**
	  * Side in pixels of the square WX thumbnail; send2WX lowers it by 20 when the encoded image
	  * is too large, and the lowered value stays for later shares.
	  */
	 private int thumbBmpW = 120;
	 /**
	  * Byte limit that the encoded thumbnail is checked against in send2WX.
	  */
	 private final int MAX_THUMB_SIZE = 30000;
	 private ProgressDialog progressDialog = null;
	 
	 /**
	  * Set only in onCreate when a WX app id is stored; send2WX returns early while it is null.
	  */
	 private IWXAPI apiWX = null;
	 
	    /**
	     * Cancelled in onBackPressed and onDestroy when not yet FINISHED.
	     */
	    private CommAsyncTask getDataTask;
	    private LoadCacheAsyncTask loadCacheTask;
	    static final char[] CS = "0123456789ABCDEF".toCharArray(); 
	    
	private PopupWindow mPopupWindow;
	private View sub_view;
	/**
	 * Runs on the main thread; message what 1 shows the popup, so the showPopupWindow TimerTask
	 * can trigger it from its timer thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showPopupWindow();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Dismisses the popup first, then acts on the current item; it returns early when dataList is
	 * null or position is past its end.
	 */
	private View.OnClickListener popupMenuOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mPopupWindow.dismiss();
				
			if(dataList == null || dataList.size() <= position){
				return;
			}
			Magazine magazine = (Magazine) dataList.get(position);
			switch (v.getId()) {
			// Opens the item's srcurl in WebTurnViewActivity, or shows a toast when srcurl is null
			// or empty.
			case R.id.popup_menu_web_btn:
				if(magazine.srcurl!= null && magazine.srcurl.length()!=0){
		        	Intent intent = new Intent(MagazineDetailActivity.this,WebTurnViewActivity.class);
		        	intent.putExtra("url", magazine.srcurl);
					startActivity(intent);
					
				}else{
					Toast.makeText(MagazineDetailActivity.this, res.getString(R.string.not_from_web), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.popup_menu_forward_btn:
				showDialog(DIALOG_SHARE);
				break;
			case R.id.popup_menu_comment_btn:
				// Comments need a module whose ifcommit is not 1. A logged-in user goes to
				// CommentActivity, and anyone else goes to login; onActivityResult has no branch
				// for LOGIN_REQUEST.
				if(module !=null && module.ifcommit !=1){
				User user = ShareDataLocal.getInstance(MagazineDetailActivity.this).getUserInfo();
				if(user!=null){
					Intent intent =new Intent(MagazineDetailActivity.this,CommentActivity.class);
					intent.putExtra("magazine", magazine);
					intent.putExtra("moduleid", module.id);
					startActivityForResult(intent, COMMENT_REQUEST);
				}else{
					Intent intent =new Intent(MagazineDetailActivity.this,UserLoginActivity.class);
					startActivityForResult(intent, LOGIN_REQUEST);
				}
				}else{
					Toast.makeText(MagazineDetailActivity.this, res.getString(R.string.module_not_open_comments), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.popup_menu_weixing_btn:
				showDialog(DIALOG_WEIXIN);
		        break;
			default:
				break;
			}
		}
	};
	private TextView topTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.magazine_detail);
		setModuleStyle();
		btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		Bundle bundle = getIntent().getExtras();
		if(bundle.containsKey("dataList")){
			dataList = bundle.getParcelableArrayList("dataList");
		}
		if(bundle.containsKey("tabModule")){
			module = (Module) bundle.get("tabModule");
		}
		if(bundle.containsKey("position")){
			position = bundle.getInt("position");
		}
		// The popup is built only when a module was passed, so mPopupWindow stays null otherwise
		// and the menu and popup calls skip it.
		if(module != null){
		initPopuWindow();
		}
		
		//注册微信
		String wappid = ShareDataLocal.getInstance(MagazineDetailActivity.this).getWXAppid();
		if(wappid!= null && wappid.length() !=0){
		apiWX = WXAPIFactory.createWXAPI(MagazineDetailActivity.this, wappid,false);
        apiWX.registerApp(wappid);
		}
		// loadListener is registered before reading the list so later loads arrive through onError
		// or onLoadDataListFinished; initView shows nothing while the list is still empty.
		if(dataList ==  null){
			if(loadingBar!= null)
				loadingBar.setVisibility(View.VISIBLE);
			dao = MagazineCatalogWaterFallActivity.sharedDao;
			if(dao == null){
				finish();
				return;
			}
			dao.setLoadDataTaskListener(loadListener);
			dataList = dao.getDataList();
			initView();
		}else{
			initView();
		}
		// Tells the hosting parent activity that this sub-activity has loaded.
		if(parent != null){
			parent.onLoadedSubActivity(false);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");//必须创建一项  否则回调不执行
	    
	    return true;
	}
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if(mPopupWindow!= null&& !mPopupWindow.isShowing()){
			mPopupWindow.showAtLocation((View) findViewById(R.id.popup_menu_layout), Gravity.BOTTOM, 0, 0);
		}
		// Returning false keeps the system menu from opening; the popup is shown in its place.
		return false;
	}
	
	/**
	 * Builds the bottom popup menu. It is focusable so it receives key events, which is why its
	 * own key listener closes it on MENU while the popup holds focus.
	 */
	private void initPopuWindow(){
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		sub_view = mLayoutInflater.inflate(R.layout.popup_menu, null);
		mPopupWindow = new PopupWindow(sub_view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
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
				boolean ret = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					if(mPopupWindow.isShowing()){
						mPopupWindow.dismiss();
						ret = true;
					}
					break;

				default:
					break;
				}
				return ret;
			}
		});
		sub_view.findViewById(R.id.popup_menu_weixing_btn).setOnClickListener(popupMenuOnClickListener);
		sub_view.findViewById(R.id.popup_menu_web_btn).setOnClickListener(popupMenuOnClickListener);
		sub_view.findViewById(R.id.popup_menu_forward_btn).setOnClickListener(popupMenuOnClickListener);
		sub_view.findViewById(R.id.popup_menu_comment_btn).setOnClickListener(popupMenuOnClickListener);
		
		//未配置微信appid时隐藏微信按钮
		String wappid = ShareDataLocal.getInstance(MagazineDetailActivity.this).getWXAppid();
		// Hides the WX button when no app id is stored, matching the case where apiWX was never
		// created.
		if(wappid== null || wappid.length() ==0){
			sub_view.findViewById(R.id.popup_menu_weixing_btn).setVisibility(View.GONE);
		}
	}
	private void showPopupWindow(){
		if(mPopupWindow!= null && !mPopupWindow.isShowing()){
			mPopupWindow.showAtLocation((View) findViewById(R.id.popup_menu_layout), Gravity.BOTTOM, 0, 0);
		}
	}
	
	/**
	 * Runs on a timer thread, so it posts message 1 to mHandler instead of touching the popup
	 * itself.
	 */
	private class showPopupWindow extends TimerTask{

		@Override
		public void run() {
			Message message = new Message();  
            message.what =1;  
            mHandler.sendMessage(message); 
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case COMMENT_REQUEST:
				// After a comment is posted, the current page's web view is set up again, posted
				// so it runs after this callback returns.
				final View itemView = turnPagesFlipper.getCurrentView();
				Handler handler = new Handler();
				Runnable r = new Runnable() {

					@Override
					public void run() {
						setWebView((Magazine) dataList.get(position), itemView);
					}
				};
				handler.post(r);
				break;
			case REQUEST_SHARE:
				Toast.makeText(this, data.getStringExtra("toast"), Toast.LENGTH_LONG).show();
				break;
			case REQUEST_BIND:
				Toast.makeText(this, res.getString(R.string.bind_weibo_ok), Toast.LENGTH_SHORT).show();
				//绑定完进行分享操作
				if(data.hasExtra("weiboType")){
					int weiboType = data.getIntExtra("weiboType", 0);
					shareWeibo(weiboType);
				}
				break;
			default:
				break;
			}
		} else if (requestCode == REQUEST_SHARE && data !=null) {
			Toast.makeText(this, data.getStringExtra("toast"), Toast.LENGTH_LONG).show();
		}
	}

	// java+js
	final class MagazineJavaScriptInterface {

		public MagazineJavaScriptInterface() {}
		
		/**
		 * Shows the popup at the bottom while the window is active, then hides it 2000 ms later
		 * unless the activity is finishing. Any exception from showing it is swallowed.
		 */
		public void onload(){
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				
				public void run() {
					
					if (getWindow().isActive()) {
						try {
							mPopupWindow.showAtLocation((View) findViewById(R.id.popup_menu_layout), Gravity.BOTTOM, 0, 0);
							
							//两秒后隐藏
							Handler hangler = new Handler();
							Runnable r = new Runnable() {

								@Override
								public void run() {
									if(MagazineDetailActivity.this.isFinishing()){
										return;
									}
									if(mPopupWindow.isShowing()){
										mPopupWindow.dismiss();
									}
								}
							};
							hangler.postDelayed(r, 2*1000L);
						} catch (Exception e) {
						}
					}
				}
			};
			
			handler.post(r);
		}
		
		//放大显示图片
		public void showSingleImage(final int imgIdx){
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					final  Magazine magazine = (Magazine) dataList.get(position);
					final String[] imgs = magazine.imgUrl.split(",");
					
			    	Intent it = new Intent(MagazineDetailActivity.this,MagazineImageActivity.class);
			    	it.putExtra("imgUrl", imgs[imgIdx]);
			    	CommImageFetcher.cancelAllTask();
			    	startActivity(it);
				}
			};
			handler.post(r);
		}
	}
	
	//替换字符 
	private String replaceString(String text){
		return text.replace("<p>", "").replace("<p/>", "").replace("\n", "").replace("\r", "")
				.replace("\t", "");
	}
	
    /**
     * Gives a request id made of the type followed by the current time in milliseconds, or only
     * the milliseconds when type is null.
     */
    private String buildTransaction(final String type) {
            return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    //分享到微信
    private void send2WX(Magazine magazine,boolean toFriend){
    	if(apiWX == null || module == null){
    		return;
    	}
    	
    	// 显示提示
    	if(progressDialog == null){
    		progressDialog = new ProgressDialog(this);
    	}
    	progressDialog.setMessage(res.getString(R.string.submiting_please_wait));
    	progressDialog.show();
    	
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getResources().getString(R.string.wx_share_url_prefix)+ ShareDataLocal.getInstance(this).getAppInfoId()+"/"+ 
						"type/news/mid/"+module.id+"/id/"+magazine.id;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = HtmlRegexpUtil.getNoHTMLString(magazine.title, magazine.title.length());
		// The description is limited by passing 40 as the length to HtmlRegexpUtil.
		String desc = HtmlRegexpUtil.getNoHTMLString(magazine.contentText, 40);
		msg.description = desc;
		String imgUrl = magazine.imgUrl == null ? "" :magazine.imgUrl;
		// StringUtils.split returns an empty array for "", so an item without images goes to the
		// text branch.
		String[] imgs = StringUtils.split(imgUrl, ",");
		//有图片时取第一张作缩略图
		if(imgs != null && imgs.length != 0){
			// The first image is fetched at half the screen size, then scaled to a thumbBmpW
			// square for the thumbnail.
			CommImageFetcher.loadImageFromResUri(this, imgs[0], App.getMetrics(this).widthPixels/2, App.getMetrics(this).heightPixels/2, new CommImageFetcher.OnImageFetchedListener() {
				
				@Override
				public void onImageFetched(String url, Bitmap bitmap) {
					int toScene = 1;
					if(bitmap != null){
					
					Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, thumbBmpW, thumbBmpW, true);
					msg.thumbData = CheckUtil.bmpToByteArray(thumbBmp,true);
					// If the JPEG-like byte array is over 30000 bytes, the side shrinks once by 20
					// (120 to 100) and the image is re-encoded; the second result is not checked
					// again.
					if(msg.thumbData.length > MAX_THUMB_SIZE){
							msg.thumbData = null;
							thumbBmpW = thumbBmpW -20;
							thumbBmp = Bitmap.createScaledBitmap(bitmap, thumbBmpW, thumbBmpW, true);
							msg.thumbData = CheckUtil.bmpToByteArray(thumbBmp,true);
					}
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = toFriend ? toScene : 0;
					apiWX.sendReq(req);
					progressDialog.dismiss();
					}else{
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						req.transaction = buildTransaction("text");
						req.message = msg;
						req.scene = toFriend ? toScene : 0;
						apiWX.sendReq(req);
						progressDialog.dismiss();
					}
				}
			});
		}else{
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = toFriend ? 1 : 0;
		apiWX.sendReq(req);
		progressDialog.dismiss();
		}
    }
    
    private TurnPagesFlipper turnPagesFlipper;
    /**
     * Both callbacks reset dataList and go through onLoadFinished. onError falls back to whatever
     * the DAO already holds.
     */
    private BaseMapDAO.LoadDataTaskListener loadListener = new BaseMapDAO.LoadDataTaskListener() {
		public void onError(String err) {
			//因网络或其他原因导致无法加载数据
			//使用dao中已有的数据
			dataList = dao.getDataList();
			onLoadFinished();
		}
		
		@Override
		public void onLoadDataFinished(ParamMap result) {
		}
		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> datalist) {
			dataList = datalist;
			onLoadFinished();
		}
	};
	
	/**
	 * Hides the loading bar. Only when the list is non-empty does it wire the flipper to
	 * DetailPageAdapter, jump to position and show the "current/total" title.
	 */
	private void initView(){
		if(loadingBar != null)
		loadingBar.setVisibility(View.GONE);
		if(dataList !=null && dataList.size()>0){
			pageTitle = (TextView) findViewById(R.id.magazine_page_title);
			pageTitle.setVisibility(View.VISIBLE);
			
			turnPagesFlipper = (TurnPagesFlipper) findViewById(R.id.magazine_detail_turnpageview);
			turnPagesFlipper.init(new DetailPageAdapter());
			turnPagesFlipper.setMoveMinDistance(30);//不灵敏  手指滑动30个像素再触发翻页
			//分页切换完执行的方法
			turnPagesFlipper.setOnPageChangeListener(new TurnPagesFlipper.OnPageChangeListener(){
				@Override
				public void onBeforePageChange(int pageNum) {
					//数据由列表传入时没有dao
					if (dao == null) {
						return;
					}
					//总size小于allSize时说明还有未加载的数据
					List<?> curDataList = dao.getDataList();
					if (curDataList.size() < dao.allSize && dao.getStartid()>0 && pageNum == turnPagesFlipper.getPageCount()-6) {
						dao.loadMoreDataList();
					}
				}
				@Override
				public void onAfterPageChange(int pageNum) {

					resetTouchParam();
					int pageCount= turnPagesFlipper.getPageCount();
					// pageNum is one-based; with a page size of 1, page 3 gives position 2.
					position = turnPagesFlipper.getAdapter().getPageSize() * (pageNum-1);
					pageTitle.setText(pageNum + "/"+ pageCount);
					// On the first page Previous is off and Next is on, and on the last page Next
					// is off. With a single page the buttons are left as they are.
					if (pageCount>1) {
						if (pageNum >1) {
							btnPre.setEnabled(true);
							
							if (pageNum <pageCount) {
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
				public void onAnimationStart(ZakerPageView page) {
					
				}
				@Override
				public void onAnimationEnd(ZakerPageView page) {
					
				}
				@Override
				public void onRemovePage(ZakerPageView page) {
					
				}
			});
			// Jumps to the starting item; the false argument is passed to switchPage together with
			// position.
			turnPagesFlipper.switchPage(position,false);
			pageTitle.setText((turnPagesFlipper.getCurPageIndex()+1)+ "/"+turnPagesFlipper.getPageCount());
			if (turnPagesFlipper.getPageCount()>1) {
				btnNext.setEnabled(true);
			}
		}
	}
	
	/**
	 * Lays out one record per page in one column, so the record count equals the page count. The
	 * row style methods return null.
	 */
	public class DetailPageAdapter implements ZakerPageView.PageAdapter {

		@Override
		public int getPageSize() {
			return 1;
		}

		@Override
		public int getRecordCount() {
			return dataList.size();
		}

		@Override
		public void onItemClickListener(int pos, View view,int col) {
		}

		@Override
		public int getMaxCols() {
			return 1;
		}

		@Override
		public int[] getRowHeightWeights(ArrayList<int[]> rowStyles) {
			return null;
		}

		@Override
		public ArrayList<int[]> getRowStylesInPage(int pageNum) {
			return null;
		}

		/**
		 * Reuses convertView when given and inflates the item layout otherwise. A null imgUrl is
		 * replaced by "" so later splits get a string.
		 */
		@Override
		public View getPageItemView(int pos, int cols,View convertView) {
			Magazine item = (Magazine) dataList.get(pos);
			if(item.imgUrl == null) item.imgUrl = "";
			
			if(convertView == null){
			convertView= LayoutInflater.from(MagazineDetailActivity.this).inflate(R.layout.magazine_detail_item, null);
			}
			
			setWebView(item,convertView);
			
			convertView.requestLayout();
			return convertView;
		}

		@Override
		public String getLineColor() {
			return "#ffcdcdcd";
		}

		@Override
		public int getLineSize() {
			return 0;
		}
	}
	
	/**
	 * Gesture start and end points, shared by onTouchCallback and resetTouchParam; 0 means not yet
	 * recorded.
	 */
	private float x1 =0,y1 = 0,y2 = 0,x2 = 0;
	
	/**
	 * Sets up a page's web view with the touch interceptor, a client bound to the item, no cache,
	 * JavaScript and the "android" interface. Downloads are handed to an ACTION_VIEW intent. Every
	 * page loads the same bundled template.
	 */
	private void setWebView(Magazine item,View itemView){
		
		String contentText =item.contentText;
		
		MagazineWebView webView = (MagazineWebView) itemView.findViewById(R.id.magazine_content);
		webView.setOnTouchInteceptor(onTouchCallback);
		webView.setWebViewClient(new MagazineWebViewClient(MagazineDetailActivity.this,item));
		  webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
		  webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);//滚动条风格
		  webView.setScrollbarFadingEnabled(true);
	      webView.setHorizontalScrollBarEnabled(false);	
	      webView.requestFocusFromTouch();
	      webView.getSettings().setJavaScriptEnabled(true);
	      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//支持通过js打开新窗口
		  webView.getSettings().setPluginsEnabled(true);
	      webView.addJavascriptInterface(new MagazineJavaScriptInterface(), "android");
	      webView.setDownloadListener(new DownloadListener() {
	    	  @Override
	    	  public void onDownloadStart(String url, String userAgent,
	    	  		String contentDisposition, String mimetype,
	    	  		long contentLength) {
	    	  	Uri uri = Uri.parse(url);
	    	  	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    	  	startActivityForResult(intent, REQUEST_DOWNLOAD);
	    	  }
    	  });
	      
	      webView.loadUrl("file:///android_asset/html/magazine_template.html");
	      webView.requestFocus();
	}
	/**
	 * DOWN records the start point, and MOVE fills a start that is still 0 or else updates the
	 * end. On UP or CANCEL a mostly horizontal drag turns the page; for example, from (100,200) to
	 * (300,230) xcap is 200 and ycap is 30, so turnPage(100,300) runs.
	 */
	private MagazineWebView.OnTouchInteceptor onTouchCallback = new MagazineWebView.OnTouchInteceptor() {
		
		@Override
		public boolean onTouch(MotionEvent event) {
			int action = event.getAction();
			action = action & MotionEvent.ACTION_MASK;  
			boolean ret = false;
			if( action == MotionEvent.ACTION_DOWN){
				x1 = event.getX();
				y1 = event.getY();
				x2 = x1;
				y2 = y1;
			} else if(action == MotionEvent.ACTION_MOVE){
				if(x1 == 0){
					x1 = event.getX();
				}else{
					x2 = event.getX();
				}
				if(y1 == 0){
					y1 = event.getY();
				}else{
					y2 = event.getY();
				}
			} else if(action == MotionEvent.ACTION_UP ||action == MotionEvent.ACTION_CANCEL){
				float xcap = Math.abs(x2 - x1);
				float ycap =  Math.abs(y2 - y1);
				if(xcap > ycap){//左右拉距离比上下大才需要进行翻页
					turnPagesFlipper.turnPage(x1, x2);
				}
				resetTouchParam();
			}
			// Always returns false, so the web view still gets every event.
			return ret;
		}
	};
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.btn_pre_page:
			turnPagesFlipper.turnPagePre();
			break;
		case R.id.btn_next_page:
			turnPagesFlipper.turnPageNext();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		//取消正在后台执行的任务
		if(getDataTask != null && !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if(loadCacheTask != null && !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}
		setResult(Activity.RESULT_OK, new Intent().putExtra("position", position));
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		CommImageFetcher.cancelAllTask();
		//取消正在后台执行的任务
		if(getDataTask != null && !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if(loadCacheTask != null && !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}
		if(mPopupWindow!= null && mPopupWindow.isShowing()){
			mPopupWindow.dismiss();
		}
		
		if(loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		super.onDestroy();
	}
	private TextView pageTitle;
	@Override
	public String getTopBarTitle() {
		btnNext.setVisibility(View.VISIBLE);
		btnPre.setVisibility(View.VISIBLE);
		String title = "";
		 Bundle bundle = this.getIntent().getExtras();
		if(bundle.containsKey("dataList")){
			dataList = bundle.getParcelableArrayList("dataList");
			title = res.getString(R.string.magazine_detail);
		}else{
			 module = bundle.getParcelable("tabModule");
			 position = bundle.getInt("position");
			 title = module == null ? res.getString(R.string.associated_details) : module.name;
		}
		return title;
	}
	/**
	 * The first load builds the view, while later loads refresh the flipper and its
	 * "current/total" title.
	 */
	private void onLoadFinished(){
		if(dataList == null) dataList = new ArrayList<Parcelable>();
		if(dao.isFirstLoad()){
			initView();
		}else{
			turnPagesFlipper.setDataParams();
			pageTitle.setText((turnPagesFlipper.getCurPageIndex()+1)+ "/"+turnPagesFlipper.getPageCount());
		}
		// The id of the last item becomes the DAO's start id, so the next loadMoreDataList
		// continues after it; with 20 items whose last id is 875, startid becomes 875.
		if(dataList.size()!=0)dao.setStartid(((Magazine)dataList.get(dataList.size()-1)).id);
	}
	
	private int weiboType = 0;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		// Choice 0 needs the token from getSinaWeiboToken, and choice 1 needs the one from
		// getTencentWeiboToken. A missing token stores the type in weiboType and asks to bind;
		// otherwise sharing starts at once.
		if(id == DIALOG_SHARE){
			alertDialog = new AlertDialog.Builder(getParent() == null ? this : getParent()).setItems(R.array.share_weibo_items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0 && ShareDataLocal.getInstance(MagazineDetailActivity.this).getSinaWeiboToken() == null){
						weiboType = 0;
						showDialog(DIALOG_BIND);
					}else if(which == 1&&ShareDataLocal.getInstance(MagazineDetailActivity.this).getTencentWeiboToken() == null){
						weiboType = 1;
						showDialog(DIALOG_BIND);
					}else {
						shareWeibo(which);
					}
				}
			}).create();
		}else if(id == DIALOG_BIND){
			// For type 1 only a toast is shown and no dialog is returned.
			if(weiboType == 1){
				Toast.makeText(this, res.getString(R.string.not_open_weibo_share), Toast.LENGTH_SHORT).show();
			}else{
			alertDialog = new AlertDialog.Builder(this).setTitle(res.getString(R.string.prompt))
					.setMessage(res.getString(R.string.unbind_weibo_bind_now))
					.setNegativeButton(res.getString(R.string.cancel),null)
					.setNeutralButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MagazineDetailActivity.this,WeiboBindActivity.class);
							intent.putExtra("weiboType", weiboType);
							startActivityForResult(intent, REQUEST_BIND);
						}
					}).create();
			}
		}else if(id == DIALOG_WEIXIN){
			alertDialog = new AlertDialog.Builder(this).setItems(R.array.share_weixin_items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A separate IWXAPI is created here to check that the app is installed and
					// supports the API. On failure the dialog is removed so it is rebuilt the next
					// time it is shown.
					String wxAppId = ShareDataLocal.getInstance(MagazineDetailActivity.this).getWXAppid();
					IWXAPI apiWX = WXAPIFactory.createWXAPI(MagazineDetailActivity.this, wxAppId,true);
					
					if(!apiWX.isWXAppInstalled()){
						Toast.makeText(MagazineDetailActivity.this, res.getString(R.string.install_weixin_first), Toast.LENGTH_SHORT).show();
						removeDialog(DIALOG_WEIXIN);
					}else if(!apiWX.isWXAppSupportAPI()){//是否支持发送
						Toast.makeText(MagazineDetailActivity.this, res.getString(R.string.cannot_share_install_weixin), Toast.LENGTH_SHORT).show();
						removeDialog(DIALOG_WEIXIN);
					}else if(which == 0){
						send2WX(((Magazine) dataList.get(position)),false);
					}else {
						send2WX(((Magazine) dataList.get(position)),true);
					}
				}
			}).create();
		}
		return alertDialog;
	}
	
	/**
	 * The text is the title, a full-width comma, up to the first 50 characters of contentText, the
	 * share URL prefix, the item id and "&type=1". A 30-character contentText is used whole.
	 * WeiboShareActivity reports back under REQUEST_SHARE with a "toast" extra.
	 */
	private void shareWeibo(int weiboType){
		Magazine m = (Magazine) dataList.get(position);
		int len = m.contentText.length();
		
		//分享内容加上URL
		String content = m.title + "，"+m.contentText.substring(0, Math.min(len, 50))+ getResources().getString(R.string.share_url_prefix)+m.id+"&type=1";
		Intent it = new Intent(MagazineDetailActivity.this, WeiboShareActivity.class);
		it.putExtra("weiboType", weiboType);
		it.putExtra("com.weibo.android.content", content);
		startActivityForResult(it, REQUEST_SHARE);
		
	}
	/**
	 * Zeroing marks the points as unrecorded, so the next MOVE takes a fresh start even without a
	 * DOWN; it runs after each gesture and each page change.
	 */
	private void resetTouchParam(){
		x1 =0;
		y1 = 0;
		x2 = 0;
		y2= 0;
	}
	
}
