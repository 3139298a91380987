/* Stand-in for the Sina weibo SDK's WeiboParameters (com.weibo.net, not served by any registry): the
 * name=value parameters of one API request. */
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
