/*
 * Signs a user in by account and password, as a guest by device id, or through a Sina or Tencent
 * weibo token, and can request a password by mobile number. Each successful sign-in stores the
 * returned profile in ShareDataLocal, sends the device token through updateUserDevicetoken, and
 * ends in pageTurn. pageTurn either tells the hosting BaseActivityGroup that login finished or,
 * with no group parent, finishes with an isLoginOk result. A weibo login with no saved token first
 * opens WeiboBindActivity with request code 99 and resumes in onActivityResult.
 */
package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommAsyncTask.TaskFinishedListener;
import cn.meltavo.mveker.comp.CommWeibo;
import cn.meltavo.mveker.comp.SinaWeibo;
import cn.meltavo.mveker.comp.TencentWeibo;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity {
    /**
     * Host group from getParent(); null when the activity runs on its own, which changes how
     * pageTurn reports and which context owns the password dialog.
     */
    private BaseActivityGroup parent;
    private TextView  nameEditText,passwordEditText;
	/**
	 * Shared by LoginByWeiboTask: shown in onPreExecute and dismissed in onPostExecute.
	 */
	private ProgressDialog pd = null;
	/**
	 * Current weibo client; doInBackground reads its profile and token, and each login method
	 * replaces it when it holds the other provider's type.
	 */
	private CommWeibo commWeibo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		parent = (BaseActivityGroup) getParent();
		
		setContentView(R.layout.user_login);
		
		// The first-login flag is cleared as soon as this screen opens, whether or not login
		// succeeds.
		if(ShareDataLocal.getInstance(this).getFirstLogin()){
			ShareDataLocal.getInstance(this).setFirstLogin(false);
		}
		
		setModuleStyle();
		
		ImageView btnReturn = (ImageView)topbar.findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(this);
		
		nameEditText = (TextView) findViewById(R.id.user_login_edit_name);
		passwordEditText = (TextView) findViewById(R.id.user_login_edit_password);
		
		findViewById(R.id.user_login_btn_regiter).setOnClickListener(this);
		findViewById(R.id.user_btn_commit).setOnClickListener(this);
		findViewById(R.id.btn_sina_login).setOnClickListener(this);
		findViewById(R.id.btn_tencent_login).setOnClickListener(this);
		findViewById(R.id.btn_guest_login).setOnClickListener(this);
		findViewById(R.id.user_login_btn_getpwd).setOnClickListener(this);
		
		pd = new ProgressDialog(this);
		
		if(parent != null){
			// Tells the host group the screen loaded in a not-logged-in state.
			parent.onLoadedSubActivity(false);
		}
	}
	
	@Override
	public void setModuleStyle() {
		super.setModuleStyle();
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		ShareDataLocal.getInstance(this).getAppModuleStyle();
	}
	
	//游客登录
	private void loginByGuest() {
		// Guest identity is the telephony device id together with the app's "entid".
		ParamMap params = new ParamMap();
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = tm.getDeviceId();
		params.put("deviceid", deviceid);
		params.put("entid", ShareDataLocal.getInstance(this).getAppInfoId());
		
		new CommAsyncTask(this, "visitorLogin", new TaskFinishedListener() {
			@Override
			public void onFinished(ParamMap param) {
				int result = param.getInt("result");
				// A nonzero "result" is a server-side failure whose "resultinfo" text is shown; 0
				// means success.
				if(result != 0){
					Toast.makeText(UserLoginActivity.this, param.getString("resultinfo"), Toast.LENGTH_SHORT).show();
				}else{
					// Optional profile fields missing from the response are stored as empty
					// strings, while "id" and "userid" are read unconditionally.
					ShareDataLocal.getInstance(UserLoginActivity.this).setUserInfo(
							param.getLong("id"), 
							param.getLong("userid"), 
							param.containsKey("username")?param.getString("username"):"", 
							param.containsKey("nickname")?param.getString("nickname"):"", 
							param.containsKey("mobile")?param.getString("mobile"):"", 
							param.containsKey("iconuri")?param.getString("iconuri"):"", 
							param.containsKey("email")?param.getString("email"):"");
					Toast.makeText(UserLoginActivity.this, res.getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
					
					updateUserDevicetoken(param.getLong("userid"));
					// Unlike cancelLoginAlert, this path dismisses the shared login alert without
					// checking stored user info.
					if (CheckUtil.loginAlertDialog!=null && CheckUtil.loginAlertDialog.isShowing()) {
						CheckUtil.loginAlertDialog.dismiss();
					}
					
					pageTurn(true);
					CheckUtil.setNewMsgCount(UserLoginActivity.this);
				}
			}
			
			@Override
			public void onError(String err) {
				// Null or blank error messages are dropped without a toast.
				if(err != null && err.trim().length() != 0){
					Toast.makeText(UserLoginActivity.this, err, Toast.LENGTH_SHORT).show();
				}
			}
		}).setDialogMessage(res.getString(R.string.logining_wait)).execute(params);
	}
	
	private void loginCommit(){
		String name = nameEditText.getText().toString();
		// Validation stops at the first failure, in this order: empty name, empty password, then a
		// name that is neither a phone number nor an email.
		if(!CheckUtil.checkNotNull(UserLoginActivity.this, name, res.getString(R.string.login_name_cannot_blank))){
			return;
		}
		
		String password = passwordEditText.getText().toString();
		if(!CheckUtil.checkNotNull(UserLoginActivity.this, password, res.getString(R.string.pwd_can_not_be_blank))){
			return;
		}
		
		if(!(CheckUtil.IsUserPhoneNumber(name) || CheckUtil.isEmail(name))){
			Toast.makeText(UserLoginActivity.this, res.getString(R.string.input_right_email_mobile), Toast.LENGTH_SHORT).show();
			return;
		}
		
		ParamMap params = new ParamMap();
		params.put("account", name);
		params.put("userpass", password);
		params.put("entid", ShareDataLocal.getInstance(this).getAppInfoId());
		
		// Success handling matches guest login, except that the login alert is closed only later
		// by pageTurn through cancelLoginAlert.
		new CommAsyncTask(this, "userLogin", new TaskFinishedListener() {
			@Override
			public void onFinished(ParamMap param) {
				int result = param.getInt("result");
				if(result != 0){
					Toast.makeText(UserLoginActivity.this, param.getString("resultinfo"), Toast.LENGTH_SHORT).show();
				}else{
					ShareDataLocal.getInstance(UserLoginActivity.this).setUserInfo(
							param.getLong("id"), 
							param.getLong("userid"), 
							param.containsKey("username")?param.getString("username"):"", 
							param.containsKey("nickname")?param.getString("nickname"):"", 
							param.containsKey("mobile")?param.getString("mobile"):"", 
							param.containsKey("iconuri")?param.getString("iconuri"):"", 
							param.containsKey("email")?param.getString("email"):"");
					Toast.makeText(UserLoginActivity.this, res.getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
					
					updateUserDevicetoken(param.getLong("userid"));
					pageTurn(true);
					CheckUtil.setNewMsgCount(UserLoginActivity.this);
				}
			}
			
			@Override
			public void onError(String err) {
				if(err != null && err.trim().length() != 0){
					Toast.makeText(UserLoginActivity.this, err, Toast.LENGTH_SHORT).show();
				}
			}
		}).setDialogMessage(res.getString(R.string.logining_wait)).execute(params);
	}
	
	/**
	 * 跟新devicetoken
	 */
	private void updateUserDevicetoken(long userid){
		ParamMap params = new ParamMap();
		params.put("userid", userid);
		params.put("entid", ShareDataLocal.getInstance(this).getAppInfoId());
		// The token comes from App.getDeviceid for this user id.
		params.put("devicetoken", App.getDeviceid(UserLoginActivity.this, userid));
		
		new CommAsyncTask(this, "updateUserInfo", new TaskFinishedListener() {
			@Override
			public void onFinished(ParamMap param) {
				int result = param.getInt("result");
				// Only failures are shown; a successful update is silent.
				if(result != 0){
					Toast.makeText(UserLoginActivity.this, param.getString("resultinfo"), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onError(String err) {
				if(err != null && err.trim().length() != 0){
					Toast.makeText(UserLoginActivity.this, err, Toast.LENGTH_SHORT).show();
				}
			}
		}).execute(params);
	}
	
	/**
	 * 页面跳转
	 * @param isLoginOk
	 */
	private void pageTurn(boolean isLoginOk){
		// In a group the outcome goes through onLoadedSubActivity. When standalone, success
		// returns RESULT_OK with isLoginOk=true and failure just finishes. Every caller in this
		// class passes true.
		if(parent != null){
			if(isLoginOk){
				parent.onLoadedSubActivity(true);
			}else{
				parent.onLoadedSubActivity(false);
			}
		}else{
			if(isLoginOk){
				setResult(RESULT_OK, new Intent().putExtra("isLoginOk", true));
				finish();
			}else{
				finish();
			}
		}
		// Runs in both branches, even after finish(); it closes the alert only if a user is now
		// stored.
		cancelLoginAlert();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, for example after backing out of registration or
		// binding, is ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0: //注册页面回来
				// Request 0 is registration; the screen moves on only if the "haveRegister" extra
				// is true.
				if(data.getExtras().getBoolean("haveRegister")){
					pageTurn(true);
				}
				break;
			case 99: //微博登录回调
				// Clearing the client makes the login method build a fresh instance after binding.
				// weiboType 0 selects Sina and any other value Tencent, matching the values the
				// two login methods put.
				commWeibo = null;
				int weiboType=data.getIntExtra("weiboType", 0);
				if(weiboType==0) {
					loginBySina();
				} else {
					loginByTencent();
				}
				
				// This toast appears as soon as binding returns, before the background login has
				// finished.
				Toast.makeText(UserLoginActivity.this, res.getString(R.string.bind_weibo_ok), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			onBackPressed();
			break;
		case R.id.user_btn_commit: //登录
			loginCommit();
			break;
		case R.id.user_login_btn_getpwd: //获取密码		
			User user = ShareDataLocal.getInstance(UserLoginActivity.this).getUserInfo();
			// With a stored mobile the password is requested directly; otherwise dialog 0 asks for
			// a number.
			if(user != null && user.mobile != null && user.mobile.length()>0){
				getActivePassword(user.mobile);
			}else{
				//没有手机号 填手机号获取密码
				showDialog(0);
			}
			break;
		case R.id.user_login_btn_regiter:
			Intent intent = new Intent(UserLoginActivity.this, UserRegisterActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.btn_sina_login: //新浪微博登录
			loginBySina();
			break;
		case R.id.btn_tencent_login:
			loginByTencent();
			break;
		case R.id.btn_guest_login: //游客登录
			loginByGuest();
			break;
		}
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 0 is the only id shown in this class, so the id is not checked.
		final EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_PHONE);
		et.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		et.setHint(res.getString(R.string.input_mobile));
		
		// The dialog is built on the group parent when there is one, otherwise on this activity.
		return new AlertDialog.Builder(getParent() == null ? this:getParent())
			.setTitle(res.getString(R.string.forget_pwd))
			.setView(et)
			.setPositiveButton(res.getString(R.string.Ensure), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String mobileno = et.getEditableText().toString();
					// An invalid number only shows a toast; the positive button still closes the
					// dialog, so the user must reopen it.
					if(CheckUtil.IsUserPhoneNumber(mobileno)){
						getActivePassword(mobileno);
					}else{
						Toast.makeText(UserLoginActivity.this, res.getString(R.string.mobile_format_not_right), Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton(res.getString(R.string.Cancel), null)
			.create();
	}

	/**
	 * 获取动态密码
	 * @param mobileno
	 */
	private void getActivePassword(String mobileno){
		ParamMap param = new ParamMap();
		param.put("mobile", mobileno);
		param.put("entid", ShareDataLocal.getInstance(UserLoginActivity.this).getAppInfoId());
		new CommAsyncTask(this, "getActivePassword", new TaskFinishedListener() {
				@Override
				public void onFinished(ParamMap param) {
					int result = param.getInt("result");
					String msg;
					// Result 0 means a new password was sent; errors reported through onError are
					// ignored.
					if(result==0){
						msg = res.getString(R.string.new_pwd_has_send);
					}else{
						msg = res.getString(R.string.get_pwd_failed);
					}
					
					Toast.makeText(UserLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onError(String err) {
				}
			}).setDialogMessage(res.getString(R.string.geting_pwd)).execute(param);
	}
	
	//腾讯微博登录
	private void loginByTencent() {
		// An existing client is reused only if it is already a TencentWeibo; any other instance is
		// replaced.
		if(commWeibo==null || !(commWeibo instanceof TencentWeibo)) {
			commWeibo=null;
			commWeibo=new TencentWeibo(this);
		}
		
		String weiboToken=ShareDataLocal.getInstance(this).getTencentWeiboToken();
		// A null stored token means the account is not bound yet: binding opens with weiboType 1
		// and request 99, and that result calls loginByTencent again.
		if(weiboToken!=null){
			new LoginByWeiboTask().execute("tencent");
		}else{
			Intent intent=new Intent(this, WeiboBindActivity.class);
			intent.putExtra("weiboType", 1);
			startActivityForResult(intent, 99);
		}
	}

	private void loginBySina() {
		// Same as the Tencent path, but with SinaWeibo, the Sina token and weiboType 0.
		if(commWeibo==null || !(commWeibo instanceof SinaWeibo)) {
			commWeibo=null;
			commWeibo=new SinaWeibo(this);
		}
		
		String weiboToken=ShareDataLocal.getInstance(this).getSinaWeiboToken();
		if(weiboToken!=null){
			new LoginByWeiboTask().execute("sina");
		}else{
			Intent intent=new Intent(this, WeiboBindActivity.class);
			intent.putExtra("weiboType", 0);
			startActivityForResult(intent, 99);
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * 取消登录提示框
	 */
	public void cancelLoginAlert() {
		// The shared alert is dismissed only if it is showing and ShareDataLocal already holds
		// user info.
		if (CheckUtil.loginAlertDialog!=null && CheckUtil.loginAlertDialog.isShowing()) {
			if (ShareDataLocal.getInstance(this).getUserInfo()!=null) {
				CheckUtil.loginAlertDialog.dismiss();
			}
		}
	}
	
	@Override
	public String getTopBarTitle() {
		return res.getString(R.string.login);
	}
	
	//微博登录
	class LoginByWeiboTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			
			if(result!=null){
				CheckUtil.setNewMsgCount(UserLoginActivity.this);
				Toast.makeText(UserLoginActivity.this, res.getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
				pageTurn(true);
			}else{
				Toast.makeText(UserLoginActivity.this, res.getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage(res.getString(R.string.logining_wait));
			pd.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// args[0] is "sina" or "tencent", as passed by the login methods, and selects which
			// profile fields are read; any other value sends only "entid".
			String param=args[0];
			// The provider profile request runs here on the background thread; a null profile
			// skips straight to failure.
			JSONObject result=commWeibo.getUserInfo();
		
			
			if(result!=null){
				ParamMap params=new ParamMap();
				try {
					if(param.equals("sina")) {
						params.put("weibotoken", commWeibo.getToken());
						// Sina sends its token with the "id" and "screen_name" fields, while
						// Tencent sends qq-prefixed keys with "openid" and "nick".
						params.put("weibouid", result.get("id"));
						String nickName=result.getString("screen_name");
						params.put("nickname", nickName);
					} else if(param.equals("tencent")) {
						params.put("qqtoken", commWeibo.getToken());
						params.put("qqopenid", result.getString("openid"));
						String nickName=result.getString("nick");
						params.put("nickname", nickName);
					}
					
					params.put("entid",ShareDataLocal.getInstance(UserLoginActivity.this).getAppInfoId());
				
					// The login request goes through getResult on this background thread, with no
					// context or listener; a null map or a nonzero "result" falls through to null.
					CommAsyncTask task=new CommAsyncTask(null, "userLoginExtend", null);
					ParamMap resultMap=task.getResult(params);
	
					if(resultMap!=null && resultMap.getInt("result")==0){
						ShareDataLocal.getInstance(UserLoginActivity.this).setUserInfo(
								resultMap.getLong("id"), 
								resultMap.getLong("userid"), 
								resultMap.containsKey("username")?resultMap.getString("username"):"", 
								resultMap.containsKey("nickname")?resultMap.getString("nickname"):"", 
								resultMap.containsKey("mobile")?resultMap.getString("mobile"):"", 
								resultMap.containsKey("iconuri")?resultMap.getString("iconuri"):"", 
								resultMap.containsKey("email")?resultMap.getString("email"):"");
						
						updateUserDevicetoken(resultMap.getLong("userid"));
						return "success";
					}
				} catch (Exception e) {
					// A JSON or request exception is logged and reported to onPostExecute as a
					// failed login.
					e.printStackTrace();
				}
			}
			return null;
		}
	}
}
