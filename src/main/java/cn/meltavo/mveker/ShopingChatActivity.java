/*
 * Shows the locally cached shopping cart for the current user and app, lets the user change item
 * counts or delete items, and submits every item as a single order. Cart items are read in
 * onCreate from CacheService.sDataCache as a marshalled Parcel list and shared by reference
 * between the activity and its adapter. The submit button opens a consignee dialog, and its Ensure
 * handler validates the input, then calls submitShopingChatOrder. On success the server task
 * clears the cached cart and the list. The dialog's internal handler is swapped via reflection so
 * that invalid input leaves it open.
 */
package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommAsyncTask.TaskFinishedListener;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.ShopingChat;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ShopingChatActivity extends BaseActivity implements OnClickListener{

	private static final String tag = "ShopingChatActivity";
	
	/**
	 * Holds the cart items and is the same list object the adapter reads as mList. Every total and
	 * every submitted field is computed from it.
	 */
	private ArrayList<ShopingChat> shopingChatList = new ArrayList<ShopingChat>();
	
	private ListView listView;
	private ShopingChatAdapter adapter;
	
	private TextView totalCountText,totalPriceText;
	/**
	 * Sum of singleprice times count over all items, in the same unit as singleprice. It is
	 * divided by 100 only for display.
	 */
	private double totalPrice = 0;
	
	/**
	 * Set once an order submission succeeds, and returned to the caller from onBackPressed.
	 */
	private boolean isSubmitChat = false;
	
	private AlertDialog recevieDialog;
	
	/**
	 * The consignee fields are filled by the dialog's Ensure handler and must be set before
	 * submitShopingChatOrder reads them into the request.
	 */
	private String nameStr = "";
	private String telStr = "";
	private String addressStr = "";
	private String diyValueStr = "";
	private User user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.shoping_chat);
		
		setModuleStyle();
		
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		if(this.btnCardExpend != null)
			btnCardExpend.setVisibility(View.GONE);
		
		//init list data
		user =ShareDataLocal.getInstance(this).getUserInfo();

		// The cache key joins the app id and the user id, or "0" when nobody is logged in, so each
		// user of each app has a separate cart. Crc64Long turns it into the long id the cache
		// uses. The same format is rebuilt when deleting and after submitting, so all three places
		// must stay identical.
		String key = "datakey_"+ShareDataLocal.getInstance(this).getAppInfoId()+"\u2014"+(user==null?"0":user.uteid)+"_product_shoping_chat";

		byte[] data = (byte[])CacheService.sDataCache.get(CommImageFetcher.Crc64Long(key), 0L);
		
		if(data != null){
			Parcel p = Parcel.obtain();
			p.unmarshall(data, 0/*offset*/, data.length);
			p.setDataPosition(0);
			// The list is rebuilt with this activity's class loader so the ShopingChat elements
			// can be unparcelled.
			shopingChatList = p.readArrayList(this.getClass().getClassLoader());
			p.recycle();
		}
		
		// Keeps later size() and adapter calls working when the cache had no entry or the parcel
		// yielded no list.
		if(shopingChatList == null){
			shopingChatList = new ArrayList<ShopingChat>();
		}
		
		listView = (ListView)findViewById(R.id.shoping_chat_list);
		adapter = new ShopingChatAdapter(this,shopingChatList);
		listView.setAdapter(adapter);
		
		TextView tv = (TextView)findViewById(R.id.list_empty_text);
		listView.setEmptyView(tv);
		
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parentView, View itemView,int position, long id) {
				showDeleteShopingChatDialog(position);
				// Returning false leaves the long-click unconsumed. The dialog receives the
				// adapter position of the pressed row.
				return false;
			}

		});
		
		totalCountText = (TextView)findViewById(R.id.shoping_chat_total_count);
		totalPriceText = (TextView)findViewById(R.id.shoping_chat_total_price);
		
		initTotalPriceInfo();
		
		findViewById(R.id.shoping_chat_order_submit_btn).setOnClickListener(this);
		
		if(parent != null){
			parent.onLoadedSubActivity(false);
		}
	}
	/**
	 * Example: items with singleprice 1250 and count 2, and singleprice 300 and count 1, give
	 * totalPrice 2800, shown as "28.0". The count text shows 2, the number of entries, not the sum
	 * of the counts.
	 */
	private void initTotalPriceInfo(){
		totalPrice = 0;
		for(int i=0;i<shopingChatList.size();i++){
			totalPrice += (shopingChatList.get(i).singleprice*shopingChatList.get(i).count);
		}
		totalPriceText.setText(""+totalPrice/100);
		totalCountText.setText(""+shopingChatList.size());
		
		// In English locale the separate total widgets are hidden and one sentence carrying both
		// values replaces them.
		if(App.isEnglishLocale){
			TextView totalTv = (TextView)findViewById(R.id.total);
			totalPriceText.setVisibility(View.GONE);
			totalCountText.setVisibility(View.GONE);
			findViewById(R.id.total_price).setVisibility(View.GONE);
			findViewById(R.id.yuan).setVisibility(View.GONE);
			totalTv.setText("There are "+shopingChatList.size()+" kind of goods. The total price is \uffe5 "+totalPrice/100);
		}
	}
	/**
	 * The view cache is rebuilt at the new size because it is indexed by position. After a removal
	 * the old views would sit at shifted positions, and their button tags would point to the wrong
	 * items.
	 */
	private void refreshOrderView(){
		adapter.mList = shopingChatList;
		adapter.views = new View[shopingChatList.size()];
		adapter.notifyDataSetChanged();
		TextView tv = (TextView)findViewById(R.id.list_empty_text);
		listView.setEmptyView(tv);
		
	}
	
	private void showDeleteShopingChatDialog(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.prompt));
		builder.setMessage(res.getString(R.string.is_delete_shopping_info));
		builder.setPositiveButton(res.getString(R.string.Ensure), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Index comes from the long-clicked row, so it matches the current list as long as
				// the view cache was rebuilt after the last change.
				shopingChatList.remove(position);
				refreshOrderView();
				initTotalPriceInfo();
				
				//save shopping chat anyway
				String key = "datakey_"+ShareDataLocal.getInstance(ShopingChatActivity.this).getAppInfoId()+"\u2014"+(user==null?"0":user.uteid)+"_product_shoping_chat";
				if(shopingChatList != null&&CommImageFetcher.Crc64Long(key)!=0&&CacheService.sDataCache!=null)
				{
					// The old entry is deleted and flushed before the new bytes are put under the
					// same id. An empty list still marshals its zero size, so an emptied cart is
					// stored rather than left holding the old items.
					CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(key));//remove first
					CacheService.sDataCache.flush();
					
					Parcel p = Parcel.obtain();
					p.writeList(shopingChatList);
					byte[] data = p.marshall();
					if(data!=null && data.length > 0)
					{
					   CacheService.sDataCache.put(CommImageFetcher.Crc64Long(key), data /* bytes */, 0L);
					   CacheService.sDataCache.flush();
					}
					p.recycle();
				}
			}
			
		});
		builder.setNegativeButton(res.getString(R.string.Cancel), null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void submitShopingChatOrder(){
		final User user = ShareDataLocal.getInstance(this).getUserInfo();
		// Without a logged-in user no request is built and only the login prompt appears.
		if(user == null){
			CheckUtil.showLoginDialog(this);
		}else{
			
			if(shopingChatList.size() != 0){
				StringBuilder productidstr = new StringBuilder(),standardidstr=new StringBuilder(),numberstr=new StringBuilder(),pricestr=new StringBuilder();
				// Builds four parallel comma-joined strings, and only the last item gets no
				// trailing comma. For example, itemids 5 and 9 with counts 2 and 1 give
				// productidstr "5,9" and numberstr "2,1". Position i in each string describes the
				// same item.
				for(int i=0;i<shopingChatList.size();i++){
					if(i == shopingChatList.size()-1){
						productidstr.append(shopingChatList.get(i).itemid+"");
						standardidstr.append(shopingChatList.get(i).standardid+"");
						numberstr.append(shopingChatList.get(i).count+"");
						pricestr.append(shopingChatList.get(i).singleprice+"");
					}else{
						productidstr = productidstr.append(shopingChatList.get(i).itemid+",");
						standardidstr.append(shopingChatList.get(i).standardid+",");
						numberstr.append(shopingChatList.get(i).count+",");
						pricestr.append(shopingChatList.get(i).singleprice+",");
					}
				}
				
				ParamMap params = new ParamMap();
				params.put("uteid", user.uteid);
				params.put("productidstr", productidstr.toString());
				params.put("standardidstr", standardidstr.toString());
				params.put("numberstr", numberstr.toString());
				params.put("pricestr", pricestr.toString());
				params.put("name", nameStr);
				params.put("tel", telStr);
				params.put("address", addressStr);
				params.put("pvalue", diyValueStr);
				
			   // The task runs the "submitOrder" call with these params and shows the wait message
			   // as its dialog. Its listener handles the result on completion.
			   CommAsyncTask asyncTask = new CommAsyncTask(this, "submitOrder", new TaskFinishedListener() {
				     
					   @Override
					   public void onFinished(ParamMap param) {
						   // A result of 0 means success. Any other value shows the server's
						   // resultinfo, or the generic failure text if that is absent.
						   final int result = param.getInt("result");
						   if(result != 0)
						   {
							   Toast.makeText(ShopingChatActivity.this, param.getString("resultinfo", res.getString(R.string.submit_order_failed)), Toast.LENGTH_SHORT).show();
						   }
						   else{
							   isSubmitChat = true;
							   User user = ShareDataLocal.getInstance(ShopingChatActivity.this).getUserInfo();
							   //remove order first
							   String key = "datakey_"+ShareDataLocal.getInstance(ShopingChatActivity.this).getAppInfoId()+"\u2014"+(user==null?"0":user.uteid)+"_product_shoping_chat";
								if(CommImageFetcher.Crc64Long(key)!=0&&CacheService.sDataCache!=null)
								{
									CacheService.sDataCache.delete(CommImageFetcher.Crc64Long(key));//remove first
									CacheService.sDataCache.flush();
								}
								
								// shopingChatList and adapter.mList are the same object here, so
								// both clears act on one list. The view cache is reset to empty to
								// match.
								shopingChatList.clear();
								
								adapter.mList.clear();
								adapter.views = new View[]{};
								adapter.notifyDataSetChanged();
								
								initTotalPriceInfo();
								
								//show ok info
								AlertDialog.Builder builder = new AlertDialog.Builder(getParent()==null?ShopingChatActivity.this:getParent());
								builder.setTitle(res.getString(R.string.prompt));
								builder.setMessage(res.getString(R.string.submit_order_ok_show_myorder));
								builder.setPositiveButton(res.getString(R.string.Ensure), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent myOrderIntent = new Intent(ShopingChatActivity.this,UserOrderActivity.class);
										startActivity(myOrderIntent);
									}
								});
								builder.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									
									}
								});
								builder.create().show();
						   }
					   }
					   
					   @Override
					   public void onError(String err) {
						   if(err != null && err.trim().length() != 0)	Toast.makeText(ShopingChatActivity.this, err, Toast.LENGTH_SHORT).show();
					   }
				     
				   }).setDialogMessage(res.getString(R.string.submiting_please_wait));
					asyncTask.execute(new ParamMap[]{params});
			}else{//show error info
				Toast.makeText(this, res.getString(R.string.shopping_cart_is_blank), Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * Prefills name, tel and address from earlier orders and adds one input row per custom field
	 * label. Because of the handler swap below, the dialog closes only when the code dismisses it.
	 */
	private void showReceiveDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent()==null?ShopingChatActivity.this:getParent());
		builder.setTitle(res.getString(R.string.input_consignee_info));
		final LinearLayout dialogView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.user_order_receive_info, null);
		
		final EditText nameTv = (EditText)dialogView.findViewById(R.id.user_order_pay_receivename);
		final EditText telTv = (EditText)dialogView.findViewById(R.id.user_order_pay_receivetel);
		final EditText addressTv = (EditText)dialogView.findViewById(R.id.user_order_pay_receiveaddress);
		
		// Custom field labels come as one comma-separated string. A null value becomes empty,
		// which splits into no labels and adds no extra rows.
		String diyKey = ShareDataLocal.getInstance(this).getReceiveDiy();
		if(diyKey == null)
			diyKey = "";
		final String[] diyKeyArr = StringUtils.split(diyKey, ",");
		if(diyKeyArr != null && diyKeyArr.length != 0){
			for(int j=0;j<diyKeyArr.length;j++){
				View diyView = LayoutInflater.from(this).inflate(R.layout.user_order_receive_info_item, null);
				TextView diyKeyTv = (TextView)diyView.findViewById(R.id.user_order_pay_receivediy_key);
				diyKeyTv.setText(diyKeyArr[j]+"\uff1a");
				diyView.setId(j);// index used to find the item again on submit
				
				dialogView.addView(diyView);
			}
		}
		
		nameTv.setText(ShareDataLocal.getInstance(this).getReceiveName());
		telTv.setText(ShareDataLocal.getInstance(this).getReceiveTel());
		addressTv.setText(ShareDataLocal.getInstance(this).getReceiveAddress());
		
		builder.setView(dialogView);
		builder.setPositiveButton(res.getString(R.string.Ensure), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nameStr = nameTv.getText().toString();
				telStr = telTv.getText().toString();
				addressStr = addressTv.getText().toString();
				ParamMap diyPm = new ParamMap();
				
				// Each custom value is found again through the row id assigned when inflating. The
				// first blank value returns early, and with the replaced handler the dialog then
				// stays open for correction.
				if(diyKeyArr != null && diyKeyArr.length != 0){
					for(int i=0;i<diyKeyArr.length;i++){
						EditText diyValueTv = (EditText)dialogView.findViewById(i).findViewById(R.id.user_order_pay_receivediy_value);
						
						String diyItemValue = diyValueTv.getText().toString();
						if(!CheckUtil.checkNotNull(ShopingChatActivity.this, diyItemValue, diyKeyArr[i]+res.getString(R.string.consignee_info_diy_not_be_blank))){
							return;
						}
						
						diyPm.put(diyKeyArr[i], diyValueTv.getText().toString());
					}
				}
				diyValueStr = CheckUtil.parseMap2JSON(diyPm).toString();
				
				// Checks run in order: name, tel, phone format, address, then the custom JSON.
				// Only when all pass are the details saved for prefilling next time, the order
				// submitted and the dialog dismissed explicitly.
				if(CheckUtil.checkNotNull(ShopingChatActivity.this, nameStr,res.getString(R.string.consignee_info_not_be_blank)) && CheckUtil.checkNotNull(ShopingChatActivity.this, telStr, res.getString(R.string.consignee_info_mobile_not_blank))){
					if(!CheckUtil.IsUserPhoneNumber(telStr))
						Toast.makeText(ShopingChatActivity.this, res.getString(R.string.consignee_info_mobile_error), Toast.LENGTH_SHORT).show();
					else if(CheckUtil.checkNotNull(ShopingChatActivity.this, addressStr, res.getString(R.string.consignee_info_addr_not_be_blank)) && CheckUtil.checkNotNull(ShopingChatActivity.this, diyValueStr, res.getString(R.string.consignee_info_diy_not_be_blank))){
						ShareDataLocal.getInstance(ShopingChatActivity.this).setReceiveName(nameStr);
						ShareDataLocal.getInstance(ShopingChatActivity.this).setReceiveTel(telStr);
						ShareDataLocal.getInstance(ShopingChatActivity.this).setReceiveAddress(addressStr);
					    submitShopingChatOrder();
					    dialog.dismiss();
					}
				}
			}
		});
		builder.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		recevieDialog = builder.create();
		recevieDialog.show();
		
		// replace the dialog's internal handler so a button click does not dismiss it automatically
		ButtonHandler btnHandler = new ButtonHandler(recevieDialog);
		// Any exception from the reflective lookup is swallowed, and the dialog then keeps its
		// default handler.
		try {
			Field field = recevieDialog.getClass().getDeclaredField("mAlert");  
			field.setAccessible(true);  
			Object mAlert = field.get(recevieDialog);
			field = mAlert.getClass().getDeclaredField("mHandler");  
			field.setAccessible(true);  
			field.set(mAlert, btnHandler);
		} catch (Exception e) {
		}  
        
		// A message with what 0 is posted to a new MHandler, which calls show on the dialog again.
		Message msg = new Message();
		msg.what = 0x00;
		msg.setTarget(new MHandler());
		msg.sendToTarget();
	}
	
	/**
	 * Inflates one view per position and keeps it in views, ignoring convertView. Rows are
	 * therefore never recycled, and views must always have the same size as mList.
	 */
	private class ShopingChatAdapter extends BaseAdapter{
		
		private Context mContext;
		private ArrayList<ShopingChat> mList = new ArrayList<ShopingChat>();
		
		private View[] views;//chat item views
		
		public ShopingChatAdapter(Context context,ArrayList<ShopingChat> list){
			mContext = context;
			mList = list;
			views = new View[list.size()];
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
			final ShopingChat item = mList.get(position);
			
			// A cached view is returned as is. Its texts were set at inflation and are later
			// updated only by the count buttons.
			if(views[position] == null){
				View view = LayoutInflater.from(mContext).inflate(R.layout.shoping_chat_item, null);
				final ImageView iv = (ImageView)view.findViewById(R.id.shoping_chat_product_img);
				TextView name = (TextView)view.findViewById(R.id.shoping_chat_product_name);
				TextView standard = (TextView)view.findViewById(R.id.shoping_chat_product_standard);
				TextView singlePrice = (TextView)view.findViewById(R.id.shoping_chat_product_singleprice);
				Button increaseBtn = (Button)view.findViewById(R.id.btn_shoping_chat_count_increase);
				Button decreaseBtn = (Button)view.findViewById(R.id.btn_shoping_chat_count_decrease);
				final TextView count = (TextView)view.findViewById(R.id.shoping_chat_count);
				
				increaseBtn.setTag(position);//position read back in the click listener
				decreaseBtn.setTag(position);
				
				OnClickListener mOnClickListener = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int p = (Integer)v.getTag();
						final ShopingChat sc = mList.get(p);
						switch(v.getId()){
						case R.id.btn_shoping_chat_count_increase:
							// The count is limited to the range 1 through inventory. Reaching
							// either end shows a toast and leaves the totals unchanged.
							if(sc.count >= sc.inventory){
								Toast.makeText(ShopingChatActivity.this, res.getString(R.string.no_more_stock), Toast.LENGTH_SHORT).show();
								return;
							}else{
								sc.count++;
								mList.set(p, sc);
								count.setText(sc.count+"");
							}
							break;
						case R.id.btn_shoping_chat_count_decrease:
							if(sc.count <= 1){
								Toast.makeText(mContext, res.getString(R.string.count_can_not_decrease), Toast.LENGTH_SHORT).show();
								return;
							}else{
								sc.count--;
								mList.set(p, sc);
								count.setText(sc.count+"");
							}
							break;
						}
						
						// This reassignment keeps the same list object, and the totals are
						// recomputed after every accepted change.
						shopingChatList = mList;
						initTotalPriceInfo();
					}
				};
				increaseBtn.setOnClickListener(mOnClickListener);
				decreaseBtn.setOnClickListener(mOnClickListener);
				
				//data
				name.setText(item.itemname);
				standard.setText(item.standard);
				singlePrice.setText(item.singleprice/100.0+"");
				count.setText(item.count+"");
				
				// itempic may hold several comma-separated URLs, and only the first is loaded. The
				// default image stays when the fetch returns no bitmap.
				String[] temp = StringUtils.split(item.itempic==null?"":item.itempic,",");
				String picurl = (temp != null && temp.length > 0) ? temp[0] : null;
				if(picurl != null && picurl.length() != 0){
					iv.setImageResource(R.drawable.default_img);
					// The image is requested at a square size taken from the profile icon
					// dimension.
					int size = (int)mContext.getResources().getDimension(R.dimen.user_profile_icon_size);
					CommImageFetcher.loadImageFromResUri(mContext, picurl, size, size, new CommImageFetcher.OnImageFetchedListener(){
					      @Override
					      public void onImageFetched(String url, Bitmap bitmap)
					      {
					         if(null != bitmap)
					         {
					            iv.setImageBitmap(bitmap);
					            iv.setScaleType(ScaleType.CENTER_CROP);
					         }
					      }
					   });
				}
				views[position] = view;
			}
			return views[position];
		}
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_return:
			// Standalone it finishes itself; when hosted, the back action goes to the parent.
			if(parent == null)
				this.finish();
			else
				parent.onBackPressed();
			break;
		case R.id.shoping_chat_order_submit_btn://commit product shoping chat order
			showReceiveDialog();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Tells the caller whether an order went through during this visit, so it can react to the
		// emptied cart.
		setResult(RESULT_OK, new Intent().putExtra("isSubmitChat", isSubmitChat));
		this.finish();
	}

	@Override
	public String getTopBarTitle() {
		return res.getString(R.string.shopping_cart);
	}
	
	/**
	 * Shows the receive dialog when a message with what 0 arrives. It is the target of the message
	 * posted after the handler swap.
	 */
	class MHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0x00:
				recevieDialog.show();
			break;
			}
			super.handleMessage(msg);
		}
	}
	
    /**
     * Replaces the dialog's button handler. It calls the click listener carried in msg.obj with
     * the dialog and button id, and it does not dismiss the dialog.
     */
    class ButtonHandler extends Handler {
        
        /**
         * A weak reference so the handler does not keep the dialog reachable by itself. get() may
         * return null once the dialog is collected.
         */
        private WeakReference<DialogInterface> mDialog;

        public ButtonHandler(DialogInterface dialog) {
            mDialog = new WeakReference<DialogInterface>(dialog);
        }
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                    break;
            }
        }
    }
}
