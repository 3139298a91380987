/* Part of the server replacement (stand-in for the app's servers): the product modules (product tree,
 * product lists, one product), the search, orders and their receive info, and the app's Alipay
 * settings. Prices are in fen (1/100 yuan), as the app shows them. */
package cn.meltavo.server;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

class ProductProcessors {

	static void register() {
		Server.register("MVekerAcc", "getProductByModuleidNew", ProductProcessors::getProductByModuleidNew);
		Server.register("MVekerAcc", "getProductByEntid", ProductProcessors::getProductByEntid);
		Server.register("MVekerAcc", "getProductById", ProductProcessors::getProductById);
		Server.register("MVekerAcc", "searchInfoAndProduct", ProductProcessors::searchInfoAndProduct);
		Server.register("MVekerAcc", "submitOrder", ProductProcessors::submitOrder);
		Server.register("MVekerAcc", "submitReceiveInfo", ProductProcessors::submitReceiveInfo);
		Server.register("MVekerAcc", "getOrderListByUser2", ProductProcessors::getOrderListByUser2);
		Server.register("MVekerAcc", "closeOrder", ProductProcessors::closeOrder);
		Server.register("MVekerAcc", "getAlipayInfo", ProductProcessors::getAlipayInfo);
	}

	/**
	 * moduleid: result 0 and haveTree (the module has a product tree), treeInfo: its top nodes, each
	 * {name, isleaf, productInfo (a leaf's products) or subTree (an inner node's children)}.
	 */
	static ParamMap getProductByModuleidNew(ParamMap in) {
		if (Server.data().get("modules", "moduleid", in.getLong("moduleid"), "moduletypeid", 3) == null) {
			return Server.result(1, "No such product module");
		}
		Vector<ParamMap> tree = nodes(in.getLong("moduleid"), 0);
		ParamMap out = Server.result(0, "");
		out.put("haveTree", tree.size() > 0);
		out.put("treeInfo", tree);
		return out;
	}

	private static Vector<ParamMap> nodes(long moduleid, long parentid) {
		Vector<ParamMap> nodes = new Vector<ParamMap>();
		for (JSONObject menu : Server.data().find("productmenus", "moduleid", moduleid, "parentid", parentid)) {
			Vector<ParamMap> children = nodes(moduleid, menu.optLong("id"));
			ParamMap node = new ParamMap();
			node.put("name", menu.optString("name"));
			node.put("isleaf", children.isEmpty());
			if (children.isEmpty()) {
				Vector<ParamMap> products = new Vector<ParamMap>();
				for (JSONObject p : Server.data().find("products", "menuid", menu.optLong("id"))) {
					products.add(productMap(p));
				}
				node.put("productInfo", products);
			} else {
				node.put("subTree", children);
			}
			nodes.add(node);
		}
		return nodes;
	}

	/** Product's map form, with its standards as standardInfo. */
	private static ParamMap productMap(JSONObject p) {
		ParamMap m = Data.map(p, "id", "itemname", "itempic", "itemdesc", "moduleid", "itemtag", "status",
				"createdate", "itemhits", "itemorder");
		Vector<ParamMap> standards = new Vector<ParamMap>();
		for (JSONObject s : Server.data().find("standards", "itemid", p.optLong("id"))) {
			standards.add(Data.map(s, "id", "name", "value", "itemid", "entid", "itemprice", "inventory"));
		}
		m.put("standardInfo", standards);
		return m;
	}

	/** Product.loadFromServerData's layout, its standards after their count. */
	private static void writeProduct(LEWriter w, JSONObject p) {
		w.writeLong(p.optLong("id")).writeString(p.optString("itemname")).writeString(p.optString("itempic"))
				.writeString(p.optString("itemdesc")).writeLong(p.optLong("moduleid"))
				.writeString(p.optString("itemtag")).writeInt(p.optInt("status")).writeLong(p.optLong("createdate"))
				.writeInt(p.optInt("itemhits")).writeInt(p.optInt("itemorder"));
		List<JSONObject> standards = Server.data().find("standards", "itemid", p.optLong("id"));
		w.writeInt(standards.size());
		for (JSONObject s : standards) {
			w.writeLong(s.optLong("id")).writeString(s.optString("name")).writeString(s.optString("value"))
					.writeLong(s.optLong("itemid")).writeLong(s.optLong("entid")).writeInt(s.optInt("itemprice"))
					.writeInt(s.optInt("inventory"));
		}
	}

	/** count, size and datas: the products, after their count, in Product's byte layout. */
	private static ParamMap products(List<JSONObject> products) {
		LEWriter w = new LEWriter().writeInt(products.size());
		for (JSONObject p : products) {
			writeProduct(w, p);
		}
		ParamMap out = Server.result(0, "");
		out.put("count", products.size());
		out.put("size", products.size());
		out.put("datas", w.toByteArray());
		return out;
	}

