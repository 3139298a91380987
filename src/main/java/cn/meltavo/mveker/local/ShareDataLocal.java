/*
 * Persists the app's settings and session data in one private preferences file: style choices, the
 * last, start and end map positions, the user profile, weibo login tokens, delivery details and
 * assorted flags. getInstance creates the instance once and keeps the file and a single editor in
 * static fields. Every setter writes through that shared editor and calls commit, so the change is
 * written before the setter returns. Getters read straight from the file with per-key defaults,
 * and listeners added through register hear about changes to any key.
 */
package cn.meltavo.mveker.local;

import android.content.Context;
import android.content.SharedPreferences;

import cn.meltavo.mveker.R;
import cn.meltavo.mveker.vo.User;

import com.baidu.mapapi.GeoPoint;

public class ShareDataLocal {
	/**
	 * Public, so other classes can read or change the file directly without going through these
	 * methods.
	 */
	public static SharedPreferences sharedPreferences;
	private static ShareDataLocal cm = null;
	/**
	 * One editor shared by all setters, so edits from any caller go out with whichever commit runs
	 * next.
	 */
	public static SharedPreferences.Editor editor;
	/**
	 * Replaced on every getInstance call and used only by getLastGeoAddr for its default text.
	 */
	private static Context mContext;

	/**
	 * The file and editor are set up only on the first call, but the context is replaced every
	 * time, so getLastGeoAddr resolves its default through the most recent caller's context.
	 */
	public static ShareDataLocal getInstance(Context context) {
		mContext = context;
		if (cm == null) {
			cm = new ShareDataLocal();
			sharedPreferences = context.getSharedPreferences("mveker",
					Context.MODE_PRIVATE);
			editor = sharedPreferences.edit();
		}

		return cm;
	}

	private ShareDataLocal() {
	}

