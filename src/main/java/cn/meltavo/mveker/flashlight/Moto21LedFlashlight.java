/*
 * Reaches a hidden system service by reflection. service() looks up the binder named hardware
 * through ServiceManager and wraps it with IHardwareService.Stub.asInterface, repeating that
 * lookup on each call. isSupported checks that the proxy has setFlashlightEnabled(boolean). setOn
 * calls that method and turns any failure into IllegalStateException, while isOn returns false on
 * failure.
 */
package cn.meltavo.mveker.flashlight;

import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Method;

/**
 * Motorola phones on Android 2.1: the hidden "hardware" system service
 * (IHardwareService.setFlashlightEnabled), reached by reflection.
 */
public class Moto21LedFlashlight implements Flashlight {

	private Object service() throws Exception {
		Method getService = Class.forName("android.os.ServiceManager").getMethod("getService", String.class);
		IBinder binder = (IBinder) getService.invoke(null, "hardware");
		// A missing service yields null, which isSupported reports as unsupported.
		if (binder == null) return null;
		Method asInterface = Class.forName("android.os.IHardwareService$Stub").getMethod("asInterface", IBinder.class);
		return asInterface.invoke(null, binder);
	}

	public boolean isSupported(Context context) {
		try {
			Object s = service();
			return s != null && s.getClass().getMethod("setFlashlightEnabled", boolean.class) != null;
		} catch (Exception e) {
			return false;
		}
	}

	public void setOn(boolean on, Context context) {
		try {
			Object s = service();
			s.getClass().getMethod("setFlashlightEnabled", boolean.class).invoke(s, on);
		} catch (Exception e) {
			throw new IllegalStateException("led not supported", e);
		}
	}

	public boolean isOn(Context context) {
		try {
			Object s = service();
			return (Boolean) s.getClass().getMethod("getFlashlightEnabled").invoke(s);
		} catch (Exception e) {
			return false;
		}
	}

	public int getType() {
		return TYPE_MOTO21;
	}
}
