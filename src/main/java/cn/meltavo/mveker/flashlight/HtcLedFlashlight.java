/*
 * Drives the flashlight through a sysfs brightness file. setOn writes 1 or 0. isOn reads the first
 * line and treats any value other than 0 as lit, so 127 counts as on. isSupported requires the
 * file to exist and be writable. Write failures become IllegalStateException, while read failures
 * simply report off.
 */
package cn.meltavo.mveker.flashlight;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * HTC phones: the LED driver's brightness file in sysfs ("1" on, "0" off).
 */
public class HtcLedFlashlight implements Flashlight {

	private static final String BRIGHTNESS = "/sys/devices/platform/flashlight.0/leds/flashlight/brightness";

	public boolean isSupported(Context context) {
		File f = new File(BRIGHTNESS);
		return f.exists() && f.canWrite();
	}

	public void setOn(boolean on, Context context) {
		try {
			FileWriter w = new FileWriter(BRIGHTNESS);
			try {
				w.write(on ? "1" : "0");
			} finally {
				w.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("led not writable", e);
		}
	}

	public boolean isOn(Context context) {
		try {
			BufferedReader r = new BufferedReader(new FileReader(BRIGHTNESS));
			try {
				String v = r.readLine();
				return v != null && !"0".equals(v.trim());
			} finally {
				r.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	public int getType() {
		return TYPE_HTC;
	}
}
