package cn.meltavo.mveker;

import static cn.meltavo.mveker.comp.CommImageFetcher.Crc64Long;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.CommImageFetcher.OnImageFetchedListener;
import cn.meltavo.mveker.comp.GlideItemLayout;
import cn.meltavo.mveker.comp.GlideItemLayout.LayoutAdapter;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.AppInfo;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.mveker.vo.ProductMenu;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Vector;

public class FlingTabMainActivity extends BaseActivityGroup  implements Callback{
	private GlideItemLayout tabScrollLayout;
	private LinearLayout container;
	
	private ArrayList<Parcelable> tabMoreModuleGroupList = new ArrayList<Parcelable>();
	private ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();
	private View topbar = null;
	
	private boolean isEx = true;
	private LinearLayout main_toolbar;
	private Module msgModule;
	private int moduleBtnId;
	private AppInfo appInfo;
	private ModuleGroup currentModuleGroup;
	private TextView msgInfo;
	private Handler handler;
	public ProgressBar loadingBar;
	private ImageView rightImg;
	private View topbarWeb;
	private View topbarTurnpage;
	private int productRequestSeq = 0;
	private int moduleBtnTouchId;
	private String srcUrl="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fling_tab_main);
		
		// The extras are required. A missing bundle fails here, and the group lists may be null,
		// which initTabView does not check.
		Bundle bundle = getIntent().getExtras();
		msgModule = (Module)bundle.getParcelable("msgModule");
		appInfo = (AppInfo)bundle.getParcelable("appInfo");
		moduleGroupList = bundle.getParcelableArrayList("moduleGroupList");
		tabMoreModuleGroupList = bundle.getParcelableArrayList("tabMoreModuleGroupList");
		
		loadingBar = (ProgressBar)findViewById(R.id.loading_progressbar);
		main_toolbar = (LinearLayout)findViewById(R.id.main_toolbar);
		handler = new Handler(this);

		tabScrollLayout = (GlideItemLayout)findViewById(R.id.main_fling_tab_scrollview);
		rightImg = (ImageView)findViewById(R.id.main_fling_tab_more_img);

		container = (LinearLayout)findViewById(R.id.main_fling_tab_container);
		
		setColorStyle();
		
		tabScrollLayout.init(mLayoutAdapter);
		
		initTabView();
		if(moduleGroupList != null && moduleGroupList.size() != 0){
			tabScrollLayout.select(0);
		}
		// Alpha 102 out of 255 is about 40% opacity. Unselected tab icons and the "more" arrow use
		// the same dimmed value.
		if(isEx){
			rightImg.setAlpha(102);
			
		}
		
		// Tag 6 opens the message page on launch, but only when a message-type module was passed
		// in. The tag is reused as the request code.
		int index = getIntent().getIntExtra("key_launch_module_tag", 0);
		
