/*
 * Shows keyword search results, mixing magazines and products, in a pull-to-refresh list and opens
 * the detail screen for a tapped item. The search button stores the typed keyword and sets
 * isLoadAgin. A pull gesture sets isRefresh. Either path then calls loadSearchData, which runs the
 * "searchInfoAndProduct" task. Its callback turns each returned entry into a Magazine or Product
 * and adds it to dataList, which is the same list the adapter reads, then refreshes the view. Both
 * flags decide whether old results are cleared first, and both are reset after every success or
 * error callback.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Magazine;
import cn.meltavo.mveker.vo.Product;
import cn.meltavo.mveker.vo.ProductStandard;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class SearchActivity extends BaseActivity { 

	/**
	 * The adapter holds this same list object, so the task callback changes it in place and
	 * updateSearchView only has to notify the adapter.
	 */
	private ArrayList<Parcelable> dataList= new ArrayList<Parcelable>() ; 
	private PullToRefreshListView listView ; 
	private SearchAdapter adpter;
	
	/**
	 * Request codes passed to startActivityForResult when opening the product or magazine detail
	 * screens.
	 */
	private static final int PRODUCT_DETAIL_REQUEST = 1 ; 
	private static final int MAGAZINE_DETAIL_REQUEST = 0 ; 
	private cn.meltavo.mveker.vo.Module module ; 
	private TextView tv ; 
	/**
	 * Set by a pull refresh. It hides the loading bar, completes the refresh gesture and clears
	 * old results before new ones are added.
	 */
	private boolean isRefresh = false ; 
	/**
	 * Set by the search button so that the previous results are cleared before the new search's
	 * results are added.
	 */
	private boolean isLoadAgin = false ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE); //隐藏标题栏
		setContentView(R.layout.search_list);
		
		Bundle bd = this.getIntent().getExtras() ; 
		
		if(bd!=null){
			// The "tabModule" extra is optional. When present, its name becomes the top bar title
			// in getTopBarTitle.
			module = (cn.meltavo.mveker.vo.Module)bd.get("tabModule") ; 
		}
		this.setModuleStyle() ; 
		
		// The base layout's navigation, coupon and cart buttons are not used on this screen. The
		// card button may be absent, so it is null-checked.
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		this.btnMineCoupon.setVisibility(View.GONE);
		btnShopingChat.setVisibility(View.GONE);
		if(this.btnCardExpend!=null)this.btnCardExpend.setVisibility(View.GONE);
		tv = (TextView)findViewById(R.id.search_list_search_content) ; 
		this.findViewById(R.id.btn_list_search).setOnClickListener(this) ; 
		initSearchView(); 
		// Notifies the hosting parent, when there is one, that this sub-activity has finished
		// loading.
		if(parent!=null)parent.onLoadedSubActivity(false) ; 
		
	}
	
	private void initSearchView(){
		listView = (PullToRefreshListView)findViewById(R.id.search_list) ; 
		adpter = new SearchAdapter(this,dataList) ;  
		listView.setAdapter(adpter) ; 
		
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {  
			
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position,
					long id) {
			
				// The list's first row is the refresh header, so tapped row 1 maps to dataList
				// index 0. An index equal to the list size is the extra trailing row and is
				// ignored.
				int i = position -1 ;  // 因为listView 加了个int 高度的 retfreash view 
				if(i==dataList.size()){ // 最后一个是增加的。
					return  ; 
				}		
				
				Parcelable tmpPb = dataList.get(i); 
				// The detail screen receives a one-item list holding only the tapped entry, so its
				// start position is always 0.
				ArrayList<Parcelable> tempList= new ArrayList<Parcelable>() ; 
				tempList.add(tmpPb) ; 
				
				if(tmpPb instanceof Magazine ){
					Intent intent = new Intent(SearchActivity.this, MagazineDetailActivity.class);
					
					intent.putExtra("position", 0) ; 
			
					// A nonzero moduleid makes a Module with type 1 for magazines, passed under
					// "tabModule". The product branch uses type 3 and the key "module".
					if(((Magazine) tmpPb).moduleid!=0L){ // 有绑定 module
						cn.meltavo.mveker.vo.Module md = new cn.meltavo.mveker.vo.Module() ; 
						md.id = ((Magazine) tmpPb).moduleid ; 
						md.moduletypeid = 1 ; 
						md.moduleTypeName = res.getString(R.string.magazine) ; 
						md.name = res.getString(R.string.magazine) ; 
						intent.putExtra("tabModule", md);
					}
					
					intent.putExtra("count",
							tempList.size());
					intent.putExtra("dataList", tempList);
					// Pending image loads are cancelled before leaving this list.
					CommImageFetcher.cancelAllTask() ;
					startActivityForResult(intent, MAGAZINE_DETAIL_REQUEST);
					
				}else if(tmpPb instanceof Product){
		
					Intent intent = new Intent(SearchActivity.this, ProductDetailActivity.class) ; 
					
					if(((Product) tmpPb).moduleid!=0L){ // 有绑定 module
						cn.meltavo.mveker.vo.Module md = new cn.meltavo.mveker.vo.Module() ; 
						md.id = ((Product) tmpPb).moduleid ; 
						md.moduletypeid = 3 ; 
						md.moduleTypeName = res.getString(R.string.product) ; 
						md.name = res.getString(R.string.product) ; 
						intent.putExtra("module", md);
					}
					
					intent.putExtra("dataList" , tempList);
					intent.putExtra("position", 0);
					CommImageFetcher.cancelAllTask() ;
					// When hosted inside a parent, the product detail is started through the
					// parent, so the result is delivered there.
					if(parent!=null){
						parent.startActivityForResult(intent, PRODUCT_DETAIL_REQUEST);
					}else{
						startActivityForResult(intent, PRODUCT_DETAIL_REQUEST);
					}
					
				}
				
			}
		});
		
		listView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() { 
			@Override
			public void onRefresh() {
				isRefresh = true ; 
				loadSearchData(); 				
				
			}
		
		});		
	}
	/**
	 * Changed only by the search button. A pull refresh repeats the last keyword, or sends "" if
	 * nothing has been searched yet.
	 */
	private String keyWords = "";
	
	/**
	 * Shows the image at CommAsyncTask.AFINAL_IMG_URL plus the relative url. It resets the shared
	 * App.fb loading and failure placeholders on each call.
	 */
	private void loadImage(String url ,ImageView iv){
		
		iv.setVisibility(View.VISIBLE);
		 iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		App.fb.configLoadingImage(R.drawable.default_loading_2) ; 
		App.fb.configLoadfailImage(R.drawable.default_img_2) ;  
		App.fb.display(iv, CommAsyncTask.AFINAL_IMG_URL + url) ; 
	}
	/**
	 * 加载搜索数据
	 * 
	 * */
	private void loadSearchData(){ 
		final ParamMap params = new ParamMap();
		params.put("keyWords", keyWords !=null ?keyWords :"");
		params.put("entid",ShareDataLocal.getInstance(SearchActivity.this).getAppInfoId() );
		// During a pull refresh the loading bar stays hidden. Any other search shows it until a
		// callback hides it.
		if(isRefresh){
			if(loadingBar!=null){
				loadingBar.setVisibility(View.GONE) ; 
			}
		}else{
			if(loadingBar!=null){
				loadingBar.setVisibility(View.VISIBLE) ; 
			}
		}
		 
		new CommAsyncTask(this,
				"searchInfoAndProduct",
				new CommAsyncTask.TaskFinishedListener() {

					@SuppressWarnings("unchecked")
					@Override
					public void onFinished(ParamMap param) {
						if(loadingBar!=null){
							loadingBar.setVisibility(View.GONE) ;
						}
						// Either flag clears the old results before the new ones are appended. A
						// count of zero therefore leaves an empty list, and the empty view
						// appears.
						if(isRefresh){
							listView.onRefreshComplete();
							dataList.clear() ; 
						}
						if(isLoadAgin){ //重新搜索的时候
							dataList.clear() ;
						}
					    isLoadAgin = false ; 
						isRefresh = false ; 
						if(param.getLong("count")!=0l){		
							Vector<ParamMap> vector = ( Vector<ParamMap>)param.get("datas") ; 
							for (int i = 0; i < vector.size(); i++) {

								ParamMap pm = vector.get(i) ; 
								// Entries without a "type" key, or with a type other than 1
								// (magazine) or 2 (product), are skipped.
								if(pm.containsKey("type")){
									int type = pm.getInt("type", 0) ; 
									if(type == 1 ){ // 杂志 
										Magazine tmpM = new Magazine();
										tmpM.loadFromServerMapData(pm)  ;
										dataList.add(tmpM) ; 										
									}else if(type == 2 ){  // 产品 
										Product tmpP = new Product()  ;  
										tmpP.loadFromServerMapData(pm) ;  
										dataList.add(tmpP) ; 
										
									}
								}
							}
							
						}
						updateSearchView() ;  
					}

					@Override
					public void onError(String err) {
						if(loadingBar!=null){
							loadingBar.setVisibility(View.GONE) ; 
						}
						if(isRefresh){
							listView.onRefreshComplete();
						}
						isLoadAgin = false ; 
						isRefresh = false ; 
					}
				}).execute(params);
	}
	
	private void updateSearchView(){
		if(loadingBar!=null){
			loadingBar.setVisibility(View.GONE) ; 
		}
		// Assigns the same list the adapter already holds. The empty-text view is attached here,
		// so it shows whenever a search returns nothing.
		adpter.mList = dataList ; 
		adpter.notifyDataSetChanged() ; 
		TextView tv = (TextView) findViewById(R.id.list_search_empty_text);
		listView.setEmptyView(tv);	
	};
	/**
	 * 返回一页
	 */
	private void pageTurn() {
		// Closes this screen and returns RESULT_OK with an empty Intent.
		setResult(RESULT_OK,new Intent());
		finish();
	}
	
	/**
	 * Removes paragraph tags and line breaks, for example "<p>a\nb</p>" becomes "ab". Null or
	 * empty input gives "".
	 */
	private String replaceString(String s){
		if(s==null || s.length()==0) return "" ; 
		return s.replace("<p>", "").replace("<p/>", "").replace("</p>", "").replace("\n", "").replace("\r", "") ; 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back press is acted on, and only when the screen is not hosted in a
		// parent. The method returns false, so the event is reported as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (parent == null) { // 关闭主应用，退出应用程序
				pageTurn();
			}
		}
		return false;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_list_search:
			keyWords = tv.getText().toString() ; 
			// An empty keyword sends no request. It hides the keyboard and shows a prompt toast
			// instead.
			if(keyWords ==null || keyWords.length()==0){
				InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(tv.getApplicationWindowToken(), 0);
                }
                Toast.makeText(this, res.getString(R.string.input_search_key), Toast.LENGTH_SHORT).show();
				break ; 
			}
			this.isLoadAgin = true ;  
			loadSearchData() ; 
			
			InputMethodManager imm = (InputMethodManager) v.getContext()
	                .getSystemService(Context.INPUT_METHOD_SERVICE);
	        if (imm.isActive()) {
	            imm.hideSoftInputFromWindow(tv.getApplicationWindowToken(), 0);
	        }
			break ; 
		case R.id.btn_left_menu:
		case R.id.btn_left_web_menu:
			 // Opens or closes the sliding menu according to the static isMenuOpen state, but only
			 // when the parent is a SlidingMenuMainActivity.
			 if (parent != null && parent instanceof SlidingMenuMainActivity) {
			
					SlidingMenuMainActivity menuAct = ((SlidingMenuMainActivity) parent);
					if (SlidingMenuMainActivity.isMenuOpen) {
						menuAct.hideMenu();
					} else {
						menuAct.showMenu();
					}
		      }
			break ; 
		}
	}
	
	
		
	 @Override 
	 protected void onDestroy() {
	
		super.onDestroy();
		 
		if(loadingBar!=null){
			loadingBar.setVisibility(View.GONE) ; 
		}
	 }
	 
	 @Override
		public String getTopBarTitle(){
			// Inside a BaseActivityGroup the title is empty. Otherwise it is the module's name, or
			// the default search string.
			if(getParent() instanceof BaseActivityGroup){
				return "";
			}else if(module!=null && module.name !=null){
				return module.name ; 
			}
			return res.getString(R.string.search);
		}
	
	/**
	 * Scans the list for the index of the lowest itemprice and returns that price. For prices 500,
	 * 300, 800 it returns 300. The list must not be empty, because index 0 is read.
	 */
	private int getMinPrice(ArrayList<ProductStandard> standardList){
		int m = 0;
		int length = standardList.size();
		for (int i = 0; i < length; i++)
			if (standardList.get(i).itemprice < standardList.get(m).itemprice)
				m = i;
		return standardList.get(m).itemprice;
	}
	
	/**
	 * Works like getMinPrice but keeps the highest price, so 500, 300, 800 gives 800.
	 */
	private int getMaxPrice(ArrayList<ProductStandard> standardList){
		int m = 0;
		int length = standardList.size();
		for (int i = 0; i < length; i++)
			if (standardList.get(i).itemprice > standardList.get(m).itemprice)
				m = i;
		return standardList.get(m).itemprice;
	}
	
	/**
	 * Builds one row per entry. Magazine rows show a date, and product rows show a price range.
	 * The row's type is chosen by checking the entry's class.
	 */
	private class SearchAdapter extends BaseAdapter{

		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>() ; 
		private Context mContext ;
		
		public SearchAdapter(Context context , ArrayList<Parcelable> list){
			this.mContext= context ; 
			this.mList = list ; 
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
			// Every row reports id 0.
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View view, ViewGroup parentGroup) {
			
			// Recycled rows are reused. Every field is reset below, so nothing is carried over
			// from the row's previous entry.
			if(view==null){
				view = LayoutInflater.from(mContext).inflate(R.layout.search_list_item, null) ; 
			}
			
			ImageView img = (ImageView)view.findViewById(R.id.search_img) ; 
			TextView title = (TextView)view.findViewById(R.id.search_title) ; 
			TextView time = (TextView)view.findViewById(R.id.search_magazine_time) ; 
			TextView price = (TextView)view.findViewById(R.id.search_product_price) ;
			
			Parcelable tmpPb = mList.get(position); 
			
			if(tmpPb instanceof Magazine ){
				Magazine item = (Magazine)tmpPb ; 
				// Only the first comma-separated url is shown. Splitting a null or empty field
				// gives no parts, so the image is hidden.
				String[] pics = StringUtils .split(item.imgUrl!=null?item.imgUrl:"", ",") ; 
				
				time.setVisibility(View.VISIBLE) ; 
				price.setVisibility(View.GONE) ; 
				time.setVisibility(View.VISIBLE) ; 
				if(pics==null || pics.length==0){
					img.setVisibility(View.GONE) ; 
				}else{
					loadImage(pics[0], img)  ;  
					img.setVisibility(View.VISIBLE) ; 
				}
				title.setText(item.title.trim()) ; 
				// createTime is passed to Date as milliseconds and formatted as a readable
				// relative string.
				time.setText(DateUtil.getReadableStr(new Date(item.createTime) , mContext)) ; 
			}else if(tmpPb instanceof Product){
				Product item = (Product)tmpPb ; 
				String[] imgUrls= StringUtils.split(item.itempic!=null?item.itempic:"" ,",") ; 
				
				title.setText(item.itemname.trim()) ; 
				if(imgUrls ==null || imgUrls.length==0){
					img.setVisibility(View.GONE) ; 
				}else{
					loadImage(imgUrls[0], img)  ; 
					img.setVisibility(View.VISIBLE) ; 
				}
				
				price.setVisibility(View.VISIBLE) ; 
				
				time.setVisibility(View.GONE) ; 
				int min0 = 0 ; // 显示价格
			    int max0 = 0 ; 
				// Prices are stored in hundredths. Prices 300 and 800 display as "￥3.0~￥8.0", and
				// equal values show a single price. A product with no standards shows no price.
				if(item.standardList ==null || item.standardList.size()==0){
					price.setVisibility(View.GONE) ;
				}else{
					price.setVisibility(View.VISIBLE) ; 
					min0 = getMinPrice(item.standardList);
					max0 = getMaxPrice(item.standardList);
					if(min0  == max0) { 
						price.setText(res.getString(R.string.price_tips)+"￥"+min0/100.0 );
					}else{
						price.setText(res.getString(R.string.price_tips)+"￥"+min0/100.0 +"~￥"+max0/100.0); 
					}
				}

			}
			// Every row gets the normal selector background, whichever type it shows.
			view.setBackgroundResource(R.drawable.item_bg_normal_selector) ; 
			return view;
		}
		
	}

	

}
