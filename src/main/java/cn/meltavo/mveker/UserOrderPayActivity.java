/*
 * Shows an order's items and consignee form, then either saves the consignee details or saves them
 * and starts a mobile payment. onCreate reads the Order and the isOpenPay flag from the intent and
 * builds one extra input row per configured custom key. It fills the fixed and custom fields from
 * the order, and initDetailView adds product rows while summing totalPrice. A button click
 * validates the form and posts it through CommAsyncTask. In pay mode its success callback builds
 * and signs the payment request, and the payer's result comes back to mHandler as message 1.
 */
package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.alipay.BaseHelper;
import cn.meltavo.mveker.alipay.MobileSecurePayHelper;
import cn.meltavo.mveker.alipay.MobileSecurePayer;
import cn.meltavo.mveker.alipay.ResultChecker;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.AliPayUtil;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.Order;
import cn.meltavo.mveker.vo.OrderDetailInfo;
import cn.meltavo.wall.remote.ParamMap;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOrderPayActivity extends BaseActivity {

	private static String TAG = UserOrderPayActivity.class.getSimpleName();
	private Order order;
	private EditText receiveName;
	private EditText receiveTel;
	private EditText receiveAddress;
	private LinearLayout receiveLayout;
	private TableLayout detailTable;
	private Button submitBtn;
	private ArrayList<OrderDetailInfo> orderDetailList;
	/**
	 * Sum of itemprice*number over all detail rows, in the same hundredths unit as itemprice.
	 * initDetailView fills it once, and both the total label and the payment amount divide it by
	 * 100.0.
	 */
	private double totalPrice = 0;
	/**
	 * Progress dialog shown while the payment client runs; closeProgress dismisses it and resets
	 * it to null, so a second call does nothing.
	 */
	private ProgressDialog mProgress = null;
	/**
	 * Taken from the intent extra, default false; it selects the button text, the click path and
	 * the page title.
	 */
	private boolean isOpenPay = false;
	private String diyKey = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_order_pay);
		
		Bundle bundle  = this.getIntent().getExtras();
		// Expects an extras bundle holding an Order under this key; orderDetailList below refers
		// to that same order's list.
		order = (Order) bundle.get("order");
		isOpenPay = bundle.getBoolean("isOpenPay", false);
		orderDetailList = order.orderDetailList;
		setModuleStyle();
		receiveName = (EditText)findViewById(R.id.user_order_pay_receivename);
		receiveTel = (EditText)findViewById(R.id.user_order_pay_receivetel);
		receiveAddress = (EditText)findViewById(R.id.user_order_pay_receiveaddress);
		receiveLayout =  (LinearLayout)findViewById(R.id.user_order_pay_receive_layout);
		String diyKey =  ShareDataLocal.getInstance(this).getReceiveDiy();
		//如果没有设置，则为""！！！
		if(diyKey == null)
		{
			diyKey = "";
		}

		// StringUtils.split drops empty tokens, so a setting such as "a,,b" yields two rows and an
		// empty setting yields no rows.
		String[] diyKeyArr = StringUtils.split(diyKey, ","); 
		ParamMap valuePm = new ParamMap();
		if(order.pvalue!=null)
		{
			// pvalue holds previously saved custom values as a JSON object; if parsing fails
			// valuePm stays the empty map and every custom field starts blank.
			try 
			{
				JSONObject pJson = new JSONObject(order.pvalue);
				valuePm = CheckUtil.parseJSON2Map(pJson);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The result of parseJSON2Map is checked so the getString calls below always have a map to
		// read.
		if(valuePm == null){
			valuePm = new ParamMap();
		}
		if(diyKeyArr!=null&&diyKeyArr.length!=0)
		{
			for(int j=0;j<diyKeyArr.length;j++)
			{
				View diyView = LayoutInflater.from(this).inflate(R.layout.user_order_pay_receive_item, null);
				TextView diyKeyTv = (TextView)diyView.findViewById(R.id.user_order_pay_receivediy_key);
				EditText receiveDiy = (EditText)diyView.findViewById(R.id.user_order_pay_receivediy_value);
				
				// A paid order shows its saved custom values read-only.
				if(order.paystatus==1){
					receiveDiy.setEnabled(false);
				}
				diyKeyTv.setText(diyKeyArr[j]+"：");
				receiveDiy.setText(valuePm.getString(diyKeyArr[j], ""));
				// Each custom row gets a view id equal to its index (0, 1, 2 …). The submit
				// methods find rows with findViewById(i), which relies on this numbering and on
				// the key list being in the same order.
				diyView.setId(j);
				receiveLayout.addView(diyView);
			}
		}
		
		
		if(order.receivename!=null)
		{
			receiveName.setText(order.receivename);
		}
		if(order.receivetel!=null)
		{
			receiveTel.setText(order.receivetel);
		}
		if(order.receiveaddress!=null)
		{
			receiveAddress.setText(order.receiveaddress);
		}
		// For a paid order (paystatus 1) the submit area is hidden and the fixed fields are
		// locked.
		if(order.paystatus==1)
		{
			this.findViewById(R.id.user_order_pay_submit_layout).setVisibility(View.GONE);
			receiveName.setEnabled(false);
			receiveTel.setEnabled(false);
			receiveAddress.setEnabled(false);
		}
		detailTable = (TableLayout) this.findViewById(R.id.user_order_pay_product_detail_table);
		submitBtn = (Button) this.findViewById(R.id.user_order_pay_comfirm_btn);
		submitBtn.setOnClickListener(this);
		if(isOpenPay)
		{
			submitBtn.setText("确认支付");
		}
		else 
		{
			submitBtn.setText("提交收货人信息");
		}
		// Must run after detailTable is bound, since it adds rows to it; it also fills totalPrice,
		// which initAliPay later reads.
		initDetailView();
	}
	
	/**
	 * 初始化订单详情
	 */
	private void initDetailView() {
		TextView totalPriceTv = (TextView) this.findViewById(R.id.user_order_pay_total_price);
		if(orderDetailList!=null)
		{
			for (int i=0;i<orderDetailList.size();i++) {
				final OrderDetailInfo detailInfo = orderDetailList.get(i);
				
				// With itemprice 1250 and number 2, this adds 2500, and the row shows ￥25.0 as its
				// subtotal.
				totalPrice += detailInfo.itemprice*detailInfo.number;
				
				TableRow tr = new TableRow(this);
				View productView = LayoutInflater.from(this).inflate(
						R.layout.user_order_pay_product_detail, null);
				// The per-item subtotal is hidden when there is only one item, as it would equal
				// the order total.
				if(orderDetailList.size()<=1)
				{
					productView.findViewById(R.id.user_order_item_product_total_price_layout).setVisibility(View.GONE);
				}
				final ImageView iv = (ImageView) productView.findViewById(R.id.user_order_item_product_img);
				TextView name = (TextView)productView.findViewById(R.id.user_order_item_product_name);
				TextView standard = (TextView)productView.findViewById(R.id.user_order_item_product_standard);
				TextView singlePrice = (TextView)productView.findViewById(R.id.user_order_item_product_single_price);
				TextView count = (TextView)productView.findViewById(R.id.user_order_item_product_count);
				TextView productTotalPrice = (TextView)productView.findViewById(R.id.user_order_item_product_total_price);
				
				name.setText(detailInfo.itemname);
				standard.setText(detailInfo.value);
				singlePrice.setText("￥"+detailInfo.itemprice/100.0);
				count.setText(detailInfo.number+"");
				productTotalPrice.setText("￥"+detailInfo.itemprice*detailInfo.number/100.0);
				
				// Only the first of a comma-separated list of picture URLs is used; a null or
				// empty itempic leaves the image view as laid out.
				String[] picurls = StringUtils.split(detailInfo.itempic==null?"":detailInfo.itempic,",");
				String picurl = picurls.length==0?"":picurls[0];
				if(picurl != null && picurl.length() != 0){
					// The placeholder stays if the fetch delivers a null bitmap.
					iv.setImageResource(R.drawable.default_img);
					
					int size = (int)getResources().getDimension(R.dimen.user_profile_icon_size);
					CommImageFetcher.loadImageFromResUri(this, picurl, size, size, new CommImageFetcher.OnImageFetchedListener() {
						@Override
						public void onImageFetched(String url, Bitmap bitmap) {
							if(bitmap != null){
								iv.setImageBitmap(bitmap);
								iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						}
					});
				}
				
				tr.addView(productView);
				detailTable.addView(tr);
				// A 1-pixel divider goes between rows but not after the last one.
				if (i!=(orderDetailList.size()-1)) {
					View lineView = new View(this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 1);
					lineView.setLayoutParams(lp);
					lineView.setBackgroundColor(0xffdee0e5);
					detailTable.addView(lineView);
				}
			}
			totalPriceTv.setText("￥"+totalPrice/100.0);
		}
	}
	
	
	/**
	 * 提交收货人信息后调起支付宝付款
	 */
	private void submitReceiveInfoAndPay() {
		String nameStr = this.receiveName.getText().toString();
		String telStr = this.receiveTel.getText().toString();
		String addressStr = this.receiveAddress.getText().toString();
		// The custom keys are read again from storage, and a null setting counts as empty.
		String diyKey =  ShareDataLocal.getInstance(this).getReceiveDiy();
		String[] diyKeyArr = StringUtils.split(diyKey==null?"":diyKey, ","); 
		ParamMap diyPm = new ParamMap();
		if(diyKeyArr!=null&&diyKeyArr.length!=0)
		{
			for(int i=0;i<diyKeyArr.length;i++)
			{
				View diyView = this.receiveLayout.findViewById(i);
				EditText diyValueTv = (EditText)diyView.findViewById(R.id.user_order_pay_receivediy_value);
				String diyItemValue = diyValueTv.getText().toString();
				// Custom fields are checked first, in key order. The first blank one shows its
				// message and stops the submit.
				if(!CheckUtil.checkNotNull(this, diyItemValue, 
						diyKeyArr[i]+res.getString(R.string.consignee_info_diy_not_be_blank)))
				{
					return;
				}
				diyPm.put(diyKeyArr[i], ((EditText)diyView.findViewById(R.id.user_order_pay_receivediy_value)).getText().toString());
			}
		}
		String pvalueStr = CheckUtil.parseMap2JSON(diyPm).toString();
		// Checks then run in this order: name, phone presence, phone format, address, then the
		// JSON of custom values. Any failure returns with nothing sent.
		if(!CheckUtil.checkNotNull(this, nameStr, "收货人名称不能为空"))
		{
			return;
		}
		if(!CheckUtil.checkNotNull(this, telStr, "收货人电话不能为空"))
		{
			return;
		}
		
		if(!CheckUtil.IsUserPhoneNumber(telStr))
		{
			Toast.makeText(this, "收货人电话格式不正确", Toast.LENGTH_LONG).show();
			return;
		}
		if(!CheckUtil.checkNotNull(this, addressStr, "收货地址不能为空"))
		{
			return;
		}
		if(!CheckUtil.checkNotNull(this, pvalueStr, diyKey+"不能为空"))
		{
			return;
		}
		//增加订单ID
		ParamMap params = new ParamMap();
		// Unlike submitReceiveInfo, this request carries no receiveid.
		params.put("orderid", this.order.id);
		params.put("uteid", ShareDataLocal.getInstance(this).getUserInfo().uteid);
		params.put("name", nameStr);
		params.put("address", addressStr);
		params.put("tel", telStr);
		params.put("pvalue", pvalueStr);
		
		CommAsyncTask task = new CommAsyncTask(this, "submitReceiveInfo",
				new CommAsyncTask.TaskFinishedListener(){
					
					@Override
					public void onFinished(ParamMap param) {
						// Payment starts only after the server accepts the consignee data. The
						// order id becomes the trade number, and App.CALLBACKURL is passed as
						// callbackServ.
						initAliPay(String.valueOf(order.id),App.CALLBACKURL);
					}
					
					@Override
					public void onError(String err) {
						Toast.makeText(UserOrderPayActivity.this, err, Toast.LENGTH_SHORT).show();
					}
				});
		task.execute(params);
	}
	
	/**
	 * 普通的收货人信息提交
	 */
	private void submitReceiveInfo() {
		String nameStr = this.receiveName.getText().toString();
		String telStr = this.receiveTel.getText().toString();
		String addressStr = this.receiveAddress.getText().toString();
		String diyKey =  ShareDataLocal.getInstance(this).getReceiveDiy();
		String[] diyKeyArr = StringUtils.split(diyKey==null?"":diyKey, ","); 
		ParamMap diyPm = new ParamMap();
		if(diyKeyArr!=null&&diyKeyArr.length!=0)
		{
			for(int i=0;i<diyKeyArr.length;i++)
			{
				View diyView = this.receiveLayout.findViewById(i);
				EditText diyValueTv = (EditText)diyView.findViewById(R.id.user_order_pay_receivediy_value);
				String diyItemValue = diyValueTv.getText().toString();
				if(!CheckUtil.checkNotNull(this, diyItemValue, 
						diyKeyArr[i]+res.getString(R.string.consignee_info_diy_not_be_blank)))
				{
					return;
				}
				diyPm.put(diyKeyArr[i], ((EditText)diyView.findViewById(R.id.user_order_pay_receivediy_value)).getText().toString());
			}
		}
		String pvalueStr = CheckUtil.parseMap2JSON(diyPm).toString();
		if(!CheckUtil.checkNotNull(this, nameStr, "收货人名称不能为空"))
		{
			return;
		}
		if(!CheckUtil.checkNotNull(this, telStr, "收货人电话不能为空"))
		{
			return;
		}
		if(!CheckUtil.IsUserPhoneNumber(telStr))
		{
			Toast.makeText(this, "收货人电话格式不正确", Toast.LENGTH_LONG).show();
			return;
		}
		if(!CheckUtil.checkNotNull(this, addressStr, "收货地址不能为空"))
		{
			return;
		}
		if(!CheckUtil.checkNotNull(this, pvalueStr, diyKey+"不能为空"))
		{
			return;
		}
		ParamMap params = new ParamMap();
		params.put("orderid", this.order.id);
		// A receiveid of 0 is left out of the request; any other value is sent.
		if(this.order.receiveid!=0){
			params.put("receiveid", order.receiveid);
		}
		params.put("uteid", ShareDataLocal.getInstance(this).getUserInfo().uteid);
		params.put("name", nameStr);
		params.put("address", addressStr);
		params.put("tel", telStr);
		params.put("pvalue", pvalueStr);
		
		CommAsyncTask task = new CommAsyncTask(this, "submitReceiveInfo",
				new CommAsyncTask.TaskFinishedListener(){
		
					@Override
					public void onFinished(ParamMap param) {
						Toast.makeText(UserOrderPayActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
						// Returns RESULT_OK with an empty intent to the caller, then closes the
						// page.
						setResult(RESULT_OK,new Intent());
						finish();
					}
					
					@Override
					public void onError(String err) {
						Toast.makeText(UserOrderPayActivity.this, err, Toast.LENGTH_SHORT).show();						
					}
				});
		task.setDialogMessage("正在提交信息...");
		task.execute(params);
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				String strRet = (String) msg.obj;
				Log.e(TAG, strRet);
				// Only what 1 is handled. That is the code initAliPay passes to
				// MobileSecurePayer.pay, and the result string arrives in msg.obj.
				switch (msg.what) {
				case 1: {					
					closeProgress();
					
					BaseHelper.log(TAG, strRet);
					try
					{
						// 处理交易结果
						// 获取交易状态码
						String tradeStatus = "resultStatus={";
						// For a result like resultStatus={9000};memo={…}, the start index moves
						// past "resultStatus={" (14 characters) and the end is "};memo=", giving
						// "9000". If "};memo=" is absent, substring gets -1 and throws, and the
						// catch below shows the raw result string.
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);
	
						// 先验签通知
						ResultChecker resultChecker = new ResultChecker(strRet);
						// The signature is checked before the status is used. A return of 1 means
						// the check failed, and no success is shown whatever the status.
						int retVal = resultChecker.checkSign();
						// 验签失败
						if (retVal == 1) 
						{
							BaseHelper.showDialog(UserOrderPayActivity.this,
									"提示",
									getResources().getString(R.string.check_sign_failed),
									android.R.drawable.ic_dialog_alert);
						} 
						else 
						{
							// Only 9000 counts as success; any other code shows a generic failure
							// dialog and leaves the page open.
							if (tradeStatus.equals("9000"))
							{
								final AlertDialog.Builder tDialog = new AlertDialog.Builder(UserOrderPayActivity.this);
								tDialog.setIcon(R.drawable.infoicon);
								tDialog.setTitle("提示");
								tDialog.setMessage("支付成功");
								
								tDialog.setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener() 
								{
									@Override
									public void onClick(DialogInterface dialog,int which) 
									{
										pageTurn(true);
									}
								});
								AlertDialog showdialog = tDialog.create();
								showdialog.show();
								// Cancelling the success dialog, for example with back, closes the
								// page with RESULT_OK just like the confirm button.
								showdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog) 
									{
										dialog.dismiss();
										UserOrderPayActivity.this.setResult(RESULT_OK,new Intent());
										UserOrderPayActivity.this.finish();
									}
								});
							} 
							else 
							{
								// resultStatus 为非“9000”则提示支付失败
								BaseHelper.showDialog(UserOrderPayActivity.this, "提示",
										"支付失败。", R.drawable.infoicon);
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						BaseHelper.showDialog(UserOrderPayActivity.this, "提示", strRet,
								R.drawable.infoicon);
					}
				}
					break;
				}

				super.handleMessage(msg);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	private void initAliPay(String alipayOutTradeNo,String callbackServ) {
		//检查是有下载了支付宝
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		// If detectMobile_sp reports no secure payment component, nothing more happens here.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist)
			return;
		
		
		if (!AliPayUtil.checkInfo()) {
			BaseHelper.showDialog(this, "提示",
					"请配置合作商和账户信息", R.drawable.info);
			return;
		}
		try {

			StringBuffer orderName = new StringBuffer();
			StringBuffer body = new StringBuffer();
			// orderName joins item names with "、", so items A and B give "A、B". body lists each
			// item with spec, unit price in yuan and quantity, each followed by " ；".
			for(int i=0;i<orderDetailList.size();i++){
				OrderDetailInfo orderDetail = orderDetailList.get(i);
				String info = orderDetail.itemname+" （规格 ："+orderDetail.value+" , 单价："+orderDetail.itemprice/100.0+"元 , 购买数量："+orderDetail.number+" )";
				body.append(info);
				body.append(" ；");
				if(i==orderDetailList.size()-1){
					orderName.append(orderDetail.itemname);
				}else{
					orderName.append(orderDetail.itemname+"、");
				}
			}
			// The amount is totalPrice/100.0 as a string, so 2500 becomes "25.0".
			String orderInfo = AliPayUtil.getOrderInfo(orderName.toString(),
					body.toString(), String.valueOf(totalPrice/100.0), alipayOutTradeNo,callbackServ);

			String signType = AliPayUtil.getSignType();
			String strsign = AliPayUtil.sign(signType, orderInfo);
			// Only the signature is URL-encoded; it is then wrapped in quotes and followed by the
			// sign-type parameter.
			strsign = URLEncoder.encode(strsign);
			// 仅需对sign 做URL编码
			String info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&"
					+ AliPayUtil.getSignType();
			

			MobileSecurePayer msp = new MobileSecurePayer();
			// The payment result is later delivered to mHandler with what set to 1. The progress
			// dialog is shown only when bRet is true.
			boolean bRet = msp.pay(info, mHandler, 1,
					this);

			if (bRet)
			{
				// 关闭loading
				closeProgress();
				
				// Any earlier progress dialog is closed first so only one stays open; mHandler
				// closes this one when the result arrives.
				mProgress = BaseHelper.showProgress(this, null, "正在支付", false, true);
			}
		} catch (Exception ex) {
			// Any exception while building, signing or launching the payment ends in this one
			// generic toast.
			Toast.makeText(UserOrderPayActivity.this, "调用远程接口失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Called from both initAliPay and mHandler; errors from dismiss are caught and printed so they
	 * never reach the caller.
	 */
	private void closeProgress() 
	{
		try 
		{
			if (mProgress != null)
			{
				mProgress.dismiss();
				mProgress = null;
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The base class handles the click first, then the submit button branches on isOpenPay.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.user_order_pay_comfirm_btn:
			if(isOpenPay)
			{
				submitReceiveInfoAndPay();
			}
			else 
			{
				submitReceiveInfo();
			}
			break;
		}
	}
	
	/**
	 * 关闭页面
	 * @param reload 为 true 时返回 RESULT_OK
	 */
	private void pageTurn(boolean reload)
	{
		if(reload)
		{
			setResult(RESULT_OK,new Intent());
			this.finish();
		}
		else 
		{
			this.finish();
		}
		
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back always returns RESULT_OK, even when nothing was submitted.
		pageTurn(true);
	}
	
	@Override
	public String getTopBarTitle() {
		// Pay mode is titled as order payment, otherwise as order details.
		return isOpenPay?"订单支付":"订单详情";
	}
}
