/*
 * Checks that the LED flashlight helper can switch a camera that supports torch mode: it turns on
 * with the flash mode at torch, and after switching off the flash mode is back at off and isOn
 * reports false.
 */
package cn.meltavo.mveker.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's call on a phone whose camera has a torch (Robolectric's camera shadow is the phone). */
@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

	/**
	 * Opens a camera of its own to read the flash mode that the flashlight left. It releases that
	 * camera in finally so that the next open still succeeds.
	 */
	private static String flashMode() {
		Camera c = Camera.open();
		try {
			return c.getParameters().getFlashMode();
		} finally {
			c.release();
		}
	}

	@Test
	public void turnsTheLedOnAndOff() {
		Camera c = Camera.open();
		// The helper only sees these supported modes if the camera it opens later still has them.
		// Releasing the camera straight after lets the helper open it.
		shadowOf(c.getParameters()).setSupportedFlashModes("off", "on", "torch");
		c.release();
		Context context = RuntimeEnvironment.getApplication();

		Flashlight light = LedFlashlightHelper.getFlashlight(context);
		light.setOn(true, context);
		// This asserts which flashlight type the helper picks once the camera lists torch.
		assertEquals(Flashlight.TYPE_FROYO, light.getType());
		assertEquals("torch", flashMode());
		light.setOn(false, context);
		assertEquals("off", flashMode());
		assertTrue(!light.isOn(context));
	}
}
