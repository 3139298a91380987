/* Stand-in for the Tencent weibo SDK's T_API (not served by any registry): posting to the signed-in
 * account's weibo. The weibo server is outside; posts are only counted in this stand-in's memory
 * (their number is the post id) and answered in the service's JSON form. */
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.OAuthClient;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class T_API {

	/** Posts made so far; the n-th post gets id n. */
	private static final AtomicInteger posts = new AtomicInteger();

	/**
	 * format is ignored here and the answer is always JSON, while the Tencent weibo service can
	 * also answer in xml.
	 */
	public String add(OAuth oauth, String format, String content, String clientip, String jing, String wei) throws Exception {
		return post(oauth, content);
	}

	public String add_pic(OAuth oauth, String format, String content, String clientip, String picpath) throws Exception {
		if (!new File(picpath).isFile()) {
			return new JSONObject().put("ret", 1).put("errcode", 1).put("msg", "pic not found").toString();
		}
		return post(oauth, content);
	}

	private String post(OAuth oauth, String content) throws Exception {
		String openid = OAuthClient.openid(oauth);
		if (openid == null) {
			return User_API.account(oauth);
		}
		if (content == null || content.trim().length() == 0) {
			return new JSONObject().put("ret", 1).put("errcode", 4).put("msg", "content is empty").toString();
		}
		return new JSONObject().put("ret", 0).put("errcode", 0).put("msg", "ok")
				.put("data", new JSONObject().put("id", String.valueOf(posts.incrementAndGet()))).toString();
	}
}
