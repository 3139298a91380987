package cn.meltavo.wangcash;

import android.app.Activity;

import cn.meltavo.wangcash.vo.Termination;

/**
 * What the plugin reports to its host screen. Calls arrive on the UI thread, except onTmLostConnect,
 * which the reading thread makes.
 */
public interface PluginListener {

	/**
	 * The activity that is used to ask for Bluetooth, register the scan receiver and reach the UI
	 * thread.
	 */
	Activity getContext();

	void onError(String errorMsg);

	void onTmFindNewDevice(Termination find);

	void onTmFinishedDiscovery();

	void onTmStartConnect();

	/**
	 * succ is false when the terminal could not be reached.
	 */
	void onTmComplateConnect(boolean succ);

	void onTmLostConnect(String msg);

	void onFinishedSendVerifyCode(String verifyCode);

	void onFinishedLoginUser();

	void onFinishedIdentify(String dataFromServ, boolean isSuccess, String errMsg);

	void onFinishedBizAuth(String dataFromServ, boolean isSuccess, String errMsg);
}
