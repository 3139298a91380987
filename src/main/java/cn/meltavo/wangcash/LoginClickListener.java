/*
 * Dialog button handler that reads the username and password fields and passes them to the
 * plugin's loginUser.
 */
package cn.meltavo.wangcash;

import android.content.DialogInterface;
import android.widget.EditText;

final class LoginClickListener implements DialogInterface.OnClickListener {

	final FortuneActivity activity;
	private final EditText usernameInput;
	private final EditText passwordInput;
	
	LoginClickListener(final FortuneActivity activity, final EditText usrNameInput, final EditText pwdInput){
		this.activity = activity;
		this.usernameInput = usrNameInput;
		this.passwordInput = pwdInput;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		
		final String username = usernameInput.getText().toString();
		final String password = passwordInput.getText().toString();
		
		// Empty fields give empty strings, which pass this check and are sent unchanged; the
		// pressed button (which) is not examined.
		if(null != username && null != password){
			activity.plugin.loginUser(username, password);
		}
	}

}