		if(index == 6 && msgModule!= null){
			Intent it = new Intent(FlingTabMainActivity.this,MessageActivity.class);
			it.putExtra("tabModule", msgModule);
			startActivityForResult(it,index);
		}
	}
	
	@Override
	public void setColorStyle()
	{
		LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.layout_root);
		// The previous top bar is removed before inflating a new one, so calling this again for a
		// style change does not stack bars.
		if (topbar != null) // remove old topbar
		{
			layoutRoot.removeView(topbar);
			topbar = null;
		}
		
		// Styles 2, 3 and 4 pick green, orange and red highlight drawables. Any other value falls
		// back to blue.
		int toprid = BaseActivity.getToprid(colorStyle, this);
		
		switch (colorStyle) {
		case 2:
			moduleBtnId = R.drawable.tab_host_item_normal;
			main_toolbar.setBackgroundResource(R.drawable.main_fling_tab_ex_module_tool_bg);
			moduleBtnTouchId = R.drawable.tab_host_item_green_selected;
			break;
		case 3:
			moduleBtnId = R.drawable.tab_host_item_normal;
			main_toolbar.setBackgroundResource(R.drawable.main_fling_tab_ex_module_tool_bg);
			moduleBtnTouchId = R.drawable.tab_host_item_orange_selected;
			break;
		case 4:
			moduleBtnId = R.drawable.tab_host_item_normal;
			main_toolbar.setBackgroundResource(R.drawable.main_fling_tab_ex_module_tool_bg);
			moduleBtnTouchId = R.drawable.tab_host_item_red_selected;
			break;
		default: // blue
			moduleBtnId = R.drawable.tab_host_item_normal;
			main_toolbar.setBackgroundResource(R.drawable.main_fling_tab_ex_module_tool_bg);
			moduleBtnTouchId = R.drawable.tab_host_item_blue_selected;
			break;
		}
		
		topbar = LayoutInflater.from(this).inflate(toprid, null);
		
		//获取topbar中两种样式的根布局 判断的时候会用到
		topbarWeb = topbar.findViewById(R.id.topbar_web);
		topbarTurnpage = topbar.findViewById(R.id.magazine_top_bar);
		
		// Index 0 places the top bar above the toolbar and the container in the root layout.
		layoutRoot.addView(topbar, 0);
		
		if(isEx){
			main_toolbar.setBackgroundResource(R.drawable.main_fling_tab_ex_module_tool_bg);
			main_toolbar.setPadding(1, 2, 1, 2);
		}
		
		// The scroll layout is still null during the first call from onCreate. From then on, the
		// highlight drawable is pushed directly.
		if(tabScrollLayout != null){
			tabScrollLayout.setSelectedDrawable(getResources().getDrawable(moduleBtnTouchId));
		}
	}
	
	private void initTabView(){

		tabScrollLayout.removeAllViews();
		for(int i=0;i< moduleGroupList.size();i++){
			ModuleGroup moduleGroup = (ModuleGroup)moduleGroupList.get(i);
			LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.fling_tab_main_item, null);
			if(moduleGroup.id == -1){
				moduleGroup.groupname = res.getString(R.string.personal_center);
			}
			if(moduleGroup.moduleList!=null)
			{
				for(int j=0;j<moduleGroup.moduleList.size();j++)
				{
					Module tmp = moduleGroup.moduleList.get(j);
					// Only a type-6 module's tab gets the unread-count badge. Message 0 makes
					// handleMessage refresh it.
					if(tmp.moduletypeid == 6){
						msgInfo = (TextView)layout.findViewById(R.id.tab_module_msg);
						if(handler != null){
							handler.sendEmptyMessage(0);
						}
					}
				}
			}
			
			// With more than 4 tabs each item gets weight 1, so they share the toolbar width
			// evenly.
			if(moduleGroupList.size() > 4){
				layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
			}

			final ImageView iv = (ImageView)layout.findViewById(R.id.tab_module_icon);
			final TextView name = (TextView)layout.findViewById(R.id.tab_module_name);
			name.setText(CheckUtil.getFitText(moduleGroup.groupname.trim(), 12));
			 
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iv.getLayoutParams();
			// Tab icons are 0.625 of the module icon size. For example, a 96-pixel icon becomes 60
			// pixels.
			lp.width = (int) (App.moduleIcon.getWidth()* 0.625);
			lp.height = (int) (App.moduleIcon.getHeight()* 0.625);
			
			iv.setLayoutParams(lp);
			srcUrl = moduleGroup.iconUrl;
			if(srcUrl == null || srcUrl.length() == 0){
				iv.setImageResource(R.drawable.icon_magazine);
			}else{
				// The ".png" suffix is removed only to look up a bundled drawable. If none exists,
				// the original iconUrl is fetched and decoded at the tab icon size.
				srcUrl = srcUrl.replace(".png", "");
				int id = CheckUtil.getModuleIconId(srcUrl, FlingTabMainActivity.this);
				if(id <= 0){
					CommImageFetcher.loadPngImageFromResUri(FlingTabMainActivity.this, moduleGroup.iconUrl, lp.width, lp.height, new OnImageFetchedListener() {
						@Override
						public void onImageFetched(String srcUrl, Bitmap bitmap) {
							if (bitmap != null) {
								Bitmap bit = CheckUtil.createRGBImage1(bitmap);
								iv.setImageBitmap(bit);
							} else {
								iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), CheckUtil.getModuleIconId("icon_magazine", FlingTabMainActivity.this)));
							}
						}
					});
				}else{
					iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), id));
				}
			}
			
			if(isEx){
				iv.setAlpha(102);
				name.setTextColor(Color.parseColor("#ff838281"));
				
			}
			layout.setTag(moduleGroup);
			tabScrollLayout.addView(layout);
		}
	}

	/**
	 * Group ids -1 (personal center), 0 (more) and -9 (verification) are handled specially. Any
	 * other id goes through intentTurn. Every branch reuses the local activity id "subActivity",
	 * and the container is emptied first, so only one embedded page is ever shown.
	 */
	private void switchActivity(ModuleGroup mg){
		((TextView)topbarTurnpage.findViewById(R.id.magazine_top_title)).setText(mg.groupname);
		currentModuleGroup = mg;
		container.removeAllViews();
		productRequestSeq++;
		// Without a stored user, the login page is embedded in place of the personal center.
		if(mg.id == -1){//个人中心
			User user = ShareDataLocal.getInstance(this).getUserInfo();
			if(user == null){
				Intent intent = new Intent(this, UserLoginActivity.class);  
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		        Window subActivity= getLocalActivityManager().startActivity("subActivity", intent);
		        container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}else{
				// A synthetic module with id -1 is appended to the group's module list each time
				// this tab opens with a user logged in.
				Module set = new Module();
				set.id = -1;
				set.moduletypeid = -1;
				set.name = res.getString(R.string.personal_center);
				set.moduleTypeName = res.getString(R.string.personal_center);
				currentModuleGroup.moduleList.add(set);
				((TextView)topbarTurnpage.findViewById(R.id.magazine_top_title)).setText(mg.groupname);
				Intent intent = new Intent(this, SetActivity.class);
				intent.putExtra("tabModule", set);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		        Window subActivity= getLocalActivityManager().startActivity("subActivity", intent);
		        container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
		}else if(mg.id == 0){//更多
			if (topbarWeb != null)
			{
				TextView title = (TextView)topbarWeb.findViewById(R.id.web_view_title);
				title.setText(res.getString(R.string.comment_more_info));
			}
			Intent intent = new Intent(this, ModuleGroupMoreActivity.class);
			intent.putExtra("tabMoreModuleGroupList", tabMoreModuleGroupList);
			intent.putExtra("appInfo", appInfo);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}else if(mg.id == -9){
			
			// A synthetic module with id -9 is appended to the group's module list each time this
			// tab is opened.
			Module ver = new Module();
			ver.id = -9;
			ver.moduletypeid = -9;
			ver.name = res.getString(R.string.verification);
			ver.moduleTypeName = res.getString(R.string.verification);
			currentModuleGroup.moduleList.add(ver);
			((TextView)topbarTurnpage.findViewById(R.id.magazine_top_title)).setText(mg.groupname);
			Intent intent = new Intent(this, VerificationActivity.class);
			intent.putExtra("tabModule", ver);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	        Window subActivity= getLocalActivityManager().startActivity("subActivity", intent);
	        container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}else{
			intentTurn();
		}
	}
	/**
	 * onCreate 时注入实现
	 */
	private LayoutAdapter mLayoutAdapter = new LayoutAdapter() {
		
		@Override
		public void onSelectedChanged(int oldSelectedIndex, int selectedIndex) {
			// Only the selected tab is shown at full opacity with white text. All others are
			// dimmed to the 40% alpha and grey.
			if(isEx){
				for(int i=0 ; i<tabScrollLayout.getChildCount();i++){
					View layout = tabScrollLayout.getChildAt(i).findViewById(R.id.fling_tab_main_item);
					TextView name = (TextView)layout.findViewById(R.id.tab_module_name);
					ImageView iv = (ImageView)layout.findViewById(R.id.tab_module_icon);
					if(selectedIndex == i){
						name.setTextColor(Color.WHITE);
						iv.setAlpha(255);
					}else{
						name.setTextColor(Color.parseColor("#ff838281"));
						iv.setAlpha(102);
					}
				}
			}
			switchActivity((ModuleGroup)moduleGroupList.get(selectedIndex));
		}
		
		@Override
		public void onBeforeSelectedChanged(int selectedIndex) {
			
		}

		@Override
		public Drawable getSelectedDrawable() {
			return FlingTabMainActivity.this.getResources().getDrawable(moduleBtnTouchId);
		}

		@Override
		public Drawable getNormalDrawable() {
			return FlingTabMainActivity.this.getResources().getDrawable(android.R.color.transparent);
		}

		@Override
		public void onLayoutFinished(int l, int t, int r, int b) {
			// The scroll arrow is only needed when the tab row is wider than the toolbar.
			needDownButton = main_toolbar.getMeasuredWidth() < tabScrollLayout.getMeasuredWidth();
			rightImg.setVisibility(needDownButton ? View.VISIBLE : View.GONE);
		}

		@Override
		public void computeScroll() 
		{
			if (needDownButton) 
			{
				tabScrollLayout.getLocalVisibleRect(outRect);
				// The arrow is hidden once the visible area reaches the right edge of the tabs.
				boolean isTail = tabScrollLayout.getMeasuredWidth() == outRect.right;
				if (isTail)
					rightImg.setVisibility(View.INVISIBLE);
				else
					rightImg.setVisibility(View.VISIBLE);
			}
		}
	};
	
	private boolean needDownButton = false;
    Rect outRect = new Rect();
    
    private void loadProductData(final Module currentModule)
	{
		ParamMap params = new ParamMap();
		params.put("moduleid", currentModule.id);
		
		// The key string must be built exactly the same way here and in both completion callbacks
		// below. Otherwise reads and writes hit different cache entries.
		String cacheKey = "datakey_" + ShareDataLocal.getInstance(this).getAppInfoId() + "—" + currentModule.id + "_product_menu_data";
		byte[] data = CacheService.sDataCache.get(Crc64Long(cacheKey), 0);
		// On a cache hit the cached menu is shown at once, and loadProductDataBack then refreshes
		// the cache in the background. That refresh does not redraw the current screen, so fresh
		// data appears only on the next visit.
		if(data!=null){
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			
			ParamMap param = parcel.readParcelable(getClassLoader());
			parcel.recycle();
			onLoadProductFinish(currentModule,param);
			loadProductDataBack(currentModule);
		}else{
			// On a cache miss the screen waits for the network. The progress bar is hidden again
			// in onLoadProductFinish or onError.
			if(loadingBar!=null){
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			final int requestSeq = productRequestSeq;
			new CommAsyncTask(this, "getProductByModuleidNew", new CommAsyncTask.TaskFinishedListener() {
				@Override
				public void onFinished(ParamMap param) {
					String cacheKey = "datakey_" + ShareDataLocal.getInstance(FlingTabMainActivity.this).getAppInfoId() + "—" + currentModule.id + "_product_menu_data";
					byte[] data = CacheService.sDataCache.get(Crc64Long(cacheKey), 0);
					// The old entry is deleted and flushed before the new bytes are written. An
					// empty marshalled parcel therefore leaves no entry at all, rather than the
					// stale one.
					if (param != null && Crc64Long(cacheKey) != 0 && CacheService.sDataCache != null) {
						CacheService.sDataCache.delete(Crc64Long(cacheKey));
						CacheService.sDataCache.flush();
						Parcel parcel = Parcel.obtain();
						parcel.writeParcelable(param, 0);
						byte[] bytes = parcel.marshall();
						if(bytes!=null&&bytes.length>0){
							CacheService.sDataCache.put(Crc64Long(cacheKey), bytes, 0);
							CacheService.sDataCache.flush();
						}
						parcel.recycle();
					}
					if (requestSeq != productRequestSeq) {
						if (loadingBar != null) {
							loadingBar.setVisibility(View.GONE);
						}
						return;
					}
					onLoadProductFinish(currentModule,param);
				}

				@Override
				public void onError(String err) {
					if(loadingBar!=null)
					{
						loadingBar.setVisibility(View.GONE);
					}
					
					if (err != null && err.trim().length() != 0)
						Toast.makeText(FlingTabMainActivity.this, err, Toast.LENGTH_SHORT).show();	
				}
			}).execute(params);
		}
	}
	
	/**
	 * This is the silent refresh used after a cache hit. Errors are ignored and no UI is touched.
	 */
	private void loadProductDataBack(final Module currentModule)
	{
		ParamMap params = new ParamMap();
		params.put("moduleid", currentModule.id);
		
		new CommAsyncTask(this, "getProductByModuleidNew", new CommAsyncTask.TaskFinishedListener() {
			@Override
			public void onFinished(ParamMap param) {
				String cacheKey = "datakey_" + ShareDataLocal.getInstance(FlingTabMainActivity.this).getAppInfoId() + "—" + currentModule.id + "_product_menu_data";
				byte[] data = CacheService.sDataCache.get(Crc64Long(cacheKey), 0);
				if (param != null && Crc64Long(cacheKey) != 0 && CacheService.sDataCache != null) {
					CacheService.sDataCache.delete(Crc64Long(cacheKey));
					CacheService.sDataCache.flush();
					Parcel parcel = Parcel.obtain();
					parcel.writeParcelable(param, 0);
					byte[] bytes = parcel.marshall();
					if(bytes!=null&&bytes.length>0){
						CacheService.sDataCache.put(Crc64Long(cacheKey), bytes, 0);
						CacheService.sDataCache.flush();
					}
					parcel.recycle();
				}
			}

			@Override
			public void onError(String err) {
				
			}
		}).execute(params);
	
	}
	
	
	@SuppressWarnings("unchecked")
	private void onLoadProductFinish(Module currentModule,ParamMap param)
	{
		if (loadingBar != null){
			loadingBar.setVisibility(View.GONE);
		}
		int result = 0;
		
		// A missing "result" key and a nonzero result both open EmptyActivity as a separate
		// activity, not inside the tab container. The server's "resultinfo" text is preferred over
		// the default message.
		if(!param.containsKey("result")){
			Intent emptyIt = new Intent(FlingTabMainActivity.this,EmptyActivity.class);
			emptyIt.putExtra("moduleGroup", currentModuleGroup);
			if(param.containsKey("resultinfo")){
				emptyIt.putExtra("emptyInfo", param.getString("resultinfo"));
			}else{
				emptyIt.putExtra("emptyInfo", res.getString(R.string.no_product_info));
			}
			startActivity(emptyIt);
		}else {
			result = param.getInt("result");
			
			if(result != 0){
				Intent emptyIt = new Intent(FlingTabMainActivity.this,EmptyActivity.class);
				emptyIt.putExtra("moduleGroup", currentModuleGroup);
				if(param.containsKey("resultinfo")){
					emptyIt.putExtra("emptyInfo", param.getString("resultinfo"));
				}else{
					emptyIt.putExtra("emptyInfo", res.getString(R.string.no_product_info));
				}
				startActivity(emptyIt);
			}else{
				// "haveTree" must be present as a Boolean when result is 0. Unboxing a missing
				// value throws.
				boolean haveTree = (Boolean) param.get("haveTree");   
				if(haveTree)
				{
					ArrayList<Parcelable> treeInfoDataList = new ArrayList<Parcelable>();
					Object obj=param.get("treeInfo");
					
					// "treeInfo" may arrive as a Vector or as an ArrayList of ParamMap. Both
					// branches build the same ProductMenu list.
					if(obj!=null&&obj instanceof Vector)
					{
						Vector<ParamMap> treeInfoArr = (Vector<ParamMap>) param.get("treeInfo");
						if(treeInfoArr!=null && treeInfoArr.size()!=0)
						{
							for (int i=0; i<treeInfoArr.size(); i++)
							{
								ProductMenu tmp = new ProductMenu();
								ParamMap treeInfoPm = treeInfoArr.get(i);
								String name = treeInfoPm.getString("name");
								tmp.name = name;
								// A leaf node carries its products in "productInfo". An inner node
								// keeps its raw "subTree" maps for the next directory level. The
								// key read for each branch must be present.
								boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
								if(isleaf)
								{
									tmp.isleaf = 1;
									Vector<ParamMap> productInfo = (Vector) treeInfoPm.get("productInfo");
									for(ParamMap paramMap : productInfo)
									{
										Product product = new Product();
										product.loadFromServerMapData(paramMap);
										tmp.productList.add(product);
									}
								}else
								{
									tmp.isleaf = 0;
									Vector<ParamMap> subTree = (Vector) treeInfoPm.get("subTree");
									for(ParamMap paramMap : subTree)
									{
										tmp.subTreeList.add(paramMap);
									}
								}
								treeInfoDataList.add(tmp);
							}
						}
					}
					else
					{
						ArrayList<ParamMap> treeInfoArr = (ArrayList<ParamMap>) param.get("treeInfo");
						if(treeInfoArr!=null && treeInfoArr.size()!=0)
						{
							for (int i=0; i<treeInfoArr.size(); i++)
							{
								ProductMenu tmp = new ProductMenu();
								ParamMap treeInfoPm = treeInfoArr.get(i);
								String name = treeInfoPm.getString("name");
								tmp.name = name;
								boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
								if(isleaf)
								{
									tmp.isleaf = 1;
									ArrayList<ParamMap> productInfo = (ArrayList) treeInfoPm.get("productInfo");
									for(ParamMap paramMap : productInfo)
									{
										Product product = new Product();
										product.loadFromServerMapData(paramMap);
										tmp.productList.add(product);
									}
								}else
								{
									tmp.isleaf = 0;
									ArrayList<ParamMap> subTree = (ArrayList) treeInfoPm.get("subTree");
									for(ParamMap paramMap : subTree)
									{
										tmp.subTreeList.add(paramMap);
									}
								}
								treeInfoDataList.add(tmp);
								
							}
						}
					}
					
					Intent intent = new Intent(this, ProductCatalogMoreDirectoryActivity.class);
					intent.putExtra("moduleGroup", currentModuleGroup);
					intent.putExtra("module", currentModule);
					intent.putExtra("treeInfoDataList", treeInfoDataList);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Window subActivity= getLocalActivityManager().startActivity("subActivity", intent);
			        container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			       
				}else{
					Intent intent = CheckUtil.getTabIntent(this, currentModule);
					if(intent != null){
				        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
				        Window subActivity= getLocalActivityManager().startActivity("subActivity", intent);
				        container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					}
				}
				
			}
		
		}
	}
	/**
	 * With no modules an empty page is shown. With one module it is opened directly, where type 3
	 * (product) first loads its menu data. With several modules a ContainerActivity lists them.
	 */
	private void intentTurn(){
		if(currentModuleGroup.moduleList.size() == 0){
			
				Intent intent = new Intent(this, EmptyActivity.class);
				intent.putExtra("moduleGroup", currentModuleGroup);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		        Window subActivity= getLocalActivityManager().startActivity("subActivity", intent);
		        container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}else if(currentModuleGroup.moduleList.size() == 1){
			Module currentModule = currentModuleGroup.moduleList.get(0);
			if(currentModule.moduletypeid == 3)
			{
				loadProductData(currentModule);
			}else
			{
				Intent intent = CheckUtil.getTabIntent(this, currentModuleGroup.moduleList.get(0));
				if(intent != null){
			        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			        Window subActivity= getLocalActivityManager().startActivity("subActivity", intent);
			        container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
			}
		}else{
			Intent intent = new Intent(this, ContainerActivity.class);
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.putExtra("moduleList", currentModuleGroup.moduleList);
			intent.putExtra("appInfo", appInfo);
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	        Window subActivity= getLocalActivityManager().startActivity("subActivity", intent);
	        container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}
	
	/**
	 * After a login, app init data is reloaded for the logged-in user so the tabs reflect that
	 * user. This assumes getUserInfo is non-null at that point.
	 */
	@Override
	public void onLoadedSubActivity(boolean isLoginBack) {
		if(isLoginBack){
			if(CheckUtil.loginAlertDialog != null){
				CheckUtil.loginAlertDialog.dismiss();
			}
			getAppInitData(appInfo.id,ShareDataLocal.getInstance(this).getUserInfo().uteid);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void getAppInitData(long appId,long uteid) {
		// Both cache keys are CRC64 hashes of strings built from the app id. They must match the
		// strings used wherever this cache is read.
		String appInId2str="appinfo_"+appId;
		
		long appInfoListDataKey=Crc64Long(appInId2str);
		String moduleGroupListkey="datakey_" + appId +"_module_group_list";
		final long moduleGroupListKey=Crc64Long(moduleGroupListkey);
		
		ParamMap params = new ParamMap();
		params.put("appid", appId);
		params.put("uteid", uteid);
		
			new CommAsyncTask(this, "getAppInitDataNew", new CommAsyncTask.TaskFinishedListener() {
				@Override
				public void onFinished(ParamMap param) {
					ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();
					try{
						// "groupcount" drives the loop, so "groupdata" must hold at least that
						// many entries. Any parse or cast failure lands in the catch block and
						// only shows a toast.
						int groupcount = param.getInt("groupcount");
						ParamMap[] groupdata = (ParamMap[])param.get("groupdata");
						

						moduleGroupList.clear();
						for (int i = 0; i < groupcount; i++) {
							ParamMap groupPm = groupdata[i];
							ModuleGroup moduleGroup = new ModuleGroup();
							moduleGroup.loadFromServerMapData(groupPm);
							moduleGroupList.add(moduleGroup);
						}
						
						// The cache is only rewritten when at least one group was parsed. An empty
						// response keeps the previously cached list.
						if(moduleGroupList.size() > 0 && moduleGroupListKey!=0 && CacheService.sDataCache != null){
							CacheService.sDataCache.delete(moduleGroupListKey);
							CacheService.sDataCache.flush();
							Parcel parcel = Parcel.obtain();
							parcel.writeList(moduleGroupList);
							byte[] bytes = parcel.marshall();
							if(bytes!=null&&bytes.length>0){
								CacheService.sDataCache.put(moduleGroupListKey, bytes, 0);
								CacheService.sDataCache.flush();
							}
							parcel.recycle();
						}
						
						boolean haveFavor = false;
						boolean haveProduct = false;
						boolean haveMyAct = false;
						if(moduleGroupList != null){
							for(int i=0;i<moduleGroupList.size();i++){
								ModuleGroup item = (ModuleGroup)moduleGroupList.get(i);
								ArrayList<Module> moduleList = item.moduleList;
								if(moduleList!=null){
									// These flags are recomputed from scratch on every load. Type
									// 6 also replaces msgModule, which onCreate uses for the
									// launch-to-messages shortcut.
									for (int j = 0; j < moduleList.size(); j++) {
										Module module = moduleList.get(j);
										if(module.moduletypeid == 4){
											haveFavor = true;
										}
										if(module.moduletypeid == 3){
											haveProduct = true;
										}
										if(module.moduletypeid == 21){
											haveMyAct = true;
										}
										if(module.moduletypeid == 6){
											msgModule = module;
										}
									} 
								}
							}
						}
						ShareDataLocal.getInstance(FlingTabMainActivity.this).setHaveFavor(haveFavor);
						ShareDataLocal.getInstance(FlingTabMainActivity.this).sethaveProduct(haveProduct);
						ShareDataLocal.getInstance(FlingTabMainActivity.this).sethaveMyAct(haveMyAct);
						// Default modules are added before splitting into tabs, so they count
						// toward the 5-tab limit.
						moduleGroupList = CheckUtil.addDefaultModule(moduleGroupList,FlingTabMainActivity.this);
						
						initModuleData(moduleGroupList,true);
						refreshModuleGroupView();
					}catch(Exception err){
						Toast.makeText(FlingTabMainActivity.this, res.getString(R.string.error_parse_data),Toast.LENGTH_SHORT).show();
					}
					
				}

				@Override
				public void onError(String err) {
					if (err != null && err.trim().length() != 0)
						Toast.makeText(FlingTabMainActivity.this, err, Toast.LENGTH_SHORT).show();	
					
				}
			}).setDialogMessage(res.getString(R.string.loading_init_data)).execute(params);
	}
	
	@SuppressWarnings("unchecked")
	private void initModuleData(ArrayList<Parcelable> list,boolean isFlingTab) {
		// Both lists are cleared first, so this call fully replaces the current tab set rather
		// than adding to it.
		moduleGroupList.clear();
		tabMoreModuleGroupList.clear();
		
		// With at most 5 groups every group gets a tab. With more, the first 4 get tabs, the rest
		// go to the "more" list, and a synthetic group with id 0 is appended as the fifth tab. For
		// example, 7 groups give 4 tabs plus "more", and 3 groups in tabMoreModuleGroupList.
		if (isFlingTab) {
			if (list.size() <= 5) {
				for (int i = 0; i < list.size(); i++) {
					moduleGroupList.add(list.get(i));
				}
			} else {
				for (int i = 0; i < list.size(); i++) {
					if (i < 4) {
						moduleGroupList.add(list.get(i));
					} else {
						tabMoreModuleGroupList.add(list.get(i));
					}
				}
				// Id 0 is what switchActivity checks to open ModuleGroupMoreActivity, so this id
				// must stay 0.
				ModuleGroup groupMore = new ModuleGroup();
				groupMore.id = 0;
				groupMore.groupname = res.getString(R.string.comment_more_info);
				groupMore.iconUrl = "icon_more.png";
				moduleGroupList.add(groupMore);
			}
		} else {
			for (int i = 0; i < list.size(); i++) {
				moduleGroupList.add(list.get(i));
			}
		}
	}

	/**
	 * The first tab is selected and styled by hand here, because the selection callback alone does
	 * not apply the highlight background to the rebuilt views.
	 */
	private void refreshModuleGroupView() {
		initTabView();

		if(moduleGroupList!=null&&moduleGroupList.size() != 0){
			tabScrollLayout.select(0);
			if(isEx){
				if(tabScrollLayout.getChildCount()!= 0){
					View view = tabScrollLayout.getChildAt(0);
					View layout = view.findViewById(R.id.fling_tab_main_item);
					TextView name = (TextView)layout.findViewById(R.id.tab_module_name);
					ImageView iv = (ImageView)layout.findViewById(R.id.tab_module_icon);
					
					name.setTextColor(Color.WHITE);
					iv.setAlpha(255);
					view.setBackgroundDrawable(getResources().getDrawable(moduleBtnTouchId));
				}
			}
			switchActivity((ModuleGroup)moduleGroupList.get(0));
		}
		if(isEx)
			rightImg.setAlpha(102);
	}
	


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		// Preference changes are posted to the handler so the badge updates through handleMessage.
		if(handler != null){
			handler.sendEmptyMessage(0);
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what == 0){
			if(msgInfo != null){
				int newCount = ShareDataLocal.getInstance(this).getNewMessageCount();
				if(newCount > 0){
					msgInfo.setText(newCount+"");
					msgInfo.setVisibility(View.VISIBLE);
				}else{
					msgInfo.setVisibility(View.GONE);
				}
			}
		}
		// Returning false lets the Handler continue its own processing of the message.
		return false;
	}
	/**
	 * Results arrive at this host activity and are forwarded to the embedded page that is
	 * currently showing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if(getCurrentActivity() instanceof BaiduMapActivity){
        	BaiduMapActivity act = (BaiduMapActivity)getCurrentActivity();
        	act.handleActivityResult(requestCode, resultCode, data);
        }else if(getCurrentActivity() instanceof BaseActivity){
        	BaseActivity act = (BaseActivity)getCurrentActivity();
        	act.handleActivityResult(requestCode, resultCode, data);
        }else if(getCurrentActivity() instanceof ContainerActivity){
        	ContainerActivity act = (ContainerActivity)getCurrentActivity();
        	act.handleActivityResult(requestCode, resultCode, data);
        }
	}
	
	/**
	 * Embedded catalog and container pages get their own back handling first. Otherwise the exit
	 * dialog is shown.
	 */
	@Override
	public void onBackPressed() {
		getLocalActivityManager().getCurrentActivity();
		 if(getCurrentActivity() instanceof ProductCatalogMoreDirectoryActivity){
			 ProductCatalogMoreDirectoryActivity pActivity = (ProductCatalogMoreDirectoryActivity)getCurrentActivity();
			 pActivity.onBackPressed();
		}
		else if(getCurrentActivity() instanceof ContainerActivity) {
			ContainerActivity activity = (ContainerActivity)getCurrentActivity();
			activity.onBackPressed();
		} else {
			CheckUtil.exitDialog(this);
		}
	}
}
