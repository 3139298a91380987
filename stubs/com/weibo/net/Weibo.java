/* Stand-in for the Sina weibo SDK's Weibo (com.weibo.net, not served by any registry). The Sina weibo
 * service (OAuth2 sign-in and the v2 open API at api.weibo.com) is an outside server: request() plays
 * it in this process and answers in the service's JSON form, or throws its error. What the service
 * holds (accounts, statuses, comments, favorites, issued tokens) lives in the server replacement's
 * data, tables sina_* (the shop's account and posts in data.json). Sign-in: the authorize page ends in
 * the redirect URL with a code; a non-empty code not used before is traded once for the access token
 * of a new account. Reads need the app key (source) or a valid token, writes a valid token. */
package com.weibo.net;

import android.content.Context;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.server.Data;
import cn.meltavo.server.Server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Unlike the SDK's Weibo, which sends each request to the url over HTTP and returns the server's
 * reply, request here opens no connection and answers from the shared Data, holding that object's
 * lock for the whole call so that the token checks, reads and inserts of one call never interleave
 * with another's. Any url outside the API prefix, other than the token url, is matched as given
 * against the known paths and otherwise fails with "Request api not found!".
 */
public class Weibo {

	public static final String SERVER = "https://api.weibo.com/2/";
	public static final String URL_OAUTH2_ACCESS_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";
	public static final String URL_OAUTH2_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token";

	private static final long EXPIRES_IN = 30 * 24 * 3600L;
	private static Weibo instance;

