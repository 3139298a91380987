/*
 * Loads the current user's message list page by page. Each request sends the user's uteid under
 * both userid and uteid, a fixed type of 1, a startmsgid cursor and a limit of 20 by default. The
 * cursor is reset to 0 whenever the load-more flag is off. Unlike in the coupon and FAQ loaders, a
 * refresh or a background load does not reset it. The constructor ignores its module and key
 * string and gives the base class fixed keys.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.Message;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

public class MessageDAO extends BaseDAO {
	private long startmessageid;
	private int limit = 20;
	/**
	 * Only stored and returned; building the parameters does not read it.
	 */
	private boolean firstFlag = true;
	private boolean isLoadMore = false;
	
	public MessageDAO(Context context, Module module, String moduleCahcheKeyStr, LoadDataTaskListener loadDataTaskListener) {
		super(context, "datakey_user_message_list", "datakey_user_message_list_allsize", loadDataTaskListener);
	}
	
	@Override
	public void initModule(Module md)
	{
	}

	@Override
	public BaseBean createEmptyBean() {
		return new Message();
	}

	@Override
	public ParamMap getLoadDataListParam() {
		ParamMap pm = new ParamMap();
		// For example, setStartMsgId(55) with isLoadMore false still sends startmsgid 0. Setting
		// isLoadMore to true sends 55.
		if(!getIsLoadMore()) 
			this.startmessageid = 0;
		
		pm.put("userid", ShareDataLocal.getInstance(context).getUserInfo().uteid);
		pm.put("uteid", ShareDataLocal.getInstance(context).getUserInfo().uteid);
		pm.put("type", 1);
		pm.put("startmsgid", startmessageid);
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
	
	public void setStartMsgId(long startmessageid) {
		this.startmessageid = startmessageid;
	}
	
	public long getStartMsgId() {
		return startmessageid;
	}

	@Override
	public String getLoadDataListProcessorName() {
		return "getMsgListByUserid";
	}

	@Override
	public void appendParam(ParamMap param) {
		
	}

	@Override
	public boolean saveUpdatetime(long updatetime) {
		// Always false: message lists keep no update time.
		boolean ret = false;
		return ret;
	}
}
