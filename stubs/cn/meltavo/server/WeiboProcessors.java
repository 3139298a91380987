/* Part of the server replacement (stand-in for the app's servers): the processors of the weibo jobs
 * (the shop's Sina weibo account, binding a user's Sina or Tencent weibo). The Sina weibo service's
 * own data (tables sina_*) is played by the Sina SDK stand-in, com.weibo.net.Weibo. */
package cn.meltavo.server;

import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

class WeiboProcessors {

	static void register() {
		Server.register("MVekerAcc", "getWebInfoByEntid", WeiboProcessors::getWebInfoByEntid);
	}

	/** entid: screen_name, the app's Sina weibo account (table webinfos). */
	static ParamMap getWebInfoByEntid(ParamMap in) {
		JSONObject info = Server.data().get("webinfos", "entid", in.getLong("entid"));
		if (info == null || info.optString("screen_name").length() == 0) {
			return Server.result(1, "This app has no weibo");
		}
		ParamMap out = Server.result(0, "");
		out.put("screen_name", info.optString("screen_name"));
		return out;
	}

	/**
	 * updateUserInfo's weiboflag: 1 binds the Sina weibo (weibouid, weibotoken), 2 unbinds it, 3 binds
	 * the Tencent weibo (qqopenid, qqtoken), 4 unbinds it. A weibo account binds one user of an app.
	 * Null if done, else the refusal.
	 */
	static ParamMap bind(JSONObject user, ParamMap in) {
		int flag = in.getInt("weiboflag");
		boolean sina = flag <= 2;
		String idKey = sina ? "weibouid" : "qqopenid";
		String tokenKey = sina ? "weibotoken" : "qqtoken";
		if (flag == 2 || flag == 4) {
			Server.data().update(user, idKey, "", tokenKey, "");
			return null;
		}
		String uid = String.valueOf(in.get(idKey));
		if (!in.containsKey(idKey) || uid.length() == 0 || in.getString(tokenKey, "").length() == 0) {
			return Server.result(1, "No weibo account");
		}
		for (JSONObject other : Server.data().find("users", "entid", user.optLong("entid"), idKey, uid)) {
			if (other != user) {
				return Server.result(1, "This weibo account is bound to another user");
			}
		}
		Server.data().update(user, idKey, uid, tokenKey, in.getString(tokenKey));
		return null;
	}
}
