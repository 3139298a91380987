package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.metromenu.MetroMainActivity;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.AppInfo;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class SplashActivity extends BaseActivity implements IWXAPIEventHandler {
private AppInfo appInfo;
/**
 * Module groups from cache or server. Held as Parcelable so the list can go straight into intent
 * extras; the elements are cast back to ModuleGroup when read.
 */
private ArrayList<Parcelable> moduleGroupList = new ArrayList<Parcelable>();
/**
 * Groups shown as tabs on the main screen, filled by initModuleData from moduleGroupList for the
 * chosen module style.
 */
private ArrayList<Parcelable> tabList = new ArrayList<Parcelable>();
/**
 * Groups that overflow the tab bar in module style 5; empty for the other styles.
 */
private ArrayList<Parcelable> tabMoreModuleGroupList = new ArrayList<Parcelable>();
/**
 * Id parsed from the package name, or -1 when the name carries none.
 */
private long entIdPackage = -1;
/**
 * Fallback id used when the package name gives none. It is static, so a switch to 1216 or 1217
 * made in onCreate stays for the rest of the process.
 */
public static int appId=1;
int mAppWidgetId ;
private Module msgModule;
private String dataCacheKey;
/**
 * CRC64 of "appinfo_<id>", the data-cache key of the marshalled AppInfo.
 */
private long appkey=0;
/**
 * CRC64 of "datakey_<id>_module_group_list", the data-cache key of the marshalled group list.
 */
private long moduleGroupListKey=0;
private boolean isRequestAgain = false;
private int requestCount = 0;

@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
this.requestWindowFeature(Window.FEATURE_NO_TITLE);
setContentView(R.layout.splash);
App.saveLocale(this);

// Read first because both branches below derive their cache keys from the id this returns.
entIdPackage = readAppInfoIdFromPackage();

if(entIdPackage>-1){//取package 中的id
appkey=CommImageFetcher.Crc64Long("appinfo_"+entIdPackage);
moduleGroupListKey=CommImageFetcher.Crc64Long("datakey_"+entIdPackage+"_module_group_list");
if("http://203.0.113.10:80/MVekerAcc/comm".trim().equals("http://203.0.113.10:80/MVekerAcc/comm")){
	// For ids 1216 and 1217 the cached app data is dropped, so the data is fetched again from the
	// server.
	if (entIdPackage==1216L||entIdPackage==1217L) {
		CacheService.sDataCache.delete(appkey);
		CacheService.sDataCache.delete(moduleGroupListKey);
		ShareDataLocal.getInstance(this).setUserInfo(0, 0, "", "", "", "","");//退出登录
		
	}
}
loadSplashBg(entIdPackage);		
loginByGuest(entIdPackage);
}else{
	
	// These keys are derived before the locale switch below, so the entries deleted and later read
	// are those of the id held on entry.
	appkey=CommImageFetcher.Crc64Long("appinfo_"+appId);
	moduleGroupListKey=CommImageFetcher.Crc64Long("datakey_"+appId+"_module_group_list");
	if("http://203.0.113.10:80/MVekerAcc/comm".trim().equals("http://203.0.113.10:80/MVekerAcc/comm")){
		if (appId==1216||appId==1217) {
			//切换语言
			if(App.isEnglishLocale){
				ShareDataLocal.getInstance(this).setAppInfoId(1217L);
				appId=1217;
			}else{
				ShareDataLocal.getInstance(this).setAppInfoId(1216L);
				appId=1216;
			}
			CacheService.sDataCache.delete(appkey);
			CacheService.sDataCache.delete(moduleGroupListKey);
			ShareDataLocal.getInstance(this).setUserInfo(0, 0, "", "", "", "","");//退出登录		
		}
	}	
	// Stores the id for other screens; updateUserDevicetoken later sends this stored value as
	// entid.
	ShareDataLocal.getInstance(this).setAppInfoId(appId);
	
	loadSplashBg(appId);
	loginByGuest(appId);
	
}

}

/**
 * Downloads the server splash image at screen size and caches it as a full-quality JPEG under
 * CRC64 of "<id>_splashbg". That key is the one loadSplashBg reads, so a newly fetched image only
 * shows on a later launch.
 */
