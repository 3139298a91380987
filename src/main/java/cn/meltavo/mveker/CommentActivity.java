/*
 * Loads a record's comments page by page with "getInfoCommentListNew" and posts new ones with
 * "addInfoComment", both through CommAsyncTask. loadComments uses startid as a cursor: 0 starts
 * over, otherwise it holds the id of the last loaded comment. The list footer loads more only
 * while startid is non-zero and no load is running. A successful post clears the input, reloads
 * from the start and sets isCommentAdded, which onBackPressed turns into the result code.
 * CommentAdapter draws straight from commentList.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Comment;
import cn.meltavo.mveker.vo.Magazine;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * 一条记录（产品或杂志文章）的评论：分页浏览并发表评论。
 * 由 ProductDetailActivity（extra "product"）和 MagazineDetailActivity（extra "magazine"）打开，
 * 另带 "moduleid"；发表过评论则返回 RESULT_OK，让详情页刷新评论。
 */
public class CommentActivity extends BaseActivity {

	/**
	 * Page size; a response with fewer comments than this is taken as the last page.
	 */
	private static final int COMMENT_LIMIT = 20;

	/**
	 * Id of the product or article whose comments are shown and posted.
	 */
	private long infoid;
	// 产品评论 3，杂志评论 1，与详情页读取评论时一致
	private int commenttype;
	private long moduleid;
	/**
	 * Paging cursor: 0 means start from the top, or, after a load, that nothing more is left.
	 */
	private long startid = 0;
	/**
	 * Set after the first successful post; onBackPressed returns RESULT_OK only if it is set.
	 */
	private boolean isCommentAdded = false;

