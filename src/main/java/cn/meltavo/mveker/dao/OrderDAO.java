/*
 * Loads the signed-in user's order list from the remote "getOrderListByUser2" processor and keeps
 * it in dataList. It also mirrors the list into the shared data cache as a Parcel-serialized
 * entry. The constructor fixes the cache key and context, and loadDataList runs an async request.
 * Its callback updates allSize and count, may reload the cached list, and appends the parsed
 * orders, skipping status 2. It then rewrites the cache, notifies the listener unless flag is set,
 * and dismisses any dialog opened by setDialogMessage. After clear() the instance must not load
 * again, because the request and dialog code need mContext.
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
import cn.meltavo.mveker.vo.Order;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class OrderDAO {

	/**
	 * When true, a reply with records empties dataList before appending, so the list is replaced
	 * rather than extended.
	 */
	private boolean isRefresh = false; // 是否刷新
	/**
	 * Copied from the reply's "size" field; count instead holds the "count" field, the number of
	 * records in the datas blob.
	 */
	public int allSize = 0;

	public int count = 0;

	private Context mContext;
	/**
	 * Gets results only from loadDataList calls with flag false; clear() sets it to null.
	 */
	private BaseDAO.LoadDataTaskListener loadDataTaskListener;

	/**
	 * Holds Order objects; stays null until a cache read or a reply with count above zero creates
	 * it.
	 */
	public ArrayList<Parcelable> dataList;

	/**
	 * Created lazily by setDialogMessage and dismissed by both success and error callbacks.
	 */
	private ProgressDialog pd = null;
	
	// cachekey
	private long dataCacheKey;
	
	// 标记是否为第一次加载
	private boolean isFirstLoad;
	
	/**
	 * When set, setDialogMessage returns at once, so no dialog is ever shown.
	 */
	private boolean isSplashLoad = false;

	/**
	 * Hook run before each request; empty here, since getLoadDataListParam builds the whole
	 * parameter map.
	 */
	public void appendParam() {

	}
	
	/**
	 * 组织数据请求的参数
	 * @return
	 */
	public ParamMap getLoadDataListParam() {
		ParamMap pm = new ParamMap();
		// The request carries only the current user's uteid, read from ShareDataLocal at execute
		// time.
		pm.put("uteid", ShareDataLocal.getInstance(mContext).getUserInfo().uteid);
		return pm;
	}
	
	/**
	 * Always returns false, so loadDataList treats every reply that has "updatetime" as not newer
	 * and reloads the cached list before parsing.
	 */
	public boolean saveUpdatetime(long updatetime){
		return false;
	}
	
	/**
	 * 加载本地缓存的数据
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Parcelable> loadCachedDataList() {
		// Returns null when the cache has no entry for dataCacheKey or returns null bytes;
		// otherwise returns the list that loadDataList wrote with writeList.
		ArrayList<Parcelable> linkHashMap = null;
		if (CacheService.sDataCache.isDataAvailable(dataCacheKey, 0)) {
			byte[] contactsData = CacheService.sDataCache.get(dataCacheKey, 0);
			if (contactsData != null) {
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(contactsData, 0, contactsData.length);
				// Rewinds to the start so that readArrayList reads the bytes just unmarshalled.
				parcel.setDataPosition(0);
				// Needs this class's loader so that the Order elements can be rebuilt.
				linkHashMap = parcel.readArrayList(getClass().getClassLoader());
				parcel.recycle();
			}
		}
		return linkHashMap;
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
	 * Empties the list in place, so any holder of the same list reference sees it empty, and drops
	 * the listener and context.
	 */
	public void clear() {
		if (dataList != null)
			dataList.clear();
		this.loadDataTaskListener = null;
		this.mContext = null;
	}
	
	/**
	 * Requires a context with user info in ShareDataLocal. isFirstLoad starts true and is cleared
	 * only by a successful reply.
	 */
	public OrderDAO(Context context, BaseDAO.LoadDataTaskListener loadDataTaskListener) {
		// The cache key depends on the app info id and the user, so each user of one app has their
		// own cached order list.
		this.dataCacheKey = CommImageFetcher.Crc64Long("datakey_" + ShareDataLocal.getInstance(context).getAppInfoId() + "_" + ShareDataLocal.getInstance(context).getUserInfo().uteid + "_user_order");
		this.mContext = context;
		this.loadDataTaskListener = loadDataTaskListener;
		isFirstLoad = true;
	}

	public void setLoadDataTaskListener(
			BaseDAO.LoadDataTaskListener loadDataTaskListener) {
		this.loadDataTaskListener = loadDataTaskListener;
	}

	/**
	 * With flag true the listener is not called, so the load runs silently; the dialog is still
	 * dismissed and isFirstLoad cleared.
	 */
	public void loadDataList(final boolean flag) {
		
		appendParam();
		new CommAsyncTask(mContext, "getOrderListByUser2",
				new CommAsyncTask.TaskFinishedListener() {
					@Override
					public void onFinished(ParamMap result) {
						
						if (result.containsKey("updatetime")) {
							long updatetime = result.getLong("updatetime");
							boolean tag = saveUpdatetime(updatetime);
							if(!tag) {
								// Because the cached list is reloaded first, new orders are
								// appended to it unless isRefresh is set. For example, 3 cached
								// orders plus a reply of 2 non-status-2 orders gives 5, and the
								// cache is rewritten with 5.
								dataList = loadCachedDataList();
							}
						}
						
						if (result.containsKey("size")) {
							allSize = result.getInt("size");
						}
						
						if (result.containsKey("count")) {
							
							count = result.getInt("count");

							// A count of zero or a missing count leaves dataList and the cache
							// untouched, and the listener still receives the previous list.
							if (count > 0) {

								if (dataList == null) {
									dataList = new ArrayList<Parcelable>();
								}

								if (isRefresh) {
									dataList.clear();
								}

								byte[] datas = (byte[]) result.get("datas");
								LEDataInputStream is = new LEDataInputStream(
										new ByteArrayInputStream(datas));

								try {

									// The leading int of the blob is read and discarded; count
									// records follow it.
									is.readInt();

									for (int i = 0; i < count; i++) {
										Order order = new Order();
										order.loadFromServerData(is);
										// Orders with status 2 are dropped, so dataList may grow
										// by fewer than count entries.
										if(order.status != 2){
											dataList.add(order);
										}
									}
									
									// The cache is rewritten only when the list is non-empty. The
									// old entry is deleted and flushed before the new one is
									// written.
									if (dataList.size() > 0 && dataCacheKey != 0
											&& CacheService.sDataCache != null) {
										CacheService.sDataCache
												.delete(dataCacheKey);
										CacheService.sDataCache.flush();
										 // flush "previous" data immediately  
										  
										Parcel parcel = Parcel.obtain();
										parcel.writeList(dataList);

										byte[] bytes = parcel.marshall();
										if (bytes != null && bytes.length > 0) {
											CacheService.sDataCache.put(
													dataCacheKey, bytes, 0);
											CacheService.sDataCache.flush();
										}
										
										parcel.recycle();
									}

								} catch (Exception e) {
									
									Toast.makeText(mContext, 
											mContext.getResources().getString(R.string.error_parse_data), 
											Toast.LENGTH_SHORT).show();
									
									e.printStackTrace();
								}
							}
						}
						
						if (loadDataTaskListener != null && !flag) {
							// The raw result goes to the listener first, then the list, which may
							// be null if nothing was ever loaded.
							loadDataTaskListener.onLoadDataFinished(result);
							loadDataTaskListener.onLoadDataListFinished(dataList);
						}
						
						if(pd != null)
							pd.dismiss();
						

						isFirstLoad = false;
					}

					// An error leaves dataList, count and isFirstLoad unchanged.
					@Override
					public void onError(String err) {
						
						if(loadDataTaskListener != null)
							loadDataTaskListener.onError(err);
						
						if(pd != null)
							pd.dismiss();
					}
				}).execute(getLoadDataListParam());
	}
	
	/**
	 * Reuses one dialog. mContext must be an Activity; when it has a parent Activity the dialog is
	 * attached to the parent. A null or empty message falls back to the string resource.
	 */
	public void setDialogMessage(String msg) { 
    	if(isSplashLoad)
    		return;
        
        if(pd == null) {
        	if(((Activity)mContext).getParent() != null) {
        		pd = new ProgressDialog(((Activity)mContext).getParent());
        	} else {
        		pd = new ProgressDialog(mContext);
        	}
        }
        
        if(msg != null && msg.length() != 0) {
        	pd.setMessage(msg);
        } else  {
        	pd.setMessage(mContext.getResources().getString(R.string.submiting_please_wait));
        }
        pd.show();
    } 
	
	public void setIsSplashLoad(boolean flag) {
		isSplashLoad = flag;
	}
}