private void setSplashBg(final AppInfo appinfo){
	if(appinfo.splashurl!=null){
		CommImageFetcher.loadImageFromResUri(this,appinfo.splashurl, App.getMetrics(SplashActivity.this).widthPixels, App.getMetrics(SplashActivity.this).heightPixels, new CommImageFetcher.OnImageFetchedListener() {
			@Override
			public void onImageFetched(String uri,Bitmap bitmap) {
				if(bitmap!=null){
					String keyStr ="";
						keyStr = appinfo.id+"_splashbg";
		      	long key= CommImageFetcher.Crc64Long(keyStr);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();   
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
					byte[] splashData=baos.toByteArray();
		    	if(CacheService.sImageCache!=null && splashData!=null){
		    		// The old entry is deleted and flushed before the put, so the cache never
		    		// holds two images under one key.
		    		CacheService.sImageCache.delete(key);
		    		CacheService.sImageCache.flush();
		    		CacheService.sImageCache.put(key, splashData,0);
		    		CacheService.sImageCache.flush();
		      	
		    	}
				}
			}
		});
	}
}

/**
 * Shows the cached splash image as the root background. It returns false, leaving the layout's own
 * background, when there is no image cache, no entry, or bytes that BitmapFactory cannot decode.
 */
private boolean loadSplashBg(long entid){
	String keyStr ="";
	boolean isGetSplashBG=false;
			keyStr = entid+"_splashbg";
      	long key= CommImageFetcher.Crc64Long(keyStr);
      	byte[] data=null;
      	if(CacheService.sImageCache!=null ){
      		data = CacheService.sImageCache.get(key,0);
      	}
      	if(data!=null ){	
      		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
      	  if(bitmap!=null){
      	  	findViewById(R.id.splash_root).setBackgroundDrawable(new BitmapDrawable(bitmap));	
      	  	isGetSplashBG=true;
      	  }
		}
	
  return isGetSplashBG;
}

/**
 * Parses the app id from the last "_"-separated part of the package name: the first four
 * characters are dropped and the rest is read as hex. For example a part "xxxx1a2b" gives
 * "00001a2b", which is 6699. A package name without "_" returns -1. A part shorter than four
 * characters, or one that is not hex, throws.
 */
private long readAppInfoIdFromPackage(){
	long appId=-1;
	String[] pkgNameSub=this.getApplicationInfo().packageName.split("_");
	if(pkgNameSub!=null && pkgNameSub.length>1){
		String idStr=pkgNameSub[pkgNameSub.length-1];
		appId=Long.parseLong("0000"+idStr.substring(4,idStr.length()), 16);
		if("http://203.0.113.10:80/MVekerAcc/comm".trim().equals("http://203.0.113.10:80/MVekerAcc/comm")){
			// Ids 1216 and 1217 are swapped by locale: English gives 1217, any other locale gives
			// 1216. The chosen id is stored and returned.
			if (appId==1216L||appId==1217L) {
				//切换语言
				if(App.isEnglishLocale){
					ShareDataLocal.getInstance(this).setAppInfoId(1217L);
					appId=1217L;
				}else{
					ShareDataLocal.getInstance(this).setAppInfoId(1216L);
					appId=1216L;
				}
			}else{
				ShareDataLocal.getInstance(this).setAppInfoId(appId);
			}
		}else{
			ShareDataLocal.getInstance(this).setAppInfoId(appId);
		}
	}
	return appId;
}

/**
 * Logs in as a visitor only when no user is stored. Otherwise it reuses the stored uteid and
 * userid. Both paths re-send the device token and then load the app data.
 */
