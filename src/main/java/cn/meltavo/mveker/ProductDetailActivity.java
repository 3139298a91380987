/*
 * Shows a pageable detail screen for a list of products, one product per page in a
 * TurnPagesFlipper, with pictures, a standard picker with price and stock, an HTML description,
 * paged comments, and cart and order buttons. The list comes from the intent extras or from a
 * ProductDAO, whose load callbacks build or refresh the pages. The fields position, count,
 * stantardType and inventory are shared by all pages and are rewritten whenever a page is bound or
 * a standard is picked. The cart, order and share paths read them. Orders pass through a consignee
 * dialog, a confirm dialog and a server call.
 */
package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommAsyncTask.TaskFinishedListener;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.ImageAdapter;
import cn.meltavo.mveker.comp.ProductWebViewClient;
import cn.meltavo.mveker.comp.TurnPagesFlipper;
import cn.meltavo.mveker.comp.TurnPagesFlipper.OnPageChangeListener;
import cn.meltavo.mveker.comp.ZakerPageView;
import cn.meltavo.mveker.comp.ZakerPageView.PageAdapter;
import cn.meltavo.mveker.dao.BaseDAO.LoadDataTaskListener;
import cn.meltavo.mveker.dao.ProductDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.util.HtmlRegexpUtil;
import cn.meltavo.mveker.vo.Comment;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.mveker.vo.ProductStandard;
import cn.meltavo.mveker.vo.ShopingChat;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ProductDetailActivity extends BaseActivity {
	/**
	 * Ids passed to showDialog and built in onCreateDialog; DIALOG_BIND asks the user to bind a
	 * Weibo account before sharing.
	 */
	private static final int DIALOG_BIND = 2;

	private static final int DIALOG_SHARE = 1;

	private static final int DIALOG_WEIXIN = 3;

	/**
	 * Message what for the handler made in onCreate: arg1 carries the product index and obj the
	 * page view to fill.
	 */
	private static final int PRODUCT_MSG_SENDDATA = 0;

	private static final int PRODUCT_SHOPING_CHAT_SENDDATA = 1;

	/**
	 * Products shown, one per page, taken from the "dataList" extra or else from the DAO; every
	 * page and action indexes into it by position.
	 */
	private ArrayList<Parcelable> dataList = null;

	/**
	 * Index in dataList of the product on screen; changed on each page turn and handed back to the
	 * caller on back press.
	 */
	private int position = 0;

	/**
	 * Quantity set with the plus and minus buttons, never below 1, shared by all pages; reset to 1
	 * whenever a standard is picked.
	 */
	private int count = 1;
	
	/**
	 * Index into the current product's standardList of the picked standard; only the spinner
	 * listener sets it.
	 */
	private int stantardType = 0;
	
	/**
	 * Stock of the picked standard; at 0 the cart and order buttons get the banned background and
	 * only show a toast.
	 */
	private int inventory = 0;

	/**
	 * Dismissed, when non-null, as each comment load ends.
	 */
	private ProgressDialog pd = null;

	/**
	 * Read from the cart screen's result; cleared when a product refresh fails.
	 */
	private boolean isSubmitChat = false;
	
	private boolean isChatHasOper = false;
	
	/**
	 * Sent back to the caller on back press so it can reload after an order or a cart checkout.
	 */
	private boolean isParentNeedRefesh = false;

	/**
	 * Consignee name, phone and address taken from the receive dialog and sent by submitOrder;
	 * diyValueStr holds the custom fields as JSON.
	 */
	private String nameStr = "";

	private String telStr = "";

	private String addressStr = "";
	
	private String diyValueStr = "";
	
	/**
	 * Side in pixels of the square WeChat thumbnail; send2WX lowers it by 20 when the encoded
	 * thumb is too large, and the lower value stays for later shares.
	 */
	private int thumbBmpW = 120;

	private TurnPagesFlipper turnPagesFlipper;

	private TextView pageTitle;
	
	private Handler handler;
	
	/**
	 * Largest thumbnail size, in bytes, that send2WX accepts before shrinking the picture.
	 */
	private final int MAX_THUMB_SIZE = 30 * 1000;
	
	/**
	 * Request codes for startActivityForResult; the cart screen is also opened with 1, so the
	 * login and cart results reach the same case in onActivityResult.
	 */
	private static final int LOGIN_REQUEST = 1;
	
	private static final int COMMENT_REQUEST = 0;
	
	private AlertDialog recevieDialog;
	
	private ProductDAO dao;
	
	private Product currentProduct;
	
	private User user;
	
	/**
	 * Module the products belong to; it decides the popup menu, the comment switch, the DAO cache
	 * key and the WeChat link.
	 */
	private cn.meltavo.mveker.vo.Module module;
	
	private ProgressDialog progressDialog = null;
	
	
	/**
	 * Bottom popup menu, built by initPopuWindow only when a module is given; sub_view is its
	 * content view.
	 */
	private PopupWindow mPopupWindow;
	
	private View sub_view = null;
	
	/**
	 * Comment id after which the next page of comments starts; 0 asks for the first page.
	 */
	private long startid = 0;
	
	/**
	 * Comments asked for per request; a reply with fewer than this means all comments are loaded.
	 */
	private int COMMENT_LIMIT = 10;
	
	/**
	 * Swipe start (x1, y1) and end (x2, y2) on a page's ScrollView; 0 means unset, and
	 * resetTouchParam clears all four.
	 */
	private float x1 = 0;
	private float y1 = 0;
	private float y2 = 0;
	private float x2 = 0;
	
	/**
	 * Turns a mostly horizontal swipe on a page's ScrollView into a page turn; if no DOWN was
	 * seen, the first MOVE supplies the start point. On UP or CANCEL, e.g. x1=300, x2=100, y1=200,
	 * y2=230 gives vx=200 over vy=30, so turnPage(300, 100) runs. Returning false leaves every
	 * event to the ScrollView, so vertical scrolling keeps working.
	 */
	private OnTouchListener myOnTouchLs = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// Masking removes the pointer index bits, so multi-touch actions compare as their base
			// action.
			action = action & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				x1 = event.getX();
				y1 = event.getY();
			} else if (action == MotionEvent.ACTION_MOVE) {
				if (x1 == 0) {
					x1 = event.getX();
				} else {
					x2 = event.getX();
				}
				if (y1 == 0) {
					y1 = event.getY();
				} else {
					y2 = event.getY();
				}
			} else if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				// If no MOVE arrived, x2 stays 0 and no page is turned.
				float vx = Math.abs(x2 - x1);
				float vy = Math.abs(y2 - y1);
				if (x2 != 0 && vx > vy) {
					turnPagesFlipper.turnPage(x1, x2);
				}
				resetTouchParam();
			} 
			return false;
		}
	};
	
	/**
	 * Handles the popup's share, comment and WeChat buttons for the product at position, always
	 * closing the popup first.
	 */
	private OnClickListener popupMenuOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mPopupWindow.dismiss();
			// Without a loaded product at position, as after a failed load, no button acts.
			if (dataList == null || dataList.size() <= position) {
				return;
			}
			final Product product = (Product) dataList.get(position);
			switch (v.getId()) {
			case R.id.popup_menu_forward_btn:
				showDialog(DIALOG_SHARE);
				break;
			case R.id.popup_menu_comment_btn:
				// An ifcommit value of 1 marks a module whose comments are closed.
				if (module.ifcommit == 1) {
					Toast.makeText(
							ProductDetailActivity.this,
							res.getString(R.string.module_not_open_comments),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Writing a comment needs a signed-in user; without one the login screen opens,
				// and its result does not open the comment screen by itself.
				User user = ShareDataLocal.getInstance(ProductDetailActivity.this)
						.getUserInfo();
				if (user != null) {
					Intent intent = new Intent(ProductDetailActivity.this,
							CommentActivity.class);
					intent.putExtra("product", product);
					intent.putExtra("moduleid", module.id);
					startActivityForResult(intent, COMMENT_REQUEST);
				} else {
					Intent intent = new Intent(ProductDetailActivity.this,
							UserLoginActivity.class);
					startActivityForResult(intent, LOGIN_REQUEST);
				}
				break;
			case R.id.popup_menu_weixing_btn:
				// The WeChat app must be installed and support the API before the share list
				// appears; removeDialog drops any cached DIALOG_WEIXIN so it is rebuilt next time.
				String wxAppid = ShareDataLocal.getInstance(ProductDetailActivity.this)
						.getWXAppid();
				IWXAPI apiWX = WXAPIFactory.createWXAPI(ProductDetailActivity.this,
						wxAppid, true);
				if (!apiWX.isWXAppInstalled()) {
					Toast.makeText(ProductDetailActivity.this,
							res.getString(R.string.install_weixin_first),
							Toast.LENGTH_SHORT).show();
					removeDialog(DIALOG_WEIXIN);
					return;
				}
				if (!apiWX.isWXAppSupportAPI()) {
					Toast.makeText(
							ProductDetailActivity.this,
							res.getString(R.string.cannot_share_install_weixin),
							Toast.LENGTH_SHORT).show();
					removeDialog(DIALOG_WEIXIN);
					return;
				}
				showDialog(DIALOG_WEIXIN);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_detail);
		// The intent must carry extras; currentProduct is set only when the given position lies
		// inside the passed list.
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("dataList")) {
			dataList = bundle.getParcelableArrayList("dataList");
		}

		if (bundle.containsKey("position")) {
			position = bundle.getInt("position");
			if (dataList != null && dataList.size() > position)
				currentProduct = (Product) dataList.get(position);
		}
		if (bundle.containsKey("module")) {
			module = (cn.meltavo.mveker.vo.Module) bundle.get("module");
		}
		// Only with a module is the popup built; otherwise mPopupWindow stays null and the menu
		// key shows nothing.
		if (module != null) {
			initPopuWindow();
		}
		user = ShareDataLocal.getInstance(this).getUserInfo();
		
		// Main-thread handler: for PRODUCT_MSG_SENDDATA it moves position to arg1 and fills the
		// view in obj with that product; dispatchMessage and sendMessageAtTime only call through.
		handler = new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
			}

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PRODUCT_MSG_SENDDATA:
				{
					int index = msg.arg1;
					position = index;
					Product item = (Product)dataList.get(index);
					final View itemView = (View)msg.obj;
					initItemView(item, itemView);
				} 
					break;

				default:
					break;
				}
			}

			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				return super.sendMessageAtTime(msg, uptimeMillis);
			}
		};
		// Without a passed list the products come from the waterfall screen's shared DAO, which
		// may already hold them, or from a new ProductDAO cached under
		// "datakey_<appInfoId>_<module id>"; that branch needs a module. Either way loadListener
		// is attached, so later loads reach onLoadFinished.
		if (dataList == null) {
			dao = ProductCatalogWaterFallActivity.sharedDao;
			if (dao == null) {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
				String moduleChacheKeyStr = "datakey_"
						+ ShareDataLocal.getInstance(ProductDetailActivity.this)
								.getAppInfoId() + "_" + module.id;
				dao = new ProductDAO(this, module, moduleChacheKeyStr,
						loadListener);
			} else {
				if (loadingBar != null) {
					loadingBar.setVisibility(View.GONE);
				}
				dao.setLoadDataTaskListener(loadListener);
				dataList = dao.getDataList();
			}
			// initView builds pages only for a non-empty list, so with a fresh DAO the pages
			// appear once onLoadFinished calls it again.
			initView();
		} else {
			if (loadingBar != null) {
				loadingBar.setVisibility(View.GONE);
			}
			initView();
		}
	}

	/**
	 * Requests a page of comments for item into commentList, the same list the ListView's adapter
	 * holds. A first load starts at id 0 and replaces the list; a load-more starts after the last
	 * comment's commentiid and appends. The button text doubles as state: load-more goes on only
	 * while it reads "scan more", so taps during a load or after everything is loaded do nothing.
	 */
	private void loadProductCommment(final ArrayList<Comment> commentList, final ListView itemListView,
			final Product item, final Button loadMoreBtn,
			final boolean isLoadMore) {
		if (isLoadMore) {
			if (!loadMoreBtn.getText().toString().equals(res.getString(R.string.scan_more_comment))) {
				return;
			}
			if (commentList != null && commentList.size() >= 1) {
				startid = commentList.get(commentList.size() - 1).commentiid;
			} else {
				startid = 0;
			}
			if (loadMoreBtn != null) {
				loadMoreBtn.setText(res.getString(R.string.loading_more_commment));
			}
		} else {
			startid = 0;
			if (loadMoreBtn != null) {
				loadMoreBtn.setText(res.getString(R.string.loading_comment));
			}
		}
		// Server parameters: product id, the user's uteid when signed in, paging start and size,
		// and commenttype 3.
		ParamMap params = new ParamMap();
		params.put("infoid", item.id);
		if (user != null) {
			params.put("uteid", user.uteid);
		}
		params.put("startid", startid);
		params.put("limit", COMMENT_LIMIT);
		params.put("commenttype", 3);
		CommAsyncTask task = new CommAsyncTask(ProductDetailActivity.this,
				"getInfoCommentListNew", new TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {

						if (pd != null) {
							pd.dismiss();
						}
						// A count of 0 or less means nothing came back: a first load shows "no
						// more", a load-more shows "all loaded".
						int count = param.getInt("count");
						if (count <= 0) {
							if (isLoadMore && loadMoreBtn != null) {
								loadMoreBtn.setText(res.getString(R.string.comment_all_data_is_load));
							} else {
									loadMoreBtn.setText(res.getString(R.string.comment_nomore_info));
							}
						} else {
							try {
								int size = param.getInt("size");
								if (!isLoadMore) {
									commentList.clear();
								}
								// "datas" may arrive as a Vector of ParamMap or as a ParamMap
								// array; both become Comment objects in the order received.
								Object dataObj = param.get("datas");
								if (dataObj != null && dataObj instanceof Vector) {
									Vector<ParamMap> vTmp = (Vector<ParamMap>) param
											.get("datas");
									for (ParamMap paramMap : vTmp) {
										Comment p = new Comment();
										p.loadFromServerMapData(paramMap);
										commentList.add(p);
									}
								} else {
									ParamMap[] dataPm = (ParamMap[]) param
											.get("datas");
									if (dataPm != null) {

										for (int i = 0; i < dataPm.length; i++) {
											ParamMap paramTmp = dataPm[i];
											Comment p = new Comment();
											p.loadFromServerMapData(paramTmp);
											commentList.add(p);
										}
									}
								}
								// With COMMENT_LIMIT 10, a reply of 7 shows "all loaded" and stops
								// paging, while a reply of 10 keeps "scan more".
								if (size < COMMENT_LIMIT) {
									if (loadMoreBtn != null) {
										loadMoreBtn.setText(res.getString(R.string.comment_all_data_is_load));
									}
								} else {
									if (loadMoreBtn != null) {
										loadMoreBtn
												.setText(res
														.getString(R.string.scan_more_comment));
									}
								}
								refreshCurrentListView(commentList, itemListView);
							} catch (Exception e) {
								Toast.makeText(
										ProductDetailActivity.this,
										res.getString(R.string.error_parse_data),
										Toast.LENGTH_SHORT).show();
								if (isLoadMore && loadMoreBtn != null) {
									loadMoreBtn
											.setText(res
													.getString(R.string.comment_all_data_is_load));
								} else {
									loadMoreBtn
											.setText(res
													.getString(R.string.comment_nomore_info));
								}
							}
						}
					}

					@Override
					public void onError(String err) {
						if (pd != null) {
							pd.dismiss();
						}
						if (err != null && err.trim().length() != 0) {
							Toast.makeText(
									ProductDetailActivity.this, err, Toast.LENGTH_SHORT)
									.show();
						}
						if (loadMoreBtn != null) {
							loadMoreBtn.setText(res.getString(R.string.scan_more_comment));
						}
					}
				});
		task.execute(params);
	}
	

	@SuppressWarnings("unchecked")
	private void initView() {
		setModuleStyle();
		
		btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		btnPre.setVisibility(View.VISIBLE);
		btnNext.setVisibility(View.VISIBLE);
		// Names longer than 10 characters after trimming show their first 10 characters plus
		// "..."; a 14-character name keeps 10 of them.
		if (topTitle != null) {
			if (currentProduct != null) {
				if (currentProduct.itemname == null) {
					topTitle.setText("");
				} else if (currentProduct.itemname.trim().length() > 10) {
					topTitle.setText(currentProduct.itemname.subSequence(0, 10)
							+ "...");
				} else {
					topTitle.setText(currentProduct.itemname);
				}
			} else {
				topTitle.setText(res.getString(R.string.product_detail));
			}
		}
		if (dataList != null && dataList.size() > 0) {
			pageTitle = (TextView) findViewById(R.id.magazine_page_title);
			pageTitle.setVisibility(View.VISIBLE);
			turnPagesFlipper = (TurnPagesFlipper) this
					.findViewById(R.id.magazine_detail_turnpageview);
			turnPagesFlipper.init(new DetailPageAdapter());
			turnPagesFlipper.setMoveMinDistance(30);
			turnPagesFlipper
					.setOnPageChangeListener(new OnPageChangeListener() {

						@Override
						public void onBeforePageChange(int pageNum) {


						}

						@Override
						public void onAfterPageChange(int pageNum) {
							// On each page change: clear swipe state, scroll the new page to the
							// top, map the 1-based pageNum to position (page size 1, so page 3 is
							// index 2), show e.g. "3/8", set prev/next by the ends, retitle, and
							// re-fetch the product.
							resetTouchParam();
							ScrollView sc = (ScrollView)turnPagesFlipper.getCurrentView().findViewById(R.id.product_detail_scroll);
							sc.scrollTo(0, 0);
							int pageCount = turnPagesFlipper.getPageCount();
							
							position = (pageNum-1) * turnPagesFlipper.getAdapter().getPageSize();
							pageTitle.setText(new StringBuilder()
									.append(pageNum).append("/")
									.append(pageCount).toString());
							
							// With a single page the buttons' enabled state is left as it was.
							if (pageCount > 1) {
								if (pageNum > 1) {
									btnPre.setEnabled(true);
									if(pageNum < pageCount){
										btnNext.setEnabled(true);
									}else{
										btnNext.setEnabled(false);
									}
								}else {
									btnPre.setEnabled(false);
									btnNext.setEnabled(true);
								}
							}
							currentProduct = (Product) dataList.get(position);
							
							if (topTitle != null) {
								if (currentProduct != null) {
									if (currentProduct.itemname == null) {
										topTitle.setText("");
									} else if (currentProduct.itemname
											.trim().length() > 10) {
										topTitle.setText(currentProduct.itemname
												.subSequence(0, 10)
												+ "...");
									} else {
										topTitle.setText(currentProduct.itemname);
									}
								} else {
									topTitle.setText(res.getString(R.string.product_detail));
								}
							}
							refreshCurrentData();
						}

						@Override
						public void onRemovePage(ZakerPageView page) {
						}

						@Override
						public void onAnimationEnd(ZakerPageView page) {
							ScrollView sc = (ScrollView)turnPagesFlipper.getCurrentView().findViewById(R.id.product_detail_scroll);
							sc.scrollTo(0, 0);
						}

						@Override
						public void onAnimationStart(ZakerPageView page) {
						}
					});
			// Opens at the page of the passed position, without animation.
			turnPagesFlipper.switchPage(position, false);
			pageTitle.setText(new StringBuilder()
					.append(turnPagesFlipper.getCurPageIndex() + 1).append("/")
					.append(turnPagesFlipper.getPageCount()).toString());
			if (turnPagesFlipper.getPageCount() > 1) {
				btnNext.setEnabled(true);
			}
			// 300 ms later the current page is filled again with the product at position at that
			// moment and laid out again.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					final Product item = (Product) dataList.get(position);
					final View itemView = turnPagesFlipper.getCurrentView();
					initItemView(item, itemView);
					itemView.requestLayout();
					itemView.getParent().requestLayout();
				}
			}, 300);
		}
	}
	
	/**
	 * Refills the page now shown with item and has it and its parent lay out again.
	 */
	private void refreshCurrentView(Product item){
		final View itemView = turnPagesFlipper.getCurrentView();
		initItemView(item, itemView);
		itemView.requestLayout();
		itemView.getParent().requestLayout();
	}
	/**
	 * Binds one product to a page view: swipe listener, gallery, order controls, description and
	 * comments, then scrolls to the top. It runs for new pages, reused pages and refreshes, so
	 * each step resets what it shows.
	 */
	private void initItemView(Product item, View itemView) {
		
		ScrollView sc = (ScrollView)itemView.findViewById(R.id.product_detail_scroll);
		sc.setOnTouchListener(myOnTouchLs);

		initPicView(item, itemView);
		initOrderView(item, itemView);
		initDescView(item, itemView);
		initCommentView(item, itemView);

		itemView.requestLayout();
		sc.scrollTo(0, 0);
	}
	
	/**
	 * Points the adapter at commentList, redraws the rows, and resizes the ListView to fit them
	 * all.
	 */
	private void refreshCurrentListView(ArrayList<Comment> commentList, ListView itemListView){
		ProductCommentAdapter adapter = (ProductCommentAdapter)itemListView.getAdapter();
		adapter.mList = commentList;
		adapter.notifyDataSetChanged();
		setListViewHeightBasedOnChildren(itemListView);
		itemListView.requestLayout();
	}
	
	/**
	 * Sets the ListView height to the sum of its rows plus the dividers between them, so every row
	 * shows at full height. measure(0, 0) measures each row with unspecified size; e.g. 3 rows of
	 * 80 px with 1 px dividers give 240 + 2 = 242.
	 */
	private void setListViewHeightBasedOnChildren(ListView itemListView) {  
		ProductCommentAdapter adapter = (ProductCommentAdapter)itemListView.getAdapter();
        if (adapter == null) {   
            return;  
        }  
        int totalHeight = 0;  
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, itemListView);  
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }  
  
        ViewGroup.LayoutParams lp = itemListView.getLayoutParams();  
        lp.height = totalHeight + itemListView.getDividerHeight() * (adapter.getCount() - 1);  
        itemListView.setLayoutParams(lp);  
        itemListView.getParent().requestLayout();
    }
	
	@SuppressWarnings("serial")
	private void initPicView(Product item, View itemView) {
		Gallery picGy = (Gallery) itemView
				.findViewById(R.id.product_detail_gallery);
		final String[] pics = StringUtils.split(
				item.itempic == null ? "" : item.itempic, ",");
		if (pics == null || pics.length == 0) {
			picGy.setVisibility(View.GONE);
		} else {
			picGy.setAdapter(new ImageAdapter(ProductDetailActivity.this, pics));
			if (pics.length > 1) {
				picGy.setSelection(1);
			}
		}
		itemView.findViewById(R.id.product_detail_scroll_layout).requestLayout();
		picGy.requestLayout();
		picGy.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String imgStr = pics[position];
				Intent it = new Intent(ProductDetailActivity.this,
						MagazineImageActivity.class);
				it.putExtra("imgUrl", imgStr);

				CommImageFetcher.cancelAllTask();

				startActivity(it);
			}
		});
	}

	/**
	 * Binds name, standard spinner, price, stock, quantity and the cart and order buttons for
	 * item. Prices are itemprice / 100.0, e.g. 1999 shows "￥19.99" and 1000 shows "￥10.0". Because
	 * inventory and count are activity fields, binding any page rewrites them for all pages.
	 */
	private View initOrderView(final Product item, View view) {
		final TextView inventoryText = (TextView) view
				.findViewById(R.id.product_detail_inventory);
		final TextView price = (TextView) view
				.findViewById(R.id.product_detail_price);
		final TextView countText = (TextView) view
				.findViewById(R.id.product_detail_count);
		TextView name = (TextView) view
				.findViewById(R.id.product_detail_product_name);
		name.setText(item.itemname);
		final View shopingChatBtn = view
				.findViewById(R.id.btn_product_detail_shoping_chat);
		final View orderSubmitBtn = view
				.findViewById(R.id.btn_product_detail_order_submit);
		Spinner standardSp = (Spinner) view
				.findViewById(R.id.product_detail_standard);
		// A null standardList is replaced on the product itself by an empty list, so later code
		// can call size() on it.
		if (item.standardList == null) {
			item.standardList = new ArrayList<ProductStandard>();
		}
		// With no standards the price shows "no info" and stock 0, and inventory is reset to 0. The
		// spinner's listener of the product shown before is dropped, so it sets neither again.
		if (item.standardList.size() == 0) {
			inventory = 0;
			standardSp.setOnItemSelectedListener(null);
			standardSp.setEnabled(false);
			standardSp.setSelected(false);
			price.setText(res.getString(R.string.no_info));
			inventoryText.setText("(" + res.getString(R.string.stock)
					+ 0 + ")");
		} else {
			// The spinner lists each standard's value; a pick sets stantardType, inventory, price
			// and stock, resets count to 1 and restyles both buttons.
			List<String> strList = new ArrayList<String>();
			for (int i = 0; i < item.standardList.size(); ++i) {
				strList.add(item.standardList.get(i).value);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, strList);
			adapter.setDropDownViewResource(R.layout.myspinnerdropdown);
			standardSp.setAdapter(adapter);
			standardSp.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					stantardType = position;
					inventory = item.standardList.get(position).inventory;
					price.setText("￥"+item.standardList.get(position).itemprice / 100.0);
					inventoryText.setText("("+res.getString(R.string.stock)
							+ inventory + ")");
					count = 1;
					countText.setText(count+"");
					if(inventory == 0){
						shopingChatBtn.setBackgroundResource(R.drawable.btn_product_detail_ban);
						orderSubmitBtn.setBackgroundResource(R.drawable.btn_product_detail_ban);
					}else {
						shopingChatBtn.setBackgroundResource(R.drawable.btn_product_detail_shoping_chat_selector);
						orderSubmitBtn.setBackgroundResource(R.drawable.btn_product_detail_order_selector);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			// Until the spinner reports a pick, the first standard's price and stock are shown.
			price.setText("￥"+item.standardList.get(0).itemprice / 100.0);
			inventory = item.standardList.get(0).inventory;
			inventoryText.setText("("+res.getString(R.string.stock)
					+ inventory + ")");
		}
		final Button increaseBtn = (Button) view
				.findViewById(R.id.btn_product_detail_count_increase);
		final Button decreaseBtn = (Button) view
				.findViewById(R.id.btn_product_detail_count_decrease);
		// No upper bound here; count is checked against stock when adding to the cart or ordering.
		increaseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					++count;
				countText.setText(count+"");
			}
		});

		decreaseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The quantity stops at 1; a further tap only shows a toast.
				if (count > 1) {
					--count;
				} else {
					Toast.makeText(ProductDetailActivity.this,
							res.getString(R.string.count_can_not_decrease),
							Toast.LENGTH_SHORT).show();
				}
				countText.setText(count+"");
			}
		});
		countText.setText(count+"");
		if(inventory == 0){
			shopingChatBtn.setBackgroundResource(R.drawable.btn_product_detail_ban);
			orderSubmitBtn.setBackgroundResource(R.drawable.btn_product_detail_ban);
		}else {
			shopingChatBtn.setBackgroundResource(R.drawable.btn_product_detail_shoping_chat_selector);
			orderSubmitBtn.setBackgroundResource(R.drawable.btn_product_detail_order_selector);
		}
		shopingChatBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(inventory == 0){
					Toast.makeText(ProductDetailActivity.this,
							res.getString(R.string.have_no_stock), Toast.LENGTH_SHORT)
							.show();
				}else {
					addShopingChat(item);
				}
			}
		});
		orderSubmitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(inventory == 0){
					Toast.makeText(ProductDetailActivity.this,
							res.getString(R.string.have_no_stock), Toast.LENGTH_SHORT)
							.show();
				}else{
					showReceiveDialog(item);
				}
			}
		});
		view.requestLayout();
		return view;
	}
	
	/**
	 * Sends one order line for curProduct and curPs with quantity, unit price in hundredths, the
	 * consignee fields and the custom JSON. It needs a signed-in user, which showReceiveDialog
	 * checks. A result of 0 marks the caller for refresh, re-fetches the product for its new stock
	 * and offers the order list; any other result shows "resultinfo" or a default failure text.
	 */
	private void submitOrder(final Product curProduct, final ProductStandard curPs){
		// Uses the parent activity as context when this one is hosted inside another.
		User user = ShareDataLocal.getInstance(
				getParent() == null ? this : getParent()).getUserInfo();
		ParamMap params = new ParamMap();
		params.put("uteid", user.uteid);
		params.put("productidstr", String.valueOf(curProduct.id));
		params.put("standardidstr", String.valueOf(curPs.id));
		params.put("numberstr", String.valueOf(count));
		params.put("pricestr", String.valueOf(curPs.itemprice));
		params.put("name", nameStr);
		params.put("tel", telStr);
		params.put("address", addressStr);
		params.put("pvalue", diyValueStr);

		CommAsyncTask task = new CommAsyncTask(ProductDetailActivity.this, "submitOrder",
				new TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {
						int result = param.getInt("result");
						if (result != 0) {
							Toast.makeText(
									ProductDetailActivity.this,
									param.getString("resultinfo",
											res.getString(R.string.submit_order_failed)),
									Toast.LENGTH_SHORT).show();
						} else {
							isParentNeedRefesh = true;
							refreshCurrentData();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ProductDetailActivity.this);
							builder.setTitle(res.getString(R.string.prompt));
							builder.setMessage(res.getString(R.string.submit_order_ok_show_myorder));
							builder.setPositiveButton(
									res.getString(R.string.Ensure),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													ProductDetailActivity.this,
													UserOrderActivity.class);
											startActivity(intent);
										}
									});
							builder.setNegativeButton(
									res.getString(R.string.Cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							builder.create().show();
						}
					}

					@Override
					public void onError(String err) {
						if (err != null && err.trim().length() != 0) {
							Toast.makeText(
									ProductDetailActivity.this, err, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
		task.setDialogMessage(
				res.getString(R.string.submiting_please_wait)).execute(
				params);
	}
	
	/**
	 * Lists name, standard, quantity and total for a last check; e.g. count 3 at itemprice 1250
	 * shows 3750 / 100.0 = 37.5 and the currency word. The items have no listener and only
	 * display; Ensure submits.
	 */
	private void showOrderConfirmDialog(final Product curProduct){
		final ProductStandard curPs = curProduct.standardList.get(stantardType);
		String[] orderInfo = { 
				curProduct.itemname,
				res.getString(R.string.format_tips)
						+ curPs.value,
				res.getString(R.string.count_tips) + count,
				res.getString(R.string.price_tips)
						+ (count * curPs.itemprice)
						/ 100.0 + res.getString(R.string.yuan)};
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getParent() == null ? this : getParent());
		builder.setTitle(res.getString(R.string.order_confirm));
		builder.setItems(orderInfo, null);
		builder.setPositiveButton(res.getString(R.string.Ensure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						submitOrder(curProduct, curPs);
					}
				});
		builder.setNegativeButton(res.getString(R.string.Cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
		builder.create().show();
	}
	
	/**
	 * Asks for consignee details before ordering the picked standard. Without a user it shows the
	 * login prompt; when count exceeds that standard's stock (5 against 3, say) it toasts and
	 * stops. Custom fields come from the comma-separated receive-diy setting, one row each, and
	 * name, phone and address are prefilled from the last order.
	 */
	private void showReceiveDialog(final Product curProduct) {
		final ProductStandard curPs = curProduct.standardList.get(stantardType);
		User user = ShareDataLocal.getInstance(ProductDetailActivity.this)
				.getUserInfo();
		if (user == null) {
			CheckUtil.showLoginDialog(ProductDetailActivity.this);
		}
		else {
			if (count > curPs.inventory) {
				Toast.makeText(ProductDetailActivity.this, res.getString(R.string.no_more_stock),
						Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getParent() == null ? this : getParent());
			builder.setTitle(res.getString(R.string.input_consignee_info));
			LinearLayout dialogView = (LinearLayout) LayoutInflater
					.from(this).inflate(R.layout.user_order_receive_info,
							null);
			final EditText nameTv = (EditText) dialogView
					.findViewById(R.id.user_order_pay_receivename);
			final EditText telTv = (EditText) dialogView
					.findViewById(R.id.user_order_pay_receivetel);
			final EditText addressTv = (EditText) dialogView
					.findViewById(R.id.user_order_pay_receiveaddress);
			String diyKey = ShareDataLocal.getInstance(this)
					.getReceiveDiy();
			if(diyKey == null){
				diyKey = "";
			}
			final String[] diyKeyArr = StringUtils.split(diyKey, ",");
			if(diyKeyArr != null && diyKeyArr.length != 0){
				for(int j = 0; j < diyKeyArr.length; j++){
					View diyView  = LayoutInflater
							.from(this).inflate(
									R.layout.user_order_receive_info_item, null);
					TextView diyKeyTv = (TextView)diyView.findViewById(R.id.user_order_pay_receivediy_key);
					diyKeyTv.setText(diyKeyArr[j]+"：");
					
					// Row j gets view id j so the Ensure handler finds it again with
					// findViewById(i).
					diyView.setId(j);
					dialogView.addView(diyView);
				}
			}
			nameTv.setText(ShareDataLocal.getInstance(this)
					.getReceiveName());
			telTv.setText(ShareDataLocal.getInstance(this).getReceiveTel());
			addressTv.setText(ShareDataLocal.getInstance(this)
					.getReceiveAddress());
			builder.setView(dialogView);
			// Checks every custom field, then name, phone, phone format and address, returning at
			// the first failure while the dialog stays open. On success the three consignee fields
			// are saved for next time, the keyboard is hidden, and the confirm dialog follows.
			builder.setNeutralButton(
					res.getString(R.string.Ensure),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							nameStr = nameTv.getText().toString();
							telStr = telTv.getText().toString();
							addressStr = addressTv.getText().toString();
							ParamMap diyPm = new ParamMap();
							if(diyKeyArr != null && diyKeyArr.length != 0){
								for(int i = 0; i < diyKeyArr.length; i++){
									EditText diyValueTv = (EditText) dialogView
											.findViewById(i).findViewById(R.id.user_order_pay_receivediy_value);
									String diyItemValue = diyValueTv.getText().toString();
									if(!CheckUtil.checkNotNull(ProductDetailActivity.this,
												diyItemValue,
													diyKeyArr[i] + res.getString(R.string.consignee_info_diy_not_be_blank))){
										return;
									}else {
										diyPm.put(diyKeyArr[i],diyValueTv.getText().toString());
									}
								}
							}
							// The custom values become one JSON object keyed by field label, sent
							// as pvalue.
							diyValueStr = CheckUtil.parseMap2JSON(diyPm).toString();
							if (!CheckUtil.checkNotNull(ProductDetailActivity.this,nameStr,
									res.getString(R.string.consignee_info_not_be_blank))) {
								return;
							}
							if (!CheckUtil.checkNotNull(ProductDetailActivity.this,
									telStr, res.getString(R.string.consignee_info_mobile_not_blank))) {
								return;
							}
							if (!CheckUtil.IsUserPhoneNumber(telStr)) {
								Toast.makeText(
										ProductDetailActivity.this,
										res.getString(R.string.consignee_info_mobile_error),
										Toast.LENGTH_SHORT).show();
								return;
							}
							if (!CheckUtil.checkNotNull(ProductDetailActivity.this,
									addressStr,
									res.getString(R.string.consignee_info_addr_not_be_blank))) {
								return;
							}
							ShareDataLocal.getInstance(
									ProductDetailActivity.this).setReceiveName(
									nameStr);
							ShareDataLocal.getInstance(
									ProductDetailActivity.this).setReceiveTel(
									telStr);
							ShareDataLocal.getInstance(
									ProductDetailActivity.this)
									.setReceiveAddress(addressStr);
							InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
							if(imm.isActive()){
								if (nameTv != null){
									imm.hideSoftInputFromWindow(nameTv.getApplicationWindowToken(),   
										       0);  
								}
								if (telTv != null){
									imm.hideSoftInputFromWindow(telTv.getApplicationWindowToken(),   
										       0);  
								}
								if (addressTv != null){
									imm.hideSoftInputFromWindow(addressTv.getApplicationWindowToken(),   
										       0);  
								}
							}
							showOrderConfirmDialog(curProduct);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(res.getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});

			recevieDialog = builder.create();
			recevieDialog.show();
			// Swap the dialog's internal button handler so a button click
			// no longer dismisses the dialog when validation fails.
			ButtonHandler buttonHandler = new ButtonHandler(recevieDialog);  
	         try  
	         {  
	            Field field = recevieDialog.getClass().getDeclaredField( "mAlert" );  
	             field.setAccessible( true );  
	             Object obj = field.get(recevieDialog);  
	             field = obj.getClass().getDeclaredField( "mHandler" );  
	            field.setAccessible( true );  
	             field.set(obj, buttonHandler);  
	         }  
	        catch (Exception e)  
	        {  
	         
	         }  
	                  
	         // Sends a what-0 message to a new MHandler, which calls show() on recevieDialog from
	         // the message loop.
	         Message msg = new Message();    
	        msg.what = 0;    
	        msg.setTarget( new MHandler());  
	         msg.sendToTarget();  
		}
	}
	
	/**
	 * Stands in for the dialog's internal button handler: it calls the clicked button's listener
	 * and handles no other message, so the dialog closes only when a listener calls dismiss(). The
	 * dialog is held through a weak reference.
	 */
	class ButtonHandler extends Handler  
	{  
	     private WeakReference<DialogInterface> mDialog;  
	          
	     public ButtonHandler(DialogInterface dialog)  
	     {  
	         mDialog = new WeakReference<DialogInterface>(dialog);  
	     }  
	  
	     @Override  
	     public void handleMessage(Message msg)  
	     {  
	         switch (msg.what)  
	         {  
	             case DialogInterface.BUTTON_NEUTRAL:  
	             case DialogInterface.BUTTON_NEGATIVE:  
	             case DialogInterface.BUTTON_POSITIVE:  
	                 ((DialogInterface.OnClickListener)msg.obj).onClick( mDialog.get(), msg.what);
	                 break;         
	         }  
	     }  
	 } 
	
	/**
	 * After an add to the cart, offers to open the cart or keep shopping; the cart opens with
	 * request code 1.
	 */
	private void showAddShopingChatDialog(){
		final String[] startTypes = { res.getString(R.string.go_to_shopping_cart), res.getString(R.string.continue_shopping) };
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getParent() == null ? this : getParent());
		builder.setTitle(res.getString(R.string.add_to_shopping_cart_ok));
		builder.setItems(startTypes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen item is matched by its text rather than its index.
				if (startTypes[which].equals(res.getString(R.string.go_to_shopping_cart))) {
					isChatHasOper = true;
					Intent intent = new Intent(ProductDetailActivity.this,
							ShopingChatActivity.class);
					startActivityForResult(intent, 1);
				}
				dialog.dismiss();
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Adds count of the picked standard of item to the cart kept in CacheService.sDataCache. No
	 * standards, or count above stock, ends with a toast. The stored list is read from Parcel
	 * bytes; an entry with the same itemid and standardid gets its count raised and its total
	 * recomputed at the current price, else the new entry is appended, and the list is written
	 * back.
	 */
	private  void addShopingChat(Product item){
		ArrayList<ShopingChat> shopingChatList = new ArrayList<ShopingChat>();
		if (item.standardList == null || item.standardList.size() == 0) {
			Toast.makeText(ProductDetailActivity.this,
					res.getString(R.string.have_no_stock), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		ProductStandard ps = item.standardList.get(stantardType);
		if (count > ps.inventory) {
			Toast.makeText(ProductDetailActivity.this,
					res.getString(R.string.no_more_stock), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		ShopingChat sc = new ShopingChat();
		sc.itemid = item.id;
		sc.itemname = item.itemname;
		sc.itempic = item.itempic;
		sc.count = count;
		sc.inventory = ps.inventory;
		sc.standardid = ps.id;
		sc.standard = ps.value;
		sc.singleprice = ps.itemprice;
		// Prices are in hundredths, so 3 at 1250 gives a total of 3750.
		sc.totalprice = ps.itemprice * sc.count;
		sc.createtime = new Date().getTime();
		User user = ShareDataLocal.getInstance(this).getUserInfo();
		// The cart key joins the app id and the user's uteid ("0" without a user); ShopingChatActivity
		// builds the same key.
		String cacheKey = "datakey_"
				+ ShareDataLocal.getInstance(ProductDetailActivity.this)
						.getAppInfoId()
				+ "—"
				+ (user == null ? "0" : user.uteid)
						+ "_product_shoping_chat";
		// Entries are looked up by the 64-bit CRC of cacheKey; no stored bytes means an empty
		// cart.
		byte[] contactsData = CacheService.sDataCache.get(CommImageFetcher.Crc64Long(cacheKey),
				0L);
		if (contactsData != null) {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(contactsData, 0, contactsData.length);
			parcel.setDataPosition(0);
			// The activity's class loader lets the Parcel recreate the ShopingChat entries.
			shopingChatList = parcel.readArrayList(getClass().getClassLoader());
			parcel.recycle();
		}
		if (shopingChatList == null) {
			shopingChatList = new ArrayList<ShopingChat>();
		}
		boolean isContain = false;
		for (int i = 0; i < shopingChatList.size(); ++i) {
			ShopingChat tmpSc = shopingChatList.get(i);
			// An entry holding 2 that meets 3 more becomes 5, with totalprice 5 × the current
			// itemprice.
			if (tmpSc.itemid == sc.itemid && tmpSc.standardid == sc.standardid) {
				isContain = true;
				tmpSc.count += sc.count;
				tmpSc.totalprice = ps.itemprice * tmpSc.count;
				shopingChatList.set(i, tmpSc);
			}
		}
		if (!isContain) {
			shopingChatList.add(sc);
		}
		if (shopingChatList.size() > 0) {
			if (CommImageFetcher.Crc64Long(cacheKey) != 0 && CacheService.sDataCache != null) {
				// The old bytes are deleted and flushed before the new ones are put and flushed
				// again.
				CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(cacheKey));
					CacheService.sDataCache.flush();
				Parcel parcel = Parcel.obtain();
				parcel.writeList(shopingChatList);
				byte[] bytes = parcel.marshall();
				if (bytes != null && bytes.length > 0) {
					CacheService.sDataCache.put(CommImageFetcher.Crc64Long(cacheKey),
							bytes, 0L);
					CacheService.sDataCache.flush();
				}
				parcel.recycle();
			}
		}
		showAddShopingChatDialog();
	}

	/**
	 * Puts a new WebView into the page's description area and loads the bundled product template
	 * with JavaScript on; the item itself goes to ProductWebViewClient. A null or empty itemdesc
	 * is replaced, on the product, by fixed placeholder HTML.
	 */
	private void initDescView(final Product item, View view) {

		LinearLayout descLayout = (LinearLayout) view
				.findViewById(R.id.product_detail_desc_layout);
		// Page views are reused, so the previous WebView is removed first.
		descLayout.removeAllViews();
		WebView descWebView = new WebView(this);
		if(item.itemdesc == null || item.itemdesc.length() == 0){
			item.itemdesc = "<br />暂无商品介绍 <br /><br />";
		}
		
		descWebView.setWebViewClient(new ProductWebViewClient(this, item));
		 descWebView.getSettings().setCacheMode(
				 android.webkit.WebSettings.LOAD_NO_CACHE);
				descWebView
						.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				descWebView.setScrollbarFadingEnabled(true);
				descWebView.setHorizontalScrollBarEnabled(false);
				descWebView.requestFocusFromTouch();
				descWebView.getSettings().setJavaScriptEnabled(true);
				descWebView.getSettings()
						.setJavaScriptCanOpenWindowsAutomatically(true);
				descWebView.getSettings().setPluginsEnabled(true);
				
				descWebView.loadUrl("file:///android_asset/html/product_template.html");
				descLayout.addView(descWebView);
				descLayout.requestLayout();
				descLayout.getParent().requestLayout();
				descWebView.requestFocus();
	}
	
	/**
	 * Gives the page a fresh comment list and adapter, wires the load-more button to append, and
	 * starts the first load.
	 */
	private void initCommentView(final Product item, View view) {
		final ListView itemListView = (ListView)view.findViewById(R.id.product_detail_comment_list);
		final Button moreBtn = (Button)view.findViewById(R.id.btn_product_detail_comment_load_more);
		final ArrayList<Comment> commentList = new ArrayList<Comment>();
		itemListView.setAdapter(new ProductCommentAdapter(this, item, commentList, itemListView));
		moreBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadProductCommment(commentList, itemListView, item, moreBtn, true);
			}
		});
		loadProductCommment(commentList, itemListView, item, moreBtn, false);
	}
	
	/**
	 * Hex digits indexed by a 4-bit value, used by toUtf8.
	 */
	static final char[] CS = "0123456789ABCDEF".toCharArray();

	// Turns newlines into <br/>, drops carriage returns and writes non-ASCII
	// and special characters as hexadecimal HTML character references.
    public static String toUtf8(String s)
    {
        // The capacity covers the longest output per character: "&#x", four digits and ";" make 8.
        StringBuilder sb = new StringBuilder(s.length() * 8);
        int c;
        for(int i=0, len=s.length(); i < len; i++){
            if((c=s.charAt(i)) == '\n')
                sb.append("<br/>");
            else if(c == '\r')
                continue;
            else if(c < 128 && c != '"' && c != '\'' && c != '&' && c != '?' && c != '%' && c != '\\'){
                sb.append((char) c);
            }
            else{
                sb.append("&#x");
                // Four hex digits cover one UTF-16 unit; e.g. 'é' (0xE9) becomes "&#x00E9;". A
                // surrogate pair gives two separate references.
                sb.append(CS[(c>>12) & 0xF]);
                sb.append(CS[(c>>8) & 0xF]);
                sb.append(CS[(c>>4) & 0xF]);
                sb.append(CS[(c>>0) & 0xF]);
                sb.append(';');
            }
        }
        return sb.toString();
    }
	
	/**
	 * Loads desc straight into webView as HTML with file access off, a WebChromeClient, and clicks
	 * off; a null desc only lays out the description area again.
	 */
	private void setDescView(String desc, WebView webView, View view) {
		if (desc != null) {
			webView.getSettings().setCacheMode(
					android.webkit.WebSettings.LOAD_NO_CACHE);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.setScrollbarFadingEnabled(true);
			webView.getSettings().setAllowFileAccess(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings()
					.setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setPluginsEnabled(true);
			webView.setClickable(false);
			webView.setWebChromeClient(new WebChromeClient());
			webView.loadData(desc, "text/html", "UTF-8");
			webView.requestFocus();
		}
		view.findViewById(R.id.product_detail_desc_layout).requestLayout();
	}

	@Override
	public void onBackPressed() {
		// Gives the caller the last shown position and whether it should reload.
		setResult(RESULT_OK,
				new Intent().putExtra("position", position).putExtra("isParentNeedRefesh", isParentNeedRefesh));
		super.onBackPressed();
	}

	/**
	 * Return and prev/next buttons of the top bar.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_return:
			onBackPressed();
			break;
		case R.id.btn_pre_page:
			turnPagesFlipper.turnPagePre();
			break;
		case R.id.btn_next_page:
			turnPagesFlipper.turnPageNext();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels pending image fetches before the activity goes away.
		CommImageFetcher.cancelAllTask();
		System.gc();
		super.onDestroy();
	}

	private void resetTouchParam() {
		x1 = 0;
		y1 = 0;
		x2 = 0;
		y2 = 0;
	}
	
	/**
	 * DAO callbacks: a list result replaces dataList, while an error keeps whatever list the DAO
	 * already has; both go on to onLoadFinished.
	 */
	private LoadDataTaskListener loadListener = new LoadDataTaskListener() {
		
		@Override
		public void onError(String errMsg) {
			dataList = dao.getDataList();
			onLoadFinished();
		}
		
		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> datalist) {
			dataList = datalist;
			onLoadFinished();
		}
		
		@Override
		public void onLoadDataFinished(ParamMap result) {
		}
	};
	
	/**
	 * On the DAO's first load the whole view is built; on later loads the flipper re-reads its
	 * data and the page counter is redrawn.
	 */
	private void onLoadFinished() {
		if (pd != null) {
			pd.dismiss();
		}
		if (dao.getIsFirstLoad()) {
			initView();
		} else {
			turnPagesFlipper.setDataParams();
			pageTitle.setText(new StringBuilder()
					.append(turnPagesFlipper.getCurPageIndex() + 1).append("/")
					.append(turnPagesFlipper.getPageCount()).toString());
		}
		
	}
	
	/**
	 * Builds the full-width bottom popup with share, comment and WeChat buttons; the menu key
	 * closes it while shown, and the WeChat button is hidden when no WeChat app id is stored.
	 */
	private void initPopuWindow() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		sub_view = inflater.inflate(R.layout.popup_menu, null);
		mPopupWindow = new PopupWindow(sub_view, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popup_menu_bg));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow
				.setAnimationStyle(android.R.style.Animation_Dialog);
		mPopupWindow.update();
		mPopupWindow.setTouchable(true);
		mPopupWindow.setFocusable(true);
		// Focusable in touch mode so the content view receives the menu key.
		sub_view.setFocusableInTouchMode(true);
		sub_view.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_MENU && mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
					result = true;
				}
				return result;
			}
		});
		sub_view.findViewById(R.id.popup_menu_web_layout).setVisibility(View.GONE);
		sub_view.findViewById(R.id.popup_menu_weixing_btn).setOnClickListener(popupMenuOnClickListener);
		sub_view.findViewById(R.id.popup_menu_forward_btn).setOnClickListener(popupMenuOnClickListener);
		sub_view.findViewById(R.id.popup_menu_comment_btn).setOnClickListener(popupMenuOnClickListener);
		String wxAppid = ShareDataLocal.getInstance(ProductDetailActivity.this)
				.getWXAppid();
		if (wxAppid == null || wxAppid.length() == 0) {
			sub_view.findViewById(R.id.popup_menu_weixing_btn).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Strips paragraph tags and newline, return and tab characters.
	 */
	private String replaceString(String s) {
		return s.replace("<p>", "").replace("<p/>", "").replace("</p>", "")
				.replace("\n", "").replace("\r", "").replace("\t",
						"");
	}
	
	/**
	 * Transaction tag for a WeChat request: type followed by the current time in milliseconds, or
	 * the time alone for a null type.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	
	/**
	 * Lowest itemprice in a non-empty list; [500, 300, 800] gives 300, and ties keep the first.
	 */
	private int getMinPrice(ArrayList<ProductStandard> standardList) {
		int m = 0;
		final int length = standardList.size();
		for (int i = 0; i < length; ++i) {
			if (standardList.get(i).itemprice < standardList.get(m).itemprice) {
				m = i;
			}
		}
		return standardList.get(m).itemprice;
	}

	/**
	 * Highest itemprice by the same scan; [500, 300, 800] gives 800.
	 */
	private int getMaxPrice(ArrayList<ProductStandard> standardList) {
		int m = 0;
		final int length = standardList.size();
		for (int i = 0; i < length; ++i) {
			if (standardList.get(i).itemprice > standardList.get(m).itemprice) {
				m = i;
			}
		}
		return standardList.get(m).itemprice;
	}
	
	/**
	 * Shares product as a WeChat web page, to the timeline when isFriend is true and to a chat
	 * otherwise. The link is wx_share_url_prefix, app id, "/type/products/mid/", module id, "/id/"
	 * and product id. The description gives one price or a range such as "￥3.0~8.0, ", then a buy
	 * prompt, cut to 40 characters. Without pictures it sends at once; otherwise the first picture
	 * becomes the thumbnail.
	 */
	private void send2WX(Product product, boolean isFriend){
		if (module == null) {
			return;
		}
		if(progressDialog == null){
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setMessage(res.getString(R.string.submiting_please_wait));
		progressDialog.show();
		String wxAppid = ShareDataLocal.getInstance(ProductDetailActivity.this)
				.getWXAppid();
		final IWXAPI apiWX = WXAPIFactory.createWXAPI(ProductDetailActivity.this,
				wxAppid, true);
		apiWX.registerApp(wxAppid);
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getResources().getString(R.string.wx_share_url_prefix)+ShareDataLocal.getInstance(this).getAppInfoId()+"/"
				+ "type/products/mid/"
				+ module.id
				+ "/id/"
				+ product.id;
		final WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = HtmlRegexpUtil.getNoHTMLString(product.itemname, product.itemname.length());
		String desc = "";
		ArrayList<ProductStandard> standardList = new ArrayList<ProductStandard>();
		standardList = product.standardList;
		if (standardList != null && standardList.size() != 0) {
			int min0 = getMinPrice(product.standardList);
			int max0 = getMaxPrice(product.standardList);
			// Equal lowest and highest prices mean a single price for all standards.
			if (min0 == max0) {
				desc += res.getString(R.string.price_tips) + "￥" + min0 / 100.0 + ", ";
			} else {
				desc += res.getString(R.string.price_tips) + "￥" + min0 / 100.0 + "~" + max0 / 100.0
						+ ", ";
			}
		}
		desc += res.getString(R.string.more_favor_go_to_buy);
		if (desc != null && desc.length() > 40) {
			desc = desc.substring(0, 40);
		}
		msg.description = desc;
		String[] pics = StringUtils
				.split(product.itempic == null ? "" : product.itempic,
						",");
		if (pics == null || pics.length == 0) {
			final SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("text"); 
			req.message = msg;
			req.scene = isFriend ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			apiWX.sendReq(req);
			progressDialog.dismiss();
			return;
		}
		
		// Loads the first picture at half the screen's width and height before scaling it to the
		// thumbnail.
		CommImageFetcher.loadImageFromResUri(
				ProductDetailActivity.this, pics[0],
				App.getMetrics(ProductDetailActivity.this).widthPixels / 2, App
						.getMetrics(ProductDetailActivity.this).heightPixels / 2,
				new CommImageFetcher.OnImageFetchedListener() {

					@Override
					public void onImageFetched(String url, Bitmap bitmap) {
						if (bitmap != null) {
							Bitmap wxThumbBmp = Bitmap.createScaledBitmap(bitmap, thumbBmpW,
									thumbBmpW, true);
							msg.thumbData = CheckUtil.bmpToByteArray(wxThumbBmp, true);
							// Over 30,000 bytes, the side shrinks by 20, e.g. 120 to 100, and the
							// picture is encoded once more; that second result is used as it is.
							if (msg.thumbData.length > MAX_THUMB_SIZE) {
								msg.thumbData = null;
								thumbBmpW -= 20;
								wxThumbBmp = Bitmap.createScaledBitmap(bitmap, thumbBmpW,
										thumbBmpW, true);
								msg.thumbData = CheckUtil.bmpToByteArray(wxThumbBmp, true);
							}

							final SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("webpage");
							req.message = msg;
							req.scene = isFriend ? SendMessageToWX.Req.WXSceneTimeline
									: SendMessageToWX.Req.WXSceneSession;
							apiWX.sendReq(req);
							progressDialog.dismiss();
						} else {
							final SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("text"); 
							req.message = msg;
							req.scene = isFriend ? SendMessageToWX.Req.WXSceneTimeline
									: SendMessageToWX.Req.WXSceneSession;
							apiWX.sendReq(req);
							progressDialog.dismiss();
						}
					}
				});
	}
	
	/**
	 * Shows the popup at the bottom over popup_menu_layout when it exists and is not already
	 * showing.
	 */
	private void showPopupWindow() {
		if (mPopupWindow != null && !mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(
					(View) findViewById(R.id.popup_menu_layout),
					Gravity.BOTTOM, 0, 0);
		}
	}


	/**
	 * Timer task that asks mHandler to show the popup, so the popup is shown on the handler's
	 * thread and not the timer's.
	 */
	private class showPopupWindow extends TimerTask {
		
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			mHandler.sendMessage(message);
		}
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showPopupWindow();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * One item makes the menu exist, so the menu key reaches onMenuOpened.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return true;
	}
	
	/**
	 * Shows the popup in place of the options menu; returning false keeps the system menu closed.
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (mPopupWindow != null && !mPopupWindow.isShowing()) {
			mPopupWindow.showAtLocation(
					(View) findViewById(R.id.popup_menu_layout),
					Gravity.BOTTOM, 0, 0);
		}
		return false;
	}
	
	/**
	 * Results: 0, a comment was written and the page is redrawn; 1, cart or login, with a product
	 * refresh when the cart was submitted; 90, the share result as a toast, also on a non-OK
	 * result with data; 99, a Weibo account was bound, so the share runs at once with the returned
	 * type.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case COMMENT_REQUEST:
				// Rebinding the page also reloads its comments from the first page.
				Product item = (Product) dataList.get(position);
				refreshCurrentView(item);
				break;
			case 1:
				isSubmitChat = data.getBooleanExtra("isSubmitChat", false);
				if (isSubmitChat) {
					isParentNeedRefesh = true;
					refreshCurrentData();
				}
				break;
			case 90:
				Toast.makeText(ProductDetailActivity.this,
						data.getStringExtra("toast"), Toast.LENGTH_LONG)
						.show();
				break;
			case 99:
				Toast.makeText(ProductDetailActivity.this,
						res.getString(R.string.bind_weibo_ok),
						Toast.LENGTH_SHORT).show();
				if (data.hasExtra("weiboType")) {
					int weiboType = data.getIntExtra("weiboType", 0);
					shareWeibo(weiboType);
				}
				break;
			default:
				break;
			}
		} else {
			if (requestCode == 90 && data != null) {
				Toast.makeText(ProductDetailActivity.this,
						data.getStringExtra("toast"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Weibo type chosen in the share dialog, read by the bind dialog's click and passed to
	 * WeiboBindActivity.
	 */
	private int weiboType = 0;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_SHARE) {
			dialog = new AlertDialog.Builder(ProductDetailActivity.this).setItems(
					R.array.share_weibo_items,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0
									&& ShareDataLocal.getInstance(
											ProductDetailActivity.this)
											.getSinaWeiboToken() == null) {
								weiboType = 0;
								showDialog(DIALOG_BIND);
							} else if (which == 1
									&& ShareDataLocal.getInstance(
											ProductDetailActivity.this)
											.getTencentWeiboToken() == null) {
								weiboType = 1;
								showDialog(DIALOG_BIND);
							} else {
								shareWeibo(which);
							}
						}
					}).create();
		} else if (id == DIALOG_BIND) {
			if (weiboType == 1) {
				Toast.makeText(ProductDetailActivity.this,
						res.getString(R.string.not_open_weibo_share), Toast.LENGTH_SHORT)
						.show();
			} else {
				dialog = new AlertDialog.Builder(ProductDetailActivity.this)
						.setTitle(res.getString(R.string.prompt))
						.setMessage(res.getString(R.string.unbind_weibo_bind_now))
						.setNegativeButton(res.getString(R.string.cancel), null)
						.setNeutralButton(res.getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												ProductDetailActivity.this,
												WeiboBindActivity.class);
										intent.putExtra("weiboType", weiboType);
										startActivityForResult(intent, 99);
									}
								})
						.create();
			}
		} else if (id == DIALOG_WEIXIN) {
			dialog = new AlertDialog.Builder(ProductDetailActivity.this)
			.setItems(
					R.array.share_weixin_items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String wxAppid = ShareDataLocal.getInstance(ProductDetailActivity.this)
									.getWXAppid();
							final IWXAPI apiWX = WXAPIFactory.createWXAPI(
									ProductDetailActivity.this, wxAppid, true);
							if (!apiWX.isWXAppInstalled()) {
								Toast.makeText(ProductDetailActivity.this,
										res.getString(R.string.install_weixin_first),
										Toast.LENGTH_SHORT).show();
								removeDialog(DIALOG_WEIXIN);
								return;
							}
							if (!apiWX.isWXAppSupportAPI()) {
								Toast.makeText(
										ProductDetailActivity.this,
										res.getString(R.string.cannot_share_install_weixin),
										Toast.LENGTH_SHORT).show();
								removeDialog(DIALOG_WEIXIN);
								return;
							}
							if (which == 0) {
								send2WX((Product) dataList.get(position), false);
							} else {
								send2WX((Product) dataList.get(position), true);
							}
						}
					}).create();
		}
		
		return dialog;
	}
	
	
	/**
	 * Builds the share text from the product and the chosen standard, with the price in yuan and a
	 * product link, and opens the share screen with request code 90. Without a standard the format
	 * and price are left out. The product needs a non-null itemdesc.
	 */
	private void shareWeibo(int type) {
		Product m = (Product) dataList.get(position);
		m.itemdesc.length();
		String content;
		// In both branches the link is share_url_prefix followed by the product id and "&type=3".
		if (m.standardList == null || m.standardList.size() == 0) {
			content = m.itemname + "，" + res.getString(R.string.more_favor_go_to_buy)
						+ getResources().getString(R.string.share_url_prefix)
						+ m.id + "&type=3";
		} else {
			// Uses the picked standard's value and price, e.g. itemprice 1250 shows 12.5.
			ProductStandard ps = m.standardList.get(stantardType);
			content = m.itemname + "，" + res.getString(R.string.format_tips)
						+ ps.value + "，" + res.getString(R.string.price_tips)
						+ ps.itemprice / 100.0 + res.getString(R.string.yuan_go_to_buy)
						+ getResources().getString(R.string.share_url_prefix)
						+ m.id + "&type=3";
		}
		Intent it = new Intent(ProductDetailActivity.this,
				WeiboShareActivity.class);
		it.putExtra("weiboType", type);
		it.putExtra("com.weibo.android.content", content);
		startActivityForResult(it, 90);
	}

	@Override
	public String getTopBarTitle() {
		return currentProduct!=null?currentProduct.itemname:res.getString(R.string.product_detail);
	}
	
	/**
	 * Fetches the product at position again by id and, on success, replaces every entry with that
	 * id in dataList and redraws the current page. The "datas" bytes are read little-endian: a
	 * leading int is skipped, then count products are decoded in turn, and the last becomes
	 * currentProduct. A decode error is only printed; a request error clears isSubmitChat.
	 */
	private void refreshCurrentData() {
		final Product product = (Product) dataList.get(position);
		ParamMap params = new ParamMap();
		params.put("id", product.id);
		CommAsyncTask task = new CommAsyncTask(ProductDetailActivity.this,
				"getProductById", new TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {
						int result = param.getInt("result");
						if (result == 0) {
							int count = param.getInt("count");
							if (count != 0) {
								byte[] datas = (byte[]) param.get("datas");
								LEDataInputStream is = new LEDataInputStream(
										new ByteArrayInputStream(datas));
								try {
									is.readInt();
									for (int i = 0; i < count; ++i) {
										currentProduct = new Product();
										currentProduct.loadFromServerData(is);
									}
									for (int i = 0; i < dataList.size(); i++) {
										Product tmp = (Product) dataList.get(i);
										if (tmp.id == currentProduct.id) {
											dataList.set(i, currentProduct);
										}
									}
									refreshCurrentView(currentProduct);
									
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					@Override
					public void onError(String err) {
						isSubmitChat = false;
					}
				});
		task.execute(params);
	}
	
	/**
	 * Handler whose what-0 message shows recevieDialog; showReceiveDialog sends it.
	 */
	class MHandler extends Handler {  
		   
	    public void handleMessage (Message msg)
	    {  
	    	switch (msg.what) {
			case 0:
				recevieDialog.show(); 
				break;
			default:
				break;
			}
	        super.handleMessage(msg);  
	   }
	}  

	/**
	 * Tells the flipper there is one product per page and one column, with dataList.size()
	 * records; row styles and weights are left null.
	 */
	public class DetailPageAdapter implements PageAdapter {

		@Override
		public int getPageSize() {
			return 1;
		}

		@Override
		public String getLineColor() {
			return "#ffcdcdcd";
		}

		@Override
		public int getLineSize() {
			return 0;
		}

		@Override
		public int getRecordCount() {
			return dataList.size();
		}

		@Override
		public int getMaxCols() {
			return 1;
		}

		@Override
		public ArrayList<int[]> getRowStylesInPage(int pageIndex) {
			return null;
		}

		@Override
		public int[] getRowHeightWeights(ArrayList<int[]> rowStyles) {
			return null;
		}

		@Override
		public void onItemClickListener(int position, View view, int pageIndex) {
		}

		@Override
		public View getPageItemView(int position, int style, View itemView) {
			final Product item = (Product) dataList.get(position);
			if (item.itempic == null) {
				item.itempic = "";
			}
			if (itemView == null) {
				itemView = LayoutInflater.from(ProductDetailActivity.this)
						.inflate(R.layout.product_detail_item, null);
			}
			initItemView(item, itemView);
			itemView.requestLayout();
			return itemView;
		}
	}
	
	/**
	 * Comment rows for one page; mList is the same list loadProductCommment fills, so adding to it
	 * and calling notifyDataSetChanged shows the new rows.
	 */
	private class ProductCommentAdapter extends BaseAdapter {

		private ArrayList<Comment> mList = new ArrayList<Comment>();
		private Context mContext;
		
		public ProductCommentAdapter(Context context, Product product,
				ArrayList<Comment> list, ListView itemListView) {
			mContext = context;
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comment item = mList.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(ProductDetailActivity.this)
						.inflate(R.layout.product_detail_comment_item, null);
			}
			TextView name = (TextView)convertView.findViewById(R.id.product_detail_comment_name);
			TextView time = (TextView)convertView.findViewById(R.id.product_detail_comment_time);
			TextView content = (TextView)convertView.findViewById(R.id.product_detail_comment_content);
			if (item.nickname == null || item.nickname.length() == 0) {
				item.nickname = res.getString(R.string.comment_user_info)+item.uteid;
			}
			name.setText(item.nickname);
			time.setText(DateUtil.getReadableStr(new Date(item.commenttime), mContext));
			content.setText(item.content);
			return convertView;
		}

	}
}
