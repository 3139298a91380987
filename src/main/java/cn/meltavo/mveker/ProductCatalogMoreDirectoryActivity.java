/*
 * Shows a product category tree one level at a time and, at a leaf, that leaf's products in a
 * two-column list. The starting level arrives as ParamMap-derived ProductMenu items in the launch
 * extras. Tapping a branch turns its raw subtree maps into new ProductMenu items and pushes them
 * under the next depth. Tapping a leaf pairs its products into rows for a second list. Depth lives
 * in step and each level's item list in historyMap under "step"+depth, so back presses pop to the
 * saved list of the previous depth before the activity itself exits.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.LoadCacheAsyncTask;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.ModuleGroup;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.mveker.vo.ProductMenu;
import cn.meltavo.mveker.vo.ProductStandard;
import cn.meltavo.wall.remote.ParamMap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import net.tsz.afinal.FinalBitmap;

import org.apache.commons.lang.StringUtils;

public class ProductCatalogMoreDirectoryActivity extends BaseActivity {
	
	/**
	 * Screen width and height in pixels, read once in onCreate; the width sizes each product image
	 * cell.
	 */
	private int imgW,imgH;
	private FinalBitmap fb;
	/**
	 * Cached bitmaps by key, recycled in onDestroy; nothing in the code shown here adds to it.
	 */
	Hashtable<String, SoftReference<Bitmap>> itemsImageMap = new Hashtable<String, SoftReference<Bitmap>>();
	/**
	 * Static map, so all instances share it; onCreate replaces it with a fresh map and onDestroy
	 * empties it.
	 */
	static HashMap<String, ImageView> imageViewsMap = null;
	
	private static final int DETAIL_REQUEST = 0;
	private static final int SHOPING_CHAT_REQUEST = 1;
	
	private CommAsyncTask getDataTask;
	private LoadCacheAsyncTask loadCacheTask;
		
	private ProdcutCatalogMoreDirectoryAdapter adapter;
	private ListView productLv;
	private ProductAdapter catalogAdpter;
	private PullToRefreshListView productCatalogLv;
	/**
	 * Rows of the product list, each holding one or two products, built by initProductList from
	 * dataList.
	 */
	private List<ArrayList<Parcelable>> productList = new ArrayList<ArrayList<Parcelable>>();
	private TextView emptyView;
	private cn.meltavo.mveker.vo.Module module;
	private ModuleGroup moduleGroup;
	
	/**
	 * Flat product list of the leaf opened last; the detail screen receives it whole along with a
	 * position in it.
	 */
	private ArrayList<Parcelable> dataList = new ArrayList<Parcelable>();
	/**
	 * Menu items per depth, keyed "step0", "step1" and so on, so back navigation can restore a
	 * level without rebuilding it.
	 */
	private HashMap<String, ArrayList<Parcelable>> historyMap = new HashMap<String, ArrayList<Parcelable>>();
	
	/**
	 * Current depth in the tree; it rises on every tap, leaf taps included, and falls on every
	 * back press while above zero.
	 */
	public int step = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_catalog_more_directory);
		
		parent = (BaseActivityGroup) getParent();
		
		// The extras must be present, since getParcelable is called on the bundle without a null
		// check.
		Bundle bundle = getIntent().getExtras();
		module = bundle.getParcelable("module");
		moduleGroup = bundle.getParcelable("moduleGroup");
		ArrayList<Parcelable> treeInfoDataList = bundle.getParcelableArrayList("treeInfoDataList");	
		
		setModuleStyle();
		
		btnNext.setOnClickListener(this);
        btnPre.setOnClickListener(this);	    
	    btnPre.setVisibility(View.GONE);
	    btnNext.setVisibility(View.GONE);
	    btnShopingChat.setVisibility(View.VISIBLE);
	    btnShopingChat.setPadding(0, 0, 5, 0);
	    btnMineCoupon.setVisibility(View.GONE);
	    if (btnCardExpend != null) {
	    	btnCardExpend.setVisibility(View.GONE);
	    }
		
	    step = 0;
	    // For example, a 720-pixel-wide screen gives 360-pixel square images and a decode limit of
	    // 360 pixels across.
	    imgW = App.getMetrics(this).widthPixels;
	    imgH = App.getMetrics(this).heightPixels;
	    
	    fb = FinalBitmap.create(this);
	    fb.configLoadingImage(R.drawable.default_loading_1);
	    fb.configLoadfailImage(R.drawable.default_img_1);
	    fb.configBitmapMaxWidth(imgW/2);
	    fb.configBitmapMaxHeight(imgH/2);
	    
	    imageViewsMap= new HashMap<String, ImageView>();
	    
	    if (loadingBar != null){
	    	loadingBar.setVisibility(View.GONE);
	    }
	    
	    // Stores the root level as "step0" before any tap, which back navigation from depth 1
	    // relies on.
	    saveStepData(treeInfoDataList);
		
		initView(treeInfoDataList);
		
	    if (parent != null) {
	    	parent.onLoadedSubActivity(false);
	    }
	}

	/**
	 * Copies the list into a new one so the history entry stays apart from later changes to the
	 * caller's list; each element is cast to ProductMenu, so any other type throws
	 * ClassCastException. put replaces any earlier entry at the same depth, so going deeper again
	 * after a back press overwrites the old deeper level.
	 */
	private void saveStepData(ArrayList<Parcelable> treeInfoDataList) {
		ArrayList<Parcelable> tmpList = new ArrayList<Parcelable>();
		
		for (int i=0; i<treeInfoDataList.size(); i++) {
			ProductMenu tmp = (ProductMenu)treeInfoDataList.get(i);
			tmpList.add(tmp);
		}
		if (historyMap.containsKey("step"+step)) {
			historyMap.remove("step"+step);
		}
		historyMap.put("step"+step, tmpList);		
	}
	
	private void updateMenuListView(ArrayList<Parcelable> treeInfoDataList) {
		// The adapter takes the passed list itself, not a copy, so it shares it with the
		// historyMap entry.
		adapter.mList = treeInfoDataList;		
		adapter.notifyDataSetChanged();
		
		// Hides the product list, which may be on screen after a leaf was opened, so the menu list
		// takes its place.
		if (productCatalogLv != null) {
			productCatalogLv.setVisibility(View.GONE);
		}
		if (emptyView != null) {			
			if (treeInfoDataList == null || treeInfoDataList.size() == 0) {				
				emptyView.setVisibility(View.VISIBLE);
			} else {				
				emptyView.setVisibility(View.GONE);
			}
		}
		productLv.setVisibility(View.VISIBLE);
	}
	
	private void initView(final ArrayList<Parcelable> treeInfoDataList) {
		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		
		productLv = (ListView)findViewById(R.id.product_menu_list);
		adapter = new ProdcutCatalogMoreDirectoryAdapter(this, treeInfoDataList);
		productLv.setAdapter(adapter);
		emptyView = (TextView) findViewById(R.id.list_empty_text);
		// The same empty-text view is later also given to the product list, so it reflects
		// whichever list was bound last.
		productLv.setEmptyView(emptyView);
		productLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position,
					long id) {
				// step is raised before the branch or leaf check, so a leaf tap also counts as a
				// level; going back from a leaf then lands on the menu saved at the earlier depth.
				step++;
				ProductMenu item = (ProductMenu)adapter.mList.get(position);
				
				// Any isleaf value other than 1 is treated as a branch whose children must be
				// built from subTreeList.
				if (item.isleaf != 1) {
					ArrayList<ParamMap> subTreeList = new ArrayList<ParamMap>();
					if (item.subTreeList != null) {
						subTreeList = item.subTreeList;
					}
					
					ArrayList<Parcelable> tmpDataList = new ArrayList<Parcelable>();				
					
					for (int i=0; i<subTreeList.size(); i++) {
						ProductMenu tmp = new ProductMenu();					
						ParamMap treeInfoPm = subTreeList.get(i);
						String name = treeInfoPm.getString("name");						
						tmp.name = name;	
						// The value is unboxed without a check, so each child map must hold a
						// non-null Boolean under "isleaf".
						boolean isleaf = (Boolean)treeInfoPm.get("isleaf");						
						if (isleaf == true) {
							tmp.isleaf = 1;							
							// When "treeInfo" is a Vector, "productInfo" is cast straight to a
							// Vector; otherwise "productInfo" may be a Vector, an ArrayList or
							// absent, and an absent one leaves the product list empty.
							Object obj = treeInfoPm.get("treeInfo");
							if (obj != null && obj instanceof Vector<?>) {
								@SuppressWarnings("unchecked")
								Vector<ParamMap> productInfo = (Vector<ParamMap>)treeInfoPm.get("productInfo");
								
								for (ParamMap paramMap : productInfo) {
									Product product = new Product();
									product.loadFromServerMapData(paramMap);
									tmp.productList.add(product);
								}
							} else {
								Object objTmp = treeInfoPm.get("productInfo");
								if (objTmp != null) {
									if (objTmp instanceof Vector<?>) {
										@SuppressWarnings("unchecked")
										Vector<ParamMap> productInfo = (Vector<ParamMap>)objTmp;
										for (ParamMap paramMap : productInfo) {
											Product product = new Product();
											product.loadFromServerMapData(paramMap);
											tmp.productList.add(product);
										}
									} else {
										@SuppressWarnings("unchecked")
										ArrayList<ParamMap> productInfo = (ArrayList<ParamMap>)objTmp;
										for (ParamMap paramMap : productInfo) {
											Product product = new Product();
											product.loadFromServerMapData(paramMap);
											tmp.productList.add(product);
										}
									}
								}						
							}
						} else {
							tmp.isleaf = 0;					
							// Same shape as the leaf case, but the child's own "subTree" maps are
							// copied into its subTreeList so a later tap on it can expand it.
							Object obj = treeInfoPm.get("treeInfo");
							if (obj != null && obj instanceof Vector<?>) {
								@SuppressWarnings("unchecked")
								Vector<ParamMap> subTree = (Vector<ParamMap>) treeInfoPm.get("subTree");
								for (ParamMap paramMap : subTree) {									
									tmp.subTreeList.add(paramMap);
								}
							} else {					
								Object objTmp = treeInfoPm.get("subTree");
								if (objTmp != null) {
									if (objTmp instanceof Vector<?>) {
										@SuppressWarnings("unchecked")
										Vector<ParamMap> subTree = (Vector<ParamMap>)objTmp;									
										for (ParamMap paramMap : subTree) {
											tmp.subTreeList.add(paramMap);
										}
									} else {
										@SuppressWarnings("unchecked")
										ArrayList<ParamMap> subTree = (ArrayList<ParamMap>)objTmp;									
										for (ParamMap paramMap : subTree) {
											tmp.subTreeList.add(paramMap);
										}
									}								
								}					
							}
						}
						tmpDataList.add(tmp);
					}
					
					// Saved under the new depth before it is shown, so back from deeper levels can
					// return here.
					saveStepData(tmpDataList);
					updateMenuListView(tmpDataList);
										
				} else {
					dataList = item.productList;
					// A leaf with no products still opens an empty product list and never a null
					// one.
					if (dataList == null) {
						dataList = new ArrayList<Parcelable>();
					}					
					
					initProductList(dataList);
					initProductCatalogView();
				}				
								
			}
		});
	}

	/**
	 * Runs on every leaf tap, finding the view again and binding a new adapter over the shared
	 * productList.
	 */
	private void initProductCatalogView() {
		productCatalogLv = (PullToRefreshListView)findViewById(R.id.product_catalog_waterfall_list);
		catalogAdpter = new ProductAdapter(this, productList);
		productCatalogLv.setAdapter(catalogAdpter);		
		productCatalogLv.setEmptyView(emptyView);
		
		productCatalogLv.setVisibility(View.VISIBLE);
		productLv.setVisibility(View.GONE);
		
		productCatalogLv.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The refresh waits one second and then rebinds the list already in memory;
				// nothing is fetched again.
				new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						updateProductCatalogView(true);
					}
				}, 1000);
				
			}
		});
	}
	
	private void updateProductCatalogView(boolean isRefresh) {
		catalogAdpter.mList = productList;
		catalogAdpter.notifyDataSetChanged();
		if (isRefresh) {
			productCatalogLv.onRefreshComplete();
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	
	/**
	 * Splits the list into rows of two in order. For five products a,b,c,d,e: even indexes start a
	 * new row, b and d fill rows, and e, being last, is added alone, giving [[a,b],[c,d],[e]].
	 * With four items the last-item check adds [c,d] and breaks before the size check, so no row
	 * is added twice; an empty list leaves no rows.
	 */
	private void initProductList(ArrayList<Parcelable> list) {
		productList.clear();
		   
        ArrayList<Parcelable> tmp = null;
        for(int i=0;i<list.size();i++){
            if(i%2==0)
                tmp = new ArrayList<Parcelable>();
            tmp.add(list.get(i));
            if(i == list.size()-1){
            	productList.add(tmp);
            	break;
            }
            if(tmp.size()==2){
            	productList.add(tmp);
            }
        }
	}
	
private class ProductAdapter extends BaseAdapter{	
		
		private List<ArrayList<Parcelable>> mList = new ArrayList<ArrayList<Parcelable>>();
		private Context mContext;
		public ProductAdapter(Context c,List<ArrayList<Parcelable>> list){
			mContext = c;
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
		public View getView(int position, View view, ViewGroup parent) {
			final ArrayList<Parcelable> productList = mList.get(position);
			if(view==null){
				view =  LayoutInflater.from(mContext).inflate(R.layout.product_catalog_waterfall_item, null);
			}
			View itemOne = (View)view.findViewById(R.id.product_catalog_waterfall_item_layout_0);
			View itemTwo = (View)view.findViewById(R.id.product_catalog_waterfall_item_layout_1);
			// A one-product row hides the second cell with INVISIBLE rather than GONE, so the
			// first cell keeps its half-width place; the else branch shows both again because
			// views are recycled.
			if(productList.size()<2){
				itemTwo.setVisibility(View.INVISIBLE);
			}else{
				itemOne.setVisibility(View.VISIBLE);
				itemTwo.setVisibility(View.VISIBLE);
			}
			for(int i=0;i<productList.size();i++){
				Product item = (Product)productList.get(i);
				// Only the first of the comma-separated image paths is shown; a null itempic
				// becomes an empty string, which split turns into an empty array and the
				// placeholder branch.
				String [] imgUrls = StringUtils.split(item.itempic == null ? "" : item.itempic, ",");
				switch (i) {
				case 0:
					itemOne.setTag(item);
					itemOne.setOnClickListener(productOnClickListener);
					ImageView iv0 = (ImageView)itemOne.findViewById(R.id.product_catalog_img);
					TextView title0 = (TextView)itemOne.findViewById(R.id.product_catalog_desc_title);
					TextView priceRange0 = (TextView)itemOne.findViewById(R.id.product_catalog_price_range);
				
				RelativeLayout.LayoutParams lp0 = (RelativeLayout.LayoutParams) iv0.getLayoutParams();
				// The image is a square half the screen width, so two cells fill one row.
				lp0.width = imgW/2; //按比例调整宽和高
				lp0.height = imgW/2;
				iv0.getParent().requestLayout();
				
				title0.setText(item.itemname);
				if(imgUrls== null||imgUrls.length==0){
					iv0.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					iv0.setImageResource(R.drawable.default_loading_1);
				}else{
					loadImage(imgUrls[0],iv0);
				}
				if(item.standardList==null||item.standardList.size()==0){
					priceRange0.setVisibility(View.GONE);
				} else{
					priceRange0.setVisibility(View.VISIBLE);
					// Prices are kept in cents: a min of 1250 and max of 1999 show as
					// "￥12.5~19.99", and equal values show one price.
					int min = getMinPrice(item.standardList);
					int max = getMaxPrice(item.standardList);
					if(min== max){
						priceRange0.setText("￥" + min/(double)(100));
					}else{
						priceRange0.setText("￥" + min/(double)(100)+"~"+max/(double)(100));
					}
				}
					break;
				case 1:
					itemTwo.setTag(item);
					itemTwo.setOnClickListener(productOnClickListener);
					ImageView iv1 = (ImageView)itemTwo.findViewById(R.id.product_catalog_img);
					TextView title1 = (TextView) itemTwo.findViewById(R.id.product_catalog_desc_title);
					TextView priceRange1 = (TextView) itemTwo.findViewById(R.id.product_catalog_price_range);
				
				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) iv1.getLayoutParams();
				lp1.width = imgW/2; //按比例调整宽和高
				lp1.height = imgW/2;
				iv1.setLayoutParams(lp1);
				iv1.getParent().requestLayout();
				
				title1.setText(item.itemname);
				if(imgUrls== null||imgUrls.length==0){
					iv1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					iv1.setImageResource(R.drawable.default_loading_1);
				}else{
					loadImage(imgUrls[0],iv1);
				}
				if(item.standardList==null||item.standardList.size()==0){
					priceRange1.setVisibility(View.GONE);
				} else{
					priceRange1.setVisibility(View.VISIBLE);
					int min = getMinPrice(item.standardList);
					int max = getMaxPrice(item.standardList);
					if(min== max){
						priceRange1.setText("￥" + min/(double)(100));
					}else{
						priceRange1.setText("￥" + min/(double)(100)+"~"+max/(double)(100));
					}
				}
					break;
				default:
					break;
				}
			}
			return view;
		}	
	}

	/**
	 * Tapped cells carry their Product as the view tag, set in ProductAdapter.getView.
	 */
	private View.OnClickListener productOnClickListener = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			Product item = (Product)v.getTag();
			Intent intent = new Intent(ProductCatalogMoreDirectoryActivity.this,ProductDetailActivity.class);
			int index=0;
			// Looks up the tapped product's place in dataList by id; with no match the index stays
			// 0, and if ids repeat the last match wins.
			for (int i=0; i<dataList.size(); i++) {
				Product tmp = (Product)dataList.get(i);
				if (item.id == tmp.id) {
					index = i;						
				}
			}
			intent.putExtra("dataList", dataList);
			intent.putExtra("position", index);
			if(module != null){
				intent.putExtra("module", module);
			}
			
			// Pending image fetches are cancelled before the detail screen opens.
			CommImageFetcher.cancelAllTask();
			// Inside an activity group the launch goes through the group, so the result comes back
			// to the group.
			if (parent != null) {
				parent.startActivityForResult(intent,DETAIL_REQUEST);
			} else {
				startActivityForResult(intent,DETAIL_REQUEST);
			}			
		}
	};
	
	/**
	 * 加载图片
	 * @param url 图片资源0号连接
	 * @param iv 显示图片的控件
	 */
	private void loadImage(String url, ImageView iv){
		// Placeholders for loading and failure come from the FinalBitmap setup in onCreate;
		// CENTER_CROP is set again here because a recycled view may still carry CENTER_INSIDE from
		// the placeholder branch.
		iv.setVisibility(View.VISIBLE);
		
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// url is a path relative to the image base address held by CommAsyncTask.
		String absUrl = CommAsyncTask.AFINAL_IMG_URL+url;
		fb.display(iv, absUrl);
	}
	/**
	 * Returns the lowest itemprice, keeping the first index that holds it; the list must not be
	 * empty, as get(0) is read, and both callers check for that first.
	 */
	private int getMinPrice(ArrayList<ProductStandard> standardList){
		int min = 0;
		int length = standardList.size();
		for(int i=0;i<length;i++){
			if(standardList.get(i).itemprice < standardList.get(min).itemprice){
				min = i;
			}
		}
		return (standardList.get(min)).itemprice;
	}
	/**
	 * Same scan as getMinPrice for the highest itemprice, with the same non-empty rule.
	 */
	private int getMaxPrice(ArrayList<ProductStandard> standardList){
		int max = 0;
		int length = standardList.size();
		for(int i=0;i<length;i++){
			if(standardList.get(i).itemprice > standardList.get(max).itemprice){
				max = i;
			}
		}
		return (standardList.get(max)).itemprice;
	}
	
	@Override
	protected void onDestroy() {
		// Cached bitmaps are recycled only when the shared view map exists; each soft reference is
		// checked first, since the collector may already have cleared it.
		if(imageViewsMap != null){
			imageViewsMap.clear();
			if(!itemsImageMap.isEmpty()){
				for (SoftReference<Bitmap> soft : itemsImageMap.values()) {
					if (soft != null) {
						if (soft.get() != null) {
							soft.get().recycle();
							soft.clear();
						}
					}
				}
				itemsImageMap.clear();
			}
		}
		
		// Either task is cancelled only if it is still pending or running.
		if (getDataTask != null && !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			getDataTask.cancel(true);
			getDataTask = null;
		}
		
		if (loadCacheTask != null && !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			loadCacheTask.cancel(true);
			loadCacheTask = null;
		}
		if (btnShopingChat != null) {
			btnShopingChat.setVisibility(View.GONE);
		}
		
		if (loadingBar != null) {
			loadingBar.setVisibility(View.GONE);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Above the root, back pops one level and shows the list saved for it; if that depth has
		// no saved entry, step still drops but the screen stays as it is.
		if (step > 0) {
			step--;
			if (historyMap.containsKey("step"+step)) {
				ArrayList<Parcelable> treeInfoDataList = historyMap.get("step"+step);
				if (treeInfoDataList == null) {
					treeInfoDataList = new ArrayList<Parcelable>();
				} 
				updateMenuListView(treeInfoDataList);
			}
		} else {
			if (getDataTask != null && !getDataTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				getDataTask.cancel(true);
				getDataTask = null;
			}
			
			if (loadCacheTask != null && !loadCacheTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
				loadCacheTask.cancel(true);
				loadCacheTask = null;
			}
			// At the root, hosting in FlingTabMainActivity shows an exit dialog instead of
			// finishing; every other case uses the default back handling.
			if (parent != null) {
				if (parent instanceof FlingTabMainActivity) {						
					CheckUtil.exitDialog(parent);
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		}		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			// The shopping cart button opens ShopingChatActivity, through the parent group when
			// one hosts this screen.
			case R.id.btn_shoping_chat:
				Intent intent = new Intent(this, ShopingChatActivity.class);		
				
				if (parent != null) {										
					parent.startActivityForResult(intent,SHOPING_CHAT_REQUEST);
				} else {
					startActivityForResult(intent,SHOPING_CHAT_REQUEST);
				}
				break;
			default:
				break;
			}
	}
	
	@Override
	public String getTopBarTitle() {
		// Inside an activity group the title is blank; otherwise it is the module name, or blank
		// without a module.
		if (getParent() instanceof BaseActivityGroup) {		
			return "";
		} else {
			if(module != null)return module.name;
			else return "";
		}
	}
	
	/**
	 * Shows only each menu item's name; updateMenuListView swaps mList directly when moving
	 * between levels.
	 */
	public class ProdcutCatalogMoreDirectoryAdapter extends BaseAdapter {
		private ArrayList<Parcelable> mList;
		private Context mContext;
		
		public ProdcutCatalogMoreDirectoryAdapter(Context c, ArrayList<Parcelable> list) {
			mContext = c;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ProductCatalogMoreDirectoryActivity.this).inflate(R.layout.product_catalog_more_directory_item, null);				
			}
			
			ProductMenu item = (ProductMenu)mList.get(position);
			
			TextView menuName = (TextView)convertView.findViewById(R.id.product_menu_name);
			menuName.setText(item.name);		
			
			return convertView;
		}		
	} 
}
