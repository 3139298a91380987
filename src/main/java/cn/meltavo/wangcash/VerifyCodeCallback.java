/*
 * Passes the verifyCode string from a successful result to the listener's
 * onFinishedSendVerifyCode, and sends failures to plugin.onError.
 */
package cn.meltavo.wangcash;

import cn.meltavo.data.ResultData;
import cn.meltavo.wangcash.request.ResultCallback;

final class VerifyCodeCallback implements ResultCallback{

	final FortunePlugin plugin;
	
	VerifyCodeCallback(final FortunePlugin plugin){this.plugin = plugin;}
	
	@Override
	public final void onSuccess(final ResultData data) {
		String verifyCode = data.getString("verifyCode");
		if(null != plugin.listener)plugin.listener.onFinishedSendVerifyCode(verifyCode);
		
	}

	@Override
	public final void onFailure(final String errMsg) {
		plugin.onError(errMsg);
	}

}
