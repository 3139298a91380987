/*
 * Lazily creates one shared instance and stores the user id in the private "Fortune" preferences
 * file.
 */
package cn.meltavo.wangcash.request;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserPrefs {

	private static UserPrefs instance = null;
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;
	
	private UserPrefs() {
		
	}
	
	public static UserPrefs getInstance(Context context) {
		if (instance == null) {
			instance = new UserPrefs();
			preferences = context.getSharedPreferences("Fortune", Context.MODE_PRIVATE);
			editor = preferences.edit();
		}
		return instance;
	}

	/**
	 * Both accessors use static fields set only by getInstance, so getInstance must run first;
	 * returns null when no id is stored.
	 */
	public static String getUserId(){
		String result = preferences.getString("userId", null);
		return result; 
	}
	
	public static void setUserId(String userId){
		editor.putString("userId", userId);
		editor.commit();
	}
}
