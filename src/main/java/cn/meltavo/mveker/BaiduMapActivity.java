/*
 * Shows the stores of a module, or one place passed in the extras, in a map bubble, and opens the
 * list, detail, dial and route screens from it. For a module, onCreate starts MapDAO loading, and
 * its listener fills menDianList and shows the first store. For a single place, it builds one
 * MenDian from the extras. Every screen opened with startActivityForResult reports back through
 * onActivityResult, which shows a store again, opens the route screen, runs a route search or
 * records the chosen transit plan. searchRoute turns the search results into RoutePlan lists for
 * the plan screen or the detail screen.
 */
package cn.meltavo.mveker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.MapDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.Constants;
import cn.meltavo.mveker.vo.MenDian;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.RoutePlan;
import cn.meltavo.wall.remote.ParamMap;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The map module ("tabModule"): the module's stores, nearest first, the chosen one shown on the
 * map in a bubble; the store list, a store's detail and a route to it open from here. Opened with
 * a place instead (AppCardActivity: address, LatitudeE6, LongitudeE6) it shows that place only.
 * The map itself is a plain view: the map renderer is outside code.
 */
public class BaiduMapActivity extends BaseActivity {

	/**
	 * Null when a single place is shown; the list button, which reads module.name, is hidden in
	 * that case.
	 */
	private Module module;
	private MapDAO dao;
	/**
	 * Filled by the DAO listener; its elements are MenDian and are cast back when shown or looked
	 * up by position.
	 */
	private ArrayList<Parcelable> menDianList = new ArrayList<Parcelable>();
	/** The store in the bubble, and its list position. */
	private MenDian mendian;
	/**
	 * -1 means the bubble's place is not an entry of menDianList, as for the single place; tapping
	 * the bubble then opens no detail screen.
	 */
	private int position = -1;
	/**
	 * Sent to the list screen and read back from the list and detail results, so a zoom chosen
	 * there survives the round trip.
	 */
	private int zoomLevel = 12;
	/**
	 * Built anew by each successful route search, one RoutePlan per route found.
	 */
	private ArrayList<RoutePlan> routePlanList;
	/**
	 * Index of the transit plan the plan screen last reported; a new search resets it to 0.
	 */
	private int planid = 0;
	/**
	 * Shown after a route search has started and dismissed by the search listener.
	 */
	private ProgressDialog pd;
	private View popView, transitListBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.baidu_map);

		popView = findViewById(R.id.map_pop_bg_layout);
		transitListBtn = findViewById(R.id.baidu_map_transit_list_btn);
		popView.setOnClickListener(this);
		transitListBtn.setOnClickListener(this);
		findViewById(R.id.btn_return).setOnClickListener(this);
		findViewById(R.id.btn_list).setOnClickListener(this);
		findViewById(R.id.map_pop_phone_btn).setOnClickListener(this);
		findViewById(R.id.map_pop_route_btn).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.map_title);

		// Extras are read without a null check, so every caller must pass either "tabModule" or
		// "address" with the two E6 coordinates.
		Bundle bundle = getIntent().getExtras();
		module = (Module) bundle.get("tabModule");
		if (module != null) {
			title.setText(module.name);
			// Cache key from the app id and the module id; app 7 and module 42 give
			// "datakey_7_42".
			String moduleChacheKeyStr = "datakey_" + ShareDataLocal.getInstance(this).getAppInfoId() + "_" + module.id;
			dao = new MapDAO(this, module, moduleChacheKeyStr, loadListener);
			// 有当前位置时服务器按距离排序
			dao.setGp(ShareDataLocal.getInstance(this).getLastGeoPoint());
			dao.loadDataList(false);
		} else {
			// 单个地点：企业名片的地址
			title.setText(R.string.address);
			findViewById(R.id.btn_list).setVisibility(View.GONE);
			MenDian place = new MenDian();
			place.subname = bundle.getString("address");
			// E6 values are millionths of a degree: 39915000 / 1E6 gives 39.915.
			place.latitude = bundle.getInt("LatitudeE6") / 1E6;
			place.longtitude = bundle.getInt("LongitudeE6") / 1E6;
			// Position -1 because this place is not in menDianList.
			showMenDian(place, -1);
		}
		// Inside a group, the group's back handling replaces the return button, and the group is
		// told the screen is loaded.
		if (parent != null) {
			// 在主界面中：由主界面返回
			findViewById(R.id.btn_return).setVisibility(View.GONE);
			parent.onLoadedSubActivity(false);
		}
	}

	/** Shows a store in the map's bubble; the detail, phone and route buttons act on it. */
	private void showMenDian(MenDian md, int pos) {
		// onClick reads both fields later: position decides whether the detail screen opens, and
		// mendian feeds the dial and route buttons.
		mendian = md;
		position = pos;
		((TextView) findViewById(R.id.map_mendian_subname)).setText(md.subname);
		((TextView) findViewById(R.id.map_mendian_address)).setText(md.address);
		// The dial button is offered only for a non-empty phone, so the dial intent never gets an
		// empty number.
		findViewById(R.id.map_pop_phone_btn).setVisibility(md.phone != null && md.phone.length() > 0 ? View.VISIBLE : View.GONE);
		popView.setVisibility(View.VISIBLE);
	}

	/** Opens the route screen from the current location to the store. */
	private void routeTo(MenDian md) {
		// The route starts at the last known location; without one the user is asked to retry and
		// nothing opens.
		GeoPoint gp = ShareDataLocal.getInstance(this).getLastGeoPoint();
		if (gp == null) {
			Toast.makeText(this, res.getString(R.string.no_curr_addr_try_again), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, MapRouteActivity.class);
		intent.putExtra("mendian", md);
		// MapRouteActivity later returns isRouteDo and routeType, and onActivityResult passes them
		// on to searchRoute.
		intent.putExtra("stlatitude", gp.getLatitudeE6());
		intent.putExtra("stlongitude", gp.getLongitudeE6());
		startActivityForResult(intent, Constants.MENDIAN_ROUTE_REQUEST);
	}

	/** Searches routes between the points MapRouteActivity stored; routeType 0 transit, 1 drive, 2 walk. */
	private void searchRoute(final int routeType) {
		// The end name comes from mendian.subname, so a store must already be in the bubble before
		// a search.
		MKPlanNode start = new MKPlanNode();
		start.pt = ShareDataLocal.getInstance(this).getStartGeoPoint();
		start.name = res.getString(R.string.my_location);
		MKPlanNode end = new MKPlanNode();
		end.pt = ShareDataLocal.getInstance(this).getEndGeoPoint();
		end.name = mendian.subname;

		MKSearch search = new MKSearch();
		// The listener runs when the search completes and dismisses pd, which is assigned only
		// after the search call has returned.
		search.init(new MKSearchListener() {
			public void onGetRouteResult(List<MKRoute> routes) {
				pd.dismiss();
				routePlanList = new ArrayList<RoutePlan>();
				// Each route becomes one RoutePlan holding its description, its distance and its
				// step texts in order.
				for (MKRoute r : routes) {
					RoutePlan plan = new RoutePlan();
					plan.routedesc = r.getContent();
					plan.distance = r.getDistance();
					for (int i = 0; i < r.getNumSteps(); i++) {
						plan.routeDetailList.add(r.getStep(i));
					}
					routePlanList.add(plan);
				}
				// With no route found, the transit list button is hidden, so it cannot reopen
				// stale plans.
				if (routePlanList.isEmpty()) {
					transitListBtn.setVisibility(View.GONE);
					Toast.makeText(BaiduMapActivity.this, res.getString(R.string.no_find_route_plan), Toast.LENGTH_SHORT).show();
					return;
				}
				planid = 0;
				if (routeType == 0) {
					// 公交方案可多条：列出供选择
					transitListBtn.setVisibility(View.VISIBLE);
					openRoutePlans();
				} else {
					// A driving or walking result goes straight to the detail screen with the
					// first route's steps and plan 0.
					transitListBtn.setVisibility(View.GONE);
					Intent intent = new Intent(BaiduMapActivity.this, MapRouteDetailActivity.class);
					intent.putStringArrayListExtra("routeDetailList", routePlanList.get(0).routeDetailList);
					intent.putExtra("planid", 0);
					startActivity(intent);
				}
			}
		});
		int ret;
		// Any routeType other than 0 and 2, including 1, runs a driving search.
		if (routeType == 0) {
			ret = search.transitSearch(start, end);
		} else if (routeType == 2) {
			ret = search.walkingSearch(start, end);
		} else {
			ret = search.drivingSearch(start, end);
		}
		// A non-zero return means the search did not start, so a toast is shown instead of the
		// progress dialog.
		if (ret != 0) {
			Toast.makeText(this, res.getString(R.string.no_route_try_again_later), Toast.LENGTH_SHORT).show();
			return;
		}
		// When hosted, the dialog is shown on the group rather than on this screen.
		pd = ProgressDialog.show(parent != null ? parent : this, null, res.getString(R.string.retrieving_get_directions));
	}

	/**
	 * Opens the plan list at the current planid; the user's choice comes back as
	 * TRANSIT_ROUTE_REQUEST.
	 */
	private void openRoutePlans() {
		Intent intent = new Intent(this, MapRoutePlanActivity.class);
		intent.putParcelableArrayListExtra("routePlanList", routePlanList);
		intent.putExtra("planid", planid);
		startActivityForResult(intent, Constants.TRANSIT_ROUTE_REQUEST);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.btn_list:
			// With no stores loaded, a toast is shown instead of an empty list screen.
			if (menDianList == null || menDianList.isEmpty()) {
				Toast.makeText(this, res.getString(R.string.no_information_outlets), Toast.LENGTH_SHORT).show();
				break;
			}
			Intent list = new Intent(this, MenDianListActivity.class);
			list.putParcelableArrayListExtra("menDianList", menDianList);
			list.putExtra("titleName", module.name);
			list.putExtra("zoomLevel", zoomLevel);
			startActivityForResult(list, Constants.MENDIAN_LIST_REQUEST);
			break;
		case R.id.map_pop_bg_layout:
			// Only a store taken from the list has a detail screen to open.
			if (position != -1) {
				Intent detail = new Intent(this, MenDianDetailActivity.class);
				detail.putExtra("mendian", mendian);
				detail.putExtra("position", position);
				startActivityForResult(detail, Constants.MENDIAN_DETAIL_REQUEST);
			}
			break;
		case R.id.map_pop_phone_btn:
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mendian.phone)));
			break;
		case R.id.map_pop_route_btn:
			routeTo(mendian);
			break;
		// Reopens the last transit plans; this button is visible only after a transit search that
		// found routes.
		case R.id.baidu_map_transit_list_btn:
			openRoutePlans();
			break;
		}
	}

	/** Results of the screens opened here (a group hosting this screen hands them on). */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data change nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case Constants.MENDIAN_LIST_REQUEST:
		case Constants.MENDIAN_DETAIL_REQUEST:
			// The list and detail screens both return a zoom level plus a store, a position or
			// both; a missing zoom keeps the current one.
			zoomLevel = data.getIntExtra("zoomLevel", zoomLevel);
			MenDian md = (MenDian) data.getParcelableExtra("mendian");
			int pos = data.getIntExtra("position", -1);
			// With only a position, the store is looked up in menDianList; position 2 shows the
			// third store.
			if (md == null && pos != -1) {
				md = (MenDian) menDianList.get(pos);
			}
			if (md != null) {
				showMenDian(md, pos);
				// isRoute asks to go straight from the chosen store to the route screen.
				if (data.getBooleanExtra("isRoute", false)) {
					routeTo(md);
				}
			}
			break;
		case Constants.MENDIAN_ROUTE_REQUEST:
			if (data.getBooleanExtra("isRouteDo", false)) {
				// A missing routeType defaults to 1, which is a driving search.
				searchRoute(data.getIntExtra("routeType", 1));
			}
			break;
		case Constants.TRANSIT_ROUTE_REQUEST:
			planid = data.getIntExtra("planid", 0);
			break;
		}
	}

	@Override
	public String getTopBarTitle() {
		// Null keeps the shown title; onCreate sets this screen's own title view.
		return null;
	}

	/**
	 * Only the list result is used; the single-result and error callbacks do nothing.
	 */
	private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener() {
		@Override
		public void onLoadDataFinished(ParamMap result) {
		}

		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> datalist) {
			// A null list is stored as an empty list, so the list button's check and the position
			// lookups never see null.
			menDianList = datalist == null ? new ArrayList<Parcelable>() : datalist;
			if (menDianList.isEmpty()) {
				popView.setVisibility(View.GONE);
				Toast.makeText(BaiduMapActivity.this, res.getString(R.string.no_information_outlets), Toast.LENGTH_SHORT).show();
			} else {
				// 最近的门店
				showMenDian((MenDian) menDianList.get(0), 0);
			}
		}

		@Override
		public void onError(String err) {
		}
	};
}
