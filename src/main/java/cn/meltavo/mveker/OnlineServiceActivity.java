/*
 * Runs an online customer-service chat screen: it loads messages from the server, shows them in a
 * pull-to-refresh list and sends the user's questions. onCreate builds the views and requests the
 * newest page through getMsgs(0, 1, maxCount). getMsgs decodes the binary reply into OnlineChat
 * items, adds them to contentList, removes repeated ids with clearRepeat and redraws through
 * refreshConentView. commitQs posts a question and, once the server accepts it, appends it
 * locally. A pull loads older history before the first message, and the notify broadcast reloads
 * the newest page after clearing the list through the shared isRrefresh flag.
 */
package cn.meltavo.mveker;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommAsyncTask.TaskFinishedListener;
import cn.meltavo.mveker.comp.OnResizeLinearLayout;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.comp.PullToRefreshListView.OnRefreshListener;
import cn.meltavo.mveker.local.OnlineShareDataLocal;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.OnlineChat;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OnlineServiceActivity extends BaseActivity implements OnClickListener{
	private static final String tag="OnlineServiceActivity";
	private ImageView onlineIcon;
	private PullToRefreshListView contentListView;
	/**
	 * The list the adapter draws; clearRepeat swaps in a new instance, so refreshConentView hands
	 * the current one back to the adapter each time.
	 */
	private ArrayList<Parcelable> contentList = new ArrayList<Parcelable>();
	private ContentAdapter adapter;
	private LinearLayout msgSendLayout;
	private Module module;
	/**
	 * Root height before the soft keyboard first changes it; it is taken from oldh on the first
	 * resize callback and kept afterwards.
	 */
	private int defaultH = 0;
	private OnResizeLinearLayout root;
	private EditText qsEt;
	private View layoutLeftBarBotton = null;
	private Handler mHandler = new Handler();
	/**
	 * One runnable is reused for every resize; its hidden flag is set just before each post.
	 */
	private HiddenInputRunnable  mHiddenInputRunnable = new HiddenInputRunnable();
	private ProgressDialog pd;
	private TextView list_empty_text;
	private View maintoolbar;
	private int colorCustomContent = Color.parseColor("#ff6e6e6e");
	private int colorServiceName = Color.parseColor("#ff03a3fa");
	private int colorServiceContent = Color.parseColor("#ff4abfff");
	private User user;
	/**
	 * Gate that lets only one question be in flight; both the success and error callbacks of
	 * commitQs reopen it.
	 */
	private boolean isCommintOk = true;
	/**
	 * Static, so other classes can test it; true from onCreate's layout setup until onDestroy.
	 */
	public static boolean isForeground = false;
	private DataReceiver mDataReceiver;
	/**
	 * Sent with a question only when it is non-null.
	 */
	private String sessionid;
	/**
	 * Set by the broadcast so the next getMsgs reply replaces the list instead of merging into it;
	 * refreshConentView clears it.
	 */
	boolean isRrefresh = false;
    /**
     * Page size; getMsgs raises any smaller request to 10.
     */
    public final static int maxCount = 10;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When this activity is the bottom of the current task, it restarts through SplashActivity
		// with tag 10 and finishes, so the usual startup screen runs first.
		ActivityManager am =(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> rlist = am.getRunningTasks(1);
		if(rlist!=null&&rlist.size()>0){
			RunningTaskInfo info = rlist.get(0);
			String className = info.baseActivity.getClassName();
			if(className.equals(getClass().getName())){//本页为任务栈底时，通过启动页重新启动程序
				Intent it = new Intent(this,SplashActivity.class);
				it.putExtra("key_launch_module_tag", 10);
				startActivity(it);
				finish();
				return ;
			}
		}
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.online_service);	
		isForeground=true;
		// When embedded in a BaseActivityGroup, the dialog is built on the parent activity, which
		// owns the visible window.
		if (getParent() instanceof BaseActivityGroup) {
			pd = new ProgressDialog(getParent());
		}else{
			pd = new ProgressDialog(this);
		}
		root =(OnResizeLinearLayout) findViewById(R.id.layout_root);
		ShareDataLocal.getInstance(this).getAppModuleStyle();
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			module = (Module)bundle.get("tabModule");
		}
		
		// The cast of a null parent gives null; later code checks parent before using it.
		parent = ((BaseActivityGroup)getParent());
		onlineIcon = (ImageView) findViewById(R.id.online_service_status_icon);
		qsEt = (EditText) findViewById(R.id.online_service_qs);
		// The input type is cleared so a touch does not bring up the keyboard at once; on
		// ACTION_UP the saved type is restored and the event is replayed. Returning false lets
		// normal touch handling go on.
		final int inType = qsEt.getInputType();
		qsEt.setInputType(InputType.TYPE_NULL);
		qsEt.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					qsEt.setInputType(inType);
					qsEt.onTouchEvent(event);
					if(layoutLeftBarBotton!=null){
						layoutLeftBarBotton.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		if(parent!=null){
			maintoolbar = parent.findViewById(R.id.main_toolbar);
		}
		// A height below the first height means the keyboard is open, so the toolbar is hidden.
		// For example, a first resize from 800 to 450 stores 800, and 450 < 800 hides it;
		// returning to 800 shows the toolbar and the left bar again.
		root.setOnResizeListener(new OnResizeLinearLayout.OnResizeListener() {
			
			@Override
			public void onResize(int w, int h, int oldw, int oldh) {
				if(defaultH==0)defaultH = oldh;
				if(h<defaultH){
					mHiddenInputRunnable.hidden = true;
					mHandler.post(mHiddenInputRunnable);
				}else{
					mHiddenInputRunnable.hidden = false;
					mHandler.post(mHiddenInputRunnable);
					if(layoutLeftBarBotton!=null){
						layoutLeftBarBotton.setVisibility(View.VISIBLE);
					}
				}
				
			}
		});
		findViewById(R.id.online_service_qs_commit_btn).setOnClickListener(this);
		msgSendLayout = (LinearLayout)findViewById(R.id.online_service_msg_send_layout);
		setModuleStyle();
		if(btnRefresh!=null){
			btnRefresh.setVisibility(View.VISIBLE);
		}
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		if(btnCardExpend!=null){//判断不能为null，否则程序会挂掉
			btnCardExpend.setVisibility(View.GONE);
		}
		btnShopingChat.setVisibility(View.GONE);
		user = ShareDataLocal.getInstance(this).getUserInfo();
		contentListView = (PullToRefreshListView) findViewById(R.id.online_service_content_list);
		list_empty_text=(TextView)findViewById(R.id.list_empty_text);
		// The adapter starts with the same list object as contentList.
		adapter = new ContentAdapter(this,contentList);
		contentListView.setRefreshTitle(res.getString(R.string.loading_history_info));
		contentListView.setPullTitle(res.getString(R.string.pull_to_load_history_info));
		contentListView.setAdapter(adapter);
		contentListView.setonRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				getHistoryMsgs();
			}
		});
		if(loadingBar!=null){
			loadingBar.setVisibility(View.VISIBLE);
		}
		// Start id 0 with direction 1 asks for the newest page.
		getMsgs(0, 1, maxCount);
		// Unregistered in onDestroy, before super.onDestroy.
		mDataReceiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("mvker_onlineservice_notify_online");
		registerReceiver(mDataReceiver, filter);
		if(parent!=null){
			((BaseActivityGroup)parent).onLoadedSubActivity(false);
		}
	}
		
	/**
	 * Hides the loader, rebinds the adapter and scrolls to the last row for new messages or to the
	 * first row for history. For new messages it also stores the last item's id as the start id in
	 * OnlineShareDataLocal.
	 */
	private void refreshConentView(boolean isNew){
		if(loadingBar!=null){
			loadingBar.setVisibility(View.GONE);
		}
		if(contentList==null){
			contentList = new ArrayList<Parcelable>();
		}
		isRrefresh = false;
		adapter.mList = contentList;
		adapter.notifyDataSetChanged();
		if(contentList!=null&&contentList.size()!=0)contentListView.setSelection(isNew?contentList.size()-1:0);
		contentListView.setEmptyView(list_empty_text);
		if(isNew){
			OnlineChat item = (OnlineChat) contentList.get(contentList.size()-1);
			OnlineShareDataLocal.getInstance(this).setStartId(item.id);
			// Selects the last row again 300 ms later, after the list has been laid out with its
			// new rows.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					contentListView.setSelection(contentList.size()-1);//重新定位到尾部
				}
			}, 300);
		}
	}
	
	private void showSendLater(){
		// Both buttons only dismiss the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent() == null?this:getParent());
		builder.setTitle(res.getString(R.string.prompt));
		builder.setMessage(res.getString(R.string.try_again_later));
		builder.setPositiveButton(res.getString(R.string.Ensure), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton(res.getString(R.string.Cancel), null);
		builder.create().show();
	}
	
	/**
	 * Does nothing while an earlier question is pending. The progress dialog stays up until either
	 * callback hides it.
	 */
	private void commitQs(final String qsStr){
		if(isCommintOk){
			isCommintOk=false;
			ParamMap params = new ParamMap();
			params.put("userid", user.uteid);
			params.put("entid", ShareDataLocal.getInstance(this).getAppInfoId());
			params.put("question", qsStr);
			if(sessionid!=null){
				params.put("sessionid", sessionid);
			}
			pd.setMessage(res.getString(R.string.submiting_please_wait));
			pd.show();
			new CommAsyncTask(this, "question", new TaskFinishedListener() {
				
				@Override
				public void onFinished(ParamMap param) {
					int result = param.getInt("result");
					int msgId = param.getInt("id");
					long sendtime = param.getLong("sendtime");
					// A result of 0 means the question was accepted. It is then added as sendtype
					// 0 with the server's id and send time; any other result offers a retry
					// prompt.
					if(result!=0){
						showSendLater();
					}else{
						addContentListView(qsStr, 0,msgId,sendtime);
					}
					if(pd.isShowing()){
						pd.hide();
					}
					isCommintOk=true;
				}
				
				@Override
				public void onError(String err) {
					isCommintOk=true;
					if(err!=null&&err.trim().length()!=0){
						Toast.makeText(OnlineServiceActivity.this, err, Toast.LENGTH_SHORT).show();
					}
					if(pd.isShowing()){
						pd.hide();
					}
				}
			}).execute(params);
		}
	}
	
	/**
	 * Back hides the progress dialog and the loader, and finishes only when standalone and on the
	 * first press, not a key repeat. Returning false leaves the key unconsumed for default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(pd.isShowing()){
				pd.hide();
			}
			if(loadingBar!=null){
				loadingBar.setVisibility(View.GONE);
			}
			if (event.getRepeatCount() == 0) {
				if(parent==null){
					finish();
				}
            }
        }
        return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		if(mDataReceiver != null) {
			unregisterReceiver(mDataReceiver);
		}
		super.onDestroy();
		// Cleared after super.onDestroy, so other code sees the screen as gone.
		isForeground=false;
		if(pd!=null){
			pd.dismiss();
		}
		if(loadingBar!=null){
			loadingBar.setVisibility(View.GONE);
		}
		if(btnRefresh!=null){
			btnRefresh.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
				if(parent==null){
					this.finish();
				}else{
					parent.onBackPressed();
				}
			break;
		case R.id.online_service_qs_commit_btn:
			// Sending brings back the toolbar that the keyboard resize hid.
			if(maintoolbar!=null){
				maintoolbar.setVisibility(View.VISIBLE);
			}
			String qsStr = qsEt.getText().toString();
			// A blank question is rejected by CheckUtil with a message and nothing is sent.
			// Otherwise the keyboard is hidden and the field cleared straight away, without
			// waiting for the server.
			if(CheckUtil.checkNotNull(this, qsStr, res.getString(R.string.send_content_not_be_blank))){
					commitQs(qsStr);
				    InputMethodManager m = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
					if(m.isActive()){
						m.hideSoftInputFromWindow(qsEt.getApplicationWindowToken(), 0);
					}
					qsEt.setText("");
					if(layoutLeftBarBotton!=null){
						layoutLeftBarBotton.setVisibility(View.VISIBLE);
					}
			}
			break;
		case R.id.btn_left_menu:
		case R.id.btn_left_web_menu:
			// The menu opens or closes only when the host is SlidingMenuMainActivity.
			if(parent!=null&&parent instanceof SlidingMenuMainActivity){
				SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity) parent;
				if(menuAct.isMenuOpen){
					menuAct.hideMenu();
				}else{
					menuAct.showMenu();
				}
			}
			break;
		case R.id.btn_refresh:
			if(loadingBar!=null){
				loadingBar.setVisibility(View.VISIBLE);
			}
			if(loadingBar!=null){
				loadingBar.setVisibility(View.VISIBLE);
			}
			// A manual refresh does not set isRrefresh, so the newest page merges into the current
			// list and clearRepeat drops repeated ids.
			getMsgs(0,1,maxCount);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws each OnlineChat with one shared row layout. Sendtype 0 is the user's own message,
	 * named by nickname or the app name in black and grey; other types are labelled customer
	 * service in blue tones. Every text and colour is set on each call, so recycled rows keep
	 * nothing from their old item.
	 */
	private class ContentAdapter extends BaseAdapter{

		private Context mContext;
		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
		
		public ContentAdapter(Context context,ArrayList<Parcelable> list){
			this.mContext = context;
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
			OnlineChat item = (OnlineChat)mList.get(position);
			View convertview = convertView;
			if(convertview==null){
				convertview = LayoutInflater.from(mContext).inflate(R.layout.online_service_talk_item, null);
			}
			TextView name = (TextView) convertview.findViewById(R.id.online_service_talk_name);
			TextView content =(TextView)convertview.findViewById(R.id.online_service_talk_content);
			TextView time = (TextView) convertview.findViewById(R.id.online_service_talk_time);
			if(item.sendtype == 0) {
				if(user.nickname!=null&&user.nickname.length()!=0){
					name.setText(user.nickname);
				}else{
					name.setText(res.getString(R.string.android_app));
				}
				name.setTextColor(Color.BLACK);
				time.setTextColor(colorCustomContent);
				content.setTextColor(colorCustomContent);
			} else {
				name.setText(res.getString(R.string.customer_service));
				name.setTextColor(colorServiceName);
				time.setTextColor(colorServiceContent);
				content.setTextColor(colorServiceContent);
			}
			content.setText(item.content);
			time.setText(DateUtil.getDateStr(new Date(item.sendtime)));
			return convertview;
		}
	}
	
	
	/**
	 * Builds a chat item from a confirmed send and shows it at the bottom of the list.
	 */
	private void addContentListView(String str,int sendtype,int msgid,long sendtime) {
		OnlineChat item = new OnlineChat();
		item.id = msgid;
		item.content = str;
		item.sendtime = sendtime;
		item.sendtype = sendtype; 
		contentList.add(item);
		refreshConentView(true);
	}
	
	
	/**
	 * Shows or hides the host toolbar; it does nothing when there is no host toolbar.
	 */
	class HiddenInputRunnable implements Runnable{
		boolean hidden;
		
		@Override
		public void run() {
			if(maintoolbar!=null){
				if(hidden){
					maintoolbar.setVisibility(View.GONE);
				}else{
					maintoolbar.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * Inside an activity group the title is empty; otherwise it is the module name, or the default
	 * online-service string.
	 */
	@Override
	public String getTopBarTitle() {
		if(getParent() instanceof BaseActivityGroup){
			return "";
		}else if(module!=null&&module.name!=null){
			return module.name;
		}else{
			return res.getString(R.string.customer_service_online);
		}
	}
	
	/**
	 * 类似分页：从当前最早的一条消息开始加载更早的历史消息
	 */
	private void getHistoryMsgs() {
		// Anchors the request on the first item, which is the oldest message. An empty list sends
		// 0 with direction -1.
		contentListView.refreshing();
		long startMsgId = 0;
		if (contentList.size() > 0) {
			startMsgId = ((OnlineChat)contentList.get(0)).id;
		}
		getMsgs(startMsgId, -1,maxCount);
	}
	
	/**
	 * Ends the pull header and shows the empty text only when the list has no messages.
	 */
	private void onLoadedHistory(){
		if(loadingBar!=null){
			loadingBar.setVisibility(View.GONE);
		}
		contentListView.onRefreshComplete();
		if (contentList.size() > 0) {
			list_empty_text.setVisibility(View.GONE);
		}else{
			list_empty_text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 按消息id去除重复的消息，返回新的列表
	 */
	private ArrayList<Parcelable> clearRepeat(){
		ArrayList<Parcelable> newlist = new ArrayList<Parcelable>();
		if (contentList == null) contentList = new ArrayList<Parcelable>();
		for (int i = 0; i < contentList.size(); i ++){
			OnlineChat oc = (OnlineChat)contentList.get(i);
			boolean isHave = false;
			for (int j = 0; j < newlist.size(); j ++){
				OnlineChat tmp = (OnlineChat) newlist.get(j);
				if (oc.id > 0 && oc.id == tmp.id){
					isHave = true;
				}
			}
			if (isHave == false){
				newlist.add((OnlineChat)contentList.get(i));
			}
		}
		return newlist;
	}
	
	/**
	 * 打印列表中不重复的元素
	 */
	void omitOverLap(ArrayList<Parcelable> head) {
		    Set<Object> set = new HashSet<Object>();
		    int i;
		    for (i = 0; i < head.size(); i++) {
		        set.add(head.get(i));
		    }
		    List list1 = new ArrayList(set.size());
		    Object[] temp = new Object[set.size()];
		    set.toArray(temp);
		    ArrayList<Object> head1 = new ArrayList<Object>(Arrays.asList(temp));
		    for (i = 0; i < head1.size(); i++) {
		        System.out.println(head1.get(i));
		    }
	}
	
	private void getMsgs(final long startid,final int direction,int count) {
		ParamMap params = new ParamMap();
		params.put("userid", user.uteid);
		params.put("startid", startid);
		params.put("direction", direction);
		// The count is at least 10: 5 becomes 10, and 20 stays 20.
		params.put("maxCount", Math.max(count, 10));
		new CommAsyncTask(OnlineServiceActivity.this, "newonlineuser.getMsgs", new TaskFinishedListener() {
			@Override
			public void onFinished(ParamMap param) {
				if(loadingBar!=null){
					loadingBar.setVisibility(View.GONE);
				}
				// Decoding happens only when the reply's count is positive and it carries bytes.
				// The blob starts with a little-endian int size, followed by size records read by
				// loadFromServerData.
				int count = param.getInt("count");
				if(count>0){
					byte[] datas = (byte[]) param.get("datas");
					if(datas!=null){
						LEDataInputStream is = new LEDataInputStream(new ByteArrayInputStream(datas));
						try {
							int size = is.readInt();
							// Direction 1 appends each record. Otherwise each record goes to index
							// 0, so the blob's order ends up reversed in the list.
							boolean isNew = direction==1;
							if (isRrefresh) contentList.clear();
							for(int i = 0;i<size;i++){
								OnlineChat item = new OnlineChat();
								item.loadFromServerData(is);
								if (isNew) {
									contentList.add(item);
								} else {
									contentList.add(0, item);
								}
							}
							if (size > 0) {
								contentList = clearRepeat();//去除重复的数据
							}
							refreshConentView(isNew);
						} catch (IOException e) {
						}
					}
				}
				// After a newest-page load, refreshConentView(false) runs again and jumps to the
				// top. Any delayed scroll from the earlier call with true then returns to the
				// bottom 300 ms later.
				if (direction == -1){//下拉加载数据时
					onLoadedHistory();
				}else{
					refreshConentView(false);
				}
			}

			@Override
			public void onError(String err) {
				if(loadingBar!=null){
					loadingBar.setVisibility(View.GONE);
				}
				// A failed history load still closes the pull header; a blank error message shows
				// no toast.
				if (direction == -1){//下拉加载数据时
					onLoadedHistory();
				}
				Log.d(tag,"getMsgs onError!!!");
				if(err!=null&&err.trim().length()!=0){
					Toast.makeText(OnlineServiceActivity.this, err, Toast.LENGTH_SHORT).show();
				}
			}
		}).execute(params);
	}
	/**
	 * On the notify action, it marks service as online and reloads the newest page with isRrefresh
	 * set, so the list is replaced.
	 */
	private class DataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("mvker_onlineservice_notify_online".equals(action)) {
				onlineIcon.setImageResource(R.drawable.online_service_online);
				isRrefresh = true;
				getMsgs(0,1,maxCount);
			}
		}
	}
}
