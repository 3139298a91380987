/*
 * Shows one module's pictures as a pull-to-refresh picture wall. onCreate reads the module from
 * the "tabModule" intent extra, sets up the style and views, and starts one MagazineDAO load. The
 * DAO reports back through loadListener, which hides the loading bar, resets the DAO's refresh and
 * load-more flags, and passes the list to onLoadFinished. onLoadFinished toggles the empty-text
 * view and hands the list to the picture wall.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.photowall.PictureWallLinearLayout;
import cn.meltavo.mveker.comp.refresh.PullToRefreshBase;
import cn.meltavo.mveker.comp.refresh.PullToRefreshScrollView;
import cn.meltavo.mveker.dao.BaseMapDAO;
import cn.meltavo.mveker.dao.MagazineDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;

public class PictureCatalogWaterFallActivity1 extends BaseActivity {
	private final static int DETAIL_REQUEST = 0;
	public final static int PICTURE_MSG_SENDDATA = 1;
	private Context context;
	/**
	 * Each instance has its own DAO; onDestroy nulls it.
	 */
	MagazineDAO dao;
	private Module module;
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private int imgW,imgH;
	private String moduleChacheKeyStr;

	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	private PictureWallLinearLayout wallLinearLaytout;
	
	/**
	 * Callbacks touch the loading bar and the DAO flags, so they expect to arrive while the
	 * activity's views and dao are still set.
	 */
	private BaseMapDAO.LoadDataTaskListener loadListener = new BaseMapDAO.LoadDataTaskListener() {
		@Override
		public void onLoadDataFinished(ParamMap map) {
		}

		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> list) {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			// A null result becomes an empty list, so onLoadFinished shows the empty text instead
			// of failing on size().
			if (list == null) {
				list = new ArrayList<Parcelable>();
			}

			if (dao.getIsRefresh()) {
				dao.setIsRefresh(false);
			}

			// Each result replaces the stored list rather than adding to it.
			dataList = list;

			if (dao.getIsLoadMore()) {
				dao.setIsLoadMore(false);
			}

			onLoadFinished(dataList);
		}

		@Override
		public void onError(String err) {
			// On error the wall keeps whatever it showed before; only the bar and the DAO flags
			// are reset.
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			if (dao.getIsRefresh()) {
				dao.setIsRefresh(false);
			}
			if (dao.getIsLoadMore()) {
				dao.setIsLoadMore(false);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picture_catalog_waterfall_1);
		Bundle savedInstanceState1 = getIntent().getExtras();
		// When the direct parent is a ContainerActivity, the grandparent is used as the group that
		// gets notified at the end of onCreate.
		parent = (BaseActivityGroup) this.getParent();
		if(parent instanceof ContainerActivity){
			parent = (BaseActivityGroup) this.getParent().getParent();
		}
		module = (Module)getIntent().getParcelableExtra("tabModule");

		imgW = App.getMetrics(this).widthPixels;// 如果要将图片等比例缩放后填充到容器中，最好也能获取到容器的实际大小
		imgH = App.getMetrics(this).heightPixels;
		
		initStyle();
		initLayout();
		// Builds a per-app, per-module key, for example app info id 7 and module id 12 give
		// "datakey_picture_7_12". This reads module.id, so the "tabModule" extra must be present.
		moduleChacheKeyStr = "datakey_picture_"
				+ ShareDataLocal.getInstance(this).getAppInfoId() + "_" + module.id;
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		dao = new MagazineDAO(this, module, moduleChacheKeyStr, loadListener);
		// A limit of Integer.MAX_VALUE with start id 0 asks for the whole list from the beginning
		// in a single load.
		dao.setLimit(Integer.MAX_VALUE);
		dao.setStartid(0L);
		dao.loadDataList(false);
		if (topbar != null) {
			topbar.setVisibility(View.VISIBLE);
		}
		if (parent != null) {
			parent.onLoadedSubActivity(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DETAIL_REQUEST:
				// Coming back from the detail screen puts this activity's listener back on its
				// DAO.
				dao.setLoadDataTaskListener(loadListener);
				break;
			}
		}
	}
	
	private void initLayout(){
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pulling only ends the refresh animation at once; it does not start a new load.
				mPullRefreshScrollView.onRefreshComplete();
			}
		});
		
		wallLinearLaytout = (PictureWallLinearLayout) findViewById(R.id.photo_walll_layout);
	}
	
	/**
	 * Chooses the empty-text visibility from the list size, then gives the list and the loading
	 * bar to the picture wall.
	 */
	private void onLoadFinished(ArrayList<Parcelable> dataList){
		if(dataList.size() == 0){
			findViewById(R.id.list_empty_text).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.list_empty_text).setVisibility(View.GONE);
		}
		
		if(dataList != null){
			wallLinearLaytout.showView(dataList, loadingBar);
		}
	}
	
	private void initStyle() {
		// 页面风格读取
		setModuleStyle();
		
		btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		
		// Hides all the inherited navigation and shop buttons; only btnCardExpend is checked for
		// null, so the others must exist in the layout.
		btnPre.setVisibility(View.GONE);
		btnNext.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		if(btnCardExpend != null){
			btnCardExpend.setVisibility(View.GONE);
		}
		btnShopingChat.setVisibility(View.GONE);
	}
	
	@Override
	protected void onDestroy() {
		// The DAO is cleared before the reference is dropped, so its resources are released while
		// it can still be reached.
		if (dao != null) {
			dao.clear();
			dao = null;
		}
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		super.onDestroy();
	}

	@Override
	public String getTopBarTitle() {
		// Reads the module straight from the intent instead of relying on the field set in
		// onCreate.
		module = (Module)getIntent().getParcelableExtra("tabModule");
		// Returns an empty title when hosted inside a BaseActivityGroup; otherwise it uses the
		// module name, falling back to a fixed string resource.
		if (this.getParent() instanceof BaseActivityGroup) {
			return "";
		} else {
			if (module != null) {
				return module.name;
			} else {
				return res.getString(R.string.beautiful_pictures);
			}
		}
	}
}
