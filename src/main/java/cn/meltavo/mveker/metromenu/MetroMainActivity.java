/*
 * Shows the app's module groups as pages of two-column tiles in a horizontal scroll layout, and
 * opens the screen each tapped group needs. Groups arrive in the launch extras;
 * initMetroModuleData cuts them into pages in dataList, and initView builds one MetroGrid per page
 * whose adapter reads that page, so gridviewList and dataList stay aligned index by index. Product
 * modules are read from a cache keyed by app and module id, and after a cache hit they are fetched
 * again in the background only to renew the cache. After a login returns, getAppInitData fetches
 * the group list again, and refreshMetroView repoints or rebuilds the grids. A page-number badge
 * and a looping slide animation decorate the screen.
 */
package cn.meltavo.mveker.metromenu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import cn.meltavo.mveker.metromenu.MetroScrollLayout.PageListener;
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
import java.util.List;
import java.util.Vector;

public class MetroMainActivity extends BaseActivityGroup implements Handler.Callback{
    /**
     * Tiles per page; with two columns a full page is four rows.
     */
    public final static int PAGE_SIZE = 8;
    private MetroGrid gridView;
    private LinearLayout linear;
    private MetroScrollLayout lst_views;
    TextView tv_page;
    /**
     * One grid per page, in page order; refreshMetroView and handleMessage read it by the same
     * index as dataList, so both lists must keep the same length.
     */
    ArrayList<MetroGrid> gridviewList = new ArrayList<MetroGrid>();
    TranslateAnimation left,right;
    Animation down,up;
    LinearLayout.LayoutParams param;
	/**
	 * Passed unchanged to ModuleGroupMoreActivity when the tile with id 0 is tapped.
	 */
	private ArrayList<Parcelable> tabMoreModuleGroupList = new ArrayList<Parcelable>();
	/**
	 * The ungrouped source list; initView pages it again on every call, so it must be updated
	 * before any rebuild.
	 */
	private ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();

    private ImageView runImage;
    // 模块列表数据
 	private List<ArrayList<Parcelable>> dataList = new ArrayList<ArrayList<Parcelable>>();
 	public ProgressBar loadingBar;
 	private Handler handler;

 	/**
 	 * Starts from the launch extras and is replaced in getAppInitData by a module of type 6, if
 	 * the new data has one.
 	 */
 	private Module msgModule;
	/**
	 * Set on every tile tap and read later by intentTurn, onLoadProductFinish and the product
	 * loaders, so it always refers to the most recently tapped group.
	 */
	private ModuleGroup currentModuleGroup;

	private AppInfo appInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Bundle bundle = this.getIntent().getExtras();
 		msgModule = bundle.getParcelable("msgModule");
 		appInfo = bundle.getParcelable("appInfo");
 		moduleGroupList = bundle.getParcelableArrayList("moduleGroupList");
 		tabMoreModuleGroupList = bundle.getParcelableArrayList("tabMoreModuleGroupList");
 		loadingBar = (ProgressBar)findViewById(R.id.loading_progressbar);
 		handler = new Handler(this);
 		lst_views=(MetroScrollLayout)findViewById(R.id.views);
        tv_page=(TextView)findViewById(R.id.tv_page);

