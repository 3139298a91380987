/*
 * Abstract client contract that stores an app key, app secret and a WeiboListener, and leaves
 * authorization, token and user id access, and JSON-returning requests to subclasses. Nothing in
 * this class calls the listener, so when its callbacks fire is up to each subclass.
 */
package cn.meltavo.mveker.comp;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CommWeibo {
    
	private String appKey;
    
	private String appSecret;
    
	private WeiboListener weiboListener;
    
    
    
	
	public WeiboListener getWeiboListener() {
		return weiboListener;
	}

	public void setWeiboListener(WeiboListener weiboListener) {
		this.weiboListener = weiboListener;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	/**
	 * The listener starts null and is set separately through setWeiboListener.
	 */
	public CommWeibo(String appKey, String appSecret){
    	this.appKey = appKey;
    	this.appSecret = appSecret;
    }
    
    
    /**
     * Callbacks for authorization success, failure and cancel, and for failed requests.
     */
    public interface WeiboListener{

		void onAuthFinished() ;
		
		void onAuthError(String error) ;
		
		void onAuthCancel();
		
		void onRequestError(String error);
    	
    }
    
    abstract public void authorize( );
    
    /**
     * Overload that receives a WebView from the caller.
     */
    abstract public void authorize(WebView webView);
    
    abstract public String getToken();
    
    abstract public String getUId();
    
    abstract public boolean isSessionValid();
    
    abstract public JSONObject getUserInfo();
    
    abstract public JSONObject getWeiboList(String uid, long since_id, long max_id, int count);

    abstract public JSONArray count(String ids);
    
    abstract public JSONObject show(String sid);
    
    abstract public JSONObject comment(String statusId, String comment, int type);
    
    abstract public JSONObject repost(String statusId, String status,int donComment);
    
    /**
     * Returns Object rather than a JSON type, so callers must check what a subclass returns.
     */
    abstract public Object favorites(String statusId,boolean isFav);

    abstract public JSONObject showComments(String sid, long since_id, long max_id, int count);

    abstract public boolean share2Weibo( String content, String pic);
    
    public abstract JSONObject getHomeTimeline(int page, int count);

}
