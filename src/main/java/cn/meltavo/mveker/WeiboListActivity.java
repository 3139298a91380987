/*
 * Shows one account's posts fetched through a SinaWeibo client, with pull-to-refresh for newer
 * posts and a footer row that loads older ones. onCreate first shows the list cached for this app
 * and module, then starts a WeiboListTask. The task looks up the screen name once, calls
 * getUserWeiboList on a background thread and passes the array to onLoadFinished on the UI thread.
 * The fields sinceId, maxId and isFirst are shared by these steps: maxId above zero marks a page
 * of older posts, and zero marks a refresh. Tapping a row opens WeiboDetailActivity for a result,
 * and the returned item replaces the one that was shown.
 */
package cn.meltavo.mveker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.CommWeibo;
import cn.meltavo.mveker.comp.FetchWeiboImageTask;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.comp.SinaWeibo;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.DateUtil;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboListActivity extends BaseActivity{
	
	private final static String tag = "WeiboListActivity";
	
	public final static int REQUESTCODE_DETAIL=0;
	
	private Module module;
	
	private String nickNameKey="screen_name";
	
	private CommWeibo weibo	;
	/**
	 * sinceId holds the first status id of the latest refresh. maxId is nonzero only while an
	 * older page is being requested. count is the page size.
	 */
	private long sinceId=0;
	private long maxId=0;
	private int count=10;
	
	/**
	 * Refresh results are put at the head of this list and older pages at its tail, so it keeps
	 * the server's order across loads.
	 */
	private ArrayList<JSONObject> dataList=new ArrayList<JSONObject>();
	/**
	 * This is the total reported by the latest response. onLoadFinished compares it with
	 * dataList's size to decide whether the footer offers more.
	 */
	private int totalNumber=0;
	private String screen_name="";
	
	private PullToRefreshListView weiboListView;
	private WeiboListAdapter adapter;
	
	private View pageLoadView;
	private TextView moreTextView;
	private LinearLayout loadProgressBar;
	private BitmapDrawable defaultBitmapDrawable;
	
	private BitmapDrawable userIcon;
	private Bitmap userBitmap;
	
	private long listdataKey;
	private long sinceidKey;
	/**
	 * isFirst stays true until the first non-null response arrives, and only that response writes
	 * the cache.
	 */
	private boolean isFirst;
	
	private int showDetailIndex;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_list);
		
		weibo=new SinaWeibo(this);
		isFirst=true;
		module=(Module)this.getIntent().getParcelableExtra("tabModule");
		
		// The app info id and the module id both go into the keys, so each module's list and its
		// since-id are cached apart.
		String chacheKeyStr="datakey_"+ShareDataLocal.getInstance(this).getAppInfoId()+"_"+module.id;
		String sinceIdKeyStr="sinceidkey_"+ShareDataLocal.getInstance(this).getAppInfoId()+"_"+module.id;
		listdataKey=CommImageFetcher.Crc64Long(chacheKeyStr);
		sinceidKey=CommImageFetcher.Crc64Long(sinceIdKeyStr);
		
		weiboListView=(PullToRefreshListView)findViewById(R.id.weibo_list);
		
		addListFooterMore();
		
		setModuleStyle();
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		if(btnCardExpend!=null){
			btnCardExpend.setVisibility(View.GONE);
		}
		btnShopingChat.setVisibility(View.GONE);
		
		adapter=new WeiboListAdapter();
		weiboListView.setAdapter(adapter);
		weiboListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// Clearing maxId makes the task and onLoadFinished treat this load as a refresh,
				// whose results are prepended.
				if(maxId>0){
					maxId=0;
				}
				new WeiboListTask().execute("");
			}
		});
		
		// maxId is still zero here, so the cached array is prepended. fetchCache also restores
		// sinceId, so the first request asks only for posts newer than the cache.
		onLoadFinished(fetchCache());
		
		weiboListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				// List positions are one ahead of dataList indexes. go2Detail ignores positions at
				// or past the end, such as the footer row.
				go2Detail(position-1);
			}
		});
		
		new WeiboListTask().execute("");
		if(parent!=null){
			parent.onLoadedSubActivity(false);
		}
	}
	
	private void go2Detail(int position){
		if(position<dataList.size()){
			showDetailIndex=position;
			JSONObject item=dataList.get(position);
			Intent it=new Intent(this,WeiboDetailActivity.class);
			it.putExtra("item_data", item.toString());
			startActivityForResult(it, REQUESTCODE_DETAIL);
		}
	}
	
	private void addListFooterMore(){
		pageLoadView =LayoutInflater.from(this).inflate(R.layout.weibo_list_more, null);
		moreTextView=(TextView)pageLoadView.findViewById(R.id.more_id);
		moreTextView.setText(res.getString(R.string.no_info_yet));
		loadProgressBar=(LinearLayout)pageLoadView.findViewById(R.id.load_id);
		// The footer starts unclickable; onLoadFinished enables it only while fewer posts are held
		// than totalNumber.
		pageLoadView.setClickable(false);
		pageLoadView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checking that the progress bar is hidden stops a second page load from starting
				// while one is still running.
				if(dataList!=null
						&&dataList.size()>0
						&&loadProgressBar.getVisibility()==View.GONE){
					try {
						JSONObject last=dataList.get(dataList.size()-1);
						maxId=last.getLong("id");
						// sinceId is kept for the next refresh; the page request passes 0 so it is
						// bounded only by maxId.
						moreTextView.setVisibility(View.GONE);
						loadProgressBar.setVisibility(View.VISIBLE);
						new WeiboListTask().execute("");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		weiboListView.addFooterView(pageLoadView);
	}
	
	/**
	 * Returns null when there is no cache, no stored list or any read or parse error. sinceId is
	 * only restored from a non-empty stored value.
	 */
	private JSONArray fetchCache(){
		JSONArray result=null;
		if(CacheService.sDataCache!=null){
			try {
				byte datas[]=CacheService.sDataCache.get(listdataKey,0);
				if(datas!=null){
					result=new JSONArray(new String(datas));
				}
				byte[] idString=CacheService.sDataCache.get(sinceidKey,0);
				if(idString!=null&&idString.length>0){
					sinceId=Long.parseLong(new String(idString));
				}
			} catch (Exception e) {
				e.printStackTrace();
				result=null;
			}
		}
		return result;
	}
	
	/**
	 * Runs on the background thread. It sets totalNumber from each response and, on refreshes
	 * only, sets sinceId to the first status id. It returns the statuses array, or null when there
	 * is no response or anything throws.
	 */
	private JSONArray getUserWeiboList(String nickName,long sinceId,long maxId,int count){
		try {
			JSONObject rData=weibo.getWeiboList(nickName, sinceId, maxId, count);
			if(rData!=null){
				String id=null;
				totalNumber=rData.getInt("total_number");
				JSONArray statuses=rData.getJSONArray("statuses");
				if(statuses!=null&&statuses.length()>0){
					try {
						JSONObject one=(JSONObject)statuses.get(0);
						id=one.getString("id");
						if(maxId<=0){
							this.sinceId=one.getLong("id");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int len=statuses.length();
					// Only the first successful load writes the cache: the statuses are put at the
					// head of a copy of dataList and the first 20 entries are stored as one JSON array text,
					// with the newest id under its own key.
					if(isFirst && len>0){
						// Example: 15 cached posts plus 4 new ones give 19, and all are stored;
						// with 25 in total, only the first 20 are kept.
						ArrayList<JSONObject> merged=new ArrayList<JSONObject>(dataList);
						for(int i=len-1;i>=0;i--){
							merged.add(0,statuses.getJSONObject(i));
						}
						String result=null;
						for(int j=0;j<20&&j<merged.size();j++){
							if(result==null){
								result=merged.get(j).toString();
							}else{
								result=result+","+merged.get(j).toString();
							}
						}
						result="["+result+"]";
						if(CacheService.sDataCache!=null){
							CacheService.sDataCache.put(listdataKey, result.getBytes(), 0);
							if(id!=null){
								CacheService.sDataCache.put(sinceidKey, id.getBytes(), 0);
							}
							CacheService.sDataCache.flush();
						}
					}
				}
				// This is set after any response, even an empty one, so later loads never rewrite
				// the cache.
				isFirst=false;
				return statuses;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Resets the footer from its loading state. A page result is appended without its first entry,
	 * because that entry is the post the request was bounded by. A refresh result is prepended in
	 * order and the list scrolls to the top. On null the list is unchanged, but the refresh header
	 * is still closed.
	 */
	private void onLoadFinished(JSONArray result){
		moreTextView.setVisibility(View.VISIBLE);
		loadProgressBar.setVisibility(View.GONE);
		
		if(result!=null){
			int position=dataList.size();
			try {
				int jscount=result.length();
				if(maxId>0){
					for(int i=1;i<jscount;i++){
						dataList.add(result.getJSONObject(i));
					}
				}else{
					for(int i=jscount-1;i>=0;i--){
						dataList.add(0,result.getJSONObject(i));
					}
					position=0;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
			weiboListView.setSelection(position);
		}
		
		
		weiboListView.onRefreshComplete();
		
		// Example: with totalNumber 57 and 30 posts held, the footer offers more. With all 57
		// held, it stays visible but cannot be clicked. With 10 or fewer held, it is hidden.
		if(dataList.size()<totalNumber){
			moreTextView.setText(res.getString(R.string.comment_more_info));
			pageLoadView.setVisibility(View.VISIBLE);
			pageLoadView.setClickable(true);
		}else{
			if(dataList.size()<=count){
				pageLoadView.setVisibility(View.GONE);
				weiboListView.invalidateViews();
			}else{
				pageLoadView.setVisibility(View.VISIBLE);
			}
			pageLoadView.setClickable(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		// userBitmap is fetched once and reused for the icon of every row, so it is released here
		// when the activity ends.
		if(userBitmap!=null){
			userBitmap.recycle();
			userBitmap=null;
		}
		super.onDestroy();
	}

	class WeiboListTask extends AsyncTask<String, String, JSONArray>{
		
		@Override
		protected void onPreExecute() {
			// Only refreshes show the header spinner; a page load shows the footer's progress bar,
			// set in its click handler.
			if(maxId<=0){
				weiboListView.refreshing();
			}
			weiboListView.invalidateViews();
			
		}
		@Override
		protected void onPostExecute(JSONArray result) {
			// isFirst is already false here whenever the response was non-null, so this call only
			// runs after a failed first load.
			if(isFirst&&parent!=null){
				parent.onLoadedSubActivity(false);
			}
			onLoadFinished(result);
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			// The screen name is looked up only while it is empty. A thrown error returns null,
			// and onLoadFinished then just closes the refresh. A non-zero result leaves the name
			// empty, and the request goes ahead with it.
			if(screen_name.length()<=0){
				try {
					CommAsyncTask getNickNameTask=new CommAsyncTask(WeiboListActivity.this,"getWebInfoByEntid",null);
					ParamMap param=new ParamMap();
					param.put("entid", ShareDataLocal.getInstance(WeiboListActivity.this).getAppInfoId());
					ParamMap rp=getNickNameTask.getResult(param);
					if(rp!=null){
						int result=rp.getInt("result");
						if(result==0){
							screen_name=rp.getString(nickNameKey);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			Log.d(tag, "screen_name====>>"+screen_name);
			// Example: for a page bounded by id 500 with count 10, this asks for 11 posts at or
			// below 500 with no since bound. onLoadFinished then drops post 500, which is already
			// listed.
			return getUserWeiboList(screen_name, maxId>0?0:sinceId, maxId, maxId>0?count+1:count);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK&&data!=null){
			String detailStr=data.getStringExtra("item_data");
			if(detailStr!=null){
				try {
					JSONObject item=new JSONObject(detailStr);
					// showDetailIndex was saved in go2Detail, so the edited post replaces the one
					// that was opened.
					JSONObject object=dataList.remove(showDetailIndex);
					dataList.add(showDetailIndex, item);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class WeiboListAdapter extends BaseAdapter{

		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return dataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are reused through ViewHolder. The drawables of the first inflated row become the
		 * placeholders for thumbnails and the user icon. Each bind starts FetchWeiboImageTask
		 * loads tagged with the row position. Any exception leaves the row partly filled rather
		 * than failing the list.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				convertView=LayoutInflater.from(WeiboListActivity.this).inflate(R.layout.weibo_list_item, null);
				holder=new ViewHolder();
				holder.content=(TextView)convertView.findViewById(R.id.tv_item_text);
				holder.repostsCount=(TextView)convertView.findViewById(R.id.tv_repostscount);
				holder.commentCount=(TextView)convertView.findViewById(R.id.tv_commentcount);
				holder.updateTime=(TextView)convertView.findViewById(R.id.tv_updatetime);
				holder.smallPic=(ImageView)convertView.findViewById(R.id.iv_smallpic);
				holder.layoutReposts=(LinearLayout)convertView.findViewById(R.id.layout_repost);
				holder.repostContent=(TextView)convertView.findViewById(R.id.tv_repost_text);
				holder.repostSmallPic=(ImageView)convertView.findViewById(R.id.iv_repost_smallpic);
				holder.iv_weibo_usericon=(ImageView)convertView.findViewById(R.id.iv_weibo_usericon);
				if(defaultBitmapDrawable==null){
					defaultBitmapDrawable=(BitmapDrawable)holder.smallPic.getDrawable();
				}
				if(userIcon==null){
					userIcon=(BitmapDrawable)holder.iv_weibo_usericon.getDrawable();
				}
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			try {
				JSONObject dataItem=dataList.get(position);
				String content=dataItem.getString("text");
				holder.content.setText(Html.fromHtml(content));
				
				String repostsCn=String.format(res.getString(R.string.repost)+"(%d)", dataItem.getInt("reposts_count"));
				holder.repostsCount.setText(repostsCn);
				String commentCn=String.format(res.getString(R.string.comment)+"(%d)", dataItem.getInt("comments_count"));
				holder.commentCount.setText(commentCn);
				String created_at=dataItem.getString("created_at");
				// created_at is parsed with the Date(String) constructor, and DateUtil turns it
				// into readable text.
				Date date=new Date(created_at);
				holder.updateTime.setText(DateUtil.getReadableStr(date,WeiboListActivity.this));
				
				String smallpic=dataItem.has("thumbnail_pic")?dataItem.getString("thumbnail_pic"):null;
				if(smallpic!=null&&smallpic.length()>0){
					holder.smallPic.setVisibility(View.VISIBLE);
					new FetchWeiboImageTask(position,holder.smallPic,defaultBitmapDrawable).execute(smallpic);
				}else{
					holder.smallPic.setVisibility(View.GONE);
				}
				JSONObject retweeted_status = dataItem.has("retweeted_status")?dataItem.getJSONObject("retweeted_status"):null;
				if(retweeted_status!=null){
					holder.repostContent.setText(Html.fromHtml(retweeted_status.getString("text")));
					String rsmallpic=retweeted_status.has("thumbnail_pic")?retweeted_status.getString("thumbnail_pic"):null;
					if(rsmallpic!=null&&rsmallpic.length()>0){
						holder.repostSmallPic.setVisibility(View.VISIBLE);
						new FetchWeiboImageTask(position,holder.repostSmallPic,defaultBitmapDrawable).execute(rsmallpic);
					}else{
						holder.repostSmallPic.setVisibility(View.GONE);
					}
					holder.layoutReposts.setVisibility(View.VISIBLE);
				}else{
					holder.layoutReposts.setVisibility(View.GONE);
				}
				// The profile image is fetched until one load succeeds. After that, every row
				// shows the same stored bitmap instead of starting a new request.
				if(userBitmap==null){
					JSONObject user=dataItem.getJSONObject("user");
					if(user!=null){
						String string=user.has("profile_image_url")?user.getString("profile_image_url"):null;
						if(string!=null&&string.length()>0){
							FetchWeiboImageTask fetchUserIcon=new FetchWeiboImageTask(position,holder.iv_weibo_usericon,userIcon);
							fetchUserIcon.setOnFinishedListener(new FetchWeiboImageTask.OnFinishedListener() {
								
								public void onFinished(boolean result,Bitmap bitmap) {
									if(result){
										userBitmap=bitmap;
									}
								}
							});
							fetchUserIcon.execute(string);
						}
					}
				}else{
					holder.iv_weibo_usericon.setImageBitmap(userBitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}
	
	/**
	 * Holds a row's child views, found once per inflated row, so getView does not search for them
	 * on every bind.
	 */
	static class ViewHolder{
		ImageView iv_weibo_usericon;
		TextView content;
		TextView repostsCount;
		TextView commentCount;
		TextView updateTime;
		ImageView smallPic;
		LinearLayout layoutReposts;
		TextView repostContent;
		ImageView repostSmallPic;
		LinearLayout ll_item_main;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a standalone activity closes itself on back. The method returns false, so the key
		// event is never consumed here.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			if(parent==null){
				this.finish();
			}
		}
		return false;
	}
	
	@Override
	public String getTopBarTitle() {
		// Inside a BaseActivityGroup the title is blank; otherwise it is the module's name, or a
		// fallback string when no module is set.
		if(getParent() instanceof BaseActivityGroup){
			return "";
		}else{
			return module!=null?module.name:res.getString(R.string.ent_weibo);
		}
	}
}
