/*
 * Shows the module groups passed in by the launching Intent as a grid and opens a screen for the
 * tapped group. The screen depends on how many modules the group holds and on their type. Product
 * modules (type id 3) go through loadProductData. It uses a marshalled ParamMap cached in
 * sDataCache and refreshes it in the background through loadProductDataBack, or fetches and caches
 * it on a miss. Both paths end in onLoadProductFinish, which opens EmptyActivity, the catalog tree
 * screen or the CheckUtil tab screen. The adapter and the activity share the static handler and
 * msgInfo: binding a group that holds a type-6 module stores that cell's badge and posts message
 * 0, and handleMessage fills the badge.
 */
package cn.meltavo.mveker;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.AppInfo;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.mveker.vo.ProductMenu;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Vector;

public class GridMainActivity extends BaseActivityGroup implements
		Handler.Callback {

	private AppInfo appInfo;
	private GridView gridView;
	private GridViewAdapter adapter;

	private Module megModule;
	private ModuleGroup currentModuleGroup;

	public ProgressBar loadingBar;
	private int imgW;
	private int screenHeight;
	private int blockBgWidth;

	/**
	 * Replaced in onCreate by the list carried in the launching Intent's extras.
	 */
	private ArrayList<Parcelable> tabMoreModuleGroupList = new ArrayList<Parcelable>();// 更多模块板块组
	/**
	 * Replaced in onCreate by the Intent's list; that same list object backs the adapter, so every
	 * entry must be a ModuleGroup.
	 */
	private ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();
	private int pageSize = 8;
	private int curPosition = 0;

	/**
	 * Static so the static adapter class can post to it; onCreate recreates it with this activity
	 * as its callback.
	 */
	private static Handler handler;
	/**
	 * Badge view of the most recently bound cell whose group holds a type-6 module; handleMessage
	 * writes the unread count into it.
	 */
	private static TextView msgInfo;
	/**
	 * Scratch value for the icon name currently being bound in getView.
	 */
	private static String srcUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.grid_main);

		// The launching Intent must carry extras; if the bundle is null, the getParcelable call
		// below throws.
		Bundle bundle = getIntent().getExtras();
		megModule = (Module) bundle.getParcelable("msgModule");
		appInfo = (AppInfo) bundle.getParcelable("appInfo");
		moduleGroupList = bundle.getParcelableArrayList("moduleGroupList");
		tabMoreModuleGroupList = bundle
				.getParcelableArrayList("tabMoreModuleGroupList");

		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);

		// Created before the adapter is attached, because getView may post to it while the grid
		// binds.
		handler = new Handler(this);

		gridView = (GridView) findViewById(R.id.main_grid_view);
		adapter = new GridViewAdapter(this, moduleGroupList);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Safe cast because the adapter's list holds only ModuleGroup items.
				currentModuleGroup = (ModuleGroup) parent
						.getItemAtPosition(position);
				intentTurn();
			}
		});

		// Launch tag 6 with a message module opens MessageActivity at once with request code 6,
		// which onActivityResult's switch sends to its default branch.
		int index = getIntent().getIntExtra("key_launch_module_tag", 0);
		if (index == 6 && megModule != null) {
			Intent it = new Intent(GridMainActivity.this,
					MessageActivity.class);
			it.putExtra("tabModule", megModule);
			startActivityForResult(it, 6);
		}
	}

	@Override
	public void setColorStyle() {
	}

	/**
	 * The cache key joins the app info id and the module id, and Crc64Long hashes it into the long
	 * key of sDataCache, whose entries are marshalled Parcels holding one ParamMap.
	 */
	private void loadProductData(final Module currentModule) {
		ParamMap params = new ParamMap();
		params.put("moduleid", currentModule.id);
		String cacheKey = "datakey_"
				+ ShareDataLocal.getInstance(this).getAppInfoId() + "—"
				+ currentModule.id + "_product_menu_data";
		byte[] contactsData = cn.meltavo.wall.cache.CacheService.sDataCache
				.get(CommImageFetcher.Crc64Long(cacheKey), 0);
		// On a cache hit the cached data is routed at once, and loadProductDataBack then refetches
		// to refresh the entry, so fresh data shows only on a later tap.
		if (contactsData != null) {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(contactsData, 0, contactsData.length);
			parcel.setDataPosition(0);
			ParamMap param = (ParamMap) parcel
					.readParcelable(getClassLoader());
			parcel.recycle();
			onLoadProductFinish(currentModule, param);
			loadProductDataBack(currentModule);
		} else {
			// On a miss the spinner shows until onLoadProductFinish or onError hides it.
			if (loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			new CommAsyncTask(GridMainActivity.this, "getProductByModuleidNew",
					new CommAsyncTask.TaskFinishedListener() {
						@Override
						public void onFinished(ParamMap param) {
							String cacheKey = "datakey_"
									+ ShareDataLocal.getInstance(
											GridMainActivity.this)
											.getAppInfoId() + "—"
									+ currentModule.id + "_product_menu_data";
							cn.meltavo.wall.cache.CacheService.sDataCache
									.get(CommImageFetcher
											.Crc64Long(cacheKey), 0);

							// A response is cached only when it is non-null, the key hash is
							// nonzero and the cache exists; the old entry is deleted and flushed
							// before the new bytes are put and flushed.
							if (param != null
									&& CommImageFetcher.Crc64Long(cacheKey) != 0
									&& cn.meltavo.wall.cache.CacheService.sDataCache != null) {
								cn.meltavo.wall.cache.CacheService.sDataCache
										.delete(CommImageFetcher
												.Crc64Long(cacheKey));
								cn.meltavo.wall.cache.CacheService.sDataCache
										.flush();
								Parcel parcel = Parcel.obtain();
								parcel.writeParcelable(param, 0);
								byte[] bytes = parcel.marshall();
								if (bytes != null && bytes.length > 0) {
									cn.meltavo.wall.cache.CacheService.sDataCache
											.put(CommImageFetcher
													.Crc64Long(cacheKey),
													bytes, 0);
									cn.meltavo.wall.cache.CacheService.sDataCache
											.flush();
								}
								parcel.recycle();
							}
							onLoadProductFinish(currentModule, param);
						}

						@Override
						public void onError(String err) {
							if (loadingBar != null) {
								loadingBar.setVisibility(View.GONE);
							}
							if (err != null && err.trim().length() != 0) {
								Toast.makeText(GridMainActivity.this, err,
										Toast.LENGTH_SHORT).show();
							}
						}
					}).execute(new ParamMap[] { params });
		}
	}

	/**
	 * Sends the same request as loadProductData and rewrites the same cache entry, but never
	 * touches the UI; errors are silently dropped.
	 */
	private void loadProductDataBack(final Module currentModule) {
		ParamMap params = new ParamMap();
		params.put("moduleid", currentModule.id);
		new CommAsyncTask(GridMainActivity.this, "getProductByModuleidNew",
				new CommAsyncTask.TaskFinishedListener() {
					@Override
					public void onFinished(ParamMap param) {
						String cacheKey = "datakey_"
								+ ShareDataLocal.getInstance(
										GridMainActivity.this).getAppInfoId()
								+ "—" + currentModule.id
								+ "_product_menu_data";
						cn.meltavo.wall.cache.CacheService.sDataCache
								.get(CommImageFetcher.Crc64Long(cacheKey), 0);

						if (param != null
								&& CommImageFetcher.Crc64Long(cacheKey) != 0
								&& cn.meltavo.wall.cache.CacheService.sDataCache != null) {
							cn.meltavo.wall.cache.CacheService.sDataCache
									.delete(CommImageFetcher
											.Crc64Long(cacheKey));
							cn.meltavo.wall.cache.CacheService.sDataCache
									.flush();
							Parcel parcel = Parcel.obtain();
							parcel.writeParcelable(param, 0);
							byte[] bytes = parcel.marshall();
							if (bytes != null && bytes.length > 0) {
								cn.meltavo.wall.cache.CacheService.sDataCache
										.put(CommImageFetcher
												.Crc64Long(cacheKey), bytes, 0);
								cn.meltavo.wall.cache.CacheService.sDataCache
										.flush();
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
	 * Routes the server reply. With no "result" key or a nonzero result, EmptyActivity opens with
	 * "resultinfo" or the default no-product text. With result 0, "haveTree" chooses between the
	 * catalog tree screen and the module's own tab screen.
	 */
	private void onLoadProductFinish(final Module currentModule,
			ParamMap param) {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		if (!param.containsKey("result")) {
			Intent emptyIt = new Intent(GridMainActivity.this,
					EmptyActivity.class);
			emptyIt.putExtra("moduleGroup", currentModuleGroup);
			if (param.containsKey("resultinfo")) {
				emptyIt.putExtra("emptyInfo", param.getString("resultinfo"));
			} else {
				emptyIt.putExtra("emptyInfo",
						res.getString(R.string.no_product_info));
			}
			startActivity(emptyIt);
			return;
		}

		int result = param.getInt("result");
		if (result != 0) { // failed
			Intent emptyIt = new Intent(GridMainActivity.this,
					EmptyActivity.class);
			emptyIt.putExtra("moduleGroup", currentModuleGroup);
			if (param.containsKey("resultinfo")) {
				emptyIt.putExtra("emptyInfo", param.getString("resultinfo"));
			} else {
				emptyIt.putExtra("emptyInfo",
						res.getString(R.string.no_product_info));
			}
			startActivity(emptyIt);
			return;
		} else {
			// haveTree = false 直接显示产品列表
			boolean haveTree = (Boolean) param.get("haveTree");
			if (haveTree) {
				ArrayList<Parcelable> treeInfoDataList = new ArrayList<Parcelable>();
				// "treeInfo" is read as a Vector when it is one and otherwise as an ArrayList;
				// both branches build the same ProductMenu list.
				Object obj = (param.get("treeInfo"));
				if (obj != null && obj instanceof Vector) {
					Vector<ParamMap> treeInfoArr = (Vector<ParamMap>) param
							.get("treeInfo");
					if (treeInfoArr != null && treeInfoArr.size() != 0) {
						for (int i = 0; i < treeInfoArr.size(); i++) {
							ProductMenu tmp = new ProductMenu();
							ParamMap treeInfoPm = treeInfoArr.get(i);
							String name = treeInfoPm.getString("name");
							tmp.name = name;
							boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
							// Leaf nodes (isleaf 1) turn each productInfo map into a Product.
							// Non-leaf nodes (isleaf 0) keep their raw subTree maps for the next
							// screen to expand.
							if (isleaf) {
								tmp.isleaf = 1;
								Vector<ParamMap> productInfo = (Vector<ParamMap>) treeInfoPm
										.get("productInfo");
								for (ParamMap paramMap : productInfo) {
									Product product = new Product();
									product.loadFromServerMapData(paramMap);
									tmp.productList.add(product);
								}
							} else {
								tmp.isleaf = 0;
								Vector<ParamMap> subTree = (Vector<ParamMap>) treeInfoPm
										.get("subTree");
								for (ParamMap paramMap : subTree) {
									tmp.subTreeList.add(paramMap);
								}
							}
							treeInfoDataList.add(tmp);
						}
					}
				} else {
					ArrayList<ParamMap> treeInfoArr = (ArrayList<ParamMap>) param
							.get("treeInfo");
					if (treeInfoArr != null && treeInfoArr.size() != 0) {
						for (int i = 0; i < treeInfoArr.size(); i++) {
							ProductMenu tmp = new ProductMenu();
							ParamMap treeInfoPm = treeInfoArr.get(i);
							String name = treeInfoPm.getString("name");
							tmp.name = name;
							boolean isleaf = (Boolean) treeInfoPm.get("isleaf");
							if (isleaf) {
								tmp.isleaf = 1;
								ArrayList<ParamMap> productInfo = (ArrayList<ParamMap>) treeInfoPm
										.get("productInfo");
								for (ParamMap paramMap : productInfo) {
									Product product = new Product();
									product.loadFromServerMapData(paramMap);
									tmp.productList.add(product);
								}
							} else {
								tmp.isleaf = 0;
								ArrayList<ParamMap> subTree = (ArrayList<ParamMap>) treeInfoPm
										.get("subTree");
								for (ParamMap paramMap : subTree) {
									tmp.subTreeList.add(paramMap);
								}
							}
							treeInfoDataList.add(tmp);
						}
					}
				}

				// Hands the tapped group, the module and the parsed first tree level to the
				// catalog screen.
				Intent intent = new Intent(GridMainActivity.this,
						ProductCatalogMoreDirectoryActivity.class);
				intent.putExtra("moduleGroup", currentModuleGroup);
				intent.putExtra("module", currentModule);
				intent.putExtra("treeInfoDataList", treeInfoDataList);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				// 没有树，直接显示产品列表
				Intent intent = CheckUtil.getTabIntent(GridMainActivity.this,
						currentModule);
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * 跳转判断
	 */
	private void intentTurn() {
		if (currentModuleGroup.moduleList.size() == 0) {
			Intent intent = new Intent(GridMainActivity.this,
					EmptyActivity.class);
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (currentModuleGroup.moduleList.size() == 1) {
			final Module currentModule = currentModuleGroup.moduleList.get(0);

			if (currentModule.moduletypeid == 3) { // 如果是产品模块
				loadProductData(currentModule);
			} else {
				Intent intent = CheckUtil.getTabIntent(GridMainActivity.this,
						currentModule);
				// getTabIntent may return null, in which case the tap opens nothing.
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		} else {
			Intent intent = new Intent(GridMainActivity.this,
					ContainerActivity.class);
			intent.putExtra("moduleGroup", currentModuleGroup);
			intent.putExtra("moduleList", currentModuleGroup.moduleList);
			intent.putExtra("appInfo", appInfo);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Keeps the caller's list reference rather than a copy, so changes to moduleGroupList show
	 * after the adapter is notified.
	 */
	static class GridViewAdapter extends BaseAdapter {
		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
		Context mContext;

		public GridViewAdapter(Context context, ArrayList<Parcelable> list) {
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A recycled convertView keeps its earlier icon and text until the steps below reset
			// them.
			ModuleGroup moduleGroup = (ModuleGroup) mList.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.grid_main_item, null);
			}
			// Group id -1 is renamed to the personal-centre string, which changes the stored group
			// object itself.
			if (moduleGroup.id == -1) {
				moduleGroup.groupname = res.getString(R.string.personal_center);
			}

			if (moduleGroup.moduleList != null) {
				for (int j = 0; j < moduleGroup.moduleList.size(); j++) {
					Module tmp = moduleGroup.moduleList.get(j);
					// Each type-6 module repoints msgInfo at this cell's badge and posts message
					// 0, so the badge is filled later on the handler's thread.
					if (tmp.moduletypeid == 6) {
						msgInfo = (TextView) convertView
								.findViewById(R.id.tab_module_msg);
						if (handler != null) {
							handler.sendEmptyMessage(0);
						}
					}
				}
			}

			final ImageView iv = (ImageView) convertView
					.findViewById(R.id.tab_module_icon);
			TextView name = (TextView) convertView
					.findViewById(R.id.tab_module_name);

			// Trims the group name and fits it to the limit of 12 that CheckUtil.getFitText
			// applies.
			String moduleName = CheckUtil.getFitText(
					moduleGroup.groupname.trim(), 12);
			name.setText(moduleName);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
			// The icon is sized to 0.625 of App.moduleIcon; for example, a 96x96 base icon gives
			// 60x60.
			lp.width = (int) (App.moduleIcon.getWidth() * 0.625);
			lp.height = (int) (App.moduleIcon.getHeight() * 0.625);
			iv.setLayoutParams(lp);

			srcUrl = moduleGroup.iconUrl;
			// An empty icon URL uses the bundled magazine icon. Otherwise every ".png" is removed
			// and the name is looked up as a bundled resource; a positive id is decoded directly,
			// and anything else is fetched at the computed size.
			if (srcUrl == null || srcUrl.length() == 0) {
				iv.setImageResource(R.drawable.icon_magazine);
			} else {
				srcUrl = srcUrl.replace(".png", "");
				int id = CheckUtil.getModuleIconId(srcUrl, mContext);
				if (id <= 0) {
					CommImageFetcher.loadPngImageFromResUri(mContext,
							moduleGroup.iconUrl, lp.width, lp.height,
							new CommImageFetcher.OnImageFetchedListener() {

								@Override
								public void onImageFetched(String key,
										final Bitmap bitmap) {
									if (bitmap != null) {
										iv.setImageBitmap(CheckUtil
												.createRGBImage1(bitmap));
									} else {
										iv.setImageBitmap(BitmapFactory
												.decodeResource(
														mContext.getResources(),
														CheckUtil
																.getModuleIconId(
																		"icon_magazine",
																		mContext)));
									}
								}
							});
				} else {
					iv.setImageBitmap(BitmapFactory.decodeResource(
							mContext.getResources(), id));
				}
			}

			// The tag holds the bound group, so later code can read it back from the view.
			convertView.setTag(moduleGroup);
			return convertView;
		}
	}

	/**
	 * 如果要访问的模块必须先登录则返回false，否则返回true，
	 * currentModule不能为null,否者有空指针异常
	 */
	private boolean checkUser(Module currentModule) {
		switch (currentModule.moduletypeid) {
		// need login module
		case -4:
		case -3:
		case -1:
		case 6:
		case 10:
		case 13:
			User user = ShareDataLocal.getInstance(GridMainActivity.this)
					.getUserInfo();
			if (user == null) {
				Intent intent = new Intent(GridMainActivity.this,
						UserLoginActivity.class);
				startActivityForResult(intent, 1);
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results with RESULT_OK and request codes 1 or 2 reach the login branch; every other
		// code, including 6, does nothing here.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
			case 2:
				data.getBooleanExtra("isLoginOk", false);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onLoadedSubActivity(boolean isLoginBack) {
		// After a sub-activity loads on return from login, any open shared login dialog is
		// dismissed.
		if (isLoginBack) {
			if (CheckUtil.loginAlertDialog != null) {
				CheckUtil.loginAlertDialog.dismiss();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 0 refreshes the badge from the stored new-message count. For example, a count of
		// 3 shows "3", and 0 or less hides the badge. Returning false lets the Handler's own
		// handleMessage run as well.
		switch (msg.what) {
		case 0:
			if (msgInfo != null) {
				int newCount = ShareDataLocal.getInstance(
						GridMainActivity.this).getNewMessageCount();
				if (newCount > 0) {
					msgInfo.setText(newCount + "");
					msgInfo.setVisibility(View.VISIBLE);
				} else {
					msgInfo.setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key presses open the exit dialog instead of finishing; every key, back included, is
		// reported as not consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			CheckUtil.exitDialog(GridMainActivity.this);
			return false;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// The back gesture also opens the exit dialog rather than closing the screen.
		CheckUtil.exitDialog(GridMainActivity.this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}


}
