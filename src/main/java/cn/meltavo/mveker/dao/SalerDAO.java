/*
 * Supplies the BaseDAO hooks for a module's seller list. These are the
 * "getSalesInfoListByModuleid" processor name, Saler as the bean type to fill, and paged request
 * parameters. The constructor passes the superclass two key strings built from the caller's
 * string. Paging uses startid and limit, and getLoadDataListParam resets startid to 0 for every
 * request that is not a plain load-more.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;

import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.Saler;
import cn.meltavo.wall.remote.ParamMap;

public class SalerDAO extends BaseDAO{
	
	/**
	 * Paging start sent with each request; callers set it through setStartid before a load-more.
	 */
	private long startid = 0;
	private boolean isLoadMore = false;
	
	private cn.meltavo.mveker.vo.Module module;
	private long moduleCacheKey;
	/**
	 * Page size sent as "limit" with each request; setLimit changes it for later requests.
	 */
	private int limit = 72;
	
	public SalerDAO(Context context, cn.meltavo.mveker.vo.Module module, 
			String moduleCahcheKeyStr, BaseDAO.LoadDataTaskListener loadDataTaskListener) {
		
		// The first string appends module.moduletypeid and the second appends "allsize"; module
		// must be non-null because it is read here.
		super(context, moduleCahcheKeyStr + module.moduletypeid,
				moduleCahcheKeyStr + "allsize",
				loadDataTaskListener);
		
		this.moduleCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr);
		this.module = module;
		
	}
	
	@Override
	public void initModule(cn.meltavo.mveker.vo.Module md) {
		
	}

	@Override
	public BaseBean createEmptyBean() {
		return new Saler();
	}

	@Override
	public ParamMap getLoadDataListParam() {
		// startid survives only for a load-more that is neither a background load nor a refresh,
		// and any reset is stored in the field. For example, after setStartid(500) and
		// setIsLoadMore(true), 500 is sent; with refresh also set, 0 is sent and kept.
		if(!getIsLoadMore()) {
			startid = 0;
		}

		if(getIsloadDataDoingBack()) {
			startid = 0;
		}
		
		if(getIsRefresh()) {
			startid = 0;
		}
		
		ParamMap pm = new ParamMap();
		pm.put("moduleid", module.id);
		pm.put("startid", startid);
		pm.put("limit", limit);
		return pm;
	}
	
	/**
	 * 获得数据总数量
	 * @return
	 */
	public int getAllSize() {
		return allSize;
	}
	
	/**
	 * 设置开始的ID
	 * @param startid
	 */
	public void setStartid(long startid) {
		this.startid = startid;
	}
	
	/**
	 * 获得起始的ID
	 * @return
	 */
	public long getStartid() {
		return startid;
	}
	
	/**
	 * 设置是否是加载更多
	 * @param flag
	 */
	public void setIsLoadMore(boolean flag) {
		this.isLoadMore = flag;
	}
	
	/**
	 * 判断是否是加载更多
	 * @return
	 */
	public boolean getIsLoadMore() {
		return isLoadMore;
	}
	
	@Override
	public String getLoadDataListProcessorName() {
		return "getSalesInfoListByModuleid";
	}
	
	@Override
	public void appendParam(ParamMap param) {
		
	}
	
	/**
	 * Always false: no update time is tracked for this list.
	 */
	@Override
	public boolean saveUpdatetime(long updatetime) {
		return false;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getLimit() {
		return limit;
	}
	
}
