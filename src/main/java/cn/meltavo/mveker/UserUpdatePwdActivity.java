/*
 * Lets the logged-in user set a new password, confirmed by an SMS code sent to the stored mobile
 * number. The code button calls sendVerifyMsgNew and, on completion, disables itself for sixty
 * seconds. The update button checks the two entries and the code locally, then calls
 * resetPassword. The screen closes on a zero result, and any resultinfo or error text is shown as
 * a toast. It relies on btnNext, btnPre, topbar, res and parent from BaseActivity.
 */
package cn.meltavo.mveker;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

public class UserUpdatePwdActivity extends BaseActivity{
	
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_update_pwd);
		
		setModuleStyle();
		// The shared top bar's step buttons are hidden, and only its return button is wired.
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		
		ImageView btnReturn = (ImageView)topbar.findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				UserUpdatePwdActivity.this.finish();
			}
			
		});
		
		// The stored user supplies the nickname shown and the mobile number the code is sent to.
		user = ShareDataLocal.getInstance(this).getUserInfo();
		
		final TextView newPwd = (TextView)findViewById(R.id.user_new_pwd);
		final TextView pwdConfirm = (TextView)findViewById(R.id.user_pwd_confirm);
		final TextView vno = (TextView)findViewById(R.id.user_update_vno);
		final Button getVno = (Button)findViewById(R.id.user_get_verifycode);
		
		TextView tvName = (TextView)findViewById(R.id.set_user_nickname);
		tvName.setText(user.nickname);
		
		getVno.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The code goes to the mobile number stored in user, not a typed one, and this
				// request uses the key appid rather than entid.
				ParamMap params = new ParamMap(new String[]{"mobile", "appid"}, new Object[]{user.mobile, ShareDataLocal.getInstance(UserUpdatePwdActivity.this).getAppInfoId()});

				new CommAsyncTask(UserUpdatePwdActivity.this, "sendVerifyMsgNew", 
						new CommAsyncTask.TaskFinishedListener(){
					@Override
					public void onFinished(ParamMap param) {
						int result = param.getInt("result");
						// Runs on completion whatever the result: the button is locked and
						// relabelled, and a Handler re-enables it after 60000 ms, which is one
						// minute.
						getVno.setClickable(false);
						getVno.setText(res.getString(R.string.has_sent));
						Handler mHandler = new Handler();
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
									getVno.setClickable(true);
									getVno.setText(res.getString(R.string.get));
							}
						}, 60000);
					}

					@Override
					public void onError(String err) {
						// Blank error text is dropped, so only non-empty errors show a toast.
						if(err == null || err.trim().length() == 0){
							return;
						}
						
						Toast.makeText(UserUpdatePwdActivity.this, err, 0).show();
					}
				}).setDialogMessage(null).setToastMessage(res.getString(R.string.sms_send_please_check)).execute(params);
			}
			
		});
		
		
		Button btnUpdatePwd = (Button)findViewById(R.id.btn_updatepwd);
		btnUpdatePwd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String vnoStr = vno.getText().toString();
				String newPwdStr = newPwd.getText().toString();
				String pwdConfirmStr = pwdConfirm.getText().toString();
				// Checks stop at the first failure: new password present and at least six
				// characters after trimming, confirmation present and at least six, code present,
				// then both entries equal.
				if(!CheckUtil.checkNotNull(UserUpdatePwdActivity.this, newPwdStr, res.getString(R.string.new_pwd_not_blank))){
					return;
				}
				
				if(newPwdStr.trim().length()<6){
					Toast.makeText(UserUpdatePwdActivity.this, res.getString(R.string.new_pwd_at_least_six_char), 0).show();
					return;
				}
				
				if(!CheckUtil.checkNotNull(UserUpdatePwdActivity.this, pwdConfirmStr, res.getString(R.string.confirm_pwd_not_be_blank))){
					return;
				}
			
				if(pwdConfirmStr.trim().length()<6){
					Toast.makeText(UserUpdatePwdActivity.this, res.getString(R.string.two_input_pwd_not_same), 0).show();
					return;
				}
				
				if(!CheckUtil.checkNotNull(UserUpdatePwdActivity.this, vnoStr, res.getString(R.string.verification_code_not_be_blank))){
					return;
				}
				if(!newPwdStr.equals(pwdConfirmStr)){
					Toast.makeText(UserUpdatePwdActivity.this, res.getString(R.string.two_input_pwd_not_same), 0).show();
					return;
				}
				
				ParamMap params = new ParamMap();
				params.put("userpass", newPwdStr);
				params.put("vno", vnoStr);
				// userid is read again from storage rather than taken from the user field loaded
				// in onCreate.
				params.put("userid", ShareDataLocal.getInstance(UserUpdatePwdActivity.this).getUserInfo().userid);
				params.put("entid",ShareDataLocal.getInstance(UserUpdatePwdActivity.this).getAppInfoId());
				
				resetPassword(params);
			}
			
		});
		
		// Tells a hosting parent that setup is complete.
		if(parent != null){
			parent.onLoadedSubActivity(false);
		}
	}
	

	private void resetPassword(ParamMap params){
		new CommAsyncTask(this, "resetPassword", 
				new CommAsyncTask.TaskFinishedListener(){
			@Override
			public void onFinished(ParamMap param) {
				int result = param.getInt("result");
				// resultinfo is shown for both success and failure, and only result 0 closes the
				// screen, so a failed attempt can be retried.
				if(param.containsKey("resultinfo")){
					Toast.makeText(UserUpdatePwdActivity.this, param.getString("resultinfo"), 0).show();
				}
				if(result == 0){
					UserUpdatePwdActivity.this.finish();
				}
			}

			@Override
			public void onError(String err) {
				if(err == null || err.trim().length() == 0){
					return;
				}
				
				Toast.makeText(UserUpdatePwdActivity.this, err, 0).show();
			}
		}).setDialogMessage(res.getString(R.string.submiting_please_wait)).execute(params);
	}


	@Override
	public String getTopBarTitle() {
		return res.getString(R.string.modifing_pwd);
	}

	
}
