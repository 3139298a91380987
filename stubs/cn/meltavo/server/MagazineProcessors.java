/* Part of the server replacement (stand-in for the app's servers): the articles of the magazine and
 * picture modules, and the recreation module's page. */
package cn.meltavo.server;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class MagazineProcessors {

	static void register() {
		Server.register("MVekerAcc", "getInformationByModuleidPaginationNew", MagazineProcessors::getInformationByModuleidPaginationNew);
		Server.register("MVekerAcc", "getEntNewsExpand", MagazineProcessors::getEntNewsExpand);
	}

	/**
	 * moduleid, startid, limit: the module's articles newest first, the page after article startid
	 * (0: the first); count (rows of the page), size (all the module's articles), updatetime (the
	 * module's), datas (Magazine's map form; srcurl, a file name in the data, as its URL).
	 */
	static ParamMap getInformationByModuleidPaginationNew(ParamMap in) throws ServerError {
		Data d = Server.data();
		JSONObject module = d.get("modules", "moduleid", in.getLong("moduleid"));
		if (module == null) {
			throw new ServerError("No such module");
		}
		List<JSONObject> all = d.find("informations", "moduleid", in.getLong("moduleid"));
		long startid = in.getLong("startid");
		int limit = in.getInt("limit");
		List<ParamMap> page = new ArrayList<ParamMap>();
		for (int i = all.size() - 1; i >= 0 && page.size() < limit; i--) {
			if (startid <= 0 || all.get(i).optLong("id") < startid) {
				ParamMap m = Data.map(all.get(i), "id", "content", "contentText", "imgUrl", "title", "createTime",
						"contenttop", "moduleid");
				// the source page is a file of the picture server
				String src = all.get(i).optString("srcurl");
				m.put("srcurl", src.length() == 0 ? "" : CommAsyncTask.AFINAL_IMG_URL + src);
				page.add(m);
			}
		}
		ParamMap out = new ParamMap();
		out.put("updatetime", module.optLong("updatetime"));
		out.put("count", page.size());
		out.put("size", all.size());
		out.put("datas", page.toArray(new ParamMap[0]));
		return out;
	}

	/** entid: status 0 and the url of the app's news page (a file of the picture server), 1 when it has none. */
	static ParamMap getEntNewsExpand(ParamMap in) {
		JSONObject page = Server.data().get("newsexpand", "entid", in.getLong("entid"));
		ParamMap out = new ParamMap();
		out.put("status", page == null ? 1 : 0);
		if (page != null) {
			out.put("url", CommAsyncTask.AFINAL_IMG_URL + page.optString("file"));
		}
		return out;
	}
}
