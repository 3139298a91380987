/*
 * Loads one app card for a module and keeps it in the shared data cache, with a stored copy of the
 * module to track its update timestamp. The constructor derives two cache keys and restores the
 * cached module. loadAppCardList then either goes straight to the server or first hands any cached
 * list to the listener and refreshes in the background. Each server reply may persist a newer
 * module timestamp, is parsed into an AppCard, and is cached as a one-element list. The reply is
 * reported to the listener only on a foreground load or when isRefresh is set.
 */
package cn.meltavo.mveker.dao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import cn.meltavo.mveker.R;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.AppCard;
import cn.meltavo.mveker.vo.AppCardExtend;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AppCardDAO {
	
	private AppCard appCard;
	private boolean isRefresh = false;
	private boolean isLoadDataFromNetwork = false;
	private boolean isCallback = false;
	public int allSize = 0;
	private ProgressDialog pd = null;
	private boolean isSplashLoad = false;
	/**
	 * Both keys are CRC64 hashes of the caller's key string: this one with "_new" appended, the
	 * data key with "_" plus the module type id plus "_new".
	 */
	private long moduleCacheKey;
	private long dataCacheKey;
	private Context mContext;
	private BaseDAO.LoadDataTaskListener loadDataTaskListener;
	private boolean isFirstLoad;
	
	/**
	 * module holds the cached or default copy whose timestamp is compared and saved; moduleTmp is
	 * the caller's module, whose id and updatetime go into the request.
	 */
	private Module module;
	private Module moduleTmp;
	
	/**
	 * Holds at most one AppCard after a successful load, since each success clears the list before
	 * adding.
	 */
	public ArrayList<Parcelable> dataList;
	

	public AppCardDAO(Context context, Module module, String moduleCahcheKeyStr, BaseDAO.LoadDataTaskListener loadDataTaskListener){
		
		// The module type id makes the data key differ per module type even when the key string is
		// the same.
		this.moduleCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr + "_new");
		this.dataCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr + "_" + module.moduletypeid + "_new");
		mContext = context;
		this.loadDataTaskListener = loadDataTaskListener;
		this.isFirstLoad = true;
		
		if(module != null){
			
			moduleTmp = module;
			this.initModule(moduleTmp);
		}
		
		
	}
	
	//初始化module
	public void initModule(Module defaultModule){
		
		// Reads the parcel written by saveUpdatetime under the module key, if the cache service is
		// up.
		byte[] contactsData = null;
		if( CacheService.sDataCache != null ){
			contactsData = CacheService.sDataCache.get(moduleCacheKey, 0);
		}
		
		if( contactsData != null ){
			
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(contactsData, 0, contactsData.length);
			parcel.setDataPosition(0);
						
			module = (Module)parcel.readParcelable(mContext.getClassLoader());
			parcel.recycle();
		}
		
		// With no cached module, moduleTmp's updatetime is set to 0, so the next request sends 0
		// as its timestamp; from the constructor, module and moduleTmp are the same object.
		if(module == null ){
			module = defaultModule;
			moduleTmp.updatetime = 0L;			
		}
	}
	
	public void appendParam(){
		
	}
	
	public ParamMap getLoadDataListParam(){
		
		ParamMap pm = new ParamMap();
		pm.put("entid", ShareDataLocal.getInstance(mContext).getAppInfoId());
		pm.put("moduleid", moduleTmp.id);
		// Sends the timestamp the server compares against; it is 0 when no cached module was
		// found.
		pm.put("updatetime", moduleTmp.updatetime);
		
		return pm;
	}
	
	
	//检查时间戳，保存应用模块
	public boolean saveUpdatetime(long updatetime){
		
		// Example: cached module time 100 and server time 120 stores 120, rewrites the cached
		// module and returns true; a server time of 100 or less returns false and writes nothing.
		boolean updated = false;
		
		//此处应用模块的更新时间，和之前最新的更新时间不一致情况
		if( module.updatetime < updatetime ){//更新应用模块数据
			
			module.updatetime = updatetime;
			
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(module, 0);
			byte[] parcelDatas = parcel.marshall();			
			
			// The timestamp is still raised in memory and true returned even when the cache is
			// absent or marshalling gives no bytes.
			if(parcelDatas != null && parcelDatas.length > 0 && CacheService.sDataCache != null ){
				
				CacheService.sDataCache.put(moduleCacheKey, parcelDatas, 0);
				CacheService.sDataCache.flush();
			}
			
			parcel.recycle();
			
			//更新应用列表数据
			updated = true;	
		}
		
		return updated;
	}
	
	//加载缓存中的应用模块的数据列表
	public ArrayList<Parcelable> loadCachedDataList(){
		
		ArrayList<Parcelable> dataList = null;		
		
		// Returns null when the key holds no data, which loadAppCardList treats like an empty
		// list.
		if(CacheService.sDataCache.isDataAvailable(this.dataCacheKey, 0)){
			
			byte[] contactsData = CacheService.sDataCache.get(this.dataCacheKey, 0);		
			
			if(contactsData != null){	
				
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(contactsData, 0, contactsData.length);
				parcel.setDataPosition(0);
				dataList = parcel.readArrayList(getClass().getClassLoader());		
				
				parcel.recycle();
			}
		}
		
		return dataList;
	}

	public boolean getIsRefresh() {
		return isRefresh;
	}

	public void setIsRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}
	
	public boolean getIsFirstLoad() {
		return isFirstLoad;
	}

	public void setIsFirstLoad(boolean isFirstLoad) {
		this.isFirstLoad = isFirstLoad;
	}
	
	public ArrayList<Parcelable> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<Parcelable> dataList) {
		this.dataList = dataList;
	}
	
	/**
	 * After this the DAO has no context, so calls that use mContext, such as loadDataList or
	 * setDialogMessage, cannot work.
	 */
	public void clear(){
		if( dataList != null ){
			dataList.clear();
		}		
		this.loadDataTaskListener = null;
		mContext = null;
	}

	public void setLoadDataTaskListener(BaseDAO.LoadDataTaskListener loadDataTaskListener) {
		this.loadDataTaskListener = loadDataTaskListener;
	}	
	
	//加载应用数据列表
	public void loadAppCardList(boolean isLoadDataFromNetwork){
		
		this.isLoadDataFromNetwork = isLoadDataFromNetwork;		
		ParamMap result = new ParamMap();
		
		// A network load skips the cache; otherwise an empty cache falls through to a foreground
		// network load with flag false.
		if(isLoadDataFromNetwork)
		{
			loadDataList(isLoadDataFromNetwork);			
		}
		else
		{
			dataList = loadCachedDataList();	
			
			if(dataList == null || dataList.size() == 0){
				
				loadDataList(isLoadDataFromNetwork);
			}
			else
			{			
				// A cache hit reports an empty result map, because only the list came from the
				// cache.
				if( this.loadDataTaskListener != null && !isLoadDataFromNetwork){
					
					this.loadDataTaskListener.onLoadDataFinished(result);
					this.loadDataTaskListener.onLoadDataListFinished( dataList );
				}
				if(pd != null){
					pd.dismiss();
				}
				
				isFirstLoad = false;
				// The background refresh uses flag true, so its reply reaches the listener only if
				// isRefresh is set.
				loadDataList(true);
			}
		}		
	}
	
	/**
	 * 加载数据列表
	 */
	public void loadDataList(final boolean flag){
		
		// The request runs on CommAsyncTask, and the handlers below run when it finishes, touching
		// this DAO's fields.
		appendParam();
		
		new CommAsyncTask(mContext , "getCardInfoByModuleid",  new CommAsyncTask.TaskFinishedListener() {
			
			@Override
			public void onFinished(ParamMap result) {
				
				// When the server time is not newer, dataList is reloaded from the cache, but a
				// success result below still replaces its contents.
				if( result.containsKey("updatetime") == true){ //结果中包含了 updatetime
					
					long updatetime = result.getLong("updatetime");
					boolean tag = saveUpdatetime(updatetime);
					
					if( tag == false )
					{						
						dataList = loadCachedDataList();
					}
				}	
				
				
				if( result.containsKey("size") == true){
					allSize = result.getInt("size");
				}
				
				
				// Any nonzero result is treated as a failure and reported with a fixed no-contact
				// message, not the server text.
				int resultcode = result.getInt("result");					
				if( resultcode != 0 ){//有错						
					if(loadDataTaskListener != null && (!flag || isRefresh)){
						loadDataTaskListener.onError(mContext.getResources().getString(R.string.no_contact_information));
					}
					if(pd != null){
						pd.dismiss();
					}						
				}else{

					// The AppCard object is reused across replies; its fields are overwritten and
					// extensions are appended to its extendList.
					if( appCard == null ){
						appCard = new AppCard();
					}
					
					appCard.id = result.getLong("id");
					appCard.name = result.getString("name");
					appCard.entid = result.getLong("entid");
					appCard.address = result.getString("address");
					// Coordinates arrive as strings and are parsed to doubles here.
					appCard.longtitude = Double.parseDouble(result.getString("longtitude"));
					appCard.latitude = Double.parseDouble(result.getString("latitude"));
					appCard.iconURI = result.getString("iconURI");
					appCard.desc = result.getString("desc");
					appCard.contactorTel = result.getString("contactorTel");
					int extCount = result.getInt("extCount");
					
					if(extCount > 0 ){
						byte[] datas = (byte[]) result.get("extData");							
						LEDataInputStream dataInput = new LEDataInputStream( new ByteArrayInputStream(datas) );
						
						try {
							// Skips a leading int in the extension blob; extCount from the result
							// map decides how many entries are read.
							dataInput.readInt();
							for( int i =0;i < extCount; i++ )
							{
								AppCardExtend extend = new AppCardExtend();
								extend.loadFromServerData(dataInput);
								appCard.extendList.add( extend );
							}
						} catch (IOException e) {
							// On a read error, entries already parsed stay in extendList and
							// processing continues to caching and the callback.
							Toast.makeText(mContext, mContext.getResources().getString(R.string.error_parse_data), Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}		
					
					if( dataList == null ){
						dataList = new ArrayList<Parcelable>();
					}
					
					dataList.clear();
					dataList.add(appCard);
														
					//保存应用数据列表				
					if( dataList != null && dataList.size() > 0  ){			
						
						// The old entry is deleted and flushed before the new parcel is stored
						// under the same key.
						if( dataCacheKey != 0 && CacheService.sDataCache != null ){
							CacheService.sDataCache.delete(dataCacheKey);  //保存之前，先删除原有key
							CacheService.sDataCache.flush();
							
							Parcel parcel = Parcel.obtain();
							parcel.writeList(dataList);
							
							byte[] bytes = parcel.marshall();	
							
							if(bytes != null && bytes.length > 0 ){								
								CacheService.sDataCache.put(dataCacheKey, bytes, 0);
								CacheService.sDataCache.flush();	
							}
							parcel.recycle();						
						}					
					}	
					
					// Same gate as the error path: a foreground load (flag false) or an explicit
					// refresh is reported.
					if( loadDataTaskListener != null && (!flag || isRefresh) ){

						loadDataTaskListener.onLoadDataFinished(result);
						loadDataTaskListener.onLoadDataListFinished(dataList);							
					}
					
					if(pd != null){
						pd.dismiss();
					}		
					
					isFirstLoad = false;	
				}
			}
			
			@Override
			public void onError(String err) {
				
				// Transport errors go to the listener regardless of flag or isRefresh, and the
				// progress dialog is not dismissed here.
				if( loadDataTaskListener != null){
					loadDataTaskListener.onError(err);
				}				
			}
		}).execute(getLoadDataListParam());
	}
	

	
	//设置对话框 提示消息
	public void setDialogMessage(String msg){
		
		// No dialog is shown during a splash load; otherwise one dialog is created once and
		// reused, with a default message when msg is empty.
		if( isSplashLoad == false ){
			
			if(pd == null){
				// mContext must be an Activity, and the dialog is attached to its parent activity.
				pd = new ProgressDialog(((Activity)mContext).getParent());
			}	
			
			if(msg == null || msg.length() == 0){
				pd.setMessage(mContext.getResources().getString(R.string.submiting_please_wait));
			}else{
				pd.setMessage(msg);
			}
			
			pd.show();
		}
	}

	/**
	 * Set this before setDialogMessage to suppress the progress dialog.
	 */
	public void setIsSplashLoad(boolean isSplashLoad) {
		this.isSplashLoad = isSplashLoad;
	}	
	
	public void setIsCallback(boolean isCallback) {
		this.isCallback = isCallback;
	}
}
