/*
 * Shows the logged-in user's profile from ShareDataLocal and lets the user edit nickname and
 * email, replace the portrait, and bind or unbind a mobile number. Each change goes to the server
 * through a CommAsyncTask named after the remote operation. On success the shared user object is
 * updated and written back to ShareDataLocal with all seven fields, so the local copy stays
 * complete. Binding happens in UserBindMobileActivity, which is started for a result;
 * onActivityResult then reloads the user and refills the view. A new portrait comes from
 * ImagePickHelper, whose result arrives via onActivityResult and onPickFinishedListener, which
 * uploads it as PNG bytes.
 */
package cn.meltavo.mveker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.ImagePickHelper;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayOutputStream;

public class UserProfileActivity extends BaseActivity{
	
	/**
	 * Request code for the bind-mobile screen; with RESULT_OK, any other request code is forwarded
	 * to imagePick instead.
	 */
	private static final int BIND_MOBILE_REQUEST = 0;
	private User user;
	private ImagePickHelper imagePick;
	private TextView nickName,userEmail,userMobile;
	/**
	 * Set from the "registerin" intent extra; when true, leaving with back adds a "back" extra to
	 * the result.
	 */
	private boolean registerin = false;
	private Button mobileBind;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_profile);
		
		Bundle bundle = this.getIntent().getExtras();
		// The default false is replaced only when the key is present, so callers that omit the
		// extra get a plain result on back.
		if(bundle!= null && bundle.containsKey("registerin")){
			registerin = bundle.getBoolean("registerin");
		}
		
		// Must be loaded before initUserInfo, which dereferences user fields; onActivityResult
		// reloads it after a bind.
		user = ShareDataLocal.getInstance(this).getUserInfo();
		
		setModuleStyle();
		
		View btnSubmit = findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(this);
		
		initUserInfo();
	}
	
	/**
	 * Looks up the views into fields that boundUserinfo and onClick use later, then fills them
	 * from user. It runs again after a successful bind, so it re-registers the bind listener and
	 * starts the icon fetch again.
	 */
	private void initUserInfo() {
		TextView userName = (TextView)findViewById(R.id.user_profile_name);
		userName.setText(user.username);
		userMobile = (TextView)findViewById(R.id.user_profile_mobile);
		nickName = (TextView)findViewById(R.id.user_profile_nickname);
		userEmail = (TextView)findViewById(R.id.user_profile_email);
		mobileBind = (Button)this.findViewById(R.id.user_profile_bind_or_unbind);
		mobileBind.setOnClickListener(this);
		final ImageView userIcon = (ImageView)findViewById(R.id.user_profile_portray);
		// A null or empty icon URI skips the remote fetch and leaves the layout's default image.
		if(user.iconuri != null && user.iconuri.length() != 0){
			CommImageFetcher.OnImageFetchedListener onImageFetchedListner = new CommImageFetcher.OnImageFetchedListener(){
				@Override
				public void onImageFetched(String url, Bitmap bitmap) {
					// A failed fetch passes null, and the current image is kept.
					if(bitmap != null){
						userIcon.setImageBitmap(bitmap);
					}
				}};
			int i = (int)getResources().getDimension(R.dimen.user_profile_icon_size);
			CommImageFetcher.fetchIconFromUrls(this, new String[]{user.iconuri}, onImageFetchedListner);
				
		}
		findViewById(R.id.user_profile_change_portray).setOnClickListener(this);
		// Null and empty both mean unbound; onClick uses the same test to choose between starting
		// the bind screen and unbinding.
		if(user.mobile == null || user.mobile.length() == 0){
			userMobile.setText("你还未绑定手机号");
			mobileBind.setText("绑定账号手机");
		}else{
			// A bound number is shown and the bind row is hidden.
			userMobile.setText(user.mobile);
			((View)findViewById(R.id.user_profile_bind_row)).setVisibility(View.GONE);
		}
		nickName.setText(user.nickname);
		userEmail.setText(user.email);
	}
	
	/**
	 * Uploads the new portrait bytes with the user and app ids. On success it stores the
	 * server-returned iconuri in user and saves the full record. The caller has already displayed
	 * the image, so nothing is redrawn here.
	 */
	private void updateIcon(byte[] imgData){
		ParamMap params = new ParamMap();
		params.put("userid", user.userid);
		params.put("entid",ShareDataLocal.getInstance(this).getAppInfoId());
		params.put("imgdata", imgData);
		
		new CommAsyncTask(this, "updateIcon",new CommAsyncTask.TaskFinishedListener(){
				@Override
				public void onFinished(ParamMap param) {
					String iconuri = param.getString("iconuri");
					user.iconuri = iconuri;
					ShareDataLocal.getInstance(UserProfileActivity.this).setUserInfo(user.uteid,user.userid, user.username,
							user.nickname,user.mobile,user.iconuri,user.email);
				}
					
				@Override
				public void onError(String err) {
				}
			}).execute(params);
	}
	
	/**
	 * Result 0 means success; any other value shows the server's resultinfo and keeps the screen
	 * open. On success the new values come from the request params, not the response, then the
	 * record is saved and the activity finishes with RESULT_OK.
	 */
	private void updateUserInfo(final ParamMap params){
		
		new CommAsyncTask(this, "updateUserInfo",
				new CommAsyncTask.TaskFinishedListener(){
					public void onFinished(ParamMap param) {
						int result = param.getInt("result");
						if(result !=0){
							Toast.makeText(UserProfileActivity.this, param.getString("resultinfo"), Toast.LENGTH_SHORT).show();
						}else{
							// The submit handler, the only caller, never puts username, so the
							// existing name is kept.
							if(params.getString("username") != null){
								user.username = params.getString("username");
							}
							user.nickname = params.getString("nickname");
							user.email = params.getString("email");
							
							ShareDataLocal.getInstance(UserProfileActivity.this).setUserInfo(user.uteid,user.userid, user.username,
									user.nickname,user.mobile,user.iconuri,user.email);
							
							Toast.makeText(UserProfileActivity.this, "修改用户信息成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							pageTurn(intent);
						}
					}
					
					public void onError(String err) {
					}
		}).setDialogMessage("正在提交修改信息").execute(params);
	}
	
	/**
	 * Sends operflag 0 for the user. On result 0 it clears the stored mobile to an empty string,
	 * saves it, and restores the unbound text, so the next tap on the button starts binding again.
	 */
	private void boundUserinfo() {
		ParamMap params = new ParamMap();
		params.put("userid", user.userid);
		params.put("operflag", 0);
		
		new CommAsyncTask(this, "boundUserinfo",
				new CommAsyncTask.TaskFinishedListener(){
					public void onFinished(ParamMap param) {
						int result = param.getInt("result");
						if(result !=0){
							Toast.makeText(UserProfileActivity.this, param.getString("resultinfo"), Toast.LENGTH_SHORT).show();
						}else{
							user.mobile = "";
							ShareDataLocal.getInstance(UserProfileActivity.this).setUserInfo(user.uteid,user.userid, user.username,
									user.nickname,user.mobile,user.iconuri,user.email);
							Toast.makeText(UserProfileActivity.this, "解除手机绑定成功", Toast.LENGTH_SHORT).show();
							userMobile.setText("你还未绑定手机号");
							mobileBind.setText("绑定账号手机");
						}
					}
					
					public void onError(String err) {
					}
		}).setDialogMessage("正在解除绑定").execute(params);
	}
	
	/**
	 * Shared exit: it reports RESULT_OK even for back, so callers tell the cases apart by the
	 * extras.
	 */
	private void pageTurn(Intent intent){
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; a cancelled bind or pick is ignored.
		switch(resultCode){
			case RESULT_OK:
				switch(requestCode){
					case BIND_MOBILE_REQUEST:
						user = ShareDataLocal.getInstance(this).getUserInfo();
						initUserInfo();
						break;
					default:
						// imagePick is created on the first portrait tap; before that, other
						// request codes are dropped.
						if(imagePick != null){
							imagePick.onActivityResult(requestCode, resultCode, data);
						}
				}
		}
		
		
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// Callers from the registration flow get "back" = true; others receive an empty intent.
		if(registerin){
			intent.putExtra("back", true);
		}
		pageTurn(intent);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.btn_submit:
			// The edited text is sent as typed, with no trimming or validation.
			String nick = nickName.getText().toString();
			String email = userEmail.getText().toString();
			ParamMap params = new ParamMap();
			params.put("userid", user.userid);
			params.put("nickname", nick);
			params.put("email", email);
			updateUserInfo(params);
			break;
		case R.id.user_profile_change_portray:
			// A new helper is made for each tap, and the field keeps it so onActivityResult can
			// forward the pick result.
			imagePick = new ImagePickHelper(this,onPickFinishedListener);
			imagePick.starPick();
			break;
		case R.id.user_profile_bind_or_unbind:
			if(user.mobile == null || user.mobile.length() == 0){
				Intent intent = new Intent(this,UserBindMobileActivity.class);
				intent.putExtra("profilebind",true);
				startActivityForResult(intent,BIND_MOBILE_REQUEST);
			}else{
				boundUserinfo();
			}
			break;
		}
	}

	/**
	 * Shows the picked bitmap at once, then compresses it to PNG and uploads the bytes. The
	 * quality argument has no effect for the lossless PNG format.
	 */
	private ImagePickHelper.OnPickFinishedListener onPickFinishedListener = new ImagePickHelper.OnPickFinishedListener(){
		
		@Override
		public void onPickFinished(Bitmap photo) {
			if(photo != null){
				((ImageView)findViewById(R.id.user_profile_portray)).setImageBitmap(photo);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				photo.compress(Bitmap.CompressFormat.PNG, 100, baos); 
				updateIcon(baos.toByteArray());
			}
		}
	};
	
	@Override
	public String getTopBarTitle() {
		return "用户帐号设置";
	}

}
