/*
 * Shows one module's products as a two-column grid inside a pull-to-refresh list, where each list
 * row holds up to two products. onCreate builds a ProductDAO for the module and asks it to load.
 * The DAO answers through loadListener, which stores the flat dataList, regroups it into two-item
 * rows and hands them to ProductAdapter. The adapter fills each row's cells with a title, a price
 * range and an image that is fetched asynchronously into a URL-keyed soft-reference cache. Tapping
 * a cell opens ProductDetailActivity with the whole list and the tapped index, and a positive
 * result from that screen or the shopping-chat screen reloads the list.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.LoadCacheAsyncTask;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.dao.BaseDAO;
import cn.meltavo.mveker.dao.ProductDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.mveker.vo.ProductStandard;
import cn.meltavo.wall.remote.ParamMap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * @Description: 商家商品列表界面
 * 
 * @File: ProductCatalogWaterFallActivity.java 
 *  
 * @Package cn.meltavo.mveker 
 *
 */
public class ProductCatalogWaterFallActivity extends BaseActivity {
	private static final String tag = ProductCatalogWaterFallActivity.class.getSimpleName();
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to
	 * decide which boolean extra to read.
	 */
	private final static int DETAIL_REQUEST = 0;
	private final static int SHOPING_CHAT_REQUEST = 1;
	
	private BaseActivityGroup parent;
	private Module module;
	private PullToRefreshListView mListView;
	private ProductAdapter adpter;
	
	/**
	 * Rows for the adapter: each inner list holds two products, or one for the last row when the
	 * total is odd. The adapter holds this same list object, so it is cleared and refilled in
	 * place.
	 */
	private List<ArrayList<Parcelable>> productList = new ArrayList<ArrayList<Parcelable>>();
	
	/**
	 * Flat product list as last delivered by the DAO; it is the source for the rows above and is
	 * sent whole to the detail screen.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	
	private int curPosition = 0;
	private int prePosition = -1;
	
	/**
	 * Created only when a module is present, so whether it is null in onDestroy also decides
	 * whether cached bitmaps are recycled.
	 */
	static HashMap<String, ImageView> imageViewsMap = null;
	private boolean needRefrush = false;
	/**
	 * Image cache keyed by URL; soft references let the garbage collector drop bitmaps under
	 * memory pressure, so every hit must still check get() for null.
	 */
	Hashtable<String, SoftReference<Bitmap>> itemsImageMap = new Hashtable<String, SoftReference<Bitmap>>();
	
	/**
	 * Screen size in pixels, set in onCreate; the width sizes each square cell and both values are
	 * passed to the image fetcher.
	 */
	private int imgW = 0;
	private int imgH = 0;
	private String moduleChacheKeyStr;
	
