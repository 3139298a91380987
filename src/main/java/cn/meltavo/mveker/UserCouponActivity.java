/*
 * Shows the signed-in user's coupons (two-dimensional codes) in a pull-to-refresh list and lets
 * the user verify one at a cash terminal. CouponDAO loads pages into dataList through
 * loadListener, and updateView pushes that list into CouponAdapter, the paging footer and the
 * summary line. A tap opens an unused coupon's detail screen and a long press asks to delete it.
 * Verification chains calls through FortunePlugin: the login dialog calls loginUser, then
 * discoveryTm lists terminals, then picking one calls identify, and a successful identify calls
 * bizAuth. The shared progress dialog pd stays up across each step until a plugin callback cancels
 * it.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.CouponDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Coupon;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.ParamMap;
import cn.meltavo.wangcash.FortunePlugin;
import cn.meltavo.wangcash.PluginListener;
import cn.meltavo.wangcash.vo.Termination;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * 我的二维码
 *
 */
@SuppressWarnings("deprecation")
public class UserCouponActivity extends BaseActivity {

    /**
     * Request code for the detail screen; when it returns RESULT_OK, onActivityResult redraws the
     * list.
     */
    private static final int COUPON_DETAIL_REQUEST = 1;
    private PullToRefreshListView listView;
    private TextView userCouponInfo;
    private CouponAdapter adpter;
    /**
     * Holds Coupon objects only, since every reader casts to Coupon; loadListener replaces it
     * wholesale, so the adapter must be re-pointed at it after each load.
     */
    private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
    private User user;
    private CouponDAO dao;

    private View pageLoadView;
    private TextView moreTextView;
    private LinearLayout loadProgressBar;
    