private void loginByGuest(long appId){
	
  	User user=ShareDataLocal.getInstance(this).getUserInfo();
	  if(user==null)
	  {
        ParamMap params = new ParamMap();
        String deviceid="";

        // Tablets use the ANDROID_ID setting as the device id. Other devices use the telephony
        // device id.
        if(CheckUtil.isTabletDevice(this)){
          	//如果是平板电脑
            deviceid = Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);  
        }else{
        	//如果打电话功能，即手机
            TelephonyManager phoneMgr=(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            deviceid=phoneMgr.getDeviceId();
        }
        params.put("deviceid", deviceid); 
	  	 	params.put("entid", appId); 
        new CommAsyncTask(this, "visitorLogin", new CommAsyncTask.TaskFinishedListener(){
            @Override
            public void onFinished(final ParamMap param) {
                param.getInt("result");
               // Fields the server leaves out are stored as empty strings, while id and userid are
               // read unconditionally.
               ShareDataLocal.getInstance(SplashActivity.this).setUserInfo(param.getLong("id"),param.getLong("userid")
          			   , param.containsKey("username")?param.getString("username"):"", param.containsKey("nickname")?param.getString("nickname"):"", param.containsKey("mobile")?param.getString("mobile"):""
          			   , param.containsKey("iconuri")?param.getString("iconuri"):"", param.containsKey("email")?param.getString("email"):"");
  		         updateUserDevicetoken(param.getLong("id"), param.getLong("userid"));
                 // A login dialog opened elsewhere is closed, since the visitor is now signed in.
                 if(CheckUtil.loginAlertDialog!=null && CheckUtil.loginAlertDialog.isShowing()){
                 	 CheckUtil.loginAlertDialog.dismiss();
                 }
                 
                 CheckUtil.setNewMsgCount(SplashActivity.this);
                 getAppInitData(appId,param.getLong("id"));
            }

            @Override
            public void onError(String err) {
            	// With no user the app cannot go on, so the dialog closes the activity.
            	badWorkDialog(null);
            }
        }).execute(params);}
	  else
	  {
		  updateUserDevicetoken(user.uteid, user.userid);
		  getAppInitData(appId,user.uteid);
	  }
    }

/**
 * Cache-first load. If either entry is missing or empty, the blocking server fetch runs and the
 * cache is not read. If both are present, they are unmarshalled into appInfo and moduleGroupList,
 * the page turn is scheduled, and a background refresh starts.
 */
private void getAppInitData(long appId,long uteid){
  byte[] datas=null;
  byte[] moduleDatas=null;
 if(CacheService.sDataCache!=null){
   	datas = CacheService.sDataCache.get(appkey,0);
 }
 if(CacheService.sDataCache!=null){
   	moduleDatas = CacheService.sDataCache.get(moduleGroupListKey,0);
 }
 
 if(datas==null || datas.length<=0 ||  moduleDatas==null ||   moduleDatas.length<=0 ){
 	getAppInitData(appId, uteid,false);
 	return;
 }		
   Parcel parcel = Parcel.obtain();
   // setDataPosition(0) is needed after unmarshall, or readParcelable would start at the end of
   // the data.
   parcel.unmarshall(datas, 0, datas.length);
   parcel.setDataPosition(0);
   appInfo = parcel.readParcelable(getClass().getClassLoader());
   parcel.recycle();
   parcel = Parcel.obtain();
   parcel.unmarshall(moduleDatas, 0, moduleDatas.length);
   parcel.setDataPosition(0);
   moduleGroupList = parcel.readArrayList(getClass().getClassLoader());
   parcel.recycle();
   
	// Holds the cached splash for two seconds before leaving. The background request below runs
	// during that time.
	new Handler().postDelayed(new Runnable(){   
		public void run() { 
			intentPageTurn();
		}
	  }, 2000);
	
	//异步取最新数据
	getAppInitData(appId, uteid,true);
	
}

/**
 * Fetches app info and module groups. In foreground mode (isBackWork false) the results fill
 * moduleGroupList, reach the cache and then trigger intentPageTurn, and failures show
 * badWorkDialog. In background mode the groups only replace the cache entry and failures pass
 * silently. appInfo is reassigned in both modes, so a delayed page turn that runs after the reply
 * uses the new value.
 */
