/*
 * Collects an account name, password, confirmation and nickname, checks them locally, and
 * registers the user on the server. A name that passes the phone-number check first goes through
 * checkMobileAvailable; on success a dialog asks for the SMS code and then sends the registration
 * with it. An email name is registered at once with an empty code. A successful userReg stores the
 * returned user in ShareDataLocal, uploads the device token, finishes with haveRegister true and
 * refreshes the unread-message count. Every exit reports RESULT_OK, and the haveRegister extra
 * tells the caller whether an account was created.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.wall.remote.ParamMap;

public class UserRegisterActivity extends Activity implements View.OnClickListener {
	
	private TextView registernameEditText, registerPwdEditText, registerPwdConfirmEditText;
	private TextView registerNicknameEditText;
	/**
	 * Set in onCreate and used for every message lookup, including those inside dialog callbacks.
	 */
	private Resources res = null;
	/**
	 * Created again in each onCreateDialog; the dialog's confirm button reads it, and
	 * onPrepareDialog clears it before each showing.
	 */
	private EditText etVno = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_register);
		res = getResources();
		
		ImageView btnReturn = (ImageView)findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(this);
		
		View topBar = findViewById(R.id.user_register_top_bar);
		topBar.setBackgroundResource(R.drawable.fling_tab_ex_header_blue);
		
		registernameEditText = (TextView)findViewById(R.id.user_register_edit_name);
		registerPwdEditText = (TextView)findViewById(R.id.user_register_edit_password);
		registerPwdConfirmEditText = (TextView)findViewById(R.id.user_register_edit_password_confirm);
		registerNicknameEditText = (TextView)findViewById(R.id.user_register_edit_nickname);
		View view = findViewById(R.id.user_btn_commit);
		view.setOnClickListener(this);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure with a toast: name present,
	 * password present, name is an email or phone number, password at least six characters after
	 * trimming, confirmation equal, nickname present.
	 */
	private void registerCommit() {
		String name = registernameEditText.getText().toString();
		if(!CheckUtil.checkNotNull(this, name, res.getString(R.string.register_name_not_blank))){
			return;
		}
		// Trimmed only after the blank check; the trimmed value is what the format checks and the
		// request use.
		name = name.trim();
	
		String password = registerPwdEditText.getText().toString();
		if(!CheckUtil.checkNotNull(this, password, res.getString(R.string.pwd_can_not_be_blank))){
			return;
		}
			
		boolean isMobileno = CheckUtil.IsUserPhoneNumber(name);
		if(!CheckUtil.isEmail(name) && !isMobileno){
			// An all-digit name that fails the phone check gets the mobile hint, and any other
			// name gets the email hint; for example "12345" gets the mobile message.
			if(CheckUtil.isNumberStr(name)){
				Toast.makeText(this, res.getString(R.string.input_right_mobile), 0).show();
			}else{
				Toast.makeText(this,res.getString(R.string.input_right_email), 0).show();
			}
			
			return;
		}
		
		// The length rule counts the trimmed text, but the raw text is compared and sent. For
		// example, "abcdef " passes as six characters and is sent with its trailing space.
		if(password.trim().length()<6){
			Toast.makeText(this, res.getString(R.string.pwd_at_least_six_char), 0).show();
			return;
		}
		
		String passwordConfirm =registerPwdConfirmEditText.getText().toString();
		// A mismatch clears both password fields so the user must retype both.
		if(!password.equals(passwordConfirm)){
			Toast.makeText(this, res.getString(R.string.two_input_pwd_not_same), 0).show();
			registerPwdEditText.setText("");
			registerPwdConfirmEditText.setText("");
			return;
		}
		
		String nickname = registerNicknameEditText.getText().toString();
		if(!CheckUtil.checkNotNull(this, nickname, res.getString(R.string.nickname_not_blank))){
			return;
		}
		
		//手机注册
		if (isMobileno) {
			
			// Only the mobile number and app id go to the availability check; the password and
			// nickname are read again from the fields when the code dialog is confirmed.
			ParamMap params = new ParamMap(new String[] {"mobile", "entid" }, new Object[] { name,ShareDataLocal.getInstance(this).getAppInfoId() });

			new CommAsyncTask(this, "checkMobileAvailable",
					new CommAsyncTask.TaskFinishedListener() {
						@Override
						public void onFinished(ParamMap param) {
							int result = param.getInt("result");
							if (result != 0) {
								String msg = param.getString("resultinfo");
								Toast.makeText(UserRegisterActivity.this,msg, 0).show();
							} else {
								// Dialog id 0 is built once through onCreateDialog; later calls
								// reuse it after onPrepareDialog.
								showDialog(0);
							}
						}
						@Override
						public void onError(String err) {
						}
					}).setDialogMessage(res.getString(R.string.loading_info)).execute(params);
		} else {
			// 帐号注册
			sendLoginTask(name, password, nickname, "");
		}
	}

	/**
	 * Reuses the updateUserInfo operation to save a device id for the new user; a non-zero result
	 * only shows a toast.
	 */
	private void updateUserDevicetoken(long userid) {
		ParamMap params = new ParamMap();
		params.put("userid", userid);
		params.put("entid",ShareDataLocal.getInstance(this).getAppInfoId());
		params.put("devicetoken", App.getDeviceid(this, userid));
		new CommAsyncTask(this, "updateUserInfo",
				new CommAsyncTask.TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {
						int result = param.getInt("result");
						if (result != 0) {
							Toast.makeText(UserRegisterActivity.this, param.getString("resultinfo"),0).show();
						}
					}

					@Override
					public void onError(String err) {
					}
				}).execute(params);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		etVno = new EditText(this);
		etVno.setHint(res.getString(R.string.input_verification_code));

		// When the activity is hosted inside a parent, the parent is used as the builder's
		// context.
		return new AlertDialog.Builder(this.getParent() == null ? this : this.getParent())
				.setTitle(res.getString(R.string.prompt))
				.setMessage(res.getString(R.string.sms_send_please_check))
				.setPositiveButton(res.getString(R.string.Ensure),new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							// The fields are read again here, so any edits made while the dialog
							// is open are what gets sent.
							String vno = etVno.getEditableText().toString();
							if (!CheckUtil.checkNotNull(UserRegisterActivity.this,vno, res.getString(R.string.verification_code_not_be_blank))) {
								return;
							}
							
							String name = registernameEditText.getText().toString()
									.trim();
							String password = registerPwdEditText.getText()
									.toString();
							String nickname =registerNicknameEditText.getText().toString();
							sendLoginTask(name, password, nickname, vno);

						}
				})
				.setNegativeButton(res.getString(R.string.Cancel), null).setView(etVno).create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		etVno.setText("");
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Sends the registration for both paths: vno is empty for email accounts and holds the SMS
	 * code for mobile ones.
	 */
	private void sendLoginTask(String name, String password, String nickname, String vno) {
		ParamMap params = new ParamMap();
		params.put("account", name);
		params.put("userpass", password);
		params.put("nickname", nickname);
		params.put("entid",ShareDataLocal.getInstance(this).getAppInfoId());
		params.put("vno", vno);
		new CommAsyncTask(this, "userReg",
				new CommAsyncTask.TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {
						// On result 0 the returned record is stored, with any absent optional key
						// replaced by an empty string.
						int result = param.getInt("result");
						if (result != 0) {
							Toast.makeText(UserRegisterActivity.this,
									param.getString("resultinfo"), 0).show();
						} else {
							// 注册成功
							ShareDataLocal.getInstance(UserRegisterActivity.this)
									.setUserInfo(
											param.getLong("id"),
											param.getLong("userid"),
											param.containsKey("username") ? param.getString("username") : "",
											param.containsKey("nickname") ? param.getString("nickname") : "",
											param.containsKey("mobile") ? param.getString("mobile") : "",
											param.containsKey("iconuri") ? param.getString("iconuri") : "",
											param.containsKey("email") ? param.getString("email") : "");
							
							Toast.makeText(UserRegisterActivity.this,res.getString(R.string.oper_ok), 0)
									.show();
							// Uses the userid from the response just stored, and then the activity
							// finishes with haveRegister true.
							updateUserDevicetoken(param.getLong("userid"));
							pageTurn(true);
							//获取用户未读消息
							CheckUtil.setNewMsgCount(UserRegisterActivity.this);
						}

					}

					@Override
					public void onError(String err) {
					}
		}).setDialogMessage(res.getString(R.string.registing_please_wait))
				.execute(params);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.btn_return:
			pageTurn(false);
			break;
		case R.id.user_btn_commit:
			registerCommit();
			break;
		}
	}
	
	private void pageTurn(boolean haveRegister){
		setResult(RESULT_OK,new Intent().putExtra("haveRegister",haveRegister));
		finish();
	}
	
	/**
	 * Only the first back event, not auto-repeats, finishes the activity with haveRegister false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			pageTurn(false);
		}
		return false;
	}

}
