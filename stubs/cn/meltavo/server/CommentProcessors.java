/* Part of the server replacement (stand-in for the app's servers): the comments of a record
 * (article, product, offer, activity) or of a module's guestbook, and adding one. */
package cn.meltavo.server;

import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class CommentProcessors {

	static void register() {
		Server.register("MVekerAcc", "getInfoCommentListNew", CommentProcessors::getInfoCommentListNew);
		Server.register("MVekerAcc", "addInfoComment", CommentProcessors::addInfoComment);
	}

	/**
	 * infoid, commenttype, startid, limit: newest first, the page after comment startid (0: the
	 * first); count (rows of the page), size (all the record's comments of that type), datas (Comment's
	 * map form: floor is the comment's place counted from the first).
	 */
	static ParamMap getInfoCommentListNew(ParamMap in) {
		List<JSONObject> all = Server.data().find("comments", "infoid", in.getLong("infoid"), "commenttype",
				in.getInt("commenttype"));
		long startid = in.getLong("startid");
		int limit = in.getInt("limit");
		List<ParamMap> page = new ArrayList<ParamMap>();
		for (int i = all.size() - 1; i >= 0 && page.size() < limit; i--) {
			JSONObject c = all.get(i);
			if (startid <= 0 || c.optLong("commentid") < startid) {
				ParamMap m = Data.map(c, "content", "commenttime", "commentid", "uteid");
				m.put("floor", i + 1);
				JSONObject t = Server.data().get("terminals", "id", c.optLong("uteid"));
				JSONObject user = t == null ? null : Server.data().get("users", "userid", t.optLong("userid"));
				m.put("nickname", user == null ? "" : user.optString("nickname"));
				m.put("email", user == null ? "" : user.optString("email"));
				m.put("iconurl", user == null ? "" : user.optString("iconuri"));
				page.add(m);
			}
		}
		ParamMap out = new ParamMap();
		out.put("count", page.size());
		out.put("size", all.size());
		out.put("datas", page.toArray(new ParamMap[0]));
		return out;
	}

	/**
	 * infoid, commenttype, uteid, content, moduleid: resultcode 1 when the comment is kept, 0 when it
	 * is empty or the module takes no comments.
	 */
	static ParamMap addInfoComment(ParamMap in) throws ServerError {
		Data d = Server.data();
		StartProcessors.terminal(in.getLong("uteid"));
		JSONObject module = d.get("modules", "moduleid", in.getLong("moduleid"));
		String content = in.getString("content", "").trim();
		ParamMap out = new ParamMap();
		if (content.length() == 0 || (module != null && module.optInt("ifcommit") == 1)) {
			out.put("resultcode", 0);
			return out;
		}
		d.insert("comments", "commentid", "infoid", in.getLong("infoid"), "commenttype", in.getInt("commenttype"),
				"uteid", in.getLong("uteid"), "content", content, "commenttime", System.currentTimeMillis(),
				"moduleid", in.getLong("moduleid"));
		out.put("resultcode", 1);
		return out;
	}
}
