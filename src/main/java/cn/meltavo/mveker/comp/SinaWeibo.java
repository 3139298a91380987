/*
 * Signs the user in to Sina Weibo inside an app-supplied WebView and then calls the Weibo
 * open-platform endpoints for the CommWeibo operations. authorize(WebView) loads the OAuth2
 * authorize page, and SinaWebViewClient waits for the redirect URL. On that redirect it swaps the
 * returned code for a token on a background task. saveAccessToken writes the token, its absolute
 * expiry and the uid to ShareDataLocal, which getToken, getUId and isSessionValid read back. The
 * API methods each build parameters and pass them to request, which adds the app key and token and
 * turns any failure into a listener callback and a null result.
 */
package cn.meltavo.mveker.comp;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.meltavo.mveker.local.ShareDataLocal;

import com.weibo.net.Weibo;
import com.weibo.net.WeiboException;
import com.weibo.net.WeiboParameters;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 新浪微博(OAuth2 + 开放平台 v2 接口)，与 TencentWeibo 并列
 */
public class SinaWeibo extends CommWeibo {

	private static final String tag = "SinaWeibo";
	//下面是进行开发者认证时所需用到的信息
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	/**
	 * 新浪微博授权后跳转回的网址
	 */
	private static final String REDIRECT_URL = "android://WeiboBindActivity";

	private Activity activity;
	/**
	 * One shared Weibo instance carries both the token exchange in saveAccessToken and every API
	 * call made through request.
	 */
	private Weibo weibo = Weibo.getInstance();