	/**
	 * Null removes the key instead of storing it, so getStringValue then returns the caller's
	 * default.
	 */
	public void setStringValue(String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	public String getStringValue(String key, String defaultVal) {
		return sharedPreferences.getString(key, defaultVal);
	}

	public void setIntValue(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public int getIntValue(String key, int defaultVal) {
		return sharedPreferences.getInt(key, defaultVal);
	}

	public void removeValue(String key) {
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Defaults to true, so a fresh install reports a first login until false is stored.
	 */
	public boolean getFirstLogin() {
		return sharedPreferences.getBoolean("firstLogin", true);
	}

	public void setFirstLogin(boolean firstLogin) {
		editor.putBoolean("firstLogin", firstLogin);
		editor.commit();
	}

	public void setAppStyle(int style) {
		editor.putInt("appstyle", style);
		editor.commit();
	}

	public int getAppStyle() {
		return sharedPreferences.getInt("appstyle", 1);
	}
	
	public void setAppModuleStyle(int style) {
		editor.putInt("appmodulestyle", style);
		editor.commit();
	}

	/**
	 * Falls back to 5, while the other style getters fall back to 1.
	 */
	public int getAppModuleStyle() {
		return sharedPreferences.getInt("appmodulestyle", 5);
	}

	public void setColorStyle(int colorstyle) {
		editor.putInt("colorStyle", colorstyle);
		editor.commit();
	}

	public int getColorStyle() {
		return sharedPreferences.getInt("colorStyle", 1);
	}

	public void setLayoutStyle(int layoutstyle) {
		editor.putInt("layoutStyle", layoutstyle);
		editor.commit();
	}

	public int getLayoutStyle() {
		return sharedPreferences.getInt("layoutStyle", 1);
	}

	/**
	 * With no saved address, returns the text of R.string.geting_address_information from the
	 * resources of the latest context passed to getInstance.
	 */
	public String getLastGeoAddr() {
		return sharedPreferences.getString("lastGeoAddr", mContext
				.getResources().getString(R.string.geting_address_information));
	}

	public void setLastGeoAddr(String addr) {
		if (addr == null) {
			editor.remove("lastGeoAddr");
		} else {
			editor.putString("lastGeoAddr", addr);
		}
		editor.commit();
	}
	
	public String getWXAppid() {
		return sharedPreferences.getString("wxappid", "");
	}

	public void setWXAppid(String wxappid) {
		if (wxappid == null) {
			editor.remove("wxappid");
		} else {
			editor.putString("wxappid", wxappid);
		}
		editor.commit();
	}

	public String getErrorInfo() {
		return sharedPreferences.getString("errorInfo", "");
	}

	public void setErrorInfo(String errorInfo) {
		if (errorInfo == null) {
			editor.remove("errorInfo");
		} else {
			editor.putString("errorInfo", errorInfo);
		}
		editor.commit();
	}
	
	public String getErrorNetworkInfo() {
		return sharedPreferences.getString("errorNetworkInfo", "");
	}

	public void setErrorNetworkInfo(String errorNetworkInfo) {
		if (errorNetworkInfo == null) {
			editor.remove("errorNetworkInfo");
		} else {
			editor.putString("errorNetworkInfo", errorNetworkInfo);
		}
		editor.commit();
	}

	/**
	 * Stores the GeoPoint's integer microdegrees; for example, a latitude of 39.9 degrees is kept
	 * as 39900000. gp is dereferenced directly, so it must not be null.
	 */
	public void setLastGeoPoint(GeoPoint gp) {
		editor.putInt("latitude", gp.getLatitudeE6());
		editor.putInt("longitude", gp.getLongitudeE6());
		editor.commit();
	}

	/**
	 * A stored pair of 0 and 0 cannot be told apart from no data, so both cases return null; the
	 * start and end getters below follow the same rule.
	 */
	public GeoPoint getLastGeoPoint() {
		int latitude = sharedPreferences.getInt("latitude", 0);
		int longitude = sharedPreferences.getInt("longitude", 0);

		if (latitude == 0 && longitude == 0) {
			return null;
		} else {
			return new GeoPoint(latitude, longitude);
		}
	}

	public void setStartGeoPoint(GeoPoint gp) {
		editor.putInt("startlatitude", gp.getLatitudeE6());
		editor.putInt("startlongitude", gp.getLongitudeE6());
		editor.commit();
	}

	public GeoPoint getStartGeoPoint() {
		int latitude = sharedPreferences.getInt("startlatitude", 0);
		int longitude = sharedPreferences.getInt("startlongitude", 0);

		if (latitude == 0 && longitude == 0) {
			return null;
		} else {
			return new GeoPoint(latitude, longitude);
		}
	}

	public void setEndGeoPoint(GeoPoint gp) {
		editor.putInt("endlatitude", gp.getLatitudeE6());
		editor.putInt("endlongitude", gp.getLongitudeE6());
		editor.commit();
	}

	public GeoPoint getEndGeoPoint() {
		int latitude = sharedPreferences.getInt("endlatitude", 0);
		int longitude = sharedPreferences.getInt("endlongitude", 0);

		if (latitude == 0 && longitude == 0) {
			return null;
		} else {
			return new GeoPoint(latitude, longitude);
		}
	}

	/**
	 * Saves the current wall-clock time in milliseconds since the epoch; getlastTime returns 0 if
	 * this was never called.
	 */
	public void setLastTime() {
		editor.putLong("lasttime", System.currentTimeMillis());
		editor.commit();
	}

	public long getlastTime() {
		return sharedPreferences.getLong("lasttime", 0);
	}

	/**
	 * The trimmed theme name itself becomes the key, so it shares the file's key space with every
	 * fixed key here; a null or empty name writes and commits nothing.
	 */
	public void setLastMagazineId(String magazineThemeName, long id) {
		if (magazineThemeName == null || magazineThemeName.length() == 0) {
			return;
		} else {
			editor.putLong(magazineThemeName.trim(), id);
		}

		editor.commit();
	}

	/**
	 * A null or empty name returns 0 without reading the file; a name with no stored id also
	 * yields 0.
	 */
	public long getLastMagazineId(String magazineThemeName) {
		if (magazineThemeName == null || magazineThemeName.length() == 0) {
			return 0;
		} else {
			return sharedPreferences.getLong(magazineThemeName, 0);
		}
	}
	
	public void setMessage(String msgcontent){
		editor.putString("msgcontent", msgcontent);
		editor.commit();
	}
	
	public String getMessage(){
		return sharedPreferences.getString("msgcontent", "");
	}

	/**
	 * Zero removes the key instead of storing it; because getVersionCode defaults to 0, reads look
	 * the same either way.
	 */
	public void setVersionCode(int version_code) {
		if (version_code == 0) {
			editor.remove("version_code");
		} else {
			editor.putInt("version_code", version_code);
		}
		editor.commit();
	}

	public int getVersionCode() {
		return sharedPreferences.getInt("version_code", 0);
	}

	public void setAppInfoId(long appinfoid) {
		editor.putLong("appinfoid", appinfoid);
		editor.commit();
	}

	public String getPackageName() {
		return sharedPreferences.getString("packageName", "");
	}

	public void setPackageName(String packageName) {
		editor.putString("packageName", packageName);
		editor.commit();
	}

	public long getAppInfoId() {
		return sharedPreferences.getLong("appinfoid", 0);
	}

	/**
	 * All seven fields go out in a single commit.
	 */
	public void setUserInfo(long uteid, long userid, String username,
			String nickname, String mobile, String iconuri, String email) {
		editor.putLong("uteid", uteid);
		editor.putLong("userid", userid);
		editor.putString("username", username);
		editor.putString("nickname", nickname);
		editor.putString("mobile", mobile);
		editor.putString("iconuri", iconuri);
		editor.putString("email", email);
		editor.commit();
	}

	/**
	 * The userid decides whether a user is present: when it is 0 or missing, the method returns
	 * null; otherwise every field is read, with "" for any missing string. For example, after
	 * clearUserInfo stores userid 0, this returns null.
	 */
	public User getUserInfo() {
		User u = null;
		if (sharedPreferences.getLong("userid", 0l) == 0l) {
			return null;
		} else {
			u = new User();

			u.uteid = sharedPreferences.getLong("uteid", 0l);
			u.userid = sharedPreferences.getLong("userid", 0l);
			u.username = sharedPreferences.getString("username", "");
			u.nickname = sharedPreferences.getString("nickname", "");
			u.mobile = sharedPreferences.getString("mobile", "");
			u.iconuri = sharedPreferences.getString("iconuri", "");
			u.email = sharedPreferences.getString("email", "");
		}

		return u;
	}

	/**
	 * Overwrites the profile with zeros and empty strings through setUserInfo, which commits, then
	 * removes both weibo user ids in a second commit; weibo tokens and expiry are kept.
	 */
	public void clearUserInfo() {
		setUserInfo(0L, 0L, "", "", "", "", "");

		editor.remove("sinaUId");
		editor.remove("tencentUId");
		editor.commit();
	}

	public void setSinaWeiboToken(String sinaToken) {
		editor.putString("sinaToken", sinaToken);
		editor.commit();
	}

	public void setTencentWeiboToken(String tencentToken) {
		editor.putString("tencentToken", tencentToken);
		editor.commit();
	}

	/**
	 * The weibo getters default to null rather than "", so callers can tell a missing value from
	 * an empty one.
	 */
	public String getSinaWeiboToken() {
		return sharedPreferences.getString("sinaToken", null);
	}

	public String getTencentWeiboToken() {
		return sharedPreferences.getString("tencentToken", null);
	}

	public void setSinaExpiresIn(String sinaExpiresIn) {
		editor.putString("sinaExpiresIn", sinaExpiresIn);
		editor.commit();
	}

	public String getSinaExpiresIn() {
		return sharedPreferences.getString("sinaExpiresIn", null);
	}

	public void setSinaUId(String sinaUID) {
		editor.putString("sinaUId", sinaUID);
		editor.commit();
	}

	public String getSinaUId() {
		return sharedPreferences.getString("sinaUId", null);
	}

	/**
	 * Type 0 clears the Sina id, expiry and token; any other value clears the Tencent id, token
	 * secret and token.
	 */
	public void loginoutWeibo(int weiboType) {
		if (weiboType == 0) {
			editor.remove("sinaUId");
			editor.remove("sinaExpiresIn");
			editor.remove("sinaToken");
		} else {
			editor.remove("tencentUId");
			editor.remove("tencentTokenSecret");
			editor.remove("tencentToken");
		}
		editor.commit();
	}

	public void setTencentUId(String tencentUId) {
		editor.putString("tencentUId", tencentUId);
		editor.commit();
	}

	public String getTencentUId() {
		return sharedPreferences.getString("tencentUId", null);
	}

	public void setTencenTokenSecret(String tencentTokenSecret) {
		editor.putString("tencentTokenSecret", tencentTokenSecret);
		editor.commit();
	}

	public String getTencentTokenSecret() {
		return sharedPreferences.getString("tencentTokenSecret", null);
	}

	public void setNewMessageCount(int count) {
		editor.putInt("newmsgcount", count);
		editor.commit();
	}

	public int getNewMessageCount() {
		return sharedPreferences.getInt("newmsgcount", 0);
	}

	/**
	 * This flag and the two "have" flags after it read false until they are set.
	 */
	public boolean getHaveFavor() {
		return sharedPreferences.getBoolean("haveFavor", false);
	}

	public void setHaveFavor(boolean tag) {
		editor.putBoolean("haveFavor", tag);
		editor.commit();
	}
	
	public boolean getHaveProduct() {
		return sharedPreferences.getBoolean("haveProduct", false);
	}

	public void sethaveProduct(boolean tag) {
		editor.putBoolean("haveProduct", tag);
		editor.commit();
	}
	
	public boolean getHaveMyAct() {
		return sharedPreferences.getBoolean("haveMyAct", false);
	}
	
	public void sethaveMyAct(boolean tag) {
		editor.putBoolean("haveMyAct", tag);
		editor.commit();
	}

	public void setRecreationUrl(String realTimeUrl) {
		editor.putString("realtimeurl", realTimeUrl);
		editor.commit();
	}

	public String getRecreationUrl() {
		return sharedPreferences.getString("realtimeurl", null);
	}

	/**
	 * The four delivery fields read as "" until they are set.
	 */
	public String getReceiveName() {
		return sharedPreferences.getString("receivename", "");
	}

	public void setReceiveName(String receivename) {
		editor.putString("receivename", receivename);
		editor.commit();
	}

	public String getReceiveTel() {
		return sharedPreferences.getString("receivetel", "");
	}

	public void setReceiveTel(String receivetel) {
		editor.putString("receivetel", receivetel);
		editor.commit();
	}

	public String getReceiveAddress() {
		return sharedPreferences.getString("receiveaddress", "");
	}

	public void setReceiveAddress(String receiveaddress) {
		editor.putString("receiveaddress", receiveaddress);
		editor.commit();
	}

	public String getReceiveDiy() {
		return sharedPreferences.getString("receivediy", "");
	}

	public void setReceiveDiy(String receivediy) {
		editor.putString("receivediy", receivediy);
		editor.commit();
	}

	/**
	 * The listener is called for a change to any key in this file, not just one key.
	 */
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
