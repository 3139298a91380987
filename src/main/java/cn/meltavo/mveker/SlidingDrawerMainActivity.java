/*
 * Hosts module screens inside one activity group: a sliding drawer holds a four-column grid of
 * module groups, and picking a group runs switchActivity, which clears the container and embeds
 * the decor view of a child activity started by the local activity manager under the single id
 * "subActivity". The group lists come from the launching intent. After a login they are reloaded
 * by getAppInitData, which parses the server's grouped data, caches it, refills moduleGroupList in
 * place and refreshes the grid and the drawer height. Product modules go through loadProductData,
 * which shows a cached parcel first and refreshes the cache in the background. productRequestSeq
 * rises on every switch, so a late product reply for an earlier group is not shown. setColorStyle
 * picks drawable ids that the drawer listeners and the static grid adapter read later.
 */
package cn.meltavo.mveker;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.LineColorGridView;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.AppInfo;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.mveker.vo.ProductMenu;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Vector;

/**
 * <ul>
 * 多媒体主界面采用SlidingDrawer
 * </ul>
 * 
 */
public class SlidingDrawerMainActivity extends BaseActivityGroup implements Handler.Callback {

	private SlidingDrawer mDrawer;
	private ImageButton slidingDrawerBtn;
	private LineColorGridView slidingDrawerGv;
	/**
	 * Created once in initSlidingDrawerView; refreshModuleGroupView later swaps its list reference
	 * and selected cell.
	 */
	private SlidingDrawerGridViewAdapter adapter;

	/**
	 * Set by the delayed runnable in initSlidingDrawerView and reused by refreshModuleGroupView to
	 * size the drawer for a new row count; both stay 0 until that runnable has run.
	 */
	private int handleHeight;
	private int rowHeight;

	/**
	 * Filled only by initModuleData when isFlingTab is true, and handed to ModuleGroupMoreActivity
	 * when the group with id 0 is chosen.
	 */
	private ArrayList<Parcelable> tabMoreModuleGroupList = new ArrayList<Parcelable>();// 底部多模块类别集合
	/**
	 * Replaced in onCreate by the intent's list, which is the same object the adapter holds. It is
	 * null when the extra is absent, and onCreate checks for that before switching.
	 */
	private ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();// 底部模块类别集合
	private LinearLayout container;// 模块显示容器
	private cn.meltavo.mveker.vo.Module megModule;// 需要初始时启动的模块
	private AppInfo appInfo;// 用于传入到下级模块
	private Handler handler;// 用于设置更改后刷新界面
	/**
	 * Static so the static adapter class can reach it; handleMessage tells it apart from handler
	 * by the message target.
	 */
	private static Handler handlerMsg;// 用于接收消息
	private static TextView msgInfo;// 显示消息个数
	/**
	 * Static scratch value written by createItemView for each cell it builds.
	 */
	private static String srcUrl = "";
	public ProgressBar loadingBar;
	private ModuleGroup currentModuleGroup;// 当前底部模块类别

	/**
	 * Drawable ids chosen by setColorStyle and read by the drawer open and close listeners.
	 * idItemTouch is static because the static adapter reads it.
	 */
	private int idDrawerOpen = 0;
	private int idDrawerClose = 0;
	private static int idItemTouch = 0;

	/**
	 * The top bar currently inserted at index 0 of layout_root; setColorStyle removes it before
	 * inflating a new one, so only one bar is attached.
	 */
	private View topbar = null;
	private View topbarWeb;
	private View topbarTurnpage;
	/**
	 * Bumped by switchActivity; loadProductData captures it and compares it again when the reply
	 * arrives.
	 */
	private int productRequestSeq = 0;

	private Button btnPre;
	private Button btnNext;

	protected Handler mHandler = new Handler();

