/*
 * On a successful login, saves the returned userId in UserPrefs, where ListItemClickListener later
 * finds it instead of falling back to the demo user, then notifies the listener; failures go to
 * plugin.onError.
 */
package cn.meltavo.wangcash;

import cn.meltavo.data.ResultData;
import cn.meltavo.wangcash.request.ResultCallback;
import cn.meltavo.wangcash.request.UserPrefs;

final class LoginCallback implements ResultCallback {

	final FortunePlugin plugin;
	
	LoginCallback(final FortunePlugin plugin){this.plugin = plugin;}
	
	@Override
	public final void onSuccess(final ResultData data) {
		final String userId = data.getString("userId");
		UserPrefs prefs = UserPrefs.getInstance(plugin.activity);
		prefs.setUserId(userId);
		
		if(null != (plugin.listener)) plugin.listener.onFinishedLoginUser();
	}

	@Override
	public final void onFailure(final String errMsg) {
		plugin.onError(errMsg);
	}

}