	private CommAsyncTask getDataTask;
	private LoadCacheAsyncTask loadCacheTask;
	ProductDAO dao;
	// The DAO that ProductDetailActivity reuses; only the instance that made it clears it.
	static ProductDAO sharedDao;
	/**
	 * Callbacks from the DAO; both the error and success paths end in onLoadFinished, so the
	 * loading bar is hidden and the grid rebuilt either way.
	 */
	private BaseDAO.LoadDataTaskListener loadListener = new BaseDAO.LoadDataTaskListener(){

		@Override
		public void onError(String err) {
			// On failure the DAO's cached list is shown instead and written back into the DAO, so
			// the DAO holds the same list that is displayed.
			dataList = dao.loadCachedDataList();
			//更新到dao中，缓存到dataList字段
			dao.setDataList(dataList);
			// The refresh flag is set before each reload in this class; closing the header and
			// clearing the flag here ties the completion to the load that set it.
			if(dao.getIsRefresh()){
				mListView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			onLoadFinished();
		}

		@Override
		public void onLoadDataListFinished(ArrayList<Parcelable> datalist) {
			// A null result is treated as an empty list, which leaves the grid empty and lets the
			// empty-text view appear.
			if(datalist == null)datalist = new ArrayList<Parcelable>();
			dataList = datalist;
			
			if(dao.getIsRefresh()){
				mListView.onRefreshComplete();
				dao.setIsRefresh(false);
			}
			
			onLoadFinished();
		}

		@Override
		public void onLoadDataFinished(ParamMap result) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_catalog_waterfall);
		
		// Null when not hosted in an activity group; later activity launches then go through this
		// instance directly.
		parent = (BaseActivityGroup)getParent();
		module = getIntent().getParcelableExtra("tabModule");
		
		setModuleStyle();
		btnNext.setOnClickListener(this);
		btnPre.setOnClickListener(this);
		btnPre.setVisibility(View.GONE);
		btnNext.setVisibility(View.GONE);
		btnShopingChat.setVisibility(View.VISIBLE);
		btnShopingChat.setPadding(0, 0, 5, 0);
		btnMineCoupon.setVisibility(View.GONE);
		if(btnCardExpend != null)
			btnCardExpend.setVisibility(View.GONE);
		
		// For a 1080-pixel-wide screen each image cell becomes 540 by 540 pixels, since imgW/2 is
		// used for both dimensions.
		imgW = App.getMetrics(this).widthPixels;
		imgH = App.getMetrics(this).heightPixels;
		
		// Built from the still-empty dataList, so the adapter starts with no rows until the DAO
		// responds.
		initProductList(dataList);
		
		mListView = (PullToRefreshListView)findViewById(R.id.product_catalog_waterfall_list);
		adpter = new ProductAdapter(this, productList);
		mListView.setAdapter(adpter);
		
		if(module != null){
			imageViewsMap = new HashMap<String, ImageView>();
			// The key combines the app info id and the module id; for example, app 7 and module 12
			// give "datakey_7_12".
			moduleChacheKeyStr = "datakey_" + ShareDataLocal.getInstance(this).getAppInfoId() + "_" + module.id;
			if(loadingBar != null)
				loadingBar.setVisibility(View.VISIBLE);
			
			// The DAO reports back through loadListener; without a module no DAO is created and no
			// load starts.
			sharedDao = dao = new ProductDAO(this, module, moduleChacheKeyStr, loadListener);
			dao.loadProductList(false);
		}
		
		// loadListener is reattached before reloading so that results reach this activity even if
		// another holder of sharedDao set a different listener.
		mListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				dao.setLoadDataTaskListener(loadListener);
				dao.setIsRefresh(true);
				dao.loadDataList(true);
			}
		});
		
		if(parent != null)
			parent.onLoadedSubActivity(false);//activity group
	}
	
	// Groups the flat product list into rows of two items each
	private void initProductList(ArrayList<Parcelable> list){
		// An empty list leaves no rows. Five items give rows [0,1], [2,3] and [4]. With four items
		// the last-index check adds [2,3] and breaks before the size-2 check, so a full final row
		// is added once, not twice.
		productList.clear();
		ArrayList<Parcelable> tmp = null;
		for(int i = 0; i< list.size(); i++){
			if(i%2 == 0)
				tmp = new ArrayList<Parcelable>();
			tmp.add(list.get(i));
			
			if(i == list.size()-1){
				productList.add(tmp);
				break;
			}
			if(tmp.size() == 2){
				productList.add(tmp);
			}
		}
	}
	
	private void updateProductView(){
		// The assigned list is the same object the adapter already holds; notifyDataSetChanged
		// makes the list query getCount and getView again.
		adpter.mList = productList;	//改变data
		adpter.notifyDataSetChanged();//更新data
		
		TextView tv = (TextView)findViewById(R.id.list_empty_text);
		// With the empty view set, the list shows list_empty_text whenever there are no rows.
		mListView.setEmptyView(tv);
	}
	
	
	private View.OnClickListener productOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// The tag holds the Product set in getView. The loop matches by id over the flat list:
			// if several products share an id the last one wins, and if none matches the index
			// stays 0.
			Product item = (Product)v.getTag();
			Intent intent = new Intent(ProductCatalogWaterFallActivity.this, ProductDetailActivity.class);
			int index = 0;
			for(int i = 0 ; i < dataList.size(); i++){
				Product tmp = (Product)dataList.get(i);
				if(item.id == tmp.id){
					index = i;
				}
			}
			intent.putExtra("dataList", dataList);
			intent.putExtra("position", index);
			intent.putExtra("module", module);
			// Outstanding image fetches are cancelled before the detail screen starts.
			CommImageFetcher.cancelAllTask();
			// Inside an activity group the request is started through the group; otherwise it is
			// started by this activity.
			if(parent != null)
				parent.startActivityForResult(intent, DETAIL_REQUEST);
			else
				ProductCatalogWaterFallActivity.this.startActivityForResult(intent, DETAIL_REQUEST);
		}
	};
	
	private void onLoadFinished(){
		if(loadingBar != null)
			loadingBar.setVisibility(View.GONE);
		
		// If the DAO returned no cached list after an error, dataList is replaced with an empty
		// list so that initProductList can iterate it.
		if(dataList == null){
			dataList = new ArrayList<Parcelable>();
		}

		initProductList(dataList);
		updateProductView();
	}

	@Override
	protected void onDestroy() {
		if(dao != null){
			// This check runs before dao is nulled, so a DAO that another instance has stored in
			// sharedDao is left in place.
			if(sharedDao == dao)
				sharedDao = null;
			dao.clear();
			dao = null;
		}
		if(imageViewsMap != null){
			imageViewsMap.clear();
			// Bitmaps still held are recycled to free their pixel memory now; references the
			// garbage collector has already cleared are skipped.
			if(!itemsImageMap.isEmpty()){
				Iterator<SoftReference<Bitmap>> it = itemsImageMap.values().iterator();
				while(it.hasNext()){
					SoftReference<Bitmap> soft = it.next();
					if(soft != null && soft.get() != null){
						soft.get().recycle();
						soft.clear();
					}
				}
				itemsImageMap.clear();
			}
		}
		// Tasks are cancelled only while unfinished; cancel(true) also interrupts a background
		// thread that is already running.
		if(getDataTask != null && !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if(loadCacheTask != null && !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}
		if(btnShopingChat !=null)
			btnShopingChat.setVisibility(View.GONE);
		if(loadingBar != null)
			loadingBar.setVisibility(View.GONE);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The same cancellation as in onDestroy, done before the default back handling runs.
		if(getDataTask != null && !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			getDataTask.cancel(true);
			getDataTask = null;
		}
		if(loadCacheTask != null && !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)){
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}
		super.onBackPressed();
	}
	
	@Override
	public String getTopBarTitle() {
		// Inside a BaseActivityGroup the title is empty; otherwise it is the module name, or empty
		// when there is no module.
		return (getParent() instanceof BaseActivityGroup) ? "" : (module != null? module.name : "");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled; each request code reloads through the DAO, with the loading
		// bar shown, when its own boolean extra is true.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case DETAIL_REQUEST:
				boolean needRefresh = data.getBooleanExtra("isParentNeedRefesh", false);
				if(needRefresh){
					if(loadingBar != null)
						loadingBar.setVisibility(View.VISIBLE);
					dao.setLoadDataTaskListener(loadListener);
					dao.setIsRefresh(true);
					dao.loadDataList(true);
				}
				break;
			case SHOPING_CHAT_REQUEST:
				boolean isSubmitChat = data.getBooleanExtra("isSubmitChat", false);
				if(isSubmitChat){
					if(loadingBar != null)
						loadingBar.setVisibility(View.VISIBLE);
					dao.setLoadDataTaskListener(loadListener);
					dao.setIsRefresh(true);
					dao.loadDataList(true);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Each adapter position is a row of up to two products; getItemId returns 0 for every row, so
	 * row ids carry no meaning.
	 */
	private class ProductAdapter extends BaseAdapter{
		private Context mContext;
        private List<ArrayList<Parcelable>> mList = new ArrayList<ArrayList<Parcelable>>();
        public ProductAdapter(Context context, List<ArrayList<Parcelable>> list) {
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
			View itemView = null;
			// This local shadows the outer productList and holds only the row for this position.
			ArrayList<Parcelable> productList = mList.get(position);
			if (convertView == null)
				convertView = LayoutInflater.from(mContext).inflate(R.layout.product_catalog_waterfall_item, null);
			
			View itemOne = convertView.findViewById(R.id.product_catalog_waterfall_item_layout_0);
			View itemTwo = convertView.findViewById(R.id.product_catalog_waterfall_item_layout_1);
			// A one-product row hides the second cell but keeps its space. Both cells are made
			// visible again for full rows because convertView may be a recycled row.
			if(productList.size() <2)
				itemTwo.setVisibility(View.INVISIBLE);
			else{
				itemOne.setVisibility(View.VISIBLE);
				itemTwo.setVisibility(View.VISIBLE);
			}
			for(int i = 0; i<productList.size();i++){
				Product item = (Product)productList.get(i);
				// itempic is a comma-separated list of URLs and only the first is shown; a null or
				// empty value yields an empty array and the default image.
				String[] imgUrls = StringUtils.split(item.itempic == null? "" : item.itempic, ",");
				switch (i) {
				case 0:
					itemView = itemOne;
					itemOne.setTag(item);
					itemOne.setOnClickListener(productOnClickListener);
					
					ImageView iv0 = (ImageView)itemView.findViewById(R.id.product_catalog_img);
					TextView title0 = (TextView)itemView.findViewById(R.id.product_catalog_desc_title);
					TextView priceRange0 = (TextView)itemView.findViewById(R.id.product_catalog_price_range);
					// The existing layout params are resized in place to a square of imgW/2 and
					// the parent is asked to lay out again, so each cell is square whatever the
					// image size.
					RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams)iv0.getLayoutParams();
					lp0.width = imgW/2;
					lp0.height = imgW/2;
					iv0.getParent().requestLayout();
					iv0.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					title0.setText(item.itemname);
					if(imgUrls != null && imgUrls.length != 0){
						loadImage(imgUrls[0], iv0);
					}
					else
						iv0.setImageResource(R.drawable.default_img_1);
					
					if(item.standardList != null && item.standardList.size() != 0){
						priceRange0.setVisibility(View.VISIBLE);
						int min0 = getMinPrice(item.standardList);
						int max0 = getMaxPrice(item.standardList);
						// Prices are integer hundredths: a min of 1990 and a max of 2500 display
						// as "￥19.9~25.0", while equal values show a single price.
						if(min0 == max0)
							priceRange0.setText("￥"+(min0/100.0));
						else
							priceRange0.setText("￥"+(min0/100.0)+"~"+(max0/100.0));
						
					}
					else
						priceRange0.setVisibility(View.GONE);
					break;
				case 1:
					itemView = itemTwo;
					itemTwo.setTag(item);
					itemTwo.setOnClickListener(productOnClickListener);
					
					ImageView iv1 = (ImageView)itemView.findViewById(R.id.product_catalog_img);
					TextView title1 = (TextView)itemView.findViewById(R.id.product_catalog_desc_title);
					TextView priceRange1 = (TextView)itemView.findViewById(R.id.product_catalog_price_range);
					RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)iv1.getLayoutParams();
					lp1.width = imgW/2;
					lp1.height = imgW/2;
					iv1.setLayoutParams(lp1);
					iv1.getParent().requestLayout();
					iv1.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					title1.setText(item.itemname);
					if(imgUrls != null && imgUrls.length != 0){
						loadImage(imgUrls[0],iv1);
					}
					else
						iv1.setImageResource(R.drawable.default_img_1);
					
					if(item.standardList != null && item.standardList.size() != 0){
						priceRange1.setVisibility(View.VISIBLE);
						int min1 = getMinPrice(item.standardList);
						int max1 = getMaxPrice(item.standardList);
						if(min1 == max1)
							priceRange1.setText("￥"+(min1/100.0));
						else
							priceRange1.setText("￥"+(min1/100.0)+"~"+(max1/100.0));
					}
					else
						priceRange1.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
			return convertView;
		}
	}
	
	private void loadImage(String url, final ImageView iv){
		iv.setVisibility(View.VISIBLE);
		// Tagging the view with its URL lets the async callback check that a recycled view still
		// wants this image.
		iv.setTag(url);
		// A cache hit whose bitmap is still alive is shown at once, with no fetch.
		SoftReference<Bitmap> softReference = itemsImageMap.get(url);
		if (softReference != null && softReference.get() != null){
			iv.setImageBitmap(softReference.get());
			return;
		}
		iv.setImageResource(R.drawable.default_loading_1);
		
		CommImageFetcher.loadImageFromResUri(this, url, imgW, imgH,
						new CommImageFetcher.OnImageFetchedListener() {
							@Override
							public void onImageFetched(final String url, final Bitmap bitmap) {
								if (bitmap != null) {
									// A bitmap that arrives while the activity is finishing is
									// recycled rather than cached.
									if(isFinishing()){
										bitmap.recycle();
									}
									else{
										itemsImageMap.put(url, new SoftReference<Bitmap>(bitmap));
										if(url.equals(iv.getTag()))
											iv.setImageBitmap(bitmap);
									}
								} else if(url.equals(iv.getTag())) {
									iv.setImageResource(R.drawable.default_img_1);
								}
							}
						});
	}
	
	/**
	 * The list must be non-empty, which both callers check first. Ties keep the first lowest
	 * entry: prices 500, 300, 300 return 300 from index 1.
	 */
	private int getMinPrice(ArrayList<ProductStandard> standardList){
		int length = standardList.size();
		int m =0;
		for(int i = 0;i<length;i++){
			if(standardList.get(i).itemprice < standardList.get(m).itemprice)
				m=i;
		}
		return standardList.get(m).itemprice;
	}
	
	/**
	 * Mirrors getMinPrice with the comparison reversed, under the same non-empty precondition.
	 */
	private int getMaxPrice(ArrayList<ProductStandard> standardList){
		int length = standardList.size();
		int m =0;
		for(int i = 0;i<length;i++){
			if(standardList.get(i).itemprice > standardList.get(m).itemprice)
				m=i;
		}
		return standardList.get(m).itemprice;
	}
	
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.btn_left_menu:
		case R.id.btn_left_web_menu:
			// The menu buttons toggle the sliding menu only when the group is a
			// SlidingMenuMainActivity, and its static open flag decides between hide and show.
			if(parent != null && parent instanceof SlidingMenuMainActivity){
				SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity)parent;
				if(SlidingMenuMainActivity.isMenuOpen)
					menuAct.hideMenu();
				else
					menuAct.showMenu();
			}
			break;
		case R.id.btn_shoping_chat:
			// The chat screen is started for a result, so a submission reported through
			// isSubmitChat reloads this list in onActivityResult.
			Intent intent = new Intent(this, ShopingChatActivity.class);
			if(parent != null)
				parent.startActivityForResult(intent, SHOPING_CHAT_REQUEST);
			else
				this.startActivityForResult(intent, SHOPING_CHAT_REQUEST);
			break;
		default:
			break;
		}
	}
	
}
