/*
 * Hosts a sliding side menu of module groups and embeds one child activity at a time for the
 * chosen group, using the activity group's LocalActivityManager under the single id "subActivity".
 * Group data comes from the launch extras; after a login return it is fetched again from the
 * server, cached as a marshalled Parcel, and pushed through initModuleData and
 * refreshModuleGroupView into the shared moduleGroupList that LeftBarAdapter draws. A row tap or a
 * refresh calls switchActivity, which clears the container and picks a child by group id and
 * module count. When a group holds a single type 3 module, switchActivity first loads its product
 * menu. productRequestSeq tags each switch, so a late product response for a group the user has
 * left is cached but not shown, and activity results and back presses go to the embedded child.
 */
package cn.meltavo.mveker.slidingmenu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.BaiduMapActivity;
import cn.meltavo.mveker.BaseActivity;
import cn.meltavo.mveker.ContainerActivity;
import cn.meltavo.mveker.EmptyActivity;
import cn.meltavo.mveker.MessageActivity;
import cn.meltavo.mveker.ModuleGroupMoreActivity;
import cn.meltavo.mveker.ProductCatalogMoreDirectoryActivity;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.SetActivity;
import cn.meltavo.mveker.UserLoginActivity;
import cn.meltavo.mveker.VerificationActivity;
import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.AppInfo;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.mveker.vo.ProductMenu;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Vector;

public class SlidingMenuMainActivity extends BaseActivityGroup implements Handler.Callback{

