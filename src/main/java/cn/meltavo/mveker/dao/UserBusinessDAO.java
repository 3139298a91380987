/*
 * Supplies the BaseMapDAO hooks for the current user's activity list. These are the
 * "getTpInActivitiesList" processor name, UserBusinessAct as the bean type, and a request holding
 * only the user's uteid. Its cache key strings are fixed, not built from the module or the user.
 * limit and firstFlag are stored for callers and are not sent with the request.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.UserBusinessAct;
import cn.meltavo.wall.remote.ParamMap;

public class UserBusinessDAO extends BaseMapDAO {
	
	/**
	 * Kept for callers through setLimit and getLimit; getLoadDataListParam does not send it.
	 */
	private int limit = 20;
	private boolean firstFlag = true;
	
	public void setFirstFlag(boolean firstFlag) {
		this.firstFlag = firstFlag;
	}
	
	public boolean getFirstFlag() {
		return firstFlag;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getLimit() {
		return limit;
	}
	
	/**
	 * The module and key string arguments are ignored; the superclass always receives the same two
	 * fixed key strings.
	 */
	public UserBusinessDAO(Context context, cn.meltavo.mveker.vo.Module module,
			String moduleCahcheKeyStr,
			BaseMapDAO.LoadDataTaskListener  loadDataTaskListener) {
		super(context, "datakey_user_business_list", "datakey_user_business_list_allsize", loadDataTaskListener);
	}

	@Override
	public void initModule(cn.meltavo.mveker.vo.Module module) {
		
	}

	@Override
	public BaseBean createEmptyBean() {
		return new UserBusinessAct();
	}

	@Override
	public ParamMap getLoadDataListParam() {
		ParamMap pm = new ParamMap();
		// Reads the user id through the inherited context, so user info must exist in
		// ShareDataLocal when the request is built.
		pm.put("uteid", ShareDataLocal.getInstance(context).getUserInfo().uteid);
		return pm;
	}

	@Override
	public String getLoadDataListProcessorName() {
		return "getTpInActivitiesList";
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
