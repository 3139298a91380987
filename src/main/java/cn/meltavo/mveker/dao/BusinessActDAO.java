/*
 * Loads the business activity list for one module from the getActivityInfo processor, caching the
 * module metadata under the CRC64 of the key string and the list under the key string plus the
 * module type id. The server sends the list as binary "datas", which is read with
 * LEDataInputStream into BusinessAct items. loadProductList shows the cached list when there is
 * one and then always refreshes it through loadDataList(true). Each request sends the updatetime
 * held in moduleTmp; when the server's updatetime is not newer than the cached module, the list is
 * read back from the cache before new items are merged.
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
import cn.meltavo.mveker.vo.BusinessAct;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BusinessActDAO {
	private boolean isRefresh = false;//是否是刷新
	private boolean isLoadDataFromNetwork = false;//是否强制获取数据
	private boolean isCallback = false;//让回调只出发一次
	public  int allSize = 0;//总数
	/**
	 * Sent as the request's count and replaced by the count in each response.
	 */
	public  int count = 1;//每次获取的条数
	private ProgressDialog pd = null;
	private boolean isSplashLoad = false;//是否从欢迎启动
	/**
	 * module is the cached copy that saveUpdatetime compares against; moduleTmp is the caller's
	 * module, which supplies the id and updatetime for requests.
	 */
	private long moduleCacheKey;
	private long dataCacheKey;
	private Context mContext;
	private Module module;//模板信息
	private cn.meltavo.mveker.dao.BaseDAO.LoadDataTaskListener loadDataTaskListener;
	private boolean isFirstLoad;
	public ArrayList<Parcelable> dataList ;
	private Module moduleTmp;
	/**
	 * 
	 * @param context
	 * @param businessModuleInfo：模块信息
	 * @param moduleCahcheKeyStr:模块缓存key
	 * @param loadDataTaskListener
	 */
	public BusinessActDAO(Context context,Module businessModuleInfo, String moduleCahcheKeyStr,
			BaseDAO.LoadDataTaskListener loadDataTaskListener) {
		moduleCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr);
		// Adding the type id gives each module type its own list entry under the same module key.
		dataCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr+businessModuleInfo.moduletypeid);
		this.mContext = context;
		this.loadDataTaskListener = loadDataTaskListener;
		isFirstLoad = true;
		
		//初始化moduleTmp模块
		if(businessModuleInfo!=null){
			moduleTmp = businessModuleInfo;
			
			initModule(businessModuleInfo);
		}
	}

	//从缓存初始化模块信息
	public void initModule(Module moduleMd){
		// Prefers the cached Module. If none is cached, the given one is used and
		// moduleTmp.updatetime is zeroed. Called from the constructor, both references are the
		// same object, so updatetime 0 is sent and any positive server updatetime then gets saved.
		byte[] businessModuleInfoInfoByte = null;
		if(CacheService.sDataCache!=null){
			businessModuleInfoInfoByte =  CacheService.sDataCache.get(moduleCacheKey, 0);
		}
		if(businessModuleInfoInfoByte!=null){
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(businessModuleInfoInfoByte,0,businessModuleInfoInfoByte.length);
			parcel.setDataPosition(0);
			module=(Module) parcel.readParcelable(mContext.getClassLoader());
			parcel.recycle();
		}
		if(module==null){
			module = moduleMd;
			moduleTmp.updatetime = 0;
		}
	}
	public void appendParam(){
		
	}
	public ParamMap getLoadDataListParam(){
		ParamMap pm = new ParamMap();
		// The user id comes from the shared user info; the request updatetime comes from
		// moduleTmp, not from the cached module.
		pm.put("uteid", ShareDataLocal.getInstance(mContext).getUserInfo().uteid);
		pm.put("moduleid", moduleTmp.id);
		pm.put("count", count);
		pm.put("updatetime", moduleTmp.updatetime);
		return pm;
	}
	public boolean saveUpdatetime(long updatetime) {
		boolean updated = false;
		// Only a newer updatetime is stored, and the whole Module is written back to the cache;
		// returns true only in that case.
		if (module.updatetime < updatetime) {
			module.updatetime = updatetime;
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(module, 0);
			byte[] parcelDatas = parcel.marshall();
			if (parcelDatas != null && parcelDatas.length > 0) {
				if (CacheService.sDataCache != null) {
					CacheService.sDataCache.put(moduleCacheKey, parcelDatas, 0);
					CacheService.sDataCache.flush();
				}
			}
			parcel.recycle();
			updated = true;
		}
		return updated;
	}
	/**
	 * 从缓存中加载数据列表
	 * @return
	 */
	public ArrayList<Parcelable> loadCachedDataList(){
		ArrayList list = null;

		// Returns null when no list is cached.
		if (CacheService.sDataCache.isDataAvailable(dataCacheKey, 0))
		{
			byte[] contactsData = CacheService.sDataCache.get(dataCacheKey, 0);

			if (contactsData != null)
			{
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(contactsData, 0, contactsData.length);
				parcel.setDataPosition(0);
				list = parcel.readArrayList(getClass().getClassLoader());
				parcel.recycle();
			}
		}
		return list;
	}
	/**
	 * 是否正在重新刷新
	 */
	public boolean getIsRefresh(){
		return this.isRefresh;
	}
	/**
	 * 设置是否正在重新刷新
	 * @param flag
	 */
	public void setIsRefresh(boolean flag){
		this.isRefresh = flag;
	}
	/**
	 * 当前数据是否是第一次从网络获取
	 * @return
	 */
	public boolean getIsFirstLoad(){
		return this.isFirstLoad;
	}
	public void setIsFirstLoad(boolean flag){
		this.isFirstLoad = flag;
	}
	public ArrayList<Parcelable> getDataList() {
		return dataList;
	}
	public void setDataList(ArrayList<Parcelable> dataList) {
		this.dataList = dataList;
	}
	public void clear(){
		if(dataList!=null)
			dataList.clear();
		this.loadDataTaskListener = null;
		this.mContext = null;
	}
	public void setLoadDataTaskListener(BaseDAO.LoadDataTaskListener loadDataTaskListener){
		this.loadDataTaskListener = loadDataTaskListener;
	}
	/**
	 * 设置是否从网络获取数据
	 * @param isLoadDataFromNetwork
	 */
	public void loadProductList(boolean isLoadDataFromNetwork) {
		// A forced load goes straight to the network; an empty cache loads with flag false;
		// otherwise the cached list is delivered and a refresh with flag true follows.
		this.isLoadDataFromNetwork = isLoadDataFromNetwork;
		ParamMap result = new ParamMap();
		if(isLoadDataFromNetwork){
			//刷新强制响应服务器获取数据
			loadDataList(isLoadDataFromNetwork);
		}else{
			dataList = loadCachedDataList();
			if(dataList == null || dataList.size()==0){
				// 本地无数据响应服务器获取数据
				loadDataList(isLoadDataFromNetwork);
			}else{
				if(loadDataTaskListener!=null&&isLoadDataFromNetwork==false){
					loadDataTaskListener.onLoadDataFinished(result);
					loadDataTaskListener.onLoadDataListFinished(dataList);
				}
				if(pd!=null){
					pd.dismiss();
				}
				isFirstLoad = false;
				// 本地有数据后台加载数据
				loadDataList(true);
			}
		}
	}
	/**
	 * 加载产品列表数据
	 */
	public void loadDataList(final boolean flag){
		appendParam();
		new CommAsyncTask(mContext, "getActivityInfo", new CommAsyncTask.TaskFinishedListener(){

			@Override
			public void onFinished(ParamMap result) {
				// A false result means nothing newer arrived, so dataList is reset to the cached
				// list first.
				if(result.containsKey("updatetime")){
					long updatetime = result.getLong("updatetime");
					boolean tag = saveUpdatetime(updatetime);
					if(tag==false){
						//缓存数据
						dataList = loadCachedDataList();
					}
				}
				if (result.containsKey("size")) {
					allSize = result.getInt("size");
				}
				if (result.containsKey("count")) {
					count = result.getInt("count");
					if(count>0){
						if(dataList == null){
							dataList = new ArrayList<Parcelable>();
						}
						// Clears on refresh or on a flagged load, so a background refresh replaces
						// the list instead of appending to it.
						if(isRefresh||flag){
							dataList.clear();
						}
						byte[] datas = (byte[])result.get("datas");
						LEDataInputStream is = new LEDataInputStream(new ByteArrayInputStream(datas));
						try {
							// 跳过数据头部的整数
							is.readInt();
							// Reads exactly count records. An IOException shows a parse error
							// toast, leaves the items already added in dataList, and skips the
							// cache rewrite.
							for (int i = 0; i < count; i++) {
								BusinessAct b = new BusinessAct();
								b.loadFromServerData(is);
								dataList.add(b);
							}
							if(dataList.size()>0&&dataCacheKey!=0&&CacheService.sDataCache!=null){
								CacheService.sDataCache.delete(dataCacheKey);
			        			CacheService.sDataCache.flush();
			        			
								Parcel parcel = Parcel.obtain();
								parcel.writeList(dataList);
								byte[] bytes = parcel.marshall();
								if (bytes != null && bytes.length > 0)
								{
										CacheService.sDataCache.put(dataCacheKey, bytes, 0);
										CacheService.sDataCache.flush();
								}
								parcel.recycle();
							}
						} catch (IOException e) {
							Toast.makeText(mContext, mContext.getResources()
									.getString(R.string.error_parse_data), Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
						}
						
					}
				}
				// A flagged refresh reaches the listener only when isRefresh is set, so the
				// refresh after a cached display stays silent.
				if(loadDataTaskListener!=null&&(flag==false||isRefresh)){
					loadDataTaskListener.onLoadDataFinished(result);
					loadDataTaskListener.onLoadDataListFinished(dataList);
				}
				if(pd!=null)
					pd.dismiss();
				
				isFirstLoad = false;
			}

			@Override
			public void onError(String err) {
				// Only forwards the message; no toast is shown here.
				if(loadDataTaskListener!=null){					
					loadDataTaskListener.onError(err);
				}
			}
			
		}).execute(getLoadDataListParam());
	}
	/**
	 * 设置dialog显示信息
	 * @param msg 提示信息
	 */
	public void setDialogMessage(String msg){
		if (!isSplashLoad) {// 不是启动界面显示		
			if (pd == null) {
				// The dialog is always attached to the parent activity of the context.
				pd = new ProgressDialog(((Activity)mContext).getParent());
			}
			if(msg==null||msg.length()==0){
				pd.setMessage(mContext.getResources().getString(R.string.submiting_please_wait));
			}else{
				pd.setMessage(msg);
			}
			pd.show();
		}
	}
	/**
	 * 设置是否是启动界面加载
	 * @param flag
	 */
	public void setIsSplashLoad(boolean flag){
		this.isSplashLoad = flag;
	}
	/**
	 * 设置是否是回调类型，true：数据来源于服务器
	 * @param flag
	 */
	public void setIsCallback(boolean flag){
		this.isCallback = flag;
	}
}
