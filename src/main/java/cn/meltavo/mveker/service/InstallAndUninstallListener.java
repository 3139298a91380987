package cn.meltavo.mveker.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.meltavo.mveker.util.CheckUtil;

public class InstallAndUninstallListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent sintent) {

		String str_packagename;

		str_packagename = sintent.getData().getSchemeSpecificPart();
		if (str_packagename != null)
			str_packagename.length();
		context.getPackageManager();
		if (sintent.getAction().equals("android.intent.action.PACKAGE_ADDED") && str_packagename.contains("cn.meltavo.mveker")) {
			CheckUtil.clearCacheData(context);
		}
		if (sintent.getAction().equals("android.intent.action.PACKAGE_REMOVED") && str_packagename.contains("cn.meltavo.mveker")) {
			CheckUtil.clearCacheData(context);
		}
		if (sintent.getAction().equals("android.intent.action.PACKAGE_REPLACED") && str_packagename.contains("cn.meltavo.mveker")) {
			CheckUtil.clearCacheData(context);
		}
		if (sintent.getAction().equals("android.intent.action.PACKAGE_INSTALL") && str_packagename.contains("cn.meltavo.mveker")) {
			CheckUtil.clearCacheData(context);
		}
	}

}
