/*
 * Shows a paged list of comments for one module and lets a logged-in user post a new one. onCreate
 * sets up a CommentDAO (comment type 4, page size 30, start id 0) and requests the first page.
 * Every result or error comes back through loadListener, which swaps in the list and calls
 * updateMsgView to rebind the adapter and decide whether the load-more footer stays.
 * Pull-to-refresh, scrolling to the end and a successful post all drive the same DAO. Each first
 * sets a refresh or load-more flag so the listener knows which indicator to stop.
 */
package cn.meltavo.mveker;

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

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.dao.BaseMapDAO;
import cn.meltavo.mveker.dao.CommentDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Comment;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Date;

public class OwnerCommentActivity extends BaseActivity {

	/**
	 * Request code for the login screen; onActivityResult only delegates to super, so the login
	 * result is not acted on here.
	 */
	private static final int LOGIN_REQUEST = 1;
	private Module module;
	/**
	 * The adapter gets this reference at construction, but the listener replaces it, so
	 * updateMsgView must hand the new list to adpter.mList.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private CommentDAO dao;
	private User user;
	private PullToRefreshListView cListView;
	private CommentAdapter adpter;
	private TextView contentTv;
	/**
	 * True while no page request is pending; onScroll clears it before loadMore and updateMsgView
	 * sets it again, so one bottom-of-list hit triggers one request.
	 */
	private boolean isLoadMoreFinish = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.owner_comment);
		Bundle param = getIntent().getExtras();
		// Without a "tabModule" extra no DAO is created and nothing is loaded.
		if (param != null) {
			module = (Module) param.get("tabModule");
		}
		setModuleStyle();

		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		btnShopingChat.setVisibility(View.GONE);
		if (btnCardExpend != null) {
			btnCardExpend.setVisibility(View.GONE);
		}
		contentTv = (TextView) this.findViewById(R.id.owner_comment_content);
		this.findViewById(R.id.btn_owner_comment_submit).setOnClickListener(
				this);
		user = ShareDataLocal.getInstance(this).getUserInfo();
		cListView = (PullToRefreshListView) this
				.findViewById(R.id.owner_comment_list);

		adpter = new CommentAdapter(this, dataList);
		cListView.setAdapter(adpter);
		cListView.setSelection(1);
		if (module != null) {
			// Cache key per app and module, e.g. app info id 7 and module id 12 give
			// "datakey_7_12".
			String moduleChacheKeyStr = "datakey_"
					+ ShareDataLocal.getInstance(this).getAppInfoId() + "_"
					+ module.id;
			// Shown until updateMsgView hides it after the first result or error.
			if (loadingBar != null) {
				loadingBar.setVisibility(View.VISIBLE);
			}
			dao = new CommentDAO(this, module, moduleChacheKeyStr, loadListener);
			dao.setCommenttype(4);
			dao.setLimit(30);
			if (module != null) {
				dao.setInfoid(module.id);
			}
			dao.setStartid(0);
			dao.setIsCallback(true);
			dao.loadDataList(true);
		}
		cListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int pos = position - 1;
				if (pos != dataList.size()) {
					Comment comment = (Comment) dataList.get(pos);
				}
			}
		});
		cListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The refresh flag makes the listener call onRefreshComplete; start id 0 reloads
				// from the first comment.
				dao.setIsRefresh(true);
				dao.setStartid(0);
				if (module != null) {
					dao.setInfoid(module.id);
				}
				dao.setCommenttype(4);
				dao.setIsCallback(true);
				dao.loadDataList(true);
			}
		});
		cListView.setOnScrollListener(new MyOnScrollListener());

		if (parent != null) {
			parent.onLoadedSubActivity(false);
		}
	}

	/**
	 * Binds Comment items from mList; updateMsgView replaces mList with each new result before
	 * notifying.
	 */
	private class CommentAdapter extends BaseAdapter {
		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
		private Context mContext;

		public CommentAdapter(Context context, ArrayList<Parcelable> list) {
			mContext = context;
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comment item = (Comment) mList.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.owner_comment_item, null);
			}
			TextView name = (TextView) convertView
					.findViewById(R.id.owner_comment_name);
			TextView time = (TextView) convertView
					.findViewById(R.id.owner_comment_time);
			TextView content = (TextView) convertView
					.findViewById(R.id.owner_comment_content);
			// Missing nicknames become the comment_user_info string plus uteid, and the literal
			// nickname gets uteid appended. Both write back into the item, so the suffix is added
			// once: after the first bind the nickname no longer equals the literal.
			if (item.nickname == null || item.nickname.length() == 0) {
				item.nickname = res
						.getString(R.string.comment_user_info) + item.uteid;
			} else {
				if (item.nickname.equals("游客")) {
					item.nickname += item.uteid;
				}
			}
			name.setText(item.nickname);
			// commenttime is passed to new Date(long), i.e. read as epoch milliseconds.
			time.setText(DateUtil.getReadableStr(new Date(item.commenttime),
					mContext));

			content.setText(item.content);
			return convertView;
		}

	}

	private BaseMapDAO.LoadDataTaskListener loadListener = new BaseMapDAO.LoadDataTaskListener() {

		@Override
		public void onLoadDataFinished(ParamMap result) {

		}

		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> result) {
			// The DAO's list replaces the current one outright; a null result becomes an empty
			// list so later size() calls work.
			dataList = result;
			if (dataList == null) {
				dataList = new ArrayList<Parcelable>();
			}
			// Only a pull-to-refresh load stops the pull indicator, and the flag is cleared so
			// later loads don't repeat it.
			if (dao.getIsRefresh()) {
				cListView.onRefreshComplete();
				dao.setIsRefresh(false);
			}

			// Switches the footer back to its text; the load-more flag itself stays set until
			// updateMsgView reads it to decide on scrolling.
			if (dao.getIsLoadMore()) {
				isLoadDataProbar(false);
			}

			dao.setIsFirstLoad(false);
			updateMsgView();
		}

		@Override
		public void onError(String err) {
			// On error the existing list is kept; only a null one is replaced.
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

			// A failed first load still tells the hosting group that this sub-activity finished
			// loading.
			if (dao.isFirstLoad()) {
				if (parent != null) {
					parent.onLoadedSubActivity(false);
				}
			}

			if (err != null && err.trim().length() != 0) {
				Toast.makeText(OwnerCommentActivity.this, err,
						Toast.LENGTH_SHORT).show();
			}

			updateMsgView();
		}

	};
	private View pageLoadView;
	private TextView moreTextView;
	private LinearLayout loadProgressBar;

	/**
	 * Continues after the last shown comment: its commentiid becomes the start id, or 0 when the
	 * list is empty.
	 */
	private void loadMore() {
		isLoadDataProbar(true);
		if (dataList == null || dataList.size() == 0) {
			dao.setStartid(0);
		} else {
			Comment comment = (Comment) dataList.get(dataList.size() - 1);
			dao.setStartid(comment.commentiid);
		}
		dao.setIsLoadMore(true);
		dao.loadMoreDataList();
	}

	/**
	 * Creates a fresh footer in its loading state and attaches it below the list.
	 */
	private void addListFooterMore() {
		pageLoadView = LayoutInflater.from(this).inflate(
				R.layout.list_magazine_page_load, null);
		moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
		loadProgressBar = (LinearLayout) pageLoadView.findViewById(R.id.load_id);
		moreTextView.setVisibility(View.GONE);
		loadProgressBar.setVisibility(View.VISIBLE);
		cListView.addFooterView(pageLoadView);
	}

	public final class MyOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Keeps the pull-to-refresh list informed of the top visible row.
			cListView.firstItemIndex = firstVisibleItem;
			if (dao != null) {
				// When dao.count is below the page limit (e.g. 12 against 30) no further page is
				// requested; with no DAO nothing is requested at all.
				if (dao.count < dao.getLimit()) {
					return;
				}
			} else {
				return;
			}
			// lastItem equals totalItemCount only when the final row, footer included, is on
			// screen.
			int lastItem = firstVisibleItem + visibleItemCount;
			int currenPage = totalItemCount / dao.getLimit();
			int newPage = currenPage + 1;
			// 滚动到底了
			if (lastItem == totalItemCount) {
				if (isLoadMoreFinish) {
					isLoadMoreFinish = false;
					// Drops the footer if the last fetch was short, otherwise makes sure one is
					// attached before loading.
					if (dao.count < dao.getLimit()) {
						cListView.removeFooterView(pageLoadView);
					} else {
						if (cListView.getFooterViewsCount() == 0) {
							addListFooterMore();
						}
					}
					loadMore();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Runs after every result or error: hides the first-load bar, re-enables paging, rebinds, and
	 * syncs the footer with dao.count.
	 */
	private void updateMsgView() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		isLoadMoreFinish = true;
		adpter.mList = dataList;
		adpter.notifyDataSetChanged();
		TextView mTextViewNo = (TextView) findViewById(R.id.list_empty_text);
		// The empty-text view appears only when the adapter reports no rows.
		cListView.setEmptyView(mTextViewNo);
		// Same rule as onScroll: a full page (count reaching the limit) keeps the footer, a short
		// one removes it.
		if (dao.count < dao.getLimit()) {
			cListView.removeFooterView(pageLoadView);
		} else {
			if (cListView.getFooterViewsCount() == 0) {
				addListFooterMore();
			}
		}
		// After load-more the scroll position is kept and the flag is reset; any other load jumps
		// back to the top.
		if (dao.getIsLoadMore()) {
			dao.setIsLoadMore(false);
		} else {
			cListView.setSelection(0);
		}
	}

	/**
	 * Lazily inflates the footer so it works even before addListFooterMore has run; true shows the
	 * spinner, false shows the text.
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
			loadProgressBar = (LinearLayout) pageLoadView.findViewById(R.id.load_id);
		}
		if (flag) {
			moreTextView.setVisibility(View.GONE);
			loadProgressBar.setVisibility(View.VISIBLE);
		} else {
			moreTextView.setVisibility(View.VISIBLE);
			loadProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes this screen with RESULT_OK and an empty intent.
	 */
	private void pageTurn() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen only when it runs standalone; inside a parent group nothing is
		// done here. Returning false reports the key as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (parent == null) {
				pageTurn();
			}
		}
		return false;
	}

	private void addComment() {
		String content = contentTv.getText().toString();
		// Empty text only shows a toast; no request is sent.
		if (content == null || content.length() == 0) {
			Toast.makeText(OwnerCommentActivity.this,
					res.getString(R.string.comment_info_no_be_blank),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Posts with the same comment type 4 the list loads, tied to the module id and the current
		// user's uteid.
		ParamMap para = new ParamMap();
		if (module != null) {
			para.put("infoid", module.id);
		} else {
			para.put("infoid", 0);
		}
		para.put("commenttype", 4);
		para.put("uteid", user.uteid);
		para.put("content", content);
		para.put("moduleid", module.id);

		// "addInfoComment" is the remote method name given to CommAsyncTask, which shows the
		// submitting dialog while it runs.
		CommAsyncTask commTask = new CommAsyncTask(
				OwnerCommentActivity.this,
				"addInfoComment",
				new CommAsyncTask.TaskFinishedListener() {
					@Override
					public void onFinished(ParamMap result) {
						// Only resultcode 1 counts as success. It reloads from the start with the
						// refresh flag set, then clears the input.
						int resultcode = result.getInt("resultcode");
						if (resultcode == 1) {
							Toast.makeText(
									OwnerCommentActivity.this,
									res.getString(R.string.add_review_comment_success),
									Toast.LENGTH_SHORT).show();
							dao.setIsRefresh(true);
							dao.setStartid(0);
							dao.setIsCallback(true);
							dao.loadDataList(true);
							contentTv.setText("");
						} else {
							Toast.makeText(
									OwnerCommentActivity.this,
									res.getString(R.string.add_review_comment_failed),
									Toast.LENGTH_SHORT).show();

						}
					}

					@Override
					public void onError(String err) {

						if (err != null && err.trim().length() != 0) {
							Toast.makeText(OwnerCommentActivity.this, err,
									Toast.LENGTH_SHORT).show();
						}
					}

				});
		commTask.setDialogMessage(res
				.getString(R.string.submiting_please_wait));
		commTask.execute(para);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_return:
			pageTurn();
			break;

		case R.id.btn_owner_comment_submit:
			// 销毁虚拟键盘
			InputMethodManager imm = (InputMethodManager) v.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(
						contentTv.getApplicationWindowToken(), 0);
			}

			// ifcommit equal to 1 blocks posting with the comments-closed message.
			if (module.ifcommit == 1) {
				Toast.makeText(OwnerCommentActivity.this,
						res.getString(R.string.module_not_open_comments),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Reads the user again, since a login may have happened after onCreate; with no user
			// the login screen opens instead.
			user = ShareDataLocal.getInstance(OwnerCommentActivity.this)
					.getUserInfo();
			if (user != null) {
				addComment();
			} else {
				intent = new Intent(this, UserLoginActivity.class);
				this.startActivityForResult(intent, LOGIN_REQUEST);
			}
			break;

		case R.id.btn_left_menu:
		case R.id.btn_left_web_menu:
			// Toggles the sliding menu only when hosted by SlidingMenuMainActivity, using its
			// static isMenuOpen state.
			if (this.parent != null && this.parent instanceof SlidingMenuMainActivity) {
				SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity) this.parent;
				if (SlidingMenuMainActivity.isMenuOpen) {
					menuAct.hideMenu();
				} else {
					menuAct.showMenu();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public String getTopBarTitle() {
		// Empty title inside a BaseActivityGroup; otherwise the module name, falling back to the
		// owner_comment string.
		if (this.getParent() instanceof BaseActivityGroup){
			return "";
		}else if (module != null && module.name != null) {
			return module.name;
		}
		return res.getString(R.string.owner_comment);
	}

}
