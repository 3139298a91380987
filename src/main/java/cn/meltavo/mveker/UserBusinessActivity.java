/*
 * Shows the signed-in user's business activities in a pull-to-refresh list, loaded through
 * UserBusinessDAO, whose results arrive in loadListener. That listener replaces dataList, and
 * updateView hands the new list to the adapter. Each row's cancel button carries its position,
 * which goes to a confirmation dialog and then to closeMyAct, which reloads the list when the
 * server accepts the request. The DAO's refresh flag is shared state: it is set before a pull or
 * post-cancel reload and cleared in the listener after the pull animation ends. The back key and
 * the return button both finish the screen with RESULT_OK.
 */
package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.dao.BaseMapDAO;
import cn.meltavo.mveker.dao.UserBusinessDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.mveker.vo.UserBusinessAct;
import cn.meltavo.wall.remote.ParamMap;
import cn.meltavo.wangcash.vo.Termination;

import java.util.ArrayList;
import java.util.Date;

/**
 * My Business list
 */
public class UserBusinessActivity extends BaseActivity{

	private User user;
	private UserBusinessDAO dao;
	private PullToRefreshListView listView;
	private BusinessAdapter adpter;
	/**
	 * Replaced by loadListener on every load, so the adapter must be given the new reference each
	 * time.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private static final int MY_BUSINESS_DETAIL_REQUEST = 1;
    private ProgressDialog pd = null;
    private ArrayList<Termination> list = new ArrayList<Termination>();
	private boolean isRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.user_business);
		setModuleStyle();
		user = ShareDataLocal.getInstance(this).getUserInfo();
		
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		listView = (PullToRefreshListView)findViewById(R.id.user_coupon_list);
		adpter = new BusinessAdapter(this,dataList);
		listView.setAdapter(adpter);
		// Initial position passed to the list before any data has arrived.
		listView.setSelection(1);
		if(loadingBar != null){
			loadingBar.setVisibility(View.VISIBLE);
		}
		
		// Results of every load, including later refreshes, come back through loadListener, so the
		// list is first filled there rather than here.
		dao = new UserBusinessDAO(this, null, null, loadListener);
		dao.setIsCallback(true);
		dao.loadDataList(true);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {   
                // Subtracting one maps the list position to a dataList index, so position 1 reads
                // the first item.
                UserBusinessAct info = (UserBusinessAct)dataList.get(position-1);
            }
        });
		
		listView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			public void onRefresh() {
				// The refresh flag tells loadListener to stop the pull animation once this load
				// ends.
				dao.setIsRefresh(true);
				dao.setIsCallback(true);
            	dao.loadDataList(true);
			}
		});
		
		if(parent != null){
			parent.onLoadedSubActivity(false);
		}
		
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void updateView(){
		if(loadingBar != null){
			loadingBar.setVisibility(View.GONE);
		}
		// Needed because loadListener replaces dataList with a new list object; without this the
		// adapter would keep drawing the old one.
		adpter.mList = dataList;
		adpter.notifyDataSetChanged();
		TextView tv = (TextView) findViewById(R.id.list_empty_text);
    	// Set after each load, so the empty text is attached once the list has been updated.
    	listView.setEmptyView(tv);
	}
	
	/**
	 * Uses the parent activity as the dialog context when this screen is hosted inside another.
	 */
	private void showCloseDialog(final int curPosition){
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent() == null ? this : getParent());
		builder.setTitle(res.getString(R.string.prompt));
		builder.setMessage(res.getString(R.string.is_canel_sign_of_act));
		builder.setPositiveButton(res.getString(R.string.Ensure), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				closeMyAct(curPosition);
			}
		});
		builder.setNegativeButton(res.getString(R.string.Cancel), null);
		builder.create().show();
	}
	
	private void closeMyAct(int curPosition) {
		// curPosition is the adapter position from the row's button tag, which indexes dataList
		// directly.
		UserBusinessAct item = (UserBusinessAct)dataList.get(curPosition);
		ParamMap param = new ParamMap();
		param.put("id", item.id);
		new CommAsyncTask(this,"cancelTpInActivity",new CommAsyncTask.TaskFinishedListener() {
			public void onFinished(ParamMap result) {
				int retCode = result.getInt("result");
				// A result of 0 means success; any other code shows the server's resultinfo, or
				// the default failure text if it has none.
				if(retCode != 0){
					Toast.makeText(UserBusinessActivity.this, result.getString("resultinfo", res.getString(R.string.canel_sign_of_act_failed)), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(UserBusinessActivity.this, res.getString(R.string.canel_sign_of_act_ok), Toast.LENGTH_SHORT).show();
					if(loadingBar != null){
						loadingBar.setVisibility(View.VISIBLE);
					}
					if(loadingBar != null){
						loadingBar.setVisibility(View.VISIBLE);
					}
					// Reloading with the refresh flag set makes loadListener end any pull
					// animation when the new list arrives.
					dao.setIsRefresh(true);
					dao.setIsCallback(true);
		        	dao.loadDataList(true);
				}
			}
			public void onError(String msg) {
			}
		})
		.setDialogMessage(null)
		.setToastMessage(null)
		.execute(param);
	}
	
	private void pageTurn(){
		this.setResult(RESULT_OK, new Intent());
		finish();
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // The repeat count check limits this to the first press, so holding the key does not
        // finish the screen more than once.
        if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0){ 
        	pageTurn();
        }
        return false; 
    }
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_return:
			pageTurn();
			break;
		default:
			break;
		}
	}
	@Override
	public String getTopBarTitle() {
		return res.getString(R.string.my_act);
	}
	@Override
	protected void onDestroy() {
		if(loadingBar != null){
			loadingBar.setVisibility(View.GONE);
		}
		super.onDestroy();
	}
	
	/**
	 * Receives each load's outcome and keeps dataList non-null before redrawing.
	 */
	private BaseMapDAO.LoadDataTaskListener loadListener = new BaseMapDAO.LoadDataTaskListener(){
		public void onLoadDataListFinished(ArrayList<Parcelable> datalist) {
			dataList = datalist;
			if(dataList == null){
				// A null result becomes an empty list, because the adapter calls size() on it.
				dataList = new ArrayList<Parcelable>();
			}
			if(dao.getIsRefresh()){
				listView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			// Called only after a successful load.
			dao.setFirstFlag(false);
			updateView();
		}
	
		public void onError(String err) {
			// On failure the refresh animation is still stopped and the view is redrawn with
			// whatever dataList already holds.
			if(dao.getIsRefresh()){
				listView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			updateView();
		}
	
		public void onLoadDataFinished(ParamMap result) {
			// Hides the loading bar that onCreate and a successful cancel make visible.
			if(loadingBar != null){
				loadingBar.setVisibility(View.GONE);
			}
		}
	 };
	 
	 /**
	  * Draws one row per UserBusinessAct held in mList, which updateView swaps for each newly
	  * loaded list.
	  */
	 private class BusinessAdapter extends BaseAdapter{
			private  ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
			private Context mContext;
			public BusinessAdapter(Context context,ArrayList<Parcelable> list){
				mContext = context;
				mList = list;
			}
			
			public int getCount() {
				return mList.size();
			}

			public Object getItem(int position) {
				return mList.get(position);
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				
				UserBusinessAct item = (UserBusinessAct)mList.get(position);
				if (convertView == null) {
					// Inflates a row only when no recycled view is supplied; a recycled view is
					// rebound below.
					convertView = LayoutInflater.from(mContext).inflate(R.layout.user_business_item, null);
				}
				
				TextView actName = (TextView) convertView.findViewById(R.id.user_business_act_name);
				TextView actValid = (TextView) convertView.findViewById(R.id.user_business_act_valid);
				TextView actTel = (TextView) convertView.findViewById(R.id.user_business_act_tel);
				
				TextView signName = (TextView) convertView.findViewById(R.id.user_business_act_sign_name);
				TextView signTel = (TextView) convertView.findViewById(R.id.user_business_act_sign_tel);
				
	            Button closeBtn = (Button)convertView.findViewById(R.id.user_business_act_cancel_btn);
				// The tag and listener are reset on every bind because recycled rows get new
				// positions; the click reads the position from the tag, e.g. a view rebound from
				// row 0 to row 5 now cancels row 5.
				closeBtn.setTag(Integer.valueOf(position));
				closeBtn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						int curPosition = ((Integer)v.getTag()).intValue();
						showCloseDialog(curPosition);
					}
				});
				
				actName.setText(item.name);
				// Shows the validity period as the formatted start date, the localized "to" string
				// and the formatted end date.
				actValid.setText(DateUtil.getYyyyMMddStr2(new Date(item.starttime))+res.getString(R.string.to)+DateUtil.getYyyyMMddStr2(new Date(item.endtime)));
				actTel.setText(item.tel);
				
				signName.setText(item.username);
				signTel.setText(item.usertel);
				
				return convertView;
			}
		}
}