private void getAppInitData(long appId,long uteid,final boolean isBackWork){
	ParamMap params = new ParamMap();
	 params.put("appid", appId);
	 params.put("uteid", uteid);
	 

	new CommAsyncTask(this, "getAppInitDataNew", new CommAsyncTask.TaskFinishedListener(){
      @Override
      public void onFinished(final ParamMap param) {
            try{
          	  int appcount = param.getInt("appcount");
          	  if(appcount>0){
          		  // Only the first entry of appdata is used, whatever appcount says.
          		  ParamMap[] appdata=(ParamMap[]) param.get("appdata");
          		  appInfo=new AppInfo();
          		  appInfo.loadFromServerMapData(appdata[0]);
          		// 保存收藏模式的pkey
              if (appdata[0].containsKey("pkey"))
              	ShareDataLocal.getInstance(SplashActivity.this).setReceiveDiy(appdata[0].getString("pkey"));
              else
              	ShareDataLocal.getInstance(SplashActivity.this).setReceiveDiy("");
          		//存入缓存 将更新缓存
          		if(CacheService.sDataCache!=null && appInfo!=null){
          			// Delete and flush come first, so a marshall that yields no bytes leaves no
          			// entry rather than the stale one.
          			CacheService.sDataCache.delete(appkey);
          			CacheService.sDataCache.flush();
           	    	Parcel parcel = Parcel.obtain();
        		        parcel.writeParcelable(appInfo, 0);
        		        byte[] bytes = parcel.marshall();
        		        if(bytes!=null && bytes.length>0){
        		        	CacheService.sDataCache.put(appkey, bytes,0);
        		      	   CacheService.sDataCache.flush();
        		        }
        		     
          	         parcel.recycle();
          		}
          		
          		// Starts the image download for the next launch. It does not change the background
          		// shown now.
          		setSplashBg(appInfo);
          		
          		int groupcount = param.getInt("groupcount"); 
          		ParamMap[] groupdata = (ParamMap[]) param.get("groupdata");
          		
          		// Foreground mode rebuilds moduleGroupList in place, because intentPageTurn reads
          		// that field.
          		if(!isBackWork){
          			moduleGroupList.clear();
          			for(int i=0;i<groupcount;i++){
          				ParamMap groupPm=groupdata[i];
          		   ModuleGroup moduleGroup=new ModuleGroup();
          		   moduleGroup.loadFromServerMapData(groupPm);
          		   moduleGroupList.add(moduleGroup);
          	  	}
          			// An empty group list leaves the old cache entry untouched.
          			if(moduleGroupList.size()>0){
          			if(moduleGroupListKey!=0 && CacheService.sDataCache!=null){			
  	       	        CacheService.sDataCache.delete(moduleGroupListKey);
  	       	        CacheService.sDataCache.flush();
  	       	      Parcel parcel = Parcel.obtain();
  	 	              parcel.writeList(moduleGroupList);
  	 	              byte[] bytes = parcel.marshall();
  	 	             if(bytes!=null && bytes.length>0){
  	 	            	CacheService.sDataCache.put(moduleGroupListKey, bytes,0);
  	 	        	   CacheService.sDataCache.flush();
  	 	             }
  	 	            parcel.recycle();
  	          	}
          			}
          			 
          		}else{
          			// Background mode builds a separate list, so the moduleGroupList that a
          			// pending delayed page turn will read is left alone.
          			ArrayList<ModuleGroup> backData=new ArrayList<ModuleGroup>();
          			for(int i=0;i<groupcount;i++){
          				ParamMap groupPm=groupdata[i];
          		   ModuleGroup moduleGroup=new ModuleGroup();
          		   moduleGroup.loadFromServerMapData(groupPm);
          		   backData.add(moduleGroup);
          	  	}
          			if(backData.size()>0){
             			if(moduleGroupListKey!=0 && CacheService.sDataCache!=null){			
     	       	        CacheService.sDataCache.delete(moduleGroupListKey);
     	       	        CacheService.sDataCache.flush();
     	       	      Parcel parcel = Parcel.obtain();
     	 	              parcel.writeList(backData);
     	 	              byte[] bytes = parcel.marshall();
     	 	             if(bytes!=null && bytes.length>0){
     	 	            	CacheService.sDataCache.put(moduleGroupListKey, bytes,0);
     	 	        	   CacheService.sDataCache.flush();
     	 	             }
     	 	            parcel.recycle();
     	          	}
             			}
          		}   
          		  if(!isBackWork){
          			intentPageTurn();
          		  }
          	  }else{
          		if(!isBackWork){
          			// appcount of zero means the server returned no app, so a not-found message is
          			// shown.
          			badWorkDialog(res.getString(R.string.no_find_ent_info));
          		}
          	 }
            }
            catch(Exception e)
            {
            	 // Any failure while reading the reply, such as a missing key or a short array, is
            	 // shown as a parse error. In background mode it is dropped.
            	 if(!isBackWork){
            		 badWorkDialog(res.getString(R.string.error_parse_data));
               }
            }
      }

      @Override
      public void onError(String err) {
      	if(!isBackWork){
      		badWorkDialog(null);
      	}
      	
      }
	
  }).execute(params);}
 
 
   /**
    * Saves the WeChat app id and flags for module types 4, 3 and 21. It picks the type-6 module as
    * msgModule, and the last one wins when there are several. It then opens either the first-run
    * guide or the main screen, and this activity finishes in both cases.
    */
   private void intentPageTurn(){
	    ShareDataLocal.getInstance(SplashActivity.this).setWXAppid(appInfo.wxappid);
	    boolean haveFavor=false,haveProduct=false,haveMyAct=false;
		if(moduleGroupList!=null){
         	for(int i=0;i<moduleGroupList.size();i++){
         		ModuleGroup item=(ModuleGroup)moduleGroupList.get(i);
         		ArrayList<Module> moduleList=item.moduleList;
         		if(moduleList!=null){
         			 for(int j=0;j<moduleList.size();j++){
         				 Module module=moduleList.get(j);
         				 if(module.moduletypeid==4){
         				 	haveFavor=true;	 
         				 }
         				 if(module.moduletypeid==3){
         				 	haveProduct=true;	 
         				 }
         				 if(module.moduletypeid==21){
         				 	haveMyAct=true;	 
         				 }
         				 if(module.moduletypeid==6){
         					 msgModule=module;
         				 }
         			 }
         		 }
       	 }
		}	 
        ShareDataLocal.getInstance(SplashActivity.this).setHaveFavor(haveFavor);
        ShareDataLocal.getInstance(SplashActivity.this).sethaveProduct(haveProduct);
        ShareDataLocal.getInstance(SplashActivity.this).sethaveMyAct(haveMyAct);
          //第一次安装成功，进入导航页
        if(ShareDataLocal.getInstance(SplashActivity.this).getFirstLogin()){
         Intent intent = new Intent(SplashActivity.this, FirstNavigationActivity.class);  
               intent.putParcelableArrayListExtra("moduleGroupList", moduleGroupList);
               intent.putExtra("appInfo", appInfo);
               intent.putExtra("msgModule", msgModule);
               if (getIntent().hasExtra("key_launch_module_tag")) {
 	             intent.putExtra("key_launch_module_tag", getIntent().getIntExtra("key_launch_module_tag", 0));
               } 
              startActivity(intent);
             ShareDataLocal.getInstance(SplashActivity.this).setFirstLogin(false);
             finish();
             SplashActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        }else{
        	
        	moduleGroupList=CheckUtil.addDefaultModule(moduleGroupList,this);	
        	
       	 Intent intent= null; 
       	 
       	 // mainstyle packs three decimal digits. For example 326 gives layout 3, color 2 and
       	 // module style 6.
       	 int layoutStyle = (appInfo.mainstyle / 100) % 10; // 样式集
       	 int colorStyle = (appInfo.mainstyle / 10) % 10; // 颜色集
       	 int moduleStyle = appInfo.mainstyle % 10; // 模块风格

       	ShareDataLocal.getInstance(SplashActivity.this).setAppInfoId(appInfo.id);
       	ShareDataLocal.getInstance(SplashActivity.this).setAppModuleStyle(moduleStyle);
       	ShareDataLocal.getInstance(SplashActivity.this).setColorStyle(colorStyle);
       	// 样式集固定为 2
       	ShareDataLocal.getInstance(SplashActivity.this).setLayoutStyle(2);
       	
       	moduleStyle=ShareDataLocal.getInstance(SplashActivity.this).getAppModuleStyle();
       	//样式存在可用性判断
       	if(moduleStyle != 2 && moduleStyle != 6){
       		moduleStyle = 5;
       		ShareDataLocal.getInstance(SplashActivity.this).setAppModuleStyle(moduleStyle);
       	}
       	
       	initModuleData(moduleStyle);
      	
       	switch (moduleStyle){
       	case 2:
       		intent= new Intent(SplashActivity.this, MetroMainActivity.class);  
       		break;
       	case 5:
       		intent= new Intent(SplashActivity.this, FlingTabMainActivity.class);  
       		break;
       	case 6:
       		intent= new Intent(SplashActivity.this, SlidingMenuMainActivity.class);  
       		break;
       	}

       	// Passed under the key moduleGroupList but carrying tabList, the groups split for the
       	// chosen style.
       	intent.putParcelableArrayListExtra("moduleGroupList", tabList);
       	intent.putParcelableArrayListExtra("tabMoreModuleGroupList", tabMoreModuleGroupList);
       	intent.putExtra("msgModule", msgModule);
              intent.putExtra("appInfo", appInfo);	
             
              intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
              intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              
               // A launch module tag on the starting intent is passed on, so the main screen can
               // open that module.
               if (getIntent().hasExtra("key_launch_module_tag")) {
 	             intent.putExtra("key_launch_module_tag", getIntent().getIntExtra("key_launch_module_tag", 0));
               } 
              startActivity(intent); 
       	
           finish();
           SplashActivity.this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
   	   }
      }
 /**
  * Splits moduleGroupList into tabs for the given module style. Style 5 with more than five groups
  * keeps four tabs and adds a "more" group at id 0, moving the rest to tabMoreModuleGroupList. For
  * example, seven groups give five tabs and three overflow groups. Any other style takes every
  * group as a tab.
  */
 private void initModuleData(int mStyle){
 	tabList.clear();
 	tabMoreModuleGroupList.clear();
 	switch (mStyle){
 	case 2:
 	case 6:
 		for(int i=0;i<moduleGroupList.size();i++){
 			tabList.add(moduleGroupList.get(i));
 		}
 		break;
 	case 5:
 		if(moduleGroupList.size()<=5){
 			for(int i=0;i<moduleGroupList.size();i++){
     			tabList.add(moduleGroupList.get(i));
     		}
 		}else{
 			for(int i=0;i<moduleGroupList.size();i++){
 				if(i<4){
 					tabList.add(moduleGroupList.get(i));
 				}else{
 					tabMoreModuleGroupList.add(moduleGroupList.get(i));
 				}
    		}
 			ModuleGroup groupMore=new ModuleGroup();
 			groupMore.id=0;
 			groupMore.groupname=res.getString(R.string.comment_more_info);
 			groupMore.iconUrl="icon_more.png";
 			tabList.add(groupMore);
 		}
 		break;
 	default:
 		for (int i = 0; i < moduleGroupList.size(); i++) {
 			tabList.add(moduleGroupList.get(i));
 		}
		break;
 		
 	}
 }
 
