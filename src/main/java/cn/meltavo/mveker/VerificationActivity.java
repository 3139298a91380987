/*
 * Lets the user scan a code and sends it to the server together with an identifier read from the
 * device. A click on the begin button opens DecodingActivity for a result under DECODING_MSG. When
 * that screen returns OK, onActivityResult stores the scanned text in mcode and calls
 * scanmcodeSubmit, which builds the request and shows the server's reply or an error as a toast.
 * The screen can run alone or inside a parent group, and the back key and the title behave
 * differently in each case.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

public class VerificationActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Request code passed to startActivityForResult for the decoding screen; onActivityResult only
	 * handles results that carry this code.
	 */
	private static final int DECODING_MSG = 0;
	
	private static final String tag = VerificationActivity.class.getSimpleName();
    /**
     * Scanned code, set by onActivityResult just before scanmcodeSubmit reads it; a null or empty
     * value stops the upload with a toast.
     */
    private String mcode;
    
    /**
     * Module read from the "tabModule" extra; its name becomes the title when the screen is not
     * hosted in a BaseActivityGroup.
     */
    private Module module;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.verification);
		 
		 setModuleStyle();
		 // Hides the shared top bar buttons this screen does not use; the card button is checked
		 // for null first because the layout may not have it.
		 btnNext.setVisibility(View.GONE);
		 btnPre.setVisibility(View.GONE);
		 btnMineCoupon.setVisibility(View.GONE);
		 btnShopingChat.setVisibility(View.GONE);
		 if(btnCardExpend != null){
			 btnCardExpend.setVisibility(View.GONE);
		 }
		 module = (Module)this.getIntent().getParcelableExtra("tabModule");
		 findViewById(R.id.btn_begin_verification).setOnClickListener(this);
		 // When hosted in a parent group, tells the parent that this sub-activity has finished
		 // loading.
		 if(parent != null){
			 parent.onLoadedSubActivity(false);
		 }
	}
	
	private void initView(){
	}
	
	private void scanmcodeSubmit(){
		String code = null;
		// Tablets send ANDROID_ID and phones send the telephony device id; either value is cut to
		// at most 120 characters, so a 150-character value keeps its first 120.
		if(CheckUtil.isTabletDevice(this)){
			code = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if(code.length() > 120){
				code = code.substring(0, 120);
			}
		}else{
			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			code = tm.getDeviceId();
			if(code != null && code.length() > 120){
				code = code.substring(0, 120);
			}
		}
		// The code check runs after the identifier lookup, so an empty scan still reads the
		// identifier but sends nothing.
		if(mcode == null || mcode.length() == 0){
			Toast.makeText(this, res.getString(R.string.scan_dimensional_code_failed), Toast.LENGTH_SHORT).show();
			return;
		}
		ParamMap params = new ParamMap();
		params.put("mcode", mcode);
		params.put("serial", code);
		CommAsyncTask cat = new CommAsyncTask(this, "scanmcode", new CommAsyncTask.TaskFinishedListener() {
			
			@Override
			public void onFinished(ParamMap param) {
				// A result of 0 means the call went through, and the info text from retMap is
				// shown; any other result shows the generic upload-failed text.
				int result = param.getInt("result");
				if(result == 0){
					
					ParamMap retMap = (ParamMap)param.get("retMap");
					retMap.getInt("status");
					String info = retMap.getString("info");
					Toast.makeText(VerificationActivity.this, info, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(VerificationActivity.this, res.getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onError(String err) {
				// Null or blank errors produce no toast.
				if(err != null && err.trim().length() != 0){
					Toast.makeText(VerificationActivity.this, err, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The dialog message is set before execute, so the progress text is already in place when
		// the upload starts.
		cat.setDialogMessage(res.getString(R.string.uploading_dimensional_code)).execute(params);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled scan returns no code and leaves mcode as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DECODING_MSG:
				// 提交扫描到的验证码
				mcode = data.getExtras().getString("codeStr");
				scanmcodeSubmit();
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press counts (repeat count 0), and only a standalone screen finishes
		// itself; returning false leaves the key event unconsumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if(parent == null){
				this.finish();
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_left_menu:
		case R.id.btn_left_web_menu:{
			// The menu buttons toggle the sliding menu only when the parent is a
			// SlidingMenuMainActivity, and the static isMenuOpen flag picks hide or show.
			if(parent != null && parent instanceof SlidingMenuMainActivity){
				SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity)parent;
				if(SlidingMenuMainActivity.isMenuOpen){
					menuAct.hideMenu();
				}else{
					menuAct.showMenu();
				}
			}
		}
		break;
		
		case R.id.btn_begin_verification:
		{
			//验证触发
			Intent intent = new Intent(this, DecodingActivity.class);
			startActivityForResult(intent, DECODING_MSG);
		}break;

		default:
			break;
		}
		
	}

	@Override
	public String getTopBarTitle() {
		String title = "";
		// Inside a BaseActivityGroup the title stays empty; otherwise it is the module name, or
		// the default verification text when no module was passed.
		if(getParent() instanceof BaseActivityGroup){
			title = "";
		}else{
			title = module != null ? module.name : res.getString(R.string.verification);
		}
		return title;
	}

	

}
