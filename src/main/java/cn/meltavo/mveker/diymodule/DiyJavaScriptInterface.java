/*
 * Bridges a WebView page to native features: the page calls these methods, and most of them answer
 * by having the WebView run a JavaScript call built from a callback function name the page passed
 * in. The info getters instead return a single-quoted object literal string directly. The HTTP
 * methods run the request synchronously on the calling thread, read the whole body, and hand it to
 * the success callback as a quoted string. Image upload goes through an async task, and picture
 * taking is handed to the host activity.
 */
package cn.meltavo.mveker.diymodule;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import cn.meltavo.mveker.R;
import cn.meltavo.mveker.WebViewDIYActivity;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import com.baidu.mapapi.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class DiyJavaScriptInterface{
	/**
	 * Page whose JavaScript receives every callback result through loadUrl("javascript:...").
	 */
	private WebView webview;
	/**
	 * Host activity that supplies string resources, local storage access, the image picker and the
	 * upload task's context.
	 */
	private WebViewDIYActivity context;

	public DiyJavaScriptInterface(WebViewDIYActivity context,WebView webview){
		this.webview=webview;
		this.context=context;
	}
	/**
	 * Builds a JavaScript object literal with unquoted keys and single-quoted values from the
	 * stored user and app id. With no stored user, ID is '0' and mobile, username and nickname are
	 * empty, e.g. {ID : '0',entid : '5',mobile : '',username : '',nickname : ''} for app id 5.
	 */
	public String getUserInfo(){
		User user=ShareDataLocal.getInstance(context).getUserInfo();
		long entid=ShareDataLocal.getInstance(context).getAppInfoId();
		/**
		 * 格式{ ID : '1', entid : '1', mobile : '...', username : '...', nickname : '...' }
		 * ID：帐号的唯一编号，如果没有，则为0
		 */
		String info = "{ID : '"
				+ (user==null?0:user.uteid)
				+ "',entid : '"
				+entid
				+ "',mobile : '"
				+ (user==null?"":user.mobile)
				+ "',username : '"
				+ (user==null?"":user.username)
				+ "',nickname : '"
				+ (user==null?"":user.nickname)
				+ "'}";
		return info;
	}
	/**
	 * Uses the same literal style as getUserInfo; the ID here is the same stored value that
	 * getUserInfo reports as entid.
	 */
	public String getAppInfo(){
		/**
		 * 返回状如 {appname : '应用名称', ID : '应用ID'}
		 * appname：应用程序的名称
		 */
		String appname= context.getResources().getString(R.string.app_name);
		long ID=ShareDataLocal.getInstance(context).getAppInfoId();
		String info = "{appname : '"
				+ appname
				+ "',ID : '"
				+ ID
				+ "'}";
		return info;
	}
	/**
	 * Unlike the callback methods, this answers synchronously; name joins brand and board with one
	 * space between them.
	 */
	public String getDeviceInfo(){
		/**
		 * Json格式 {name:'X',version:'Y',platform:'Z'}
		name：设备品牌和主板名称，
		version，指示系统的版本号
		platform：固定为"Android"
		 */
		String name=Build.BRAND + " " +Build.BOARD;
		String version=Build.VERSION.RELEASE;
		String platform="Android";

		String info = "{name : '"
				+ name
				+ "',version : '"
				+version
				+ "',platform : '"
				+ platform
				+ "'}";
		return info;




	}
	/**
	 * Reports the last stored position rather than requesting a fresh fix. The result goes to
	 * onSuccess after a one second delay, and location holds integer microdegrees, e.g. latitude
	 * 39.912345° gives 39912345.
	 */
	public void getCurrentPosition(String onSuccess,String onErr){
		// Json格式：{location:'纬度E6,经度E6',address:'地址'}

		GeoPoint gp = ShareDataLocal.getInstance(context).getLastGeoPoint();
		String address = ShareDataLocal.getInstance(context).getLastGeoAddr();
		String location = gp.getLatitudeE6() + "," + gp.getLongitudeE6();
		final HashMap<String, String> data = new HashMap<String, String>();
		data.put("location",location);
		data.put("address", address);

		// new Handler() attaches to the calling thread's Looper and throws if that thread has
		// none; the runnable later runs on that thread.
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// JSONObject quotes both values, so the call reads e.g.
				// onSuccess({"location":"39912345,116412345","address":"..."}).
				final JSONObject jsonMap = new JSONObject(data);
				//将解析到的json内容传递给javascript函数
				webview.loadUrl("javascript:"+onSuccess+"(" + jsonMap + ")");
			}
		};
		//第一个参数延时的方法，第二个参数延时的时长
		handler.postDelayed(runnable, 1000);
	}
	public void writeRms(String key,String value){
		// 写入数据不需要调用成功回调函数

	}
	public String readRms(String key){
		// 读取数据直接返回
		return "";

	}
	/**
	 * Writes to logcat at info level under this fixed tag.
	 */
	public void log(String msg){
		Log.i("Html5 Diy Module Info : ", msg);
	}
	/**
	 * Fetches pageUrl with a plain GET on the calling thread and blocks until the body is read.
	 * The body goes to onSuccess as a JSON-quoted string, and any protocol or I/O failure goes to
	 * onErr with the localized failed_to_get_content text in single quotes.
	 */
	public void loadUrl(String pageUrl,String onSuccess,String onErr){
		 DefaultHttpClient client = new DefaultHttpClient();
		 final HttpGet getRequest = new HttpGet(pageUrl);

		String text="";

	        try {

	            HttpResponse getResponse  = client.execute(getRequest);
	            final Header[]  header = getResponse.getAllHeaders();
	            //解析header返回一个HashMap<String, String>

	            HashMap<String,String> hm = new HashMap<String,String>();
	            // Collects response headers by name; when a header repeats, only its last value is
	            // kept.
	            for(int i=0;i< header.length;i++){
	            	hm.put(header[i].getName(), header[i].getValue());
	            }
	            HttpEntity getResult      = getResponse.getEntity();
	            InputStream inputStream   = getResult.getContent();
	            // InputStreamReader without a charset decodes with the platform default charset.
	            BufferedReader reader     = new BufferedReader(new InputStreamReader(inputStream));
	            StringBuffer buffer       = new StringBuffer("");
	            String line               = "";

	            // readLine strips line terminators, so the lines are joined with nothing between
	            // them; a body of "a\nb" reaches the page as "ab".
	            while ((line = reader.readLine()) != null) {
	                buffer.append(line);
	            }

	            text = buffer.toString();
	            client.getConnectionManager().shutdown();
	            // JSONObject.quote adds the surrounding double quotes and escapes quotes,
	            // backslashes and control characters, so the whole body forms one JavaScript
	            // string argument.
	            webview.loadUrl("javascript:"+onSuccess+"(" + JSONObject.quote(text) + ")");


	        } catch (ClientProtocolException e) {

	        e.printStackTrace();
	        text=context.getResources().getString(R.string.failed_to_get_content);
	        webview.loadUrl("javascript:"+onErr+"('"+ text + "')");

	        } catch (IOException e) {

	        e.printStackTrace();

	        text=context.getResources().getString(R.string.failed_to_get_content);
	        webview.loadUrl("javascript:"+onErr+"('"+ text + "')");
	        }
	}
	public void playVideo(String url){
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setType("video/*");
		intent.setDataAndType(uri , "video/*");
		context.startActivity(intent);

	}
	/**
	 * If cameraOptions fails to parse, onErr fires. Once it parses, a missing or non-integer width
	 * or height is only logged and neither callback fires. Otherwise imagePick on the activity
	 * receives the size and both callback names.
	 */
	public void getPicture(String cameraOptions,String onSuccess,String onErr){
		/**
		 *
		 * Json格式：{width:300,height:300}
		 * width,height用于说明所需要拍摄的照片大小
		 * onErr 返回出错信息

		 */
		JSONObject options;
		try {
			options = new JSONObject(cameraOptions);
		} catch (JSONException e1) {
			e1.printStackTrace();
			webview.loadUrl("javascript:"+onErr+"('"+ context.getResources().getString(R.string.failed_pictures) + "')");
			return;
		}
			try {
				context.imagePick(options.getInt("width"),options.getInt("height"), onSuccess, onErr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	/**
	 * Requires an imgdata entry; without it, onErr fires at once and no task starts.
	 */
	public void uploadImage(ParamMap params,final String onSuccess,final String onErr){
		//ParamMap中需要包含imgdata
		if(!params.containsKey("imgdata")){
			webview.loadUrl("javascript:"+onErr+"('"+ context.getResources().getString(R.string.photo_upload_failed) + "')");
		}else{
			// Gives the task the parent activity when this one is embedded in another, and this
			// activity otherwise. The uploading_pictures text is set as the task's dialog message.
			new CommAsyncTask(context.getParent()==null?context:context.getParent(),"uploadImg",new CommAsyncTask.TaskFinishedListener() {

				@Override
				public void onFinished(ParamMap param) {
					// A result with a data entry counts as success, and its value is sent as
					// {"filepath": ...}. A result without that entry, or onError, sends
					// photo_upload_failed to onErr.
					if(param.containsKey("data")){
						String fileName=param.getString("data");
						final HashMap<String, String> data = new HashMap<String, String>();
						data.put("filepath", fileName);
						final JSONObject jsonMap = new JSONObject(data);
						webview.loadUrl("javascript:"+onSuccess+"(" + jsonMap + ")");
					}else{
						webview.loadUrl("javascript:"+onErr+"('"+ context.getResources().getString(R.string.photo_upload_failed) + "')");
					}

				}

				@Override
				public void onError(String err) {
					webview.loadUrl("javascript:"+onErr+"('"+ context.getResources().getString(R.string.photo_upload_failed) + "')");

				}
			}).setDialogMessage(context.getResources().getString(R.string.uploading_pictures)).execute(params);
		}
	}
	/**
	 * Performs no transfer: a non-null path is echoed back as {"urlpath": path}, and null reports
	 * photo_upload_failed to onErr.
	 */
	public void putFile(String filePath,String onSuccess,String onErr){
		//不做处理，返回Json {urlpath : filePath}
		if(filePath!=null){
			final HashMap<String, String> data = new HashMap<String, String>();
			data.put("urlpath", filePath);
			final JSONObject jsonMap = new JSONObject(data);
			webview.loadUrl("javascript:"+onSuccess+"(" + jsonMap + ")");
		}else{
			webview.loadUrl("javascript:"+onErr+"('"+ context.getResources().getString(R.string.photo_upload_failed) + "')");
		}

	}
	/**
	 * Reads headers as a JSON object and sets each key as a request header, e.g.
	 * {"Accept":"text/plain"} becomes Accept: text/plain; setHeader replaces any header of the
	 * same name. Null or empty input adds nothing, and a parse error is logged with no headers
	 * added.
	 */
	private void applyHeaders(HttpRequestBase request,String headers){
		if(headers==null||headers.length()==0) return;
		try {
			JSONObject obj=new JSONObject(headers);
			Iterator<?> keys=obj.keys();
			while(keys.hasNext()){
				String key=(String)keys.next();
				request.setHeader(key,obj.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Follows the same flow as loadUrl, with fb and eb as the success and error callbacks.
	 * Optional headers are applied first, a non-null data string is sent as a UTF-8 body, and null
	 * sends no body.
	 */
	public void httpPost(String pageUrl,String data,String headers,String fb,String eb){
		DefaultHttpClient client = new DefaultHttpClient();
		final HttpPost postRequest = new HttpPost(pageUrl);
		applyHeaders(postRequest,headers);

		String text="";

	        try {

	            if(data!=null){
	            	postRequest.setEntity(new StringEntity(data,"UTF-8"));
	            }
	            HttpResponse getResponse  = client.execute(postRequest);
	            final Header[]  header = getResponse.getAllHeaders();
	            //解析header返回一个HashMap<String, String>

	            HashMap<String,String> hm = new HashMap<String,String>();
	            for(int i=0;i< header.length;i++){
	            	hm.put(header[i].getName(), header[i].getValue());
	            }
	            HttpEntity getResult      = getResponse.getEntity();
	            InputStream inputStream   = getResult.getContent();
	            BufferedReader reader     = new BufferedReader(new InputStreamReader(inputStream));
	            StringBuffer buffer       = new StringBuffer("");
	            String line               = "";

	            while ((line = reader.readLine()) != null) {
	                buffer.append(line);
	            }

	            text = buffer.toString();
	            client.getConnectionManager().shutdown();
	            webview.loadUrl("javascript:"+fb+"(" + JSONObject.quote(text) + ")");


	        } catch (ClientProtocolException e) {

	        e.printStackTrace();
	        text=context.getResources().getString(R.string.failed_to_get_content);
	        webview.loadUrl("javascript:"+eb+"('"+ text + "')");

	        } catch (IOException e) {

	        e.printStackTrace();

	        text=context.getResources().getString(R.string.failed_to_get_content);
	        webview.loadUrl("javascript:"+eb+"('"+ text + "')");
	        }

	}
	/**
	 * GET counterpart of httpPost; it behaves like loadUrl except that the page-supplied headers
	 * are applied before executing.
	 */
	public void httpGet(String pageUrl,String headers,String fb,String eb){
		DefaultHttpClient client = new DefaultHttpClient();
		final HttpGet getRequest = new HttpGet(pageUrl);
		applyHeaders(getRequest,headers);

		String text="";

	        try {

	            HttpResponse getResponse  = client.execute(getRequest);
	            final Header[]  header = getResponse.getAllHeaders();
	            //解析header返回一个HashMap<String, String>

	            HashMap<String,String> hm = new HashMap<String,String>();
	            for(int i=0;i< header.length;i++){
	            	hm.put(header[i].getName(), header[i].getValue());
	            }
	            HttpEntity getResult      = getResponse.getEntity();
	            InputStream inputStream   = getResult.getContent();
	            BufferedReader reader     = new BufferedReader(new InputStreamReader(inputStream));
	            StringBuffer buffer       = new StringBuffer("");
	            String line               = "";

	            while ((line = reader.readLine()) != null) {
	                buffer.append(line);
	            }

	            text = buffer.toString();
	            client.getConnectionManager().shutdown();
	            webview.loadUrl("javascript:"+fb+"(" + JSONObject.quote(text) + ")");


	        } catch (ClientProtocolException e) {

	        e.printStackTrace();
	        text=context.getResources().getString(R.string.failed_to_get_content);
	        webview.loadUrl("javascript:"+eb+"('"+ text + "')");

	        } catch (IOException e) {

	        e.printStackTrace();

	        text=context.getResources().getString(R.string.failed_to_get_content);
	        webview.loadUrl("javascript:"+eb+"('"+ text + "')");
	        }
	}
}