/**
 * Handles a link that arrives while this instance is running, before the framework's own handling.
 */
@Override
protected void onNewIntent(Intent intent) {
	checkWXReq(intent);
	super.onNewIntent(intent);
}

private void checkWXReq(Intent data){
	if(data!=null){
		Uri uri=data.getData();
		if(uri!=null){ 
			String scheme=uri.getScheme();
			String host=uri.getHost(); 
			if(scheme.equals("mveker") &&  host.equals("page")){
				//intent://page?apid=-1(应用ID，基本信息页是0)&type=1&mid=49&id=-1（本地model 存储 ID）
				uri.getQueryParameter("apid");
				uri.getQueryParameter("type");
				uri.getQueryParameter("mid");
				uri.getQueryParameter("id");
				
				CacheService.packageName = this.getApplicationInfo().packageName;
				entIdPackage = readAppInfoIdFromPackage();
				
				if(entIdPackage>-1){
					appkey=CommImageFetcher.Crc64Long("appinfo_"+entIdPackage);
					moduleGroupListKey=CommImageFetcher.Crc64Long("datakey_"+entIdPackage+"_module_group_list");
					loadSplashBg(entIdPackage);
					loginByGuest(entIdPackage);
				}else{
					
					appkey=CommImageFetcher.Crc64Long("appinfo_"+appId);
					moduleGroupListKey=CommImageFetcher.Crc64Long("datakey_"+appId+"_module_group_list");
					loadSplashBg(appId);
					loginByGuest(appId);
						
				}
			
			}
		}
	}	 				
}

