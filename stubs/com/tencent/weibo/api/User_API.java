/* Stand-in for the Tencent weibo SDK's User_API (not served by any registry): the signed-in
 * account's info, answered from the stand-in sign-in service (OAuthClient) in the service's JSON
 * form: {"ret":0,"data":{...}} or {"ret":3,"errcode":..,"msg":..}. */
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.OAuthClient;

import org.json.JSONException;
import org.json.JSONObject;

public class User_API {

	/**
	 * format is ignored here and the answer is always JSON, unlike the service's xml option.
	 */
	public String info(OAuth oauth, String format) throws Exception {
		return account(oauth);
	}

	static String account(OAuth oauth) throws JSONException {
		String openid = OAuthClient.openid(oauth);
		JSONObject r = new JSONObject();
		if (openid == null) {
			return r.put("ret", 3).put("errcode", 1).put("msg", "check sign error").toString();
		}
		return r.put("ret", 0).put("errcode", 0).put("msg", "ok")
				.put("data", new JSONObject().put("openid", openid).put("name", openid).put("nick", openid)).toString();
	}
}
