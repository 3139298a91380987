/*
 * Chooses one Flashlight implementation for the device and keeps it in a static field. The chosen
 * type id is remembered in the Flashlight_Type preferences, so detection runs once per install.
 * getFlashlight reads the stored id, runs detectLedFlashlightType when none is stored, and maps
 * the id to an implementation. Detection first matches known build values, then probes candidates
 * in a fixed order through isSupported.
 */
package cn.meltavo.mveker.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public class LedFlashlightHelper{

	private static final String TAG = "qs.led";

	/**
	 * Parses the legacy SDK string field into an API level, which detectFromBuild compares against
	 * 7 and 8.
	 */
	private static int SDK_VERSION = new Integer(Build.VERSION.SDK);

	// PREFERENCES - OPTIONS RELATED
	private static final String PREFS_COMMON = "Flashlight_Type";
	private static final String PREF_FLASHLIGHT_TYPE = "type";

	// Extras
	public static final String EXT_ENABLED = "enabled";

	/**
	 * Cached instance shared by all callers; it stays null when the stored type is -1, so
	 * getFlashlight then returns null.
	 */
	private static Flashlight FLASHLIGHT;
	
	public static Flashlight getFlashlight(final Context context) {
		if (FLASHLIGHT == null) {
			// Checked again under the class lock, so concurrent first calls build only one
			// instance.
			synchronized (LedFlashlightHelper.class) {
				if (FLASHLIGHT == null) {
					SharedPreferences prefs = context
							.getSharedPreferences(PREFS_COMMON,
									Context.MODE_PRIVATE);
					// -2 means no type has been stored yet; -1, which detection stores when no
					// flashlight is found, is not re-detected.
					int type = prefs.getInt(PREF_FLASHLIGHT_TYPE, -2);
					if (type == -2) {
						type = detectLedFlashlightType(context);
					}
					switch (type) {
					case Flashlight.TYPE_MOTO21:
						FLASHLIGHT = new Moto21LedFlashlight();
						break;
					case Flashlight.TYPE_HTC:
						FLASHLIGHT = new HtcLedFlashlight();
						break;
					case Flashlight.TYPE_FROYO:
						FLASHLIGHT = new FroyoLedFlashlight();
						break;
					case Flashlight.TYPE_DROID22:
						FLASHLIGHT = new Droid22Flashlight();
						break;
					}
				}
			}
		}
		return FLASHLIGHT;
	}

	/**
	 * Build-matched devices are accepted without calling isSupported. Otherwise candidates are
	 * tried at indexes 0 to TYPES_NUMBER-1 and the first supported one wins. The result, or -1
	 * when none fits, is committed to preferences before returning.
	 */
	public static int detectLedFlashlightType(Context context) {
		Flashlight ledFlashlight = detectFromBuild();
		if (ledFlashlight ==null ) {
			for(int i = 0;i<Flashlight.TYPES_NUMBER;i++){
				ledFlashlight = checkFlashlight(i);
				if (ledFlashlight == null) {
					continue;
				} else {
					if (ledFlashlight.isSupported(context)) {
						break;
					} else {
						ledFlashlight = null;
					}
				}
			}
		}
		int type = ledFlashlight == null ? -1 : ledFlashlight.getType();
		SharedPreferences prefs = context.getSharedPreferences(PREFS_COMMON,
				Context.MODE_PRIVATE);
		prefs.edit().putInt(PREF_FLASHLIGHT_TYPE, type).commit();
		return type;
	}

	private static Flashlight detectFromBuild() {
		if (SDK_VERSION >= 8 && ("sholes".equals(Build.DEVICE)|| "shadow".equals(Build.BOARD)|| "droid2".equals(Build.BOARD))) {
			return new Droid22Flashlight();
		}
		if (SDK_VERSION >= 7 && ("U20a".equals(Build.DEVICE)|| "E10a".equals(Build.DEVICE))) {
			return new FroyoLedFlashlight();
		}
		return null;
	}

	/**
	 * Index order is HTC, Froyo, Droid22, Moto21. A constructor that throws is logged and yields
	 * null, which the caller skips just like an unknown index.
	 */
	private static Flashlight checkFlashlight(int item) {
		try {
			Flashlight ledFlashlight = null;
			switch (item) {
				case 0:
					ledFlashlight = new HtcLedFlashlight();
					break;
				case 1:
					ledFlashlight = new FroyoLedFlashlight();
					break;
				case 2:
					ledFlashlight = new Droid22Flashlight();
					break;
				case 3:
					ledFlashlight = new Moto21LedFlashlight();
					break;
				default:
					break;
			}
			return ledFlashlight;
		} catch (Exception e) {
			Log.e(TAG,"led not supported",e);
		}
		return null;
	}

}