	public SlidingMenuView slidingMenuView;
	private LinearLayout layoutRoot;
	private LinearLayout container;
	/*左侧拉动菜单*/
	private LinearLayout leftBar;
	private ListView leftBarLv;		
	private LeftBarAdapter leftAdapter;  
	/**
	 * Static, so the open/closed flag is shared by every instance of this activity and kept in
	 * step only by hideMenu, showMenu and onCreate.
	 */
	public static boolean isMenuOpen = false;
	public ProgressBar loadingBar;	
	//绑定定tabmore使用的数据
	private ArrayList<Parcelable> tabMoreModuleGroupList = new ArrayList<Parcelable>();
	/**
	 * Groups shown in the left bar; LeftBarAdapter holds this same list object, so clearing or
	 * refilling it in initModuleData changes what the adapter draws.
	 */
	private ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();
	private cn.meltavo.mveker.vo.Module msgModule; 
	private String srcUrl ="";  
	private AppInfo appInfo; 
	private ModuleGroup currentModuleGroup; 
	/**
	 * Position of the highlighted row in the left bar; getView compares it with each position to
	 * choose the highlighted background.
	 */
	private int toggleIndex=0;
	private Handler handler; 
	private View topbar = null;
	private View topbarWeb;
	/**
	 * Badge of the row whose group holds a type 6 module; set by LeftBarAdapter.getView and read
	 * by handleMessage, and it stays null until such a row has been drawn.
	 */
	private TextView msgInfo;
	private View topbarTurnpage;
	/**
	 * Raised on every switchActivity call; a product request records its value at start, and a
	 * response whose value no longer matches was started for a group the user has since left.
	 */
	private int productRequestSeq = 0;

	 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sliding_menu_main);   
		
		Bundle bundle = getIntent().getExtras(); 
	 	// getExtras() must return a bundle here, and each cast assumes the launcher put these
	 	// exact types under these keys.
	 	msgModule  = (cn.meltavo.mveker.vo.Module)bundle.getParcelable("msgModule");
	 	appInfo  = (AppInfo)bundle.getParcelable("appInfo");
	 	moduleGroupList = (ArrayList<Parcelable>)bundle.getParcelableArrayList("moduleGroupList");
	 	tabMoreModuleGroupList = (ArrayList<Parcelable>)bundle.getParcelableArrayList("tabMoreModuleGroupList");
	
		//进度条
		loadingBar = (ProgressBar)this.findViewById(R.id.loading_progressbar);
	
		// Built here on the main thread, so messages posted from preference callbacks or the
		// adapter are handled on the UI thread in handleMessage.
		handler = new Handler(this);
		initView();
		// Must run before switchActivity below, because switchActivity reads topbarTurnpage, which
		// only setColorStyle assigns.
		setColorStyle();	 
		int index = getIntent().getIntExtra("key_launch_module_tag", 0);

		// A launch tag of 6 opens the message screen over this activity as a separate activity
		// with request code 6. The first group is still embedded underneath it.
		if (index == 6 && msgModule!=null) {
			Intent it = new Intent(this, MessageActivity.class);
			it.putExtra("tabModule", msgModule);
			startActivityForResult(it, 6);		
		}  

		// currentModuleGroup is the first group chosen in initView; if the list was empty nothing
		// is embedded.
		if(currentModuleGroup!=null){
			switchActivity(currentModuleGroup);
			isMenuOpen = false; 
		}
		
		  
	}	  
	
	/**
	 * 隐藏左侧菜单
	 */
	public void hideMenu() {
		isMenuOpen = false;
		// Updates the static flag first, then moves the view; per the existing comments
		// scrollRight hides the menu and scrollLeft shows it.
		slidingMenuView.scrollRight();
	}
	
	/**
	 * 显示左侧菜单
	 */
	public void showMenu() {
		isMenuOpen = true;
		slidingMenuView.scrollLeft();
	}
	
	void initView() {
		//SlidingMenuView
		slidingMenuView = (SlidingMenuView) findViewById(R.id.sliding_menu_view);
		layoutRoot = (LinearLayout) findViewById(R.id.layout_root);
		
		//content container
		container = (LinearLayout) findViewById(R.id.main_fling_tab_container);
		 
		//menu bars
		leftBar = (LinearLayout) findViewById(R.id.layout_left);
		leftBarLv = (ListView) findViewById(R.id.left_bar_list);
		leftAdapter = new LeftBarAdapter(this,moduleGroupList);
		leftBarLv.setAdapter(leftAdapter);
		LayoutParams lpv = (LayoutParams)leftBarLv.getLayoutParams();
		// The menu list takes half of App.imgW, for example 360 px when App.imgW is 720.
		lpv.width = App.imgW/2; 
		leftBarLv.setLayoutParams(lpv);
		
		// Picks the first group as the one switchActivity will show at launch; an empty or null
		// list leaves currentModuleGroup null.
		if(moduleGroupList!=null && moduleGroupList.size()!=0){
			toggleIndex = 0;
			ModuleGroup mg = (ModuleGroup)moduleGroupList.get(0);
			currentModuleGroup = mg;
		}
		leftBarLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ModuleGroup item = (ModuleGroup)moduleGroupList.get(position);
				// toggleIndex is updated before notifyDataSetChanged so the redraw moves the
				// highlight to the tapped row. The menu is then hidden so the newly embedded child
				// is visible.
				toggleIndex = position;			
				leftAdapter.notifyDataSetChanged();	
				switchActivity(item);  
				hideMenu();
			}
		});  

	}
	 
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (handler != null) {
			// Preference callbacks only post message 0; the badge text is refreshed later in
			// handleMessage on the handler's thread.
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onLoadedSubActivity(boolean isLoginBack) {
		// Only a return from login reloads data, using the app id from the launch extras and the
		// uteid of the stored user.
		if(isLoginBack){
			 
			if(CheckUtil.loginAlertDialog!=null){
				CheckUtil.loginAlertDialog.dismiss(); 
			}
			
			getAppInitData(appInfo.id,ShareDataLocal.getInstance(this).getUserInfo().uteid);
		}
	}
	
	
	private void getAppInitData(long appId,long uteid){

		// Cache keys are CRC64 hashes of text keys; for app 12 the group list key is the hash of
		// "datakey_12_module_group_list".
		String key = "appinfo_"+appId;
		long appinfokey = CommImageFetcher.Crc64Long(key);
		key = "datakey_"+appId+"_module_group_list";
		final long moduleGroupListKey = CommImageFetcher.Crc64Long(key); 
    	ParamMap params = new ParamMap();
		params.put("appid", appId);
		params.put("uteid", uteid);
		
		new CommAsyncTask(this,"getAppInitDataNew",new CommAsyncTask.TaskFinishedListener() { 
			@SuppressWarnings("unchecked")
			public void onFinished(ParamMap param){
				
				// This local list shadows the field of the same name; the field is only filled
				// later, through initModuleData.
				ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();
				try {
					// If groupdata has fewer entries than groupcount, or any cast fails, the catch
					// below shows the parse error toast and leaves the menu unchanged.
					int groupcount = param.getInt("groupcount");
					ParamMap[] groupdata = (ParamMap[])param.get("groupdata");
					moduleGroupList.clear();
					
					for(int i=0;i<groupcount;i++){ 
						ParamMap groupPm = groupdata[i];
						ModuleGroup moduleGroup = new ModuleGroup();
						moduleGroup.loadFromServerMapData(groupPm);  
						moduleGroupList.add(moduleGroup);
					} 
					
					// The old entry is deleted and flushed before the new bytes are written. A
					// zero key, a missing cache or an empty result skips caching but still updates
					// the menu.
					if (moduleGroupList.size() > 0 && moduleGroupListKey != 0 && CacheService.sDataCache != null) {
						CacheService.sDataCache.delete(moduleGroupListKey); 
						CacheService.sDataCache.flush(); 
						// writeList marshals the groups with Parcel, and the obtained Parcel is
						// recycled after use.
						Parcel parcel = Parcel.obtain();
						parcel.writeList(moduleGroupList);
						
						byte buffer[] = parcel.marshall();
						if (buffer != null && buffer.length > 0) {
							CacheService.sDataCache.put(moduleGroupListKey, buffer, 0);
							CacheService.sDataCache.flush();
						}
						parcel.recycle();
					}
					
					boolean haveFavor = false; 
					boolean haveProduct = false;
					boolean haveMyAct = false;
					 
					if (moduleGroupList != null) {
						
						// Scans every module of every group: types 4, 3 and 21 set the three flags
						// stored below, and the last type 6 module found replaces msgModule.
						for (int i = 0; i < moduleGroupList.size(); i++) { 
							ModuleGroup item = (ModuleGroup) moduleGroupList.get(i);
							ArrayList<cn.meltavo.mveker.vo.Module> moduleList = item.moduleList;
							
							if (moduleList != null) {
								for (int j = 0; j < moduleList.size(); j++) {
									cn.meltavo.mveker.vo.Module module = moduleList.get(j);
									if (module.moduletypeid == 4) {
										haveFavor = true;
									}
									if (module.moduletypeid == 3) {
										haveProduct = true;
									}
									if (module.moduletypeid == 21) {
										haveMyAct = true;
									}
									if (module.moduletypeid == 6) {
										msgModule = module;
									} 
								}
								
							}
						} 
					} 
					ShareDataLocal.getInstance(SlidingMenuMainActivity.this).setHaveFavor(haveFavor);
					ShareDataLocal.getInstance(SlidingMenuMainActivity.this).sethaveProduct(haveProduct);
					ShareDataLocal.getInstance(SlidingMenuMainActivity.this).sethaveMyAct(haveMyAct);

					/**
					 * 添加默认的“我的”
					 */
					moduleGroupList = CheckUtil.addDefaultModule(moduleGroupList, SlidingMenuMainActivity.this); 
					// false copies every group into moduleGroupList with no overflow into the
					// "more" list. refreshModuleGroupView then embeds the first group and opens
					// the menu.
					initModuleData(moduleGroupList,false);
					refreshModuleGroupView();
 
				}catch (Exception e) {
					Toast.makeText(SlidingMenuMainActivity.this, SlidingMenuMainActivity.res.getString(R.string.error_parse_data), Toast.LENGTH_SHORT).show(); 
				}
			}

			@Override
			public void onError(String err) {
				
				// Blank or null error text is dropped without a toast.
				if(err!=null && err.trim().length()!=0){
					Toast.makeText(SlidingMenuMainActivity.this, err, Toast.LENGTH_SHORT).show();
				}
			} 
		}).setDialogMessage(res.getString(R.string.loading_init_data)).execute(new ParamMap[] { params}); 	
	}

	/**
	 * Rebuilds both group lists in place from list. In tab mode, 5 or fewer groups are copied as
	 * they are. With 7 groups, indexes 0 to 3 stay in moduleGroupList, 4 to 6 move to
	 * tabMoreModuleGroupList, and a synthetic group with id 0 is appended, giving 5 menu entries.
	 */
	private void initModuleData(ArrayList<Parcelable> list,boolean isFlingTab){
		
		// Both fields are cleared first, so calling this twice does not double the entries.
		moduleGroupList.clear();
		tabMoreModuleGroupList.clear();
		if(isFlingTab){ 
			if(list.size()<=5){ 
				for(int i=0;i<list.size();i++){ 
					moduleGroupList.add(list.get(i)); 	
				}
			}else{
				for (int i = 0; i < list.size(); i++) {  
					if (i<4) {  
						moduleGroupList.add(list.get(i)); 
					} else { 
						tabMoreModuleGroupList.add(list.get(i)); ; 
					} 
				}
				ModuleGroup groupMore = new ModuleGroup();  
				groupMore.id = 0;
				groupMore.groupname = res.getString(R.string.comment_more_info); 
				groupMore.iconUrl = "icon_more.png";
				moduleGroupList.add(groupMore); 
			} 
		}else{
			for (int i = 0; i < list.size(); i++) {  
				moduleGroupList.add(list.get(i)); 	
			} 
		}  
	}

	/**
	 * 刷新分组页面
	 */
	private void refreshModuleGroupView(){

		// Jumps back to the first group. If the new list is empty, currentModuleGroup keeps its
		// previous value and that group is shown again.
		if(moduleGroupList!=null && moduleGroupList.size()!=0){
			toggleIndex = 0;
			currentModuleGroup = (ModuleGroup)moduleGroupList.get(toggleIndex);
		}
		
		switchActivity(currentModuleGroup);
		
		// The adapter is pointed at the field list again before redrawing, and setSelection
		// scrolls the list to the highlighted row.
		leftAdapter.mList = moduleGroupList;
		leftAdapter.notifyDataSetChanged();
		leftBarLv.setSelection(toggleIndex); 
		// The menu is opened so the refreshed group list is in view.
		showMenu();
	}
	 
 
	@Override
	public void setColorStyle() {
	 	LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layout_root); 
		// The previous top bar is removed before a new one is inflated, so repeated style changes
		// never stack bars.
		if(topbar!=null){
			layoutRoot.removeView(topbar); 
			topbar = null;
		}
		int toprid = BaseActivity.getToprid(colorStyle, this);
		topbar = LayoutInflater.from(this).inflate(toprid, null);
		//顶部标题栏
		topbarWeb = topbar.findViewById(R.id.topbar_web); 
		topbarTurnpage = topbar.findViewById(R.id.magazine_top_bar); 
		// Index 0 places the bar above all other children of the root layout. topbarWeb and
		// topbarTurnpage now point into this newly inflated bar.
		layoutRoot.addView(topbar,0);   
	}
   
	 
	@Override
	public boolean handleMessage(Message msg) {
		// Only message 0 is handled. For example, a stored count of 3 shows "3" on the badge, and
		// 0 hides it. Returning false leaves the message unconsumed.
		if (msg.what == 0) { 
		    if(msgInfo!=null){

		    	int newCount = ShareDataLocal.getInstance(this).getNewMessageCount();
				if (newCount > 0) {
					msgInfo.setText(new StringBuilder(String.valueOf(newCount)).toString());
					msgInfo.setVisibility(View.VISIBLE);
				} else { 
					msgInfo.setVisibility(View.GONE);
				}  
		    }
		}
		return false;
	}

	/**
	 * Clears the container and raises productRequestSeq before choosing a child, so only one
	 * embedded view is shown and any product request still running is marked as outdated. Group
	 * ids -1, 0 and -9 get dedicated screens; all others go through intentTurn.
	 */
	private void switchActivity(ModuleGroup mg) {  
		
		//turnpage view
	    TextView title = (TextView)topbarTurnpage.findViewById(R.id.magazine_top_title); 
	    title.setText(mg.groupname);
	    
		currentModuleGroup = mg;
		container.removeAllViews();
		productRequestSeq++;
 
		// The personal group shows login when no user is stored. Otherwise a module with id -1 is
		// appended to the group's moduleList and handed to SetActivity.
		if (mg.id == -1) {
			User user = ShareDataLocal.getInstance(this).getUserInfo();
			
			if (user == null) {  
				
				Intent intent = new Intent(SlidingMenuMainActivity.this, UserLoginActivity.class);  
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Every child starts under the same id "subActivity". With
				// FLAG_ACTIVITY_CLEAR_TOP, LocalActivityManager restarts a matching running child
				// instead of reusing it, and its decor view fills the container.
				Window subActivity = getLocalActivityManager().startActivity("subActivity", intent); 
				container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		 	
			} else {

				cn.meltavo.mveker.vo.Module set = new cn.meltavo.mveker.vo.Module();
				set.id = -1; 
				set.moduletypeid = -1;
				set.name = res.getString(R.string.personal_center);
				set.moduleTypeName = res.getString(R.string.personal_center); 
			 
				
				currentModuleGroup.moduleList.add(set); 
				//turnpage view
			    TextView title1 = (TextView)topbarTurnpage.findViewById(R.id.magazine_top_title); 
			    title1.setText(mg.groupname);
			    
				Intent intent = new Intent(SlidingMenuMainActivity.this, SetActivity.class); 
				intent.putExtra("tabModule", set);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subActivity = getLocalActivityManager().startActivity("subActivity", intent); 
				container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				
			}
			
		  
		} else if (mg.id == 0) {
			//web view
	 
			if (topbarWeb != null) {
				TextView title2 = (TextView) topbarWeb.findViewById(R.id.web_view_title);
				title2.setText(res.getString(R.string.comment_more_info));
			} 
	 
			Intent intent = new Intent(SlidingMenuMainActivity.this, ModuleGroupMoreActivity.class);
			intent.putExtra("tabMoreModuleGroupList", tabMoreModuleGroupList); 
			intent.putExtra("appInfo", appInfo); 
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent); 
			container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
		} else if(mg.id == -9){
			
			cn.meltavo.mveker.vo.Module set = new cn.meltavo.mveker.vo.Module();
			set.id = -9; 
			set.moduletypeid = -9;
			set.name = res.getString(R.string.verification);
			set.moduleTypeName = res.getString(R.string.verification); 
		 
			
			currentModuleGroup.moduleList.add(set); 
			//turnpage view
		    TextView title3 = (TextView)topbarTurnpage.findViewById(R.id.magazine_top_title); 
		    title3.setText(mg.groupname);
		    
			Intent intent = new Intent(SlidingMenuMainActivity.this, VerificationActivity.class); 
			intent.putExtra("tabModule", set);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent); 
			container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			
		} else{ 
			intentTurn();
		}
	}
	
	/**
	 * Chooses a child by how many modules the current group holds. With none, an empty screen is
	 * shown. With one module of type 3, product data is fetched first. With one module of another
	 * type, CheckUtil's intent is used. With two or more, ContainerActivity receives the whole
	 * list.
	 */
	private void intentTurn(){
		if(currentModuleGroup.moduleList.size()==0){
			Intent intent = new Intent(SlidingMenuMainActivity.this, EmptyActivity.class); 
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent); 
			container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		}else{
			
			if(currentModuleGroup.moduleList.size()==1){
				cn.meltavo.mveker.vo.Module currentModule = currentModuleGroup.moduleList.get(0); 
				 
				if(currentModule.moduletypeid==3){
					loadProductData(currentModule); 
				}else{
					Intent intent = CheckUtil.getTabIntent(this, currentModule);
					// If getTabIntent returns null, the container stays empty, because
					// switchActivity already removed its views.
					if(intent!=null){
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Window subActivity = getLocalActivityManager().startActivity("subActivity", intent); 
						container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
					} 
					 
				}
			}else{
				Intent intent = new Intent(SlidingMenuMainActivity.this, ContainerActivity.class); 
				intent.putExtra("moduleGroup", currentModuleGroup);
				intent.putExtra("moduleList", currentModuleGroup.moduleList);
				intent.putExtra("appInfo", appInfo); 
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subActivity = getLocalActivityManager().startActivity("subActivity", intent); 
				container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			}
			
		}
	}
	
	/**
	 * Serves the product menu for a module from the local cache when present, then refreshes that
	 * cache in the background. On a cache miss it fetches the menu while the progress bar is
	 * visible.
	 */
	private void loadProductData(final cn.meltavo.mveker.vo.Module currentModule){
		
		ParamMap params = new ParamMap();
		params.put("moduleid", currentModule.id);
		String key = "datakey_"+ShareDataLocal.getInstance(SlidingMenuMainActivity.this).getAppInfoId()+"—"+currentModule.id+"_product_menu_data"; 
		byte[] contactsData = CacheService.sDataCache.get(
				CommImageFetcher.Crc64Long(key), 0);
		// On a cache hit, setDataPosition(0) rewinds the Parcel after unmarshall; without it
		// readParcelable would start at the end of the data. The cached menu is shown at once and
		// loadProductDataBack only updates the cache for the next visit.
		if (contactsData != null) { 
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(contactsData, 0, contactsData.length);
			parcel.setDataPosition(0);
			ParamMap param = (ParamMap) parcel.readParcelable(getClassLoader());
			parcel.recycle();
			onLoadProductFinish(currentModule,param);  
			loadProductDataBack(currentModule);
		}else{ 
		 
			if (loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			} 
			// Captures the sequence value for this request so the callback can tell whether the
			// user has switched groups meanwhile.
			final int requestSeq = productRequestSeq;

			new CommAsyncTask(this,"getProductByModuleidNew",new CommAsyncTask.TaskFinishedListener() { 
				public void onFinished(ParamMap param){ 
					
					String key = "datakey_"+ShareDataLocal.getInstance(SlidingMenuMainActivity.this).getAppInfoId()+"—"+currentModule.id+"_product_menu_data"; 
					byte[] contactsData = CacheService.sDataCache.get(
							CommImageFetcher.Crc64Long(key), 0);
					// The response is cached before the staleness check, so even an outdated reply
					// refreshes the stored copy for a later visit.
					if (param != null && CommImageFetcher.Crc64Long(key) != 0 && CacheService.sDataCache != null) {

						CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(key)); 
						CacheService.sDataCache.flush();

						Parcel parcel = Parcel.obtain();
						parcel.writeParcelable(param, 0);
						byte buffer[] = parcel.marshall();
						if (buffer != null && buffer.length > 0) {
							CacheService.sDataCache.put(CommImageFetcher.Crc64Long(key), buffer, 0);
							CacheService.sDataCache.flush();
						}
						parcel.recycle();
					}
					
					// Example: a request starts with requestSeq 3, the user taps another group and
					// productRequestSeq becomes 4, so the reply only hides the progress bar and is
					// not shown.
					if (requestSeq != productRequestSeq) {
						if (loadingBar != null) {
							loadingBar.setVisibility(View.GONE);
						}
						return;
					}
					onLoadProductFinish(currentModule, param);
				}
				
				@Override
				public void onError(String err) {
					
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}
					
					if(err!=null && err.trim().length()!=0){
						Toast.makeText(SlidingMenuMainActivity.this, err, Toast.LENGTH_SHORT).show();
					}
				} 
			}).execute(new ParamMap[] { params});
			 
		}
	   
	}
	
	/**
	 * Fetches the same product data as loadProductData but only rewrites the cache entry; it never
	 * changes the screen, and errors are ignored.
	 */
	private void loadProductDataBack(final cn.meltavo.mveker.vo.Module currentModule){
		
		ParamMap params = new ParamMap();
		params.put("moduleid", currentModule.id);

		new CommAsyncTask(this,"getProductByModuleidNew",new CommAsyncTask.TaskFinishedListener() { 

			@Override
			public void onFinished(ParamMap param) { 
				
				String key = "datakey_"+ShareDataLocal.getInstance(SlidingMenuMainActivity.this).getAppInfoId()+"—"+currentModule.id+"_product_menu_data"; 
				byte[] contactsData = CacheService.sDataCache.get(
						CommImageFetcher.Crc64Long(key), 0);
				if (param != null && CommImageFetcher.Crc64Long(key) != 0 && CacheService.sDataCache != null) {

					CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(key)); 
					CacheService.sDataCache.flush();

					Parcel parcel = Parcel.obtain();
					parcel.writeParcelable(param, 0);
					byte buffer[] = parcel.marshall();
					if (buffer != null && buffer.length > 0) {
						CacheService.sDataCache.put(CommImageFetcher.Crc64Long(key), buffer, 0);
						CacheService.sDataCache.flush();
					}
					parcel.recycle();
				}
				
			}

			@Override
			public void onError(String err) {

			}
			 
		}).execute(new ParamMap[] { params});
	}
	
	@SuppressWarnings("unchecked")
	private void onLoadProductFinish(cn.meltavo.mveker.vo.Module currentModule,final ParamMap param ){
		
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		
		if(!param.containsKey("result")){
			Intent emptyIt = new Intent(SlidingMenuMainActivity.this, EmptyActivity.class); 
			emptyIt.putExtra("moduleGroup", currentModuleGroup);
			if(param.containsKey("resultinfo")){
				emptyIt.putExtra("emptyInfo", param.getString("resultinfo")); 
			}else{
				emptyIt.putExtra("emptyInfo", res.getString(R.string.no_product_info)); 
			}
			
			startActivity(emptyIt);  
			return;
		}
		
		int result = param.getInt("result");
		if(result!=0){ 
			Intent emptyIt = new Intent(SlidingMenuMainActivity.this, EmptyActivity.class);
			emptyIt.putExtra("moduleGroup", currentModuleGroup);
		 	if(param.containsKey("resultinfo")){
				emptyIt.putExtra("emptyInfo", param.getString("resultinfo")); 
			}else{
				emptyIt.putExtra("emptyInfo", res.getString(R.string.no_product_info)); 
			}  
			startActivity(emptyIt); 
			return;
		}
		
		/**
		 * 获取到返回的数据
		 */
		boolean haveTree = (Boolean) param.get("haveTree"); 
		if (haveTree) {
			ArrayList<Parcelable> treeInfoDataList = new ArrayList<Parcelable>();

			// The tree may arrive as a Vector or as an ArrayList of maps, and both branches build
			// the same ProductMenu entries.
			Object obj = param.get("treeInfo");
			if(obj!=null && obj instanceof Vector){

				Vector<ParamMap> treeInfoArr = (Vector<ParamMap>)param.get("treeInfo");
				if (treeInfoArr != null && treeInfoArr.size() != 0) { 
					for (int i = 0; i < treeInfoArr.size(); i++) {

						ProductMenu tmp = new ProductMenu();
						ParamMap treeInfoPm = treeInfoArr.get(i);

						String name = treeInfoPm.getString("name");
						tmp.name = name;

						// Leaf nodes get isleaf 1 and parsed products. Other nodes get isleaf 0
						// and keep their raw subtree maps unparsed for the catalog screen.
						boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
						if (isleaf) {
							tmp.isleaf = 1;
							Vector<ParamMap> productInfo = (Vector<ParamMap>) treeInfoPm.get("productInfo");
							for (ParamMap paramMap : productInfo) {
								Product product = new Product();
								product.loadFromServerMapData(paramMap);
								tmp.productList.add(product);
							}
						} else {
							tmp.isleaf = 0;
							Vector<ParamMap> subTree = (Vector<ParamMap>) treeInfoPm.get("subTree");
							for (ParamMap paramMap : subTree) {
								tmp.subTreeList.add(paramMap);
							}
						}

						treeInfoDataList.add(tmp);
					}
				}
			}else{

				ArrayList<ParamMap> treeInfoArr = (ArrayList<ParamMap>)param.get("treeInfo");
				if (treeInfoArr != null && treeInfoArr.size() != 0) { 
					for (int i = 0; i < treeInfoArr.size(); i++) {

						ProductMenu tmp = new ProductMenu();
						ParamMap treeInfoPm = treeInfoArr.get(i);

						String name = treeInfoPm.getString("name");
						tmp.name = name;

						boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
						if (isleaf) {
							tmp.isleaf = 1;
							ArrayList<ParamMap> productInfo = (ArrayList<ParamMap>) treeInfoPm.get("productInfo");
							for (ParamMap paramMap : productInfo) {
								Product product = new Product();
								product.loadFromServerMapData(paramMap);
								tmp.productList.add(product);
							}
						} else {
							tmp.isleaf = 0;
							ArrayList<ParamMap> subTree = (ArrayList<ParamMap>) treeInfoPm.get("subTree");
							for (ParamMap paramMap : subTree) {
								tmp.subTreeList.add(paramMap);
							}
						}

						treeInfoDataList.add(tmp);
					}
				} 
				 
			}

			// The catalog child receives the group, the module and the parsed tree, and is
			// embedded like every other child.
			Intent intent = new Intent(SlidingMenuMainActivity.this, ProductCatalogMoreDirectoryActivity.class); 
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.putExtra("module", currentModule); 
			intent.putExtra("treeInfoDataList", treeInfoDataList); 
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent); 
			container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 

		} else {
			// 具体的目录产品列表
			Intent intent = CheckUtil.getTabIntent(this, currentModule);
			if(intent!=null){
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subActivity = getLocalActivityManager().startActivity("subActivity", intent); 
				container.addView(subActivity.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
			} 
			
		} 
		
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(getCurrentActivity() instanceof BaiduMapActivity) {
			BaiduMapActivity act = (BaiduMapActivity) getCurrentActivity();
			act.handleActivityResult(requestCode, resultCode, data);
			
		}else if(getCurrentActivity()  instanceof BaseActivity){
			BaseActivity act = (BaseActivity) getCurrentActivity();
			act.handleActivityResult(requestCode, resultCode, data);
			
		}else if(getCurrentActivity()  instanceof ContainerActivity){
			ContainerActivity act = (ContainerActivity) getCurrentActivity();
			act.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {

		this.getLocalActivityManager().getCurrentActivity(); 
 		
 		if(getCurrentActivity()  instanceof ProductCatalogMoreDirectoryActivity){
			ProductCatalogMoreDirectoryActivity act = (ProductCatalogMoreDirectoryActivity) getCurrentActivity();
			act.onBackPressed();
			
		}else if(getCurrentActivity()  instanceof ContainerActivity){
			ContainerActivity act = (ContainerActivity) getCurrentActivity();
			act.onBackPressed();
			
		} else {

			CheckUtil.exitDialog(this);
		}

		return;
	}
	
	/**
	 * 左侧边测列表适配器
	 */
	private class LeftBarAdapter extends BaseAdapter {

		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>(); 
		private Context mContext;

		/**
		 * The adapter keeps the caller's list itself, not a copy, so changes to moduleGroupList
		 * show up after notifyDataSetChanged.
		 */
		public LeftBarAdapter(Context context,ArrayList<Parcelable> list) {
			super();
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
			// Item ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ModuleGroup moduleGroup = (ModuleGroup)mList.get(position);
			 
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				convertView = inflater.inflate(R.layout.left_bar_item, null); 
				 	
			}  
			
			if(toggleIndex == position){
				convertView.setBackgroundResource(R.drawable.left_bar_item_touch);
			}else{
				convertView.setBackgroundResource(R.drawable.btn_left_bar_item_selector);
			}
			// Groups with id -1 have their name overwritten in the model itself with the personal
			// center text each time the row is drawn.
			if(moduleGroup.id==-1){
				moduleGroup.groupname = res.getString(R.string.personal_center); 
			}
			  
			if(moduleGroup.moduleList!=null){
				
				for(int j=0;j<moduleGroup.moduleList.size();j++){
					
					cn.meltavo.mveker.vo.Module  tmp = moduleGroup.moduleList.get(j);
					
					// A row whose group holds a type 6 module becomes the badge target and posts
					// message 0, so handleMessage fills in the current unread count.
					if(tmp.moduletypeid==6){ 
						msgInfo = (TextView)convertView.findViewById(R.id.tab_module_msg); 
						if (handler != null) {
							handler.sendEmptyMessage(0);
						}
					}
					 
				}
			}
			
			   
			final ImageView iv = (ImageView) convertView.findViewById(R.id.tab_module_icon);
			TextView name = (TextView) convertView.findViewById(R.id.tab_module_name);
			
			name.setText(CheckUtil.getFitText(moduleGroup.groupname.trim(), 12) );
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams(); 
			// The icon is sized to 62.5% of App.moduleIcon, so an 80 by 80 bitmap gives a 50 by 50
			// icon.
			lp.width = (int) (App.moduleIcon.getWidth() * 0.625);
			lp.height = (int) (App.moduleIcon.getHeight() * 0.625);
			iv.setLayoutParams(lp);
			
			srcUrl = moduleGroup.iconUrl;
			if(srcUrl!=null && srcUrl.length()!=0){
			
				// A name such as "icon_more.png" becomes "icon_more" and is first looked up as a
				// bundled drawable. An id of 0 or less falls back to loading the full icon URL
				// asynchronously.
				srcUrl = srcUrl.replace(".png", "");
				final int id = CheckUtil.getModuleIconId(srcUrl,mContext);
			    if(id<=0){ 
			    	
			    	CommImageFetcher.loadPngImageFromResUri(mContext, moduleGroup.iconUrl, lp.width, lp.height,new CommImageFetcher.OnImageFetchedListener() {
							@Override
							public void onImageFetched(String url, Bitmap bitmap) {
								// If the fetch yields no bitmap, the bundled icon_magazine
								// drawable is decoded instead. An empty or null icon URL uses that
								// same drawable directly.
								if(bitmap!=null){
									
									iv.setImageBitmap(CheckUtil.createRGBImage1(bitmap));
									
								}else{  
								
									iv.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), CheckUtil.getModuleIconId("icon_magazine",mContext)));
								}
								 
							}
					});
					
			    	 
			    }else{ 
			    	
			    	iv.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(), id));
			    }
			    
			}else{
				iv.setImageResource(R.drawable.icon_magazine);
			} 
				   
			return convertView;
		}

	}

	
}
