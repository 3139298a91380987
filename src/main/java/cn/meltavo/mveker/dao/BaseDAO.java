/*
 * Loads a paged list of server beans for a screen, backed by byte entries in
 * CacheService.sDataCache under two long keys derived from the constructor's strings. loadDataList
 * either starts a LoadDataTask at once, or hands the cached list to the LoadDataTaskListener and
 * then refreshes the cache in the background through loadDataDoingBack; loadMoreDataList fetches
 * further pages. Subclasses supply the request through appendParam, getLoadDataListProcessorName
 * and getLoadDataListParam, and the item type through createEmptyBean. The foreground listener
 * parses a result into dataList, caches it and notifies the screen, while backListener only
 * rewrites the cache. The flags isRefresh, isCallback and isLoadDataFromNetwork, shared by both
 * paths, decide whether pages replace or extend the list and whether the screen is told.
 */
package cn.meltavo.mveker.dao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import cn.meltavo.mveker.R;
import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class BaseDAO {
	
	public Context context;
	/**
	 * Shared by the cache path and the foreground listener; pages from loadMoreDataList are
	 * appended to it unless isRefresh is set.
	 */
	public ArrayList<Parcelable> dataList;
	private LoadDataTaskListener loadDataTaskListener;
	private boolean isRefresh = false; // 是否刷新
	/**
	 * While true, foreground results reach loadDataTaskListener only if isCallback is set;
	 * loadDataDoingBack sets it and backListener clears it.
	 */
	public boolean isLoadDataFromNetwork = false;
	
	public int allSize = 0; // 总数量
    /**
     * Item count of the last parsed response; the foreground onError resets it to 0 when a screen
     * listener is attached.
     */
    public int count = 0;
    
    private ProgressDialog pd = null;
    /**
     * When true, setDialogMessage shows nothing.
     */
    private boolean isSplashLoad = false;
    private boolean isCallback = false;
    
    private boolean isloadDataDoingBack = false;
    
    /**
     * Long cache keys made from the constructor strings by CommImageFetcher.Crc64Long; a key of 0
     * makes the cache writes skip.
     */
    public long dataCacheKey;
    private long allSizeKey;
    
    private boolean isFirstLoad;
    
    public BaseDAO(Context con, String cacheKey, String cacheSizeKey, LoadDataTaskListener _loadDataTaskListener) {
    	context = con;
    	dataCacheKey = CommImageFetcher.Crc64Long(cacheKey);
    	allSizeKey = CommImageFetcher.Crc64Long(cacheSizeKey);
    	loadDataTaskListener = _loadDataTaskListener;
    	// Stays true until a first result, cached or fetched, has been handled or an error
    	// reported.
    	isFirstLoad = true;
    }
    
    /**
     * 获取的数据
     * @return
     */
    public ArrayList<Parcelable> getDataList() {
    	return dataList;
    }
    
    /**
     * 设置数据
     * @param list
     */
    public void setDataList(ArrayList<Parcelable> list) {
    	dataList = list;
    }
    
    /**
     * 初始化模块数据
     */
    public abstract void initModule(Module module);
    
    /**
     * 从本地缓存加载数据
     * @return
     */
    public ArrayList<Parcelable> loadCachedDataList() {
    	ArrayList<Parcelable> returnList = null;
    	// Returns null when there is no entry; loadDataList treats null and an empty list alike as
    	// a cache miss.
    	if (CacheService.sDataCache.isDataAvailable(dataCacheKey, 0)) {
   	    	byte[] contactsData = CacheService.sDataCache.get(dataCacheKey, 0);
   	    	if (contactsData != null) {
   	    		Parcel p = Parcel.obtain();
			    p.unmarshall(contactsData, 0, contactsData.length);
			    // unmarshall leaves the read position at the end of the data, so it is reset
			    // before reading.
			    p.setDataPosition(0);
			    // The subclass's class loader is passed so the bean classes written by writeList
			    // can be recreated.
			    returnList = (ArrayList<Parcelable>)p.readArrayList(this.getClass().getClassLoader());
			    p.recycle();
   	    	}
        }
    	return returnList;
    }
    
    /**
     * 获取总数量
     * @return
     */
    public int getCachedDataListTotalSize() {
    	// Stays 0 when no total has been cached.
    	int size = 0;
    	if (CacheService.sDataCache.isDataAvailable(allSizeKey, 0)) {
   	    	byte[] contactsData = CacheService.sDataCache.get(allSizeKey, 0);
   	    	if (contactsData != null) {
   	    		Parcel p = Parcel.obtain();
			    p.unmarshall(contactsData, 0, contactsData.length);
			    p.setDataPosition(0);
			    size = p.readInt();
			    p.recycle();
   	    	}
        }
    	return size;
    }
    
    /**
     * 缓存总数量
     * @param size
     */
    public void setCachedDataListTotalSize(int size) {
    	if (allSizeKey != 0 && CacheService.sDataCache != null) {
    		// The old entry is deleted and flushed before the new one is put, so an empty marshall
    		// result leaves no stale total behind.
    		CacheService.sDataCache.delete(allSizeKey);
    		CacheService.sDataCache.flush();
    		Parcel parcel = Parcel.obtain();
    		parcel.writeInt(size);
    		byte[] data = parcel.marshall();
    		if(data != null && data.length > 0){
    			CacheService.sDataCache.put(allSizeKey, data, 0);
    			CacheService.sDataCache.flush();
    		}
    		parcel.recycle();
    	}
    }
    
    /**
     * 从网络或本地加载数据
     * @param isLoadDataFromNetwork
     */
    public void loadDataList(boolean isLoadDataFromNetwork) {
    	this.isLoadDataFromNetwork =  isLoadDataFromNetwork;
    	ParamMap result = new ParamMap();
    	// 从缓存文件加载
    	allSize = getCachedDataListTotalSize();
    	if (isLoadDataFromNetwork) {
    		new LoadDataTask(context, null, listener).execute(result);
    	} else {
    		dataList = loadCachedDataList();
        	if (dataList != null && dataList.size() != 0) {
        		if (loadDataTaskListener != null) {
        			if (!isLoadDataFromNetwork)  {
        				loadDataTaskListener.onLoadDataFinished(result);
        				loadDataTaskListener.onLoadDataListFinished(dataList);
        			}
            	}
        		isFirstLoad = false;
        		// After the cached list is shown, a background fetch starts; backListener only
        		// rewrites the cache, so the screen keeps the cached list until a later load.
        		loadDataDoingBack(result);
            	if (pd != null) {
        	    	pd.dismiss();
        	    }
        	} else {
        		// On a cache miss the fetch uses the foreground listener; isLoadDataFromNetwork is
        		// false here, so its result is delivered to the screen.
        		new LoadDataTask(context, null, listener).execute(result);
        	}
    	}
    	
    }
    
    /**
     * 拖动更多时，加载数据
     */
    public void loadMoreDataList() {
    	// Starts with an empty map for appendParam to fill; the result goes through the foreground
    	// listener, which appends to dataList unless isRefresh is set.
    	new LoadDataTask(context, null, listener).execute(new ParamMap());
    }
    
    public void loadDataDoingBack(ParamMap result) {
    	// Marks the load as network-driven, so results through listener while it runs only call
    	// back when isCallback is set.
    	isLoadDataFromNetwork = true;
    	isloadDataDoingBack = true;
    	new LoadDataTask(context, null, backListener).execute(result);
    }
    
    class LoadDataTask extends CommAsyncTask {

		public LoadDataTask(Context context, String processorName,
				TaskFinishedListener finishedListener) {
			super(context, processorName, finishedListener);
		}

		@Override
		protected ParamMap doInBackground(ParamMap... params) {
			// Only the first map given to execute is used; appendParam adds to it, then the
			// processor name is set and getResult runs with the map from getLoadDataListParam.
			ParamMap result = params[0];
			appendParam(result);
			setProcessorName(getLoadDataListProcessorName());
		    return getResult(getLoadDataListParam());
		}
		
	}
	private CommAsyncTask.TaskFinishedListener listener = new CommAsyncTask.TaskFinishedListener() {
		
		@Override
		public void onFinished(ParamMap result) {
			// Each key is handled only if present, so a response without count leaves dataList and
			// its cache entry untouched.
			if(result.containsKey("updatetime")){
	    		long updatetime = result.getLong("updatetime");
                saveUpdatetime(updatetime);
	    	}
			if (result.containsKey("size")) {
				allSize = result.getInt("size");
				setCachedDataListTotalSize(allSize);
			}
	    	if (result.containsKey("count")) {
	    		count = result.getInt("count");
	    		if (count > 0) {
		    		if (dataList == null) {
		    			dataList = new ArrayList<Parcelable>();
		    		}
		    		// Without isRefresh each page is appended: two pages with count 20 give a list
		    		// of 40, and all 40 are then cached.
		    		if (isRefresh) {
		    			dataList.clear();
		    		} 
		        	byte[] datas = (byte[]) result.get("datas");				
		        	LEDataInputStream is = new LEDataInputStream(new ByteArrayInputStream(datas));
					try {
						// A leading int in datas is read and skipped; then exactly count beans are
						// read, each via createEmptyBean and loadFromServerData.
						is.readInt();
						for(int i = 0; i < count; i++){
							BaseBean bean = createEmptyBean();
							bean.loadFromServerData(is);
							dataList.add(bean);
						}
						// The whole accumulated list is cached, replacing the previous entry.
						if (dataList.size() > 0
	 	    					&& dataCacheKey != 0
	 	    					&& CacheService.sDataCache != null) {
	 	    				CacheService.sDataCache.delete(dataCacheKey);
	 	    		        CacheService.sDataCache.flush();
	 	    				Parcel parcel = Parcel.obtain();
	 	    				parcel.writeList(dataList);
	 	    				byte[] data = parcel.marshall();
	 	    				if(data != null && data.length > 0){
	 	    					CacheService.sDataCache.put(dataCacheKey, data, 0);
	 	    					CacheService.sDataCache.flush();
	 	    				}
	 	    				parcel.recycle();
	 	    			}
					} catch (IOException e) {
						// Beans parsed before the failure stay in dataList, and the cache is not
						// rewritten.
						if (context != null) {
							Toast.makeText(context, context.getResources().getString(R.string.error_parse_data), Toast.LENGTH_SHORT).show();
						}
						e.printStackTrace();
					}
	    		} else {
	    			// A count of 0 or less empties the list and drops the cached entry.
	    			if (dataList == null) {
		    			dataList = new ArrayList<Parcelable>();
		    		} else {
		    			dataList.clear();
		    		}
	    			if (dataCacheKey != 0
 	    					&& CacheService.sDataCache != null) {
 	    				CacheService.sDataCache.delete(dataCacheKey);
 	    		        CacheService.sDataCache.flush();
 	    			}
	    		}
	    	}
	    	
			if (loadDataTaskListener != null) {
				// Screen callbacks come in order: the raw result, then the list.
				if (!isLoadDataFromNetwork || isCallback) {
					loadDataTaskListener.onLoadDataFinished(result);
					loadDataTaskListener.onLoadDataListFinished(dataList);
				}
	    	}
			if(pd != null) {
				pd.dismiss();
			}
			isFirstLoad = false;
		}
		
		@Override
		public void onError(String err) {
			if (loadDataTaskListener != null) {
				count = 0;
				loadDataTaskListener.onError(err);
	    	}
			if(pd != null) {
				pd.dismiss();
			}
			isFirstLoad = false;
			// Null or blank messages are not toasted.
			if (context != null && err != null && err.trim().length() != 0) {
				Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private CommAsyncTask.TaskFinishedListener backListener = new CommAsyncTask.TaskFinishedListener() {
		
		@Override
		public void onFinished(ParamMap result) {
			// Flags are cleared first, so later foreground results reach the screen again.
			isloadDataDoingBack = false;
			isLoadDataFromNetwork = false;
			if(result.containsKey("updatetime")){
	    		long updatetime = result.getLong("updatetime");
                saveUpdatetime(updatetime);
	    	}
			if (result.containsKey("size")) {
				allSize = result.getInt("size");
				setCachedDataListTotalSize(allSize);
			}
	    	if (result.containsKey("count")) {
	    		count = result.getInt("count");
	    		if (count > 0) {
	    			// Pages are parsed into a separate list that only replaces the cached entry;
	    			// no screen callback is made.
	    			ArrayList<Parcelable> tmpDataList = new ArrayList<Parcelable>();
		        	byte[] datas = (byte[]) result.get("datas");				
		        	LEDataInputStream is = new LEDataInputStream(new ByteArrayInputStream(datas));
					try {
						is.readInt();
						for(int i = 0; i < count; i++){
							BaseBean bean = createEmptyBean();
							bean.loadFromServerData(is);
							tmpDataList.add(bean);
						}
						if (tmpDataList.size() > 0
	 	    					&& dataCacheKey != 0
	 	    					&& CacheService.sDataCache != null) {
	 	    				CacheService.sDataCache.delete(dataCacheKey);
	 	    		        CacheService.sDataCache.flush();
	 	    				Parcel parcel = Parcel.obtain();
	 	    				parcel.writeList(tmpDataList);
	 	    				byte[] data = parcel.marshall();
	 	    				if(data != null && data.length > 0){
	 	    					CacheService.sDataCache.put(dataCacheKey, data, 0);
	 	    					CacheService.sDataCache.flush();
	 	    				}
	 	    				parcel.recycle();
	 	    			}
					} catch (IOException e) {
						if (context != null) {
							Toast.makeText(context, context.getResources().getString(R.string.error_parse_data), Toast.LENGTH_SHORT).show();
						}
						e.printStackTrace();
					}
	    		} else {
	    			// As in the count > 0 path, the list on screen is left alone; only the cache is
	    			// emptied.
	    			dataList = new ArrayList<Parcelable>();
	    			if (dataCacheKey != 0
 	    					&& CacheService.sDataCache != null) {
 	    				CacheService.sDataCache.delete(dataCacheKey);
 	    		        CacheService.sDataCache.flush();
 	    			}
	    		}
	    	}
	    	
		}
		
		@Override
		public void onError(String err){
			// Errors only clear the flags; nothing is shown to the user.
			isloadDataDoingBack = false;
			isLoadDataFromNetwork = false;
		}
		
	};
	
	public void setDialogMessage(String msg) {
		if(!isSplashLoad) {
			if (pd == null) {
				// context must be an Activity; inside a BaseActivityGroup the dialog is attached
				// to the parent activity.
				if (((Activity) context).getParent() instanceof BaseActivityGroup) {
					pd = new ProgressDialog(((Activity) context).getParent());
				} else {
					pd = new ProgressDialog(context);
				}
	    }
	    // A null or empty message falls back to the default string resource.
	    if (msg == null || msg.length() == 0) {
	    	pd.setMessage(context.getResources().getString(R.string.submiting_please_wait));
	    } else {
	    	pd.setMessage(msg);
	    }
	    pd.show();
		}
	}
	
	/**
	 * 拼接参数
	 * @param result
	 */
	public abstract void appendParam(ParamMap result);
	
	/**
	 * 获取要加载列表的处理器
	 * @return
	 */
	public abstract String getLoadDataListProcessorName();
	
	/**
	 * 获取要获取列表的参数
	 * @return
	 */
	public abstract ParamMap getLoadDataListParam();
	
	/**
	 * 创建空的子类Bean
	 * @return
	 */
	public abstract BaseBean createEmptyBean();
	
	/**
	 * 保存更新时间
	 * @param updatetime
	 * @return
	 */
	public abstract boolean saveUpdatetime(long updatetime);
	
	
	public void setIsSplashLoad(boolean flag) {
		isSplashLoad = flag;
	}
	
	public boolean getIsRefresh() {
		return isRefresh;
	}
	
	public void setIsRefresh(boolean flag) {
		isRefresh = flag;
	}
	
	public void setIsCallback(boolean flag) {
		isCallback = flag;
	}
	
	public void setIsloadDataDoingBack(boolean flag) {
		isloadDataDoingBack = flag;
	}
	
	public boolean getIsloadDataDoingBack() {
		return isloadDataDoingBack;
	}
	
	public boolean isFirstLoad() {
		return isFirstLoad;
	}
	
	public void setIsFirstLoad(boolean flag) {
		isFirstLoad = flag;
	}
	
    /**
     * Detaching the listener and context stops later task results from reaching the screen or
     * showing toasts.
     */
    public void clear() {
    	if (dataList != null) {
    		dataList.clear();
    	}
    	loadDataTaskListener = null;
    	context = null;
    }
    
    /**
     * For one result, onLoadDataFinished is called before onLoadDataListFinished.
     */
    public interface LoadDataTaskListener {
    	void onLoadDataFinished(ParamMap result);
    	void onLoadDataListFinished(ArrayList<Parcelable> dataList);
    	void onError(String err);
    }
    
    public void setLoadDataTaskListener(LoadDataTaskListener _loadDataTaskListener) {
    	loadDataTaskListener = _loadDataTaskListener;
    }
}
