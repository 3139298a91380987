/*
 * Common base for the app's activity groups. On creation it caches resources in a static field,
 * loads the saved colour style and subscribes to preference changes. Groups other than
 * ContainerActivity also schedule an update check, call CheckUtil.sendErrorInfo and start the
 * message and location services, which onDestroy stops again. onPause and onResume keep
 * App.isForeground in step with this group. Subclasses supply onLoadedSubActivity and
 * setColorStyle.
 */
package cn.meltavo.mveker.comp;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.ContainerActivity;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.service.LocationService;
import cn.meltavo.mveker.service.MessageService;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.Module;

import java.util.ArrayList;

public abstract class BaseActivityGroup extends ActivityGroup implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static, so every instance shares it and each onCreate overwrites it.
	 */
	public static Resources res = null;
	
	public int colorStyle = 0;
	

	public Boolean isMoreTurn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		colorStyle = ShareDataLocal.getInstance(this).getColorStyle();
		if (!(this instanceof ContainerActivity)) {
			checkVersion();
			CheckUtil.sendErrorInfo(this);
			Intent mIntent = new Intent(this, MessageService.class);
			startService(mIntent);
			Intent locationService = new Intent(this, LocationService.class);
			startService(locationService);
		}
		ShareDataLocal.getInstance(this).register(this);
		// Initialises the shared App.fb only once, for whichever group is created first.
		if(App.fb==null){
			App.initFinalBitmap(this);
		}
	}

	public abstract void onLoadedSubActivity(boolean isFirst);

	/**
	 * Runs 3000 ms later on the creating thread's looper. The id comes from the package name's
	 * last "_" segment: its first four characters are dropped, four zeros are prefixed and the
	 * rest is parsed as hex, e.g. "abcd1f" gives "00001f" = 31. A segment shorter than four
	 * characters or with non-hex digits throws; the exception is swallowed and entId stays -1, so
	 * the stored app info id is used instead. A name without "_" falls back the same way.
	 */
	public void checkVersion() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 检测是否需要更新
				long entId = -1;
				String pk = getApplicationInfo().packageName;
				String[] pks = pk.split("_");
				if (pks != null && pks.length > 1) {
					String entStr = pks[pks.length - 1];

					try {
						entStr = entStr.substring(4, entStr.length());
						entStr = "0000" + entStr;
						entId = Long.parseLong(entStr, 16);
					} catch (Exception e) {

					}
				}
				if (entId > -1) {
					CheckUtil.checkNewVersion(BaseActivityGroup.this, entId);
				} else {
					CheckUtil.checkNewVersion(BaseActivityGroup.this,
							ShareDataLocal.getInstance(BaseActivityGroup.this)
									.getAppInfoId());
				}
			}
		}, 3000);

	}

	public abstract void setColorStyle();

	@Override
	protected void onPause() {
		App.isForeground = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		App.isForeground = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Matches onCreate: only non-container groups stop the services; every group unregisters
		// the preference listener.
		if (!(this instanceof ContainerActivity)) {
			Intent mIntent = new Intent(this, MessageService.class);
			stopService(mIntent);
			Intent locationService = new Intent(this, LocationService.class);
			stopService(locationService);
		}
		ShareDataLocal.getInstance(this).unregister(this);
		super.onDestroy();
	}

	/**
	 * Returns the position of the first Module whose moduletypeid equals the key_launch_module_tag
	 * extra. It returns -1 when the extra is absent or nothing matches; every element must be a
	 * Module or the cast fails.
	 */
	public int getLaunchModuleIndex(ArrayList<Parcelable> data) {
		int launchModuleIndex = -1;
		if (this.getIntent().hasExtra("key_launch_module_tag")) {
			int launchModuleTag = this.getIntent().getIntExtra(
					"key_launch_module_tag", 0);
			for (int i = 0; i < data.size(); i++) {
				Module module = (Module) data.get(i);
				if (module.moduletypeid == launchModuleTag) {
					launchModuleIndex = i;
					break;
				}
			}
		}
		return launchModuleIndex;
	}
}