	private class SinaWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(tag, "shouldOverrideUrlLoading====>>" + url);
			// Login and consent pages are loaded in this same WebView. Returning true for every
			// URL means no page is handed to another app.
			if (!url.startsWith(REDIRECT_URL)) {
				view.loadUrl(url);
				return true;
			}
			Uri uri = Uri.parse(url);
			// Only a redirect that carries a code parameter counts as a grant; any other redirect
			// is reported as a cancel.
			String code = uri.getQueryParameter("code");
			if (code == null) {
				// 用户取消授权: error=access_denied
				if (getWeiboListener() != null)
					getWeiboListener().onAuthCancel();
				return true;
			}
			// 换取 access token 要联网，不能在 UI 线程
			new AsyncTask<String, String, Exception>() {
				@Override
				protected Exception doInBackground(String... params) {
					try {
						saveAccessToken(params[0]);
						return null;
					} catch (Exception e) {
						return e;
					}
				}

				@Override
				protected void onPostExecute(Exception e) {
					// The listener is checked when the task finishes, not when it starts, so a
					// listener removed in the meantime gets no callback.
					if (getWeiboListener() == null)
						return;
					if (e == null) {
						getWeiboListener().onAuthFinished();
					} else {
						e.printStackTrace();
						getWeiboListener().onAuthError(e.getMessage());
					}
				}
			}.execute(code);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(tag, "onReceivedError====>>" + errorCode);
			// A load error during sign-in is reported as an auth error, using the WebView's
			// description as the message.
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (getWeiboListener() != null)
				getWeiboListener().onAuthError(description);
		}
	}

	public SinaWeibo(Activity activity) {
		super(APP_KEY, APP_SECRET);
		this.activity = activity;
	}

	/** 用授权码换取 access token，保存 token、过期时间和 uid */
	private void saveAccessToken(String code) throws Exception {
		WeiboParameters params = new WeiboParameters();
		params.add("client_id", getAppKey());
		params.add("client_secret", getAppSecret());
		params.add("grant_type", "authorization_code");
		params.add("code", code);
		params.add("redirect_uri", REDIRECT_URL);
		JSONObject result = new JSONObject(weibo.request(activity, Weibo.URL_OAUTH2_ACCESS_TOKEN, params, "POST"));
		ShareDataLocal sd = ShareDataLocal.getInstance(activity);
		sd.setSinaWeiboToken(result.getString("access_token"));
		// expires_in is in seconds and is turned into an absolute time in milliseconds. For
		// example, 86400 returned at time T is stored as T + 86,400,000, which isSessionValid
		// later parses back with Long.parseLong.
		sd.setSinaExpiresIn(String.valueOf(System.currentTimeMillis() + result.getLong("expires_in") * 1000));
		sd.setSinaUId(result.getString("uid"));
	}

	/** 绑定只经由 WeiboBindActivity 的 WebView 进行 */
	@Override
	public void authorize() {
	}

	@Override
	public void authorize(WebView webView) {
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new SinaWebViewClient());
		webView.loadUrl(Weibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?client_id=" + getAppKey()
				+ "&response_type=code&display=mobile&redirect_uri=" + Uri.encode(REDIRECT_URL));
	}

	@Override
	public String getToken() {
		return ShareDataLocal.getInstance(activity).getSinaWeiboToken();
	}

	@Override
	public String getUId() {
		return ShareDataLocal.getInstance(activity).getSinaUId();
	}

	@Override
	public boolean isSessionValid() {
		String expiresIn = ShareDataLocal.getInstance(activity).getSinaExpiresIn();
		// A stored token with no stored expiry counts as valid. With an expiry, the session ends
		// once the clock passes it.
		return getToken() != null && (expiresIn == null || System.currentTimeMillis() < Long.parseLong(expiresIn));
	}

	/** 调用一个接口，出错时通知 listener 并返回 null */
	private JSONObject request(String api, WeiboParameters params, String method) {
		// The caller's params object is extended in place with source and, when present,
		// access_token. Each caller therefore builds a fresh WeiboParameters for each call.
		params.add("source", getAppKey());
		if (getToken() != null)
			params.add("access_token", getToken());
		try {
			return new JSONObject(weibo.request(activity, Weibo.SERVER + api, params, method));
		} catch (WeiboException e) {
			Log.d(tag, api + " error:" + e.getStatusCode() + " " + e.getMessage());
			if (getWeiboListener() != null)
				getWeiboListener().onRequestError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			if (getWeiboListener() != null)
				getWeiboListener().onRequestError(e.getMessage());
		}
		// Any failure, whether a WeiboException, a network error or unparsable JSON, is first
		// passed to onRequestError and then becomes a null return.
		return null;
	}

	/** 加上分页参数 since_id、max_id、count */
	private static WeiboParameters page(long since_id, long max_id, int count) {
		WeiboParameters params = new WeiboParameters();
		// Zero or negative ids are left out, while count is always sent. For example, page(0, 500,
		// 20) sends max_id=500 and count=20 only.
		if (since_id > 0)
			params.add("since_id", String.valueOf(since_id));
		if (max_id > 0)
			params.add("max_id", String.valueOf(max_id));
		params.add("count", String.valueOf(count));
		return params;
	}

	@Override
	public JSONObject getUserInfo() {
		WeiboParameters params = new WeiboParameters();
		params.add("uid", getUId());
		return request("users/show.json", params, "GET");
	}

	@Override
	public JSONObject getWeiboList(String screenName, long since_id, long max_id, int count) {
		WeiboParameters params = page(since_id, max_id, count);
		params.add("screen_name", screenName);
		return request("statuses/user_timeline.json", params, "GET");
	}

	@Override
	public JSONArray count(String ids) {
		return null;
	}

	@Override
	public JSONObject show(String sid) {
		WeiboParameters params = new WeiboParameters();
		params.add("id", sid);
		return request("statuses/show.json", params, "GET");
	}

	@Override
	public JSONObject comment(String statusId, String comment, int type) {
		WeiboParameters params = new WeiboParameters();
		params.add("id", statusId);
		params.add("comment", comment);
		// type is sent unchanged as comment_ori.
		params.add("comment_ori", String.valueOf(type));
		return request("comments/create.json", params, "POST");
	}

	@Override
	public JSONObject repost(String statusId, String status, int isComment) {
		WeiboParameters params = new WeiboParameters();
		params.add("id", statusId);
		params.add("status", status);
		params.add("is_comment", String.valueOf(isComment));
		return request("statuses/repost.json", params, "POST");
	}

	@Override
	public Object favorites(String statusId, boolean isFav) {
		WeiboParameters params = new WeiboParameters();
		params.add("id", statusId);
		// isFav picks between the create and destroy endpoints; both send only the status id.
		return request(isFav ? "favorites/create.json" : "favorites/destroy.json", params, "POST");
	}

	@Override
	public JSONObject showComments(String sid, long since_id, long max_id, int count) {
		WeiboParameters params = page(since_id, max_id, count);
		params.add("id", sid);
		return request("comments/show.json", params, "GET");
	}

	@Override
	public boolean share2Weibo(String content, String pic) {
		WeiboParameters params = new WeiboParameters();
		params.add("status", content);
		// An empty or null pic posts text only through statuses/update.json.
		if (pic != null && pic.length() > 0) {
			// 带图片的微博: pic 为本地图片文件路径
			params.add("pic", pic);
			// Success means only that request returned a JSON body; request has already reported
			// any failure to the listener.
			return request("statuses/upload.json", params, "POST") != null;
		}
		return request("statuses/update.json", params, "POST") != null;
	}

	@Override
	public JSONObject getHomeTimeline(int page, int count) {
		return null;
	}
}
