/* Part of the server replacement (stand-in for the app's servers): the processors of the account jobs
 * (log in, register, SMS codes, password, mobile binding, profile picture, uploads, code verification).
 * An SMS can't be sent here: a code "sent" to a mobile is a row of the table verifycodes. */
package cn.meltavo.server;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;

class AccountProcessors {

	private static final SecureRandom random = new SecureRandom();

	static void register() {
		Server.register("MVekerAcc", "userLogin", AccountProcessors::userLogin);
		Server.register("MVekerAcc", "userLoginExtend", AccountProcessors::userLoginExtend);
		Server.register("MVekerAcc", "userReg", AccountProcessors::userReg);
		Server.register("MVekerAcc", "sendVerifyMsgNew", AccountProcessors::sendVerifyMsgNew);
		Server.register("MVekerAcc", "checkMobileAvailable", AccountProcessors::checkMobileAvailable);
		Server.register("MVekerAcc", "resetPassword", AccountProcessors::resetPassword);
		Server.register("MVekerAcc", "getActivePassword", AccountProcessors::getActivePassword);
		Server.register("MVekerAcc", "updateIcon", AccountProcessors::updateIcon);
		Server.register("MVekerAcc", "uploadImg", AccountProcessors::uploadImg);
		Server.register("MVekerAcc", "boundUserinfo", AccountProcessors::boundUserinfo);
		Server.register("MVekerAcc", "scanmcode", AccountProcessors::scanmcode);
	}

	/** The app's registered (not guest) user whose username, mobile or email is the account, or null. */
	private static JSONObject account(long entid, String account) {
		if (account == null || account.trim().length() == 0) {
			return null;
		}
		for (JSONObject u : Server.data().find("users", "entid", entid)) {
			if (u.optInt("guest") == 0 && (account.equals(u.optString("username"))
					|| account.equals(u.optString("mobile")) || account.equals(u.optString("email")))) {
				return u;
			}
		}
		return null;
	}

	static boolean isMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	/**
	 * "Sends" a new 4-digit code to the mobile: the code that the mobile's last SMS holds, kept under
	 * key in the mobile's row of table. Returns the code.
	 */
	static String sendCode(String table, String key, String mobile) {
		Data d = Server.data();
		String vno = String.format("%04d", random.nextInt(10000));
		JSONObject row = d.get(table, "mobile", mobile);
		if (row == null) {
			d.insert(table, "id", "mobile", mobile, key, vno);
		} else {
			d.update(row, key, vno);
		}
		return vno;
	}

	/** True if vno is the code last sent to the mobile; a code serves once. */
	private static boolean useCode(String mobile, String vno) {
		JSONObject row = Server.data().get("verifycodes", "mobile", mobile);
		if (row == null || vno == null || vno.length() == 0 || !vno.equals(row.optString("vno"))) {
			return false;
		}
		Server.data().update(row, "vno", "");
		return true;
	}

	/** account (mobile, email or username), userpass, entid: the user, logged in. */
	static ParamMap userLogin(ParamMap in) {
		JSONObject user = account(in.getLong("entid"), in.getString("account"));
		if (user == null || !user.optString("userpass").equals(in.getString("userpass"))) {
			return Server.result(1, "Wrong account or password");
		}
		return StartProcessors.login(user, in);
	}

	/** weibouid + weibotoken (Sina) or qqopenid + qqtoken (Tencent), nickname, entid: that weibo's user (made at its first login). */
	static ParamMap userLoginExtend(ParamMap in) {
		Data d = Server.data();
		boolean sina = in.containsKey("weibouid");
		String idKey = sina ? "weibouid" : "qqopenid";
		String uid = in.getString(idKey);
		if (uid == null || uid.length() == 0) {
			return Server.result(1, "No weibo account");
		}
		long entid = in.getLong("entid");
		JSONObject user = d.get("users", "entid", entid, idKey, uid);
		if (user == null) {
			user = d.insert("users", "userid", "entid", entid, "username", "", "nickname", in.getString("nickname", ""),
					"mobile", "", "email", "", "iconuri", "", idKey, uid);
		}
		d.update(user, sina ? "weibotoken" : "qqtoken", in.getString(sina ? "weibotoken" : "qqtoken"));
		return StartProcessors.login(user, in);
	}

	/** account (a mobile with its code vno, or an email), userpass, nickname, entid: the new user, logged in. */
	static ParamMap userReg(ParamMap in) {
		String account = in.getString("account", "").trim();
		long entid = in.getLong("entid");
		if (account(entid, account) != null) {
			return Server.result(1, "This account is already registered");
		}
		boolean mobile = isMobile(account);
		if (!mobile && !account.contains("@")) {
			return Server.result(1, "Register with a mobile number or an email");
		}
		if (mobile && !useCode(account, in.getString("vno"))) {
			return Server.result(1, "Wrong verification code");
		}
		JSONObject user = Server.data().insert("users", "userid", "entid", entid, "username", account,
				"nickname", in.getString("nickname", ""), "mobile", mobile ? account : "", "email", mobile ? "" : account,
				"iconuri", "", "userpass", in.getString("userpass", ""));
		return StartProcessors.login(user, in);
	}

