/*
 * Builds the request parameters for one page of comment-type entries on a single info item, for a
 * loader whose base class runs the request. The caller sets infoid, commenttype, startid and limit
 * through the setters, and getLoadDataListParam reads these shared fields together with the
 * current user's uteid. Unlike the other paged loaders here, startid is never reset while
 * parameters are built, so the caller alone decides which page is requested.
 */
package cn.meltavo.mveker.dao;

import android.content.Context;

import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.BaseBean;
import cn.meltavo.mveker.vo.Comment;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

public class CommentDAO extends BaseMapDAO {
	/**
	 * Page size sent as limit; it defaults to 72 and setLimit can change it.
	 */
	private int limit = 72;	
	private long startid = 0;
	private long infoid = 0;
	//评论1，赞2，踩3，收藏4
	private int commenttype = 1;
	private long moduleCacheKey;	
	
	public CommentDAO(Context context, Module module, String moduleCahcheKeyStr, LoadDataTaskListener loadDataTaskListener) {
		// The base class gets two keys built from the key string: one with the module type id
		// appended and one with "allsize" appended.
		super(context, moduleCahcheKeyStr+module.moduletypeid, moduleCahcheKeyStr+"allsize", loadDataTaskListener);
		moduleCacheKey = CommImageFetcher.Crc64Long(moduleCahcheKeyStr);
	}
	@Override
	public void initModule(Module md) {
		
	}
	@Override
	public BaseBean createEmptyBean() {
		return new Comment();
	}

	@Override
	public ParamMap getLoadDataListParam() {
		ParamMap pm = new ParamMap();
		pm.put("infoid", this.infoid);
		// The user is looked up on every call, so a request built after the user changes carries
		// the new uteid.
		pm.put("uteid", ShareDataLocal.getInstance(context).getUserInfo().uteid);
		pm.put("startid", startid);
		pm.put("limit", limit);
		pm.put("commenttype", commenttype);
		return pm;
	}
	@Override
	public String getLoadDataListProcessorName() {
		return "getInfoCommentListNew";
	}
	@Override
	public void appendParam(ParamMap param) {
	}
	@Override
	public boolean saveUpdatetime(long updatetime) {
		// Always false, and nothing is stored: comment lists keep no update time.
		return false;
	}
	public long getInfoid() {
		return infoid;
	}
	public void setInfoid(long infoid) {
		this.infoid = infoid;
	}
	public int getCommenttype() {
		return commenttype;
	}
	public void setCommenttype(int commenttype) {
		this.commenttype = commenttype;
	}
	public void setStartid(long startid) {
		this.startid = startid;
	}
	public long getStartid() {
		return this.startid;
	}
	/**
	 * Sets the isLoadMore flag declared in the base class.
	 */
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
}
