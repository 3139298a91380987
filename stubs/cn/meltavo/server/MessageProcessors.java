/* Part of the server replacement (stand-in for the app's servers): the processors of the app card,
 * the online service chat and the message module. */
package cn.meltavo.server;

import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MessageProcessors {

	static void register() {
		Server.register("MVekerAcc", "getCardInfoByModuleid", MessageProcessors::getCardInfoByModuleid);
		Server.register("MVekerAcc", "getMsgListByUserid", MessageProcessors::getMsgListByUserid);
		Server.register("MVekerAcc", "question", MessageProcessors::question);
		Server.register("MVekerAcc", "newonlineuser.getMsgs", MessageProcessors::getMsgs);
	}

	/**
	 * moduleid: result 0, the module's updatetime and its card (coordinates as text), extCount and
	 * extData (int count, then key and value of each entry); result 1 when the module has no card.
	 */
	static ParamMap getCardInfoByModuleid(ParamMap in) {
		Data d = Server.data();
		JSONObject card = d.get("appcards", "moduleid", in.getLong("moduleid"));
		if (card == null) {
			return Server.result(1, "No card");
		}
		ParamMap out = Data.map(card, "id", "name", "entid", "address", "iconURI", "desc", "contactorTel");
		out.put("result", 0);
		out.put("longtitude", card.optString("longtitude"));
		out.put("latitude", card.optString("latitude"));
		JSONObject module = d.get("modules", "moduleid", in.getLong("moduleid"));
		out.put("updatetime", module == null ? 0L : module.optLong("updatetime"));
		List<JSONObject> exts = d.find("appcardextends", "cardid", card.optLong("id"));
		LEWriter w = new LEWriter().writeInt(exts.size());
		for (JSONObject e : exts) {
			w.writeString(e.optString("key")).writeString(e.optString("value"));
		}
		out.put("extCount", exts.size());
		out.put("extData", w.toByteArray());
		return out;
	}

	/**
	 * uteid, startmsgid (0: from the newest), limit: count and datas (int count, then Message's layout),
	 * newest first; size, all the terminal's messages. The messages listed are read from then on.
	 */
	static ParamMap getMsgListByUserid(ParamMap in) {
		List<JSONObject> all = byId(Server.data().find("messages", "uteid", in.getLong("uteid")));
		Collections.reverse(all);
		long start = in.getLong("startmsgid");
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (JSONObject m : all) {
			if ((start == 0 || m.optLong("id") < start) && page.size() < in.getInt("limit")) {
				page.add(m);
			}
		}
		LEWriter w = new LEWriter().writeInt(page.size());
		for (JSONObject m : page) {
			w.writeLong(m.optLong("id")).writeLong(m.optLong("uteid")).writeString(m.optString("msgcontent"))
					.writeInt(m.optInt("msgtype")).writeString(m.optString("msgpic")).writeInt(m.optInt("msgfrom"))
					.writeLong(m.optLong("msgsendtime")).writeString(m.optString("msgurl"))
					.writeInt(m.optInt("readflag")).writeInt(m.optInt("routedealstate"));
			Server.data().update(m, "readflag", 1);
		}
		ParamMap out = new ParamMap();
		out.put("size", all.size());
		out.put("count", page.size());
		out.put("datas", w.toByteArray());
		return out;
	}

	/**
	 * userid (the uteid), entid, question: result 0 with the question's id and sendtime; the shop's
	 * answer (onlineanswers: the first of the shop's rows whose keyword the question holds) follows it
	 * in the chat and waits as a message for the push. A blank question gets result 1.
	 */
	static ParamMap question(ParamMap in) {
		Data d = Server.data();
		String text = in.getString("question", "");
		if (text.trim().length() == 0) {
			return Server.result(1, "Empty question");
		}
		long now = System.currentTimeMillis();
		JSONObject q = d.insert("onlinechats", "id", "uteid", in.getLong("userid"), "content", text, "sendtime", now,
				"sendtype", 0);
		for (JSONObject a : d.find("onlineanswers", "entid", in.getLong("entid"))) {
			if (text.contains(a.optString("keyword"))) {
				d.insert("onlinechats", "id", "uteid", in.getLong("userid"), "content", a.optString("answer"),
						"sendtime", now + 1, "sendtype", 1);
				// and is pushed to the user (connect) as a message of the online service (type 10)
				d.insert("messages", "id", "uteid", in.getLong("userid"), "msgcontent", a.optString("answer"),
						"msgtype", 10, "msgsendtime", now + 1, "readflag", 0, "pushed", 0);
				break;
			}
		}
		ParamMap out = Server.result(0, "");
		out.put("id", q.optLong("id"));
		out.put("sendtime", now);
		return out;
	}

	/**
	 * userid (the uteid), startid, direction, maxCount: count and datas (int count, then OnlineChat's
	 * layout). Direction 1: the newest maxCount lines after startid, oldest first; -1: the newest
	 * maxCount lines before startid, newest first (the app puts each in front).
	 */
	static ParamMap getMsgs(ParamMap in) {
		long start = in.getLong("startid");
		boolean newer = in.getInt("direction") == 1;
		List<JSONObject> lines = new ArrayList<JSONObject>();
		for (JSONObject c : byId(Server.data().find("onlinechats", "uteid", in.getLong("userid")))) {
			if (newer ? c.optLong("id") > start : c.optLong("id") < start) {
				lines.add(c);
			}
		}
		lines = lines.subList(Math.max(0, lines.size() - in.getInt("maxCount")), lines.size());
		if (!newer) {
			Collections.reverse(lines);
		}
		LEWriter w = new LEWriter().writeInt(lines.size());
		for (JSONObject c : lines) {
			w.writeLong(c.optLong("id")).writeString(c.optString("content")).writeLong(c.optLong("sendtime"))
					.writeInt(c.optInt("sendtype"));
		}
		ParamMap out = new ParamMap();
		out.put("count", lines.size());
		out.put("datas", w.toByteArray());
		return out;
	}

	private static List<JSONObject> byId(List<JSONObject> rows) {
		rows.sort(Comparator.comparingLong(r -> r.optLong("id")));
		return rows;
	}
}