        tv_page.setText("1");           
        // Maps the stored colour style number to a badge background; any other number keeps the
        // background from the layout.
        int style = ShareDataLocal.getInstance(this).getColorStyle();
        switch(style){
	        case 1:
	        	tv_page.setBackgroundResource(R.drawable.metro_pageinfo_blue_bg);
	          break;
	        case 5:
	        	tv_page.setBackgroundResource(R.drawable.metro_pageinfo_blank_bg);
	          break;
	        case 2:
	        	tv_page.setBackgroundResource(R.drawable.metro_pageinfo_green_bg);
	          break;
	        case 3:
	        	tv_page.setBackgroundResource(R.drawable.metro_pageinfo_orange_bg);
	          break;
	        case 4:
	        	tv_page.setBackgroundResource(R.drawable.metro_pageinfo_red_bg);
	          break;
	        case 6:
	        	tv_page.setBackgroundResource(R.drawable.metro_pageinfo_white_bg);
	          break;
	        default:
	          break;
       }
        // Runs only after the extras are read, because initView pages moduleGroupList.
        initView();
        int index = getIntent().getIntExtra("key_launch_module_tag", 0);
        // Launch tag 6 opens the message screen straight away, but only when a message module was
        // passed in.
        if(index == 6 && msgModule != null){
			Intent it = new Intent(this, MessageActivity.class);
	 		it.putExtra("tabModule", msgModule);
	 		startActivityForResult(it, 6);
	  	}
        
    }
    
    /**
     * Rebuilds dataList from list in slices of PAGE_SIZE. Example with 19 groups: pages of 8, 8
     * and 3 are formed, then the last gets 5 empty ModuleGroup items, giving 3 full pages. An
     * empty list leaves dataList empty, so no pages are built.
     */
    private void initMetroModuleData(ArrayList<Parcelable> list){
    	dataList.clear();
    	ArrayList<Parcelable> tmp = null;
    	for(int i=0;i<list.size();i++){
    		if(i%PAGE_SIZE == 0){
    			 tmp = new ArrayList<Parcelable>();
   			 }
    		tmp.add(list.get(i));
    		if(i == list.size()-1){
    			// need add the last page data
				 dataList.add(tmp);
				 break;
    		}
             if(tmp.size() == PAGE_SIZE){
            	 dataList.add(tmp);
             }
         }
    	
    	// pad the last page with empty groups to fill a whole page
    	if(dataList.size() != 0){
    		ArrayList<Parcelable> lastList = dataList.get(dataList.size()-1);
    		int lastSize = lastList.size();
        	if(lastList.size() < PAGE_SIZE){
        		// need fixed
        		for(int i =0;i<(PAGE_SIZE-lastSize);i++){
        			lastList.add(new ModuleGroup());
        		}
        		// Removes and re-appends the same padded list, so it stays the last page.
        		dataList.remove(dataList.size()-1);
        		dataList.add(lastList);
        	}
    	}
    	

    }

    
    public void initView() {
    	
    	// Called before the page count is stored below, on every build.
    	MetroConfigure.init(this);
    	
        param=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity=Gravity.CENTER;
        
	        // Pages the field, not a parameter, so callers must assign moduleGroupList first.
	        initMetroModuleData(moduleGroupList);
	        MetroConfigure.countPages = dataList.size();
	        	
        // A non-null gridView means pages were built before, so the old page views are removed
        // before new ones are added.
        if(gridView != null){
        	lst_views.removeAllViews();
        }
        // Builds one grid and one wrapping LinearLayout for each page.
        for (int i=0;i<MetroConfigure.countPages;i++)
        {
        linear=new LinearLayout(this);
        gridView=new MetroGrid(this);
        gridView.setAdapter(new MetroAdapter(MetroMainActivity.this,dataList.get(i)));
        gridView.setNumColumns(2);
        gridView.setHorizontalSpacing(res.getDimensionPixelSize(R.dimen.metro_item_margin));
        gridView.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.metro_item_margin));
        gridView.setSelector(res.getDrawable(R.drawable.none));
    	// A transparent cache hint lets the background show through while the grid scrolls.
    	gridView.setCacheColorHint(0);
    	// Copied into a final local so each listener resolves taps against its own page; arg2 is
    	// the position within that page.
    	final int pageIndex = i;
        gridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView arg0, View arg1, int arg2,
                    long arg3) {
				
				ModuleGroup mg = (ModuleGroup) dataList.get(pageIndex).get(arg2);
				currentModuleGroup = mg;
				
				// Ids -1, 0 and -9 mark built-in tiles; any other id is a server group handled by
				// intentTurn.
				if(mg.id == -1L){
					// for set tab
					User user= ShareDataLocal.getInstance(MetroMainActivity.this).getUserInfo();
					// With no stored user, login opens with request code 2; onActivityResult then
					// reloads the groups if login succeeded.
					if(user == null){
					    // not login
						Intent intent = new Intent(MetroMainActivity.this, UserLoginActivity.class);
					    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    intent.putExtra("isMoreTurn", true);
					    startActivityForResult(intent, 2);
					}else{
						// construct personal center module
						Module set = new Module();
						set.id = -1L;
						set.moduletypeid = -1;
						set.name = res.getString(R.string.personal_center);
						set.moduleTypeName = res.getString(R.string.personal_center);

						// The built module is appended to the tapped group's list on each tap
						// before the personal center opens.
						currentModuleGroup.moduleList.add(set);
						
						// already logged in, to personal center
						Intent intent=new Intent(MetroMainActivity.this, SetActivity.class);
						intent.putExtra("tabModule", set);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 2);
					}
				}else if(mg.id == 0L){
					// for more tab

					Intent intent=new Intent(MetroMainActivity.this,ModuleGroupMoreActivity.class);
					intent.putExtra("tabMoreModuleGroupList", tabMoreModuleGroupList);
					intent.putExtra("appInfo", appInfo);	
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("isMoreTurn", true);
					startActivity(intent);
				}else if(mg.id == -9L){
					// for verification
					Module ver = new Module();
					ver.id = -9L;
					ver.moduletypeid = -9;
					ver.name = res.getString(R.string.verification);
					ver.moduleTypeName = res.getString(R.string.verification);
					
					currentModuleGroup.moduleList.add(ver);
					
					Intent intentver=new Intent(MetroMainActivity.this, VerificationActivity.class);
					intentver.putExtra("tabModule", ver);
					intentver.putExtra("isMoreTurn", true);
					intentver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentver);
					
				}else{
					// turn to module group fragment
					intentTurn();
				}
            }
        });
        gridviewList.add(gridView);
        // Works only if gridviewList was empty on entry, so that index i is the grid just added;
        // refreshMetroView clears it before calling here.
        linear.addView(gridviewList.get(i),param);
        // -2 is WRAP_CONTENT for both width and height.
        lst_views.addView(linear,new ViewGroup.LayoutParams(-2, -2));
        }
        lst_views.setPageListener(new PageListener() {

            @Override
            public void page(int page) {
                // Keeps the page-number badge in step with scrolling.
                setCurPage(page);
            }
            
        });
        runImage = (ImageView) findViewById(R.id.run_image);
        runAnimation();
    }

    /**
     * Picks the target by how many modules the tapped group holds: none opens the empty screen,
     * one opens that module directly, more than one opens the container screen.
     */
    private void intentTurn() {
		if(currentModuleGroup.moduleList.size() == 0 ){
			// empty info
			Intent intent=new Intent(this,EmptyActivity.class);
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("isMoreTurn", true);
			startActivity(intent);
			
		}else if(currentModuleGroup.moduleList.size() == 1 ){
			// turn to detail page directly
			Module currentModule = currentModuleGroup.moduleList.get(0);
			
			
			// Module type 3 needs its product data fetched first; every other single module gets
			// its intent from CheckUtil.
			if(currentModule.moduletypeid == 3){
				// for Product data parser
				loadProductData(currentModule);
	        	
			}else{
				Intent intent = CheckUtil.getTabIntent(this, currentModule);
				// A null intent means nothing opens for this module.
				if(intent != null){
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("isMoreTurn", true);
					startActivity(intent);
				}
			}
		}else{
			// turn to container
			Intent intent=new Intent(this, ContainerActivity.class);
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.putExtra("moduleList", currentModuleGroup.moduleList);
			intent.putExtra("appInfo", appInfo);								
			intent.putExtra("isMoreTurn", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}


	/**
	 * Cache first: on a hit, the stored bytes are turned back into a ParamMap and shown at once,
	 * then loadProductDataBack renews the cache. On a miss, the loading bar shows and the remote
	 * call both fills the cache and opens the result.
	 */
	private void loadProductData(final Module currentModule) {

		ParamMap params = new ParamMap();
    	params.put("moduleid", currentModule.id);
    	
    	// check cache
    	String cacheKey = "datakey_"+ ShareDataLocal.getInstance(this).getAppInfoId()+
				 "\u2014" +currentModule.id+"_product_menu_data";

		// The key string is hashed with Crc64Long; the same string must be built in both callbacks
		// below so reads and writes meet on one entry.
		byte[] contactsData = CacheService.sDataCache.get(CommImageFetcher.Crc64Long(cacheKey),0);
		if(contactsData != null){

			Parcel parcel = Parcel.obtain();

			parcel.unmarshall(contactsData, 0, contactsData.length);

			// unmarshall leaves the read position at the end of the data, so it must be set back
			// to 0 before readParcelable.
			parcel.setDataPosition(0);

			// Uses the app's class loader so ParamMap can be created; this read must match the
			// writeParcelable(param, 0) format used when caching.
			ParamMap param = parcel.readParcelable(getClassLoader());

			parcel.recycle();

			// load cache data
			onLoadProductFinish(currentModule, param);

			// load remote data back
			loadProductDataBack(currentModule);
		
		}else{

			if(loadingBar != null){
	 			loadingBar.setVisibility(View.VISIBLE);
	 		}
			new CommAsyncTask(this, "getProductByModuleidNew", new CommAsyncTask.TaskFinishedListener() {

				@Override
				public void onFinished(ParamMap param) {
					
					// cache data
					String cacheKey = "datakey_"+ ShareDataLocal.getInstance(MetroMainActivity.this).getAppInfoId()+
							 "\u2014" +currentModule.id+"_product_menu_data";
					
					CacheService.sDataCache.get(CommImageFetcher.Crc64Long(cacheKey), 0);					
					if(param != null && CommImageFetcher.Crc64Long(cacheKey) != 0 && CacheService.sDataCache != null){
						
						// The old entry is deleted and flushed before the new bytes are put, so at
						// most one entry is kept per key.
						CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(cacheKey));	
						CacheService.sDataCache.flush();
						
						Parcel parcel = Parcel.obtain();

						parcel.writeParcelable(param, 0);						
						

						byte[] bytes = parcel.marshall();
						
						if(bytes != null && bytes.length > 0){
							CacheService.sDataCache.put(CommImageFetcher.Crc64Long(cacheKey), bytes, 0);	
							CacheService.sDataCache.flush();
						}

						parcel.recycle();
					}
					
					// Runs even when param was not cached, so the response still opens a screen.
					onLoadProductFinish(currentModule, param);

				}

				@Override
				public void onError(String err) {
					// Errors only hide the bar; a toast shows only when the message is not blank.
					if(loadingBar != null){
			 			loadingBar.setVisibility(View.GONE);
			 		}
					if(err != null && err.trim().length() != 0)
					   Toast.makeText(MetroMainActivity.this, err, Toast.LENGTH_SHORT).show();
				}

		 }).execute(params);
		}
	}

	/**
	 * Same request and cache write as the miss path of loadProductData, but nothing is opened and
	 * errors are ignored; it only renews the cache for the next tap.
	 */
	private void loadProductDataBack(final Module currentModule) {

		ParamMap params = new ParamMap();
    	params.put("moduleid", currentModule.id);
    	

			new CommAsyncTask(this, "getProductByModuleidNew", new CommAsyncTask.TaskFinishedListener() {

				@Override
				public void onFinished(ParamMap param) {
					
					// cache data
					String cacheKey = "datakey_"+ ShareDataLocal.getInstance(MetroMainActivity.this).getAppInfoId()+
							 "\u2014" +currentModule.id+"_product_menu_data";
					
					CacheService.sDataCache.get(CommImageFetcher.Crc64Long(cacheKey), 0);					
					
					if(param != null && CommImageFetcher.Crc64Long(cacheKey) != 0 && CacheService.sDataCache != null){
						
						CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(cacheKey));	
						CacheService.sDataCache.flush();
						
						Parcel parcel = Parcel.obtain();

						parcel.writeParcelable(param, 0);						
						

						byte[] bytes = parcel.marshall();
						
						if(bytes != null && bytes.length > 0){
							CacheService.sDataCache.put(CommImageFetcher.Crc64Long(cacheKey), bytes, 0);	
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

	/**
	 * Turns a product response into navigation: a missing "result" or a non-zero result opens the
	 * empty screen with the server's "resultinfo" or a default text. Result 0 opens the catalogue
	 * tree when "haveTree" is true, otherwise the module's own tab.
	 */
	@SuppressWarnings("unchecked")
	private void onLoadProductFinish(final Module currentModule,
			ParamMap param) {
		if(loadingBar != null){
 			loadingBar.setVisibility(View.GONE);
 		}
		
		// This branch returns early; the non-zero branch below needs no return since the else
		// holds the rest.
		if(!param.containsKey("result")){
			Intent emptyIt = new Intent(this, EmptyActivity.class);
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
		if(result != 0){
			Intent emptyIt = new Intent(this, EmptyActivity.class);
			emptyIt.putExtra("moduleGroup", currentModuleGroup);
			if(param.containsKey("resultinfo")){
				emptyIt.putExtra("emptyInfo", param.getString("resultinfo"));
			}else{
				emptyIt.putExtra("emptyInfo", res.getString(R.string.no_product_info));
			}
			startActivity(emptyIt);
		}else{
			boolean haveTree = (Boolean)param.get("haveTree");
			
			if(haveTree){
				// for category tree
				ArrayList<Parcelable> treeInfoDataList = new ArrayList<Parcelable>();
				
				Object obj = param.get("treeInfo");
				
				// "treeInfo" may arrive as a Vector or as an ArrayList, depending on where the
				// ParamMap came from; both branches build the same ProductMenu items.
				if(obj != null && obj instanceof Vector){
					Vector<ParamMap>  treeInfoArr =  (Vector<ParamMap>) param.get("treeInfo");
					
					if(treeInfoArr != null && treeInfoArr.size() != 0){						
						for(int i=0;i<treeInfoArr.size();i++){
							ProductMenu tmp = new ProductMenu(); 
							ParamMap treeInfoPm = treeInfoArr.get(i);
							// get name
							final String name = treeInfoPm.getString("name");
							tmp.name = name;
							boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
							// Leaf nodes carry parsed Product items; other nodes keep their raw
							// sub-tree maps in subTreeList.
							if(isleaf){
								tmp.isleaf = 1;
								Vector<ParamMap> productInfo = (Vector<ParamMap>) treeInfoPm.get("productInfo");
								
								for(ParamMap paramMap : productInfo){
									Product product = new Product();
									product.loadFromServerMapData(paramMap);
									tmp.productList.add(product);
								}
								
							}else{
								tmp.isleaf = 0;
								Vector<ParamMap> subTree = (Vector<ParamMap>) treeInfoPm.get("subTree");
								for(ParamMap paramMap : subTree){
									tmp.subTreeList.add(paramMap);
								}
								
							}
							
							treeInfoDataList.add(tmp);
							
						}
					}
					
				}else{
					// Non-Vector values are cast to ArrayList here; a null value leaves
					// treeInfoDataList empty.
					ArrayList<ParamMap>  treeInfoArr =  (ArrayList<ParamMap>) param.get("treeInfo");
					
					if(treeInfoArr != null && treeInfoArr.size() != 0){
						
						for(int i=0;i<treeInfoArr.size();i++){
							ProductMenu tmp = new ProductMenu(); 
							ParamMap treeInfoPm = treeInfoArr.get(i);
							// get name
							final String name = treeInfoPm.getString("name");
							tmp.name = name;
							boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
							if(isleaf){
								tmp.isleaf = 1;
								ArrayList<ParamMap> productInfo = (ArrayList<ParamMap>) treeInfoPm.get("productInfo");
								
								for(ParamMap paramMap : productInfo){
									Product product = new Product();
									product.loadFromServerMapData(paramMap);
									tmp.productList.add(product);
								}
								
							}else{
								tmp.isleaf = 0;
								ArrayList<ParamMap> subTree = (ArrayList<ParamMap>) treeInfoPm.get("subTree");
								for(ParamMap paramMap : subTree){
									tmp.subTreeList.add(paramMap);
								}
								
							}
							
							treeInfoDataList.add(tmp);
							
						}
					}
					
				}
				
				// The catalogue screen gets the group, the module and the built menu list.
				Intent intent=new Intent(this,ProductCatalogMoreDirectoryActivity.class);
				intent.putExtra("moduleGroup", currentModuleGroup);
				intent.putExtra("module", currentModule);
				intent.putExtra("treeInfoDataList", treeInfoDataList);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("isMoreTurn", true);
				startActivity(intent);
				
			}else{
				// product list
				Intent intent = CheckUtil.getTabIntent(this, currentModule);
				if(intent != null){
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("isMoreTurn", true);
					startActivity(intent);
				}
			}
			
			
			
		}
	}

    /**
     * Slides runImage back and forth: right and left each take 25000 ms and each starts the other
     * when it ends.
     */
    public void runAnimation(){
    	
    	down = AnimationUtils.loadAnimation(this, R.anim.del_down);
    	up = AnimationUtils.loadAnimation(this, R.anim.del_up);
    	
    	down.setAnimationListener(new AnimationListener(){

    		@Override
    		public void onAnimationEnd(Animation animation) {
    			
    			
    		}

    		@Override
    		public void onAnimationRepeat(Animation animation) {
    			
    		}

    		@Override
    		public void onAnimationStart(Animation animation) {
    			
    		}
    		
    	});
    	
        // Moves the image from its place by one parent width toward negative x; left below moves
        // it back.
        right = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT,0);
        left = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT,0);
        
        right.setDuration(25000); 
        left.setDuration(25000); 
        // Fill-after keeps the end position, so the next animation starts where the last one
        // stopped.
        right.setFillAfter(true);
        left.setFillAfter(true);
        
        // the two animations restart each other so the image slides back and forth
        right.setAnimationListener(new AnimationListener(){

    		@Override
    		public void onAnimationEnd(Animation animation) {
    			runImage.startAnimation(left);
    		}

    		@Override
    		public void onAnimationRepeat(Animation animation) {
    			
    		}

    		@Override
    		public void onAnimationStart(Animation animation) {
    			
    		}
    		
    	});
        
        left.setAnimationListener(new AnimationListener(){

    		@Override
    		public void onAnimationEnd(Animation animation) {
    			runImage.startAnimation(right);
    		}

    		@Override
    		public void onAnimationRepeat(Animation animation) {
    			
    		}

    		@Override
    		public void onAnimationStart(Animation animation) {
    			
    		}
    		
    	});

    	runImage.startAnimation(right);



    }



    //显示到第几页
    public void setCurPage(final int page){   	  


    	Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_in);
    	anim.setAnimationListener(new AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
            	tv_page.setText(new StringBuilder(String.valueOf(page + 1)).toString());                
                tv_page.startAnimation(AnimationUtils.loadAnimation(MetroMainActivity.this, R.anim.scale_out));
               
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationStart(Animation animation)
            {

            }
        });
        tv_page.startAnimation(anim);
    }
    
    
    /**
     * Fetches the group list for the app and user, caches it when it is not empty, records which
     * module types exist, adds the default tiles, then repages and refreshes the grids. Any
     * exception while parsing shows a parse-error toast instead.
     */
    private void getAppInitData(final long appId, final long uteid) {
		CommImageFetcher.Crc64Long("appinfo_" +String.valueOf(appId));
		
		final long moduleGroupListKey = CommImageFetcher.Crc64Long("datakey_"+ appId+ "_module_group_list");
		
		ParamMap params = new ParamMap();
    	params.put("appid", appId);
    	params.put("uteid", uteid);
		 new CommAsyncTask(this, "getAppInitDataNew", new CommAsyncTask.TaskFinishedListener() {

			 @Override
			 public void onFinished(ParamMap param) {
				 ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();
				 try {
					 // Loops groupcount times over groupdata, so groupcount must not exceed the
					 // array length or the catch takes over.
					 int groupcount = param.getInt("groupcount");
					 ParamMap[] groupdata =(ParamMap[])param.get("groupdata");
					 moduleGroupList.clear();
					
					 for(int i=0;i<groupcount;i++){
	    				 ParamMap groupPm = groupdata[i];
	    				 ModuleGroup moduleGroup = new ModuleGroup();
	    				 moduleGroup.loadFromServerMapData(groupPm);
	    				 moduleGroupList.add(moduleGroup);
	    			 }
					 
					// cache moduleGroupList
					 if(moduleGroupList.size() > 0 && moduleGroupListKey != 0 && CacheService.sDataCache != null){
						
						 CacheService.sDataCache.delete(moduleGroupListKey);	
						 CacheService.sDataCache.flush();
						 
						 Parcel parcel = Parcel.obtain();

						 // Written with writeList, so whatever reads this cache entry must read it
						 // back as a list.
						 parcel.writeList(moduleGroupList);						
						 

						 byte[] bytes = parcel.marshall();							
						 
						 if(bytes != null && bytes.length > 0){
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
							if(moduleList != null){
								for(int j=0;j<moduleList.size();j++){
									Module module = moduleList.get(j);
							    	// Types 4, 3 and 21 set the flags stored below; if several
							    	// type 6 modules exist, the last one becomes msgModule.
							    	if(module.moduletypeid == 4){
							    		//favor
							    		haveFavor = true;
							    		
							    	}
							    	
							    	if(module.moduletypeid == 3){
							    		// product
							    		haveProduct = true;
							    		
							    	}
							    	
							    	if(module.moduletypeid == 21){
							    		// my joined activity
							    		haveMyAct = true;
							    		
							    	}
							    	
							    	if(module.moduletypeid == 6){
							    		// msg has init
							    		msgModule = module;
							    	}
								}
							}
						}
					}

					 ShareDataLocal.getInstance(MetroMainActivity.this).setHaveFavor(haveFavor);
					 ShareDataLocal.getInstance(MetroMainActivity.this).sethaveProduct(haveProduct);
					 ShareDataLocal.getInstance(MetroMainActivity.this).sethaveMyAct(haveMyAct);
					 moduleGroupList = CheckUtil.addDefaultModule(moduleGroupList, MetroMainActivity.this);
					 // refreshMetroView reuses the existing grids one by one, or builds the pages
					 // anew from the field when the page count has changed.
					 MetroMainActivity.this.moduleGroupList = moduleGroupList;
					 // dataList must hold the new pages before refreshMetroView compares its count
					 // with gridviewList.
					 initMetroModuleData(moduleGroupList);
					 refreshMetroView();
					 
				 } catch (Exception e) {
					 Toast.makeText(
							 MetroMainActivity.this,
				 			 res.getString(R.string.error_parse_data),
							 Toast.LENGTH_SHORT).show();
				 }
			 }

			 @Override
			 public void onError(String err) {
				 if(err != null && err.trim().length() != 0)
				    Toast.makeText(MetroMainActivity.this, err,Toast.LENGTH_SHORT).show();
			 }

		 }).setDialogMessage(res.getString(R.string.loading_init_data)).execute(params);
	 }

	/**
	 * Posts message 0 rather than refreshing here, so the adapters are updated on the thread whose
	 * looper the handler was created with in onCreate.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if(handler != null)
			handler.sendEmptyMessage(0);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Redraws every page's adapter; no other message is handled, and both branches return
		// false.
		if(msg.what == 0){
			for(int i=0;i<gridviewList.size();i++){
				MetroGrid mGrid = gridviewList.get(i);			
				MetroAdapter adapter = (MetroAdapter)mGrid.getAdapter();
				adapter.notifyDataSetChanged();
			}
			return false;
		}else{
			return false;
		}

	}
	/**
	 * Builds the pages anew if their count has changed, points each grid's adapter at the page
	 * with the same index, then jumps back to the first page.
	 */
	private void refreshMetroView(){
		// A changed page count means the grids cannot be reused; clearing gridviewList first keeps
		// initView's index lookup correct.
		if(gridviewList.size() != dataList.size()){
			gridviewList.clear();
			initView();
		}
		for(int i=0;i<gridviewList.size();i++){
			MetroGrid mGrid = gridviewList.get(i);
			MetroAdapter adapter = (MetroAdapter)mGrid.getAdapter();
			// Repoints each adapter at the page with the same index.
			adapter.mList = dataList.get(i);
			adapter.notifyDataSetChanged();
		}
		lst_views.snapToScreen(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are handled; request code 1 falls through into the same handling
		// as 2.
		if(resultCode == Activity.RESULT_OK){
			// some login result
			switch(requestCode){
		    case 1:
		    	
		    case 2:
		    	boolean isLoginOk = data.getBooleanExtra("isLoginOk", false);
		    	if(isLoginOk){
		    		// login ok
		    		ShareDataLocal sdl = ShareDataLocal.getInstance(this);
		    		User user = sdl.getUserInfo();	

					// Groups are fetched again only when a stored user exists after login.
					if (user != null) {
						getAppInitData(sdl.getAppInfoId(),
								user.uteid);
					}
		    	}
				
				break;
		    }
		}

	}

	/**
	 * Dismisses the login dialog kept by CheckUtil when returning from login.
	 */
	@Override
	public void onLoadedSubActivity(boolean isLoginBack) {
		// login finish
		if(isLoginBack && CheckUtil.loginAlertDialog != null){
			CheckUtil.loginAlertDialog.dismiss();
		}
	}

	@Override
	public void setColorStyle() {

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back key
		 if (event.getAction() == KeyEvent.ACTION_DOWN) {				 
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// exit dialog
				CheckUtil.exitDialog(this);
				break;
			}
		 }
		 return false;
    }
	
	/**
	 * Shows the same exit dialog instead of the default back behaviour.
	 */
	@Override
  public void onBackPressed() {
		// exit dialog
		CheckUtil.exitDialog(this);
	}

}
