/*
 * Runs the Tencent Weibo OAuth 1.0 login and a few signed API calls behind the app's CommWeibo
 * interface. authorize(WebView) starts AuthTask, which fetches a request token off the UI thread
 * and loads the authorization page in the given WebView. TencentWebViewClient catches the redirect
 * to callbackUrl, reads oauth_token and oauth_verifier from it, and exchanges them in the
 * background through saveOathToken, which saves the access token and secret in ShareDataLocal. A
 * single oauth object carries the credentials between these steps and signs getUserInfo and
 * share2Weibo requests. Outcomes reach the caller through getWeiboListener callbacks.
 */
package cn.meltavo.mveker.comp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.meltavo.mveker.R;
import cn.meltavo.mveker.local.ShareDataLocal;

import com.tencent.weibo.api.T_API;
import com.tencent.weibo.api.User_API;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.beans.QParameter;
import com.tencent.weibo.utils.Configuration;
import com.tencent.weibo.utils.OAuthClient;
import com.tencent.weibo.utils.QHttpUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TencentWeibo extends CommWeibo {

	private static final String tag = "TencentWeibo";
	//下面是进行开发者认证时所需用到的信息
	private static final String APP_KEY = "YOUR_APP_KEY";
	private static final String APP_SECRET = "YOUR_APP_SECRET";
	/**
	 * Shared OAuth state: the constructor seeds it with any stored token and secret, and
	 * requestToken and accessToken replace it with the objects they return.
	 */
	private OAuth oauth = null;
	private OAuthClient oauthClient = null;

	/**
	 * These mirror the values kept in ShareDataLocal; they are loaded at construction and
	 * refreshed by saveOathToken after a successful exchange.
	 */
	private String token = null,tokenSecret = null;
	private String clientIp;//使用IP参数的接口，都需要带上用户客户端当前IP
	private Activity activity;

	/**
	 * 腾讯微博登陆后跳转回的网址
	 */
	private String callbackUrl = "android://UserLoginActivity";

	private WebView mWebView;
	private TencentWebViewClient weiboWebViewClient;
	/**
	 * Only the Activity constructor creates this dialog, so the WebView login flow needs an
	 * instance built with that constructor.
	 */
	private ProgressDialog pd = null;

	private class TencentWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.d(tag, "shouldOverrideUrlLoading====>>" + url);
			pd.dismiss();
			if (url.startsWith(getCallbackUrl())) {
				String queryString = url.substring(url.indexOf("?") + 1);
				List<QParameter> list = QHttpUtil.getQueryParameters(queryString);
				String oauth_token = null;
				String oauth_verifier = null;

				for(QParameter qp : list){
					if(qp.getName().equals("oauth_token")){
						oauth_token = qp.getValue();
					}else if(qp.getName().equals("oauth_verifier")){
						oauth_verifier = qp.getValue();
					}
				}
				// A missing token or verifier is treated as a cancelled login. Returning true
				// keeps the WebView from trying to load the app's callback scheme.
				if (oauth_token == null || oauth_verifier == null) {
					// 用户取消授权
					if(getWeiboListener()!=null)
						getWeiboListener().onAuthCancel();
					return true;
				}
				// 换取 access token 要联网，不能在 UI 线程
				new AsyncTask<String, String, Boolean>() {
					@Override
					protected Boolean doInBackground(String... params) {
						// params[0] is the verifier and params[1] the token. This matches the
						// execute call below and saveOathToken's parameter order.
						return saveOathToken(params[0], params[1]);
					}

					@Override
					protected void onPostExecute(Boolean saved) {
						// onPostExecute runs on the UI thread, so listener callbacks are delivered
						// there.
						if(getWeiboListener()==null)
							return;
						if(saved)
							getWeiboListener().onAuthFinished();
						else
							getWeiboListener().onAuthError("Get Access Token failed!");
					}
				}.execute(oauth_verifier, oauth_token);
				return true;
			}

			return false;
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// A page load failure is reported as an authorization error, and the loading dialog is
			// closed.
			Log.d(tag, "onReceivedError====>>" + errorCode);
			super.onReceivedError(view, errorCode, description, failingUrl);
			if(getWeiboListener()!=null)
				getWeiboListener().onAuthError(description);;
			pd.dismiss();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			Log.d(tag, "onPageStarted====>>" + url);
			// The callback address is not a real page, so loading stops here.
			// shouldOverrideUrlLoading is what extracts the token and verifier.
			if (url.startsWith(getCallbackUrl())) {
				view.stopLoading();
				pd.dismiss();
			} else {
				super.onPageStarted(view, url, favicon);
			}

		}

		public void onPageFinished(WebView view, String url) {
			Log.d(tag, "onPageFinished====>>" + url);
			super.onPageFinished(view, url);
			pd.dismiss();
		}
	}
	
	private class AuthTask extends AsyncTask<String,String,String> {

        @Override
        protected void onCancelled() {
            pd.dismiss();
            if(getWeiboListener()!=null)
            	getWeiboListener().onAuthCancel();
        }

        @Override
        protected void onPreExecute() {
        	pd.show();
        	// saveOathToken later uses this same client for the access-token step, so a login has
        	// to pass through this task before the exchange can work.
        	oauthClient = new OAuthClient();
    		
    		mWebView.setVerticalScrollBarEnabled(false);  
    		mWebView.setHorizontalScrollBarEnabled(false);  
    		mWebView.getSettings().setJavaScriptEnabled(true);  
    		if (weiboWebViewClient == null)
    			weiboWebViewClient = new TencentWebViewClient();
    		mWebView.setWebViewClient(weiboWebViewClient);
        }

        @Override
        protected String doInBackground(String... params) {
            
        	try {
    			oauth = oauthClient.requestToken(oauth);
    			// Status 1 is treated as failure. Returning null, as a caught exception also does,
    			// makes onPostExecute report "Get Request Token failed!".
    			if (oauth.getStatus() == 1) {  
    				return null;
    			} else {  
    				String oauth_token = oauth.getOauth_token(); 
    				
    			    String url = "http://open.t.qq.com/cgi-bin/authorize?oauth_token=" + oauth_token;
    			    
    				return url;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
            return null;
        }

        // WebView 只能在 UI 线程调用
        @Override
        protected void onPostExecute(String url) {
            if (url != null) {
                mWebView.loadUrl(url);
            } else {
                pd.dismiss();
                if(getWeiboListener()!=null)
                    getWeiboListener().onAuthError("Get Request Token failed!");
            }
        }
        
    }

	public TencentWeibo(Activity activity) {
		super(APP_KEY, APP_SECRET);
		this.activity = activity;
		
		// Restoring the saved credentials lets a returning user's oauth sign requests without
		// logging in again.
		token = ShareDataLocal.getInstance(activity).getTencentWeiboToken();
		tokenSecret = ShareDataLocal.getInstance(activity).getTencentTokenSecret();
		this.oauth = new OAuth(APP_KEY, APP_SECRET, callbackUrl);
		if (token != null && tokenSecret != null) {
			oauth.setOauth_token(token);
			oauth.setOauth_token_secret(tokenSecret);
		}
		
		// The IP is read once here and later passed to the posting calls in share2Weibo.
		clientIp = Configuration.wifiIp;
		pd = new ProgressDialog(activity);
		pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pd.setMessage(this.activity.getResources().getString(R.string.loading_page_for_authorization));
	}

	public TencentWeibo(String appKey, String appSecret) {
		super(appKey, appSecret);
	}

	@Override
	public void authorize() {
		// Performs the request-token step on the calling thread, unlike AuthTask. A status of 1
		// leads to nothing further.
		oauthClient = new OAuthClient();
		try {
			oauth = oauthClient.requestToken(oauth);
			if (oauth.getStatus() == 1) {
			} else {
				String oauth_token = oauth.getOauth_token(); 
			    String url = "http://open.t.qq.com/cgi-bin/authorize?oauth_token=" + oauth_token;
			    
				startDialogAuth(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startDialogAuth(String url) {
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	/**
	 * Runs inside the background task. An exception is turned into status 2, so both failure paths
	 * return false.
	 */
	public boolean saveOathToken(String oauth_verifier, String oauth_token) {
		
		oauth.setOauth_verifier(oauth_verifier);
		oauth.setOauth_token(oauth_token);
		
		try {
			oauth = oauthClient.accessToken(oauth);
		} catch (Exception e) {
			e.printStackTrace();
			oauth.setStatus(2);
		}

		if (oauth.getStatus() == 2) {
			Log.d(tag, "Get Access Token failed!");
			return false;
		} else {
			// On success these become the access token and secret, replacing the request token,
			// and are saved for later sessions.
			token = oauth.getOauth_token();
			tokenSecret = oauth.getOauth_token_secret();
			ShareDataLocal sd = ShareDataLocal.getInstance(activity);
			sd.setTencentWeiboToken(token);
			sd.setTencenTokenSecret(tokenSecret);
			return true;
		}
	}

	@Override
	public JSONObject getHomeTimeline(int pageSize, int pageNum) {
		return null;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String getUId() {
		return ShareDataLocal.getInstance(activity).getTencentUId();
	}

	@Override
	public JSONObject getUserInfo() {
		// When ret is 0, the "data" object is returned and its openid is cached as the user id.
		// Otherwise the listener gets the error and null is returned.
		JSONObject result = null;
		String uid = getUId();
		User_API userApi = new User_API();
		try{
			String resultData = userApi.info(oauth, "json");
			result = new JSONObject(resultData);
			int ret = result.getInt("ret");
			if(ret==0){
				result = result.getJSONObject("data");
				uid = result.getString("openid");
				ShareDataLocal.getInstance(activity).setTencentUId(uid);
			}else{
				String errorMsg = result.getString("msg");
				int errcode = result.getInt("errcode");
				// For example, errcode 3 with msg "x" becomes "errcode:3\nx".
				errorMsg = "errcode:" + errcode+"\n" + errorMsg;
				if(getWeiboListener()!=null)
					getWeiboListener().onRequestError(errorMsg);
				Log.d(tag, errorMsg);
				result = null;
			}
		}catch(Exception e){
			e.printStackTrace();
			if(getWeiboListener()!=null)
				getWeiboListener().onRequestError(e.getMessage());
		}
		
		
		return result;
	}

	@Override
	public boolean isSessionValid() {
		// The token is read from storage, but the secret comes from the field loaded at
		// construction or by saveOathToken.
		return ShareDataLocal.getInstance(activity).getTencentWeiboToken()!=null && tokenSecret!=null;
	}

	@Override
	public boolean share2Weibo(String content, String picPath) {
		// This local shadows the log tag field, which is why the Log call below uses a literal
		// string.
		boolean tag = false;
		
		T_API tapi = new T_API();  
        try{
        	String result;
        	// A non-empty picPath sends the post with an image. Otherwise a text-only post is sent
        	// with empty strings for the last two arguments.
        	if (picPath != null && picPath.length() > 0)
        		result = tapi.add_pic(oauth, "json", content, clientIp, picPath);
        	else
        		result = tapi.add(oauth, "json", content, clientIp, "", "");
        	Log.d("tencent share2Weibo result:", result);
        	// Success means the response JSON has ret 0. A null result or any exception leaves the
        	// method returning false.
        	if(result!=null){
        		int ret = new JSONObject(result).getInt("ret");
        		if(ret==0)
        			tag = true;
        		else
        			tag = false;
        	}
        	
        }catch(Exception e){
        	e.printStackTrace();
        }
		
		
		return tag;
	}

	@Override
	public void authorize(WebView webview) {
		// The WebView is stored for AuthTask, which configures it and loads the authorization
		// page. The "" argument is not read by doInBackground.
		mWebView = webview;
		new AuthTask().execute("");
	}

	@Override
	public JSONObject comment(String id, String content, int commentOri) {
		return null;
	}

	@Override
	public JSONObject getWeiboList(String nickName, long sinceId, long maxId,
			int count) {
		return null;
	}

	@Override
	public JSONObject repost(String id, String content, int isComment) {
		return null;
	}

	@Override
	public JSONArray count(String ids) {
		return null;
	}

	@Override
	public JSONObject show(String id) {
		return null;
	}

	@Override
	public Object favorites(String id, boolean create) {
		return null;
	}

	@Override
	public JSONObject showComments(String id, long sinceId, long maxId,
			int count) {
		return null;
	}

}
