/*
 * Handles the server's answer to an identify request. It disconnects the chat client first; unlike
 * BizAuthCallback, nothing is written back to the terminal. It then passes the optional server
 * data and error text to the listener, treating resultCode 0 as success. Failures go to
 * plugin.onError.
 */
package cn.meltavo.wangcash;

import android.util.Log;

import cn.meltavo.data.ResultData;
import cn.meltavo.wangcash.request.ResultCallback;

final class IdentifyCallback implements ResultCallback{

	final FortunePlugin plugin;
	
	IdentifyCallback(final FortunePlugin plugin){ this.plugin = plugin; }
	
	@Override
	public final void onSuccess(final ResultData data) {
		plugin.chatClient.disconnect();
		
		final int resultCode = data.getInt("resultCode");
		String errMsg = null;
		if(data.has("resultError")){
			errMsg = data.getString("resultError");
		}
		
		String dataFromServ = null;
		if(data.has("dataFromServ")){
			dataFromServ = data.getString("dataFromServ");
		}
		
		if(null != plugin.listener){
			plugin.listener.onFinishedIdentify(dataFromServ, resultCode == 0, errMsg);
		}
		
		final String debug = (data.has("debug") ? data.getString("debug") : null);
		if(null != debug)Log.d("FortunePlugin", "debug===============>>>"+debug);
	}

	@Override
	public final void onFailure(final String errMsg) {
		plugin.onError(errMsg);
	}

}
