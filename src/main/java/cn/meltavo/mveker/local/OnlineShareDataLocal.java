/*
 * Keeps one long value, the start id, in a private preferences file that is separate from the main
 * settings, and lets callers watch that file for changes. A lazily created instance stores the
 * file and a single editor in static fields, and every method uses them.
 */
package cn.meltavo.mveker.local;

import android.content.Context;
import android.content.SharedPreferences;

public class OnlineShareDataLocal {
	private static SharedPreferences sharedPreferences;
	private static OnlineShareDataLocal cm = null;
	private static SharedPreferences.Editor editor;

	/**
	 * Only the first call's context opens the file; later calls return the same instance and
	 * ignore their argument.
	 */
	public static OnlineShareDataLocal getInstance(Context context) {
		if (cm == null) {
			cm = new OnlineShareDataLocal();
			sharedPreferences = context.getSharedPreferences("mveker_online",
					Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
		}

		return cm;
	}

	private OnlineShareDataLocal() {
	}
	
	public void setStartId(long startId) {
		editor.putLong("startId", startId);
		editor.commit();
	}
	
	/**
	 * Returns 0 when no start id has been stored.
	 */
	public long getStartId() {
		return sharedPreferences.getLong("startId", 0);
	}

	public void register(
			SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
		sharedPreferences
				.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	public void unregister(
			SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
		sharedPreferences
				.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

}
