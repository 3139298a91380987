/*
 * Shows a list of orders loaded through OrderDAO and lets the user open one on a pay screen or
 * cancel one. On creation it first asks the server for the payment settings for the app's entity
 * id, and only when that call ends, by either callback, does it load the order list. The loaded
 * list, or the DAO's cached list on error, replaces dataList and is pushed into the adapter.
 * isOpenPay, set by the first call, decides what each row shows and what the pay screen is told. A
 * successful cancel, or RESULT_OK from the pay screen, reloads the whole list.
 */
package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.OrderDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Order;
import cn.meltavo.mveker.vo.OrderDetailInfo;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class UserOrderActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String tag = "UserOrderActivity";
	private ListView listView;
	private OrderAdapter adapter;
	/**
	 * Replaced wholesale on each load, never changed in place, so refreshOrderView must hand the
	 * new reference to the adapter.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	private OrderDAO dao;
	private final static int ORDER_PAY_REQUEST = 1;
	/**
	 * True only after the payment settings call returns result 0. It is read when rows are built
	 * and when an order is opened.
	 */
	private boolean isOpenPay = false;
	/**
	 * Set to true before each reload and cleared in onLoadFinished.
	 */
	private boolean isRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_order);

		setModuleStyle();

		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		btnShopingChat.setVisibility(View.GONE);
		if (btnCardExpend != null)
			btnCardExpend.setVisibility(View.GONE);

		this.listView = (ListView) this.findViewById(R.id.user_order_list);
		adapter = new OrderAdapter(this, dataList);
		this.listView.setAdapter(adapter);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				final Order item = (Order) dataList.get(position);
				Intent intent = new Intent(UserOrderActivity.this,
						UserOrderPayActivity.class);
				intent.putExtra("order", item);
				// A paid order (paystatus 1) always gets false, whatever the payment settings are.
				// Any other order gets the current isOpenPay.
				if (item.paystatus == 1) {
					intent.putExtra("isOpenPay", false);
				} else {
					intent.putExtra("isOpenPay", isOpenPay);
				}
				// The pay screen's answer arrives in onActivityResult under ORDER_PAY_REQUEST.
				startActivityForResult(intent, ORDER_PAY_REQUEST);
			}
		});

		// The order list is loaded from inside this call's callbacks, so isOpenPay is settled
		// before any row is built.
		getAlipayInfo();
	}

	private void getAlipayInfo() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		ParamMap params = new ParamMap();
		params.put("entid", ShareDataLocal.getInstance(this).getAppInfoId());
		new CommAsyncTask(this, "getAlipayInfo",
				new CommAsyncTask.TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {
						// Result 0 turns payment on and copies the returned settings into static
						// fields on App, which are shared across the process. Any other result
						// turns it off.
						int result = param.getInt("result");
						if (result == 0) {
							isOpenPay = true;
							App.PARTNER = param.getString("partnerId");
							App.SELLER = param.getString("sellerId");
							App.RSA_PRIVATE = param.getString("privateKey");
							App.RSA_ALIPAY_PUBLIC = param
									.getString("alipayPubKey");
							App.CALLBACKURL = param.getString("callbackUrl");
						} else {
							isOpenPay = false;
						}
						loadOrderData();

					}

					@Override
					public void onError(String err) {
						// A failed call counts as payment off, but the order list still loads.
						isOpenPay = false;
						loadOrderData();
					}

				}).execute(params);
	}

	private void loadOrderData() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.VISIBLE);
		}
		// A new DAO is bound to loadListener on each load. The dao field is kept because the
		// listener's onError reads the cache through it.
		dao = new OrderDAO(this, loadListener);
		// Each answer holds the user's whole order list, so it replaces the cached one.
		dao.setIsRefresh(true);
		dao.loadDataList(false);
	}

	private void refreshOrderView() {
		// The views cache must be resized with the list. With 3 cached rows and a new list of 5,
		// position 4 would index past the old array, and the surviving rows would still show the
		// old orders.
		this.adapter.mList = this.dataList;
		this.adapter.views = new View[this.dataList.size()];
		this.adapter.notifyDataSetChanged();
		TextView tv=(TextView)findViewById(R.id.list_empty_text);
		// The empty view is attached after the data, so the text shows when the list is empty.
		listView.setEmptyView(tv);
		
	}

	private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener() {

		@Override
		public void onError(String err) {
			// On a load error the cached list is shown instead and stored back into the DAO.
			dataList = dao.loadCachedDataList();
			dao.setDataList(dataList);
			onLoadFinished();
		}

		@Override
		public void onLoadDataFinished(ParamMap result) {

		}

		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> datalist) {
			dataList = datalist;
			onLoadFinished();
		}

	};

	private void onLoadFinished() {
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		// A null list from either callback becomes an empty one, so getCount never sees null.
		if (dataList == null) {
			dataList = new ArrayList<Parcelable>();
		}
		isRefresh = false;
		refreshOrderView();
	}

	/**
	 * curPosition indexes the current dataList. The server is asked to close the order by its id.
	 */
	private void closeOrder(final int curPosition) {
		Order order = (Order) dataList.get(curPosition);

		ParamMap params = new ParamMap();
		params.put("id", order.id);

		new CommAsyncTask(this, "closeOrder",
				new CommAsyncTask.TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {
						int result = param.getInt("result");
						// A non-zero result shows the server's resultinfo, or the fixed fallback
						// text. Success reloads the whole list rather than removing the row.
						if (result != 0) {
							Toast.makeText(
									UserOrderActivity.this,
									param.getString("resultinfo", "取消订单失败"),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(UserOrderActivity.this, "取消订单成功",
									Toast.LENGTH_SHORT).show();
							if (loadingBar != null) {
								loadingBar.setVisibility(View.VISIBLE);
							}
							isRefresh = true;
							loadOrderData();
						}

					}

					@Override
					public void onError(String err) {

					}

				}).setDialogMessage("正在提交信息").setToastMessage(null)
				.execute(params);
	}

	private void showCloseDialog(final int curPosition) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("你确定要取消该订单么？");
		// closeOrder runs only on the positive button. The negative button has no listener, so it
		// just dismisses the dialog.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeOrder(curPosition);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.create().show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers a reload, so returning any other way leaves the list as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ORDER_PAY_REQUEST:
				if (loadingBar != null) {
					loadingBar.setVisibility(View.VISIBLE);
				}
				isRefresh = true;
				loadOrderData();
				break;
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The screen finishes only on the first back press, and only when it has no parent
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& parent == null) {
			this.finish();
		}
		return false;
	}

	/**
	 * Caches one fully built row per position in views and ignores convertView, so each row is
	 * inflated and filled once. After that the same View object is returned on every call.
	 */
	private class OrderAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
		private View[] views;

		public OrderAdapter(Context context, ArrayList<Parcelable> list) {
			mContext = context;
			this.mList = list;
			this.views = new View[list.size()];
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			// Every id is 0. Clicks are resolved by position instead.
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Order item = (Order) mList.get(position);
			final ArrayList<OrderDetailInfo> orderDetailList = item.orderDetailList;
			// A row is built only on the first request for its position. Later data for that
			// position shows only after refreshOrderView clears the cache.
			if (this.views[position] == null) {
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.user_order_item, null);
				TextView orderId = (TextView) view
						.findViewById(R.id.user_order_id_info);
				TextView totalPriceText = (TextView) view
						.findViewById(R.id.user_order_total_price);

				ImageView payIcon = (ImageView) view
						.findViewById(R.id.user_order_is_pay_icon);

				TextView payTime = (TextView) view
						.findViewById(R.id.user_order_pay_time);

				Button closeBtn = (Button) view
						.findViewById(R.id.user_order_delete_btn);

				// The pay icon shows only when payment is on. Under that condition a paid order
				// loses its cancel button. With payment off, every row keeps it.
				if (isOpenPay) {
					payIcon.setVisibility(View.VISIBLE);
					if (item.paystatus == 1) {
						closeBtn.setVisibility(View.GONE);
						payIcon.setBackgroundResource(R.drawable.icon_has_pay);
						if (item.paytime != 0) {
							payTime.setText("支付时间："
									+ DateUtil
											.getYyyyMMddStr(new Date(
													item.paytime)));
							payTime.setVisibility(View.VISIBLE);
						} else {
							payTime.setVisibility(View.GONE);
						}
						payTime.setVisibility(View.GONE);
					} else {
						payTime.setVisibility(View.GONE);
						payIcon.setBackgroundResource(R.drawable.icon_no_pay);
					}
				} else {
					payTime.setVisibility(View.GONE);
					payIcon.setVisibility(View.GONE);
				}

				// The position is stored in the tag and read back on click to pick the order to
				// cancel.
				closeBtn.setTag(position);
				closeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int curPosition = (Integer) v.getTag();
						showCloseDialog(curPosition);
					}
				});

				orderId.setText("订单号：" + item.id);
				// Sums itemprice × number over the details, then divides by 100 for display. For
				// example, 1250 × 2 + 300 × 1 = 2800, shown as ￥28.0.
				double totalPrice = 0;
				TableLayout productTable = (TableLayout) view
						.findViewById(R.id.user_order_item_product_detail_table);
				if (orderDetailList != null) {
					for (int i = 0; i < orderDetailList.size(); i++) {
						final OrderDetailInfo detailInfo = orderDetailList
								.get(i);
						totalPrice = totalPrice + detailInfo.itemprice
								* detailInfo.number;
						TableRow tr = new TableRow(mContext);

						View productView = LayoutInflater.from(mContext)
								.inflate(R.layout.user_order_item_product_detail, null);
						// With one product the per-product subtotal row is hidden.
						if(orderDetailList.size()<=1){
							productView.findViewById(R.id.user_order_item_product_total_price_layout).setVisibility(View.GONE);
						}
						final ImageView iv = (ImageView) productView
								.findViewById(R.id.user_order_item_product_img);

						TextView name = (TextView) productView
								.findViewById(R.id.user_order_item_product_name);
						TextView standard = (TextView) productView
								.findViewById(R.id.user_order_item_product_standard);
						TextView singlePrice = (TextView) productView
								.findViewById(R.id.user_order_item_product_single_price);
						TextView count = (TextView) productView
								.findViewById(R.id.user_order_item_product_count);
						TextView productTotalPrice = (TextView) productView
								.findViewById(R.id.user_order_item_product_total_price);

						name.setText(detailInfo.itemname);
						standard.setText(detailInfo.value);
						singlePrice.setText("￥"
								+ detailInfo.itemprice / 100.0);
						count.setText(detailInfo.number + "");
						productTotalPrice.setText("￥"
								+ detailInfo.itemprice * detailInfo.number / 100.0);

						String picurl = detailInfo.itempic == null ? ""
								: detailInfo.itempic;

						// only the first of the comma separated pictures is shown
						String[] values = StringUtils.split(picurl, ",");
						// Splitting an empty string yields no parts, so picurl becomes null and
						// the image is left untouched.
						picurl = values.length > 0 ? values[0] : null;
						if (picurl != null && picurl.length() != 0) {
							// The placeholder stays if the fetch returns a null bitmap.
							iv.setImageResource(R.drawable.default_img);
							final int size = (int) mContext.getResources()
									.getDimension(
											R.dimen.user_profile_icon_size);
							CommImageFetcher.loadImageFromResUri(mContext,
									picurl, size, size,
									new CommImageFetcher.OnImageFetchedListener() {

										@Override
										public void onImageFetched(String url,
												Bitmap bitmap) {
											if (bitmap != null) {
												iv.setImageBitmap(bitmap);
												iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
											}
										}
									});
						}
						tr.addView(productView);
						productTable.addView(tr);
						// A 1-pixel divider goes between products, never after the last one.
						if (i != orderDetailList.size() - 1) {
							View lineView = new View(mContext);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 1);
							lineView.setLayoutParams(lp);
							lineView.setBackgroundColor(0xffdee0e5);
							productTable.addView(lineView);
						}

					}
				}

				totalPriceText.setText("￥" + totalPrice / 100.0);

				// Stored so later getView calls return this same row.
				this.views[position] = view;
			}
			return this.views[position];
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			// Without a parent activity the return button finishes this screen. Inside one, it
			// calls the parent's onBackPressed.
			if (parent == null) {
				finish();
			} else {
				parent.onBackPressed();
			}
			break;
		}
	}

	@Override
	public String getTopBarTitle() {
		return "订单管理";
	}
}
