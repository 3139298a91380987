/*
 * Loads the products of one module from the "getProductByEntid" processor, using two cache
 * entries. One entry holds the Module with its last updatetime under moduleCacheKey, and the other
 * holds the product list under dataCacheKey. The constructor derives both keys and calls
 * initModule, which restores the cached Module or falls back to the one passed in. loadProductList
 * either requests straight from the network or first hands the cached list to the listener and
 * then starts a silent reload with flag true. In the reply callback, saveUpdatetime decides
 * whether the cached list is reloaded. Parsed products then extend or replace dataList, the list
 * cache is rewritten, and the listener is called when flag is false or isRefresh is set.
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
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ProductDAO {

	private boolean isRefresh = false; // 是否刷新
	/**
	 * Stores the last argument given to loadProductList; the loading flow itself works from the
	 * parameter.
	 */
	private boolean isLoadDataFromNetwork = false;
	
	private boolean isCallback = false;

	public int allSize = 0;
	
	/**
	 * Cache key of the serialized Module; dataCacheKey is a separate key for the product list.
	 */
	private long moduleCacheKey;

	public int count = 0;

	private Context mContext;
	private BaseDAO.LoadDataTaskListener loadDataTaskListener;

	public ArrayList<Parcelable> dataList;
	
	/**
	 * The copy whose updatetime saveUpdatetime compares and persists, restored from cache when
	 * possible.
	 */
	private cn.meltavo.mveker.vo.Module module;
	/**
	 * The Module given to the constructor; its id and updatetime are sent with each request.
	 */
	private cn.meltavo.mveker.vo.Module moduleTmp;
	
	// cachekey
	private long dataCacheKey;
	
	private ProgressDialog pd = null;
	
	// 标记是否为第一次加载
	private boolean isFirstLoad;
	
	private boolean isSplashLoad = false;

	/**
	 * Prefers the cached Module over md. Only when nothing was restored and module is still null
	 * does it use md and set moduleTmp.updatetime to 0, so the request then sends updatetime 0. A
	 * module already set by an earlier call is kept.
	 */
	public void initModule(cn.meltavo.mveker.vo.Module md){
		byte[] datas = null;
		
		if(CacheService.sDataCache != null) {
			datas = CacheService.sDataCache.get(moduleCacheKey, 0);
		}
		
		if (datas != null) {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(datas, 0, datas.length);
			parcel.setDataPosition(0);
			// The context's class loader is used to rebuild the Module.
			Object obj = parcel.readParcelable(mContext.getClassLoader());
			module = (cn.meltavo.mveker.vo.Module) obj;
			parcel.recycle();
		} 
		
		if(module == null) {
			module = md;
			moduleTmp.updatetime = 0;
		}
	}
	

	public void appendParam() {

	}
	
	/**
	 * 组织数据请求的参数
	 * @return
	 */
	public ParamMap getLoadDataListParam() {
		// Sends the app info id as entid, plus the module id and updatetime from moduleTmp.
		ParamMap pm = new ParamMap();
		pm.put("entid", ShareDataLocal.getInstance(mContext).getAppInfoId());
		pm.put("moduleid", moduleTmp.id);
		pm.put("updatetime", moduleTmp.updatetime);
		return pm;
	}
	
	/**
	 * 保存更新数据的时间戳，返回更新结果（更新成功：true，已经是最新版本：false）
	 * 如果时间错大于规定的时间戳，则应该更新数据，否则突出缓存数据。
	 * 至于缓存数据的过程，则应由{@link #loadDataList(boolean)}来完成，本方法只完成保存时间戳的功能。
	 * @param updatetime
	 * @return
	 */
	public boolean saveUpdatetime(long updatetime){
		boolean saved = false;
		if(module.updatetime < updatetime) {
			
			module.updatetime = updatetime;
			
			Parcel parcel = Parcel.obtain();
			parcel.writeParcelable(module, 0);

			byte[] parcelDatas = parcel.marshall();

			if (parcelDatas != null && parcelDatas.length > 0
					&& CacheService.sDataCache != null) {
				CacheService.sDataCache.put(moduleCacheKey, parcelDatas, 0);
				CacheService.sDataCache.flush();
			}
			
			parcel.recycle();
			saved = true;
		}
		return saved;
	}
	
	/**
	 * 加载本地缓存的数据
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Parcelable> loadCachedDataList() {
		ArrayList<Parcelable> linkHashMap = null;
		if (CacheService.sDataCache.isDataAvailable(dataCacheKey, 0)) {
			byte[] contactsData = CacheService.sDataCache.get(dataCacheKey, 0);
			if (contactsData != null) {
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(contactsData, 0, contactsData.length);
				// Rewinds after unmarshalling so that readArrayList starts at the first byte.
				parcel.setDataPosition(0);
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
	 * Empties the list in place and drops the listener and context; loading afterwards needs
	 * mContext again.
	 */
	public void clear() {
		if (dataList != null)
			dataList.clear();
		this.loadDataTaskListener = null;
		this.mContext = null;
	}
	
	/**
	 * 
	 * @param context					上下文
	 * @param module				业务对应的Module对象
	 * @param moduleCahcheKeyStr	Module数据cache的key
	 * @param loadDataTaskListener	监听器
	 */
	public ProductDAO(Context context, cn.meltavo.mveker.vo.Module module, 
			String moduleCahcheKeyStr,
			BaseDAO.LoadDataTaskListener loadDataTaskListener) {
		// Both keys come from the caller's string; the list key also appends module.moduletypeid,
		// so modules of different types share no list entry.
		this.moduleCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr);
		this.dataCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr + module.moduletypeid);
		
		this.mContext = context;
		this.loadDataTaskListener = loadDataTaskListener;
		isFirstLoad = true;
		
		// initModule runs only when a module is given, and moduleTmp is set before it because
		// initModule writes to moduleTmp.
		if(module != null) {
			moduleTmp = module;
			initModule(moduleTmp);
		}
	}

	public void setLoadDataTaskListener(
			BaseDAO.LoadDataTaskListener loadDataTaskListener) {
		this.loadDataTaskListener = loadDataTaskListener;
	}
	
	/**
	 * 加载数据列表。
	 * 1:如果isLoadDataFromNetwork == true,则从网络加载数据。
	 * 2:如果isLoadDataFromNetwork == false:
	 * 		如果缓存中有上一次加载的数据，则直接显示最近一次
	 * 加载的数据，但是同时从网络加载最新数据。
	 *		如果缓存中没有，则从网络直接加载数据。
	 *		
	 * @param isLoadDataFromNetwork
	 */
	public void loadProductList(boolean isLoadDataFromNetwork) {
		// On the cached path the listener gets an empty ParamMap as the result before the list.
		// The background reload that follows uses flag true, so its reply replaces the shown list.
		// That reply reaches the listener only when isRefresh is set.
		this.isLoadDataFromNetwork = isLoadDataFromNetwork;
		
		ParamMap result = new ParamMap();
		if(isLoadDataFromNetwork) {	// 从网络加载数据
			loadDataList(isLoadDataFromNetwork);
		} else {
			dataList = loadCachedDataList();
			if(dataList != null && dataList.size() != 0) {	// 如果缓存中有数据就可以直接显示数据
				if (loadDataTaskListener != null && !isLoadDataFromNetwork) {
					loadDataTaskListener.onLoadDataFinished(result);
					loadDataTaskListener.onLoadDataListFinished(dataList);
				}
				
				if(pd != null)
					pd.dismiss();
				
				// isFirstLoad is cleared as soon as cached data is shown, before the network reply
				// arrives.
				isFirstLoad = false;
				
				loadDataList(true);	// 从网络加载数据。
				
			} else { // 否则从网络加载
				loadDataList(isLoadDataFromNetwork);
			}
		}
	}
	
	/**
	 * flag true means the reply replaces dataList and stays silent unless isRefresh is set; flag
	 * false appends to it and always notifies.
	 */
	public void loadDataList(final boolean flag) {
		
		appendParam();
		new CommAsyncTask(mContext, "getProductByEntid",
				new CommAsyncTask.TaskFinishedListener() {
					@Override
					public void onFinished(ParamMap result) {
						if (result.containsKey("updatetime")) {
							
							long updatetime = result.getLong("updatetime");
							boolean tag = saveUpdatetime(updatetime);
							if(!tag) {
								// The list read from the cache when the server updatetime is not
								// newer; a reply with flag or isRefresh set still clears it before
								// parsing.
								dataList = ProductDAO.this.loadCachedDataList();
							}
						}
						
						if (result.containsKey("size")) {
							allSize = result.getInt("size");
						}
						
						if (result.containsKey("count")) {
							
							count = result.getInt("count");

							if (count > 0) {

								if (dataList == null) {
									dataList = new ArrayList<Parcelable>();
								}

								// Clearing on flag makes a background reload replace the list. For
								// example, with 10 cached products and a reply of count 4 under
								// flag true, the list and the cache end with 4 products.
								if (isRefresh || flag) {
									dataList.clear();
								}

								byte[] datas = (byte[]) result.get("datas");
								LEDataInputStream is = new LEDataInputStream(
										new ByteArrayInputStream(datas));

								try {

									// The leading int of the blob is discarded; count Product
									// records follow.
									is.readInt();

									for (int i = 0; i < count; i++) {
										Product product = new Product();
										product.loadFromServerData(is);
										dataList.add(product);
									}
									
									// The list entry is deleted and flushed before the new Parcel
									// bytes are stored, and only when the list is non-empty.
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

								} catch (IOException e) {
									
									Toast.makeText(mContext, 
											mContext.getResources().getString(R.string.error_parse_data), 
											Toast.LENGTH_SHORT).show();
									
									e.printStackTrace();
								}
								
							}
							
						}
						
						// Notifies on foreground loads, and on background loads only while
						// isRefresh is set.
						if(loadDataTaskListener != null 
								&& (!flag || isRefresh)) {	// 如果是刷新
							loadDataTaskListener.onLoadDataFinished(result);
							loadDataTaskListener.onLoadDataListFinished(dataList);
						}
						
						if(pd != null)
							pd.dismiss();

						isFirstLoad = false;
					}

					// An error leaves the progress dialog, dataList and isFirstLoad as they are.
					@Override
					public void onError(String err) {
						
						if(loadDataTaskListener != null )
							loadDataTaskListener.onError(err);

					}
				}).execute(getLoadDataListParam());
	}
	
	/**
	 * mContext must be an Activity; the dialog is always built on its parent Activity. A null or
	 * empty message uses the string resource.
	 */
	public void setDialogMessage(String msg) { 
    	if(isSplashLoad)
    		return;
        if(pd == null) {
        	pd = new ProgressDialog(((Activity)mContext).getParent());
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
	
	public void setIsCallback(boolean flag) {
		isCallback = flag;
	}
	
}
