/* Part of the server replacement (stand-in for the app's servers): its data, the tables of data.json
 * (arrays of row objects, keyed as the app's map form reads them). Writes are kept in memory while the
 * server runs. */
package cn.meltavo.server;

import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Data {

	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();

	Data() {
		try (InputStream in = Data.class.getResourceAsStream("data.json")) {
			JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (Iterator<String> it = all.keys(); it.hasNext();) {
				String table = it.next();
				JSONArray rows = all.getJSONArray(table);
				for (int i = 0; i < rows.length(); i++) {
					rows(table).add(rows.getJSONObject(i));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("server replacement: data.json: " + e, e);
		}
	}

	/** All rows of a table, in the file's order; a table that the file lacks starts empty. */
	public synchronized List<JSONObject> rows(String table) {
		List<JSONObject> rows = tables.get(table);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			tables.put(table, rows);
		}
		return rows;
	}

	/** The rows whose keys hold the values: find("modules", "groupid", 11L). */
	public synchronized List<JSONObject> find(String table, Object... keysAndValues) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : rows(table)) {
			boolean match = true;
			for (int i = 0; match && i < keysAndValues.length; i += 2) {
				match = same(row.opt((String) keysAndValues[i]), keysAndValues[i + 1]);
			}
			if (match) {
				found.add(row);
			}
		}
		return found;
	}

	/** The first row that find gives, or null. */
	public synchronized JSONObject get(String table, Object... keysAndValues) {
		List<JSONObject> found = find(table, keysAndValues);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Adds a row whose idKey is the table's highest idKey + 1, with the given keys and values. */
	public synchronized JSONObject insert(String table, String idKey, Object... keysAndValues) {
		long max = 0;
		for (JSONObject row : rows(table)) {
			max = Math.max(max, row.optLong(idKey));
		}
		JSONObject row = new JSONObject();
		update(row, idKey, max + 1);
		update(row, keysAndValues);
		rows(table).add(row);
		return row;
	}

	/** Sets keys of a row: update(row, "nickname", "Tom"). */
	public synchronized void update(JSONObject row, Object... keysAndValues) {
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				row.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? JSONObject.NULL : keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A row as a ParamMap: the given keys that it has (all keys if none are given). */
	public static ParamMap map(JSONObject row, String... keys) {
		ParamMap map = new ParamMap();
		if (keys.length == 0) {
			List<String> all = new ArrayList<String>();
			for (Iterator<String> it = row.keys(); it.hasNext();) {
				all.add(it.next());
			}
			keys = all.toArray(new String[0]);
		}
		for (String key : keys) {
			if (row.has(key)) {
				map.put(key, row.isNull(key) ? null : row.opt(key));
			}
		}
		return map;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		return a != null && a != JSONObject.NULL && String.valueOf(a).equals(String.valueOf(b));
	}
}
