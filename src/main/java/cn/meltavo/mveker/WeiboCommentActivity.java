/*
 * Shows the comments on one weibo post, fetched in pages through SinaWeibo and drawn by the inner
 * adapter. Pull-to-refresh and a successful return from the share screen ask for newer comments
 * using sinceId. The footer asks for older ones using maxId, taken from the last item.
 * CommentListTask runs getCommentList in the background, which also updates totalNumber and
 * sinceId; onLoadFinished then merges the page into dataList and decides whether the footer can
 * load more. A maxId above zero marks an older-page load, and setting it back to zero returns to
 * newer-comment mode.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommWeibo;
import cn.meltavo.mveker.comp.FetchWeiboImageTask;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.comp.SinaWeibo;
import cn.meltavo.mveker.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboCommentActivity extends BaseActivity {
	private ArrayList<JSONObject> dataList = new ArrayList<JSONObject>();
    private PullToRefreshListView weiboListView;
    private CommentListAdapter adapter;
    private long weiboId;
    private CommWeibo weibo;
    /**
     * Id bounds for the next request: sinceId for newer comments, maxId for older ones; zero means
     * unbounded.
     */
    private long sinceId = 0l;
    private long maxId = 0l;
    /**
     * Page size; older-page requests ask for one extra item, because the first one repeats the
     * current last item.
     */
    private int count = 10 ;
    /**
     * Server total from the latest response; it decides whether the footer offers more.
     */
    private int totalNumber;
    private View pageLoadView;
	private BitmapDrawable defaultBitmapDrawable;
	private TextView moreTextView;
	private LinearLayout loadProgressBar;

	public static final int REQUESTCODE_DETAIL = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_comments);
		
		weibo = new SinaWeibo(this);
		// Defaults to 0 when the launching intent carries no id.
		weiboId = getIntent().getLongExtra("weiboId", 0l);
        weiboListView = (PullToRefreshListView) findViewById(R.id.weibo_comment_list);
        addListFooterMore();
        setModuleStyle();
        
        View btn_comment = findViewById(R.id.btn_list);
        btn_comment.setBackgroundResource(R.drawable.btn_weibo_comments_selector);
        btn_comment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(WeiboCommentActivity.this, WeiboShareActivity.class);
				it.putExtra("weiboID", weiboId);
				it.putExtra("proccType", 92);
				// onActivityResult does not check the request code, so any OK result reloads the
				// list.
				startActivityForResult(it, 92);
			}
		});
        adapter = new CommentListAdapter();
        weiboListView.setAdapter(adapter);
        
        weiboListView.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// After an older-page load, this switches back to newer mode and bounds the
				// request by the newest id held. Otherwise sinceId keeps the value from the last
				// response.
				if(maxId > 0){
					maxId = 0l;
					if(dataList.size() > 0){
						sinceId = dataList.get(0).optLong("id", sinceId);
					}
				}
				new CommentListTask().execute("");
			}
		});
        
		// First load with both bounds at zero fetches the latest page.
		new CommentListTask().execute("");
		
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		btn_comment.setVisibility(View.VISIBLE);
		
		if(parent!=null){
			parent.onLoadedSubActivity(false);
		}
	}
    
    private void addListFooterMore() {
        pageLoadView = LayoutInflater.from(this).inflate(R.layout.weibo_list_more, null);
        moreTextView = (TextView)pageLoadView.findViewById(R.id.more_id);
        moreTextView.setText(res.getString(R.string.no_info_yet));
        loadProgressBar = (LinearLayout)pageLoadView.findViewById(R.id.load_id);
        // Stays inert until onLoadFinished finds fewer items held than totalNumber.
        pageLoadView.setClickable(false);
        pageLoadView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if((dataList != null) && (dataList.size() > 0)){
					try {
						JSONObject jsobj = dataList.get(dataList.size() -1);
						// The oldest id held becomes the upper bound; clearing sinceId leaves the
						// request bounded only from above.
						maxId = jsobj.getLong("id");
						sinceId = 0;
						moreTextView.setVisibility(View.GONE);
						loadProgressBar.setVisibility(View.VISIBLE);
						new CommentListTask().execute("");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
        weiboListView.addFooterView(pageLoadView);
    }
    
	/**
	 * Returns null if the response is null or anything throws. On success, totalNumber is stored
	 * and sinceId becomes the first (newest) comment's id, so a later newer-mode request starts
	 * from there.
	 */
	private JSONArray getCommentList(long weiboId, long sinceid, long maxId, int count){
		try {
			JSONObject rData = weibo.showComments(String.valueOf(weiboId), sinceid, maxId, count);
			if(rData != null){
				totalNumber = rData.getInt("total_number");
				JSONArray jsonArray = rData.getJSONArray("comments");
				if((jsonArray != null)&&(jsonArray.length() > 0)){
					try{
						JSONObject jsobj = (JSONObject) jsonArray.get(0);
						sinceId = jsobj.getLong("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return jsonArray;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
    private void onLoadFinished(JSONArray result) {
    	moreTextView.setVisibility(View.VISIBLE);
		loadProgressBar.setVisibility(View.GONE);
		
		// When appending, the view stays at the old end of the list; a prepend moves it to the
		// top.
		int position = dataList.size();
		
		if(result!=null) {
			try {
				int jscount = result.length();
				
				// The request asked for count + 1 items (11 with the default 10), so the loop
				// appends items 1..10.
				if(maxId > 0){
						// the first item repeats the last one already in the list
						for(int i=1; i < jscount; i++){
							dataList.add(result.getJSONObject(i));
						}
				}else{
					// Walking backwards while inserting at index 0 keeps the server's newest-first
					// order. For example, result [c5, c4] gives c4 then c5 at the front, so the
					// list reads c5, c4, followed by the old items.
					for(int i= jscount - 1; i >=0; i--){
						dataList.add(0, result.getJSONObject(i));
					}
					position = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			adapter.notifyDataSetChanged();
			weiboListView.setSelection(position);
		}
		
		// Runs even when result is null, so the refresh header always closes.
		weiboListView.onRefreshComplete();
		// If the request failed, totalNumber keeps its previous value.
		if(dataList.size() < totalNumber){
			moreTextView.setText(res.getString(R.string.comment_more_info));
			pageLoadView.setVisibility(View.VISIBLE);
			pageLoadView.setClickable(true);
		}else{
			moreTextView.setText(res.getString(R.string.no_info_yet));
			pageLoadView.setClickable(false);
		}
	}
    
    @Override 
    protected void onDestroy(){
    	super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// Reports OK to the caller on every back press.
    	setResult(Activity.RESULT_OK);
    	super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned intent is toasted with its "toast" extra.
        if(data != null) {
	        String strToast = data.getStringExtra("toast");
			Toast.makeText(this, strToast, Toast.LENGTH_LONG).show();
        }

        // Same switch to newer mode as onRefresh, so newly posted comments appear at the top.
        if(resultCode == Activity.RESULT_OK){
			if(maxId > 0){
				maxId = 0l;
				if(dataList.size() > 0){
					sinceId = dataList.get(0).optLong("id", sinceId);
				}
			}
			new CommentListTask().execute("");
		}
    }
    
    class CommentListTask extends AsyncTask<String, String, JSONArray>{

		@Override
		protected void onPreExecute() {
			// Only newer-mode loads show the pull-down header; older-page loads show the footer
			// spinner set up by the footer click.
			if(maxId <= 0 ){
				weiboListView.refreshing();
			}
			weiboListView.invalidateViews();
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			onLoadFinished(result);
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray list = getCommentList(weiboId, sinceId,
					maxId, (maxId > 0 ? count + 1: count));
			return list;
		}
    }
    
    /**
     * Holds each row's child views, stored in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
		ImageView iv_weibo_usericon;
		TextView tv_weibo_comment_content;
		TextView tv_weibo_source;
		TextView tv_weibo_datetime;
		TextView tv_weibo_nickname;
	}
    
    class CommentListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
            if ( convertView == null ) {
            	convertView = LayoutInflater.from(WeiboCommentActivity.this).inflate(R.layout.weibo_comments_item, null);
                holder = new ViewHolder();  

                holder.tv_weibo_comment_content = (TextView) convertView.findViewById(R.id.tv_weibo_comment_content);
                holder.tv_weibo_source = (TextView) convertView.findViewById(R.id.tv_weibo_source);
                holder.tv_weibo_datetime = (TextView) convertView.findViewById(R.id.tv_weibo_datetime);
                holder.tv_weibo_nickname = (TextView) convertView.findViewById(R.id.tv_weibo_nickname);
                
                holder.iv_weibo_usericon = (ImageView) convertView.findViewById(R.id.iv_weibo_usericon);
                
                // The image from the first inflated row's layout is kept as the placeholder and
                // fallback for every avatar.
                if(defaultBitmapDrawable == null) {
                	defaultBitmapDrawable = (BitmapDrawable)holder.iv_weibo_usericon.getDrawable();
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

			try {
				JSONObject dataItem = dataList.get(position);

				//评论内容
				String content = dataItem.getString("text");
				holder.tv_weibo_comment_content.setText(Html.fromHtml(content));
				String tv_weibo_source = res.getString(R.string.come_from)+dataItem.getString("source");
				holder.tv_weibo_source.setText(Html.fromHtml(tv_weibo_source).toString());
				String created_at = dataItem
						.getString("created_at");
				// The timestamp string is parsed with the legacy Date(String) constructor before
				// being made readable.
				Date date = new Date(created_at);
				holder.tv_weibo_datetime.setText(DateUtil.getReadableStr(date, WeiboCommentActivity.this));
				JSONObject user = dataItem.getJSONObject("user");
				String tv_weibo_nickname = user.getString("screen_name");
				holder.tv_weibo_nickname.setText(tv_weibo_nickname);
				String iv_weibo_usericon;
				if(user.has("profile_image_url")){
					iv_weibo_usericon = user.getString("profile_image_url");
				}else{
					iv_weibo_usericon = null;
				}
				
				if(iv_weibo_usericon !=null && iv_weibo_usericon.length() > 0){
					// The task receives the row position and the placeholder along with the target
					// view.
					FetchWeiboImageTask imageTask = new FetchWeiboImageTask(position, holder.iv_weibo_usericon, defaultBitmapDrawable);
					imageTask.execute(iv_weibo_usericon);
				}else{
					holder.iv_weibo_usericon.setImageDrawable(defaultBitmapDrawable);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;
		}
    	
    }

	@Override
	public String getTopBarTitle() {
		// Title shown in the shared top bar of BaseActivity.
		return res.getString(R.string.comment);
	}
}
