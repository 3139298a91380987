/*
 * Lists the comments on one business activity in a pull-to-refresh list and posts new ones.
 * onCreate reads the module and activity from the intent extras. It then sets up a CommentDAO with
 * comment type 5, a page size of 30 and start id 0, and starts the first load. Each DAO callback
 * replaces dataList and calls updateMsgView, which rebinds the adapter and decides whether the
 * paging footer stays. Scrolling to the bottom pages on from the last comment's commentiid. A
 * successful post reloads from start id 0.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.dao.BaseMapDAO;
import cn.meltavo.mveker.dao.CommentDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.BusinessAct;
import cn.meltavo.mveker.vo.Comment;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Date;

public class ActionCommentActivity extends BaseActivity {

	/**
	 * Request code for the login screen; onActivityResult only calls super, so after logging in
	 * the user taps submit again to post.
	 */
	private static final int LOGIN_REQUEST = 1;
	private TextView contentTv;
	private PullToRefreshListView cListView;
	private CommentAdapter adpter;
	private LinearLayout loadProgressBar; // loading加载的圆形进度条
	private TextView moreTextView;// 加载
	private View pageLoadView;// 加载view
	private cn.meltavo.mveker.vo.Module module;
	private BusinessAct busiAct;
	private CommentDAO dao;
	private User user;
	/**
	 * Shared by the DAO callbacks and the adapter; each callback swaps in a new list, and
	 * updateMsgView points the adapter at it.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	/**
	 * False while a load-more request is in flight, so repeated scroll events at the bottom start
	 * only one request; updateMsgView sets it back to true.
	 */
	private boolean isLoadMoreFinish = true;

	@Override
	public String getTopBarTitle() {
		return res.getString(R.string.act_comment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.owner_comment);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			module = (cn.meltavo.mveker.vo.Module) extras.get("tabModule");
			busiAct = (BusinessAct) extras.get("busiAct");
		}

		setModuleStyle();

		// 8 is View.GONE; these top-bar buttons are hidden on this screen.
		btnNext.setVisibility(8);
		btnPre.setVisibility(8);
		btnMineCoupon.setVisibility(8);
		btnShopingChat.setVisibility(8);
		if (this.btnCardExpend != null) {
			btnCardExpend.setVisibility(8);
		}

		contentTv = (TextView) findViewById(R.id.owner_comment_content);
		findViewById(R.id.btn_owner_comment_submit).setOnClickListener(this);
		user = ShareDataLocal.getInstance(this).getUserInfo();

		cListView = (PullToRefreshListView) findViewById(R.id.owner_comment_list);
		adpter = new CommentAdapter(this, dataList);
		cListView.setAdapter(adpter);
		cListView.setSelection(1);

		// 加载评论列表
		if (module != null) {
			// The cache key is separate for each app and module, e.g. app info id 7 and module 12
			// give "datakey_business_act_7_12".
			String moduleChacheKeyStr = "datakey_business_act_"
					+ ShareDataLocal.getInstance(this).getAppInfoId() + "_"
					+ module.id;
			if (loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			// dao is only created when a module extra is present; the scroll listener checks for
			// null before paging.
			dao = new CommentDAO(this, module, moduleChacheKeyStr, listener);
			// Type 5 is the same type that addComment posts, so new comments appear in this list
			// after the reload.
			dao.setCommenttype(5);
			dao.setInfoid(busiAct.id);
			dao.setLimit(30);
			dao.setStartid(0);
			dao.setIsCallback(true);
			dao.loadDataList(true);
		}

		// when user click a item in listView
		cListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Shifts the adapter position back by one for the list's leading row; a position
				// equal to the list size is the footer and is skipped.
				position = position - 1;
				if (position != dataList.size()) {
					Comment item = (Comment) dataList.get(position);
				}
			}
		});

		// 下拉刷新
		cListView
				.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						// Marks this as a refresh, so the callback ends the pull animation, and
						// restarts paging from start id 0.
						dao.setIsRefresh(true);
						dao.setStartid(0);
						dao.setIsCallback(true);
						dao.loadDataList(true);
					}
				});

		// 滑动监听加载更多时执行的①函数 addListFooterMore();
		cListView.setOnScrollListener(new MyOnScrollListener());

		if (parent != null) {
			parent.onLoadedSubActivity(false);
		}
	}

	public final class MyOnScrollListener implements AbsListView.OnScrollListener {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The pull-to-refresh list needs the first visible index to decide when the header may
			// be pulled.
			cListView.firstItemIndex = firstVisibleItem;
			// A page shorter than the limit means the server has no more comments, so paging stops
			// here.
			if (dao == null || dao.count < dao.getLimit()) {
				return;
			}
			int totalItem = firstVisibleItem + visibleItemCount;
			// 当前的总页数
			int currenPage = totalItemCount / dao.getLimit();
			currenPage = currenPage + 1;
			// Fires when the last row is visible, e.g. first 20 plus 10 visible equals a total of
			// 30. The guard ensures one request per page.
			if ((totalItem == totalItemCount) && isLoadMoreFinish) {
				isLoadMoreFinish = false;
				if (dao.count < dao.getLimit()) {
					cListView.removeFooterView(pageLoadView);
				} else {
					// Adds the footer only if none is attached, so repeated pages never stack
					// footers.
					if (cListView.getFooterViewsCount() == 0) {
						addListFooterMore();
					}
				}
				loadMore();
			}
		}
	}

	/**
	 * 加载更多数据
	 */
	private void loadMore() {
		isLoadDataProbar(true);

		// Paging uses a cursor: an empty list starts at id 0, otherwise at the commentiid of the
		// last comment shown.
		if (dataList == null || dataList.size() == 0) {
			dao.setStartid(0);
		} else {
			Comment item = (Comment) dataList.get(dataList.size() - 1);
			dao.setStartid(item.commentiid);
		}
		// The flag tells the callback to reset the footer, and tells updateMsgView to keep the
		// scroll position instead of jumping to the top.
		dao.setIsLoadMore(true);
		dao.loadMoreDataList();
	}

	/**
	 * ① 滑动monitor监听到移动至底部添加刷新listView
	 */
	private void addListFooterMore() {
		// Inflates a fresh footer and replaces pageLoadView, so a later removeFooterView removes
		// this same view; it opens with the spinner showing.
		pageLoadView = LayoutInflater.from(this).inflate(
				R.layout.list_magazine_page_load, null);
		moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
		loadProgressBar = (LinearLayout) pageLoadView
				.findViewById(R.id.load_id);
		moreTextView.setVisibility(View.GONE);
		loadProgressBar.setVisibility(View.VISIBLE);
		cListView.addFooterView(pageLoadView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * dao loaded dataList update UI
	 */
	@SuppressWarnings("unchecked")
	private void updateMsgView() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		// Releases the load-more guard on both success and error, because both callbacks end here.
		isLoadMoreFinish = true;
		adpter.mList = dataList;
		adpter.notifyDataSetChanged();

		TextView tv = (TextView) findViewById(R.id.list_empty_text);
		cListView.setEmptyView(tv);

		// Same rule as the scroll listener: drop the footer after a short page, otherwise make
		// sure one is attached.
		if (dao.count < dao.getLimit()) {
			cListView.removeFooterView(pageLoadView);
		} else {
			if (cListView.getFooterViewsCount() == 0) {
				addListFooterMore();
			}
		}
		// After load-more the position is kept and the flag is cleared; a first load or refresh
		// scrolls back to the top.
		if (dao.getIsLoadMore()) {
			dao.setIsLoadMore(false);
		} else {
			cListView.setSelection(0);
		}
	}

	/**
	 * Lazily inflates the footer and finds its views when loadMore runs before any footer exists;
	 * true shows the spinner, false shows the "more" text.
	 */
	private void isLoadDataProbar(boolean flag) {
		if (pageLoadView == null) {
			pageLoadView = LayoutInflater.from(this).inflate(
					R.layout.list_magazine_page_load, null);
		}
		if (moreTextView == null) {
			moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
		}

		if (loadProgressBar == null) {
			loadProgressBar = (LinearLayout) pageLoadView
					.findViewById(R.id.load_id);
		}
		if (flag) {
			moreTextView.setVisibility(View.GONE);
			loadProgressBar.setVisibility(View.VISIBLE);
		} else {
			moreTextView.setVisibility(View.VISIBLE);
			loadProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled, not auto-repeats; when embedded in a parent, the
		// parent handles back instead.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (parent == null) {
				pageTurn();
			}
		}
		// The key event is always reported as unhandled, including after pageTurn.
		return false;
	}

	private void pageTurn() {
		Intent data = new Intent();
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * dao load callbacks
	 */
	private BaseMapDAO.LoadDataTaskListener listener = new BaseMapDAO.LoadDataTaskListener() {
		// This screen only loads lists, so the single-result callback does nothing.
		public void onLoadDataFinished(ParamMap result) {
		}

		@SuppressWarnings("unchecked")
		public void onLoadDataListFinished(ArrayList<Parcelable> dataL) {
			// The DAO's list replaces what is shown rather than being appended to; a null result
			// becomes an empty list, so the adapter never sees null.
			dataList = dataL;
			if (dataList == null) {
				dataList = new ArrayList<Parcelable>();
			}
			if (dao.getIsRefresh()) {
				cListView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			if (dao.getIsLoadMore()) {
				isLoadDataProbar(false);
			}

			// Clearing the first-load flag after a success means a later error no longer notifies
			// the parent.
			dao.setIsFirstLoad(false);
			updateMsgView();
		}

		public void onError(String err) {
			if (dataList == null) {
				dataList = new ArrayList<Parcelable>();
			}
			if (dao.getIsRefresh()) {
				cListView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			if (dao.getIsLoadMore()) {
				isLoadDataProbar(false);
			}

			// Only a failed first load tells the embedding parent that this sub-activity has
			// finished loading.
			if (dao.isFirstLoad() && parent != null) {
				parent.onLoadedSubActivity(false);
			}
			// Blank error messages are suppressed; the list is still refreshed below so the footer
			// and spinner reset.
			if (err != null && err.trim().length() != 0) {
				Toast.makeText(ActionCommentActivity.this, err,
						Toast.LENGTH_SHORT).show();
			}
			updateMsgView();
		}
	};

	/**
	 * Binds Comment objects to owner_comment_item rows, reusing convertView when the list recycles
	 * it; item ids are always 0.
	 */
	private class CommentAdapter extends BaseAdapter {
		private ArrayList<Parcelable> mList;
		private Context mContext;

		public CommentAdapter(Context context, ArrayList<Parcelable> list) {
			mList = new ArrayList<Parcelable>();
			this.mContext = context;
			this.mList = list;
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
			Comment item = null;
			item = (Comment) mList.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(this.mContext).inflate(
						R.layout.owner_comment_item, null);
			}
			TextView name = (TextView) convertView
					.findViewById(R.id.owner_comment_name);
			TextView time = (TextView) convertView
					.findViewById(R.id.owner_comment_time);
			TextView content = (TextView) convertView
					.findViewById(R.id.owner_comment_content);

			// Fills in a display name. An empty nickname becomes the resource text plus uteid.
			// "游客" with uteid 42 becomes "游客42", and because the item itself is changed, later
			// redraws no longer match and add nothing more.
			if (item.nickname == null || item.nickname.length() == 0) {
				item.nickname = mContext.getResources().getString(
						R.string.comment_user_info)
						+ item.uteid;
			} else if (item.nickname.equals("游客")) {
				item.nickname += item.uteid;
			}
			name.setText(item.nickname);
			// commenttime is treated as epoch milliseconds.
			time.setText(DateUtil.getReadableStr(new Date(item.commenttime),
					mContext));
			content.setText(item.content);

			return convertView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			pageTurn();
			break;
		case R.id.btn_owner_comment_submit:
			// 隐藏虚拟键盘
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard first, so the toasts below are not covered.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(
						contentTv.getApplicationWindowToken(), 0);
			}
			// endtime is compared with the current time in milliseconds; once the activity has
			// ended, no comment is sent.
			if (busiAct.endtime < new Date().getTime()) {
				Toast.makeText(this,
						res.getString(R.string.expired_can_not_comment),
						Toast.LENGTH_SHORT).show();
			} else if (module.ifcommit == 1) {
				Toast.makeText(this, res.getString(R.string.module_can_not_comment),
						Toast.LENGTH_SHORT).show();
			} else {
				// Reads the stored user again, since a login may have happened after onCreate.
				User user = ShareDataLocal.getInstance(this).getUserInfo();
				if (user != null) {
					this.user = user;
					addComment();
				} else {
					Intent intent = new Intent(this, UserLoginActivity.class);
					startActivityForResult(intent, LOGIN_REQUEST);
				}
			}
			break;
		default:
			break;
		}
	}

	private void addComment() {
		String content = contentTv.getText().toString();
		// Blank input is refused with a toast before any request is built.
		if (content != null && content.length() != 0) {
			ParamMap paramMap = new ParamMap();
			paramMap.put("infoid", busiAct.id);
			paramMap.put("commenttype", 5);
			paramMap.put("uteid", user.uteid);
			paramMap.put("content", content);
			paramMap.put("moduleid", module.id);

			CommAsyncTask task = new CommAsyncTask(this, "addInfoComment",
					new CommAsyncTask.TaskFinishedListener() {

						@Override
						public void onFinished(ParamMap param) {
							int resultcode = param.getInt("resultcode");
							// Result code 1 means the post succeeded. The list is then reloaded as
							// a refresh from id 0, so the new comment appears, and the input is
							// cleared.
							if (resultcode == 1) {
								Toast.makeText(
										ActionCommentActivity.this,
										res.getString(R.string.add_review_comment_success),
										Toast.LENGTH_SHORT).show();
								dao.setIsRefresh(true);
								dao.setStartid(0);
								dao.setIsCallback(true);
								dao.loadDataList(true);
								contentTv.setText("");
							} else {
								Toast.makeText(
										ActionCommentActivity.this,
										res.getString(R.string.add_review_comment_failed),
										Toast.LENGTH_SHORT).show();
							}

						}

						public void onError(String err) {
							if (err != null && err.trim().length() != 0) {
								Toast.makeText(ActionCommentActivity.this, err,
										Toast.LENGTH_SHORT).show();
							}
						}
					});
			// CommAsyncTask shows this message while the post runs.
			task.setDialogMessage(res
					.getString(R.string.submiting_please_wait));
			task.execute(paramMap);
		} else {
			// 未嵌入父界面时用自身作为 Toast 的 Context
			Toast.makeText(getParent() != null ? getParent() : this,
					res.getString(R.string.comment_info_no_be_blank),
					Toast.LENGTH_SHORT).show();
		}
	}
}
