/* Part of the server replacement (stand-in for the app's servers): the processors of the app's start
 * (guest login, the app's data, device token, pictures, new-message count and push). */
package cn.meltavo.server;

import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class StartProcessors {

	static void register() {
		Server.register("MVekerAcc", "visitorLogin", StartProcessors::visitorLogin);
		Server.register("MVekerAcc", "updateUserInfo", StartProcessors::updateUserInfo);
		Server.register("MVekerAcc", "getAppInitDataNew", StartProcessors::getAppInitDataNew);
		Server.register("MVekerAcc", "getAppInitData", StartProcessors::getAppInitData);
		Server.register("MVekerAcc", "getWallIcons", StartProcessors::getWallIcons);
		Server.register("MVekerAcc", "getNewMsgCount", StartProcessors::getNewMsgCount);
		Server.register("AndroidSimplePush", "connect", StartProcessors::connect);
		Server.register("MVekerAcc", "getAppVersion", StartProcessors::getAppVersion);
		Server.register("MVekerAcc", "sendErrorInfo", StartProcessors::sendErrorInfo);
	}

	/** entid: the app's newest version code and where its package is (downloadurl, none in the data). */
	static ParamMap getAppVersion(ParamMap in) throws ServerError {
		JSONObject app = Server.data().get("apps", "id", in.getLong("entid"));
		if (app == null) {
			throw new ServerError("No such app");
		}
		return new ParamMap("versioncode", app.optInt("version"), "url", app.optString("downloadurl"));
	}

	/** errorinfo: a crash report, kept in the errors table. */
	static ParamMap sendErrorInfo(ParamMap in) {
		Server.data().insert("errors", "id", "errorinfo", in.getString("errorinfo"));
		return Server.result(0, "");
	}

	/** deviceid, entid: the device's guest of the app (made at its first visit), logged in. */
	static ParamMap visitorLogin(ParamMap in) {
		Data d = Server.data();
		long entid = in.getLong("entid");
		if (d.get("apps", "id", entid) == null) {
			return Server.result(1, "No such app");
		}
		JSONObject user = null;
		for (JSONObject t : d.find("terminals", "entid", entid, "deviceid", in.getString("deviceid", ""))) {
			if (user == null) {
				user = d.get("users", "userid", t.optLong("userid"), "guest", 1);
			}
		}
		if (user == null) {
			user = d.insert("users", "userid", "entid", entid, "username", "", "nickname", "游客", "mobile", "",
					"email", "", "iconuri", "", "guest", 1);
		}
		return login(user, in);
	}

	/**
	 * The answer of a login: result 0, the user, and as "id" the uteid of the user's terminal on the
	 * request's device (made at the user's first login there).
	 */
	static ParamMap login(JSONObject user, ParamMap in) {
		Data d = Server.data();
		String deviceid = in.getString("deviceid", "");
		JSONObject t = d.get("terminals", "userid", user.optLong("userid"), "deviceid", deviceid);
		if (t == null) {
			t = d.insert("terminals", "id", "userid", user.optLong("userid"), "entid", user.optLong("entid"),
					"deviceid", deviceid, "devicetoken", in.getString("devicetoken", deviceid));
		}
		ParamMap out = Data.map(user, "userid", "username", "nickname", "mobile", "iconuri", "email");
		out.put("result", 0);
		out.put("id", t.optLong("id"));
		return out;
	}

	/**
	 * userid and what changes: nickname, email, username; the devicetoken goes to the user's terminal on
	 * this device. With weiboflag it binds or unbinds a weibo account instead (WeiboProcessors.bind).
	 */
	static ParamMap updateUserInfo(ParamMap in) {
		Data d = Server.data();
		JSONObject user = d.get("users", "userid", in.getLong("userid"));
		if (user == null) {
			return Server.result(1, "No such user");
		}
		if (in.containsKey("weiboflag")) {
			ParamMap refused = WeiboProcessors.bind(user, in);
			return refused != null ? refused : Server.result(0, "");
		}
		for (String key : new String[] { "nickname", "email", "username" }) {
			if (in.containsKey(key)) {
				d.update(user, key, in.getString(key));
			}
		}
		for (JSONObject t : d.find("terminals", "userid", user.optLong("userid"), "deviceid", in.getString("deviceid", ""))) {
			d.update(t, "devicetoken", in.getString("devicetoken"));
		}
		return Server.result(0, "");
	}

	/** appid: appcount and appdata (the app), groupcount and groupdata (its groups, each with its modules). */
	static ParamMap getAppInitDataNew(ParamMap in) {
		Data d = Server.data();
		JSONObject app = d.get("apps", "id", in.getLong("appid"));
		List<JSONObject> groups = groups(app);
		ParamMap[] groupdata = new ParamMap[groups.size()];
		for (int i = 0; i < groupdata.length; i++) {
			List<JSONObject> modules = d.find("modules", "groupid", groups.get(i).optLong("groupid"));
			ParamMap[] moduledata = new ParamMap[modules.size()];
			for (int j = 0; j < moduledata.length; j++) {
				moduledata[j] = Data.map(modules.get(j));
			}
			groupdata[i] = Data.map(groups.get(i));
			groupdata[i].put("modulecount", moduledata.length);
			groupdata[i].put("moduledata", moduledata);
		}
		// An unknown app has appcount 0, which the app shows as "no such enterprise".
		ParamMap out = new ParamMap();
		out.put("appcount", app == null ? 0 : 1);
		out.put("appdata", app == null ? new ParamMap[0] : new ParamMap[] { Data.map(app) });
		out.put("groupcount", groupdata.length);
		out.put("groupdata", groupdata);
		return out;
	}

	/** appid: groupcount and groupdata, the groups in ModuleGroup.loadFromServerData's layout after their count. */
	static ParamMap getAppInitData(ParamMap in) throws ServerError {
		Data d = Server.data();
		JSONObject app = d.get("apps", "id", in.getLong("appid"));
		if (app == null) {
			throw new ServerError("No such app");
		}
		List<JSONObject> groups = groups(app);
		LEWriter w = new LEWriter().writeInt(groups.size());
		for (JSONObject g : groups) {
			w.writeLong(g.optLong("groupid")).writeLong(g.optLong("appid")).writeString(g.optString("groupname"))
					.writeString(g.optString("groupicon")).writeInt(g.optInt("grouporderflag"));
			List<JSONObject> modules = d.find("modules", "groupid", g.optLong("groupid"));
			w.writeInt(modules.size());
			for (JSONObject m : modules) {
				w.writeLong(m.optLong("moduleid")).writeLong(m.optLong("appid")).writeInt(m.optInt("moduletypeid"))
						.writeString(m.optString("moduletypename")).writeInt(m.optInt("style"))
						.writeString(m.optString("modulename")).writeString(m.optString("moduleicon"))
						.writeLong(m.optLong("updatetime")).writeInt(m.optInt("ifcommit"));
			}
		}
		ParamMap out = new ParamMap();
		out.put("groupcount", groups.size());
		out.put("groupdata", w.toByteArray());
		return out;
	}

	/** The app's groups by grouporderflag (none for no app). */
	private static List<JSONObject> groups(JSONObject app) {
		List<JSONObject> groups = new ArrayList<JSONObject>();
		if (app != null) {
			groups.addAll(Server.data().find("modulegroups", "appid", app.optLong("id")));
			groups.sort(Comparator.comparingInt(g -> g.optInt("grouporderflag")));
		}
		return groups;
	}

	/** ids (picture names), imgW, imgH, scan, type "png": datas, each picture fitted (null where there is none). */
	static ParamMap getWallIcons(ParamMap in) throws ServerError {
		String[] ids = in.get("ids", String[].class);
		if (ids == null) {
			throw new ServerError("No pictures asked");
		}
		byte[][] datas = new byte[ids.length][];
		try {
			for (int i = 0; i < ids.length; i++) {
				datas[i] = Server.picture(ids[i], in.getInt("imgW"), in.getInt("imgH"), in.getInt("scan"),
						"png".equals(in.getString("type")));
			}
		} catch (IOException e) {
			throw new ServerError("Bad picture");
		}
		ParamMap out = new ParamMap();
		out.put("datas", datas);
		return out;
	}

	/** uteid: count, the terminal's unread messages. */
	static ParamMap getNewMsgCount(ParamMap in) throws ServerError {
		int count = 0;
		for (JSONObject m : Server.data().find("messages", "uteid", terminal(in.getLong("uteid")).optLong("id"))) {
			count += m.optInt("readflag") == 0 ? 1 : 0;
		}
		ParamMap out = new ParamMap();
		out.put("count", count);
		return out;
	}

	/** uteid: the text of the terminal's next message not pushed yet, or "" (the text is the whole answer). */
	static ParamMap connect(ParamMap in) throws ServerError {
		Data d = Server.data();
		String text = "";
		for (JSONObject m : d.find("messages", "uteid", terminal(in.getLong("uteid")).optLong("id"))) {
			if (text.length() == 0 && m.optInt("pushed") == 0) {
				text = m.optString("msgcontent");
				d.update(m, "pushed", 1);
			}
		}
		ParamMap out = new ParamMap();
		out.put("data", text);
		return out;
	}

	/** The terminal (uteid); a ServerError when there is none. */
	static JSONObject terminal(long uteid) throws ServerError {
		JSONObject t = Server.data().get("terminals", "id", uteid);
		if (t == null) {
			throw new ServerError("No such user");
		}
		return t;
	}
}
