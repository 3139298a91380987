/*
 * Hosts a themed screen with a left side bar listing module groups and embeds the chosen group's
 * screen as a sub-activity in a central container. onCreate reads the groups from the launching
 * intent, setColorStyle picks theme resources and inflates a top bar, and initTabView builds one
 * bar item per group whose click calls switchActivity. switchActivity routes by group id to the
 * login or settings, "more", verification or regular screens. A lone product module goes through
 * loadProductData, which shows cached parcel bytes first, refreshes over the network, and uses
 * productRequestSeq to drop responses that arrive after a newer switch. The side bar slides by
 * repeated 20-pixel scroll steps, and an unread-message badge is refreshed through this class's
 * Handler callback.
 */
package cn.meltavo.mveker;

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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.NavigationBar;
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

public class FlingVerticalMainActivity extends BaseActivityGroup implements View.OnClickListener, Handler.Callback {

	private LinearLayout container;
	private Button btnChangebarstate;

	private AppInfo appInfo;
	private Module megModule;
	private ModuleGroup currentModuleGroup;
	private ArrayList<Parcelable> tabMoreModuleGroupList = new ArrayList<Parcelable>();//更多面板的分组列表数据
	private ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();//底部条目列表数据
	private int toprid = 0;
	/**
	 * Top bar inflated by the latest setColorStyle call; it is removed from the root and replaced
	 * on every call.
	 */
	private View topbar = null;

	private String srcUrl = "";

	private NavigationBar nb;
	private Button btnPre, btnNext;
	private boolean needDownButton = false;
	private View topbarTurnpage;
	/**
	 * Incremented on every switchActivity; a network load captures the value at start, and a
	 * mismatch on finish marks the result as stale.
	 */
	private int productRequestSeq = 0;
	private Button btnDown;
	private LinearLayout layoutLeftBar;
	private View topbarWeb;

	/**
	 * Theme-dependent drawable ids, set in setColorStyle and reused when items are highlighted or
	 * the toggle button changes state.
	 */
	private int ridSlidingItemTouch;
	private int ridBtnFlingverticalvisible;
	private int ridBtnFlingverticalInvisible;
	//listen for scroll view position changed
	private NavigationBar.ScrollLocationListener slListener = new NavigationBar.ScrollLocationListener() {
		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			if (needDownButton) {
				// The content is at its end when the offset t equals the scrollable range; e.g.
				// content 900 and view 600 hide the button only at t == 300, not at any nearby
				// value.
				boolean isTail = (Math.abs(nb.getContentHeight() - nb.getMeasuredHeight()) == t);
				if(isTail){
					btnDown.setVisibility(View.INVISIBLE);
				}else{
					btnDown.setVisibility(View.VISIBLE);
				}
				
			}
		}

