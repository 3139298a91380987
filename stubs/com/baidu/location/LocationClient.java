/* Stand-in for the Baidu location SDK's LocationClient (not served by any registry). A location is a
 * device: the fixes come from Android's own LocationManager (gps if the option opens it, and network),
 * the last known one at once and later ones every scan span; a scan span under 1 s means one fix only.
 * Coordinates are passed on as Android gives them (no bd09ll shift). */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener relay = new LocationListener() {
		public void onLocationChanged(Location location) {
			deliver(location);
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		Location last = null;
		for (String provider : manager.getProviders(true)) {
			if (!LocationManager.NETWORK_PROVIDER.equals(provider)
					&& !(option.openGps && LocationManager.GPS_PROVIDER.equals(provider))) {
				continue;
			}
			Location l = manager.getLastKnownLocation(provider);
			if (l != null && (last == null || l.getTime() > last.getTime())) {
				last = l;
			}
			manager.requestLocationUpdates(provider, Math.max(option.scanSpan, 1000), 0, relay, Looper.getMainLooper());
		}
		if (last != null) {
			final Location fix = last;
			handler.post(new Runnable() {
				public void run() {
					deliver(fix);
				}
			});
		}
	}

	public void stop() {
		if (started) {
			started = false;
			manager.removeUpdates(relay);
		}
	}

	private void deliver(Location location) {
		if (!started) {
			return;
		}
		if (option.scanSpan < 1000) {
			stop();
		}
		BDLocation bd = new BDLocation(location.getLatitude(), location.getLongitude());
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(bd);
		}
	}
}
