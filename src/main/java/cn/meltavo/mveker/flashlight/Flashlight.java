/*
 * Common contract for device-specific LED flashlight controls, with integer type ids 1 to 4 that
 * are stored to remember which implementation fits.
 */
package cn.meltavo.mveker.flashlight;

import android.content.Context;

public interface Flashlight {
	
	public static final int TYPE_MOTO21 = 1;
	public static final int TYPE_HTC = 2;
	public static final int TYPE_FROYO = 3;
	public static final int TYPE_DROID22 = 4;
	
	public static final int TYPES_NUMBER = 4;
	
	boolean isSupported(Context context);
	
	void setOn(boolean on, Context context);
	
	boolean isOn(Context context);
	
	int getType();

}
