/*
 * Lights the torch through the public flash-mode API and keeps the Camera open with its preview
 * running while on. setOn(false) turns the flash off, stops the preview and releases the camera.
 * isOn reads the mode back from the held camera, so it is false whenever no camera is held.
 */
package cn.meltavo.mveker.flashlight;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

/**
 * Android 2.2 and later: the camera's torch flash mode, lit while the preview runs.
 */
public class FroyoLedFlashlight implements Flashlight {

	private Camera camera;

	public boolean isSupported(Context context) {
		Camera c = null;
		try {
			c = Camera.open();
			List<String> modes = c.getParameters().getSupportedFlashModes();
			return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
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
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			// The preview starts after the torch mode is set and keeps running for as long as the
			// light is on.
			camera.startPreview();
		} else if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public synchronized boolean isOn(Context context) {
		return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
	}

	public int getType() {
		return TYPE_FROYO;
	}
}
