/* Part of the server replacement (stand-in for the app's servers): coupons, business activities and
 * their sign-ups, surveys and the FAQ. */
package cn.meltavo.server;

import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class CouponProcessors {

	static void register() {
		Server.register("MVekerAcc", "getUserCouponList", CouponProcessors::getUserCouponList);
		Server.register("MVekerAcc", "deleteCoupon", CouponProcessors::deleteCoupon);
		Server.register("MVekerAcc", "getTpInActivitiesList", CouponProcessors::getTpInActivitiesList);
		Server.register("MVekerAcc", "getActivityInfo", CouponProcessors::getActivityInfo);
		Server.register("MVekerAcc", "cancelTpInActivity", CouponProcessors::cancelTpInActivity);
		Server.register("MVekerAcc", "getSurveyListByModuleid", CouponProcessors::getSurveyListByModuleid);
		Server.register("MVekerAcc", "getQsListBySurveyid", CouponProcessors::getQsListBySurveyid);
		Server.register("MVekerAcc", "submitReply", CouponProcessors::submitReply);
		Server.register("MVekerAcc", "getFAQList", CouponProcessors::getFAQList);
	}

	/** A list answer: count, size, datas (int count, then the records as w holds them). */
	private static ParamMap list(int count, int size, LEWriter records) {
		ParamMap out = new ParamMap();
		out.put("count", count);
		out.put("size", size);
		byte[] body = records.toByteArray();
		byte[] datas = new byte[4 + body.length];
		System.arraycopy(new LEWriter().writeInt(count).toByteArray(), 0, datas, 0, 4);
		System.arraycopy(body, 0, datas, 4, body.length);
		out.put("datas", datas);
		return out;
	}

	/**
	 * uteid, entid, startid, limit: the user's coupons newest first, the page after coupon startid
	 * (0: the first), in Coupon's byte layout.
	 */
	static ParamMap getUserCouponList(ParamMap in) {
		List<JSONObject> all = Server.data().find("coupons", "uteid", in.getLong("uteid"), "entid", in.getLong("entid"));
		long startid = in.getLong("startid");
		int limit = in.getInt("limit", 20);
		LEWriter w = new LEWriter();
		int count = 0;
		for (int i = all.size() - 1; i >= 0 && count < limit; i--) {
			JSONObject c = all.get(i);
			if (startid > 0 && c.optLong("couponid") >= startid) {
				continue;
			}
			w.writeLong(c.optLong("favorid")).writeString(c.optString("favorname")).writeString(c.optString("favordesc"))
					.writeLong(c.optLong("starttime")).writeLong(c.optLong("endtime")).writeDouble(c.optDouble("discount", 0))
					.writeDouble(c.optDouble("cash", 0)).writeString(c.optString("picurl")).writeDouble(c.optDouble("originalprice", 0))
					.writeInt(c.optInt("favortype")).writeLong(c.optLong("couponid")).writeLong(c.optLong("createtime"))
					.writeLong(c.optLong("usetime")).writeLong(c.optLong("uteid"));
			count++;
		}
		return list(count, all.size(), w);
	}

	/** couponid: result 0 when the coupon was deleted, 1 when there is no such coupon. */
	static ParamMap deleteCoupon(ParamMap in) {
		Data d = Server.data();
		JSONObject coupon = d.get("coupons", "couponid", in.getLong("couponid"));
		if (coupon == null) {
			return Server.result(1, "No such coupon");
		}
		d.rows("coupons").remove(coupon);
		return Server.result(0, "");
	}

	/** uteid: the user's sign-ups with their activity, in UserBusinessAct's map form. */
	static ParamMap getTpInActivitiesList(ParamMap in) {
		Data d = Server.data();
		List<ParamMap> datas = new ArrayList<ParamMap>();
		for (JSONObject sign : d.find("activitysigns", "uteid", in.getLong("uteid"))) {
			JSONObject act = d.get("activities", "id", sign.optLong("activityid"));
			if (act != null) {
				ParamMap m = Data.map(act, "entid", "name", "description", "tel", "starttime", "endtime", "moduleid");
				m.put("id", sign.optLong("id"));
				m.put("activityid", act.optLong("id"));
				m.put("username", sign.optString("username"));
				m.put("usertel", sign.optString("usertel"));
				datas.add(m);
			}
		}
		ParamMap out = new ParamMap();
		out.put("count", datas.size());
		out.put("size", datas.size());
		out.put("datas", datas.toArray(new ParamMap[0]));
		return out;
	}

	/**
	 * uteid, moduleid: the module's activities in BusinessAct's byte layout, each with the user's
	 * sign-up (isIn, inName, inTel) and its stores; updatetime is the module's.
	 */
	static ParamMap getActivityInfo(ParamMap in) throws ServerError {
		Data d = Server.data();
		JSONObject module = d.get("modules", "moduleid", in.getLong("moduleid"));
		if (module == null) {
			throw new ServerError("No such module");
		}
		List<JSONObject> acts = d.find("activities", "moduleid", in.getLong("moduleid"));
		LEWriter w = new LEWriter();
		for (JSONObject act : acts) {
			JSONObject sign = d.get("activitysigns", "activityid", act.optLong("id"), "uteid", in.getLong("uteid"));
			w.writeLong(act.optLong("id")).writeString(act.optString("name")).writeString(act.optString("description"))
					.writeString(act.optString("tel")).writeLong(act.optLong("starttime")).writeLong(act.optLong("endtime"))
					.writeString(act.optString("address")).writeInt(sign == null ? 0 : 1)
					.writeString(sign == null ? "" : sign.optString("username")).writeString(sign == null ? "" : sign.optString("usertel"));
			JSONArray stores = act.optJSONArray("mendians");
			w.writeInt(stores == null ? 0 : stores.length());
			for (int i = 0; stores != null && i < stores.length(); i++) {
				JSONObject s = stores.optJSONObject(i);
				w.writeString(s.optString("subname")).writeString(s.optString("desc")).writeString(s.optString("longtitude"))
						.writeString(s.optString("latitude"));
			}
		}
		ParamMap out = list(acts.size(), acts.size(), w);
		out.put("updatetime", module.optLong("updatetime"));
		return out;
	}

	/** id (of a sign-up): result 0 when it was cancelled, 1 with resultinfo when there is none. */
	static ParamMap cancelTpInActivity(ParamMap in) {
		Data d = Server.data();
		JSONObject sign = d.get("activitysigns", "id", in.getLong("id"));
		if (sign == null) {
			return Server.result(1, "You are not signed up for this activity");
		}
		d.rows("activitysigns").remove(sign);
		return Server.result(0, "");
	}

	/** moduleid: the module's surveys in Survey's byte layout. */
	static ParamMap getSurveyListByModuleid(ParamMap in) {
		List<JSONObject> all = Server.data().find("surveys", "moduleid", in.getLong("moduleid"));
		LEWriter w = new LEWriter();
		for (JSONObject s : all) {
			w.writeLong(s.optLong("surveyid")).writeString(s.optString("surveytitle")).writeLong(s.optLong("createtime"));
		}
		return list(all.size(), all.size(), w);
	}

	/**
	 * id (of a survey): result 0, the survey's surveyid, surveytitle, createtime, count and its
	 * questions in Question's byte layout; result 1 when there is no such survey.
	 */
	static ParamMap getQsListBySurveyid(ParamMap in) {
		Data d = Server.data();
		JSONObject survey = d.get("surveys", "surveyid", in.getLong("id"));
		if (survey == null) {
			return Server.result(1, "No such survey");
		}
		List<JSONObject> qs = d.find("questions", "surveyid", in.getLong("id"));
		LEWriter w = new LEWriter();
		for (JSONObject q : qs) {
			w.writeLong(q.optLong("qsid")).writeString(q.optString("qstitle")).writeString(q.optString("qsbody"));
		}
		ParamMap out = list(qs.size(), qs.size(), w);
		out.put("result", 0);
		out.put("surveyid", survey.optLong("surveyid"));
		out.put("surveytitle", survey.optString("surveytitle"));
		out.put("createtime", survey.optLong("createtime"));
		return out;
	}

	/**
	 * uteid, surveyid, qsidstr, choicestr (comma-joined, one per question): result 0 when the
	 * answers are kept, 2 when the user answered the survey before, 1 when they don't fit its
	 * questions.
	 */
	static ParamMap submitReply(ParamMap in) {
		Data d = Server.data();
		long uteid = in.getLong("uteid");
		long surveyid = in.getLong("surveyid");
		if (!d.find("surveyreplies", "surveyid", surveyid, "uteid", uteid).isEmpty()) {
			return Server.result(2, "You have answered this survey before");
		}
		List<JSONObject> qs = d.find("questions", "surveyid", surveyid);
		String[] ids = in.getString("qsidstr", "").split(",");
		String[] choices = in.getString("choicestr", "").split(",");
		if (qs.isEmpty() || ids.length != qs.size() || choices.length != qs.size()) {
			return Server.result(1, "The answers do not fit the survey");
		}
		for (int i = 0; i < qs.size(); i++) {
			JSONObject q = qs.get(i);
			int choice = choices[i].matches("\\d+") ? Integer.parseInt(choices[i]) : -1;
			if (!ids[i].equals(String.valueOf(q.optLong("qsid"))) || choice < 0
					|| choice >= q.optString("qsbody").split(",").length) {
				return Server.result(1, "The answers do not fit the survey");
			}
		}
		for (int i = 0; i < qs.size(); i++) {
			d.insert("surveyreplies", "id", "surveyid", surveyid, "uteid", uteid, "qsid", qs.get(i).optLong("qsid"),
					"choice", Integer.parseInt(choices[i]), "msgurl", in.getString("msgurl", ""));
		}
		return Server.result(0, "Thank you for your answers");
	}

	/** entid, moduleid, startid, limit: the module's FAQ in id order, the page after id startid. */
	static ParamMap getFAQList(ParamMap in) {
		List<JSONObject> all = Server.data().find("faqs", "moduleid", in.getLong("moduleid"));
		long startid = in.getLong("startid");
		int limit = in.getInt("limit", 30);
		LEWriter w = new LEWriter();
		int count = 0;
		for (JSONObject f : all) {
			if (count < limit && f.optLong("id") > startid) {
				w.writeLong(f.optLong("id")).writeString(f.optString("ask")).writeString(f.optString("answer"));
				count++;
			}
		}
		return list(count, all.size(), w);
	}
}
