/*
 * Process-wide state and helpers, kept in static fields. onCreate starts CacheService and decodes
 * two shared icons. After a 5-second delay it registers BootReceiver for screen off, screen on and
 * user present, and starts the background message service. It then installs CrashHandler and
 * records whether the locale is English. fb stays null until initFinalBitmap runs with an
 * Activity, because getMetrics casts its context to Activity. The map manager is destroyed on low
 * memory or termination.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.service.BootReceiver;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.util.CrashHandler;
import cn.meltavo.wall.cache.CacheService;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.util.Locale;

import net.tsz.afinal.FinalBitmap;

public class App extends Application {
	
	/**
	 * Shared image loader, set by initFinalBitmap; null until that has been called.
	 */
	public static FinalBitmap fb;
	public static Bitmap moduleIcon;
	public static Bitmap poiIcon;

	public static int imgW;
	public static int imgH;
	public static String APP_TAG = "Mveker";
	public static BMapManager mBMapMan = null;
	public static boolean isForeground = false;
	public static boolean isEnglishLocale = false;

	public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";

	/**
	 * Parsed from Build.VERSION.SDK in the static block, falling back to 10000 if that string is
	 * not a number.
	 */
	public static final int SDK_INT;
	static {
		int result = 10000;
		try {
			result = Integer.parseInt(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		SDK_INT = result;
	}
	
	/**
	 * Joins a hardware id with the app info id and the user id, then cuts the result to 120
	 * characters. Tablets use ANDROID_ID; other devices use the telephony device id, and a null id
	 * is appended as the text "null". Example: a 16-character id, app id "7" and user 1005 give 21
	 * characters, left as they are.
	 */
	public static String getDeviceid(Context context, long userid) {
		String deviceid = null;
		if(CheckUtil.isTabletDevice(context)) {
			deviceid = new StringBuilder().append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
					.append(ShareDataLocal.getInstance(context).getAppInfoId()).append(userid).toString();
			if (deviceid.length() > 120) {
				deviceid = deviceid.substring(0, 120);
			}
		} else {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceid = new StringBuilder().append(tm.getDeviceId())
					.append(ShareDataLocal.getInstance(context).getAppInfoId())
					.append(userid).toString();
			if (deviceid.length() > 120) {
				deviceid = deviceid.substring(0, 120);
			}
		}

		return deviceid;
	}

	/**
	 * Sets isEnglishLocale by comparing the current language code with English; called at startup
	 * and on every configuration change.
	 */
	public static void saveLocale(Context ctx) {
		Resources res = ctx.getResources();
		Configuration conf = res.getConfiguration();
		if (conf.locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			isEnglishLocale = true;
		} else {
			isEnglishLocale = false;
		}
	}

	/**
	 * ctx must be an Activity, otherwise the cast throws ClassCastException.
	 */
	public static float getDensity(Context ctx) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) ctx).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		return metrics.density;
	}

	public static DisplayMetrics getMetrics(Context ctx) {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) ctx).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		return metrics;
	}

	/**
	 * Caps decoded bitmaps at the screen's pixel size and sets the loading and failure
	 * placeholders.
	 */
	public static void initFinalBitmap(Context ctx) {
		fb = FinalBitmap.create(ctx);
		fb.configLoadingImage(R.drawable.default_loading_1);
		fb.configLoadfailImage(R.drawable.default_img_1);
		imgW = getMetrics(ctx).widthPixels;
		imgH = getMetrics(ctx).heightPixels;
		fb.configBitmapMaxWidth(imgW);
		fb.configBitmapMaxHeight(imgH);
	}
	
	public static final int NORMAL_ERR_LENGTH = 30;
	
	
	public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	public static String PARTNER = ""; // 合作身份者ID
	public static String SELLER = ""; // 收款支付宝账号
	public static String RSA_PRIVATE = ""; // 商户私钥
	/**
	 * 支付宝的公钥
	 */
	public static String RSA_ALIPAY_PUBLIC = "";
	
	public static String  CALLBACKURL = "";
	

	@Override
	public void onCreate() {
		CacheService.packageName = getApplicationInfo().packageName;
        CacheService.start();
		moduleIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_card);
		poiIcon = BitmapFactory.decodeResource(getResources(), R.drawable.poi_1);
		
		// The Handler is created on the main thread, so the receiver registration and service
		// start run there 5000 ms after startup.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				BootReceiver rootReceiver = new BootReceiver();
				IntentFilter filter = new IntentFilter();    
			    filter.addAction(Intent.ACTION_SCREEN_OFF);
	            filter.addAction(Intent.ACTION_SCREEN_ON);
	            filter.addAction(Intent.ACTION_USER_PRESENT);
	            App.this.registerReceiver(rootReceiver, filter);   
				BootReceiver.startMessageServiceBg(getApplicationContext());
			}}, 5000);
		
		// CrashHandler
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
		saveLocale(getApplicationContext());
	}

	/**
	 * Map SDK callbacks whose network and permission errors are ignored.
	 */
	static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
		}

		@Override
		public void onGetPermissionState(int iError) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Refreshes the locale flag before the framework handles the change.
		saveLocale(getApplicationContext());
		super.onConfigurationChanged(newConfig);
	}
	
	@Override  
    public void onLowMemory() {  
        super.onLowMemory();  
        // Destroying the map manager and setting it to null frees its memory, and the null checks
        // here and in onTerminate stop it being destroyed twice.
        if(mBMapMan!=null){  
        	mBMapMan.destroy();  
        	mBMapMan=null;  
        }  
    }	
	
	@Override  
    public void onTerminate() {  
        if(mBMapMan!=null){  
        	mBMapMan.destroy();  
        	mBMapMan=null;  
        }  
        // Stops the cache service started in onCreate.
        CacheService.stop();
        super.onTerminate();  
    } 

}
