/* Part of the server replacement (stand-in for the app's servers): the WcashAcc server of the cash
 * terminal plugin (cn.meltavo.wangcash): verify codes (the SMS is the table "wcashcodes"), login, and
 * the identify / biz auth of a consumption code (a coupon's number) at a cash terminal. */
package cn.meltavo.server;

import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

class WcashProcessors {

	static void register() {
		Server.register("WcashAcc", "sendVerifyCode", WcashProcessors::sendVerifyCode);
		Server.register("WcashAcc", "loginUser", WcashProcessors::loginUser);
		Server.register("WcashAcc", "identify", WcashProcessors::identify);
		Server.register("WcashAcc", "bizAuth", WcashProcessors::bizAuth);
	}

	/** mobile: a new 4-digit code for it, kept in "wcashcodes" (what the SMS would carry), as verifyCode. */
	static ParamMap sendVerifyCode(ParamMap in) throws ServerError {
		String mobile = in.getString("mobile", "").trim();
		if (!AccountProcessors.isMobile(mobile)) {
			throw new ServerError("手机号码格式不正确");
		}
		ParamMap out = new ParamMap();
		out.put("verifyCode", AccountProcessors.sendCode("wcashcodes", "code", mobile));
		return out;
	}

	/** mobile, verifyCode (the last one sent, used once): the userId of the mobile's user (made at its first login). */
	static ParamMap loginUser(ParamMap in) throws ServerError {
		Data d = Server.data();
		String mobile = in.getString("mobile", "").trim();
		JSONObject code = d.get("wcashcodes", "mobile", mobile);
		if (code == null || !code.optString("code").equals(in.getString("verifyCode", "").trim())) {
			throw new ServerError("验证码错误");
		}
		d.rows("wcashcodes").remove(code);
		JSONObject user = d.get("wcashusers", "mobile", mobile);
		if (user == null) {
			user = d.insert("wcashusers", "userId", "mobile", mobile);
		}
		ParamMap out = new ParamMap();
		out.put("userId", String.valueOf(user.optLong("userId")));
		return out;
	}

	/**
	 * The checks of identify and bizAuth: a known user (else an error), then resultCode 1 for an
	 * unknown terminal (tmData, its number), 2 for no such coupon (dataToServ), 3 for a used one.
	 * Returns the coupon, or null with the result put in out.
	 */
	private static JSONObject check(ParamMap in, ParamMap out) throws ServerError {
		Data d = Server.data();
		String userId = in.getString("userId", "");
		if (!userId.matches("\\d{1,18}") || d.get("wcashusers", "userId", Long.parseLong(userId)) == null) {
			throw new ServerError("用户未登录");
		}
		Object tmData = in.get("tmData");
		String tmno = tmData instanceof byte[] ? new String((byte[]) tmData, StandardCharsets.UTF_8) : "";
		String couponid = in.getString("dataToServ", "");
		JSONObject coupon = couponid.matches("\\d{1,18}") ? d.get("coupons", "couponid", Long.parseLong(couponid)) : null;
		if (d.get("cashterminals", "tmno", tmno) == null) {
			out.put("resultCode", 1);
			out.put("resultError", "未知的收银终端");
		} else if (coupon == null) {
			out.put("resultCode", 2);
			out.put("resultError", "消费码无效");
		} else if (coupon.optLong("usetime") != 0) {
			out.put("resultCode", 3);
			out.put("resultError", "消费码已使用");
		} else {
			out.put("resultCode", 0);
			return coupon;
		}
		return null;
	}

	/** userId, dataToServ (a coupon's number), tmData: whether the coupon may be used there; dataFromServ its name. */
	static ParamMap identify(ParamMap in) throws ServerError {
		ParamMap out = new ParamMap();
		JSONObject coupon = check(in, out);
		if (coupon != null) {
			out.put("dataFromServ", coupon.optString("favorname"));
		}
		return out;
	}

	/**
	 * As identify, and then the coupon is used at the terminal; authResultPacket (for the terminal)
	 * is "couponid,terminal number,use time".
	 */
	static ParamMap bizAuth(ParamMap in) throws ServerError {
		ParamMap out = new ParamMap();
		JSONObject coupon = check(in, out);
		if (coupon != null) {
			String tmno = new String((byte[]) in.get("tmData"), StandardCharsets.UTF_8);
			long now = System.currentTimeMillis();
			Server.data().update(coupon, "usetime", now, "useserial", tmno);
			out.put("dataFromServ", coupon.optString("favorname"));
			out.put("authResultPacket", (coupon.optLong("couponid") + "," + tmno + "," + now).getBytes(StandardCharsets.UTF_8));
		}
		return out;
	}
}
