/*
 * Abstract base for list screens that keeps a list of server beans in a disk cache and refreshes
 * it through CommAsyncTask. Cache entries are marshalled Parcels stored under CRC64 keys: one key
 * for the list and one for the total size. loadDataList serves the cached list to the
 * LoadDataTaskListener when there is one and then refreshes it in the background through
 * backListener, which only rewrites the cache. With no cached list, or when a network load is
 * forced, a foreground task runs through listener, which merges the result into dataList and
 * notifies the UI. Subclasses supply the processor name, request map, bean factory and updatetime
 * storage. The shared flags isRefresh, isLoadMore, isLoadDataFromNetwork and isCallback decide how
 * the listeners merge results, so callers set them before loading.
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
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class BaseMapDAO {

	public  boolean isLoadMore = false;//是否是加载更多
	private boolean isRefresh = false;//是否是刷新
	public  boolean isLoadDataFromNetwork = false;//是否强制获取数据
	public  int allSize = 0;//总数
	public  int count = 0;//每次获取的条数
	private ProgressDialog pd = null;
	private boolean isSplashLoad = false;//是否从欢迎启动
	private boolean isCallback = false;//让回调只出发一次
	private boolean isloadDataDoingBack = false;//数据是否正在后台加载
	/**
	 * Shared by both listeners: the foreground listener appends to it or clears it in place, while
	 * the background one only swaps in a new empty list when the server reports no items.
	 */
	public ArrayList<Parcelable> dataList ;
	/**
	 * CRC64 of the caller's cache name; the listeners skip cache writes when it is 0.
	 */
	public long dataCacheKey;
	private long allSizeKey;
	public Context context;
	private LoadDataTaskListener loadDataTaskListener;
	private boolean isFirstLoad;
	/**
	 * 
	 * @param context
	 * @param dataCacheKey 数据缓存名字
	 * @param allSizeKey 总数缓存名字
	 * @param loadDataTaskListener
	 */
	public BaseMapDAO(Context context,String dataCacheKey,String allSizeKey,LoadDataTaskListener loadDataTaskListener){
		this.context = context;
		// Both names are hashed into the long keys that CacheService uses, so equal names share
		// one entry.
		this.dataCacheKey = CommImageFetcher.Crc64Long(dataCacheKey);
		this.allSizeKey = CommImageFetcher.Crc64Long(allSizeKey);
		this.loadDataTaskListener = loadDataTaskListener;
		isFirstLoad = true;
	}
	
	public ArrayList<Parcelable> getDataList() {
		return dataList;
	}

	public void setDataList(ArrayList<Parcelable> dataList) {
		this.dataList = dataList;
	}

	/**
	 * 从缓存中加载数据列表
	 * @return
	 */
	public ArrayList<Parcelable> loadCachedDataList(){

		ArrayList list = null;

		// Returns null when nothing is cached; the list is read with the class loader of the
		// concrete subclass, so its bean classes can be resolved.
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
	 * Gives 0 when no size has been cached.
	 */
	public int getCachedDataListTotalSize(){
		int totalSize = 0;
		
		if (CacheService.sDataCache.isDataAvailable(allSizeKey, 0))
		{
			byte[] contactsData = CacheService.sDataCache.get(allSizeKey, 0);

			if (contactsData != null)
			{
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(contactsData, 0, contactsData.length);
				parcel.setDataPosition(0);
				totalSize = parcel.readInt();
				parcel.recycle();
			}
		}
		
		return totalSize;
	}
	
	public void setCachedDataListTotalSize(int size)
	{
		// The old entry is deleted and flushed before the put, so if marshalling yields no bytes
		// the size entry is simply gone.
		if (allSizeKey != 0 && CacheService.sDataCache != null) {
			CacheService.sDataCache.delete(allSizeKey);
			CacheService.sDataCache.flush();

			Parcel parcel = Parcel.obtain();
			parcel.writeInt(size);
			byte[] bytes = parcel.marshall();

			if (bytes != null && bytes.length > 0) {
				CacheService.sDataCache.put(allSizeKey, bytes, 0);
				CacheService.sDataCache.flush();
			}
			parcel.recycle();
		}
		return;
	}
	/**
	 * 加载产品列表数据
	 * @param isLoadDataFromNetwork 是否强制获取数据
	 */
	public void loadDataList(boolean isLoadDataFromNetwork){
		// Picks one of three paths: a forced load with a live context starts a foreground task; an
		// empty cache also starts one; otherwise the cached list goes straight to the listener and
		// a background refresh follows.
		this.isLoadDataFromNetwork = isLoadDataFromNetwork;
		ParamMap result = new ParamMap();
		allSize = getCachedDataListTotalSize();
		// With a null context a forced load falls through to the cache path.
		if(isLoadDataFromNetwork&&context!=null){
			// 刷新或通知响应刷新强制响应服务器获取数据
			new LoadDataTask(context, null, listener).execute(result);
		}else{
			dataList = loadCachedDataList();
			if(dataList == null || dataList.size()==0){
				// 本地无数据响应服务器获取数据
				new LoadDataTask(context, null, listener).execute(result);
			}else{
				// The flag check only fails here when the load was forced but the context was
				// null; in that case the cached list is not delivered.
				if(loadDataTaskListener!=null&&isLoadDataFromNetwork==false){
					loadDataTaskListener.onLoadDataFinished(result);
					loadDataTaskListener.onLoadDataListFinished(dataList);
				}
				// Showing cached data counts as the first load, so isFirstLoad is cleared before
				// the background task starts.
				isFirstLoad = false;
				// 本地有数据后台加载数据
				loadDataDoingBack(result);
				if(pd!=null){
					pd.dismiss();
				}
			}
		}
	}
	/**
	 * 加载更多
	 */
	public void loadMoreDataList(){
		// Passes an empty map and uses the foreground listener; appending rather than replacing
		// depends on isRefresh being false at the time.
		new LoadDataTask(context, null, listener).execute(new ParamMap());
	}
	/**
	 * Adds the items of an answer to list. The server may send them either as a Vector or as a
	 * ParamMap array, so both forms are handled.
	 */
	@SuppressWarnings("unchecked")
	private void addBeans(Object dataObj, List list){
		// A Vector is read as ParamMap items; anything else is cast to ParamMap[], and null adds
		// nothing.
		if(dataObj != null && dataObj instanceof Vector){
			
			Vector<ParamMap> vTmp = (Vector<ParamMap>) dataObj;
			
			for(ParamMap paramMap :  vTmp){
				BaseBean b = createEmptyBean();
				b.loadFromServerMapData(paramMap);
				list.add(b);
			}
		}else{
			ParamMap[] dataPm = (ParamMap[]) dataObj;
			if(dataPm != null){
				for (int i = 0; i <dataPm.length; i++) {
					ParamMap param = dataPm[i];
					BaseBean b = createEmptyBean();
					b.loadFromServerMapData(param);
					list.add(b);
				}
			}
		}
	}
	/**
	 * 加载实时数据
	 * @param result
	 */
	public void loadDataDoingBack(ParamMap result){
		// Marks the load as forced and background; backListener resets both flags when it finishes
		// or fails.
		isLoadDataFromNetwork = true;//强制不用缓存时间
		isloadDataDoingBack = true;//数据正在后台加载
		new LoadDataTask(context, null, backListener).execute(result);
	}
	class LoadDataTask extends CommAsyncTask{
		public LoadDataTask(Context context, String processorName,
				TaskFinishedListener listener) {
			super(context, processorName, listener);
		}
		@Override
		protected ParamMap doInBackground(ParamMap... params) {
			// appendParam receives the map given to execute, and the processor name must be set
			// before getResult sends the map built by getLoadDataListParam.
			ParamMap result = params[0];
			appendParam(result);
			setProcessorName(getLoadDataListProcessorName());
			return getResult(getLoadDataListParam());
		}

	}
	/**
	 * 设置dialog显示信息
	 * @param msg 提示信息
	 */
	public void setDialogMessage(String msg){
		if (!isSplashLoad) {// 不是启动界面显示
			if (pd == null) {
				// Inside a BaseActivityGroup the dialog is attached to the parent activity; the
				// context must be an Activity for the cast to work.
				if(((Activity)context).getParent() instanceof BaseActivityGroup){
					pd = new ProgressDialog(((Activity)context).getParent());
				}else{
					pd = new ProgressDialog(context);
				}
			}
			// A null or empty message falls back to the string resource.
			if(msg==null||msg.length()==0){
				pd.setMessage(context.getResources().getString(R.string.submiting_please_wait));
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
	 * 设置是否是回调类型，true：数据来源于服务器
	 * @param flag
	 */
	public void setIsCallback(boolean flag){
		this.isCallback = flag;
	}
	/**
	 * 设置数据是否正在后台加载
	 * @param flag
	 */
	public void setIsloadDataDoingBack(boolean flag){
		this.isloadDataDoingBack = flag;
	}
	/**
	 * 数据是否正在后台加载
	 */
	public boolean getIsloadDataDoingBack(){
		return this.isloadDataDoingBack;
	}
	/**
	 * 当前数据是否是第一次从网络获取
	 * @return
	 */
	public boolean isFirstLoad(){
		return this.isFirstLoad;
	}
	public void setIsFirstLoad(boolean flag){
		this.isFirstLoad = flag;
	}
	/**
	 * Afterwards callbacks are no longer forwarded, error toasts are skipped, and loadDataList can
	 * only take the cache path.
	 */
	public void clear(){
		if(dataList!=null)
			dataList.clear();
		this.loadDataTaskListener = null;
		this.context = null;
	}
	public void setLoadDataTaskListener(LoadDataTaskListener loadDataTaskListener){
		this.loadDataTaskListener = loadDataTaskListener;
	}
	/**
	 * 数据下载结束后，对数据进行处理，便于前台显示到界面上
	 * @param map：模板数据+加载数据列表
	 * @param dataList：加载数据列表
	 */
	public interface LoadDataTaskListener{
		/**
		 * Receives the full server result, or an empty map when the data came from the cache.
		 */
		public void onLoadDataFinished(ParamMap map);
		public void onLoadDataListFinished(ArrayList<Parcelable> dataList);
		public void onError(String err);
	}
	/**
	 * listener
	 */
	private CommAsyncTask.TaskFinishedListener listener = new CommAsyncTask.TaskFinishedListener(){
		@Override
		public void onFinished(ParamMap result){
			// Order of steps: store the newer updatetime, cache the total size, then merge the
			// items by count.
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
				// Items are appended unless isRefresh is set, and the whole list is cached again;
				// for example, 20 cached items plus a load-more returning 10 leaves 30 in the list
				// and in the cache.
				if(count>0){
					if(dataList == null){
						dataList = new ArrayList<Parcelable>();
					}
					if(isRefresh){
						dataList.clear();
					}
					addBeans(result.get("datas"), dataList);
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
					
				}else{
					// When the server returns no items the list is cleared unless isLoadMore is
					// set, but the cached list entry is deleted in either case.
					if(dataList==null){
						dataList = new ArrayList<Parcelable>();
					}else if(isLoadMore == false){
						// 加载更多返回0对dataList无影响
						dataList.clear();
					}
					if(dataCacheKey!=0&&CacheService.sDataCache!=null){
						CacheService.sDataCache.delete(dataCacheKey);
	        			CacheService.sDataCache.flush();
					}
				}
			}

			// A forced load reaches the UI only when isCallback is set; cache-path loads always
			// do.
			if(loadDataTaskListener!=null&&(isLoadDataFromNetwork == false||isCallback)){
				loadDataTaskListener.onLoadDataFinished(result);
				loadDataTaskListener.onLoadDataListFinished(dataList);
			}
			if(pd!=null)
				pd.dismiss();
			
			isFirstLoad = false;
		}
		@Override
		public void onError(String err) {
			if(loadDataTaskListener!=null){
				// count is reset only when a listener is attached.
				count = 0;
				loadDataTaskListener.onError(err);
			}
			if(pd!=null)
				pd.dismiss();
			
			isFirstLoad = false;
			// A toast is shown only for a non-blank message while the context is still set.
			if(context!=null&&err!=null&&err.trim().length()!=0){
				//错误提示
				Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	/**
	 * 后台加载数据实时性更新
	 * 当前页面不刷新，退出时，可以直接从缓存中加载，当然也有可能用户直接关闭程序
	 * 此listener主要更新数据缓存
	 */
	private CommAsyncTask.TaskFinishedListener backListener = new CommAsyncTask.TaskFinishedListener(){
		@Override
		public void onFinished(ParamMap result){
			// Resetting the flags first means a later loadDataList is no longer treated as forced.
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
				if(count>0){
					// New items go into a separate list and into the cache only, so the screen
					// keeps the cached version until the next load reads it.
					ArrayList tmpDataList = new ArrayList();
					addBeans(result.get("datas"), tmpDataList);
					if(tmpDataList.size()>0&&dataCacheKey!=0&&CacheService.sDataCache!=null){
						CacheService.sDataCache.delete(dataCacheKey);
	        			CacheService.sDataCache.flush();
	        			
						Parcel parcel = Parcel.obtain();
						parcel.writeList(tmpDataList);
						byte[] bytes = parcel.marshall();
						if (bytes != null && bytes.length > 0)
						{
								CacheService.sDataCache.put(dataCacheKey, bytes, 0);
								CacheService.sDataCache.flush();
						}
						parcel.recycle();
					}
					
				}else{
					// Replaces the list instead of clearing it, so the list object already handed
					// to the listener is left untouched.
					if(dataList==null){
						dataList = new ArrayList<Parcelable>();
					}else if(isLoadMore == false){
						// 加载更多返回0对dataList无影响
						dataList = new ArrayList<Parcelable>();
					}
					if(dataCacheKey!=0&&CacheService.sDataCache!=null){
						CacheService.sDataCache.delete(dataCacheKey);
	        			CacheService.sDataCache.flush();
					}
				}
			}
			
		}
		@Override
		public void onError(String err) {
			// A failed background refresh only resets the flags; no callback or toast follows.
			isloadDataDoingBack = false;
			isLoadDataFromNetwork = false;
		}
		
	};
	/**
	 * 获取加载数据列表业务方法名
	 * @return
	 */
	public abstract  String getLoadDataListProcessorName();
	/**
	 * 获取加载数据列表参数
	 * @return
	 */
	public abstract ParamMap getLoadDataListParam();
	/**
	 * Called on the worker thread with the map passed to execute.
	 */
	public abstract void appendParam(ParamMap param);
	/**
	 * Called once for each item in the server answer.
	 */
	public abstract BaseBean createEmptyBean();
	/**
	 * Called by both listeners whenever the result carries updatetime; the return value is ignored
	 * here.
	 */
	public abstract boolean saveUpdatetime(long updatetime);
	
	/**
	 * 初始化模块
	 * @param module
	 */
	public abstract void initModule(cn.meltavo.mveker.vo.Module module);
	
}
