/*
 * Turns the torch on by setting the raw flash-mode camera parameter, without starting a preview.
 * While lit, it keeps the opened Camera in a field and releases it when turned off. isSupported
 * opens a separate Camera just to check for a torch mode and releases it whenever the open
 * succeeded.
 */
package cn.meltavo.mveker.flashlight;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

/**
 * Motorola Droid on Android 2.2: the raw "flash-mode" parameter set to torch on an open camera,
 * without a preview.
 */
public class Droid22Flashlight implements Flashlight {

	private static final String KEY_FLASH_MODE = "flash-mode";

	/**
	 * Opened by setOn(true) and released and cleared by setOn(false). isOn reports false whenever
	 * it is null.
	 */
	private Camera camera;

	public boolean isSupported(Context context) {
		Camera c = null;
		try {
			c = Camera.open();
			List<String> modes = c.getParameters().getSupportedFlashModes();
			return modes != null && modes.contains("torch");
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (c != null) c.release();
		}
	}

	public synchronized void setOn(boolean on, Context context) {
		if (on) {
			if (camera == null) camera = Camera.open();
			Camera.Parameters params = camera.getParameters();
			params.set(KEY_FLASH_MODE, "torch");
			camera.setParameters(params);
		} else if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.set(KEY_FLASH_MODE, "off");
			camera.setParameters(params);
			camera.release();
			camera = null;
		}
	}

	public synchronized boolean isOn(Context context) {
		return camera != null && "torch".equals(camera.getParameters().get(KEY_FLASH_MODE));
	}

	public int getType() {
		return TYPE_DROID22;
	}
}
