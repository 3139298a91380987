/*
 * Loads magazine entries of one module in pages and sends the module's update time with each
 * request. Through initModule, the constructor restores a parcelled Module from
 * CacheService.sDataCache, keyed by the CRC64 of the key string, and saveUpdatetime stores a newer
 * update time back under that key. Each request carries the constructor module's id and
 * updatetime, a startid cursor, a limit of 30 by default and operflag 1. The cursor is reset to 0
 * unless a load-more runs with neither a background load nor a refresh active.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;
import android.os.Parcel;

import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.Magazine;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

public class MagazineDAO extends BaseMapDAO {
	private long startid = 0;
	private boolean isLoadMore = false;
	private int limit = 30;
	private long moduleCacheKey;	
	private Module module;
	private Module moduleTmp;
	
	public MagazineDAO(Context context, Module module, String moduleCahcheKeyStr, LoadDataTaskListener loadDataTaskListener) {
		super(context, moduleCahcheKeyStr+module.moduletypeid, moduleCahcheKeyStr+"allsize", loadDataTaskListener);
		moduleCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr);
		
		if (module != null) {
			moduleTmp = module;
			// initModule needs moduleTmp to be set first, because it may zero
			// moduleTmp.updatetime.
			initModule(module);
		}
	}
	@Override
	public void initModule(Module md) {
		byte[] reloadByte = null;
		if (CacheService.sDataCache != null) {
			reloadByte = CacheService.sDataCache.get(moduleCacheKey, 0L);
		}
		
		if (reloadByte != null)
		{
			// The cached bytes are unmarshalled into a fresh Parcel and read from position 0. A
			// cache miss skips this and leaves module as it was.
			Parcel p = Parcel.obtain();
			p.unmarshall(reloadByte, 0, reloadByte.length);
			p.setDataPosition(0);
			this.module = p.readParcelable(context.getClassLoader());
			p.recycle();
		}
		
		// On a cache miss, the passed module is used and the constructor's module gets updatetime
		// 0, so the next request sends updatetime 0.
		if (this.module == null)
		{	
			this.module = md;
			moduleTmp.updatetime = 0;
		}
	}
	@Override
	public BaseBean createEmptyBean() {
		return new Magazine();
	}

	@Override
	public ParamMap getLoadDataListParam() {
		// For example, after a refresh startid is 0, even if setStartid(30) and
		// setIsLoadMore(true) were called.
		if(!getIsLoadMore()) 
			this.startid = 0;
		if(getIsloadDataDoingBack()) 
			this.startid = 0;
		if(getIsRefresh()) 
			this.startid = 0;
		
		ParamMap pm = new ParamMap();
		pm.put("moduleid", moduleTmp.id);
		pm.put("startid", startid);
		pm.put("limit", limit);
		pm.put("operflag", 1);
		// The update time is read from moduleTmp, the constructor's module, not from the cached
		// module that saveUpdatetime updates.
		pm.put("updatetime", moduleTmp.updatetime);
		return pm;
	}
	
	public int getAllSize() {
		return allSize;
	}
	
	public void setStartid(long startid) {
		this.startid = startid;
	}
	public long getStartid() {
		return this.startid;
	}
	
	public void setIsLoadMore(boolean flag) {
		this.isLoadMore = flag;
	}
	public boolean getIsLoadMore() {
		return this.isLoadMore;
	}

	@Override
	public String getLoadDataListProcessorName() {
		return "getInformationByModuleidPaginationNew";
	}

	@Override
	public void appendParam(ParamMap param) {
	}
	
	@Override
	public boolean saveUpdatetime(long updatetime) {
		boolean ret = false;
		// Only strictly newer times are stored: a stored 200 with an argument of 200 returns false
		// and writes nothing.
		if (this.module.updatetime < updatetime) {
			this.module.updatetime = updatetime;
			Parcel p = Parcel.obtain();
			p.writeParcelable(this.module, 0);
			
			byte[] cacheItemToSave = p.marshall();
			if (cacheItemToSave != null && cacheItemToSave.length > 0)
			{
				if (CacheService.sDataCache != null) {					
					// The put uses the same key and 0L argument as the get in initModule, so a
					// later instance reads this copy back.
					CacheService.sDataCache.put(moduleCacheKey, cacheItemToSave, 0L);
					CacheService.sDataCache.flush();
				}
			}
			p.recycle();
			ret = true;
		}
		
		return ret;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public int getLimit() {
		return this.limit;
	}
}