	public static synchronized Weibo getInstance() {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public String request(Context context, String url, WeiboParameters params, String httpMethod) throws WeiboException {
		Data d = Server.data();
		try {
			synchronized (d) {
				if (url.equals(URL_OAUTH2_ACCESS_TOKEN)) {
					return accessToken(d, params).toString();
				}
				String api = url.startsWith(SERVER) ? url.substring(SERVER.length()) : url;
				String token = params.getValue("access_token");
				JSONObject me = token == null ? null : d.get("sina_tokens", "token", token);
				if (token != null && me == null) {
					throw new WeiboException("invalid_access_token", 21332);
				}
				if (me != null && me.optLong("expires") < System.currentTimeMillis()) {
					throw new WeiboException("expired_token", 21327);
				}
				if (me == null && ("POST".equals(httpMethod) || empty(params.getValue("source")))) {
					throw new WeiboException("auth faild!", 21301);
				}
				long uid = me == null ? 0 : me.optLong("uid");
				return api(d, api, params, uid).toString();
			}
		} catch (JSONException e) {
			throw new WeiboException(e.toString(), 10001);
		}
	}

	private JSONObject api(Data d, String api, WeiboParameters p, long me) throws WeiboException, JSONException {
		if (api.equals("users/show.json")) {
			return user(userRow(d, p));
		}
		if (api.equals("statuses/user_timeline.json")) {
			List<JSONObject> rows = d.find("sina_statuses", "uid", userRow(d, p).optLong("uid"));
			return new JSONObject().put("statuses", page(d, rows, p, me, true)).put("total_number", rows.size());
		}
		if (api.equals("statuses/update.json")) {
			return status(d, post(d, p, me, null, 0), me);
		}
		if (api.equals("statuses/upload.json")) {
			String pic = p.getValue("pic");
			if (empty(pic) || !new File(pic).isFile()) {
				throw new WeiboException("Miss required parameter (pic)", 10016);
			}
			return status(d, post(d, p, me, pic, 0), me);
		}
		JSONObject target = d.get("sina_statuses", "id", num(p.getValue("id")));
		if (target == null) {
			throw new WeiboException("Target weibo does not exist!", 20101);
		}
		long id = target.optLong("id");
		if (api.equals("statuses/show.json")) {
			return status(d, target, me);
		}
		if (api.equals("statuses/repost.json")) {
			if (num(p.getValue("is_comment")) > 0) {
				comment(d, id, p.getValue("status"), me, p);
			}
			return status(d, post(d, p, me, null, id), me);
		}
		if (api.equals("comments/show.json")) {
			List<JSONObject> rows = d.find("sina_comments", "status_id", id);
			return new JSONObject().put("comments", page(d, rows, p, me, false)).put("total_number", rows.size());
		}
		if (api.equals("comments/create.json")) {
			return comment(d, d.get("sina_comments", "id", comment(d, id, p.getValue("comment"), me, p)), me);
		}
		JSONObject fav = d.get("sina_favorites", "uid", me, "status_id", id);
		if (api.equals("favorites/create.json")) {
			if (fav != null) {
				throw new WeiboException("This status has already been collected!", 20704);
			}
			fav = d.insert("sina_favorites", "id", "uid", me, "status_id", id, "created", System.currentTimeMillis());
			return new JSONObject().put("status", status(d, target, me)).put("favorited_time", date(fav.optLong("created")));
		}
		if (api.equals("favorites/destroy.json")) {
			if (fav == null) {
				throw new WeiboException("Not collected yet!", 20705);
			}
			d.rows("sina_favorites").remove(fav);
			return new JSONObject().put("status", status(d, target, me));
		}
		throw new WeiboException("Request api not found!", 10014);
	}

	/** client_id, client_secret, grant_type authorization_code, code: a token of a new account. */
	private JSONObject accessToken(Data d, WeiboParameters p) throws WeiboException, JSONException {
		String code = p.getValue("code");
		if (empty(p.getValue("client_id")) || empty(p.getValue("client_secret"))) {
			throw new WeiboException("invalid_client", 21324);
		}
		if (!"authorization_code".equals(p.getValue("grant_type")) || empty(code) || d.get("sina_codes", "code", code) != null) {
			throw new WeiboException("invalid_grant", 21325);
		}
		d.insert("sina_codes", "id", "code", code);
		JSONObject user = d.insert("sina_users", "uid", "profile_image", "");
		d.update(user, "screen_name", "sina_" + user.optLong("uid"));
		String token = UUID.randomUUID().toString().replace("-", "");
		d.insert("sina_tokens", "id", "token", token, "uid", user.optLong("uid"),
				"expires", System.currentTimeMillis() + EXPIRES_IN * 1000);
		return new JSONObject().put("access_token", token).put("expires_in", EXPIRES_IN)
				.put("uid", String.valueOf(user.optLong("uid")));
	}

	/** The account that uid or screen_name names. */
	private JSONObject userRow(Data d, WeiboParameters p) throws WeiboException {
		JSONObject row = p.getValue("uid") != null ? d.get("sina_users", "uid", num(p.getValue("uid")))
				: d.get("sina_users", "screen_name", String.valueOf(p.getValue("screen_name")));
		if (row == null) {
			throw new WeiboException("User does not exists!", 20003);
		}
		return row;
	}

	/** A new status of me (a repost of retweeted if that is not 0). */
	private JSONObject post(Data d, WeiboParameters p, long me, String pic, long retweeted) throws WeiboException {
		String text = p.getValue("status");
		check(text, retweeted == 0, "status");
		return d.insert("sina_statuses", "id", "uid", me, "text", text == null ? "" : text, "created",
				System.currentTimeMillis(), "source", source(p), "pic", pic == null ? "" : pic, "retweeted_id", retweeted);
	}

	/** A new comment of me on the status; its id. */
	private long comment(Data d, long statusId, String text, long me, WeiboParameters p) throws WeiboException {
		check(text, true, "comment");
		return d.insert("sina_comments", "id", "status_id", statusId, "uid", me, "text", text,
				"created", System.currentTimeMillis(), "source", source(p)).optLong("id");
	}

	private static void check(String text, boolean required, String name) throws WeiboException {
		if (required && (text == null || text.trim().length() == 0)) {
			throw new WeiboException("Miss required parameter (" + name + ")", 10016);
		}
		if (text != null && text.length() > 140) {
			throw new WeiboException("Text too long, please input text less than 140 characters!", 20012);
		}
	}

	private static String source(WeiboParameters p) {
		return "<a href=\"http://app.weibo.com/t/feed/" + p.getValue("source") + "\" rel=\"nofollow\">"
				+ p.getValue("source") + "</a>";
	}

	/** Rows newest first, after since_id, up to max_id, at most count (20). */
	private JSONArray page(Data d, List<JSONObject> rows, WeiboParameters p, long me, boolean statuses) throws JSONException {
		List<JSONObject> sorted = new ArrayList<JSONObject>(rows);
		sorted.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
		long since = num(p.getValue("since_id"));
		long max = num(p.getValue("max_id"));
		long count = p.getValue("count") == null ? 20 : num(p.getValue("count"));
		JSONArray out = new JSONArray();
		for (JSONObject row : sorted) {
			long id = row.optLong("id");
			if (id > since && (max <= 0 || id <= max) && out.length() < count) {
				out.put(statuses ? status(d, row, me) : comment(d, row, me));
			}
		}
		return out;
	}

	private JSONObject status(Data d, JSONObject row, long me) throws JSONException {
		long id = row.optLong("id");
		JSONObject s = new JSONObject().put("id", id).put("idstr", String.valueOf(id))
				.put("created_at", date(row.optLong("created"))).put("text", row.optString("text"))
				.put("source", row.optString("source"))
				.put("favorited", d.get("sina_favorites", "uid", me, "status_id", id) != null)
				.put("reposts_count", d.find("sina_statuses", "retweeted_id", id).size())
				.put("comments_count", d.find("sina_comments", "status_id", id).size())
				.put("user", user(d.get("sina_users", "uid", row.optLong("uid"))));
		String pic = row.optString("pic");
		if (pic.length() > 0) {
			String url = pic.startsWith("/") ? "file://" + pic : CommAsyncTask.AFINAL_IMG_URL + pic;
			s.put("thumbnail_pic", url).put("bmiddle_pic", url).put("original_pic", url);
		}
		JSONObject retweeted = d.get("sina_statuses", "id", row.optLong("retweeted_id"));
		if (retweeted != null) {
			s.put("retweeted_status", status(d, retweeted, me));
		}
		return s;
	}

	private JSONObject comment(Data d, JSONObject row, long me) throws JSONException {
		return new JSONObject().put("id", row.optLong("id")).put("created_at", date(row.optLong("created")))
				.put("text", row.optString("text")).put("source", row.optString("source"))
				.put("user", user(d.get("sina_users", "uid", row.optLong("uid"))))
				.put("status", status(d, d.get("sina_statuses", "id", row.optLong("status_id")), me));
	}

	private static JSONObject user(JSONObject row) throws JSONException {
		String icon = row.optString("profile_image");
		return new JSONObject().put("id", row.optLong("uid")).put("idstr", String.valueOf(row.optLong("uid")))
				.put("screen_name", row.optString("screen_name")).put("name", row.optString("screen_name"))
				.put("profile_image_url", icon.length() == 0 ? "" : CommAsyncTask.AFINAL_IMG_URL + icon);
	}

	private static String date(long ms) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date(ms));
	}

	private static boolean empty(String s) {
		return s == null || s.length() == 0;
	}

	private static long num(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
