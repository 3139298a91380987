/*
 * Shows a business card for one module: onCreate builds an AppCardDAO keyed by app id and module
 * id, and the DAO reports back through loadListener, which takes the first list element as the
 * card. On a load error the listener falls back to the DAO's cached list instead. initView fills
 * the logo, name, address, shortened description and phone views from the card, and onClick
 * handles expanding the description, opening the map, dialling and opening the extension page.
 * Before the extension page starts, a screenshot is stored in the static preBitMap, which
 * AppCardExpendActivity reads.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.dao.AppCardDAO;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.vo.AppCard;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;

public class AppCardActivity extends BaseActivity{
	
	private AppCard appCard = null;
	
	private AppCardDAO dao;
	private cn.meltavo.mveker.vo.Module module; //模块信息
	/**
	 * Built in onCreate as "datakey_" + app id + "_" + module id, so app 12 with module 5 gives
	 * "datakey_12_5".
	 */
	private String moduleChacheKeyStr; //缓存的数据KEY值
	

	private ImageView icon;
	TextView name;
	TextView address;
	TextView desc;
	TextView tel;
	private ImageView descBtn;
	/**
	 * True while the description view shows the full text; only the ent_desc_open_btn branch of
	 * onClick flips it.
	 */
	private Boolean isCardDescOpen = false;
	
	/**
	 * Both the success and error paths take element 0 as the card and build views only when the
	 * DAO's getIsFirstLoad reports true; otherwise appCard is replaced but the views keep their
	 * old text.
	 */
	private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener() {
		
		@Override
		public void onLoadDataFinished(ParamMap resultMap) {
		}

		@Override
		public void onLoadDataListFinished(
				ArrayList<Parcelable> dataList) {
			if(loadingBar!=null){
				loadingBar.setVisibility(View.GONE);
			}
			// The loading bar is already hidden, so a null or empty result just leaves the card
			// unset.
			if(dataList==null) return;
			if(dataList.size()==0) return;
			appCard = (AppCard) dataList.get(0);
			if(dao.getIsFirstLoad()){
				initView();
			}			
		}

		@Override
		public void onError(String err) {
			if(loadingBar!=null){
				loadingBar.setVisibility(View.GONE);
			}
			// 加载失败时退回到缓存的数据
			ArrayList<Parcelable> dataList = dao.loadCachedDataList();
			if(dataList==null){
				dataList = new ArrayList<Parcelable>();
			}
			if(dataList!=null&&dataList.size()>0){
				appCard = (AppCard) dataList.get(0);
				if(dao.getIsFirstLoad()){
					initView();
				}
			}
			if(parent!=null){
				parent.onLoadedSubActivity(false);
			}
		}
		
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_card);
        
        // Without the "tabModule" extra no DAO is created and no load starts, so initView never
        // runs and the card views stay as the layout defines them.
        module = getIntent().getParcelableExtra("tabModule");

        setModuleStyle();
        
        // btnCardExpend starts hidden and is shown again by initView only when the card has
        // extension entries.
        btnPre.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        
        if (btnMineCoupon!=null) btnMineCoupon.setVisibility(View.GONE);
        if (btnCardExpend!=null) btnCardExpend.setVisibility(View.GONE);
        
        if(module!=null){
        	   // 有模块信息 
        		if (loadingBar!=null) loadingBar.setVisibility(View.VISIBLE);
        		long appid = ShareDataLocal.getInstance(this).getAppInfoId();
				moduleChacheKeyStr = "datakey_"+ appid+"_"+module.id; 
				dao = new AppCardDAO(this, module,moduleChacheKeyStr, loadListener); 
        		dao.loadAppCardList(false);
        }
       
        if(parent!=null){
			parent.onLoadedSubActivity(false);
		}
    }


    @Override
    public String getTopBarTitle() {
    	// Returns an empty title when hosted in an activity group, otherwise the module name or
    	// the default card title.
    	if (this.getParent() instanceof BaseActivityGroup) return ""; 
    	return (module!=null?module.name:res.getString(R.string.ent_card));
    }

    /**
     * 初始化视图
     */
    private void initView() {
    	// Requires appCard with non-null name, address, desc and contactorTel, since each is
    	// trimmed below.
    	if(appCard != null && appCard.extendList != null && appCard.extendList.size() != 0){
    		if (btnCardExpend!=null) btnCardExpend.setVisibility(View.VISIBLE);
    	}
    	
        icon = (ImageView)findViewById(R.id.ent_logo);
        name = (TextView)findViewById(R.id.ent_name);
        address = (TextView)findViewById(R.id.ent_address);
        desc = (TextView)findViewById(R.id.ent_desc);
        tel = (TextView)findViewById(R.id.ent_tel);
        descBtn = (ImageView)findViewById(R.id.ent_desc_open_btn);
        
        
        name.setText(appCard.name.trim());
        name.setShadowLayer(2, 1, 0, 0xffffffff);
        name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        name.setSingleLine(false);
        name.setPadding(0, 5, 0, 5);
        address.setText(appCard.address.trim());
        // Carriage returns are removed, then anything over 45 characters is cut: a 60-character
        // text shows its first 45 characters plus "...", while 45 or fewer are shown whole with
        // the open button hidden.
        String descStr = appCard.desc.trim().replace("\r","");
        if(descStr.length() <= 45){
        	findViewById(R.id.ent_desc_open_btn).setVisibility(View.GONE);
        }
        desc.setText(descStr.length()>45?(descStr.substring(0, 45))+"...":descStr);
        String mobileNos = appCard.contactorTel.trim();
        // phoneNms keeps the comma-split numbers for onClick and the dialog, while the view shows
        // one number per line; "111,222" gives two entries, and an empty field gives one empty
        // entry.
        phoneNms =  mobileNos.split(",");
        mobileNos = mobileNos.replace(",", "\n");
        tel.setText(mobileNos.trim());
        
        CommImageFetcher.OnImageFetchedListener onImageFetchedListener = new CommImageFetcher.OnImageFetchedListener() {

			@Override
			public void onImageFetched(String url, Bitmap bitmap) {
				if(bitmap!=null){
					icon.setImageBitmap(bitmap);
				}
				
			}
        };
        // The listener only sets the logo when a bitmap arrives; the screen width and height are
        // passed as size bounds.
        CommImageFetcher.loadImageFromResUri(this, appCard.iconURI,App.getMetrics(this).widthPixels,App.getMetrics(this).heightPixels, onImageFetchedListener);
        
        LinearLayout btnAddress = (LinearLayout)findViewById(R.id.btn_ent_address);
        btnAddress.setOnClickListener(this);
        
        icon.setOnClickListener(this);
        
        View btnTel = findViewById(R.id.btn_ent_tel);
        btnTel.setOnClickListener(this);
        if(appCard.desc.trim().length() > 45){
        	descBtn.setVisibility(View.VISIBLE);
	        descBtn.setOnClickListener(this);
        }else{
        	descBtn.setVisibility(View.GONE);
        }
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ent_logo:
			case R.id.btn_app_card_expend : {
				// Tapping the logo or the expend button opens the extension page only when
				// extension entries exist; the screenshot must be taken first because
				// AppCardExpendActivity finishes at once when preBitMap is null.
				if(appCard == null || appCard.extendList == null || appCard.extendList.size() == 0) return;
				takeScreenBitMap();
				Intent expendIntent = new Intent(this,AppCardExpendActivity.class);
				expendIntent.putExtra("appCard", appCard);
				startActivity(expendIntent);
			} break;
			case R.id.ent_desc_open_btn :{
				if(isCardDescOpen){
					// Collapsing rebuilds the 45-character preview from the card's trimmed
					// description and swaps the button image back.
					desc.setText(appCard.desc.trim().length() > 45 ? (appCard.desc.trim().substring(0, 45)+"..."):appCard.desc.trim());
					descBtn.setBackgroundResource(R.drawable.icon_cont_open);
					isCardDescOpen = false;
				}else{
					desc.setText(appCard.desc.trim());
					descBtn.setBackgroundResource(R.drawable.icon_cont_close);
					isCardDescOpen = true;
				}
			} break;
			case R.id.btn_ent_address :{
				String adStr = address.getText().toString();
				// An empty address shows a toast instead of opening the map.
				if(adStr != null && adStr.length()>0){
					Intent it = new Intent(this,BaiduMapActivity.class);
					it.putExtra("entid", appCard.id);
					it.putExtra("address", adStr);
					// Coordinates are scaled to integer millionths of a degree, so 39.915 becomes
					// 39915000.
					int latitude = (int)(appCard.latitude * 1000000);
					int longtitude = (int)(appCard.longtitude * 1000000);
					it.putExtra("LatitudeE6", latitude);
					it.putExtra("LongitudeE6", longtitude);
					startActivity(it);
				}else{
					Toast.makeText(this, "暂时还没有设定地点", Toast.LENGTH_SHORT).show();
				}
			} break;

			case R.id.btn_ent_tel :{

				// Several numbers open dialog 0 so the user can pick one; a single non-empty
				// number dials directly, and a single empty one shows a toast.
				if(phoneNms.length > 1){
					showDialog(0);
				}else if(phoneNms.length == 1){
					if(phoneNms[0] != null && phoneNms[0].length() != 0){
						Intent it = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + phoneNms[0]));
						startActivity(it);
					}else{
						Toast.makeText(this, res.getString(R.string.no_ent_contact_phone), Toast.LENGTH_SHORT).show();
					}
				}
			} break;
			case R.id.btn_return: {
				onBackPressed();
			} break;
			case R.id.btn_left_menu:
			case R.id.btn_left_web_menu:{
				// Toggles the sliding menu, using the static isMenuOpen flag to choose between
				// hide and show.
				if (parent!=null && parent instanceof SlidingMenuMainActivity) {
					SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity)parent;
					if(SlidingMenuMainActivity.isMenuOpen){
						menuAct.hideMenu();
					}else{
						menuAct.showMenu();
					}
				}
			} break;
		}	

	}
	/**
	 * Shared with AppCardExpendActivity; the old bitmap is recycled before a new one is stored,
	 * and again in onDestroy.
	 */
	public static Bitmap preBitMap = null;  //前一个ACTIVITY截屏
	public void takeScreenBitMap(){
		if(preBitMap != null){
			preBitMap.recycle();
			preBitMap = null;
		}
		preBitMap = takeScreenShot();
	}
	@Override
	protected void onDestroy() {
		if(preBitMap != null){
			preBitMap.recycle();
			preBitMap = null;
		}
		if(loadingBar != null){
			loadingBar.setVisibility(View.GONE);
		}
		if(btnCardExpend!=null) btnCardExpend.setVisibility(View.GONE);
		super.onDestroy();
	}
	
	private Bitmap takeScreenShot(){
		// Starts from the hosting parent when there is one, then climbs to the outermost activity
		// so the whole screen is captured.
		Activity parent = this;
		if(this.parent != null){
			parent = (Activity) this.parent;
		}
		// 嵌在ContainerActivity里时它的窗口只是屏幕的一块，取最外层的页面截整个屏幕
		while (parent.getParent() != null) parent = parent.getParent();
		View view = parent.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		
		Bitmap b1 = view.getDrawingCache();
		Rect frame = new Rect();
		parent.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame's top is taken as the status bar height and cropped off: on a
		// 1080x1920 display with a 50-pixel bar the result is 1080x1870.
		int statusBarHeight = frame.top;
		Log.i("TAG", "" + statusBarHeight);

		int width = parent.getWindowManager().getDefaultDisplay().getWidth();
		int height = parent.getWindowManager().getDefaultDisplay().getHeight();
		
		Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height
				- statusBarHeight);
		view.destroyDrawingCache();
		return b;
	}
	
	//电话联系手机号码用以选择
	private String[] phoneNms = null;

	@Override
	protected Dialog onCreateDialog(int id) {
		// When embedded, the dialog is built on the parent activity; the tapped index which
		// selects the number from phoneNms.
		return new AlertDialog.Builder(getParent() == null ? this : getParent())
				.setTitle(res.getString(R.string.select_phone))
				.setItems(phoneNms, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent it = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + phoneNms[which]));
						startActivity(it);
					}

				}).create();
	}
}
