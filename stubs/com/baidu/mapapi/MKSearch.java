/* Stand-in for the Baidu map SDK's MKSearch route search (not served by any registry). The search
 * is an outside service; this stand-in answers from geometry and from the transit lines of
 * buslines.json beside it: walking and driving go straight from start to end; transit takes each
 * line with a stop within 1.5 km of both ends, boarding before alighting. A search returns 0 when
 * it started, -1 without both points; the answer comes back later on the main thread, like the
 * service's. */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MKSearch {

	private static final int MAX_WALK = 1500;
	private static final List<Object[]> lines = busLines();

	private MKSearchListener listener;

	/** The transit lines of buslines.json: each its name, and its stops' names and places in travel order. */
	private static List<Object[]> busLines() {
		List<Object[]> lines = new ArrayList<Object[]>();
		try (InputStream in = MKSearch.class.getResourceAsStream("buslines.json")) {
			JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int l = 0; l < all.length(); l++) {
				JSONArray stopList = all.getJSONObject(l).getJSONArray("stops");
				String[] stops = new String[stopList.length()];
				GeoPoint[] points = new GeoPoint[stops.length];
				for (int i = 0; i < stops.length; i++) {
					JSONObject stop = stopList.getJSONObject(i);
					stops[i] = stop.getString("name");
					points[i] = new GeoPoint(stop.getInt("latitudeE6"), stop.getInt("longitudeE6"));
				}
				lines.add(new Object[] { all.getJSONObject(l).getString("name"), stops, points });
			}
		} catch (Exception e) {
			throw new IllegalStateException("route search stand-in: buslines.json: " + e, e);
		}
		return lines;
	}

	public boolean init(MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	public int walkingSearch(MKPlanNode start, MKPlanNode end) {
		return straight("Walk", start, end);
	}

	public int drivingSearch(MKPlanNode start, MKPlanNode end) {
		return straight("Drive", start, end);
	}

	public int transitSearch(MKPlanNode start, MKPlanNode end) {
		if (start.pt == null || end.pt == null) {
			return -1;
		}
		List<MKRoute> routes = new ArrayList<MKRoute>();
		// Each route rides one line here; the Baidu service also plans routes with transfers.
		for (Object[] line : lines) {
			String[] stops = (String[]) line[1];
			GeoPoint[] pts = (GeoPoint[]) line[2];
			int on = nearest(pts, start.pt), off = nearest(pts, end.pt);
			int walkOn = (int) distance(start.pt, pts[on]), walkOff = (int) distance(pts[off], end.pt);
			if (on >= off || walkOn > MAX_WALK || walkOff > MAX_WALK) {
				continue;
			}
			MKRoute r = new MKRoute();
			r.distance = walkOn + walkOff;
			for (int i = on; i < off; i++) {
				r.distance += (int) distance(pts[i], pts[i + 1]);
			}
			r.content = line[0] + ": " + stops[on] + " - " + stops[off];
			r.steps.add("Walk " + walkOn + " m to " + stops[on]);
			r.steps.add("Take " + line[0] + " from " + stops[on] + " to " + stops[off] + " (" + (off - on) + " stops)");
			r.steps.add("Walk " + walkOff + " m to " + end.name);
			routes.add(r);
		}
		Collections.sort(routes, new Comparator<MKRoute>() {
			public int compare(MKRoute a, MKRoute b) {
				return a.distance - b.distance;
			}
		});
		answer(routes);
		return 0;
	}

	private int straight(String how, MKPlanNode start, MKPlanNode end) {
		if (start.pt == null || end.pt == null) {
			return -1;
		}
		MKRoute r = new MKRoute();
		r.distance = (int) distance(start.pt, end.pt);
		r.content = start.name + " - " + end.name;
		r.steps.add(how + " " + r.distance + " m from " + start.name + " to " + end.name);
		List<MKRoute> routes = new ArrayList<MKRoute>();
		routes.add(r);
		answer(routes);
		return 0;
	}

	private void answer(final List<MKRoute> routes) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onGetRouteResult(routes);
			}
		});
	}

	private static int nearest(GeoPoint[] pts, GeoPoint p) {
		int best = 0;
		for (int i = 1; i < pts.length; i++) {
			if (distance(pts[i], p) < distance(pts[best], p)) {
				best = i;
			}
		}
		return best;
	}

	/** Great-circle distance in metres. */
	private static double distance(GeoPoint a, GeoPoint b) {
		double la = Math.toRadians(a.getLatitudeE6() / 1e6), lb = Math.toRadians(b.getLatitudeE6() / 1e6);
		double dLng = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
		double h = Math.pow(Math.sin((lb - la) / 2), 2) + Math.cos(la) * Math.cos(lb) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6378137.0 * Math.asin(Math.sqrt(h));
	}
}
