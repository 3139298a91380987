/*
 * Checks that a layout and a view id reached through R resolve in the packaged resources.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource package that build/aapt.py makes keeps R.java's numbers. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void inflatesALayoutThroughR() {
		// Inflation fails unless R.layout.splash and R.id.splash_root match the packaged resource
		// numbers.
		View splash = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.splash, null);
		assertNotNull(splash.findViewById(R.id.splash_root));
	}
}
