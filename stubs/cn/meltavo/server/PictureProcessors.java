/* Part of the server replacement (stand-in for the app's servers): the offers (favors) of a module
 * and receiving an offer's coupon, and the sales people of a module. (The picture modules' records
 * come from getInformationByModuleidPaginationNew, in MagazineProcessors.) */
package cn.meltavo.server;

import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class PictureProcessors {

	static void register() {
		Server.register("MVekerAcc", "getFavorListByEntModule", PictureProcessors::getFavorListByEntModule);
		Server.register("MVekerAcc", "getSalesInfoListByModuleid", PictureProcessors::getSalesInfoListByModuleid);
		Server.register("MVekerAcc", "receoverCoupon", PictureProcessors::receoverCoupon);
	}

	/**
	 * entid, moduleid: all the module's offers by sort; count, size, updatetime (the module's) and
	 * datas: int count, then each offer in Favor.loadFromServerData's layout.
	 */
	static ParamMap getFavorListByEntModule(ParamMap in) throws ServerError {
		Data d = Server.data();
		JSONObject module = d.get("modules", "moduleid", in.getLong("moduleid"), "appid", in.getLong("entid"));
		if (module == null) {
			throw new ServerError("No such module");
		}
		List<JSONObject> favors = d.find("favors", "moduleid", in.getLong("moduleid"));
		favors.sort((a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
		LEWriter w = new LEWriter().writeInt(favors.size());
		for (JSONObject f : favors) {
			w.writeLong(f.optLong("favorid")).writeString(f.optString("favorname")).writeString(f.optString("favordesc"))
					.writeLong(f.optLong("starttime")).writeLong(f.optLong("endtime")).writeLong(f.optLong("createtime"))
					.writeInt(f.optInt("totalnum")).writeInt(f.optInt("maxdownnum")).writeInt(f.optInt("downnum"))
					.writeDouble(f.optDouble("discount", 0)).writeDouble(f.optDouble("cash", 0))
					.writeString(f.optString("picurl")).writeInt(f.optInt("sort"))
					.writeDouble(f.optDouble("originalprice", 0)).writeInt(f.optInt("favortype"))
					.writeLong(module.optLong("appid"));
		}
		ParamMap out = new ParamMap();
		out.put("updatetime", module.optLong("updatetime"));
		out.put("count", favors.size());
		out.put("size", favors.size());
		out.put("datas", w.toByteArray());
		return out;
	}

	/**
	 * moduleid, startid, limit: the module's sales people by id, the page after startid; count,
	 * size and datas: int count, then each in Saler.loadFromServerData's layout.
	 */
	static ParamMap getSalesInfoListByModuleid(ParamMap in) {
		List<JSONObject> all = Server.data().find("salers", "moduleid", in.getLong("moduleid"));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (JSONObject s : all) {
			if (s.optLong("id") > in.getLong("startid") && page.size() < in.getInt("limit")) {
				page.add(s);
			}
		}
		LEWriter w = new LEWriter().writeInt(page.size());
		for (JSONObject s : page) {
			w.writeLong(s.optLong("id")).writeString(s.optString("name")).writeString(s.optString("photo"))
					.writeString(s.optString("mobile"));
		}
		ParamMap out = new ParamMap();
		out.put("count", page.size());
		out.put("size", all.size());
		out.put("datas", w.toByteArray());
		return out;
	}

	/**
	 * uteid, favorid: a coupon of the offer for the user (result 0, couponid); result 1 and the
	 * reason when the offer is over, has none left, or the user holds as many as one may.
	 */
	static ParamMap receoverCoupon(ParamMap in) throws ServerError {
		Data d = Server.data();
		long uteid = in.getLong("uteid");
		StartProcessors.terminal(uteid);
		JSONObject favor = d.get("favors", "favorid", in.getLong("favorid"));
		if (favor == null) {
			return Server.result(1, "No such offer");
		}
		long now = System.currentTimeMillis();
		if (now < favor.optLong("starttime") || now > favor.optLong("endtime")) {
			return Server.result(1, "The offer is not running");
		}
		if (favor.optInt("downnum") <= 0) {
			return Server.result(1, "No coupons left");
		}
		if (d.find("coupons", "favorid", favor.optLong("favorid"), "uteid", uteid).size() >= favor.optInt("maxdownnum")) {
			return Server.result(1, "You hold as many of these coupons as one may");
		}
		// the coupon keeps the offer's terms, as the user's coupon list shows them
		JSONObject coupon = d.insert("coupons", "couponid", "uteid", uteid, "createtime", now, "usetime", 0L);
		for (String key : new String[] { "favorid", "favorname", "favordesc", "starttime", "endtime", "discount", "cash",
				"picurl", "originalprice", "favortype" }) {
			d.update(coupon, key, favor.opt(key));
		}
		JSONObject module = d.get("modules", "moduleid", favor.optLong("moduleid"));
		d.update(coupon, "entid", module == null ? 0L : module.optLong("appid"));
		d.update(favor, "downnum", favor.optInt("downnum") - 1);
		ParamMap out = Server.result(0, "");
		out.put("couponid", coupon.optLong("couponid"));
		return out;
	}
}
