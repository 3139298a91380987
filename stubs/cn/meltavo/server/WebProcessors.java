/* Part of the server replacement (stand-in for the app's servers): the processor of the web module
 * (WebViewDIYActivity); the module's page itself is a file of files/, served by /ResServ/files/. */
package cn.meltavo.server;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

class WebProcessors {

	static void register() {
		Server.register("MVekerAcc", "getModuleResUrl", WebProcessors::getModuleResUrl);
	}

	/** entid, moduleid: url, the address of the module's page (table moduleres). */
	static ParamMap getModuleResUrl(ParamMap in) {
		Data d = Server.data();
		JSONObject module = d.get("modules", "moduleid", in.getLong("moduleid"), "appid", in.getLong("entid"));
		JSONObject res = module == null ? null : d.get("moduleres", "moduleid", module.optLong("moduleid"));
		if (res == null) {
			return Server.result(1, "This module has no page");
		}
		ParamMap out = Server.result(0, "");
		out.put("url", CommAsyncTask.AFINAL_IMG_URL + res.optString("page"));
		return out;
	}
}