    private FortunePlugin mFortunePlugin;
    /**
     * Coupon id handed to FortunePlugin.identify and bizAuth; it stays null until an unused coupon
     * has been tapped.
     */
    private String dataToServ;
    /**
     * One progress dialog shared by login and identify; the plugin callbacks cancel it only if it
     * is showing.
     */
    private ProgressDialog pd = null;
	/**
	 * Terminals backing DevicesAdapter; dialog positions index straight into it.
	 */
	private ArrayList<Termination> list = new ArrayList<Termination>();
	private ListView devicesListView;
	private DevicesAdapter mAdapter;
	private static final int DIALOG_LOGINUSER = 0;
	private static final int DIALOG_SHOWDEVICES = 1;
	/**
	 * Remembers the chosen terminal so onFinishedIdentify sends bizAuth to the same entry of list.
	 */
	private int curTmPosition = 0;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.user_coupon);
        
        setModuleStyle();
    
        user = ShareDataLocal.getInstance(this).getUserInfo();

        btnNext.setVisibility(View.GONE);
        btnPre.setVisibility(View.GONE);

        userCouponInfo = (TextView)findViewById(R.id.user_coupon_info);
        listView = (PullToRefreshListView)findViewById(R.id.user_coupon_list);

        adpter = new CouponAdapter(this, dataList);
        listView.setAdapter(adpter);
        // Position 0 is treated as a header row throughout (see the position - 1 offsets below),
        // so selecting 1 starts on the first coupon.
        listView.setSelection(1);
        if (loadingBar != null){
            loadingBar.setVisibility(View.VISIBLE);
        }
        
        // First page request: startId 0 asks for the list from the top, and the result arrives
        // asynchronously in loadListener.
        dao = new CouponDAO(this, null, null, loadListener);
        dao.setStartId(0);
        dao.setIsCallback(true);
        dao.loadDataList(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // Shifts past the header row: with 10 coupons, position 1 gives dataList[0], and
                // position 11 gives mPosition 10, which equals size() and so is the footer row
                // that loads more.
                int mPosition = position - 1;
                if (mPosition == dataList.size()) {
                    loadMore();
                } else {
                    final Coupon msg = (Coupon)dataList.get(mPosition);
                    // A non-zero usetime marks the coupon as already used, so only unused coupons
                    // can reach the detail screen.
                    if (msg.usetime != 0) {
                        Toast.makeText(UserCouponActivity.this, res.getString(R.string.coupon_has_used), Toast.LENGTH_SHORT).show();
                    } else {
                        // The coupon last opened is the one verified at a cash terminal.
                        dataToServ = String.valueOf(msg.couponid);
                        Intent intent = new Intent(UserCouponActivity.this, UserCouponDetailActivity.class);

                        intent.putExtra("couponid",msg.couponid);

                        startActivityForResult(intent, COUPON_DETAIL_REQUEST);
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                final int mPosition = position - 1;
                // -1 is the header and size() is the footer; neither maps to a coupon, so no
                // delete dialog is offered.
                if (mPosition == dataList.size() || mPosition == -1) {
                    return false;
                } else {
                    showDeleteDialog(mPosition);
                }

                return false;
            }
        });
        listView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                // A refresh restarts from startId 0; isRefresh tells loadListener to end the
                // pull-to-refresh animation when data arrives.
                dao.setIsRefresh(true);
                dao.setStartId(0);
                dao.loadDataList(true);
            }
        });
        
        mFortunePlugin = new FortunePlugin(mPluginListener);
        // The dialog is owned by the parent activity when hosted inside one, so it attaches to a
        // window that is showing.
        pd = new ProgressDialog(getParent() == null ? this : getParent());
        findViewById(R.id.btn_begin_verification).setOnClickListener(this);
        devicesListView = new ListView(this);
        mAdapter = new DevicesAdapter();
        devicesListView.setAdapter(mAdapter);
        // Picking a terminal starts the consumption check: the progress dialog stays up until
        // onFinishedBizAuth, onError or a connect callback cancels it.
        devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				curTmPosition = position;
				if(pd==null){
					pd = new ProgressDialog(getParent());    
				}		
	            pd.setMessage(res.getString(R.string.submiting_please_wait));	                
	            pd.show();	                
				// Sends the id of the last tapped coupon to the chosen terminal; the result comes
				// back in mPluginListener.onFinishedIdentify.
				mFortunePlugin.identify(dataToServ, list.get(position));
				dismissDialog(DIALOG_SHOWDEVICES);
			}
        	
        });
        if (parent != null) { parent.onLoadedSubActivity(false);}
    }

    /**
     * 删除二维码弹框
     * @param position
     */
    private void showDeleteDialog(final int position) {
        // Asks for confirmation before deleting; the position is captured now and used when Ensure
        // is pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(getParent() == null ? this : getParent());
        builder.setTitle(res.getString(R.string.prompt));
        builder.setMessage(res.getString(R.string.is_delete_dimensional_code));
        builder.setPositiveButton(res.getString(R.string.Ensure),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                            deleteCoupon(position);
                    }
                });
        builder.setNegativeButton(res.getString(R.string.Cancel), null);
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * 二维码删除处理
     * @param position
     */
    private void deleteCoupon(final int position) {
        // Sends the coupon id to the "deleteCoupon" remote call on a background task, and changes
        // the list only after the server answers.
        ParamMap params = new ParamMap();
        Coupon tmp = (Coupon)dataList.get(position);
        params.put("couponid" , tmp.couponid);//二维码编码
        CommAsyncTask task = new CommAsyncTask(this, "deleteCoupon", new CommAsyncTask.TaskFinishedListener(){
            @Override
            public void onFinished(ParamMap param) {
                int result = param.getInt("result");
                // A result of 0 means success; any other value leaves the list unchanged and shows
                // a failure toast.
                if(result != 0){
                    Toast.makeText(UserCouponActivity.this, res.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UserCouponActivity.this, res.getString(R.string.delete_ok), Toast.LENGTH_SHORT).show();
                    // Removes the entry by the index captured when the dialog opened, then
                    // updateView rebuilds the adapter's view cache to the new size.
                    dataList.remove(position);
                    updateView();
                }
            }
            @Override
            public void onError(String err) {
                // Blank or null error text is not shown, so some failures produce no message.
                if( err != null && err.trim().length() != 0) {
                    Toast.makeText(UserCouponActivity.this, err, Toast.LENGTH_SHORT).show();
                }
            }
        }).setDialogMessage(null);

        task.execute(params);
    }
    
    /**
     * Called after a successful login: fills the terminal list with bonded devices only when it is
     * empty, so repeated logins do not add duplicates, then starts discovery and opens the device
     * picker.
     */
    public void discoveryTm(){
    	if(list.size() <= 0){
			ArrayList<Termination> sds = mFortunePlugin.getBondedDevices();
			if(sds != null){
				list.addAll(sds);
				mAdapter.notifyDataSetChanged();
			}
		}		
 		mFortunePlugin.discovery();
 		showDialog(DIALOG_SHOWDEVICES);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case DIALOG_SHOWDEVICES:
    	  dialog = new AlertDialog.Builder(this)    
    	  		.setView(devicesListView)
    	  		.setTitle(res.getString(R.string.devices_list))
    	  		.create();
    	  break;
      case DIALOG_LOGINUSER:
          // The login dialog asks for a mobile number and a verification code; "get code" calls
          // sendVerifyCode, and "login" calls loginUser and then closes the dialog.
          final AlertDialog mAlertDialog = new AlertDialog.Builder(getParent()==null?this:getParent())
          .setTitle(res.getString(R.string.login)).create();
          dialog = mAlertDialog;

          LinearLayout root = new LinearLayout(this);
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
          root.setLayoutParams(params);

          final EditText et = new EditText(this);
          et.setInputType(EditorInfo.TYPE_CLASS_PHONE);
          et.setHint(res.getString(R.string.input_mobile));
          final EditText vet = new EditText(this);
          vet.setHint(res.getString(R.string.input_verification_code));
          vet.setInputType(EditorInfo.TYPE_CLASS_NUMBER);

          root.setOrientation(LinearLayout.VERTICAL);
          root.addView(et, params);
          root.addView(vet, params);

          Button btnLogin = new Button(this);
          Button btnGetCode = new Button(this);
          btnLogin.setText(res.getString(R.string.login));
          btnGetCode.setText(res.getString(R.string.get_verification_code));

          LinearLayout btnLayout = new LinearLayout(this);
          btnLayout.setOrientation(LinearLayout.HORIZONTAL);
          LinearLayout.LayoutParams btnparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
          btnparams.weight = 1;

          btnLayout.addView(btnLogin, btnparams);
          btnLayout.addView(btnGetCode, btnparams);

          root.addView(btnLayout, params);

          btnLogin.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
                String mobileno = et.getText().toString();
                String verifyCode = vet.getText().toString();
               
                // Both fields must be non-blank after trimming; otherwise a toast is shown and no
                // plugin call is made.
                if(mobileno == null || mobileno.trim().length() <= 0){
                		Toast.makeText(UserCouponActivity.this, res.getString(R.string.input_right_mobile), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                if(verifyCode == null || verifyCode.trim().length() <= 0){
                		Toast.makeText(UserCouponActivity.this, res.getString(R.string.input_right_verification), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // The progress dialog is shown before loginUser; onFinishedLoginUser or onError
                // cancels it.
                pd.setMessage(res.getString(R.string.logining_wait));	                
	            pd.show();
                mFortunePlugin.loginUser(mobileno, verifyCode);
                mAlertDialog.dismiss();
            }	                
          });

         btnGetCode.setOnClickListener(new View.OnClickListener(){

            public void onClick(View arg0) {
                String content = et.getText().toString();
                if(content != null && content.trim().length() > 0) {
                    mFortunePlugin.sendVerifyCode(content);
                } else {
                		Toast.makeText(UserCouponActivity.this, res.getString(R.string.input_right_mobile), Toast.LENGTH_SHORT).show();
                }
            }
          });
          mAlertDialog.setView(root);

          break;
      default:
          dialog = super.onCreateDialog(id);
          break;
      }
      return dialog;
    }

    /**
     * Receives DAO results for the first load, refresh and load-more alike; each path resets the
     * flag that started it so the next request starts clean.
     */
    private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener() {

        public void onLoadDataListFinished(ArrayList<Parcelable> datalist) {
            // The delivered list replaces dataList outright, and a null result becomes an empty
            // list so later size() calls never fail.
            dataList = datalist;
            if (dataList == null) {
                dataList = new ArrayList<Parcelable>();
            }
            if (dao.getIsRefresh()) {
                listView.onRefreshComplete();
                dao.setIsRefresh(false);
            }
            if (dao.getIsLoadMore()) {
                // Only a load-more path switches the footer back from its spinner to its "more"
                // text.
                isLoadDataProbar(false);
            }
            dao.setFirstFlag(false);
            updateView();
        }

        public void onLoadDataFinished(ParamMap result) {
            if (loadingBar != null) {
                loadingBar.setVisibility(View.GONE);
            }
        }

        // On failure the refresh and load-more indicators are still ended, and the view is redrawn
        // with the data already held.
        public void onError(String err) {
            if (dao.getIsRefresh()) {
                listView.onRefreshComplete();
                dao.setIsRefresh(false);
            }
            if (dao.getIsLoadMore()) {
                isLoadDataProbar(false);
            }
            updateView();
        }
    };
    
    //load more
    private void loadMore(){
        // Requires the footer built by addListFooterMore; that footer row is the only thing that
        // calls this method.
        isLoadDataProbar(true);
        if(dataList == null || dataList.size() == 0){
            dao.setStartId(0);
        }else{
            // Pages by coupon id: if the last coupon has couponid 57, the next request starts from
            // id 57.
            dao.setStartId(((Coupon)dataList.get(dataList.size() -1)).couponid);
        }
        dao.setIsLoadMore(true);
        dao.loadMoreDataList();
    }

    //page more
    private void addListFooterMore() {
        // Builds the paging footer and keeps its text and spinner views for isLoadDataProbar to
        // toggle.
        pageLoadView = LayoutInflater.from(this).inflate(R.layout.list_page_load, null);
        moreTextView = (TextView) pageLoadView.findViewById(R.id.more_id);
        loadProgressBar = (LinearLayout) pageLoadView.findViewById(R.id.load_id);
        listView.addFooterView(pageLoadView);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK){
            switch(requestCode){
                case COUPON_DETAIL_REQUEST:
                    updateView();
                    break;
                // For request code 20 this repeats discoveryTm's steps (fill bonded devices if the
                // list is empty, start discovery) without opening the picker.
                case 20:
                	if(list.size() <= 0){
            			ArrayList<Termination> sds = mFortunePlugin.getBondedDevices();
            			if(sds != null){
            				list.addAll(sds);
            				mAdapter.notifyDataSetChanged();
            			}
            		}		
             		mFortunePlugin.discovery();
                	break;
                default:
                    break;
            }
        }
    }

    /**
     * Re-syncs the adapter with dataList after any change, because loads replace the list object
     * and deletes change its size.
     */
    private void updateView() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }
        adpter.mList = dataList;
        // The per-row view cache is reallocated to the new size, so every row is inflated again
        // with current data.
        adpter.views = new View[dataList.size()];
        adpter.notifyDataSetChanged();
        TextView tv = (TextView)findViewById(R.id.list_empty_text);
        listView.setEmptyView(tv);
        //add footer button
        if(dao.count < dao.getLimit()){
            listView.removeFooterView(pageLoadView);
        }else{
            if(listView.getFooterViewsCount() == 0){
                addListFooterMore();
            }
        }

        // Counts coupons whose usetime is 0: with 5 coupons of which 2 are used, noUse is 3.
        int noUse = 0;
        for(int i=0;i<dataList.size();i++){
            Coupon tmp = (Coupon)dataList.get(i);
            if(tmp.usetime==0) noUse++;
        }

        if(dataList!=null){
            if (App.isEnglishLocale) {
                userCouponInfo.setText("You have " + dataList.size() + " two-dimensional code，among " + noUse + " have not used。（Click to see a two-dimensional code information）");
            } else {
                userCouponInfo.setText("你有"+dataList.size()+"条二维码，其中"+noUse+"条尚未使用。（点击可查看二维码信息）");
            }
            userCouponInfo.setVisibility(View.VISIBLE);
        } else {
            userCouponInfo.setVisibility(View.GONE);
        }
    }

    /**
     * true shows the footer spinner and hides the "more" text; false does the reverse.
     */
    private void isLoadDataProbar(boolean flag) {
        if (flag) {
            moreTextView.setVisibility(View.GONE);
            loadProgressBar.setVisibility(View.VISIBLE);
        } else {
            moreTextView.setVisibility(View.VISIBLE);
            loadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Caches one inflated row per position in views instead of recycling convertView, so each row
     * is built once until updateView resets the cache.
     */
    private class CouponAdapter extends BaseAdapter{
        private Context mContext;
        private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
        private View[] views;

        public CouponAdapter(Context context, ArrayList<Parcelable> list){
            mContext = context;
            mList = list;
            views = new View[list.size()];
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int arg0) {
            return mList.get(arg0);
        }

        public long getItemId(int arg0) {
            // All rows report id 0; clicks are resolved by position, not by id.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final Coupon item = (Coupon)mList.get(position);
            if (views[position] == null) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.user_coupon_item, null);
                final ImageView iv = (ImageView)view.findViewById(R.id.user_coupon_img);

                TextView name = (TextView)view.findViewById(R.id.user_coupon_name);
                TextView validDate = (TextView)view.findViewById(R.id.user_coupon_valid_date);
                TextView getDate = (TextView)view.findViewById(R.id.user_coupon_get_date);
                TextView useDate = (TextView)view.findViewById(R.id.user_coupon_use_date);
                ImageView useIcon = (ImageView)view.findViewById(R.id.user_coupon_use_state_icon);

                name.setText(item.favorname);
                validDate.setText(new StringBuilder(res.getString(R.string.valid)).append("：")
                        .append(DateUtil.getYyyyMMddStr(new Date(item.endtime)))
                        .append(res.getString(R.string.cutoff)).toString());
                getDate.setText(new StringBuilder(res.getString(R.string.collection_date))
                        .append(DateUtil.getYyyyMMddStr(new Date(item.createtime))).toString());

                // Only the first comma-separated image is loaded: "a.jpg,b.jpg" gives "a.jpg", and
                // a null or empty picurl gives no entries, leaving the layout's own image.
                String[] ps = StringUtils.split(item.picurl == null ? "" : item.picurl, ",");//加载picurl的第一张图
                final String picurl = ps.length > 0 ? ps[0] : null;

                if (picurl != null && picurl.length() != 0) {
                    // The placeholder is set first, and the fetched bitmap replaces it only when
                    // the asynchronous fetch returns a non-null image.
                    iv.setImageResource(R.drawable.default_img);
                    int size = (int) mContext.getResources().getDimension(R.dimen.user_profile_icon_size);
                    CommImageFetcher.loadImageFromResUri(UserCouponActivity.this, picurl, size, size, new CommImageFetcher.OnImageFetchedListener() {
                        @Override
                        public void onImageFetched(String url, Bitmap bitmap) {
                            if (bitmap != null) {
                                iv.setImageBitmap(bitmap);
                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }
                    });
                }

                // Used coupons show a use date and a status icon, and unused ones hide both; the
                // times are read as epoch milliseconds by Date.
                if(item.usetime != 0){
                    useDate.setVisibility(View.VISIBLE);
                    useIcon.setVisibility(View.VISIBLE);
                    useDate.setText(new StringBuilder(res.getString(R.string.use_time)).append("：")
                            .append(DateUtil.getYyyyMMddStr(new Date(item.usetime))).toString()); //使用时间
                }else{
                    useDate.setVisibility(View.GONE);
                    useIcon.setVisibility(View.GONE);
                }

                views[position] = view;
            }
            return views[position];
        }

    }
    
    /**
     * Back (not an auto-repeat) returns RESULT_OK and finishes; the method returns false for every
     * key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            pageTurn();
        }
        return false;
    }

    private void pageTurn(){
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                pageTurn();
                break;
            case R.id.btn_begin_verification:
                showDialog(DIALOG_LOGINUSER);
                break;
            default:
                break;
        }
    }

    @Override
    public String getTopBarTitle() {
        return res.getString(R.string.my_dimensional_code);
    }

    @Override
    protected void onDestroy() {
    	 // Releases the plugin before the activity is torn down.
    	 if (mFortunePlugin != null) {
    		 mFortunePlugin.destroy();
         }
         if (loadingBar != null) {
             loadingBar.setVisibility(View.GONE);
         }
         super.onDestroy();
    }
    
    /**
     * Lists terminals by Bluetooth name; getDevice() is cast to BluetoothDevice, so every
     * Termination in list must wrap one.
     */
    class DevicesAdapter extends BaseAdapter{
		public int getCount() {
			return list.size();
		}
	
		public Object getItem(int position) {
			return list.get(position);
		}
	
		public long getItemId(int position) {
			return 0;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Recycles convertView when given, and inflates a new row only when none is supplied.
			if (convertView == null) {
				view = LayoutInflater.from(UserCouponActivity.this).inflate(R.layout.bt_device, null);
			}else{
				view = convertView;
			}
		
			TextView deviceName = (TextView)view.findViewById(R.id.tv_device);
			Termination device = list.get(position);
			BluetoothDevice bd = (BluetoothDevice)device.getDevice();
			deviceName.setText(bd.getName());
			return view;
		}
    }
    
    /**
     * Plugin callbacks drive the verification flow; several only cancel pd, and the discovery and
     * connection-state callbacks do nothing here.
     */
    private PluginListener mPluginListener = new PluginListener() {

		public Activity getContext() {
			return UserCouponActivity.this;
		}

		public void onError(String msg) {
			Log.d("FortunePlugin", "error:"+msg);
			if(pd.isShowing()){
				pd.cancel();
			}
		}

		public void onTmFindNewDevice(Termination td) {

		}

		public void onTmFinishedDiscovery() {

		}

		public void onTmStartConnect() {

		}

		// A connect attempt ends the progress dialog whether it succeeded or failed.
		public void onTmComplateConnect(boolean success) {
			if(pd.isShowing()){
				pd.cancel();
			}
		}

		public void onTmLostConnect(String errorMsg) {

		}

		public void onFinishedSendVerifyCode(String dataFromServ) {
			Toast.makeText(UserCouponActivity.this, res.getString(R.string.verification_code_sent_check), Toast.LENGTH_SHORT).show();
		}

		public void onFinishedLoginUser() {
			Log.d("FortunePlugin", "onFinishedLoginUser");
			if(pd.isShowing()){
				pd.cancel();
			}
			Toast.makeText(UserCouponActivity.this, res.getString(R.string.login_ok), Toast.LENGTH_SHORT).show();
			
			// A successful login leads straight into terminal listing and discovery.
			discoveryTm();
		}
		
		/**
		 * 检查消费码的验证结果
		 */
		public void onFinishedIdentify(String dataFromServ, final boolean success, String errorMsg) {
			Log.d("FortunePlugin", "onFinishedIdentify:"+success);
			if(success){
				// A passed identify is followed by bizAuth on the same coupon id and the same
				// terminal; pd stays up until onFinishedBizAuth.
				mFortunePlugin.bizAuth(dataToServ, list.get(curTmPosition), "send bizAuth content!");
			}else{
				Toast.makeText(UserCouponActivity.this, res.getString(R.string.consumer_failed), Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * 检查消费码的确认结果。
		 */
		public void onFinishedBizAuth(String dataToServ, boolean success, String errorMsg) {
			// The dataToServ parameter here hides the field of the same name, and this callback
			// reports the outcome without reading either.
			Log.d("FortunePlugin", "onFinishedBizAuth:"+success);
			if(success){
				Toast.makeText(UserCouponActivity.this, res.getString(R.string.consumer_ok), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(UserCouponActivity.this, res.getString(R.string.consumer_failed), Toast.LENGTH_SHORT).show();
			}
			if(pd.isShowing()){
				pd.cancel();
			}
		}
    };
}
