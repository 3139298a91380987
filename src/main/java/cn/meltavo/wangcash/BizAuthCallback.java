/*
 * Handles the server's answer to a business authorisation. It pulls the optional fields out of the
 * result, forwards any auth result packet to the terminal over the plugin's chat client, closes
 * that connection, and reports the outcome to the listener with resultCode 0 as success; failures
 * go to plugin.onError.
 */
package cn.meltavo.wangcash;

import android.util.Log;

import cn.meltavo.data.ResultData;
import cn.meltavo.wangcash.request.ResultCallback;

final class BizAuthCallback implements ResultCallback {

	final FortunePlugin plugin;
	
	BizAuthCallback(final FortunePlugin plugin){ this.plugin = plugin; }
	
	@Override
	public final void onSuccess(final ResultData data) {
		final int resultCode = data.getInt("resultCode");
		String errMsg = null;
		if(data.has("resultError")){
			errMsg = data.getString("resultError");
		}
		
		String dataFromServ = null;
		if(data.has("dataFromServ")){
			dataFromServ = data.getString("dataFromServ");
		}
		
		byte[] authResultPacket = null;
		if(data.has("authResultPacket")){
			authResultPacket = (byte[]) data.getObject("authResultPacket");
		}
	
		Log.d("FortunePlugin", "resultCode:"+resultCode);
		
		// The packet is framed as type 5 and written before disconnect is called; a result without
		// a packet just disconnects.
		if(null != authResultPacket){
			plugin.chatClient.write(PacketCodec.pack((byte) 5, authResultPacket));
		}
		plugin.chatClient.disconnect();
		
		final String debug = (data.has("debug") ? data.getString("debug") : null);
		if(null != debug)Log.d("FortunePlugin", "debug===============>>>"+debug);
		
		if(null != plugin.listener){
			plugin.listener.onFinishedBizAuth(dataFromServ, resultCode == 0, errMsg);
		}
	}

	@Override
	public final void onFailure(final String errMsg) {
		plugin.onError(errMsg);
	}

}