	/** mobile, appid: a new code to the mobile. */
	static ParamMap sendVerifyMsgNew(ParamMap in) throws ServerError {
		String mobile = in.getString("mobile");
		if (!isMobile(mobile)) {
			throw new ServerError("No valid mobile number");
		}
		sendCode("verifycodes", "vno", mobile);
		return Server.result(0, "");
	}

	/** mobile, entid: if no account has the mobile yet, a code to it (for userReg). */
	static ParamMap checkMobileAvailable(ParamMap in) {
		String mobile = in.getString("mobile");
		if (account(in.getLong("entid"), mobile) != null) {
			return Server.result(1, "This mobile number is already registered");
		}
		sendCode("verifycodes", "vno", mobile);
		return Server.result(0, "");
	}

	/** userid, userpass (new), vno (the code sent to the user's mobile): the new password. */
	static ParamMap resetPassword(ParamMap in) {
		JSONObject user = Server.data().get("users", "userid", in.getLong("userid"));
		if (user == null) {
			return Server.result(1, "No such user");
		}
		if (!useCode(user.optString("mobile"), in.getString("vno"))) {
			return Server.result(1, "Wrong verification code");
		}
		Server.data().update(user, "userpass", in.getString("userpass"));
		return Server.result(0, "Password changed");
	}

	/** mobile, entid: a new 6-digit password for the account of the mobile, "sent" to it. */
	static ParamMap getActivePassword(ParamMap in) {
		JSONObject user = account(in.getLong("entid"), in.getString("mobile"));
		if (user == null || !user.optString("mobile").equals(in.getString("mobile"))) {
			return Server.result(1, "No account has this mobile number");
		}
		Server.data().update(user, "userpass", String.format("%06d", random.nextInt(1000000)));
		return Server.result(0, "");
	}

	/** Keeps an uploaded picture (table uploads, served by the picture endpoints); returns its name. */
	private static String keep(byte[] img, String prefix) throws ServerError {
		if (img == null || img.length == 0) {
			throw new ServerError("No picture");
		}
		Data d = Server.data();
		String name = prefix + (d.rows("uploads").size() + 1) + (img[0] == (byte) 0x89 ? ".png" : ".jpg");
		d.insert("uploads", "id", "name", name, "data", Base64.getEncoder().encodeToString(img));
		return name;
	}

	/** userid, imgdata: the user's new picture; iconuri, its name. */
	static ParamMap updateIcon(ParamMap in) throws ServerError {
		JSONObject user = Server.data().get("users", "userid", in.getLong("userid"));
		if (user == null) {
			throw new ServerError("No such user");
		}
		String name = keep(in.get("imgdata", byte[].class), "icon_" + user.optLong("userid") + "_");
		Server.data().update(user, "iconuri", name);
		ParamMap out = Server.result(0, "");
		out.put("iconuri", name);
		return out;
	}

	/** imgdata: the picture kept; the answer is its address alone. */
	static ParamMap uploadImg(ParamMap in) throws ServerError {
		ParamMap out = new ParamMap();
		out.put("data", CommAsyncTask.AFINAL_IMG_URL + keep(in.get("imgdata", byte[].class), "upload_"));
		return out;
	}

	/** userid, operflag 1 (bind mobile with its code vno) or 0 (unbind): the user, as a login gives it. */
	static ParamMap boundUserinfo(ParamMap in) {
		Data d = Server.data();
		JSONObject user = d.get("users", "userid", in.getLong("userid"));
		if (user == null) {
			return Server.result(1, "No such user");
		}
		if (in.getInt("operflag") == 0) {
			d.update(user, "mobile", "");
			return Server.result(0, "");
		}
		String mobile = in.getString("mobile");
		JSONObject other = account(user.optLong("entid"), mobile);
		if (other != null && other != user) {
			return Server.result(1, "This mobile number is bound to another account");
		}
		if (!useCode(mobile, in.getString("vno"))) {
			return Server.result(1, "Wrong verification code");
		}
		d.update(user, "mobile", mobile);
		return StartProcessors.login(user, in);
	}

	/**
	 * mcode (the number of a coupon's code image), serial (the scanning device): the coupon used now;
	 * retMap {status 0 used now, 1 no such coupon, 2 used before; info}.
	 */
	static ParamMap scanmcode(ParamMap in) throws ServerError {
		String mcode = in.getString("mcode");
		if (mcode == null || !mcode.matches("\\d{1,18}")) {
			throw new ServerError("Not a coupon code");
		}
		Data d = Server.data();
		JSONObject coupon = d.get("coupons", "couponid", Long.parseLong(mcode));
		ParamMap retMap = new ParamMap();
		if (coupon == null) {
			retMap.put("status", 1);
			retMap.put("info", "No such coupon");
		} else if (coupon.optLong("usetime") != 0) {
			retMap.put("status", 2);
			retMap.put("info", "This coupon was used before");
		} else {
			d.update(coupon, "usetime", System.currentTimeMillis(), "useserial", in.getString("serial"));
			retMap.put("status", 0);
			retMap.put("info", "Coupon verified: " + coupon.optString("favorname"));
		}
		ParamMap out = Server.result(0, "");
		out.put("retMap", retMap);
		return out;
	}
}
