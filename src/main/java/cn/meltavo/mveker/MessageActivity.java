/*
 * Shows the current user's messages in a pull-to-refresh list and opens one in a dialog when it is
 * tapped. onCreate reads the module from the intent and wires up the list and its adapter. It then
 * asks the MessageDAO for the list; the first load and every pull both go through loadMessages.
 * The DAO answers through loadListener. On success it swaps dataList, closes the refresh header,
 * zeroes the stored unread count, tells the hosting parent when the first load ends and redraws
 * through updateMsgView.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.MessageDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.Constants;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Message;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Date;

/**
 * 消息中心（模块类型6）：当前用户收到的消息，打开时和下拉时从服务器刷新，点击一条查看全文。
 * 由主界面（"tabModule"）、通知栏和启动标签6打开。
 */
public class MessageActivity extends BaseActivity {
	private PullToRefreshListView listView;
	private MessageAdapter adapter;
	/**
	 * Starts empty and is replaced, not filled, by each successful load; item clicks index into
	 * it.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	/**
	 * Taken from the "tabModule" extra and stays null when the intent has no extras, a case
	 * getTopBarTitle allows for.
	 */
	private Module module;
	private MessageDAO dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			module = (Module) b.get("tabModule");
		}
		setModuleStyle();
		// The base page's next and previous buttons are hidden on this page.
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		listView = (PullToRefreshListView) findViewById(R.id.message_list);
		// The adapter first holds the empty dataList; updateMsgView points it at each loaded list.
		adapter = new MessageAdapter(this, dataList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 第0行是下拉刷新的头部
				if (position < 1) {
					return;
				}
				// Row positions are one ahead of dataList because of the header row, so tapping
				// position 3 opens dataList[2].
				showMessage((Message) dataList.get(position - 1));
			}
		});
		listView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				loadMessages();
			}
		});

		// Stays visible until the first answer, success or error, reaches updateMsgView.
		loadingBar.setVisibility(View.VISIBLE);
		// The DAO must exist before loadMessages runs; it reports back through loadListener.
		dao = new MessageDAO(this, module, null, loadListener);
		// 消息要最新的：每次打开都从服务器加载，替换缓存
		loadMessages();
	}

	/**
	 * Flags the request as a refresh so the listener later closes the pull header, then starts the
	 * load; used for the first load and for each pull.
	 */
	private void loadMessages() {
		dao.setIsRefresh(true);
		dao.setIsCallback(true);
		dao.loadDataList(true);
	}

	private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener() {
		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> list) {
			// A null list becomes an empty one, so the adapter's getCount never sees null.
			dataList = list;
			if (dataList == null) {
				dataList = new ArrayList<Parcelable>();
			}
			// Only a refresh-flagged load closes the header, and the flag is cleared so a later
			// answer does not close it again.
			if (dao.getIsRefresh()) {
				listView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			// 服务器把列出的消息记为已读，未读数随之清零
			ShareDataLocal.getInstance(MessageActivity.this).setNewMessageCount(0);
			// Only the first answer tells the parent that this sub-page has finished loading.
			if (dao.getFirstFlag()) {
				dao.setFirstFlag(false);
				if (parent != null) {
					parent.onLoadedSubActivity(false);
				}
			}
			updateMsgView();
		}

		@Override
		public void onError(String err) {
			// On error dataList keeps its previous contents and the unread count is left as it
			// was; the header, first-load report and redraw run as on success.
			if (dao.getIsRefresh()) {
				listView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			if (dao.getFirstFlag()) {
				dao.setFirstFlag(false);
				if (parent != null) {
					parent.onLoadedSubActivity(false);
				}
			}
			updateMsgView();
		}

		@Override
		public void onLoadDataFinished(ParamMap result) {
		}
	};

	/**
	 * Points the adapter at the current dataList, because loads replace the list object rather
	 * than fill it, then redraws.
	 */
	private void updateMsgView() {
		loadingBar.setVisibility(View.GONE);
		adapter.mList = dataList;
		adapter.notifyDataSetChanged();
		listView.setEmptyView(findViewById(R.id.list_empty_text));
	}

	/**
	 * 查看一条消息的全文
	 */
	private void showMessage(Message msg) {
		// Marks the local item as read so the row's new marker hides at once.
		msg.readflag = 1;
		adapter.notifyDataSetChanged();
		// When hosted inside another activity, the dialog is built on that parent activity.
		new AlertDialog.Builder(getParent() == null ? this : getParent())
				.setTitle(res.getString(getTypeName(msg.msgtype)))
				.setMessage(msg.msgcontent)
				.setPositiveButton(res.getString(R.string.Ensure), null)
				.show();
	}

	/**
	 * Title string for a message type; any type other than magazine, product or survey is shown as
	 * a business push.
	 */
	private int getTypeName(int msgtype) {
		switch (msgtype) {
		case Constants.TAG_MAGAZINE:
			return R.string.magazine;
		case Constants.TAG_PRODUCT:
			return R.string.product;
		case Constants.TAG_SURVEY:
			return R.string.questionnaire;
		default:
			return R.string.businesses_push;
		}
	}

	/**
	 * Row icon, chosen by the same cases as getTypeName.
	 */
	private int getTypeIcon(int msgtype) {
		switch (msgtype) {
		case Constants.TAG_MAGAZINE:
			return R.drawable.icon_message_magazine;
		case Constants.TAG_PRODUCT:
			return R.drawable.icon_message_product;
		case Constants.TAG_SURVEY:
			return R.drawable.icon_message_surey;
		default:
			return R.drawable.icon_message_normal;
		}
	}

	/**
	 * Hands RESULT_OK with an empty intent back to the caller and closes the page.
	 */
	private void pageTurn() {
		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first press of back, not an auto-repeat, closes the page, and only when there is
		// no parent; false is returned in every case.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (parent == null) {
				pageTurn();
			}
		}
		return false;
	}

	/**
	 * Reads its own mList, which updateMsgView keeps pointing at dataList.
	 */
	private class MessageAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<Parcelable> mList;

		public MessageAdapter(Context context, ArrayList<Parcelable> list) {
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
			// Ids are not used; clicks are handled by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message item = (Message) mList.get(position);
			View view = convertView;
			if (view == null) {
				// Rows are reused through convertView, and every field is set again below so a
				// reused row shows no stale values.
				view = LayoutInflater.from(mContext).inflate(R.layout.message_item, null);
			}
			((ImageView) view.findViewById(R.id.msg_type_icon)).setImageResource(getTypeIcon(item.msgtype));
			((TextView) view.findViewById(R.id.msg_type_name)).setText(getTypeName(item.msgtype));
			((TextView) view.findViewById(R.id.msg_time)).setText(DateUtil.getReadableStr(new Date(item.msgsendtime), mContext));
			((TextView) view.findViewById(R.id.msg_content)).setText(item.msgcontent);
			// readflag 0 means unread, which shows the new marker.
			view.findViewById(R.id.msg_is_new).setVisibility(item.readflag == 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return: {
			pageTurn();
			break;
		}
		case R.id.btn_left_menu:
		case R.id.btn_left_web_menu: {
			// The menu buttons act only when the parent is the sliding-menu host; the static
			// isMenuOpen decides whether to close or open.
			if (parent instanceof SlidingMenuMainActivity) {
				SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity) parent;
				if (SlidingMenuMainActivity.isMenuOpen) {
					menuAct.hideMenu();
				} else {
					menuAct.showMenu();
				}
			}
			break;
		}
		}
	}

	@Override
	public String getTopBarTitle() {
		// Inside an activity group the title is empty; otherwise it is the module name, falling
		// back to the message-center string.
		if (getParent() instanceof BaseActivityGroup) {
			return "";
		} else if (module != null && module.name != null) {
			return module.name;
		} else {
			return res.getString(R.string.message_center);
		}
	}
}
