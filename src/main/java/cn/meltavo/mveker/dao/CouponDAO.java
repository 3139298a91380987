/*
 * Loads the current user's coupon list page by page. Each request sends the user's uteid, the
 * app's entid, a startid cursor and a limit of 20 by default. The cursor is kept only while the
 * load-more flag is set and neither a background load nor a refresh is active. Otherwise it is
 * reset to 0 and the first page is requested. setStartId moves the cursor for the next load-more
 * request.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.Coupon;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

public class CouponDAO extends BaseDAO {
	private long startid;
	private int limit = 20;
	/**
	 * Only stored and returned; getLoadDataListParam does not read it.
	 */
	private boolean firstFlag = true;
	private boolean isLoadMore = false;
	
	public CouponDAO(Context context, Module module, String moduleCahcheKeyStr, LoadDataTaskListener loadDataTaskListener) {
		// The base class gets a null first key and a fixed second key, so the module and key
		// string arguments do not affect it.
		super(context, null, "datakey_user_coupon_list", loadDataTaskListener);
	}

	@Override
	public void initModule(Module md) {
		
	}

	@Override
	public BaseBean createEmptyBean() {
		return new Coupon();
	}

	@Override
	public ParamMap getLoadDataListParam() {
		ParamMap pm = new ParamMap();
		
		// These are three independent checks, and any one of them restarts from the beginning. For
		// example, with isLoadMore true and startid 40, a refresh still sends startid 0.
		if(!getIsLoadMore()) 
			this.startid = 0;
		if(getIsloadDataDoingBack()) 
			this.startid = 0;
		if(getIsRefresh()) 
			this.startid = 0;
		
		
		pm.put("uteid", ShareDataLocal.getInstance(context).getUserInfo().uteid);
		pm.put("entid", ShareDataLocal.getInstance(context).getAppInfoId());
		pm.put("startid", startid);
		pm.put("limit", limit);
		return pm;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getLimit() {
		return this.limit;
	}
	
	public void setIsLoadMore(boolean flag) {
		this.isLoadMore = flag;
	}
	public boolean getIsLoadMore() {
		return this.isLoadMore;
	}
	
	public void setFirstFlag(boolean firstFlag) {
		this.firstFlag = firstFlag;
	}

	public boolean getFirstFlag() {
		return this.firstFlag;
	}
	
	public void setStartId(long startid) {
		this.startid = startid;
	}
	
	public long getStartId() {
		return startid;
	}

	@Override
	public String getLoadDataListProcessorName() {
		return "getUserCouponList";
	}

	@Override
	public void appendParam(ParamMap param) {
		
	}

	@Override
	public boolean saveUpdatetime(long updatetime) {
		// Always false: coupons keep no update time.
		return false;
	}

}