	/** entid, moduleid: the module's products (all of them) and the module's updatetime. */
	static ParamMap getProductByEntid(ParamMap in) throws ServerError {
		JSONObject module = Server.data().get("modules", "moduleid", in.getLong("moduleid"), "appid", in.getLong("entid"));
		if (module == null) {
			throw new ServerError("No such product module");
		}
		ParamMap out = products(Server.data().find("products", "moduleid", module.optLong("moduleid")));
		out.put("updatetime", module.optLong("updatetime"));
		return out;
	}

	/** id: the product, as a list of one; result 1 when there is none. */
	static ParamMap getProductById(ParamMap in) {
		JSONObject p = Server.data().get("products", "id", in.getLong("id"));
		return p == null ? Server.result(1, "No such product") : products(List.of(p));
	}

	/**
	 * keyWords, entid: count and datas, the app's articles (type 1) and products (type 2) whose title,
	 * text, name or description hold the words (no case); none for blank words.
	 */
	static ParamMap searchInfoAndProduct(ParamMap in) {
		String words = in.getString("keyWords", "").trim().toLowerCase(Locale.ROOT);
		Vector<ParamMap> found = new Vector<ParamMap>();
		for (JSONObject module : words.length() == 0 ? List.<JSONObject>of()
				: Server.data().find("modules", "appid", in.getLong("entid"))) {
			long moduleid = module.optLong("moduleid");
			for (JSONObject a : Server.data().find("informations", "moduleid", moduleid)) {
				if (holds(words, a.optString("title"), a.optString("contentText"))) {
					ParamMap m = Data.map(a, "id", "content", "contentText", "imgUrl", "title", "createTime",
							"contenttop", "moduleid");
					m.put("type", 1);
					found.add(m);
				}
			}
			for (JSONObject p : Server.data().find("products", "moduleid", moduleid)) {
				if (holds(words, p.optString("itemname"), p.optString("itemdesc"))) {
					ParamMap m = productMap(p);
					m.put("type", 2);
					found.add(m);
				}
			}
		}
		ParamMap out = new ParamMap();
		out.put("count", found.size());
		out.put("datas", found);
		return out;
	}

	private static boolean holds(String words, String... texts) {
		for (String t : texts) {
			if (t.toLowerCase(Locale.ROOT).contains(words)) {
				return true;
			}
		}
		return false;
	}

	/** The user of a terminal (uteid); a ServerError when there is none. */
	private static long userOf(long uteid) throws ServerError {
		return StartProcessors.terminal(uteid).optLong("userid");
	}

