package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import cn.meltavo.mveker.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The store (map) module, a store's detail, a route to it, the panorama screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreMapTest {

	/**
	 * Kept after openStores so that panoramaModuleOpens can go on from the same main screen.
	 */
	private Activity main;

	/** Starts the app with the device at (lat, lng) (none when lat is NaN) and opens "Our stores". */
	private BaiduMapActivity openStores(double lat, double lng) {
		// NaN means no permission and no last known fix, so the app never learns where the device
		// is.
		if (!Double.isNaN(lat)) {
			shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setTime(System.currentTimeMillis());
			LocationManager lm = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		}
		main = AppRun.mainScreen(1);
		// the main screen starts the location service; Robolectric leaves creating it to the run
		for (Intent s; (s = shadowOf(AppRun.app()).getNextStartedService()) != null;) {
			// Only the location service is created. Other started services are drained from the
			// queue and never run.
			if (s.getComponent().getClassName().equals(LocationService.class.getName())) {
				Robolectric.buildService(LocationService.class, s).create();
			}
		}
		AppRun.idle();
		AppRun.tap(main, "About us");
		AppRun.tap(main, "Our stores");
		// The map is shown inside a ContainerActivity, which the main screen itself shows.
		BaiduMapActivity map = AppRun.current(AppRun.current(main, ContainerActivity.class), BaiduMapActivity.class);
		// The popup over the nearest store is what appears once the stores have loaded.
		AppRun.waitFor("the stores", () -> map.findViewById(R.id.map_pop_bg_layout).isShown());
		return map;
	}

	/**
	 * Hands a finished screen's result to the screen that opened it, as Android does; a screen shown
	 * in a group gets it through the group (ContainerActivity) that shows it.
	 */
	private static void result(Activity from, Activity to) {
		ShadowActivity.IntentForResult r;
		// Skips other screens started for a result until it reaches the one that started `from`,
		// so that screen's request code is the one passed on.
		do {
			r = shadowOf(to).getNextStartedActivityForResult();
		} while (!from.getComponentName().equals(r.intent.getComponent()));
		if (to.getParent() instanceof ContainerActivity) {
			// Robolectric's ActivityGroup.getCurrentActivity() answers only what a run sets
			Shadow.<ShadowActivityGroup>extract(to.getParent()).setCurrentActivity(to);
			((ContainerActivity) to.getParent()).onActivityResult(r.requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		} else {
			// receiveResult finds the request code through the intent that started `from`.
			shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		}
		AppRun.idle();
	}

	/**
	 * Waits for at least one drawn row, then returns every text on the screen, not only the
	 * list's.
	 */
	private static List<String> rows(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		AppRun.waitFor(() -> list.getChildCount() > 0);
		return AppRun.texts(a);
	}

	@Test
	public void storesNearestFirstWithTheirDistance() {
		BaiduMapActivity map = openStores(23.1291, 113.2644);
		// the nearest store is on the map
		assertTrue(AppRun.texts(map).containsAll(Arrays.asList("Our stores", "Yuexiu store", "5 Jiefang Road")));
		map.findViewById(R.id.btn_list).performClick();
		MenDianListActivity list = AppRun.next();
		List<String> t = rows(list, R.id.mendian_list);
		// Each store takes three texts: name, distance, address. The screen's own texts before the
		// first store are cut off.
		assertEquals(Arrays.asList("Yuexiu store", "0.25km", "5 Jiefang Road", "Haizhu store", "4.84km", "12 Jiangnan Avenue",
				"Tianhe store", "6.21km", "88 Tianhe Road"), t.subList(t.indexOf("Yuexiu store"), t.size()));
	}

	@Test
	public void storeDetailThenItsPlaceOnTheMap() {
		BaiduMapActivity map = openStores(23.1291, 113.2644);
		map.findViewById(R.id.btn_list).performClick();
		MenDianListActivity list = AppRun.next();
		rows(list, R.id.mendian_list);
		AppRun.tap(list, "Haizhu store");
		MenDianDetailActivity detail = AppRun.next();
		List<String> t = AppRun.texts(detail);
		assertTrue(t.toString(), t.containsAll(Arrays.asList("Store details", "Haizhu store", "12 Jiangnan Avenue",
				"\t\t\tNo introduction yet", detail.getString(R.string.no_info))));
		// the top bar's map button: back through the list to the map, which shows this store
		detail.findViewById(R.id.btn_route_map).performClick();
		// Order matters: the detail answers the list, and only then does the list answer the map.
		result(detail, list);
		result(list, map);
		assertTrue(AppRun.texts(map).containsAll(Arrays.asList("Haizhu store", "12 Jiangnan Avenue")));
	}

	/** From the store list, searches a bus route from the device's place to a store. */
	private void busRouteTo(String store) {
		BaiduMapActivity map = openStores(23.1291, 113.2644);
		map.findViewById(R.id.btn_list).performClick();
		MenDianListActivity list = AppRun.next();
		rows(list, R.id.mendian_list);
		AppRun.tap(list, store);
		MenDianDetailActivity detail = AppRun.next();
		AppRun.tap(detail, "Plan a route");
		result(detail, list);
		result(list, map);
		MapRouteActivity route = AppRun.next();
		assertTrue(AppRun.texts(route).containsAll(Arrays.asList("My location", store)));
		// Picks the bus mode before searching. The route screen's result makes the map open the
		// plan list.
		route.findViewById(R.id.map_route_transit_btn).performClick();
		route.findViewById(R.id.map_route_search_btn).performClick();
		result(route, map);
	}

	@Test
	public void busRouteToAStoreAndItsSteps() {
		busRouteTo("Haizhu store");
		MapRoutePlanActivity plans = AppRun.next();
		List<String> t = rows(plans, R.id.map_route_plan_list);
		assertTrue(t.toString(), t.containsAll(Arrays.asList("Bus routes", "Plan 1:", "Line 7: Park gate - Jiangnan Avenue")));
		AppRun.tap(plans, "Line 7: Park gate - Jiangnan Avenue");
		MapRouteDetailActivity steps = AppRun.next();
		t = rows(steps, R.id.map_route_plan_detail_list);
		assertTrue(t.toString(), t.containsAll(Arrays.asList("Route details", "Take Line 7 from Park gate to Jiangnan Avenue (2 stops)")));
	}

	@Test
	public void noBusRouteToAStoreThatNoLineServes() {
		busRouteTo("Tianhe store");
		assertEquals("No route found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routeNeedsAKnownLocation() {
		// no location yet: the detail's route button only says so
		BaiduMapActivity map = openStores(Double.NaN, 0);
		// The popup stands for the store shown on the map, so tapping it opens that store's
		// detail.
		map.findViewById(R.id.map_pop_bg_layout).performClick();
		MenDianDetailActivity detail = AppRun.next();
		AppRun.tap(detail, "Plan a route");
		assertEquals("Your location is not known yet, please try again later", ShadowToast.getTextOfLatestToast());
		// The detail does not finish with a route, so no result goes back to the list or map.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
	}

	@Test
	public void panoramaModuleOpens() {
		// Called only to reach the main screen, with no location needed.
		openStores(Double.NaN, 0);
		AppRun.tap(main, "Panorama");
		PanoramaActivity panorama = AppRun.current(AppRun.current(main, ContainerActivity.class), PanoramaActivity.class);
		assertTrue(((ListView) panorama.findViewById(R.id.panorama_list)).getAdapter() instanceof cn.meltavo.mveker.comp.PanoramaAdapter);
	}
}
