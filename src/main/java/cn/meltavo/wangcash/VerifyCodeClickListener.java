/*
 * Dialog button handler that reads the typed verification code and hands it to the plugin's
 * sendVerifyCode.
 */
package cn.meltavo.wangcash;

import android.content.DialogInterface;
import android.widget.EditText;

final class VerifyCodeClickListener implements DialogInterface.OnClickListener {

	final FortuneActivity activity;
	private final EditText input;
	VerifyCodeClickListener(final FortuneActivity activity, final EditText verifyCodeInput){
		this.activity = activity;
		this.input = verifyCodeInput;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final String code = input.getText().toString();
		
		// An empty field gives an empty string, which still passes this check and is sent.
		if(null != code){
			activity.plugin.sendVerifyCode(code);
		}
	
	}
	
	
}