		@Override
		public void onLayoutFinished() {
			// Recomputed after each layout; the down button is shown only when the content is
			// taller than the visible bar, and is left as it is otherwise.
			needDownButton = (nb.getContentHeight() > nb.getMeasuredHeight());
			if (needDownButton) {
				btnDown.setVisibility(View.VISIBLE);
			}

		}
	};

	private LinearLayout layoutFlingMain;
	/**
	 * hiddenBar is the side bar's settled state, moving is true while a slide runs, maxMoveX is
	 * the full slide distance, and movedX is the current horizontal scroll of the main layout.
	 */
	private boolean hiddenBar = false;
	private boolean moving = false;
	/**
	 * Runs the slide steps and the delayed callback after a sub-activity loads; separate from
	 * handler, which serves the badge messages.
	 */
	protected Handler mHandler = new Handler();
	private int maxMoveX = 0;
	private int movedX;

	/**
	 * The only message code handleMessage acts on; receiving it re-reads the new-message count for
	 * the badge.
	 */
	private static final int HIDDEN_BAR = 0;
	private Handler handler;
	private TextView msgInfo;
	public ProgressBar loadingBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fling_vertical_main);

		// Reads the message module, app info, bar group list and "more" group list from the
		// launching intent's extras.
		Bundle bundle = getIntent().getExtras();
		megModule = (Module) bundle.getParcelable("msgModule");
		appInfo = (AppInfo) bundle.getParcelable("appInfo");
		moduleGroupList = bundle.getParcelableArrayList("moduleGroupList");
		tabMoreModuleGroupList = bundle.getParcelableArrayList("tabMoreModuleGroupList");

		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);

		// Created before initTabView, because building items that hold a type-6 module sends a
		// badge refresh through it.
		handler = new Handler(this);

		layoutLeftBar = (LinearLayout) findViewById(R.id.layout_left_bar);
		btnChangebarstate = (Button) findViewById(R.id.btn_changebarstate);

		// Must run after layoutLeftBar and btnChangebarstate are found, since it styles them, and
		// before nb is used below, since it is what assigns nb, btnDown and the top bar views.
		setColorStyle();

		nb.setScrollLocationListener(slListener);
		btnChangebarstate.setOnClickListener(this);

		container = (LinearLayout) findViewById(R.id.main_fling_container);

		// Fixes the container's width to the screen width in pixels instead of leaving its size to
		// the XML layout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(App.getMetrics(this).widthPixels, LinearLayout.LayoutParams.FILL_PARENT);
		container.setLayoutParams(params);
		container.requestLayout();

		initTabView();

		//设置初始化Activity
		int moduleTag = getIntent().getIntExtra("key_launch_module_tag", 0);
		// Tag 6 opens the message screen for a result with request code 6; the first group below
		// is still switched in beneath it.
		if (moduleTag == 6) {//消息
			if (megModule != null) {
				Intent it = new Intent(this, MessageActivity.class);
				it.putExtra("tabModule", megModule);
				startActivityForResult(it, 6);
			}
		}
		// Shows the first group's screen by default when the list is not empty.
		if (moduleGroupList != null && moduleGroupList.size() != 0) {
			switchActivity((ModuleGroup) moduleGroupList.get(0));
		}

	}

	@Override
	public void setColorStyle() {
		FrameLayout layoutRoot = (FrameLayout) findViewById(R.id.layout_root);//新添加的topbar所依附的父节点
		// Drops the previous top bar so repeated theme changes don't stack several bars in the
		// root.
		if (topbar != null) {
			layoutRoot.removeView(topbar);
			topbar = null;
		}
		int leftbarbgrid;//滑动列表背景资源id
		// colorStyle comes from the base class; 2, 3 and 4 select the green, orange and red
		// resource sets, and any other value the default set.
		switch (colorStyle) {
		case 2:
			toprid = R.layout.topbar_fling_vertical_green;
			leftbarbgrid = R.color.left_bar_bg_green;
			ridSlidingItemTouch = R.drawable.sliding_drawer_item_touch_green;
			ridBtnFlingverticalvisible = R.drawable.btn_flingvertical_visible_green;
			ridBtnFlingverticalInvisible = R.drawable.btn_flingvertical_invisible_green;
			break;
		case 3:
			toprid = R.layout.topbar_fling_vertical_orange;
			leftbarbgrid = R.color.left_bar_bg_orange;
			ridSlidingItemTouch = R.drawable.sliding_drawer_item_touch_orange;
			ridBtnFlingverticalvisible = R.drawable.btn_flingvertical_visible_orange;
			ridBtnFlingverticalInvisible = R.drawable.btn_flingvertical_invisible_orange;
			break;
		case 4:
			toprid = R.layout.topbar_fling_vertical_red;
			leftbarbgrid = R.color.left_bar_bg_red;
			ridSlidingItemTouch = R.drawable.sliding_drawer_item_touch_red;
			ridBtnFlingverticalvisible = R.drawable.btn_flingvertical_visible_red;
			ridBtnFlingverticalInvisible = R.drawable.btn_flingvertical_invisible_red;
			break;
		default:
			toprid = R.layout.topbar_fling_vertical_default;
			leftbarbgrid = R.color.left_bar_bg_default;
			ridSlidingItemTouch = R.drawable.sliding_drawer_item_touch_default;
			ridBtnFlingverticalvisible = R.drawable.btn_flingvertical_visible;
			ridBtnFlingverticalInvisible = R.drawable.btn_flingvertical_invisible;
			break;
		}
		layoutLeftBar.setBackgroundResource(leftbarbgrid);

		// Inflated without a parent and added to the root last, so it is drawn above the root's
		// earlier children.
		topbar = LayoutInflater.from(this).inflate(toprid, null);
		// btnDown and nb come from the activity layout, while topbarWeb and topbarTurnpage are
		// looked up inside the newly inflated bar so they belong to the current theme.
		btnDown = (Button) findViewById(R.id.btn_flingv_down);

		nb = (NavigationBar) findViewById(R.id.bar_navigation);

		topbarWeb = topbar.findViewById(R.id.topbar_web);
		topbarTurnpage = topbar.findViewById(R.id.magazine_top_bar);//含左右翻页的头布局
		layoutFlingMain = (LinearLayout) findViewById(R.id.layout_fling_main);
		//左右翻页控制
		btnPre = (Button) topbarTurnpage.findViewById(R.id.btn_pre_page);
		btnNext = (Button) topbarTurnpage.findViewById(R.id.btn_next_page);

		//列表标签当前选中效果
		View v = nb.getContentChildAt(curSelectedItem);
		// Reapplies the themed highlight to the selected item; the null check covers a bar that
		// has no item at that index yet, as on the first call from onCreate before initTabView.
		if (v != null) {
			View layout = nb.getContentChildAt(curSelectedItem).findViewById(R.id.layout_flingvertical_mainitem);
			layout.setBackgroundResource(ridSlidingItemTouch);
		}

		//左侧可见/不可见(侧边栏状态)
		if (hiddenBar) {
			// Picks the toggle drawable from hiddenBar so the button keeps its state across theme
			// changes.
			btnChangebarstate.setBackgroundResource(ridBtnFlingverticalvisible);
		} else {
			btnChangebarstate.setBackgroundResource(ridBtnFlingverticalInvisible);
		}
		layoutRoot.addView(topbar);
	}

	//初始化标签页
	private void initTabView() {//底部列表
		// Clears previous items so a rebuild does not duplicate them.
		nb.contentLine.removeAllViews();
		for (int i = 0; i < moduleGroupList.size(); i++) {
			ModuleGroup moduleGroup = (ModuleGroup) moduleGroupList.get(i);
			LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.fling_vertical_main_item, null);
			// Group id -1 is the personal-center group; its name is replaced with the localized
			// string.
			if (moduleGroup.id == -1L) {
				moduleGroup.groupname = res.getString(R.string.personal_center);//我的中心
			}
			if (moduleGroup.moduleList != null) {
				for (int j = 0; j < moduleGroup.moduleList.size(); j++) {
					Module tmp = moduleGroup.moduleList.get(j);
					// Type 6 marks the message module; this item's message TextView becomes the
					// badge target, and if several groups hold one, the last built wins.
					if (tmp.moduletypeid == 6) {
						msgInfo = (TextView) layout.findViewById(R.id.tab_module_msg);
						//更新消息数目
						if (handler != null) {
							handler.sendEmptyMessage(HIDDEN_BAR);
						}
					}
				}
			}
			// With more than four groups every item gets weight 1, so the bar's space is shared
			// between them.
			if (moduleGroupList.size() > 4) {//超过四个设置权重自动分配 
				LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				layout.setLayoutParams(layoutparam);
			}
			final ImageView iv = (ImageView) layout.findViewById(R.id.tab_block_icon);
			TextView name = (TextView) layout.findViewById(R.id.tab_block_name);
			// The trimmed group name is shortened by CheckUtil.getFitText against a limit of 12.
			name.setText(CheckUtil.getFitText(moduleGroup.groupname.trim(), 12));

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
			// Icons are 0.625 of App.moduleIcon's size, truncated to int; e.g. 72x72 gives 45x45.
			lp.width = (int) (App.moduleIcon.getWidth() * 0.625);
			lp.height = (int) (App.moduleIcon.getHeight() * 0.625);
			iv.setLayoutParams(lp);
			// srcUrl is a field reused here as scratch; it only holds the last item's value after
			// the loop.
			srcUrl = moduleGroup.iconUrl;
			// No icon URL means the bundled default icon.
			if (srcUrl == null || srcUrl.length() == 0) {
				iv.setImageResource(R.drawable.icon_magazine);
			} else {//接口返回，如果是自带图标则去掉.png后缀
				// Strips ".png" to try the value as a bundled icon name; an id of 0 or less means
				// no such resource, so the full URL is fetched at the icon's size, falling back to
				// the default icon if no bitmap comes back.
				srcUrl = srcUrl.replace(".png", "");
				int id = CheckUtil.getModuleIconId(srcUrl, this);
				if (id <= 0) {
					CommImageFetcher.loadPngImageFromResUri(this, moduleGroup.iconUrl, lp.width, lp.height, new CommImageFetcher.OnImageFetchedListener() {
						@Override
						public void onImageFetched(String imgURI, Bitmap bmp) {
							if (bmp != null) {
								Bitmap rgbBmp = CheckUtil.createRGBImage1(bmp);
								iv.setImageBitmap(rgbBmp);
							} else {
								Bitmap bmpTmp = BitmapFactory.decodeResource(getResources(), CheckUtil.getModuleIconId("icon_magazine", FlingVerticalMainActivity.this));
								iv.setImageBitmap(bmpTmp);
							}

						}
					});
				} else {
					Bitmap bmpTmp = BitmapFactory.decodeResource(getResources(), id);
					iv.setImageBitmap(bmpTmp);
				}
			}

			// The tag carries the group so tabItemOnClickListener can recover it from the clicked
			// view.
			layout.setTag(moduleGroup);
			layout.setOnClickListener(tabItemOnClickListener);
			nb.addChildView(layout, i);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Only the side bar toggle button is handled here.
		case R.id.btn_changebarstate:
			changeNavBar();
			break;
		}
	}

	public void changeNavBar() {
		// The moving flag ignores taps while a slide is running, so only one step chain ever runs.
		if (!moving) {
			moving = true;
			changeNavBarState();
		}
	}

	/**
	 * Drives the slide: while moving is true it posts one leftBarRunnable step, and each step
	 * calls back here. When a step clears moving, this call flips the toggle drawable and
	 * hiddenBar instead, ending the chain.
	 */
	private void changeNavBarState() {
		isFirstLoad = false;
		// Measured on the first toggle, after layout has given the bar a width; e.g. a 200-pixel
		// bar gives 202.
		if (maxMoveX == 0) {
			maxMoveX = layoutLeftBar.getMeasuredWidth() + 2;//留有些余地
		}
		if (moving) {
			mHandler.post(leftBarRunnable);
		} else {
			if (hiddenBar) {
				btnChangebarstate.setBackgroundResource(ridBtnFlingverticalInvisible);
			} else {
				btnChangebarstate.setBackgroundResource(ridBtnFlingverticalvisible);
			}
			hiddenBar = !hiddenBar;
		}
	}

	public boolean isFirstLoad = true;

	/**
	 * Each run moves 20 pixels toward 0 when hidden or toward maxMoveX when shown, clamping at the
	 * end; with maxMoveX 202 a hide takes 11 steps (20 ... 200, then 202).
	 */
	private Runnable leftBarRunnable = new Runnable() {
		@Override
		public void run() {
			if (hiddenBar) {
				movedX -= 20;
				if (movedX <= 0) {
					movedX = 0;
					moving = false;
				}
			} else {
				movedX += 20;
				if (movedX >= maxMoveX) {
					movedX = maxMoveX;
					moving = false;
				}
			}
			// Scrolling the main layout right by movedX pushes the side bar out of view; 0 brings
			// it back.
			layoutFlingMain.scrollTo(movedX, 0);
			changeNavBarState();
		}
	};
	/**
	 * Index of the highlighted bar item; setColorStyle re-highlights it, and switchLeftItem
	 * updates it.
	 */
	private int curSelectedItem = 0;

	private View.OnClickListener tabItemOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ModuleGroup item = (ModuleGroup) v.getTag();
			switchActivity(item);
		}
	};

	//模块切换
	private void switchActivity(ModuleGroup mg) {
		((TextView) topbarTurnpage.findViewById(R.id.magazine_top_title)).setText(mg.groupname);
		// Records the group, empties the container and bumps the request sequence so a pending
		// product load for the previous group is ignored.
		currentModuleGroup = mg;
		container.removeAllViews();
		productRequestSeq++;
		Intent intent;
		// Group -1 shows login when no user is stored, otherwise a settings screen given a built
		// module with id and type -1, which is also appended to the group's module list.
		if (mg.id == -1L) {
			User user = ShareDataLocal.getInstance(this).getUserInfo();
			if (user == null) {//没有登录
				intent = new Intent(this, UserLoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Every embedded screen is started under the one id "subActivity" with CLEAR_TOP,
				// and its decor view fills the just-cleared container.
				Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				container.addView(subActivity.getDecorView(), params);
			} else {
				Module set = new Module();
				set.id = -1L;
				set.moduletypeid = -1;
				set.name = res.getString(R.string.personal_center);//我的中心
				set.moduleTypeName = res.getString(R.string.personal_center);//我的中心
				currentModuleGroup.moduleList.add(set);
				((TextView) topbarTurnpage.findViewById(R.id.magazine_top_title)).setText(mg.groupname);
				intent = new Intent(this, SetActivity.class);
				intent.putExtra("tabModule", set);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				container.addView(subActivity.getDecorView(), params);
			}
		} else if (mg.id == 0L) {
			if (topbarWeb != null) {
				TextView title = (TextView) topbarWeb.findViewById(R.id.web_view_title);
				title.setText(res.getString(R.string.comment_more_info));//更多
			}
			intent = new Intent(this, ModuleGroupMoreActivity.class);
			intent.putExtra("tabMoreModuleGroupList", tabMoreModuleGroupList);
			intent.putExtra("appInfo", appInfo);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			container.addView(subActivity.getDecorView(), params);
		} else if (mg.id == -9L) {//验证码
			Module verifyModule = new Module();
			verifyModule.id = -9L;
			verifyModule.moduletypeid = -9;
			verifyModule.name = res.getString(R.string.verification);//验证码
			verifyModule.moduleTypeName = res.getString(R.string.verification);//验证码
			currentModuleGroup.moduleList.add(verifyModule);
			((TextView) topbarTurnpage.findViewById(R.id.magazine_top_title)).setText(mg.groupname);
			intent = new Intent(this, VerificationActivity.class);//验证码
			intent.putExtra("tabModule", verifyModule);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			container.addView(subActivity.getDecorView(), params);
		} else {
			// Any other id is a regular group, handled by module count in intentTurn.
			intentTurn();
		}
	}

	/**
	 * Cache key is "datakey_", the stored app info id, an em dash, the module id and a fixed
	 * suffix, hashed with Crc64Long.
	 */
	private void loadProductData(final Module currentModule) {
		ParamMap pmData = new ParamMap();
		pmData.put("moduleid", currentModule.id);
		String dataKey = "datakey_" + ShareDataLocal.getInstance(this).getAppInfoId() + "\u2014" + currentModule.id + "_product_menu_data";
		//先取缓存
		byte[] dBytes = CacheService.sDataCache.get(CommImageFetcher.Crc64Long(dataKey), 0);
		// Cache hit: the bytes are unmarshalled into a Parcel, rewound, read back as a ParamMap
		// and rendered at once, and a background request then only refreshes the cache for the
		// next visit.
		if (dBytes != null) {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(dBytes, 0, dBytes.length);
			parcel.setDataPosition(0);
			ParamMap param = parcel.readParcelable(getClassLoader());
			parcel.recycle();
			onLoadProductFinish(currentModule, param);
			//后线程刷数据，替换缓存
			loadProductDataBack(currentModule);
		} else {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			// Captured for this request, so the finish handler can tell whether the user switched
			// groups meanwhile.
			final int requestSeq = productRequestSeq;
			new CommAsyncTask(this, "getProductByModuleidNew", new CommAsyncTask.TaskFinishedListener() {
				@Override
				public void onFinished(ParamMap param) {
					String dataKey = "datakey_" + ShareDataLocal.getInstance(FlingVerticalMainActivity.this).getAppInfoId() + "\u2014" + currentModule.id + "_product_menu_data";

					CacheService.sDataCache.get(CommImageFetcher.Crc64Long(dataKey), 0);
					// The response is cached even when stale; the old entry is deleted and
					// flushed, then the new parcel bytes are stored and flushed, provided
					// marshalling produced any bytes.
					if (param != null && CommImageFetcher.Crc64Long(dataKey) != 0 && CacheService.sDataCache != null) {
						//先删除旧数据
						CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(dataKey));
						CacheService.sDataCache.flush();
						//将参数序列化为字节流，并存入缓存中
						Parcel parcel = Parcel.obtain();
						parcel.writeParcelable(param, 0);
						byte[] data = parcel.marshall();
						if (data != null && data.length > 0) {
							CacheService.sDataCache.put(CommImageFetcher.Crc64Long(dataKey), data, 0);
							CacheService.sDataCache.flush();
						}
						parcel.recycle();
					}
					// Stale response: only the loading bar is hidden, and the current group's
					// screen is left alone.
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
					// Errors hide the loading bar and show a toast only for a non-blank message;
					// no sequence check is made here.
					if (loadingBar != null) {
						loadingBar.setVisibility(View.GONE);
					}
					if (err != null && err.trim().length() != 0) {
						Toast.makeText(FlingVerticalMainActivity.this, err, Toast.LENGTH_SHORT).show();
					}
				}
			}).execute(pmData);
		}
	}

	/**
	 * Same request and cache write as the miss path of loadProductData, without touching the UI;
	 * errors are ignored.
	 */
	private void loadProductDataBack(final Module currentModule) {
		ParamMap pmData = new ParamMap();
		pmData.put("moduleid", currentModule.id);
		new CommAsyncTask(this, "getProductByModuleidNew", new CommAsyncTask.TaskFinishedListener() {
			@Override
			public void onFinished(ParamMap param) {
				String dataKey = "datakey_" + ShareDataLocal.getInstance(FlingVerticalMainActivity.this).getAppInfoId() + "\u2014" + currentModule.id + "_product_menu_data";
				CacheService.sDataCache.get(CommImageFetcher.Crc64Long(dataKey), 0);
				if (param != null && CommImageFetcher.Crc64Long(dataKey) != 0 && CacheService.sDataCache != null) {
					//先删除旧数据
					CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(dataKey));
					CacheService.sDataCache.flush();
					//将参数序列化为字节流，并存入缓存中
					Parcel parcel = Parcel.obtain();
					parcel.writeParcelable(param, 0);
					byte[] data = parcel.marshall();
					if (data != null && data.length > 0) {
						CacheService.sDataCache.put(CommImageFetcher.Crc64Long(dataKey), data, 0);
						CacheService.sDataCache.flush();
					}
					parcel.recycle();
				}
			}

			@Override
			public void onError(String err) {
			}
		}).execute(pmData);
	}

	/**
	 * A missing or non-zero "result" starts the empty screen as a normal activity, not an embedded
	 * one, with "resultinfo" or a default text. On result 0, "haveTree" and each entry's "isleaf"
	 * are unboxed as Boolean.
	 */
	private void onLoadProductFinish(final Module currentModule, ParamMap param) {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		if (!param.containsKey("result")) {
			Intent emptyIt = new Intent(this, EmptyActivity.class);
			emptyIt.putExtra("moduleGroup", currentModuleGroup);
			if (param.containsKey("resultinfo")) {
				emptyIt.putExtra("emptyInfo", param.getString("resultinfo"));
			} else {
				emptyIt.putExtra("emptyInfo", res.getString(R.string.no_product_info));//没有商品信息
			}
			startActivity(emptyIt);
		} else {
			int result = param.getInt("result");
			if (result != 0) {
				Intent emptyIt = new Intent(this, EmptyActivity.class);
				emptyIt.putExtra("moduleGroup", currentModuleGroup);
				if (param.containsKey("resultinfo")) {
					emptyIt.putExtra("emptyInfo", param.getString("resultinfo"));
				} else {
					emptyIt.putExtra("emptyInfo", res.getString(R.string.no_product_info));//没有商品信息
				}
				startActivity(emptyIt);
			} else {
				boolean haveTree = (Boolean) param.get("haveTree");
				//当haveTree是true时判定是目录
				if (haveTree) {
					// Builds one ProductMenu per tree entry: leaves get isleaf 1 and Products
					// parsed from "productInfo", other entries get isleaf 0 and keep their
					// "subTree" maps as they are.
					ArrayList<Parcelable> treeInfoDataList = new ArrayList<Parcelable>();
					Object treeInfo = param.get("treeInfo");
					// treeInfo is accepted as either a Vector or an ArrayList, with the same
					// handling for each entry.
					if (treeInfo != null && treeInfo instanceof Vector) {
						Vector<ParamMap> treeInfoArr = (Vector<ParamMap>) param.get("treeInfo");
						if (treeInfoArr != null && treeInfoArr.size() != 0) {
							for (int i = 0; i < treeInfoArr.size(); i++) {
								ProductMenu tmp = new ProductMenu();
								ParamMap treeInfoPm = treeInfoArr.get(i);
								String name = treeInfoPm.getString("name");
								tmp.name = name;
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
					} else {
						ArrayList<ParamMap> treeInfoArr = (ArrayList<ParamMap>) param.get("treeInfo");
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

					// The catalog directory screen gets the group, the module and the built menu
					// list.
					Intent intent = new Intent(this, ProductCatalogMoreDirectoryActivity.class);
					intent.putExtra("moduleGroup", currentModuleGroup);
					intent.putExtra("module", currentModule);
					intent.putExtra("treeInfoDataList", treeInfoDataList);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
					container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				} else {
					// Without a tree, the module's own screen is embedded; a null intent from
					// CheckUtil.getTabIntent leaves the container empty.
					Intent intent = CheckUtil.getTabIntent(this, currentModule);
					if (intent != null) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
						container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					}
				}

			}
		}
	}

	private void intentTurn() {
		Intent intent = null;
		// An empty group embeds the empty screen.
		if (currentModuleGroup.moduleList.size() == 0) {
			intent = new Intent(this, EmptyActivity.class);
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		} else if (currentModuleGroup.moduleList.size() == 1) {//商品模块单独处理
			Module currentModule = currentModuleGroup.moduleList.get(0);
			// A single module of type 3 is loaded as product data; any other single module goes
			// straight to its tab intent.
			if (currentModule.moduletypeid == 3) {
				//parent intent for product catalog
				loadProductData(currentModule);
			} else {
				intent = CheckUtil.getTabIntent(this, currentModule);
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
					container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
			}
		} else {
			// Several modules are embedded together in the container screen, which gets the group,
			// its module list and the app info.
			intent = new Intent(this, ContainerActivity.class);
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.putExtra("moduleList", currentModuleGroup.moduleList);
			intent.putExtra("appInfo", appInfo);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
			container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	private void switchLeftItem(Intent intent) {
		// Hides the list button, embeds the given screen, then highlights the bar item whose group
		// id matches the current group, records its index and clears the highlight on all others.
		findViewById(R.id.btn_list).setVisibility(View.GONE);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window subActivity = getLocalActivityManager().startActivity("subActivity", intent);
		container.addView(subActivity.getDecorView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		for (int i = 0; i < nb.getContentChildCount(); i++) {
			View view = nb.getContentChildAt(i);//获取第i个子view
			View layout = view.findViewById(R.id.layout_flingvertical_mainitem);
			ModuleGroup item = (ModuleGroup) view.getTag();
			if (currentModuleGroup != null && item.id == currentModuleGroup.id) {
				layout.setBackgroundResource(ridSlidingItemTouch);
				curSelectedItem = i;
			} else {
				layout.setBackgroundResource(R.drawable.none);
			}
		}
	}

	/**
	 * Tag 1 shows the page bar with its arrows, tag 2 shows it without them, and both hide the web
	 * bar; other tags change nothing.
	 */
	private void updateTopBar(int tag) {
		switch (tag) {
		case 1:
			topbarTurnpage.setVisibility(View.VISIBLE);
			btnPre.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
			topbarWeb.setVisibility(View.GONE);
			break;

		case 2:
			topbarTurnpage.setVisibility(View.VISIBLE);
			btnPre.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			topbarWeb.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are forwarded to the current embedded activity, to the first of
		// the three types checked in this order that matches; others are dropped.
		if (resultCode == RESULT_OK) {
			if (getCurrentActivity() instanceof BaiduMapActivity) {//回传定位数据
				BaiduMapActivity act = (BaiduMapActivity) getCurrentActivity();
				act.handleActivityResult(requestCode, resultCode, data);
			} else if (getCurrentActivity() instanceof BaseActivity) {
				BaseActivity act = (BaseActivity) getCurrentActivity();
				act.handleActivityResult(requestCode, resultCode, data);
			} else if (getCurrentActivity() instanceof ContainerActivity) {
				ContainerActivity act = (ContainerActivity) getCurrentActivity();
				act.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onLoadedSubActivity(boolean ifLoginBack) {
		// Returning from login dismisses the shared login dialog; any other load toggles the side
		// bar one second later, which changeNavBar ignores if a slide is running.
		if (ifLoginBack) {
			if (CheckUtil.loginAlertDialog != null) {
				CheckUtil.loginAlertDialog.dismiss();
			}
		} else {
			mHandler.postDelayed(callbackRunnable, 1000);
		}
	}

	private Runnable callbackRunnable = new Runnable() {
		public void run() {
			changeNavBar();
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		//更新消息数目
		if (handler != null) {
			handler.sendEmptyMessage(HIDDEN_BAR);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == HIDDEN_BAR) {
			if (msgInfo != null) {
				// A count above zero is shown as text on the badge; zero or less hides it.
				int newMsgCount = ShareDataLocal.getInstance(this).getNewMessageCount();
				if (newMsgCount > 0) {
					msgInfo.setText(newMsgCount + "");
					msgInfo.setVisibility(View.VISIBLE);
				} else {
					msgInfo.setVisibility(View.GONE);
				}
			}
		}
		// Returning false lets the Handler's own handleMessage run after this callback.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key shows the exit dialog on its down event; super is not called, and false is
		// returned for every key.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			CheckUtil.exitDialog(this);
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back shows the exit dialog instead of finishing the activity.
		CheckUtil.exitDialog(this);
	}

}
