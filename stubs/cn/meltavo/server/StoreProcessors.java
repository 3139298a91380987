/* Part of the server replacement (stand-in for the app's servers): the stores of the map module. */
package cn.meltavo.server;

import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class StoreProcessors {

	static void register() {
		Server.register("MVekerAcc", "getBrandInfoByModuleid", StoreProcessors::getBrandInfoByModuleid);
	}

	/**
	 * moduleid, entid, updatetime, and latitude/longtitude (degrees, as text) when the app knows where
	 * it is: the module's stores (table mendians), nearest first when a place is given, else in the
	 * data's order; count, size, updatetime (the module's), datas (int count, then each MenDian in
	 * its stream layout).
	 */
	static ParamMap getBrandInfoByModuleid(ParamMap in) throws ServerError {
		Data d = Server.data();
		JSONObject module = d.get("modules", "moduleid", in.getLong("moduleid"), "appid", in.getLong("entid"));
		if (module == null) {
			throw new ServerError("No such module");
		}
		List<JSONObject> stores = new ArrayList<JSONObject>(d.find("mendians", "moduleid", module.optLong("moduleid")));
		if (in.containsKey("latitude") && in.containsKey("longtitude")) {
			final double lat = Double.parseDouble(in.getString("latitude"));
			final double lng = Double.parseDouble(in.getString("longtitude"));
			Collections.sort(stores, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return Double.compare(
							CheckUtil.getDistance(lat, lng, a.optDouble("latitude"), a.optDouble("longtitude")),
							CheckUtil.getDistance(lat, lng, b.optDouble("latitude"), b.optDouble("longtitude")));
				}
			});
		}
		LEWriter w = new LEWriter().writeInt(stores.size());
		for (JSONObject s : stores) {
			w.writeLong(s.optLong("id")).writeString(s.optString("subname"))
					.writeDouble(s.optDouble("longtitude")).writeDouble(s.optDouble("latitude"))
					.writeString(s.optString("desc")).writeString(s.optString("address"))
					.writeString(s.optString("traficinfo")).writeString(s.optString("parkinginfo"))
					.writeString(s.optString("phone"));
		}
		ParamMap out = new ParamMap();
		out.put("updatetime", module.optLong("updatetime"));
		out.put("count", stores.size());
		out.put("size", stores.size());
		out.put("datas", w.toByteArray());
		return out;
	}
}
