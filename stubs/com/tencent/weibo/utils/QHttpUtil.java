/* Stand-in for the Tencent weibo SDK's QHttpUtil (not served by any registry): splits a query
 * string ("?a=1&b=2" or "a=1&b=2") into decoded parameters. */
package com.tencent.weibo.utils;

import com.tencent.weibo.beans.QParameter;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class QHttpUtil {

	public static List<QParameter> getQueryParameters(String queryString) {
		List<QParameter> list = new ArrayList<QParameter>();
		if (queryString.startsWith("?")) {
			queryString = queryString.substring(1);
		}
		for (String pair : queryString.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			try {
				if (eq < 0) {
					list.add(new QParameter(URLDecoder.decode(pair, "UTF-8"), ""));
				} else {
					list.add(new QParameter(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8")));
				}
			} catch (java.io.UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return list;
	}
}