	private ArrayList<Comment> commentList = new ArrayList<Comment>();
	private CommentAdapter adapter;
	private EditText contentEt;
	private View pageLoadView;
	private TextView moreTextView;
	private View loadProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comment);

		Bundle bundle = getIntent().getExtras();
		// Extras without "product" are read as a magazine, so one of the two keys must be present.
		if (bundle.containsKey("product")) {
			infoid = ((Product) bundle.getParcelable("product")).id;
			commenttype = 3;
		} else {
			infoid = ((Magazine) bundle.getParcelable("magazine")).id;
			commenttype = 1;
		}
		// Sent only with new comments, not when reading them.
		moduleid = bundle.getLong("moduleid");

		setModuleStyle();
		// setModuleStyle shows the page arrows, and this screen has no pages, so they are hidden
		// again.
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);

		contentEt = (EditText) findViewById(R.id.comment_content);
		findViewById(R.id.btn_comment).setOnClickListener(this);

		ListView listView = (ListView) findViewById(android.R.id.list);
		pageLoadView = LayoutInflater.from(this).inflate(R.layout.list_magazine_page_load, null);
		moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
		loadProgressBar = pageLoadView.findViewById(R.id.load_id);
		// The footer tap loads more only when the progress bar is hidden and startid is non-zero,
		// so repeated taps cannot fetch the same page twice.
		pageLoadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loadProgressBar.getVisibility() != View.VISIBLE && startid != 0) {
					loadComments(true);
				}
			}
		});
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(pageLoadView);
		adapter = new CommentAdapter(this);
		listView.setAdapter(adapter);

		loadComments(false);
	}

	/**
	 * 读一页评论：isLoadMore 时从最后一条之后读，否则从头读并替换列表。
	 */
	private void loadComments(final boolean isLoadMore) {
		// A fresh load resets the cursor; the list itself is cleared only when results arrive, so
		// old comments stay visible while loading.
		if (!isLoadMore) {
			startid = 0;
		}
		moreTextView.setVisibility(View.GONE);
		loadProgressBar.setVisibility(View.VISIBLE);

		ParamMap params = new ParamMap();
		params.put("infoid", infoid);
		params.put("uteid", ShareDataLocal.getInstance(this).getUserInfo().uteid);
		params.put("startid", startid);
		params.put("limit", COMMENT_LIMIT);
		params.put("commenttype", commenttype);
		new CommAsyncTask(this, "getInfoCommentListNew", new CommAsyncTask.TaskFinishedListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onFinished(ParamMap param) {
				if (!isLoadMore) {
					commentList.clear();
				}
				Object dataObj = param.get("datas");
				// "datas" may arrive as a Vector or as an array of ParamMap; any other shape, or a
				// count of 0, adds nothing.
				if (param.getInt("count") > 0 && dataObj instanceof Vector) {
					for (ParamMap pm : (Vector<ParamMap>) dataObj) {
						addComment(pm);
					}
				} else if (param.getInt("count") > 0 && dataObj instanceof ParamMap[]) {
					for (ParamMap pm : (ParamMap[]) dataObj) {
						addComment(pm);
					}
				}
				// 一页不满即已读完
				boolean hasMore = param.getInt("count") >= COMMENT_LIMIT;
				startid = hasMore ? commentList.get(commentList.size() - 1).commentiid : 0;
				loadProgressBar.setVisibility(View.GONE);
				moreTextView.setVisibility(View.VISIBLE);
				// The footer text depends on the state: no comments, more to read, or all loaded.
				moreTextView.setText(res.getString(commentList.isEmpty() ? R.string.comment_nomore_info
						: hasMore ? R.string.scan_more_comment : R.string.comment_all_data_is_load));
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(String err) {
				// On error the footer is shown again so the user can retry; blank error texts show
				// no toast.
				loadProgressBar.setVisibility(View.GONE);
				moreTextView.setVisibility(View.VISIBLE);
				if (err != null && err.trim().length() != 0) {
					Toast.makeText(CommentActivity.this, err, Toast.LENGTH_SHORT).show();
				}
			}
		}).execute(params);
	}

	/**
	 * Turns one server map into a Comment and appends it, keeping server order.
	 */
	private void addComment(ParamMap pm) {
		Comment c = new Comment();
		c.loadFromServerMapData(pm);
		commentList.add(c);
	}

	private void sendComment() {
		String content = contentEt.getText().toString();
		// Blank content is rejected before any request; non-blank content is sent untrimmed.
		if (content.trim().length() == 0) {
			Toast.makeText(this, res.getString(R.string.comment_info_can_not_null), Toast.LENGTH_SHORT).show();
			return;
		}
		ParamMap params = new ParamMap();
		params.put("infoid", infoid);
		params.put("commenttype", commenttype);
		params.put("uteid", ShareDataLocal.getInstance(this).getUserInfo().uteid);
		params.put("content", content);
		params.put("moduleid", moduleid);
		new CommAsyncTask(this, "addInfoComment", new CommAsyncTask.TaskFinishedListener() {

			@Override
			public void onFinished(ParamMap param) {
				// Only resultcode 1 counts as success; any other value shows the failure toast.
				if (param.getInt("resultcode") == 1) {
					Toast.makeText(CommentActivity.this, res.getString(R.string.add_comment_ok), Toast.LENGTH_SHORT).show();
					isCommentAdded = true;
					contentEt.setText("");
					// Reloads from the first page so the new comment appears in the list.
					loadComments(false);
				} else {
					Toast.makeText(CommentActivity.this, res.getString(R.string.add_comment_failed), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onError(String err) {
				if (err != null && err.trim().length() != 0) {
					Toast.makeText(CommentActivity.this, err, Toast.LENGTH_SHORT).show();
				}
			}
		}).setDialogMessage(res.getString(R.string.submiting_please_wait)).execute(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_comment:
			// The soft keyboard is hidden before sending.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(contentEt.getWindowToken(), 0);
			sendComment();
			break;
		case R.id.btn_return:
			// Return goes through onBackPressed so the result code is set in one place.
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// An empty intent is sent either way; RESULT_OK only after at least one successful post.
		setResult(isCommentAdded ? RESULT_OK : RESULT_CANCELED, new Intent());
		super.onBackPressed();
	}

	@Override
	public String getTopBarTitle() {
		return res.getString(R.string.comment);
	}

	private class CommentAdapter extends BaseAdapter {
		private Context mContext;

		public CommentAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return commentList.size();
		}

		@Override
		public Object getItem(int position) {
			return commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no ids of their own, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Comment item = commentList.get(position);
			// Rows are recycled, and every text view is set on each call, so a reused row keeps no
			// old text.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.magazine_comment_item, null);
			}
			// Without a nickname, the row shows the comment_user_info string followed by the
			// uteid.
			String name = item.nickname == null || item.nickname.length() == 0
					? res.getString(R.string.comment_user_info) + item.uteid : item.nickname;
			((TextView) convertView.findViewById(R.id.magazine_comment_username)).setText(name);
			((TextView) convertView.findViewById(R.id.magazine_comment_floor)).setText(
					item.floornum + res.getString(R.string.comment_user_floor));
			((TextView) convertView.findViewById(R.id.magazine_comment_publish_time)).setText(
					DateUtil.getReadableStr(new Date(item.commenttime), mContext));
			((TextView) convertView.findViewById(R.id.magazine_comment_content)).setText(item.content);
			return convertView;
		}
	}
}
