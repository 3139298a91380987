/*
 * Holds shared integer and string constants: request codes for launching screens and matching
 * their results, tags for home page items, color choices, key strings for WeChat callback values
 * and a launch-module key, and two layout selectors.
 */
package cn.meltavo.mveker.util;

public class Constants {
	
	// launch requestCode
	public final static int REGISTER_REQUEST = 0;
	/**
	 * Together with REGISTER_REQUEST above, the request codes take the distinct values 0 through
	 * 6, so a result can be matched to its screen by value alone.
	 */
	public final static int LOGIN_REQUEST = 1;
	public final static int SET_REQUEST = 2 ;
	public final static int MENDIAN_DETAIL_REQUEST = 3;
	public final static int MENDIAN_LIST_REQUEST = 4 ;
	public final static int MENDIAN_ROUTE_REQUEST = 5 ;
	public final static int TRANSIT_ROUTE_REQUEST = 6;
	// tag of Mvker homepage item
	public final static int TAG_SET = -1;
	public final static int TAG_FAVORITE = -3;
	public final static int TAG_ORDER = -4;
	public final static int TAG_WEIBO_TENCENT = -8; 
	public final static int TAG_SLB_VERIFICATION = -9; 
	
	/**
	 * The non-negative tags run from 0 through 21 with no gaps, while the negative tags above are
	 * sparse; a new tag needs a value not already used in either group.
	 */
	public final static int TAG_MORE = 0;
	public final static int TAG_MAGAZINE = 1;
	public final static int TAG_MAP = 2;
	public final static int TAG_PRODUCT = 3;
	public final static int TAG_FAVOR = 4;
	public final static int TAG_IMAGE = 5;
	public final static int TAG_MESSAGE = 6;
	public final static int TAG_APPCARD = 7;
	public final static int TAG_WEIBO_SINA = 8;
	public final static int TAG_SURVEY = 9;
	public final static int TAG_ONLINE_SERVICE = 10;
	public final static int TAG_RECREATION = 11; //娱乐活动
	public final static int TAG_SALES_INTRODUCTION = 12; //销售案例
	public final static int TAG_OWNER_COMMENT = 13; //案例评价
	public final static int TAG_FQA = 14; //常见问题解答
	public final static int TAG_SURROUNDING_FACILITES = 15; //配套设施
	public final static int TAG_ENT_INTRODUCTION = 16; //公司介绍
	public final static int TAG_PROPERTY_ALBUM = 17; //楼盘相册
	public final static int TAG_DIY_MAKE = 18; //DIY装修
	public final static int TAG_SEARCH = 19; //搜索
	public final static int TAG_PANORAMA = 20; //全景
	public final static int TAG_BUSINESS_ACTIVITY = 21; //营业活动
	
	public final static int COLOR_DEFAULT = 1;
	public final static int COLOR_GREEN = 2;
	public final static int COLOR_ORANGE = 3;
	public final static int COLOR_RED = 4;
	
	// keys for wechat callback
	public final static String IKEY_WX_ERR_CODE = "wxErrCode";
	/**
	 * These are lookup keys, so whoever stores a value and whoever reads it must use the same
	 * constant for the value to be found.
	 */
	public final static String IKEY_WX_ERR_STR = "wxErrStr";
	public final static String KEY_LAUNCH_MODULE_TAG = "key_launch_module_tag";
	
	public final static int MVEKER_ITEM_SIZE = 12;
	public final static int LAYOUT_SLIDE = 1;
	public final static int LAYOUT_WATERFALL = 2;
}
