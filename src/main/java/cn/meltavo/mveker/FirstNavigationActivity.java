/*
 * Screen with a login form and a phone-binding form; after a successful login or binding it loads
 * the app's module groups from the server, caches them, and opens the main screen picked by the
 * app style. onCreate reads the module groups, app info and message module from the launching
 * intent, then routes the buttons to onClick. Both the login path (loginCommit) and the bind path
 * end in getAppInitData, which rebuilds moduleGroupList from a little-endian byte blob and then
 * calls intentPageTurn. The back key and the ignore button call intentPageTurn directly, using the
 * groups the intent supplied. intentPageTurn stores feature flags and styles in ShareDataLocal,
 * splits the groups into tabs through initModuleData, and starts the next activity.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommAsyncTask.TaskFinishedListener;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.metromenu.MetroMainActivity;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.AppInfo;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class FirstNavigationActivity extends Activity implements OnClickListener  {	
	/**
	 * Starts as the groups from the intent; getAppInitData replaces them with server data, and
	 * intentPageTurn may pass them through CheckUtil.addDefaultModule before they are split into
	 * tabs.
	 */
	private ArrayList<Parcelable> moduleGroupList= new ArrayList<Parcelable>();
	private AppInfo appInfo;
	/**
	 * Taken from the intent, then replaced in intentPageTurn by the last module whose moduletypeid
	 * is 6, if one exists.
	 */
	private Module msgModule;
	
	private EditText loginPhone;
	private EditText loginPwd;
	private EditText bindPhone;
	private EditText bindVno;
	private Button btnGetVno;
	/**
	 * Decoded only to read its width; it is kept in a field so onDestroy can recycle it.
	 */
	private Bitmap tmpBt;
	
	/**
	 * Both tab lists are cleared and refilled on each initModuleData call. tabList is sent to the
	 * next screen as its "moduleGroupList" extra.
	 */
	private ArrayList<Parcelable> tabList = new ArrayList<Parcelable>();
	private ArrayList<Parcelable> tabMoreModuleGroupList = new ArrayList<Parcelable>();
	private long appkey = 0;
	/**
	 * CRC64 of a string containing the app id, so each app has its own cache entry; a value of 0
	 * turns off caching in getAppInitData.
	 */
	private long moduleGroupListKey = 0;
	private Resources res = null;
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       this.requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.first_navigation);
       res = getResources();
       // The launching intent must carry extras with appInfo, because appInfo.id is read right
       // after.
       Bundle bundle =  getIntent().getExtras();
       moduleGroupList = bundle.getParcelableArrayList("moduleGroupList");
       appInfo = (AppInfo)bundle.get("appInfo");
       msgModule = (Module)bundle.get("msgModule");
       appkey = CommImageFetcher.Crc64Long("appinfo_" + appInfo.id);
       moduleGroupListKey = CommImageFetcher.Crc64Long("datakey_" + appInfo.id + "_module_group_list");
       loginPhone = (EditText)findViewById(R.id.first_navigation_login_phone);
       loginPwd = (EditText)findViewById(R.id.first_navigation_login_pwd);
       bindPhone = (EditText)findViewById(R.id.first_navigation_bind_phone);
       bindVno = (EditText)findViewById(R.id.first_navigation_bind_vno);
       btnGetVno = (Button)findViewById(R.id.btn_first_navigation_getvno);       
       bindPhone.setOnFocusChangeListener(new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus){
				android.widget.LinearLayout.LayoutParams tmLp = (android.widget.LinearLayout.LayoutParams) btnGetVno.getLayoutParams();
			}			
		}
	   });
       btnGetVno.setOnClickListener(this);
       findViewById(R.id.btn_first_navigation_login_submit).setOnClickListener(this);
       findViewById(R.id.btn_first_navigation_bind_submit).setOnClickListener(this);
       findViewById(R.id.btn_first_navigation_ignore).setOnClickListener(this);
       changeEdWidth();
	}
	/**
	 * Sets all four input rows to the pixel width of the decoded phone drawable, so the rows match
	 * that image. For example, if the drawable decodes 600 px wide, each row's LayoutParams width
	 * becomes 600.
	 */
	private void changeEdWidth(){
		tmpBt = BitmapFactory.decodeResource(getResources(),R.drawable.first_navigation_phone);
		int width = tmpBt.getWidth();
        
        LinearLayout edPhoneLl = (LinearLayout) findViewById(R.id.first_navigation_login_phone_layout);  
        LinearLayout edPwdLl = (LinearLayout) findViewById(R.id.first_navigation_login_pwd_layout);
        LinearLayout edBPhoneLl = (LinearLayout) findViewById(R.id.first_navigation_bind_phone_layout);
        LinearLayout edBdVnoLl = (LinearLayout) findViewById(R.id.first_navigation_bind_vno_layout);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) edPhoneLl.getLayoutParams();
        lp.width = width;
        edPhoneLl.setLayoutParams(lp); 
        
        LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) edPwdLl.getLayoutParams();
        lp2.width = width;
        edPwdLl.setLayoutParams(lp2); 
        
        LinearLayout.LayoutParams lp3 = (LinearLayout.LayoutParams) edBPhoneLl.getLayoutParams();
        lp3.width = width;
        edBPhoneLl.setLayoutParams(lp3); 
        
        LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams) edBdVnoLl.getLayoutParams();
        lp4.width = width;
        edBdVnoLl.setLayoutParams(lp4); 
	}
	/**
	 * Checks run in order: phone not empty, password not empty, then phone format, and each check
	 * uses its own message string. After that it sends userLogin with account, userpass and entid.
	 * A nonzero result shows the server's resultinfo.
	 */
	private void loginCommit(){
		String phone = loginPhone.getText().toString();
		 if(CheckUtil.checkNotNull(this, phone, res.getString(R.string.input_mobile_not_null))){			 
			 String pwd = loginPwd.getText().toString();
			 if(CheckUtil.checkNotNull(this, pwd, res.getString(R.string.pwd_can_not_be_blank))){
				 if(!CheckUtil.IsUserPhoneNumber(phone)){
					 Toast.makeText(this, res.getString(R.string.input_right_email_or_phone), Toast.LENGTH_SHORT).show();
	        		 return;
				 }
				 ParamMap inputParams = new ParamMap();
				 inputParams.put("account", phone);
				 inputParams.put("userpass", pwd);
				 inputParams.put("entid",ShareDataLocal.getInstance(this).getAppInfoId());
				 CommAsyncTask commAsyncTask = new CommAsyncTask(this, "userLogin", new TaskFinishedListener() {						
						@Override
						public void onFinished(ParamMap returnData) {
							int ret = returnData.getInt("result");
							if(ret != 0){
								Toast.makeText(FirstNavigationActivity.this, returnData.getString("resultinfo"), Toast.LENGTH_SHORT).show();								
							}else{
								// On success the user record is stored, and any missing string
								// field is saved as "". The id returned here becomes the uteid for
								// the init-data request.
								ShareDataLocal.getInstance(FirstNavigationActivity.this).setUserInfo(returnData.getLong("id"), 
										returnData.getLong("userid"), 
										(returnData.containsKey("username")?returnData.getString("username"):""),
										(returnData.containsKey("nickname")?returnData.getString("nickname"):""),
										(returnData.containsKey("mobile")?returnData.getString("mobile"):""),
										(returnData.containsKey("iconuri")?returnData.getString("iconuri"):""),
										(returnData.containsKey("email")?returnData.getString("email"):""));
								Toast.makeText(FirstNavigationActivity.this, res.getString(R.string.login_ok),Toast.LENGTH_SHORT).show();
								// The device-token update and the init-data fetch run as separate
								// tasks; only the init-data task leads to the page change.
								updateUserDevicetoken(returnData.getLong("userid"));
								CheckUtil.setNewMsgCount(FirstNavigationActivity.this);
								getAppInitData(appInfo.id, returnData.getLong("id"));
								
							}
						}
						@Override
						public void onError(String errorMessage) {
							// Blank or null error messages produce no toast.
							if(errorMessage != null && errorMessage.trim().length() != 0)
								 Toast.makeText(FirstNavigationActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
						}
					  });		
					  commAsyncTask.setDialogMessage(res.getString(R.string.submiting_please_wait)).execute(inputParams);
			 }
		 }
	}
	
	/**
	 * Sends updateUserInfo with a token from App.getDeviceid. No dialog message is set, errors are
	 * ignored, and only a nonzero result shows a toast.
	 */
	private void updateUserDevicetoken(long userid){
		ParamMap inputParams = new ParamMap();
		inputParams.put("userid", userid);
		inputParams.put("entid",ShareDataLocal.getInstance(this).getAppInfoId());
		inputParams.put("devicetoken", App.getDeviceid(this,userid));
		CommAsyncTask commAsyncTask = new CommAsyncTask(this, "updateUserInfo",new TaskFinishedListener() {						
					@Override
					public void onFinished(ParamMap returnData) {
						int ret = returnData.getInt("result");
						if(ret != 0){
							Toast.makeText(FirstNavigationActivity.this, returnData.getString("resultinfo"), Toast.LENGTH_SHORT).show();								
						}						
					}
					@Override
					public void onError(String errorMessage) {
						
					}
				  });		
		commAsyncTask.execute(inputParams);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the bitmap decoded in changeEdWidth.
		if(tmpBt != null){
			tmpBt.recycle();
			tmpBt =null;
		}
	}
	
	/**
	 * Requests getAppInitData for the app and user. On success it parses the groups, refreshes the
	 * cache and moves on. If parsing or caching throws, it shows a parse error and the user stays
	 * on this screen.
	 */
	private void getAppInitData(long appId, long uteid){
		ParamMap inputParams = new ParamMap();
		inputParams.put("appid", appId);
		inputParams.put("uteid", uteid);
		CommAsyncTask commAsyncTask = new CommAsyncTask(this, "getAppInitData", new TaskFinishedListener() {						
			@Override
			public void onFinished(ParamMap returnData) {
				 try {
					int groupcount = returnData.getInt("groupcount");
					byte[] data = (byte[])returnData.get("groupdata");
					LEDataInputStream dis = new LEDataInputStream(new ByteArrayInputStream(data));
					// The blob's first int is read and discarded. The loop count comes from
					// groupcount in the map, so the blob must hold at least that many groups after
					// the first int.
					dis.readInt();					
					// Cleared so the intent-supplied groups are replaced, not added to.
					moduleGroupList.clear();
					for(int i = 0; i < groupcount; i++){
						ModuleGroup item = new ModuleGroup();
						item.loadFromServerData(dis);
						moduleGroupList.add(item);
					}
					// The cache is rewritten only when groups were loaded, the key is nonzero and
					// the data cache exists. The old entry is deleted and flushed before the
					// Parcel-marshalled list is written and flushed again.
					if(moduleGroupList.size() > 0 && moduleGroupListKey != 0)
					if(CacheService.sDataCache != null){
						CacheService.sDataCache.delete(moduleGroupListKey);
						CacheService.sDataCache.flush();
						Parcel p = Parcel.obtain( );
						p.writeList(moduleGroupList);
						byte[] moduleByte = p.marshall( );
						if(moduleByte != null && moduleByte.length > 0){
							CacheService.sDataCache.put(moduleGroupListKey, moduleByte, 0L);
							CacheService.sDataCache.flush();
						}
						p.recycle( );
					}
					// Reached even when nothing was cached, for example with an empty list or no
					// cache.
					intentPageTurn();
				} catch (Exception e) {
					Toast.makeText(FirstNavigationActivity.this, res.getString(R.string.error_parse_data), Toast.LENGTH_SHORT).show();
				}				
			}
			@Override
			public void onError(String errorMessage) {
			  if(errorMessage != null && errorMessage.trim().length() != 0)
				 Toast.makeText(FirstNavigationActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			}
		  });		
		commAsyncTask.setDialogMessage(res.getString(R.string.loading_init_data)).execute(inputParams);
	}
	
	/**
	 * Scans every module of every group to set the feature flags. It then either relaunches this
	 * screen with the current data (first-login branch) or computes the styles and starts the
	 * styled main activity.
	 */
	private void intentPageTurn(){
		ShareDataLocal.getInstance(this).setWXAppid(appInfo.wxappid);
		boolean bHaveFavor = false;
		boolean bHaveProduct = false;
		boolean bHaveMyAct = false;
		if(moduleGroupList != null)
		{
		  for(int i = 0; i < moduleGroupList.size(); i++)
		  {
		    ModuleGroup modulegroup = (ModuleGroup)moduleGroupList.get(i);
		    ArrayList<Module> modules = modulegroup.moduleList;
			if(modules != null)
			{
				for(int j = 0; j < modules.size(); j++)
				{
					Module module = modules.get(j);
					// Type 4 sets the favor flag, type 3 the product flag and type 21 the my-act
					// flag; modules of type 6 overwrite msgModule, so the last one wins.
					if(module.moduletypeid == 4)
						bHaveFavor = true;
					if(module.moduletypeid == 3)
						bHaveProduct = true;
					if(module.moduletypeid == 21)
						bHaveMyAct = true;
					if(module.moduletypeid == 6)
						msgModule = module;
				}
		     }
		   }
         }
		
		ShareDataLocal.getInstance(this).setHaveFavor(bHaveFavor);
		ShareDataLocal.getInstance(this).sethaveProduct(bHaveProduct);
		ShareDataLocal.getInstance(this).sethaveMyAct(bHaveMyAct);
		// Clears the first-login flag after relaunching this activity, so the next call to
		// intentPageTurn takes the else branch.
		if(ShareDataLocal.getInstance(this).getFirstLogin()){
		 Intent intent = new Intent(this, FirstNavigationActivity.class);
		 intent.putParcelableArrayListExtra("moduleGroupList", moduleGroupList);
		 intent.putExtra("appInfo", appInfo);
		 intent.putExtra("msgModule", msgModule);
		 if(this.getIntent().hasExtra("key_launch_module_tag"))
		   intent.putExtra("key_launch_module_tag", this.getIntent().getIntExtra("key_launch_module_tag", 0));  
		 this.startActivity(intent);
		 ShareDataLocal.getInstance(this).setFirstLogin(false);
		 this.finish();
		 this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout); 
		}else{
			moduleGroupList = CheckUtil.addDefaultModule(moduleGroupList, FirstNavigationActivity.this);
			Intent intent = null;	
			// mainstyle digits: hundreds = layout, tens = color, units = module style
			int style4 = appInfo.mainstyle % 1000;
			int appStyleNum = style4 / 100;
			int colorStyle = (style4 % 100) / 10;
			int moduleStyle = (style4 % 100) % 10;
			ShareDataLocal.getInstance(FirstNavigationActivity.this).setAppInfoId(appInfo.id);		
			ShareDataLocal.getInstance(this).setAppModuleStyle(moduleStyle);				
			ShareDataLocal.getInstance(this).setColorStyle(colorStyle);
			ShareDataLocal.getInstance(this).setLayoutStyle(2);						
			
			// Reads the stored module style back. Any value other than 2 or 6 is changed to 5 and
			// saved, so the switch below always assigns an intent. For example, a units digit of 0
			// becomes 5 and opens FlingTabMainActivity.
			int style = ShareDataLocal.getInstance(this).getAppModuleStyle();
			if(style != 6 && 			   
			   style != 2){
			   style = 5;
			   ShareDataLocal.getInstance(this).setAppModuleStyle(style);
			}
			this.initModuleData(style);
			switch(style){
			case 2:{ //metro
				intent = new Intent(this, MetroMainActivity.class);
				break;
			}
			case 5: {
				intent = new Intent(this, FlingTabMainActivity.class);
				break;
			}
			case 6: {   //slingmenu
				intent = new Intent(this, SlidingMenuMainActivity.class);
				break;							
			}
		}
			
		 intent.putParcelableArrayListExtra("moduleGroupList", tabList);
		 intent.putParcelableArrayListExtra("tabMoreModuleGroupList", tabMoreModuleGroupList);
		 intent.putExtra("msgModule", msgModule);
		 intent.putExtra("appInfo", appInfo);
		 intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 // Passes the launch module tag on only when this screen was started with one.
		 if(this.getIntent().hasExtra("key_launch_module_tag"))
			 intent.putExtra("key_launch_module_tag", this.getIntent().getIntExtra("key_launch_module_tag", 0)); 
		 this.startActivity(intent);
		 this.finish();
		}
	}
	/**
	 * Style 5 shows at most five tabs. With five or fewer groups, every group becomes a tab. With
	 * more, the first four become tabs, the rest go to tabMoreModuleGroupList, and a made-up
	 * "more" group with id 0 is added as the fifth tab. For example, seven groups give tabs 0–3
	 * plus "more", and groups 4–6 go to the more list. Styles 2, 6 and any other value copy all
	 * groups into tabList.
	 */
	private void initModuleData(int moduleStyle){
		
		tabList.clear();
		tabMoreModuleGroupList.clear();
		switch(moduleStyle){
		
		case 5:
		{
			if(moduleGroupList.size() <= 5){
				for(int i = 0; i < moduleGroupList.size(); i++){
					tabList.add(moduleGroupList.get(i));
				}
			}else{
				for(int i = 0; i < moduleGroupList.size(); i++){
					if(i < 4){
						tabList.add(moduleGroupList.get(i));
					}else{
						tabMoreModuleGroupList.add(moduleGroupList.get(i));
					}
				}
				ModuleGroup mdGroup = new ModuleGroup();
				mdGroup.id = 0;
				mdGroup.groupname = res.getString(R.string.comment_more_info);
				mdGroup.iconUrl = "icon_more.png";
				tabList.add(mdGroup);
			}			
			break;
		}
		case 2: //metro
			case 6: {
				for(int i = 0; i < moduleGroupList.size(); i++){
					tabList.add(moduleGroupList.get(i));
				}
				break;								
			}		
		default:
		{
			for(int i = 0; i < moduleGroupList.size(); i++){
				  tabList.add(moduleGroupList.get(i));
			}
			break;
		}
		}
	}
	@Override
	public void onClick(View v) {
		// Read once here because both the verify-code case and the bind case use it.
		String bindPhonestr = bindPhone.getText().toString();
		switch (v.getId()) {
		case R.id.btn_first_navigation_login_submit: {
			this.loginCommit();
			break;
		}
		case R.id.btn_first_navigation_getvno:		
			// Checks that the phone is not empty and is valid, then sends sendVerifyMsgNew with
			// mobile and appid. When the task finishes, the button is made unclickable and shows
			// the sending background, and a Handler restores it after 60000 ms, that is one
			// minute.
			if(CheckUtil.checkNotNull(this, bindPhonestr, res.getString(R.string.input_mobile_not_null))){
				if(!CheckUtil.IsUserPhoneNumber(bindPhonestr)){
					Toast.makeText(this, res.getString(R.string.mobile_format_not_right), Toast.LENGTH_SHORT).show();
					return;
				}
				ParamMap inputParams = new ParamMap(new String[]{"mobile", "appid"},
			  		 		new Object[]{bindPhonestr,ShareDataLocal.getInstance(this).getAppInfoId()});
				CommAsyncTask commAsyncTask = new CommAsyncTask(this, "sendVerifyMsgNew", new TaskFinishedListener() {						
					@Override
					public void onFinished(ParamMap returnData) {
						returnData.getInt("result");
						
						btnGetVno.setClickable(false);		
						btnGetVno.setBackgroundResource(R.drawable.btn_first_navigation_vno_sending);
						Handler mHandler = new Handler();
				        mHandler.postDelayed(new Runnable() {
		                @Override
				         public void run() {
		                	btnGetVno.setClickable(true);
		                	btnGetVno.setBackgroundResource(R.drawable.btn_first_navigation_getvno_selector);    
				         }
				        }, 60000);	
						
					}
					@Override
					public void onError(String errorMessage) {
					  if(errorMessage != null && errorMessage.trim().length() != 0)
						 Toast.makeText(FirstNavigationActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					}
				  });		
				  // No progress dialog is set; the SMS-sent text is passed as the task's toast
				  // message.
				  commAsyncTask.setDialogMessage(null).setToastMessage(res.getString(R.string.sms_send_please_check)).execute(inputParams);			 
							   }	
			break;
		case R.id.btn_first_navigation_bind_submit: {
			// The bind flow does not run the not-empty check, only the format check. It also needs
			// a verification code of exactly four characters and takes userid from the stored user
			// info, with operflag 1.
			if(!CheckUtil.IsUserPhoneNumber(bindPhonestr)){
				Toast.makeText(this, res.getString(R.string.mobile_format_not_right), Toast.LENGTH_SHORT).show();
	    		 return;
			}
	    	 String phoneVno = bindVno.getText().toString();
	    	 if(phoneVno.length() != 4){
	    		 Toast.makeText(FirstNavigationActivity.this, res.getString(R.string.please_input_four_verification_code), Toast.LENGTH_SHORT).show();
	    		 return;
	    	 }
	    	 ParamMap inputParams = new ParamMap(new String[]{"userid", "mobile", "vno","operflag", "entid"},
	    		 		new Object[]{ShareDataLocal.getInstance(this).getUserInfo().userid,bindPhonestr,phoneVno,1,ShareDataLocal.getInstance(FirstNavigationActivity.this).getAppInfoId()});
	    	 CommAsyncTask commAsyncTask = new CommAsyncTask(this, "boundUserinfo", new TaskFinishedListener() {						
	    			@Override
					public void onFinished(ParamMap returnData) {
						int ret = returnData.getInt("result");
						if(ret != 0){
							Toast.makeText(FirstNavigationActivity.this, returnData.getString("resultinfo"), Toast.LENGTH_SHORT).show();
						}else{
							// Unlike login, a missing id or userid is stored as 0L, and missing
							// strings are stored as "".
							ShareDataLocal.getInstance(FirstNavigationActivity.this).setUserInfo(returnData.containsKey("id")?returnData.getLong("id"):0L,
									returnData.containsKey("userid")?returnData.getLong("userid"):0L,
									(returnData.containsKey("username")?returnData.getString("username"):""),
									(returnData.containsKey("nickname")?returnData.getString("nickname"):""),
									(returnData.containsKey("mobile")?returnData.getString("mobile"):""),
									(returnData.containsKey("iconuri")?returnData.getString("iconuri"):""),
									(returnData.containsKey("email")?returnData.getString("email"):""));
							 Toast.makeText(FirstNavigationActivity.this, res.getString(R.string.bind_mobile_ok), Toast.LENGTH_SHORT).show();
							 // The id is read from the reply without a containsKey check, and it
							 // becomes the uteid for loading init data.
							 getAppInitData(appInfo.id, returnData.getLong("id"));
						}
					}
					@Override
					public void onError(String errorMessage) {					
						if(errorMessage != null && errorMessage.trim().length() != 0)
							 Toast.makeText(FirstNavigationActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
					}
				  });		
				  commAsyncTask.setDialogMessage(res.getString(R.string.binding_mobile)).execute(inputParams);
			
			break;
		}
		// The ignore button uses the same path as the back key.
		case R.id.btn_first_navigation_ignore: {
			this.onBackPressed();
			break;
		}
		default:
			break;		
		}
		
	}	
    /**
     * Instead of closing the screen, the back key skips login and moves on with the current
     * moduleGroupList.
     */
    @Override
    public void onBackPressed() {
    	this.intentPageTurn();    	
    }
	
}