/**
 * Asks the getWallIcons service for one image at screen size and caches the first returned entry
 * under the same "<entid>_splashbg" key that loadSplashBg reads. Errors are ignored.
 */
private void downLoadSplashBg(String uri,final long entid)
{
	ParamMap params = new ParamMap("imgW",Integer.valueOf(App.getMetrics(this).widthPixels)
					 ,"imgH",Integer.valueOf(App.getMetrics(this).heightPixels)
					 ,"ids",new String[] { uri }
					 ,"scan",Integer.valueOf(2));						 	
	CommAsyncTask task = new CommAsyncTask(this,"getWallIcons", new CommAsyncTask.TaskFinishedListener() {
		@Override
		public void onFinished(ParamMap param) {
			byte[][] datas = param.get("datas",byte[][].class);
			if (datas != null) {
				String keyStr ="";
					keyStr = entid+"_splashbg";
	      	long key= CommImageFetcher.Crc64Long(keyStr);
	    	if(CacheService.sImageCache!=null){
      		CacheService.sImageCache.put(key, datas[0],0);
      		CacheService.sImageCache.flush();
      	}
			}
			
		}

		@Override
		public void onError(String err) {
		
		}

	});		
	task.execute(params);
	
	
}


/**
 * Shows an error with a single confirm button. A null message falls back to the weak-network text.
 * Confirming or cancelling finishes the activity, so the user never sees a half-loaded splash.
 */
