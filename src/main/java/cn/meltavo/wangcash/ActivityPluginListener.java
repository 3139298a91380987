/*
 * Turns plugin events into visible state on a FortuneActivity. Most callbacks overwrite the
 * statusView text with the event name and its values, so only the latest event stays on screen. A
 * found device is also appended to activity.terminals, and the adapter is told to redraw, which is
 * how the device list the user picks from grows during discovery. The activity's statusView,
 * terminals and adapter must exist before the first callback arrives.
 */
package cn.meltavo.wangcash;

import android.app.Activity;
import android.util.Log;

import cn.meltavo.wangcash.vo.Termination;

final class ActivityPluginListener implements PluginListener {

	final FortuneActivity activity;
	
	ActivityPluginListener(final FortuneActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final Activity getContext() {return activity;}

	@Override
	public final void onError(final String errorMsg) {
		activity.statusView.setText("errorMsg:" + errorMsg);		
	}

	@Override
	public final void onFinishedBizAuth(final String dataFromServ, final boolean isSuccess, final String errMsg) {

		activity.statusView.setText("onFinishedBizAuth:" + dataFromServ + "\n" + isSuccess + "\n" + errMsg);		
	}

	@Override
	public final void onFinishedIdentify(final String dataFromServ, final boolean isSuccess, final String errMsg) {

		activity.statusView.setText("onFinishedIdentify:" + dataFromServ + "\n" + isSuccess + "\n" + errMsg);
	}

	@Override
	public final void onFinishedLoginUser() {
		activity.statusView.setText("onFinishedLoginUser");		
	}

	@Override
	public final void onFinishedSendVerifyCode(final String verifyCode) {
		activity.statusView.setText("verifyCode:" + verifyCode);		
	}

	@Override
	public final void onTmComplateConnect(final boolean succ) {
		activity.statusView.setText("onTmComplateConnect!!" + succ);
	}

	@Override
	public final void onTmFindNewDevice(final Termination find) {
		activity.statusView.setText("onTmFindNewDevice!!");		
		// Appending and then notifying keeps TerminalAdapter's count in step with the list it
		// reads; duplicates are not filtered, so a device reported twice shows twice.
		activity.terminals.add(find);
		activity.adapter.notifyDataSetChanged();
	}

	@Override
	public final void onTmFinishedDiscovery() {
		activity.statusView.setText("onTmFinishedDiscovery!!");
	}

	@Override
	public final void onTmLostConnect(final String msg) {
		Log.d("FortuneActivity", "onTmLostConnect!!" + msg);
	}

	@Override
	public final void onTmStartConnect() {
		
		activity.statusView.setText("onTmStartConnect!!");
	}

}