	/**
	 * Closes the drawer; onLoadedSubActivity posts it with a 1000 ms delay when the sub-activity
	 * did not come back from a login.
	 */
	private Runnable callbackRunnable = new Runnable() {// 接收登陆界面返回的事件
		@Override
		public void run() {

			if (mDrawer != null) {
				mDrawer.animateClose();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.sliding_drawer_main);

		// Both handlers use this activity as callback, so both messages end in handleMessage,
		// which filters by target.
		handler = new Handler(this);
		handlerMsg = new Handler(this);

		Bundle bundle = getIntent().getExtras();
		// Bundle.getParcelable and getParcelableArrayList return null for missing keys, so
		// megModule and the two lists may be null here.
		megModule = bundle.getParcelable("msgModule");
		appInfo = bundle.getParcelable("appInfo");
		moduleGroupList = bundle.getParcelableArrayList("moduleGroupList");
		tabMoreModuleGroupList = bundle.getParcelableArrayList("tabMoreModuleGroupList");

		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		slidingDrawerGv = (LineColorGridView) findViewById(R.id.sliding_drawer_tool_grid);
		container = (LinearLayout) findViewById(R.id.sliding_drawer_container);
		slidingDrawerBtn = (ImageButton) findViewById(R.id.handle);
		mDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
		// Must follow the findViewById calls above, because it sets the grid line colour and the
		// handle background on those views. colorStyle comes from the base class.
		setColorStyle();
		// Tag 6 with a message module opens MessageActivity for a result using 6 as request code;
		// onActivityResult acts only on request code 1.
		int index = this.getIntent().getIntExtra("key_launch_module_tag", 0);
		if (index == 6 && megModule != null) {
			Intent it = new Intent(SlidingDrawerMainActivity.this, MessageActivity.class);
			it.putExtra("tabModule", megModule);
			startActivityForResult(it, index);
		}
		// The adapter's selection starts at 0, which matches the first group shown here.
		initSlidingDrawerView();	
		if (moduleGroupList != null && moduleGroupList.size() != 0) {
			switchActivity((ModuleGroup) moduleGroupList.get(0));			
		}
		

	}
	
	@Override
	public void setColorStyle() {
		
		LinearLayout layoutRoot = (LinearLayout)findViewById(R.id.layout_root);
		if (topbar != null) {
			layoutRoot.removeView(topbar);
			topbar = null;
		}
		int toprid;
		// 2, 3 and 4 select the green, orange and red drawables and line colours; any other value
		// selects the default set. Every branch inflates the same top bar layout.
		switch (colorStyle) {

			case 2:				
				idDrawerOpen = R.drawable.sliding_drawer_icon_top_green;
				idDrawerClose = R.drawable.sliding_drawer_icon_bottom_green;
				findViewById(R.id.content).setBackgroundResource(R.drawable.sliding_drawer_tool_bg_green);
				idItemTouch = R.drawable.sliding_drawer_item_touch_green;
				slidingDrawerGv.setLineColor("#ff5c7f62");
				toprid = R.layout.topbar_sliding_drawer_default;
				break;

			case 3:					
				idDrawerOpen = R.drawable.sliding_drawer_icon_top_orange;
				idDrawerClose = R.drawable.sliding_drawer_icon_bottom_orange;
				findViewById(R.id.content).setBackgroundResource(R.drawable.sliding_drawer_tool_bg_orange);
				idItemTouch = R.drawable.sliding_drawer_item_touch_orange;
				slidingDrawerGv.setLineColor("#ff717657");
				toprid = R.layout.topbar_sliding_drawer_default;
				break;

			case 4:	
				idDrawerOpen = R.drawable.sliding_drawer_icon_top_red;
				idDrawerClose = R.drawable.sliding_drawer_icon_bottom_red;
				findViewById(R.id.content).setBackgroundResource(R.drawable.sliding_drawer_tool_bg_red);
				idItemTouch = R.drawable.sliding_drawer_item_touch_red;
				slidingDrawerGv.setLineColor("#ff866d6d");
				toprid = R.layout.topbar_sliding_drawer_default;
				break;

			default:
				idDrawerOpen = R.drawable.sliding_drawer_icon_top;
				idDrawerClose = R.drawable.sliding_drawer_icon_bottom;
				findViewById(R.id.content).setBackgroundResource(R.drawable.sliding_drawer_tool_bg);
				idItemTouch = R.drawable.sliding_drawer_item_touch_default;
				slidingDrawerGv.setLineColor("#ff7699ad");
				toprid = R.layout.topbar_sliding_drawer_default;
				break;
		}
		
		// The handle starts with the closed icon; the drawer listeners swap it afterwards.
		slidingDrawerBtn.setBackgroundResource(idDrawerClose);		
		topbar = LayoutInflater.from(this).inflate(toprid, null);
		topbarWeb = topbar.findViewById(R.id.topbar_web);
		// These references point into the newly inflated bar, so switchActivity and updateTopBar
		// always work on the bar now attached.
		topbarTurnpage = topbar.findViewById(R.id.magazine_top_bar);
		btnPre = (Button) topbarTurnpage.findViewById(R.id.btn_pre_page);
		btnNext = (Button) topbarTurnpage.findViewById(R.id.btn_next_page);
		btnNext.setBackgroundResource(R.drawable.btn_right_selector);
		btnPre.setBackgroundResource(R.drawable.btn_left_selector);
		// Index 0 puts the bar above the other children of layout_root.
		layoutRoot.addView(topbar, 0);

	}
	
	/**
	 * 加载底部模块信息
	 */
	private void initSlidingDrawerView() {
		// The adapter holds the same list object as moduleGroupList, so changes made in place by
		// initModuleData show up after a notify call.
		adapter = new SlidingDrawerGridViewAdapter(SlidingDrawerMainActivity.this, moduleGroupList);
		slidingDrawerGv.setAdapter(adapter);
		slidingDrawerGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

				// Switching first and then moving the highlight keeps the selected cell in step
				// with the shown group.
				switchActivity((ModuleGroup) moduleGroupList.get(position));
				adapter.setSelectedPosition(position);// 添加选中效果
				adapter.notifyDataSetChanged();
			}
		});

		// 设置SlidingDrawer高度Layout
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				// Runs 600 ms after setup so the handle and the grid have been measured; before
				// that both heights read 0.
				handleHeight = mDrawer.getHandle().getMeasuredHeight();
				int contentHeight = slidingDrawerGv.getMeasuredHeight();
				// 初始设置SlidingDrawer高度
				int rowCount = (int) Math.ceil((double) moduleGroupList.size() / 4.0);
				// Drawer height is set after a 600 ms delay so the handle and grid have been
				// measured. The row count rounds up over four columns: 6 groups give ceil(6/4) = 2
				// rows, and a 200 px grid gives rowHeight = 100. An empty moduleGroupList gives
				// rowCount 0 and rowHeight 0.
				rowHeight = rowCount == 0 ? 0 : contentHeight / rowCount;
				// The cast requires the drawer's parent layout to be a FrameLayout.
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDrawer.getLayoutParams();
				// Drawer height is handle plus grid plus 1 px; for example a 40 px handle and a
				// 200 px grid give 241 px.
				lp.height = handleHeight + contentHeight + 1;// 1px的放大
				mDrawer.setLayoutParams(lp);

			}
		}, 600);

		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {

				// Shows the open icon chosen by setColorStyle; the close listener below restores
				// the closed icon.
				slidingDrawerBtn.setBackgroundResource(idDrawerOpen);
			}
		});

		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {

				slidingDrawerBtn.setBackgroundResource(idDrawerClose);
			}
		});
	}
	
	/** 更新topbar */
	private void updateTopBar(int tag) {

		// Tag 1 shows the page bar with previous and next buttons, and tag 2 shows it without
		// them; both hide the web bar. Any other tag leaves visibility as it is.
		switch (tag) {

		case 1:
			// 默认 进入详细页面
			topbarTurnpage.setVisibility(View.VISIBLE);
			btnPre.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
			topbarWeb.setVisibility(View.GONE);
			break;
		case 2:

			// 默认
			topbarTurnpage.setVisibility(View.VISIBLE);
			btnPre.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			topbarWeb.setVisibility(View.GONE);			
			break;

		default:
			break;
		}

	}
	
	/**
	 * 切换视图
	 * 
	 * @param mg
	 */
	private void switchActivity(ModuleGroup mg) {
		
		// 替换标题
		TextView title = (TextView)topbarTurnpage.findViewById(R.id.magazine_top_title);
		// The title is set from the group before branching. currentModuleGroup must be assigned
		// before intentTurn or onLoadProductFinish run, since both read it.
		title.setText(mg.groupname);
		currentModuleGroup = mg;
		// Clearing removes the previous child's decor view, so only the new child is displayed.
		container.removeAllViews();
		productRequestSeq++;

		// Special ids: -1 is the personal centre, 0 the "more" entry built by initModuleData, and
		// -9 verification; every other id is routed by module count in intentTurn.
		if (mg.id == -1) {// 个人中心
			User user = ShareDataLocal.getInstance(this).getUserInfo();
			// With no stored user the login screen is embedded instead of the personal centre.
			if (user == null) {
				Intent intent = new Intent(this, UserLoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The one shared id "subActivity" together with FLAG_ACTIVITY_CLEAR_TOP makes the
				// local activity manager replace whatever activity runs under that id with a new
				// one.
				Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
				container.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			} else {
				cn.meltavo.mveker.vo.Module set = new cn.meltavo.mveker.vo.Module();
				set.id = -1;
				set.moduletypeid = -1;
				set.name = this.res.getString(R.string.personal_center);
				set.moduleTypeName = this.res.getString(R.string.personal_center);
				// The synthetic module is appended to the group's own module list on every pass
				// through this branch; that list belongs to the group object the grid also shows.
				currentModuleGroup.moduleList.add(set);
				((TextView) topbarTurnpage.findViewById(R.id.magazine_top_title)).setText(mg.groupname);
				Intent intent = new Intent(this, SetActivity.class);
				intent.putExtra("tabModule", set);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
				container.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			}

		} else if (mg.id == 0) {// 更多类别

			// Only the web bar's title is changed here; the more screen receives the overflow
			// groups and appInfo.
			if (topbarWeb != null) {
				TextView title1 = (TextView) topbarWeb.findViewById(R.id.web_view_title);
				title1.setText(res.getString(R.string.comment_more_info));
			}
			Intent intent = new Intent(this, ModuleGroupMoreActivity.class);
			intent.putExtra("tabMoreModuleGroupList", tabMoreModuleGroupList);
			intent.putExtra("appInfo", appInfo);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			container.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		} else if (mg.id == -9) {// 激活码加载

			cn.meltavo.mveker.vo.Module ver = new cn.meltavo.mveker.vo.Module();
			ver.id = -9;
			ver.moduletypeid = -9;
			ver.name = this.res.getString(R.string.verification);
			ver.moduleTypeName = this.res.getString(R.string.verification);
			// As with the personal centre, the synthetic verification module with id -9 is added
			// to the group's module list before it is passed to VerificationActivity.
			currentModuleGroup.moduleList.add(ver);
			
			TextView title_ver = (TextView) topbarTurnpage.findViewById(R.id.magazine_top_title);
			title_ver.setText(mg.groupname);
			Intent intent = new Intent(this, VerificationActivity.class);
			intent.putExtra("tabModule", ver);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			container.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		} else {
			// Any other group id goes through the module-count routing in intentTurn.
			intentTurn();
		}

	}
	
	/**读取产品模块信息并进入*/
	private void loadProductData(final cn.meltavo.mveker.vo.Module currentModule) {
		
		final ParamMap params = new ParamMap();
		// The server call is keyed only by module id.
		params.put("moduleid", currentModule.id);
		
		// The cache key combines the stored app info id and the module id and is hashed with
		// Crc64Long. Both callbacks rebuild the same string, so all three places use one cache
		// entry.
		String cacheKey = "datakey_" + ShareDataLocal.getInstance(this).getAppInfoId() + "—" + currentModule.id + "_product_menu_data";
		byte[] data = CacheService.sDataCache.get(CommImageFetcher.Crc64Long(cacheKey), 0);
		if (data != null) {
			// 数据从内部数据库取得，并更新数据
		
			Parcel parcel = Parcel.obtain();
			// The cached bytes are a marshalled parcel holding one ParamMap, so the position must
			// be reset to 0 before reading it back. The activity's class loader lets the parcel
			// resolve the ParamMap class.
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			ParamMap param = parcel.readParcelable(this.getClassLoader());
			parcel.recycle();
			onLoadProductFinish(currentModule, param);
			// A cache hit shows the stored data at once and then refreshes the cache in the
			// background; the refreshed data appears only on a later visit.
			loadProductDataBack(currentModule);
			
		} else {
			
			if (loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			// Captured so the reply can be compared with the sequence at arrival time.
			final int requestSeq = productRequestSeq;
			new CommAsyncTask(this, "getProductByModuleidNew", new CommAsyncTask.TaskFinishedListener() {
				
				@Override
				public void onFinished(ParamMap param) {
					
					String cacheKey = "datakey_" + ShareDataLocal.getInstance(SlidingDrawerMainActivity.this).getAppInfoId() + "—" + currentModule.id + "_product_menu_data";
					CacheService.sDataCache.get(CommImageFetcher.Crc64Long(cacheKey), 0);
					// A non-null reply replaces the cached entry: delete and flush, marshal the
					// map into a parcel, then put and flush again if any bytes came out.
					if (param != null && CommImageFetcher.Crc64Long(cacheKey) != 0 && CacheService.sDataCache != null) {
			
						CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(cacheKey));
						CacheService.sDataCache.flush();
						Parcel parcel = Parcel.obtain();
						parcel.writeParcelable(param, 0);
						byte[] bytes = parcel.marshall();
						if (bytes != null && bytes.length > 0) {
							CacheService.sDataCache.put(CommImageFetcher.Crc64Long(cacheKey), bytes, 0);
							CacheService.sDataCache.flush();
						}
						parcel.recycle();
					}
					// The stale check comes after caching, so a reply that arrives after the user
					// switched groups still updates the cache but only hides the loading bar.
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

					// The bar is hidden first. A toast appears only for a non-blank message; a
					// null or all-space error shows nothing.
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}

					if (err != null && err.trim().length() != 0) {
						// 读取数据错误，显示错误信息
						Toast.makeText(SlidingDrawerMainActivity.this, err, Toast.LENGTH_SHORT).show();
					}

				}
			}).execute(new ParamMap[] { params });
		}
		
		
		
		
	}
	
	/**
	 * Sends the same request as loadProductData and only rewrites the cache entry. It shows
	 * nothing, ignores errors and makes no sequence check.
	 */
	private void loadProductDataBack(final cn.meltavo.mveker.vo.Module currentModule) {
		final ParamMap params = new ParamMap();
		params.put("moduleid", currentModule.id);
		new CommAsyncTask(this, "getProductByModuleidNew", new CommAsyncTask.TaskFinishedListener() {
			
			@Override
			public void onFinished(ParamMap param) {
				String cacheKey = "datakey_" + ShareDataLocal.getInstance(SlidingDrawerMainActivity.this).getAppInfoId() + "—" + currentModule.id + "_product_menu_data";
				CacheService.sDataCache.get(CommImageFetcher.Crc64Long(cacheKey), 0);
				if (param != null && CommImageFetcher.Crc64Long(cacheKey) != 0 && CacheService.sDataCache != null) {
		
					CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(cacheKey));
					CacheService.sDataCache.flush();
					Parcel parcel = Parcel.obtain();
					parcel.writeParcelable(param, 0);
					byte[] bytes = parcel.marshall();
					if (bytes != null && bytes.length > 0) {
						CacheService.sDataCache.put(CommImageFetcher.Crc64Long(cacheKey), bytes, 0);
						CacheService.sDataCache.flush();
					}
					parcel.recycle();
				}
			}
			
			
			
			@Override
			public void onError(String err) {				
				

			}
		}).execute(new ParamMap[] { params });
	}

	/**
	 * Decision table: a missing "result" key or a non-zero result starts EmptyActivity as a normal
	 * activity, with the server's "resultinfo" or a default text. A zero result with haveTree
	 * embeds the catalog; a zero result without it embeds the module's tab intent.
	 */
	@SuppressWarnings("unchecked")
	private void onLoadProductFinish(final cn.meltavo.mveker.vo.Module currentModule, ParamMap param) {
		
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}

		if (!param.containsKey("result")) {// 此应用没有产品目录0

			Intent emptyIt = new Intent(SlidingDrawerMainActivity.this, EmptyActivity.class);
			emptyIt.putExtra("moduleGroup", currentModuleGroup);
			if (param.containsKey("resultinfo")) {
				emptyIt.putExtra("emptyInfo", param.getString("resultinfo"));
			} else {
				emptyIt.putExtra("emptyInfo", res.getString(R.string.no_product_info));
			}
			startActivity(emptyIt);

		} else {
			int result = param.getInt("result");

			if (result != 0) {// 此应用没有产品目录1
				Intent emptyIt = new Intent(SlidingDrawerMainActivity.this, EmptyActivity.class);
				emptyIt.putExtra("moduleGroup", currentModuleGroup);
				if (param.containsKey("resultinfo")) {
					emptyIt.putExtra("emptyInfo", param.getString("resultinfo"));
				} else {
					emptyIt.putExtra("emptyInfo", res.getString(R.string.no_product_info));
				}
				startActivity(emptyIt);
			} else {// 是否加载分类产品目录0
				// Unboxing requires a "haveTree" entry whenever result is 0.
				boolean haveTree = (Boolean) param.get("haveTree");				
				if (haveTree) {
					ArrayList<Parcelable> treeInfoDataList = new ArrayList<Parcelable>();
					Object obj = param.get("treeInfo");
					// treeInfo may arrive as a Vector or as an ArrayList; both branches build the
					// same ProductMenu list and differ only in the collection type.
					if (obj != null && obj instanceof Vector) {
						Vector<ParamMap> treeInfoArr = (Vector<ParamMap>) param.get("treeInfo");
						if (treeInfoArr != null && treeInfoArr.size() != 0) {
							ProductMenu tmp;
							for (int i = 0; i < treeInfoArr.size(); i++) {
								tmp = new ProductMenu();
								ParamMap treeInfoPm = treeInfoArr.get(i);
								String name = treeInfoPm.getString("name");
								tmp.name = name;
								boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
								// A leaf node carries products, each parsed with
								// loadFromServerMapData; an inner node keeps its raw sub-tree maps
								// for the next directory level.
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
					}
					else {
						// Also reached when treeInfo is null: the cast yields null, the size check
						// skips the loop, and the catalog opens with an empty list.
						ArrayList<ParamMap> treeInfoArr = (ArrayList<ParamMap>)param.get("treeInfo");
						if (treeInfoArr != null && treeInfoArr.size() != 0) {
							ProductMenu tmp;
							for (int i = 0; i < treeInfoArr.size(); i++) {
								tmp = new ProductMenu();
								ParamMap treeInfoPm = treeInfoArr.get(i);
								String name = treeInfoPm.getString("name");
								tmp.name = name;
								boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
								if (isleaf) {// 叶子结点
									tmp.isleaf = 1;
	
									ArrayList<ParamMap> productInfo = (ArrayList<ParamMap>) treeInfoPm.get("productInfo");
									for (ParamMap paramMap : productInfo) {
										Product product = new Product();
										product.loadFromServerMapData(paramMap);
										tmp.productList.add(product);
									}
	
								} else { // 子结点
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
					// The built menu list is embedded together with the current group and module.
					Intent intent = new Intent(SlidingDrawerMainActivity.this, ProductCatalogMoreDirectoryActivity.class);
					intent.putExtra("moduleGroup", currentModuleGroup);
					intent.putExtra("module", currentModule);
					intent.putExtra("treeInfoDataList", treeInfoDataList);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
					container.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				} else {
					// A null tab intent leaves the container empty.
					Intent intent = CheckUtil.getTabIntent(SlidingDrawerMainActivity.this, currentModule);
					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
						container.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
					}
				}
			}
		}
	}

	/**
	 * 跳转activity
	 */
	private void intentTurn() {
		// Zero modules embed EmptyActivity, one module opens that module directly, and two or more
		// embed ContainerActivity with the whole list.
		if (currentModuleGroup.moduleList.size() == 0) {// 跳转空界面
			Intent intent = new Intent(SlidingDrawerMainActivity.this, EmptyActivity.class);
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			container.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		} else if (currentModuleGroup.moduleList.size() == 1) {// 跳转至单个界面
			cn.meltavo.mveker.vo.Module currentModule = currentModuleGroup.moduleList.get(0);
			// Type 3 is the type getAppInitData counts as a product module; it goes through
			// loadProductData instead of a direct tab intent.
			if (currentModule.moduletypeid == 3) {
			
				loadProductData(currentModule);
					
	
			} else {

				Intent intent = CheckUtil.getTabIntent(SlidingDrawerMainActivity.this, currentModule);
				// A null intent leaves the container empty after switchActivity cleared it.
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
					container.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
				}
			}
		} else {// 跳转至综合界面
			Intent intent = new Intent(SlidingDrawerMainActivity.this, ContainerActivity.class);
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.putExtra("moduleList", currentModuleGroup.moduleList);
			intent.putExtra("appInfo", appInfo);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			container.addView(subActivity.getDecorView(), ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		}

	}
	
	private void getAppInitData(long appId, long uteid) {
		// The group list is cached under a key hashed from the app id alone, unlike the per-module
		// product key.
		final long moduleGroupListKey = CommImageFetcher.Crc64Long("datakey_" + appId + "_module_group_list");

		final ParamMap params = new ParamMap();
		params.put("appid", appId);
		params.put("uteid", uteid);

		
		new CommAsyncTask(this, "getAppInitData", new CommAsyncTask.TaskFinishedListener() {

			@Override
			public void onFinished(ParamMap param) {

				try {
					ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();
					// groupcount from the map drives the loop; the stream's own leading count is
					// read and skipped.
					int groupcount = param.getInt("groupcount");

					byte[] groupdata = (byte[]) param.get("groupdata");
					LEDataInputStream is = new LEDataInputStream(new ByteArrayInputStream(groupdata));
					// 跳过数据头部的分组数量
					is.readInt();
					// 解析
					ModuleGroup mg;
					for (int i = 0; i < groupcount; i++) {
						mg = new ModuleGroup();
						// Each loadFromServerData call moves the shared stream forward, so groups
						// have to be read in order.
						mg.loadFromServerData(is);
						moduleGroupList.add(mg);

					}

					// The cache is rewritten only when at least one group was parsed.
					if (moduleGroupList.size() > 0) {
						if (moduleGroupListKey != 0 && CacheService.sDataCache != null) {
							CacheService.sDataCache.delete(moduleGroupListKey);
							CacheService.sDataCache.flush();
							Parcel parcel = Parcel.obtain();
							parcel.writeList(moduleGroupList);
							byte[] bytes = parcel.marshall();
							if (bytes != null && bytes.length > 0) {
								CacheService.sDataCache.put(moduleGroupListKey, bytes, 0);
								CacheService.sDataCache.flush();
							}
							parcel.recycle();
						}
					}

					// Scans every module of every group: type 4 sets haveFavor and type 3 sets
					// haveProduct, and both flags are stored in ShareDataLocal.
					boolean haveFavor = false;
					boolean haveProduct = false;
					if (moduleGroupList != null) {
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
								}
							}
						}
					}
					ShareDataLocal.getInstance(SlidingDrawerMainActivity.this).setHaveFavor(haveFavor);
					ShareDataLocal.getInstance(SlidingDrawerMainActivity.this).sethaveProduct(haveProduct);
					// Default modules are added before initModuleData refills the shared list, and
					// the refresh then redraws the grid and switches the view.
					moduleGroupList = CheckUtil.addDefaultModule(moduleGroupList, SlidingDrawerMainActivity.this);
					initModuleData(moduleGroupList, false);
					refreshModuleGroupView();
				} catch (Exception e) {

					Toast.makeText(SlidingDrawerMainActivity.this, res.getString(R.string.error_parse_data),
						Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onError(String err) {
				if (err != null && err.trim().length() != 0) {
					// 读取数据错误，显示错误信息
					Toast.makeText(SlidingDrawerMainActivity.this, err, Toast.LENGTH_SHORT).show();
				}

			}
		}).setDialogMessage(res.getString(R.string.loading_init_data)).execute(new ParamMap[] { params });

	}
	
	private void refreshModuleGroupView() {
		// The list assigned is the field object itself, which initModuleData has just refilled in
		// place.
		adapter.mList = moduleGroupList;
		adapter.notifyDataSetInvalidated();
		if (moduleGroupList != null && moduleGroupList.size() != 0) {
			// A user who was on the personal centre stays there and the last cell is highlighted;
			// otherwise the first group is shown and selected.
			if (currentModuleGroup != null && currentModuleGroup.id == -1) {
				switchActivity(currentModuleGroup);
				adapter.setSelectedPosition(moduleGroupList.size() - 1);
				adapter.notifyDataSetChanged();
			} else {
				switchActivity((ModuleGroup) moduleGroupList.get(0));
				adapter.setSelectedPosition(0);
				adapter.notifyDataSetChanged();
			}

		}
		
		// 重置高度
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {

				// Recomputes height from the stored rowHeight and adds the bottom padding; for
				// example a 40 px handle, rowHeight 100 and 6 groups (2 rows) give 40 + 200 +
				// padding + 1.
				int rowCount = (int) Math.ceil((double) moduleGroupList.size() / 4.0);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDrawer.getLayoutParams();				
				lp.height = handleHeight + rowHeight * rowCount + (int) getResources().getDimension(R.dimen.sliding_drawer_padding_bottom) + 1;// 1px的放大
				mDrawer.setLayoutParams(lp);

			}
		}, 600);
	}

	/**
	 * 初始化模组数据
	 * 
	 * @param list
	 * @param isFlingTab
	 */
	private void initModuleData(ArrayList<Parcelable> list, boolean isFlingTab) {
		// Both lists are cleared in place because the adapter holds the same objects.
		moduleGroupList.clear();
		tabMoreModuleGroupList.clear();
		if (isFlingTab) {
			// Five or fewer groups all go to the grid with no more entry.
			if (list.size() <= 5) {// 5个以下则不需要更多
				for (int i = 0; i < list.size(); i++) {

					moduleGroupList.add(list.get(i));
				}
				return;
			}

			// For more than five, the first four go to the grid and the rest to the overflow list,
			// then a synthetic group with id 0 is added; 7 groups give 4 cells plus more, with 3
			// in the overflow.
			for (int i = 0; i < list.size(); i++) {

				if (i < 4) {

					moduleGroupList.add(list.get(i));
				} else {

					tabMoreModuleGroupList.add(list.get(i));
				}
			}

			ModuleGroup groupMore = new ModuleGroup();
			groupMore.id = 0;
			groupMore.groupname = res.getString(R.string.comment_more_info);
			groupMore.iconUrl = "icon_more.png";
			moduleGroupList.add(groupMore);
			return;
		}

		// With isFlingTab false every group is copied to the grid and the overflow list stays
		// empty.
		for (int i = 0; i < list.size(); i++) {
			
			moduleGroupList.add(list.get(i));
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {

			case 1:
				// Request code 1 with isLoginOk closes the drawer and reloads the group data with
				// the stored user's uteid.
				boolean isLoginOk = data.getBooleanExtra("isLoginOk", false);
				if (isLoginOk) {
					if (mDrawer != null) {
						mDrawer.animateClose();
					}
					getAppInitData(appInfo.id, ShareDataLocal.getInstance(this).getUserInfo().uteid);
				}				
				break;

			}
		}

	}

	@Override
	public void onLoadedSubActivity(boolean isLoginBack) {
		
		if (isLoginBack) {// 返回刷新数据
			if (CheckUtil.loginAlertDialog != null) {
				CheckUtil.loginAlertDialog.dismiss();
			}
			if (mDrawer != null) {
				mDrawer.animateClose();
			}
			getAppInitData(appInfo.id, ShareDataLocal.getInstance(this).getUserInfo().uteid);
		} else {
			// 为登录界面发送点击事件
			mHandler.postDelayed(callbackRunnable, 1000);
		}

	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// 接收LEPreference消息Handler
		if (handler != null) {
			// Any preference change posts message 0 through handler, which handleMessage turns
			// into a grid redraw.
			handler.sendEmptyMessage(0);
		}

	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// A message 0 from handlerMsg is skipped, so the badge message posted by createItemView
		// does not rebuild the cells. Returning false lets the Handler's own handleMessage run as
		// well.
		if (msg.what == 0 && msg.getTarget() != handlerMsg) {
			adapter.notifyDataSetChanged();
		}
		return false;
	}
	
	/**
	 * 返回关闭
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back shows the exit dialog; the method returns false for every key.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			CheckUtil.exitDialog(this);
		}
		return false;
	}
	
	@Override
    public void onBackPressed() {
		// The exit dialog is shown here too.
		CheckUtil.exitDialog(this);
    }
	
	/**
	 * 多媒体底部视图适配器.
	 */
	static class SlidingDrawerGridViewAdapter extends BaseAdapter {

		/**
		 * Replaced by refreshModuleGroupView with the activity's moduleGroupList.
		 */
		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
		private Context mContext;
		/**
		 * 0 matches the first group shown by onCreate.
		 */
		private int selectedPosition = 0;

		public SlidingDrawerGridViewAdapter(Context context, ArrayList<Parcelable> list) {

			mContext = context;
			mList = list;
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

			// Item ids are positions, so they change when the list is refilled.
			return position;
		}

		public void setSelectedPosition(int position) {

			selectedPosition = position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ModuleGroup item = (ModuleGroup) mList.get(position);
			// A new cell is inflated on every call; convertView is not reused.
			View view = createItemView(mContext, item);

			// Only the selected cell gets the touch background chosen by setColorStyle; background
			// 0 clears it on the others.
			if (position == selectedPosition) {
				view.setBackgroundResource(idItemTouch);
			} else {
				view.setBackgroundResource(0);
			}

			return view;
		}

		/**
		 * 创建每个view内容
		 * 
		 * @param context
		 * @param moduleGroup
		 * @return
		 */
		private View createItemView(final Context context, final ModuleGroup moduleGroup) {

			LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.sliding_drwaer_main_item, null);
			final ImageView iv = (ImageView) layout.findViewById(R.id.sliding_drawer_module_image);
			TextView name = (TextView) layout.findViewById(R.id.sliding_drawer_module_name);

			// The trimmed group name is passed through getFitText with 12 as its limit.
			name.setText(CheckUtil.getFitText(moduleGroup.groupname.trim(), 12));
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
			// The icon is 0.625 of App.moduleIcon's size; a 96 px icon gives 60 px.
			lp.width = (int) (App.moduleIcon.getWidth() * 0.625);
			lp.height = (int) (App.moduleIcon.getHeight() * 0.625);
			iv.setLayoutParams(lp);
			srcUrl = moduleGroup.iconUrl;
			if (srcUrl != null && srcUrl.length() != 0) {

				// Every ".png" is removed before the resource lookup, so "icon_more.png" looks up
				// "icon_more".
				srcUrl = srcUrl.replace(".png", "");
				int id = CheckUtil.getModuleIconId(srcUrl, context);

				// Without a bundled drawable the image is fetched from its resource URI at the
				// cell size; a null bitmap falls back to icon_magazine.
				if (id <= 0) {

					CommImageFetcher.loadPngImageFromResUri(context, moduleGroup.iconUrl, lp.width, lp.height,
						new CommImageFetcher.OnImageFetchedListener() {

							@Override
							public void onImageFetched(String url, Bitmap bitmap) {
								if (bitmap != null) {
									iv.setImageBitmap(CheckUtil.createRGBImage1(bitmap));
								} else {
									iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
										CheckUtil.getModuleIconId("icon_magazine", context)));
								}

							}
						});

				} else {
					iv.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), id));
				}

			} else {
				// An empty or null icon name shows icon_magazine directly.
				iv.setImageResource(R.drawable.icon_magazine);
			}

			// 个人中心模块名称改变
			if (moduleGroup.id == -1) {
				// Renames the model object itself, so later reads of this group's name see the
				// personal centre text.
				moduleGroup.groupname = res.getString(R.string.personal_center);
			}

			if (moduleGroup.moduleList != null) {// 寻找消息模块
				for (int j = 0; j < moduleGroup.moduleList.size(); j++) {

					// A group holding a type-6 module points the static msgInfo at this cell's
					// badge view and posts message 0 through handlerMsg. handleMessage treats
					// message 0 as a grid refresh only when it comes from handler, so this post
					// does not rebuild the cells.
					if (moduleGroup.moduleList.get(j).moduletypeid == 6) {// 找到消息模块
						msgInfo = (TextView) layout.findViewById(R.id.tab_module_msg);
						if (handlerMsg != null) {
							handlerMsg.sendEmptyMessage(0);
						}

					}
				}
			}

			// The group is stored as the view's tag.
			layout.setTag(moduleGroup);
			return layout;
		}
	}
}
