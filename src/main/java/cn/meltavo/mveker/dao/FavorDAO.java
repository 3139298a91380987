/*
 * Loads the favor list of one module and keeps a cached copy of that module so its update time
 * survives between instances. On construction, initModule reads a parcelled Module from
 * CacheService.sDataCache under the CRC64 of the key string. saveUpdatetime writes the module back
 * under the same key when a newer time arrives. Requests send only the app's entid and the id of
 * the constructor's module, held in moduleTmp. The field module holds the cached or fallback copy
 * that saveUpdatetime compares against.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;
import android.os.Parcel;

import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.Favor;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

public class FavorDAO extends BaseDAO {
	private long moduleCacheKey;
	private Module module;
	private Module moduleTmp;
	private Context mContext;
	
	public FavorDAO(Context context, Module module, String moduleCahcheKeyStr, LoadDataTaskListener loadDataTaskListener) {
		super(context, moduleCahcheKeyStr+module.moduletypeid, moduleCahcheKeyStr+"allsize", loadDataTaskListener);
		// This CRC64 is the key that initModule and saveUpdatetime both use in the data cache.
		moduleCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr);
		mContext = context;
		
		// moduleTmp must be set before initModule runs, because initModule may zero its
		// updatetime.
		if (module != null) {
			moduleTmp = module;
			initModule(module);
		}
	}

	@Override
	public BaseBean createEmptyBean() {
		return new Favor();
	}

	@Override
	public ParamMap getLoadDataListParam() {
		ParamMap pm = new ParamMap();
		pm.put("entid", ShareDataLocal.getInstance(context).getAppInfoId());
		pm.put("moduleid", moduleTmp.id);	
		return pm;
	}

	@Override
	public String getLoadDataListProcessorName() {
		return "getFavorListByEntModule";
	}

	@Override
	public void appendParam(ParamMap param) {
		
	}

	@Override
	public boolean saveUpdatetime(long updatetime) {
		boolean ret = false;
		// Only a strictly newer time is stored. With a stored 100, passing 100 returns false and
		// writes nothing, while passing 150 saves the module and returns true even if there is no
		// cache.
		if (this.module.updatetime < updatetime)
		{
			this.module.updatetime = updatetime;
			Parcel p = Parcel.obtain();
			p.writeParcelable(this.module, 0);
			
			byte[] cacheItemToSave = p.marshall();
			if (cacheItemToSave != null && cacheItemToSave.length > 0)
			{
				if (CacheService.sDataCache != null) {					
					CacheService.sDataCache.put(moduleCacheKey, cacheItemToSave, 0L);
					// The cache is flushed right after the put on every update.
					CacheService.sDataCache.flush();
				}
			}
			// The Parcel is recycled on this path whether or not any bytes reached the cache.
			p.recycle();
			ret = true;
		}
		
		return ret;
	}

	@Override
	public void initModule(Module md) {
		byte[] reloadByte = null;
		if (CacheService.sDataCache != null) {		
			reloadByte = CacheService.sDataCache.get(moduleCacheKey, 0L);
		}
		
		if (reloadByte != null)
		{
			Parcel p = Parcel.obtain();
			p.unmarshall(reloadByte, 0, reloadByte.length);
			p.setDataPosition(0);
			// The stored context's class loader resolves the parcelled Module class.
			this.module = p.readParcelable(mContext.getClassLoader());
			p.recycle();
		}
		
		// On a cache miss, the passed module becomes the cached one. Because the constructor
		// passes that same object as md, zeroing moduleTmp.updatetime also sets module.updatetime
		// to 0.
		if (this.module == null)
		{	
			this.module = md;
			moduleTmp.updatetime = 0;
		}
	}
	
}
