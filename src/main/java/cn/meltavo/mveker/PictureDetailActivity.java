/*
 * Shows a swipeable gallery of magazine pictures with a current/total page counter and a
 * description panel. The list comes from the launching intent, from a DAO already shared by
 * PictureCatalogWaterFallActivity, or from a new MagazineDAO that loads the module's items.
 * loadListener passes each loaded list to onLoadFinished, which either builds the views through
 * initView or repoints the existing adapter and refreshes the counter. A gesture detector on the
 * gallery toggles zoom on double tap and reveals the description on single tap.
 */
package cn.meltavo.mveker;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.meltavo.mveker.comp.galleryimg.ImageGalleryAdapter;
import cn.meltavo.mveker.comp.galleryimg.MyImageView;
import cn.meltavo.mveker.comp.galleryimg.PicGallery;
import cn.meltavo.mveker.dao.BaseMapDAO;
import cn.meltavo.mveker.dao.MagazineDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.Magazine;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;

public class PictureDetailActivity extends BaseActivity {

	private int position = 0;

	private ArrayList<Parcelable> dataList = null;
	private Module module;

	private PicGallery picGallery;
	private ImageGalleryAdapter adapter;
	private TextView pageTitle;
	private TextView emptyTv;
	private View descView;
	private TextView descTv;

	private MagazineDAO dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picture_detail);
		// 获取启动该页面的参数
		Bundle b = getIntent().getExtras();
		// The extras bundle is read without a null check, so the activity must be started with
		// extras; when no list is passed, the DAO branch below supplies it.
		if (b.containsKey("dataList")) {
			dataList = b.getParcelableArrayList("dataList");
		}
		module = (Module) getIntent().getParcelableExtra("module");
		// Bundle.getInt returns 0 when the key is absent, so the gallery then opens on the first
		// picture.
		position = b.getInt("position");
		// 初始化控件

		pageTitle = (TextView) findViewById(R.id.picture_page_title);

		emptyTv = (TextView) findViewById(R.id.picture_detail_empty);
		descView = findViewById(R.id.picture_detail_desc_layout);
		descTv = (TextView) findViewById(R.id.picture_detail_desc);

		if (dataList == null) {
			// Reusing the catalog screen's DAO gives its already loaded list without a new
			// request.
			dao = PictureCatalogWaterFallActivity.sharedDao;
			if (dao == null) {
				// 处理进度栏
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}

				// 初始化模块数据访问处理类
				String moduleChacheKeyStr = "datakey_picture_"
						+ ShareDataLocal.getInstance(PictureDetailActivity.this)
								.getAppInfoId() + "_" + module.id;

				// The cache key joins the app info id and the module id, so each module keeps its
				// own cached picture list.
				dao = new MagazineDAO(PictureDetailActivity.this, module,
						moduleChacheKeyStr, loadListener);
				// A limit of Integer.MAX_VALUE puts no practical cap on how many items one load
				// may return.
				dao.setLimit(Integer.MAX_VALUE);
				dao.setStartid(0L);

				dao.loadDataList(false);
			} else {
				// 处理进度栏
				if (loadingBar != null) {
					loadingBar.setVisibility(View.GONE);
				}

				// Re-registering the listener makes later callbacks from the shared DAO reach this
				// activity.
				dao.setLoadDataTaskListener(loadListener);
				dataList = dao.getDataList();
			}

			// initView runs before any load finishes, so dataList starts as an empty list here when a
			// new DAO was just created.
			if (dataList == null) {
				dataList = new ArrayList<Parcelable>();
			}
			initView();

		} else {
			// 处理进度栏
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}

			initView();
		}

	}

	private void onLoadFinished() {

		if (dataList == null) {
			dataList = new ArrayList<Parcelable>();
		}
		// initView builds a new adapter and re-selects position, so it runs only on the DAO's
		// first load.
		if (dao.isFirstLoad()) {
			initView();
		} else {
			// 更新数据适配器列表引用
			if (adapter != null) {
				// The adapter keeps its own list reference, and dataList has just been replaced,
				// so the adapter must be pointed at the new list.
				adapter.mList = dataList;
				adapter.notifyDataSetChanged();
			}

			// For example, position 2 with 10 items shows "3/10".
			pageTitle.setText((position + 1) + "/" + dataList.size());
		}
	}

	// 数据监听
	private BaseMapDAO.LoadDataTaskListener loadListener = new BaseMapDAO.LoadDataTaskListener() {

		@Override
		public void onLoadDataFinished(ParamMap result) {

		}

		@Override
		public void onLoadDataListFinished(
				ArrayList<Parcelable> datalist) {
			// 处理进度栏
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}

			dataList = datalist;
			onLoadFinished();
		}

		@Override
		public void onError(String err) {
			// 处理进度栏
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			// If the load fails, whatever the DAO already holds is shown; a null result becomes an
			// empty list in onLoadFinished.
			dataList = dao.getDataList();
			onLoadFinished();
		}

	};

	private void initView() {

		picGallery = (PicGallery) findViewById(R.id.picture_detail_viewpager);
		picGallery.setVerticalFadingEdgeEnabled(false);
		picGallery.setHorizontalFadingEdgeEnabled(false);

		picGallery.setDetector(new GestureDetector(this, new MySimpleGesture()));
		// 创建并设置Adapter
		adapter = new ImageGalleryAdapter(this, dataList);
		picGallery.setAdapter(adapter);
		picGallery.setSelection(position);

		// With no items, the empty hint replaces the counter, since "1/0" would be meaningless.
		if (dataList.size() == 0) {
			emptyTv.setVisibility(View.VISIBLE);
			pageTitle.setVisibility(View.GONE);
		} else {
			emptyTv.setVisibility(View.GONE);
			pageTitle.setVisibility(View.VISIBLE);
			pageTitle.setText((position + 1) + "/" + dataList.size());
		}

		// 滑动时的动作监听接口
		picGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				descView.setVisibility(View.VISIBLE);
				position = arg2;
				pageTitle.setText((position + 1) + "/" + dataList.size());
				// Every item in dataList is assumed to be a Magazine, otherwise this cast throws.
				Magazine mag = (Magazine) dataList.get(arg2);
				// 显示图片描述
				if (mag.contentText != null && mag.contentText.length() != 0) {
					// The leading spaces indent the description; a null or empty text shows the
					// fallback string instead.
					descTv.setText("     " + mag.contentText);
				} else {
					descTv.setText("暂无图片描述");
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		}
	}

	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {

		// 按两下的第二下Touch down时触发
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			View view = picGallery.getSelectedView();
			if (view instanceof MyImageView) {
				// A picture zoomed past its minimum scale is reset to the minimum, while one at or
				// below it zooms to the maximum.
				if (((MyImageView) view).getScale() > ((MyImageView) view)
						.getMiniZoom()) {
					((MyImageView) view)
							.zoomTo(((MyImageView) view).getMiniZoom(), true);
				} else {
					((MyImageView) view)
							.zoomTo(((MyImageView) view).getMaxZoom(), true);
				}
			}

			return true;
		}

		// 确认为单击（非双击）时触发
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			descView.setVisibility(View.VISIBLE);
			return true;
		}
	}

	@Override
	public String getTopBarTitle() {
		// Returning null supplies no top bar title text.
		return null;
	}
}
