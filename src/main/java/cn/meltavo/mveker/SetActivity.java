/*
 * Runs the personal-center settings screen. It shows the stored user's mobile, email and nickname,
 * links to profile, password, mobile-binding, coupon, order, chat and promotion screens, offers a
 * layout-style picker, and marks Sina and Tencent weibo binding. onCreate reads feature flags and
 * the host group, then initSetView builds everything from ShareDataLocal; it runs again whenever a
 * child screen returns a result that changes the user. A weibo bind goes from onClick, which
 * starts WeiboBindActivity with request 99, to onActivityResult, which maps weiboType to a flag,
 * to WeiboStateTask, which calls the server and updates the marks. The user, parent, pd and the
 * mark visibility are shared across these steps.
 */
package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.SinaWeibo;
import cn.meltavo.mveker.comp.TencentWeibo;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity extends BaseActivity {
	
	private RadioGroup rgColors = null;
	private User user;
	private Button switchBtn;
	private ImageView sinaBund , tencentBund;
	private SinaWeibo sinaweibo;
	private TencentWeibo tweibo;
	private Module module;
	/**
	 * Read from ShareDataLocal in onCreate before initSetView runs, because initSetView uses them
	 * to hide the coupon, order, chat and promotion entries and their divider lines.
	 */
	private boolean haveFavor = false ,haveProduct = false ,haveAct = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set);
		// The launching intent must carry extras: getExtras() is dereferenced here and again for
		// isMoreTurn, so a launch without any extras throws.
		module = (Module) getIntent().getExtras().get("tabModule");
		haveFavor = ShareDataLocal.getInstance(this).getHaveFavor();
		haveProduct = ShareDataLocal.getInstance(this).getHaveProduct();
		haveAct = ShareDataLocal.getInstance(this).getHaveMyAct();
		// When this activity sits inside a ContainerActivity, the grandparent group is used
		// instead, so later calls reach the outer group that owns the top bar and return button;
		// parent stays null when there is no parent activity.
		parent = (BaseActivityGroup)getParent();
		
		if(parent instanceof ContainerActivity)	{
			parent = (BaseActivityGroup)this.getParent().getParent();
		}
		
		// The progress dialog is built on the group's window when hosted in one; WeiboStateTask
		// shows and dismisses this same instance.
		if(getParent() instanceof BaseActivityGroup){
			pd = new ProgressDialog(getParent());
		} else {
			pd = new ProgressDialog(this);
		}
		if(parent != null) parent.onLoadedSubActivity(false);
		
		initSetView();
		setModuleStyle();
		
		if(parent != null) {
			// The return button belongs to the parent's layout; routing its clicks here lets
			// onClick's btn_return case finish this screen through pageTurn.
			ImageView btnReturn = (ImageView)parent.findViewById(R.id.btn_return);
			btnReturn.setOnClickListener(this);
		}
		
		//隐藏顶部栏按钮
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		if(btnCardExpend!=null) btnCardExpend.setVisibility(View.GONE);
		if(topbarWeb!=null) topbarWeb.setVisibility(View.GONE);
		
		//判断是否多屏切换 不是则显示头部栏
		btnShopingChat.setVisibility(View.GONE);
		// The top bar is hidden when hosted in a ContainerActivity or when the isMoreTurn extra is
		// true, and shown otherwise.
		if(topbar != null) {
			if(getParent() instanceof ContainerActivity) {
				topbar.setVisibility(View.GONE);
			} else {
				topbar.setVisibility(View.VISIBLE);
			}
		}
		if(getIntent().getExtras().getBoolean("isMoreTurn", false)) {
			topbar.setVisibility(View.GONE);
		}
		
		if(parent != null) parent.onLoadedSubActivity(false);
	}
	
	private void initSetView() {
		// Everything below runs only when a user is stored; with no user the screen keeps its
		// layout defaults. Each call re-reads the user and reapplies texts, listeners and
		// visibilities, so it can be repeated after child screens return.
		user = ShareDataLocal.getInstance(this).getUserInfo();
		if(user != null) {
			TextView userMobile = (TextView) findViewById(R.id.set_user_mobile);
			TextView userEmail = (TextView) findViewById(R.id.set_user_email);
			TextView nickName = (TextView) findViewById(R.id.set_user_nickname);
			userMobile.setText(user.mobile);
			userEmail.setText(user.email);
			// Only for app info id 1217 is the fixed guest nickname shown as "Guest"; every other
			// id shows the nickname as stored. On that branch user.nickname must be non-null
			// because trim() is called on it.
			if(ShareDataLocal.getInstance(this).getAppInfoId() != 1217) {
				nickName.setText(user.nickname);
			} else {
				if(user.nickname.trim().equals("游客")) {
					nickName.setText("Guest");
				} else {
					nickName.setText(user.nickname);
				}
			}
			
			switchBtn = (Button) findViewById(R.id.set_login_out);
			switchBtn.setOnClickListener(this);
			
			// The button reads switch_user when either mobile or email is non-blank, and
			// go_to_login_1 otherwise; both labels open UserLoginActivity with LOGIN_OUT_REQUEST.
			if(user.mobile!=null&&user.mobile.trim().length()!=0) {
				switchBtn.setText(res.getString(R.string.switch_user));
			}else {
				if(user.email!=null&&user.email.trim().length()!=0) {
					switchBtn.setText(res.getString(R.string.switch_user));
				}else {
					switchBtn.setText(res.getString(R.string.go_to_login_1));
				}	
			}
			
			//绑定手机
			findViewById(R.id.btn_setbind_mobileno).setOnClickListener(this);
			findViewById(R.id.set_update_password).setOnClickListener(this);
			//新浪微博
			findViewById(R.id.btn_setsina_bind).setOnClickListener(this);
			//腾讯微博
			findViewById(R.id.btn_settencent_bind).setOnClickListener(this);
			
			//修改昵称
			findViewById(R.id.set_update_nickname).setOnClickListener(this);
			//帐号设置（资料、头像），返回时由 UPDATE_PROFILE_REQUEST 刷新
			findViewById(R.id.set_user_nickname).setOnClickListener(this);
			
			//会员优惠券
			findViewById(R.id.btn_user_set_mine_coupon).setOnClickListener(this);
			//购物洽谈
			findViewById(R.id.btn_user_set_mine_shoping_chat).setOnClickListener(this);
			//我的订单设置
			findViewById(R.id.btn_user_set_mine_order).setOnClickListener(this);
			//促销设置
			findViewById(R.id.btn_user_set_mine_business_act).setOnClickListener(this);
			// The three flags decide which entries and divider lines stay. Example: favor true,
			// product false, act true keeps the promotion and coupon entries and line_back_my_act,
			// hides order, chat and line_in_product, and the last rule then hides line_back_favor.
			if(!haveFavor && !haveProduct && !haveAct) {
				findViewById(R.id.set_mine_layout).setVisibility(View.GONE);
			}
			if(!haveAct) {
				findViewById(R.id.btn_user_set_mine_business_act).setVisibility(View.GONE);
				findViewById(R.id.line_back_my_act).setVisibility(View.GONE);
			} else {
				if(!haveFavor && !haveProduct) {
					findViewById(R.id.line_back_my_act).setVisibility(View.GONE);
				}
			}
			if(!haveFavor) {
				findViewById(R.id.btn_user_set_mine_coupon).setVisibility(View.GONE);
				findViewById(R.id.line_back_favor).setVisibility(View.GONE);
			} else {
				if(!haveProduct && !haveAct) {
					findViewById(R.id.line_back_favor).setVisibility(View.GONE);
				}
			}
			if(!haveProduct) {
				findViewById(R.id.btn_user_set_mine_order).setVisibility(View.GONE);
				findViewById(R.id.btn_user_set_mine_shoping_chat).setVisibility(View.GONE);
				findViewById(R.id.line_in_product).setVisibility(View.GONE);
				if(haveAct && haveFavor) findViewById(R.id.line_back_favor).setVisibility(View.GONE);
			}
			rgColors = (RadioGroup) findViewById(R.id.btn_appstyles_rg);
			
			rgColors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The color style is read before the switch and written back unchanged
					// afterwards, then pushed to the parent, so picking a layout style re-applies
					// the current colors to the group rather than changing them.
					final int colorstyle = ShareDataLocal.getInstance(SetActivity.this).getColorStyle();
					
					// Buttons one to four store module styles 5, 4, 3 and 2; buttons five and six
					// only show a toast and store nothing.
					switch (checkedId) {
					case R.id.btn_appstyles_one:
						ShareDataLocal.getInstance(SetActivity.this).setAppModuleStyle(5);
						break;
					case R.id.btn_appstyles_two:
						ShareDataLocal.getInstance(SetActivity.this).setAppModuleStyle(4);
						break;
					case R.id.btn_appstyles_three:
						ShareDataLocal.getInstance(SetActivity.this).setAppModuleStyle(3);
						break;
					case R.id.btn_appstyles_four:
						ShareDataLocal.getInstance(SetActivity.this).setAppModuleStyle(2);
						break;
					case R.id.btn_appstyles_fine:
						Toast.makeText(SetActivity.this, "九宫格布局正在开发测试中...", Toast.LENGTH_SHORT).show();
						break;
					case R.id.btn_appstyles_six:
						Toast.makeText(SetActivity.this, "错落布局正在开发测试中...", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
					// Re-checks the button for the stored style; after button five or six the
					// stored style is unchanged, so the selection moves back to the previous
					// button.
					showRgChecked();
					ShareDataLocal.getInstance(SetActivity.this).setColorStyle(colorstyle);
					if(parent != null) {
						parent.colorStyle = colorstyle;
						parent.setColorStyle();
						
						if(parent != null ) {
							parent.findViewById(R.id.btn_next_page).setVisibility(View.GONE);
							parent.findViewById(R.id.btn_pre_page).setVisibility(View.GONE);
							TextView topTv = (TextView) parent.findViewById(R.id.magazine_top_title);
							topTv.setText(res.getString(R.string.personal_center));
						}
					}
					// setModuleStyle and the hidden page buttons are reapplied after every change,
					// matching the state onCreate leaves.
					setModuleStyle();
					btnNext.setVisibility(View.GONE);
					btnPre.setVisibility(View.GONE);
				}
			});
			showRgChecked();
			
			// The bind-mobile entry, its line and its layout show only while the stored mobile is
			// blank.
			View bund = findViewById(R.id.btn_setbind_mobileno);
			if(user.mobile!=null&&user.mobile.trim().length()>0) {
				bund.setVisibility(View.GONE);
				findViewById(R.id.bind_mobile_line).setVisibility(View.GONE);
				findViewById(R.id.bind_mobile_layout).setVisibility(View.GONE);
			}else {
				bund.setVisibility(View.VISIBLE);
				findViewById(R.id.bind_mobile_line).setVisibility(View.VISIBLE);
				findViewById(R.id.bind_mobile_layout).setVisibility(View.VISIBLE);
			}
			//是否绑定新浪微博
			sinaBund = (ImageView) findViewById(R.id.sina_bund);
			//是否绑定腾讯微博
			tencentBund = (ImageView) findViewById(R.id.tencent_bund);
			
			// A stored token only ever turns a mark visible here; onClick treats an INVISIBLE mark
			// as unbound and any other state as bound, and WeiboStateTask hides the mark again
			// after an unbind or a failed bind.
			if(ShareDataLocal.getInstance(this).getSinaWeiboToken()!=null){
				sinaBund.setVisibility(View.VISIBLE);
			}
			if(ShareDataLocal.getInstance(this).getTencentWeiboToken()!=null) {
				tencentBund.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void showRgChecked() {
		// Styles 5, 4, 3 and 2 select buttons one to four; styles 1 and 6 and any other value fall
		// back to button one, since checkedid starts there.
		int checkedid = R.id.btn_appstyles_one;
		int uimode = ShareDataLocal.getInstance(SetActivity.this).getAppModuleStyle();
		switch(uimode) {
		case 5:
			checkedid = R.id.btn_appstyles_one;
			break;
		case 4:
			checkedid = R.id.btn_appstyles_two;
			break;
		case 3:
			checkedid = R.id.btn_appstyles_three;
			break;
		case 2:
			checkedid = R.id.btn_appstyles_four;
			break;
		case 1:
			checkedid = R.id.btn_appstyles_one;
			break;
		case 6:
			checkedid = R.id.btn_appstyles_one;
			break;
	}
		rgColors.check(checkedid);
	}
	
	
	//登录返回码
	private static final int LOGIN_OUT_REQUEST = 0;
	//登录请求
	private static final int LOGIN_REQUEST = 1;
	//用户修改信息
	private static final int UPDATE_PROFILE_REQUEST = 2;
	//用户绑定手机信息
	private static final int BIND_MOBILE_REQUEST = 3;
	
	/**
	 * Taken from each OK result's isLoginOk extra and handed back to the caller by pageTurn; stays
	 * false until a child screen returns it.
	 */
	private boolean isLoginOk = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled, and each must carry an intent because its isLoginOk
		// extra is read before the switch; cancelled screens leave this one unchanged.
		if(resultCode==RESULT_OK) {
			isLoginOk = data.getBooleanExtra("isLoginOk", false);
			switch(requestCode) {
			case LOGIN_OUT_REQUEST://注销或用户登录
				// If a user is still stored and a parent group exists, the group is told the login
				// outcome and the view is redrawn. Standalone, a successful login finishes with
				// isLoginOk; otherwise back is pressed, which also finishes. With no stored user
				// the screen finishes with an empty OK result.
				user = ShareDataLocal.getInstance(this).getUserInfo();
				if(user!=null) {
					if(parent!=null) {
						if(isLoginOk) {
							parent.onLoadedSubActivity(true);
						} else {
							parent.onLoadedSubActivity(false);
						}	
						initSetView();
					}else {
						
						if(isLoginOk) {
 							setResult(RESULT_OK, new Intent().putExtra("isLoginOk", isLoginOk));
 							finish();
 						} else onBackPressed();
					}
				}else {
					setResult(RESULT_OK, new Intent());
					finish();
				}
				break;
			case LOGIN_REQUEST:
				// onBackPressed finishes via pageTurn, so this returns straight to the caller.
				onBackPressed();
				break;
			case UPDATE_PROFILE_REQUEST://用户修改信息
				user = ShareDataLocal.getInstance(this).getUserInfo();
				if(user!=null) {
					initSetView();	
				}
				break;
			case BIND_MOBILE_REQUEST://绑定手机号码
				// If the user is gone after mobile binding, this screen closes; after a profile
				// update it is just left as it is.
				user = ShareDataLocal.getInstance(this).getUserInfo();
				if(user!=null) {
					initSetView();
				}else {
					finish();
				}
				break;
			case 99:
				// weiboType 0 binds Sina using the SinaWeibo made in onClick before the bind
				// screen opened, and 1 binds Tencent; these become WeiboStateTask flags 1 and 3.
				// Any other value does nothing.
				int weiboType = data.getIntExtra("weiboType", 0);
				if(weiboType==0) {
					updateUserBindState(1);
				}else if(weiboType==1){
					// Made after binding, so that it holds the token just bound.
					tweibo = new TencentWeibo(this);
					updateUserBindState(3);	
				}
				break;
			}
		}
	}
	
	//登出
	private void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent()==null?this:getParent());
		builder.setMessage(res.getString(R.string.is_login_out));
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle(res.getString(R.string.login_out));
		builder.setPositiveButton(res.getString(R.string.Ensure), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													ShareDataLocal.getInstance(SetActivity.this)
														.clearUserInfo();
													//清空未读消息记录
													ShareDataLocal.getInstance(SetActivity.this).setNewMessageCount(0);
													parent.onLoadedSubActivity(true);
												}
											});
		builder.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
												
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		builder.create().show();
	}

	/**
	 * 修改昵称
	 */
	private void updateNickName(final String nickname) {
		// Sends userid, entid and nickname to the updateUserInfo call. A result of 0 means
		// success: the nickname is stored locally with the other user fields and the view is
		// redrawn. Any other result shows the server's resultinfo.
		ParamMap params = new ParamMap();
		params.put("userid", user.userid);
		params.put("entid", ShareDataLocal.getInstance(this).getAppInfoId());
		params.put("nickname", nickname);
		new CommAsyncTask(this,"updateUserInfo" ,new CommAsyncTask.TaskFinishedListener() {
			
			@Override
			public void onFinished(ParamMap param) {
				int result = param.getInt("result");
				if(result!=0) {
					Toast.makeText(SetActivity.this, param.getString("resultinfo"), Toast.LENGTH_SHORT).show();
				}else {
					user.nickname = nickname;
					ShareDataLocal.getInstance(SetActivity.this)
							.setUserInfo(user.uteid,user.userid, user.username, user.nickname, user.mobile, 
												user.iconuri,user.email);
					Toast.makeText(SetActivity.this, res.getString(R.string.modify_ok), Toast.LENGTH_SHORT).show();
					initSetView();
				}
			}
			@Override
			public void onError(String err) {
				// Blank error messages are not shown.
				if(err!=null&&err.trim().length()!=0)
				Toast.makeText(SetActivity.this, err, Toast.LENGTH_SHORT).show();
			}
		}).setDialogMessage(res.getString(R.string
				.submiting_please_wait)).execute(params);
	}
	
	private void showUpdateNickNameDialog() {
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.user_modify_nickname,
				null);
		final TextView nickNameTv = (TextView) dialogView.findViewById(R.id.user_nickname);
		// The editor is filled with the current nickname, inserted at the cursor or appended when
		// the cursor is outside the text, so the user edits the existing name.
		int index = nickNameTv.getSelectionStart();
		Editable edit = nickNameTv.getEditableText();				//获取EditText的文字
		if (index < 0 || index >= edit.length()) {
			edit.append(user.nickname);
		}
		else {
			edit.insert(index, user.nickname);					//光标所在位置插入文字
		}
		
		AlertDialog.Builder bd = new AlertDialog.Builder(getParent()==null?
				this:getParent());
		bd.setTitle(res.getString(R.string.modify_nickname));
		bd.setView(dialogView);
		bd.setPositiveButton(res.getString(R.string.Ensure),
				new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String nickname = nickNameTv.getText().toString();
				// The name is sent only when CheckUtil.checkNotNull returns true; it is given the
				// nickname_can_not_be_blank message for the failing case.
				if(CheckUtil.checkNotNull(SetActivity.this, 
						nickname,
						res.getString(R.string.nickname_can_not_be_blank))) {
					updateNickName(nickname);
				}				
			}
		});
		
		bd.setNegativeButton(res.getString(R.string.Cancel), 
				new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
					
				});
		bd.create().show();
	}
	
	private void pageTurn() {
		// Every exit (back, the return button, a LOGIN_REQUEST result) finishes with RESULT_OK and
		// the latest isLoginOk, so the caller receives OK even when nothing changed.
		setResult(RESULT_OK, new Intent().putExtra("isLoginOk", isLoginOk));
		finish();
	}
	
	@Override
	public void onBackPressed() {
		pageTurn();
	}
	
	@Override
	public void onClick(View v) {
		
		// super.onClick runs first for every click, before the ids below are matched.
		super.onClick(v);
		Intent intent;
		switch (v.getId()) {
		
		//返回
		case R.id.btn_return:
			pageTurn();
			break;
		case R.id.set_user_nickname:
			intent = new Intent(this,UserProfileActivity.class);
			startActivityForResult(intent,UPDATE_PROFILE_REQUEST);
			break;
		case R.id.set_update_nickname:
			showUpdateNickNameDialog();
			break;
		case R.id.set_update_password:
			// Changing the password needs a bound mobile; without one, only a toast is shown.
			if(user.mobile==null||user.mobile.length()==0) {
				Toast.makeText(this, res.getString(R.string.unbind_mobile_bind_to_modify_pwd),
						Toast.LENGTH_SHORT).show();
			}else {
				intent = new Intent(this,UserUpdatePwdActivity.class);
				startActivity(intent);
			}		
			break;
			
		case R.id.set_login_out:
			intent = new Intent(this, UserLoginActivity.class);
			startActivityForResult(intent, LOGIN_OUT_REQUEST);
			break;
		case R.id.btn_setbind_mobileno:
			intent = new Intent(this,UserBindMobileActivity.class);
			intent.putExtra("profilebind", true);
			startActivityForResult(intent,BIND_MOBILE_REQUEST);
			break;
		case R.id.btn_user_set_mine_business_act:
			intent = new Intent(this,UserBusinessActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_user_set_mine_coupon:
			intent = new Intent(this,UserCouponActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_user_set_mine_shoping_chat:
			intent = new Intent(this,ShopingChatActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_user_set_mine_order:
			intent = new Intent(this,UserOrderActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_setsina_bind:
			// INVISIBLE means not bound. A new SinaWeibo is made before the bind screen opens so
			// that onActivityResult's bind can read its user info and token. Any other visibility
			// asks for an unbind through dialog 0.
			if(sinaBund.getVisibility()==View.INVISIBLE) {
				sinaweibo = null;
				sinaweibo = new SinaWeibo(this);
				intent = new Intent(SetActivity.this, WeiboBindActivity.class);
				intent.putExtra("weiboType", 0);
				startActivityForResult(intent, 99);
			}else {
				showDialog(0);
			}
			break;
		case R.id.btn_settencent_bind:
			// Unlike Sina, the TencentWeibo object is created only when the bind result arrives.
			if(tencentBund.getVisibility()==View.INVISIBLE) {
				intent = new Intent(SetActivity.this, WeiboBindActivity.class);
				intent.putExtra("weiboType", 1);
				startActivityForResult(intent, 99);
			}else {
				showDialog(1);
			}
			break;
		case R.id.btn_left_menu:
		case R.id.btn_left_web_menu:
			// Without a parent, or with a parent that is not a SlidingMenuMainActivity, the menu
			// buttons do nothing; otherwise the static isMenuOpen decides whether to hide or show
			// the menu.
			if(parent==null) {
				
			}else if(parent instanceof SlidingMenuMainActivity){
				SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity)parent;
				if(SlidingMenuMainActivity.isMenuOpen) menuAct.hideMenu();
				else menuAct.showMenu();
			}
			break;

		}
	}
	
	private void updateUserBindState(int weiboflag) {
		new WeiboStateTask(weiboflag).execute("");
	}
	
	/**
	 * Runs one bind or unbind against the server off the main thread, with pd shown from
	 * onPreExecute until onPostExecute.
	 */
	class WeiboStateTask extends AsyncTask<String,String,ParamMap>{

		int flag;
		
		public WeiboStateTask (int flagtag) {
			flag = flagtag;
		}
		
		@Override
		protected ParamMap doInBackground(String... params) {
			ParamMap param = new ParamMap();
			String nickName;
			// 1: bind Sina, 2: unbind Sina, 3: bind Tencent, 4: unbind Tencent
			switch(flag) {
			case 1:
				// For a bind, the SDK's user info supplies the uid or openid and the nickname. A
				// null info or a missing JSON field turns param into null, which becomes a failure
				// result below without contacting the server.
				JSONObject userInfo = sinaweibo.getUserInfo();
				if(userInfo!=null) {
					try {
						param.put("weibotoken",sinaweibo.getToken());
						param.put("weibouid", userInfo.get("id"));
						nickName = userInfo.getString("screen_name");
						param.put("nickname", nickName);
					} catch (JSONException e) {
						e.printStackTrace();
						param = null;
					}
				}else {
					param = null;
				}
				
				break;
			// Unbind flags add nothing here, so only entid, userid and weiboflag are sent.
			case 2:
				
				break;
			case 3:
				userInfo = tweibo.getUserInfo();
				if(userInfo!=null) {
					try {
						param.put("qqtoken", tweibo.getToken());
						param.put("qqopenid", userInfo.getString("openid"));
						nickName = userInfo.getString("nick");
						param.put("nickname", nickName);
					} catch (JSONException e) {
						e.printStackTrace();
						param = null;
					}
				}else {
					param = null;
				}
				break;
			case 4:
				
				break;
			}
			if(param!=null) {
				param.put("entid", ShareDataLocal.getInstance(SetActivity.this).getAppInfoId());
				param.put("userid", user.userid);
				param.put("weiboflag", flag);
				// CommAsyncTask is used only for getResult here, with a null context and listener;
				// the map it returns replaces param.
				CommAsyncTask task = new CommAsyncTask(null, "updateUserInfo",null);
				param = task.getResult(param);
			}else {
				// A local failure is shaped like a server failure, with result 1 plus resultinfo,
				// so onPostExecute handles both the same way.
				param = new ParamMap();
				param.put("result", 1);
				param.put("resultinfo", res.getString(R.string.bind_weibo_failed));
			}
			return param;
		}

		@Override
		protected void onPostExecute(ParamMap result) {
			pd.dismiss();
			
			// A result without the result key counts as a failure, since r starts at 1.
			int r = 1;
			if(result.containsKey("result")) {
				r= result.getInt("result");
			}
			
			// On success a bind shows its mark, while an unbind clears the stored token through
			// loginoutWeibo (0 for Sina, 1 for Tencent) and hides the mark.
			if(r==0) {
				switch(flag) {
				case 1:
					sinaBund.setVisibility(View.VISIBLE);
					Toast.makeText(SetActivity.this, res.getString(R.string.bind_weibo_ok), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					ShareDataLocal.getInstance(SetActivity.this).loginoutWeibo(0);
					sinaBund.setVisibility(View.INVISIBLE);
					break;
				case 3:
					tencentBund.setVisibility(View.VISIBLE);
					Toast.makeText(SetActivity.this, res.getString(R.string.bind_weibo_ok), Toast.LENGTH_SHORT).show();
					break;
				case 4:
					ShareDataLocal.getInstance(SetActivity.this).loginoutWeibo(1);
					tencentBund.setVisibility(View.INVISIBLE);
					break;
				}
			}else {
				if(result.containsKey("resultinfo")) {
					String msg = result.getString("resultinfo");
					Toast.makeText(SetActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
				// A failed bind also clears the stored token and hides the mark, so a refused bind
				// leaves no local token; a failed unbind keeps both.
				if(flag==1) {
					ShareDataLocal.getInstance(SetActivity.this).loginoutWeibo(0);
					sinaBund.setVisibility(View.INVISIBLE);
				}else if(flag==3) {
					ShareDataLocal.getInstance(SetActivity.this).loginoutWeibo(1);
					tencentBund.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			// Flags outside 1 to 4 show the dialog with an empty message.
			String msg = "";
			switch(flag) {
			case 1:
				msg = res.getString(R.string.binding_sina);
				break;
			case 2:
				msg = res.getString(R.string.unbinding_sina);
				break;
			case 3:
				msg = res.getString(R.string.binding_tencent_weibo);
				break;
			case 4:
				msg = res.getString(R.string.unbinding_tencent_weibo);
				break;
			}
			pd.setMessage(msg);
			pd.show();
		}
		
	}

	private ProgressDialog pd=null;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android's managed dialogs create each id once and reuse it for later showDialog calls.
		// Id 0 confirms the Sina unbind (flag 2), id 1 the Tencent unbind (flag 4), and other ids
		// go to the base class.
		Dialog dialog=null;
		switch(id) {
		case 0:
			dialog = new AlertDialog.Builder(getParent()==null?
					this:getParent())
							.setTitle(res.getString(R.string.prompt))
							.setMessage(res.getString(R.string.is_unbind_sina))
							.setPositiveButton(res.getString(R.string.Ensure), 
									new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateUserBindState(2);							
								}
							}).setNegativeButton(res.getString(R.string.Cancel),null).create();
			break;
		case 1:
			dialog = new AlertDialog.Builder(this)
							.setTitle(res.getString(R.string.prompt))
							.setMessage(res.getString(R.string.is_unbind_tencent))
							.setPositiveButton(res.getString(R.string.Ensure), 
									new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									updateUserBindState(4);
								}
							}).setNegativeButton(res.getString(R.string.Cancel),null).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	@Override
	public String getTopBarTitle() {
		return res.getString(R.string.personal_center);
	}
}
