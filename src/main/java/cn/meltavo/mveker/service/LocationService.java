package cn.meltavo.mveker.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.wall.cache.CacheService;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.BDNotifyListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.GeoPoint;

public class LocationService extends Service {
	
	private static final String TAG = "mobilesaletrack";
	
	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();

	public Vibrator mVibrator01;

	public void onCreate() {
		super.onCreate();
		getRealTimeLocation();
	}
	
	public void getRealTimeLocation() {
		if (mLocationClient == null) {
			mLocationClient = new LocationClient(getApplicationContext());

			if (myListener == null) {
				myListener = new MyLocationListenner();
			}
			mLocationClient.registerLocationListener(myListener);
		}

		LocationClientOption option = new LocationClientOption();
		option.setProdName(CacheService.packageName); // 设置产品线名称
		option.setAddrType("false");

		option.setCoorType("bd09ll"); // bd09ll gcj02
		option.setScanSpan(3600000); // 设置定位模式，小于1秒则一次定位 大于等于1秒则定时定位
		option.disableCache(true);
		option.setOpenGps(true);
		option.setPriority(1);
		option.setLocationNotify(true);
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}
	
	private void unRegisterLocationListener(){
		if (mLocationClient != null && myListener != null) {
			mLocationClient.stop();
		}		
	}

	public void onDestroy() {
		Log.d(TAG, "Service bg destroied");
		if (mLocationClient != null) {
			if (mLocationClient.isStarted()) {
				if (myListener != null) {
					mLocationClient.unRegisterLocationListener(myListener);
				}
				mLocationClient.stop();
				mLocationClient = null;
			}
		}
		super.onDestroy();
	}

	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "Service bg started");
		super.onStart(intent, startId);
		getRealTimeLocation();
	}
	
	// 接收回调函数
	public class MyLocationListenner implements BDLocationListener {

		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				GeoPoint pt = new GeoPoint(
						(int) (location.getLatitude() * 1e6),
						(int) (location.getLongitude() * 1e6)
				);
				Log.e("后台定位 ============== ：", (location.getLatitude() * 1e6) + ":" + (location.getLongitude() * 1e6));
				ShareDataLocal.getInstance(getApplicationContext()).setLastGeoPoint(pt);
				
				unRegisterLocationListener();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	// 设置报警监听
	public class NotifyLister extends BDNotifyListener {
		public void onNotify(BDLocation mlocation, float distance) {
			mVibrator01.vibrate(10 * 60 * 1000);// 报警持续10分钟
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
