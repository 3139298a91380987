/*
 * Runs one remote call off the UI thread and reports the outcome through a ResultCallback. The
 * constructor binds an HTTP connector to a fixed endpoint and an action name. The map passed to
 * execute is sent in doInBackground, and onPostExecute routes the returned map to onSuccess or
 * onFailure. Each error path returns the shared static errorResult with a message under
 * "_____error", and the presence of that key decides which callback runs.
 */
package cn.meltavo.wangcash.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import cn.meltavo.protocol.HttpConnector;
import cn.meltavo.protocol.ParamMap;
import cn.meltavo.protocol.ServiceException;
import cn.meltavo.protocol.ServiceResponse;

import java.io.IOException;
import java.net.MalformedURLException;

public final class RequestTask extends AsyncTask {
	
	// Shared result that carries error messages under the "_____error" key
	private static final ParamMap errorResult;
	static {
		errorResult = new ParamMap();
	}

	private HttpConnector connection = null;
	private Context context = null;
	private String action = null;
	private ResultCallback listener = null;

	public RequestTask(Context context, String action, ResultCallback listener) {
		super();
		try {
			// A malformed endpoint URL is rethrown unchecked, so a bad host fails at construction
			// rather than at request time.
			this.connection = new HttpConnector(cn.meltavo.mveker.comp.CommAsyncTask.SERVER_HOST + "/WcashAcc/comm");
		} catch (MalformedURLException e) {
			throw new RuntimeException("初始化连接出错");
		}
		this.context = context;
		this.listener = listener;
		this.action = action;
	}

	private ParamMap sendRequest(ParamMap params) {
		if (this.connection == null) {
			errorResult.put("_____error", "取服务器列表出错，请稍后再试");
			return errorResult;
		} else {
			// These three fixed fields are written into the caller's own map, replacing any
			// entries with the same keys.
			params.put("sn", "");
			params.put("libType", Integer.valueOf(0));
			params.put("libVersion", Integer.valueOf(0));

			try {
				ServiceResponse response = this.connection.request(this.action, params);
				// A non-empty server error message wins over any data in the response.
				if (response.errorMessage != null && response.errorMessage.length() != 0) {
					errorResult.put("_____error", response.errorMessage);
					return errorResult;
				} else {
					ParamMap result = (ParamMap) response.data;
					return result;
				}
			} catch (IOException e) {
				// The I/O failure message depends on whether an active connected network exists.
				String msg = !isNetworkAvailable(this.context) ? "当前没有可用网络连接，请检查手机设置" : "网络错误";
				errorResult.put("_____error", msg);
				return errorResult;
			} catch (ServiceException e) {
				String emsg = e.getMessage();
				errorResult.put("_____error", "操作失败：" + emsg);
				return errorResult;
			}
		}
	}

	private static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// Both isConnected and the CONNECTED state must hold; any exception is logged
					// and counted as no network.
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

	protected final Object doInBackground(Object... params) {
		ParamMap[] paramArray = (ParamMap[]) params;
		// Only the first argument is sent; any further ones are ignored.
		return this.sendRequest(paramArray[0]);
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after cancellation, so the listener still
	 * hears a failure.
	 */
	protected final void onCancelled() {
		if (this.listener != null) {
			this.listener.onFailure("cancelled Task!");
		}

	}

	protected final void onPostExecute(Object result) {
		ParamMap fresult = (ParamMap) result;
		if (fresult != null) {
			if (!fresult.containsKey("_____error")) {
				if (this.listener != null) {
					this.listener.onSuccess(fresult);
				}
			} else {
				String message = fresult.getString("_____error");
				if (this.listener != null) {
					this.listener.onFailure(message);
				}
			}
		} else if (this.listener != null) {
			this.listener.onFailure("get empty data!");
		}

	}
}
