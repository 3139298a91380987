/*
 * Supplies the BaseDAO hooks for a module's survey list. These are the "getSurveyListByModuleid"
 * processor name, Survey as the bean type, and a request holding only the module id. The key
 * strings for the superclass are built like SalerDAO's. isLoadMore and firstFlag are only stored
 * and returned for callers, and neither reaches the request.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;

import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.Survey;
import cn.meltavo.wall.remote.ParamMap;

public class SurveyDAO extends BaseDAO {
	
	private boolean isLoadMore = false;
	private cn.meltavo.mveker.vo.Module module;
	private long moduleCacheKey;
	private boolean firstFlag = true;
	
	/**
	 * module must be non-null, since both the superclass key string and later requests read it.
	 */
	public SurveyDAO(Context context, cn.meltavo.mveker.vo.Module module, 
			String moduleCahcheKeyStr, BaseDAO.LoadDataTaskListener loadDataTaskListener) {
		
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
		return new Survey();
	}

	/**
	 * There are no paging parameters, so each request asks for the module's list by its id alone.
	 */
	@Override
	public ParamMap getLoadDataListParam() {
		ParamMap pm = new ParamMap();
		pm.put("moduleid", module.id);
		return pm;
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
	
	/**
	 * A flag kept for callers; nothing in this class reads it.
	 */
	public void setFirstFlag(boolean firstFlag) {
		this.firstFlag = firstFlag;
	}
	
	public boolean getFirstFlag() {
		return firstFlag;
	}
	
	@Override
	public String getLoadDataListProcessorName() {
		return "getSurveyListByModuleid";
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
}