private void badWorkDialog(String errMsg){
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 if(errMsg!=null){
  	builder.setMessage(errMsg);
	 }
   else{
  	builder.setMessage(res.getString(R.string.netword_weak_try_again));
   }
   builder.setTitle(res.getString(R.string.prompt));
   builder.setPositiveButton(res.getString(R.string.Ensure), new DialogInterface.OnClickListener() {
       public void onClick(DialogInterface dialog, int which) {
           dialog.dismiss();
           SplashActivity.this.finish();
       }
   });
   AlertDialog showdialog=builder.create();
	 showdialog.show();
	 // Set after show(); cancelling by the back key also closes the activity.
	 showdialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
		public void onCancel(DialogInterface dialog) {
			dialog.dismiss();
			SplashActivity.this.finish();
		}
	});
}

/**
 * Sends the device token for this user and the stored app id. A nonzero result shows the server's
 * resultinfo as a toast, and transport errors pass silently.
 */
private void updateUserDevicetoken(long uteid,long userid) {	
    ParamMap params = new ParamMap();
    params.put("uteid", uteid); 
    params.put("userid", userid); 
    params.put("entid", ShareDataLocal.getInstance(this).getAppInfoId()); 
    
    params.put("devicetoken", App.getDeviceid(this,userid)); 

    new CommAsyncTask(this, "updateUserInfo", new CommAsyncTask.TaskFinishedListener() {
        @Override
        public void onFinished(final ParamMap param) {
            int result = param.getInt("result");
            if(result!=0)
           	Toast.makeText(SplashActivity.this, param.getString("resultinfo"), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String err) {
        }
    }).execute(params);
}
 
@Override
public String getTopBarTitle() {
	return null;
}

/**
 * Required by IWXAPIEventHandler. WeChat requests are not acted on here.
 */
@Override
public void onReq(BaseReq req) {
	
}

/**
 * Required by IWXAPIEventHandler. WeChat responses are ignored here.
 */
@Override
public void onResp(BaseResp resp) {
}

}
