/*
 * Runs one request to a remote processor through a ConnClient, either on a background thread via
 * execute or on the caller's thread via getResult, and turns the reply into a ParamMap. Each
 * constructor resolves the shared deviceid on its first call in the process and opens a client for
 * the server URL. The chained setters choose a progress dialog, progress bars, a refresh view and
 * a success toast, which onPreExecute shows and onPostExecute hides. getResult adds device fields
 * to the request and reports network, remote and server errors by storing a message under
 * ERROR_KEY instead of throwing. onPostExecute sends maps with that key to onError and all others
 * to onFinished.
 */
package cn.meltavo.mveker.comp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.CommResponse;
import cn.meltavo.wall.remote.ConnClient;
import cn.meltavo.wall.remote.ParamMap;
import cn.meltavo.wall.remote.WallRemoteException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class CommAsyncTask extends AsyncTask<ParamMap, String, ParamMap> {

	public static final String IMG_URL     = "/act/res.pic/";
  
	/** The one setting of the servers' scheme, host and port: the server replacement on this machine
	 *  (-Dmveker.server=... moves it, so that two test runs can share a machine). */
	public static final String SERVER_HOST = System.getProperty("mveker.server", "http://127.0.0.1:18765");
	public static final String SERVER_URL = SERVER_HOST + "/MVekerAcc/comm";
	public static final String MSG_PUSH_SERVER_URL = SERVER_HOST + "/AndroidSimplePush/comm";
	public static final String AFINAL_IMG_URL = SERVER_HOST + "/ResServ/files/";
	/**
	 * Presence of this key in a result is the only thing onPostExecute tests to choose onError
	 * over onFinished.
	 */
	public static final String ERROR_KEY    = "_____error";
	
	
	/**
	 * Every error path in getResult writes into this one map, so error results from the same task
	 * are the same object.
	 */
	private final ParamMap        tempParamMap  = new ParamMap();
	private ConnClient            connClient    = null;
	private ProgressDialog        progressDialog= null;
	private Context               context       = null;
	private String                toastMessage  = null;
	private String                processorName = null;
	private ArrayList<ProgressBar> listProgressBar = null;
	private TaskFinishedListener   listener      = null;
	private View           refreshView = null;
	/**
	 * Static and set by the first constructor call, then reused by every later task in the
	 * process; a later change to the stored user does not change it.
	 */
	static String deviceid                       = null;
	
	public interface TaskFinishedListener{
		void onError(String errorMessage);
		void onFinished(ParamMap paramMap);
	}

	/**
	 * A malformed SERVER_URL becomes a RuntimeException carrying the localized init_connect_error
	 * text, so construction fails rather than leaving connClient null.
	 */
	public CommAsyncTask(Context context, String processorName,  TaskFinishedListener listener){
		if (deviceid == null){
			// With no stored user, a placeholder with userid 0 is used so that a device id can
			// still be derived.
			User user = ShareDataLocal.getInstance(context).getUserInfo();
			if (user == null) {
				user = new User();
				user.userid = 0L;
			}
			deviceid = App.getDeviceid(context, user.userid);
		}
		try {
			connClient = new ConnClient(SERVER_URL);
		} catch (MalformedURLException e) {
			throw new RuntimeException(context.getResources().getString(R.string.init_connect_error));
		}
		this.context       = context;	
		this.listener      = listener;
		this.processorName = processorName;
	}
	
	/**
	 * Same setup as the other constructor, but it targets serverUrl, for example
	 * MSG_PUSH_SERVER_URL.
	 */
	public CommAsyncTask(Context context, String processorName, String serverUrl, TaskFinishedListener listener){
		if (deviceid == null){
			User user = ShareDataLocal.getInstance(context).getUserInfo();
			if (user == null) {
				user = new User();
				user.userid = 0L;
			}
			deviceid = App.getDeviceid(context, user.userid);
		}
		try {
			connClient = new ConnClient(serverUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(context.getResources().getString(R.string.init_connect_error));
		}
		this.context = context;  
		this.listener = listener;
		this.processorName = processorName;
	}
	
	public void setProcessorName(String processorName){
		this.processorName = processorName;
	}
	
	public void setListener(TaskFinishedListener listener){
		this.listener = listener;
	}
	
	/**
	 * Null bars are ignored and the list is created on first use; returning this allows chaining
	 * before execute.
	 */
	public CommAsyncTask addProgressBar(ProgressBar progressBar){
		if (progressBar != null){
			if (this.listProgressBar == null){
				this.listProgressBar = new ArrayList<ProgressBar>();	
			}
			this.listProgressBar.add(progressBar);
		}
		return this;
	}
	
	public CommAsyncTask setRefreshView( View view){
		this.refreshView = view;
		return this;
	}
	
	/**
	 * This must be called before execute, since onPreExecute only shows a dialog that already
	 * exists. The context is cast to Activity, and when its parent is a BaseActivityGroup the
	 * dialog is built on the parent. A null or empty message falls back to the
	 * submiting_please_wait string.
	 */
	public CommAsyncTask setDialogMessage(String message){	
 
		if (progressDialog == null && context != null){
			if (((Activity)context).getParent() instanceof BaseActivityGroup)
					 {
				progressDialog = new ProgressDialog(((Activity)context).getParent()); 
			 }
			 else {
				progressDialog = new ProgressDialog(context);
			 }
		}
		if (message == null || message.length() == 0){
			progressDialog.setMessage(context.getResources().getString(R.string.submiting_please_wait));
		}else{
			progressDialog.setMessage(message);
		}
		return this;
	}
	
	public CommAsyncTask setToastMessage(String message){	
		this.toastMessage = message;
		return this;
	}
	
	@Override
	protected ParamMap doInBackground(ParamMap... params) {
		   return getResult(params[0]);
	} 
	
	/**
	 * The caller's map is changed in place: deviceid is overwritten, devicetoken defaults to
	 * deviceid when absent, and devicetype is set to 2.
	 */
	public ParamMap getResult(ParamMap param ){
    	  
    	if (connClient == null){
    		tempParamMap.put(ERROR_KEY, context.getResources().getString(R.string.get_services_data_error));
    		return tempParamMap;
    	}
    	
    	ParamMap send = param;
    	send.put("deviceid", deviceid);
    	
		if (!param.containsKey("deviceid")){
        	send.put("deviceid", deviceid);
    	}
        
        if (!param.containsKey("devicetoken")){
        	send.put("devicetoken", deviceid);
        }
        
        send.put("devicetype", 2);  
        
        try {
			CommResponse resp = connClient.sendData(processorName, send);
			// A non-empty errorMessage takes precedence over any data. A String payload is wrapped
			// as {"data": value}, and any other payload is cast to ParamMap.
			if (resp.errorMessage != null && resp.errorMessage.length() != 0){
	    		tempParamMap.put(ERROR_KEY, resp.errorMessage);
				return tempParamMap;
			}
			else {
				if (resp.data instanceof String){
					ParamMap dRtn = new ParamMap();
					dRtn.put("data", resp.data);
					return dRtn;
				}
				else {
					return (ParamMap)resp.data;
				}
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
			// isConnect separates a device with no active connection (network_disable_please_set)
			// from other I/O failures (network_error).
			String err = context.getResources().getString(R.string.network_error);
			if ( ! isConnect(context) ) {
				err = context.getResources().getString(R.string.network_disable_please_set);
			}
			tempParamMap.put(ERROR_KEY, err);
			return tempParamMap;
		}
		catch (WallRemoteException e) {
			// The remote exception's message is appended to the oper_fail text.
			String mess = e.getMessage();
			tempParamMap.put(ERROR_KEY, context.getResources().getString(R.string.oper_fail) + mess );
			return tempParamMap;
		}
    }
	
	@Override
	protected void onPreExecute() {
		if (progressDialog != null){
			progressDialog.show();
		}
		if (refreshView != null){
			refreshView.findViewById(R.id.comp_refresh_progressbar).setVisibility(View.VISIBLE);
			refreshView.findViewById(R.id.comp_refresh_img).setVisibility(View.INVISIBLE);
		}
		if (listProgressBar != null && listProgressBar.size() > 0){
			for (ProgressBar bar : listProgressBar){
				bar.setVisibility(View.VISIBLE);
			}
		}
	} 
	
	@Override
	protected void onPostExecute(ParamMap result) {
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.cancel();
		}
		if (refreshView != null){
			refreshView.findViewById(R.id.comp_refresh_progressbar).setVisibility(View.INVISIBLE);
			refreshView.findViewById(R.id.comp_refresh_img).setVisibility(View.VISIBLE);
		}
		if (listProgressBar != null && listProgressBar.size() > 0){
			for (ProgressBar bar : listProgressBar){
				bar.setVisibility(View.GONE);
			}
		}
		
		if (result.containsKey(ERROR_KEY)){
			String errorMsg = result.getString(ERROR_KEY);
			// long error messages are not passed on to the listener
			if (errorMsg != null && errorMsg.length() > 30){
				errorMsg = "";
			}	
			Log.d("CommAsyncTask:" + processorName, errorMsg);
			if (listener != null){
				listener.onError(errorMsg);
			}
		}
		else{
			if (toastMessage != null && context != null){
				Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
			}
			if (listener != null){
				listener.onFinished(result);
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		if (listener != null){
			listener.onError("Cancelled Task");
		}
		if (refreshView != null){
			refreshView.setVisibility(View.GONE);
		}
	} 
	
	/**
	 * Returns true only when the active network reports both isConnected and state CONNECTED. A
	 * missing service, no active network or any exception gives false.
	 */
	public static boolean isConnect(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();

				if (info != null && info.isConnected()) {

					if (info.getState() == NetworkInfo.State.CONNECTED) {

						return true;

					}

				}
			}
		} catch (Exception e) {
			Log.v("mcn", e.toString());
		}

		return false;
	}
	

}
