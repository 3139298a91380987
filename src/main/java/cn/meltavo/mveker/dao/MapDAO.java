/*
 * Loads the MenDian list of one module, optionally with a current position. initModule restores a
 * parcelled Module from CacheService.sDataCache under the CRC64 of the key string, and
 * saveUpdatetime writes it back when a newer update time arrives. getLoadDataListParam sends the
 * constructor module's id and updatetime together with the app's entid. It adds coordinates only
 * after setGp has supplied a point. No startid or limit is sent.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;
import android.os.Parcel;

import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.MenDian;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import com.baidu.mapapi.GeoPoint;

public class MapDAO extends BaseDAO {
	private long moduleCacheKey;
	private Module module;
	private Module moduleTmp;
	
	private GeoPoint curGp;
	
	
	public MapDAO(Context context, Module module, String moduleCahcheKeyStr, LoadDataTaskListener loadDataTaskListener) {
		super(context, moduleCahcheKeyStr+module.moduletypeid, moduleCahcheKeyStr+"allsize", loadDataTaskListener);
		moduleCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr);
		
		if (module != null) {
			moduleTmp = module;
			// initModule runs only after moduleTmp is set, because its cache-miss branch zeroes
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
			Parcel p = Parcel.obtain();
			p.unmarshall(reloadByte, 0, reloadByte.length);
			p.setDataPosition(0);
			this.module = p.readParcelable(context.getClassLoader());
			p.recycle();
		}
		
		if (this.module == null)
		{	
			this.module = md;
			// The constructor passes its own module as md, so on a miss both fields refer to one
			// object with updatetime 0.
			moduleTmp.updatetime = 0;
		}
	}

	@Override
	public BaseBean createEmptyBean() {
		return new MenDian();
	}

	@Override
	public ParamMap getLoadDataListParam() {
		ParamMap pm = new ParamMap();
		pm.put("moduleid", moduleTmp.id);
		pm.put("entid", ShareDataLocal.getInstance(context).getAppInfoId());
		// After a cache miss this is 0, because initModule zeroed it.
		pm.put("updatetime", moduleTmp.updatetime);
		
		// GeoPoint holds microdegrees, so dividing by 1e6 gives degrees. For example, a
		// longitudeE6 of 116397000 is sent as "116.397" under the key longtitude.
		if (curGp != null) {
			pm.put("longtitude", String.valueOf(curGp.getLongitudeE6()/1e6));
			pm.put("latitude", String.valueOf(curGp.getLatitudeE6()/1e6));
		}
		return pm;
	}

	@Override
	public String getLoadDataListProcessorName() {
		return "getBrandInfoByModuleid";
	}

	@Override
	public void appendParam(ParamMap param) {
		
	}

	@Override
	public boolean saveUpdatetime(long updatetime) {
		boolean ret = false;
		// Only a strictly newer time is saved and reported with true. An equal or older time
		// returns false and writes nothing.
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
					CacheService.sDataCache.flush();
				}
			}
			p.recycle();
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * The point is kept until replaced; passing null removes the coordinates from later requests.
	 */
	public void setGp(GeoPoint gp) {
		this.curGp = gp;
	}
	public GeoPoint getGp() {
		GeoPoint gp = null;
		return gp;
	}
}
