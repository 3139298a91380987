/*
 * Lists a module's surveys in a pull-to-refresh list and opens a chosen survey's questions in
 * SurveyDetailActivity. onCreate builds a cache key from the app id and module id, then passes it
 * to SurveyDAO together with loadListener. The DAO loads the list, and a pull-to-refresh reloads
 * it through the same DAO with its refresh flag set. loadListener replaces dataList, and
 * updateMsgView points the adapter at the new list. Tapping a row requests the survey's questions
 * with getQsListBySurveyid, decodes the returned bytes through LEDataInputStream into Question
 * objects, and starts the detail screen with them.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.SurveyDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.Question;
import cn.meltavo.mveker.vo.Survey;
import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SurveyListActivity extends BaseActivity {
	private PullToRefreshListView listView;
	private SurveyAdapter adpter;
	/**
	 * Each load replaces this reference instead of adding to it, so the adapter has to be
	 * repointed after every load (see updateMsgView).
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private Module module;
	private SurveyDAO dao;
	private View pageLoadView;
	private TextView moreTextView;
	private LinearLayout loadProgressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.survey_list);

		Bundle b = this.getIntent().getExtras();
		// The module from the "tabModule" extra supplies the id used in the cache key below and
		// the default title.
		if (b != null) { module = (Module) b.get("tabModule"); }
		setModuleStyle();
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		btnShopingChat.setVisibility(View.GONE);
		if (btnCardExpend != null) {
			btnCardExpend.setVisibility(View.GONE);
		}
		listView = (PullToRefreshListView) findViewById(R.id.survey_list);
		
		adpter = new SurveyAdapter(this, dataList);
		listView.setAdapter(adpter);
		// List positions run one ahead of dataList indexes, as the click handler's position-1
		// shows, so position 1 is the first survey.
		listView.setSelection(1);
		
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		
		
		// With app id 5 and module id 12, for example, the key is "datakey_5_12".
		String moduleChacheKeyStr = "datakey_"
				+ ShareDataLocal.getInstance(this).getAppInfoId() + "_"
				+ module.id;
		
		dao = new SurveyDAO(SurveyListActivity.this, module, moduleChacheKeyStr,loadListener);
		// The first load passes false; pull-to-refresh sets the refresh and callback flags and
		// passes true.
		dao.loadDataList(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracting 1 turns a list position into a dataList index, so position 1 gives
				// index 0.
				Survey survey = (Survey) dataList.get(position-1);
				getSurveyDetailInfo(survey);
			}
		});

		// 下拉刷新
		listView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// The refresh flag tells loadListener to call onRefreshComplete and clear the flag
				// when the reload ends, whether it succeeds or fails.
				dao.setIsRefresh(true);
				dao.setIsCallback(true);
				dao.loadDataList(true);
			}
		});
		if (parent != null)
			parent.onLoadedSubActivity(false);
	}

	/**
	 * Fetches the questions for the tapped survey and, on success, opens SurveyDetailActivity with
	 * a Survey rebuilt from the response.
	 */
	private void getSurveyDetailInfo(Survey survey) {
		ParamMap params = new ParamMap();
		params.put("id", survey.surveyid);
		new CommAsyncTask(this, "getQsListBySurveyid",
				new CommAsyncTask.TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {
						int result;

						result = param.getInt("result");
						// A nonzero result shows a generic failure toast and does not navigate.
						if (result != 0) {
							Toast.makeText(SurveyListActivity.this, res.getString(R.string.get_questionnaire_detail_failed),
									Toast.LENGTH_SHORT).show();
						} else {
							// A count is checked only when the response includes one; a count of
							// zero shows a toast and stops before the payload is read.
							if (param.containsKey("count")) {
								int count = param.getInt("count");
								if (count == 0) {
									Toast.makeText(SurveyListActivity.this,
											res.getString(R.string.fag_not_add_question),
											Toast.LENGTH_SHORT).show();
									return;
								}
							}
							// The payload is an int question count followed by that many
							// questions, each read in turn by loadFromServerData, so each read
							// must consume exactly one question's bytes.
							byte[] datas = (byte[]) param.get("datas");
							ByteArrayInputStream bais = new ByteArrayInputStream(
									datas);
							LEDataInputStream leDis = new LEDataInputStream(bais);
							try {
								int size = leDis.readInt();
								Survey survey = new Survey();
								survey.surveyid = param.getLong("surveyid");
								survey.surveytitle = param
										.getString("surveytitle");
								survey.createtime = param.getLong("createtime");
								for (int i = 0; i < size; i++) {
									Question qs = new Question();
									qs.loadFromServerData(leDis);
									survey.qsList.add(qs);
								}

								// 跳转到回顾的详情(评价)
								Intent intent = new Intent(SurveyListActivity.this,
										SurveyDetailActivity.class);
								intent.putExtra("survey", survey);
								// The list is also sent as its own extra because
								// SurveyDetailActivity reads "qsList" rather than the survey's
								// list. No "message" extra is added, so no msgurl is submitted
								// from this path.
								intent.putParcelableArrayListExtra("qsList",
										survey.qsList);

								if (intent != null)
									startActivity(intent);

							} catch (IOException e) {
								// A decode failure is only logged: no toast is shown and no screen
								// opens.
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onError(String err) {
						if (err != null && err.trim().length() != 0)
							Toast.makeText(SurveyListActivity.this, err, Toast.LENGTH_SHORT)
								.show();
					}
				}).setDialogMessage(res.getString(R.string.geting_fag)).execute(params);
	}
	
	/**
	 * Receives the DAO's results on success or failure, stops the refresh indicator if a refresh
	 * was running, and redraws the list.
	 */
	private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener(){
		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> paramAL) {
			// A null result becomes an empty list so the adapter's getCount can still run.
			dataList = paramAL;
			if (dataList == null) { dataList = new ArrayList<Parcelable>(); }
			if (dao.getIsRefresh()) {
				listView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			// Any successful load clears the first flag, so onError notifies the parent only while
			// no load has yet succeeded.
			dao.setFirstFlag(false);
			updateMsgView();
		}

	
		/**
		 * 错误回调
		 */
		@Override
		public void onError(String err) {
			if (dataList == null) { dataList = new ArrayList<Parcelable>(); }
			if (dao.getIsRefresh()) {
				listView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			if (dao.getFirstFlag()) {
				if (parent!=null)
					parent.onLoadedSubActivity(false);
			}
			if (err != null && err.trim().length() != 0)
				Toast.makeText(SurveyListActivity.this, err, Toast.LENGTH_SHORT).show();
			updateMsgView();
		}
		@Override
		public void onLoadDataFinished(ParamMap paramParamMap) {
			
		}
	};

	private void updateMsgView() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		// Because dataList was reassigned, the adapter would keep showing the old list without
		// this step.
		adpter.mList = dataList;
		adpter.notifyDataSetChanged();
		TextView tv = (TextView) findViewById(R.id.list_empty_text);
		// The empty text is attached after each load has finished.
		listView.setEmptyView(tv);
	}

	private void pageTurn() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if (parent == null) { pageTurn(); }
		}
		return false;
	}

	private class SurveyAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
		public SurveyAdapter(Context paramCtx, ArrayList<Parcelable> paramArrayList) {
			mContext = paramCtx;
			mList = paramArrayList;
		}
		@Override
		public int getCount() { return mList.size(); }
		@Override
		public Object getItem(int position) { return mList.get(position); }
		@Override
		public long getItemId(int position) { return 0; }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Survey item = (Survey) mList.get(position);
			View view = convertView;

			// A recycled row view is reused as-is, and both text fields are rewritten for the new
			// item.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.survey_list_item, null);
			}
			TextView title = (TextView) view.findViewById(R.id.survey_title);
			TextView time = (TextView) view.findViewById(R.id.survey_create_time);
			title.setText(item.surveytitle);
			// createtime is passed to Date as milliseconds since the epoch before it is formatted.
			time.setText(DateUtil.getReadableStr(new Date(item.createtime), mContext));
			return view;
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return: { // 返回
			pageTurn();
			break;
		}
		case R.id.btn_left_menu: 
        case R.id.btn_left_web_menu: {
        	if (parent != null) {
				// The menu toggles only when the parent is a SlidingMenuMainActivity, using that
				// class's static isMenuOpen flag to decide between hiding and showing it.
				if (parent instanceof SlidingMenuMainActivity) {
					SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity) parent;
					if (SlidingMenuMainActivity.isMenuOpen) {
						menuAct.hideMenu();
					} else {
						menuAct.showMenu();
					}
				}
			}
        	break;
        }
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingBar != null) { loadingBar.setVisibility(View.GONE); }
	}

	@Override
	public String getTopBarTitle() {
		// Inside a BaseActivityGroup the title is empty. Otherwise it is the module name, or the
		// default string when the module or its name is null.
		if ((getParent() instanceof BaseActivityGroup) == true) { return ""; }
		if (module != null && module.name != null) { return module.name; }
		return res.getString(R.string.fag);
	}
}
