/*
 * Binds a phone number to the stored user through an SMS verification code. Requesting a code
 * calls sendVerifyMsgNew and locks the request button for 60 seconds. Submitting sends the number
 * and a four-character code to boundUserinfo. On success, the returned profile fields overwrite
 * the in-memory User and are saved to ShareDataLocal, and the device token is sent again. The
 * screen then either finishes with RESULT_OK, when profilebind is set, or opens
 * UserProfileActivity, and finishes later when that screen returns OK without a "back" extra.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

public class UserBindMobileActivity extends BaseActivity {

	private Button btnGetVerifycode;
	/**
	 * Request code that ties the profile screen's result back to onActivityResult.
	 */
	private final static int UPDATE_PROFILE_REQUEST = 0;
	private User user;
	/**
	 * True when the caller wants the screen to close right after binding; otherwise the default
	 * false sends the user on to the profile editor.
	 */
	private boolean profilebind = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_bind_mobile);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("profilebind")) {
			profilebind = bundle.getBoolean("profilebind");
		}

		// Read once here; a successful bind changes its fields in place and then writes them back.
		user = ShareDataLocal.getInstance(this).getUserInfo();
		
		setModuleStyle();
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);

		TextView nickName = (TextView)findViewById(R.id.set_user_nickname);
		nickName.setText(user.nickname);
		
		btnGetVerifycode = (Button) findViewById(R.id.user_bind_get_verifycode);
		btnGetVerifycode.setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);

		// In the English locale, the height of the verification tip is changed through its
		// existing LinearLayout params.
		if (App.isEnglishLocale) {
			TextView tv = (TextView) findViewById(R.id.verification_code_tips);
			
			LinearLayout.LayoutParams lp = 
					(LinearLayout.LayoutParams)tv.getLayoutParams();
			lp.height = res.getDimensionPixelSize(R.dimen.user_profile_icon_size); 
		}
		
		if (parent != null)
			parent.onLoadedSubActivity(false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the profile screen is handled; a result without a "back" extra
		// also finishes this screen with RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case UPDATE_PROFILE_REQUEST:
				if (data != null) {
					if (!data.getExtras().containsKey("back"))
						pageTurn();
				}
				break;
			}
		}
	}

	private void turnToProfile() {
		Intent intent = new Intent(UserBindMobileActivity.this,UserProfileActivity.class);
		intent.putExtra("registerin", true);  //表示此页面在注册后，编辑个人信息时使用
		// The outcome comes back to onActivityResult under UPDATE_PROFILE_REQUEST.
		startActivityForResult(intent, UPDATE_PROFILE_REQUEST);
	}

	
	/**
	 * Sends the device token for the user with the given id. Only a nonzero result shows its
	 * resultinfo; success is silent.
	 */
	private void updateUserDevicetoken(long userid) {
		ParamMap params = new ParamMap();
		params.put("userid", userid);
		params.put("entid", ShareDataLocal.getInstance(this)
				.getAppInfoId());
		params.put("devicetoken", App.getDeviceid(this, userid));
		new CommAsyncTask(this, "updateUserInfo",
				new CommAsyncTask.TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {
						int result = param.getInt("result");
						if (result != 0) {
							Toast.makeText(UserBindMobileActivity.this,
									param.getString("resultinfo"), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onError(String err) {
						if (err != null && err.trim().length() != 0)
							Toast.makeText(UserBindMobileActivity.this, err, Toast.LENGTH_SHORT)
									.show();
					}
				}).execute(params);
	}

	private void pageTurn() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		// The number is read before the switch so that both the code request and the submission
		// validate the same field.
		String mobile = ((TextView) UserBindMobileActivity.this
				.findViewById(R.id.user_bind_mobile)).getText().toString();
		switch (v.getId()) {
		case R.id.btn_return: { // 返回
			// Finishes without setResult, so the caller gets the default cancelled result.
			finish();
			break;
		}
		case R.id.user_bind_get_verifycode: {
			// An invalid number shows a toast and sends no request.
			if (!CheckUtil.IsUserPhoneNumber(mobile)) {
				Toast.makeText(this, res.getString(R.string.mobile_format_not_right), Toast.LENGTH_SHORT)
						.show();
				break;
			}
			ParamMap params = new ParamMap(new String[] { "mobile", "appid" },
					new Object[] {
							mobile,
							Long.valueOf(ShareDataLocal.getInstance(
									UserBindMobileActivity.this).getAppInfoId()) });
			new CommAsyncTask(this, "sendVerifyMsgNew",
					new CommAsyncTask.TaskFinishedListener() {

						@Override
						public void onFinished(ParamMap param) {
							// The button is locked on any finished response, whatever the result
							// holds.
							int result = param.getInt("result");
							// 发送验证码，时间间隔为60s
							UserBindMobileActivity.this.btnGetVerifycode
									.setClickable(false);
							UserBindMobileActivity.this.btnGetVerifycode
									.setText(res.getString(R.string.verification_code_sent));// 验证码已经发出
							// Re-enables the button and restores its label after 60 * 1000 = 60000
							// ms.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									UserBindMobileActivity.this.btnGetVerifycode
											.setClickable(true);
									UserBindMobileActivity.this.btnGetVerifycode
											.setText(res.getString(R.string.get_verification_code));// 60秒后再重	
								}
							}, 60 * 1000);

						}

						@Override
						public void onError(String err) {
							if (err != null && err.trim().length() != 0)
								Toast.makeText(UserBindMobileActivity.this, err, Toast.LENGTH_SHORT)
									.show();
						}
					})
					.setDialogMessage(null)
					.setToastMessage(res.getString(R.string.sms_send_please_check))
					.execute(params);
			break;
		}
		case R.id.btn_submit: { // 点击了提交
			if (!CheckUtil.IsUserPhoneNumber(mobile)) {
				Toast.makeText(this, res.getString(R.string.mobile_format_not_right), Toast.LENGTH_SHORT)
						.show();
				break;
			}
			String verifyCode = ((TextView) UserBindMobileActivity.this
					.findViewById(R.id.user_bind_verifycode)).getText()
					.toString();
			// The code must be exactly 4 characters; for example, "123" is rejected before any
			// request is sent.
			if (verifyCode.length() != 4) {
				Toast.makeText(this, res.getString(R.string.please_input_four_verification_code), Toast.LENGTH_SHORT)
						.show();

				break;
			}
			// Values match the key array by position, and userid comes from the stored user info,
			// not from the field on this screen.
			ParamMap params = new ParamMap(new String[] { "userid", "mobile",
					"vno", "operflag", "entid" }, new Object[] {
					Long.valueOf(ShareDataLocal
							.getInstance(UserBindMobileActivity.this)
							.getUserInfo().userid),
					mobile,
					verifyCode,
					Integer.valueOf(1),
					Long.valueOf(ShareDataLocal.getInstance(
							UserBindMobileActivity.this).getAppInfoId()) });

			new CommAsyncTask(this, "boundUserinfo",
					new CommAsyncTask.TaskFinishedListener() {
						@Override
						public void onFinished(ParamMap param) {
							int result = param.getInt("result");
							if (result != 0) {
								Toast.makeText(UserBindMobileActivity.this, param.getString("resultinfo"),
												Toast.LENGTH_SHORT).show();
							} else {
								// A missing key falls back to 0 or an empty string, so every field
								// is overwritten and no earlier value survives.
								UserBindMobileActivity.this.user.uteid = param
										.containsKey("id") ? param.getLong("id")
										: 0L;
								UserBindMobileActivity.this.user.mobile = param
										.containsKey("mobile") ? param
										.getString("mobile") : "";
								UserBindMobileActivity.this.user.userid = param
										.containsKey("userid") ? param
										.getLong("userid") : 0L;
								UserBindMobileActivity.this.user.username = (param
										.containsKey("username") ? param
										.getString("username") : "");
								UserBindMobileActivity.this.user.email = param
										.containsKey("email") ? param
										.getString("email") : "";
								UserBindMobileActivity.this.user.iconuri = param
										.containsKey("iconuri") ? param
										.getString("iconuri") : "";
								UserBindMobileActivity.this.user.nickname = param
										.containsKey("nickname") ? param
										.getString("nickname") : "";
								
								// The updated user is saved before navigating, so the next screen
								// reads the new values.
								ShareDataLocal.getInstance(UserBindMobileActivity.this)
									.setUserInfo(UserBindMobileActivity.this.user.uteid, 
											UserBindMobileActivity.this.user.userid, 
											UserBindMobileActivity.this.user.username, 
											UserBindMobileActivity.this.user.nickname, 
											UserBindMobileActivity.this.user.mobile, 
											UserBindMobileActivity.this.user.iconuri, 
											UserBindMobileActivity.this.user.email);

								// Uses the userid that the bind response just returned.
								updateUserDevicetoken(user.userid);
								
								// With profilebind set, the screen finishes with RESULT_OK;
								// otherwise the profile editor opens and its result decides
								// whether this screen finishes.
								if (profilebind) {
									pageTurn();
								} else {
									turnToProfile();
								}
								
								Toast.makeText(UserBindMobileActivity.this,
										res.getString(R.string.bind_mobile_ok), Toast.LENGTH_SHORT)
										.show();
							}
						}

						@Override
						public void onError(String err) {}
					}).setDialogMessage(null).execute(params);
			break;
		}
		}
	}

	@Override
	public String getTopBarTitle() {
		// The title is the same fixed string in every case.
		return res.getString(R.string.bind_mobile);
	}
}
