/*
 * Requests the FAQ entries of one module in pages. The constructor's module is kept, so each
 * request carries its id as moduleid, along with the app's entid, a startid cursor and a limit of
 * 72 by default. The cursor is reset to 0 unless a load-more is requested with neither a
 * background load nor a refresh active. getAllSize exposes the allSize count held by the base
 * class.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;

import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.FAQ;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

public class FaqDAO extends BaseDAO {
	private long startid = 0;
	private boolean isLoadMore = false;
	private int limit = 72;
	private long moduleCacheKey;	
	private Module module;
	
	public FaqDAO(Context context, Module module, String moduleCahcheKeyStr, LoadDataTaskListener loadDataTaskListener) {
		// The module's fields are read here, so module must not be null. The base class gets the
		// key string with the module type id appended and with "allsize" appended.
		super(context, moduleCahcheKeyStr+module.moduletypeid, moduleCahcheKeyStr+"allsize", loadDataTaskListener);
		moduleCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr);
		this.module = module;
	}

	@Override
	public void initModule(Module md) {
		
	}
	
	@Override
	public BaseBean createEmptyBean() {
		return new FAQ();
	}
	
	@Override
	public ParamMap getLoadDataListParam() {
		// For example, with isLoadMore true, startid 72 and no refresh or background load, 72 is
		// sent. Clearing isLoadMore sends 0 instead.
		if(!getIsLoadMore()) 
			this.startid = 0;
		if(getIsloadDataDoingBack()) 
			this.startid = 0;
		if(getIsRefresh()) 
			this.startid = 0;
		
		ParamMap pm = new ParamMap();
		pm.put("entid", ShareDataLocal.getInstance(context).getAppInfoId());
		pm.put("startid", startid);
		pm.put("limit", limit);
		pm.put("moduleid", module.id);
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
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getLimit() {
		return this.limit;
	}

	@Override
	public String getLoadDataListProcessorName() {
		return "getFAQList";
	}

	@Override
	public void appendParam(ParamMap param) {
		
	}

	@Override
	public boolean saveUpdatetime(long updatetime) {
		// Always false: FAQ lists keep no update time.
		return false;
	}
}