	private static boolean blank(String... values) {
		for (String v : values) {
			if (v == null || v.trim().length() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * uteid, productidstr, standardidstr, numberstr, pricestr (comma lists, one entry per line), name,
	 * tel, address, pvalue: result 0 and orderid when each standard is the product's, in stock for the
	 * number and still at the price; the stock goes down by the numbers. Otherwise result 1 and why.
	 */
	static ParamMap submitOrder(ParamMap in) throws ServerError {
		Data d = Server.data();
		userOf(in.getLong("uteid"));
		String[] items = in.getString("productidstr", "").split(",");
		String[] standards = in.getString("standardidstr", "").split(",");
		String[] numbers = in.getString("numberstr", "").split(",");
		String[] prices = in.getString("pricestr", "").split(",");
		if (standards.length != items.length || numbers.length != items.length || prices.length != items.length) {
			return Server.result(1, "Bad order lines");
		}
		if (blank(in.getString("name"), in.getString("tel"), in.getString("address"))) {
			return Server.result(1, "收货人信息不完整");
		}
		List<JSONObject> lines = new ArrayList<JSONObject>();
		for (int i = 0; i < items.length; i++) {
			JSONObject s;
			int number;
			try {
				s = d.get("standards", "id", Long.parseLong(standards[i].trim()), "itemid", Long.parseLong(items[i].trim()));
				number = Integer.parseInt(numbers[i].trim());
				if (s != null && s.optInt("itemprice") != Integer.parseInt(prices[i].trim())) {
					return Server.result(1, "价格已变动，请重新下单");
				}
			} catch (NumberFormatException e) {
				return Server.result(1, "Bad order lines");
			}
			if (s == null || number < 1) {
				return Server.result(1, "Bad order lines");
			}
			if (number > s.optInt("inventory")) {
				return Server.result(1, "库存不足");
			}
			lines.add(s);
		}
		JSONObject receive = d.insert("receives", "id", "uteid", in.getLong("uteid"), "name", in.getString("name"),
				"tel", in.getString("tel"), "address", in.getString("address"));
		JSONObject order = d.insert("orders", "id", "uteid", in.getLong("uteid"), "ordertime", System.currentTimeMillis(),
				"orderuserdesc", "", "enthandledesc", "", "status", 0, "receiveid", receive.optLong("id"),
				"paystatus", 0, "paytime", 0, "pvalue", in.getString("pvalue", ""));
		for (int i = 0; i < lines.size(); i++) {
			JSONObject s = lines.get(i);
			int number = Integer.parseInt(numbers[i].trim());
			d.update(s, "inventory", s.optInt("inventory") - number);
			d.insert("orderdetails", "id", "orderid", order.optLong("id"), "standardid", s.optLong("id"),
					"number", number, "itemprice", s.optInt("itemprice"));
		}
		ParamMap out = Server.result(0, "");
		out.put("orderid", order.optLong("id"));
		return out;
	}

	/** The order of the terminal's user, or a ServerError. */
	private static JSONObject order(long orderid, long uteid) throws ServerError {
		JSONObject order = Server.data().get("orders", "id", orderid);
		if (order == null || userOf(order.optLong("uteid")) != userOf(uteid)) {
			throw new ServerError("No such order");
		}
		return order;
	}

	/** orderid, uteid, name, tel, address, pvalue (receiveid): the order's receive info changes; result 0. */
	static ParamMap submitReceiveInfo(ParamMap in) throws ServerError {
		Data d = Server.data();
		JSONObject order = order(in.getLong("orderid"), in.getLong("uteid"));
		if (blank(in.getString("name"), in.getString("tel"), in.getString("address"))) {
			throw new ServerError("收货人信息不完整");
		}
		JSONObject receive = d.get("receives", "id", order.optLong("receiveid"));
		if (receive == null) {
			receive = d.insert("receives", "id", "uteid", in.getLong("uteid"));
			d.update(order, "receiveid", receive.optLong("id"));
		}
		d.update(receive, "name", in.getString("name"), "tel", in.getString("tel"), "address", in.getString("address"));
		d.update(order, "pvalue", in.getString("pvalue", ""));
		return Server.result(0, "");
	}

	/**
	 * uteid: count, size and datas, the orders of the terminal's user (closed ones too, status 2),
	 * after their count, in Order's byte layout.
	 */
	static ParamMap getOrderListByUser2(ParamMap in) throws ServerError {
		Data d = Server.data();
		long userid = userOf(in.getLong("uteid"));
		List<JSONObject> orders = new ArrayList<JSONObject>();
		for (JSONObject o : d.rows("orders")) {
			if (d.get("terminals", "id", o.optLong("uteid"), "userid", userid) != null) {
				orders.add(o);
			}
		}
		LEWriter w = new LEWriter().writeInt(orders.size());
		for (JSONObject o : orders) {
			w.writeLong(o.optLong("id")).writeLong(o.optLong("ordertime")).writeString(o.optString("orderuserdesc"))
					.writeString(o.optString("enthandledesc")).writeInt(o.optInt("status"));
			List<JSONObject> details = d.find("orderdetails", "orderid", o.optLong("id"));
			w.writeInt(details.size());
			for (JSONObject od : details) {
				JSONObject s = d.get("standards", "id", od.optLong("standardid"));
				JSONObject p = d.get("products", "id", s.optLong("itemid"));
				w.writeString(p.optString("itemname")).writeString(p.optString("itempic"))
						.writeString(p.optString("itemdesc")).writeInt(od.optInt("number"))
						.writeInt(od.optInt("itemprice")).writeString(s.optString("name")).writeString(s.optString("value"));
			}
			JSONObject r = d.get("receives", "id", o.optLong("receiveid"));
			w.writeLong(o.optLong("receiveid")).writeString(r == null ? "" : r.optString("name"))
					.writeString(r == null ? "" : r.optString("tel")).writeString(r == null ? "" : r.optString("address"))
					.writeInt(o.optInt("paystatus")).writeLong(o.optLong("paytime")).writeString(o.optString("pvalue"));
		}
		ParamMap out = new ParamMap();
		out.put("count", orders.size());
		out.put("size", orders.size());
		out.put("datas", w.toByteArray());
		return out;
	}

	/** id: the order is closed (status 2), result 0; result 1 for no such open, unpaid order. */
	static ParamMap closeOrder(ParamMap in) {
		JSONObject order = Server.data().get("orders", "id", in.getLong("id"), "status", 0, "paystatus", 0);
		if (order == null) {
			return Server.result(1, "取消订单失败");
		}
		Server.data().update(order, "status", 2);
		return Server.result(0, "");
	}

	/** entid: result 0 and the app's Alipay partner, seller, keys and notify URL; result 1 when it takes no Alipay. */
	static ParamMap getAlipayInfo(ParamMap in) {
		JSONObject a = Server.data().get("alipay", "entid", in.getLong("entid"));
		if (a == null) {
			return Server.result(1, "");
		}
		ParamMap out = Data.map(a, "partnerId", "sellerId", "privateKey", "alipayPubKey");
		out.put("result", 0);
		out.put("callbackUrl", CommAsyncTask.SERVER_HOST + a.optString("notifypath"));
		return out;
	}
}
