/*
 * Shows one Weibo post that arrives as a JSON string extra. It renders the author, text, counts,
 * images, source line, an optional reposted post and the favourite toggle from that JSON, and
 * wires clicks to the repost, comment, image and bind or login screens. The parsed JSONObject
 * detail is the shared state: initView renders it, the click handlers read ids from it,
 * FavoriteTask updates its "favorited" flag, and LoadSingleDetail replaces it with a fresh copy
 * after a child screen returns RESULT_OK. Pressing back sends the current JSON to the caller under
 * the same extra key.
 */
package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommWeibo;
import cn.meltavo.mveker.comp.FetchWeiboImageTask;
import cn.meltavo.mveker.comp.SinaWeibo;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.DateUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示一条微博的详细信息
 */
public class WeiboDetailActivity extends BaseActivity
{
	/**
	 * Key for the post JSON, used both in the intent that opens this screen and in the result that
	 * onBackPressed returns.
	 */
	public static final String INTENT_KEY_DATA="item_data";
	
	/**
	 * One progress dialog is shared by the refresh and favourite tasks, so FavoriteTask changes
	 * its message and then sets it back.
	 */
	private ProgressDialog pd;
	/**
	 * The post being shown; a refresh replaces it and a successful favourite change updates it in
	 * place.
	 */
	private JSONObject detail;
	
	private ImageView iv_weibo_usericon;
	private ImageView iv_smallpic;
	private ImageView iv_weibo_fav;
	private TextView tv_screen_name;
	private TextView tv_item_text;
	private TextView tv_weibo_time;
	private TextView tv_weibo_source;
	
	private View layout_repost;
	private TextView tv_repost_text;
	private TextView tv_repost_redirect_count;
	private TextView tv_repost_comment_count;
	private ImageView iv_repost_smallpic;
	
	private TextView tv_weibo_fav;

	private Button btn_weibo_redirect;
	private Button btn_weibo_comment;
	private LinearLayout btn_weibo_forward;
	private LinearLayout btn_weibo_ll_comment;
	private LinearLayout btn_weibo_fav;
	private LinearLayout btn_weibo_sub_redirect;
	private LinearLayout btn_weibo_sub_comment;

	/**
	 * API client that both background tasks call off the main thread.
	 */
	private CommWeibo weibo;
	/**
	 * Passed to showDialog; onCreateDialog builds a bind prompt or a login prompt for it.
	 */
	private static final int DIALOG_BIND=1;
	/**
	 * The layout's original placeholder images, captured once on the first render so later
	 * re-renders still pass the placeholder and not a loaded picture to FetchWeiboImageTask.
	 */
	private BitmapDrawable defaultUserIconBitmapDrawable;
	private BitmapDrawable defaultPicBitmapDrawable;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_detail);
		
		pd=new ProgressDialog(this);
		pd.setMessage("正在刷新...");
		
		weibo=new SinaWeibo(this);
		
		Intent it=getIntent();
		String detailStr=it.getStringExtra(INTENT_KEY_DATA);

		iv_weibo_usericon=(ImageView)findViewById(R.id.iv_weibo_usericon);
		
		iv_smallpic=(ImageView)findViewById(R.id.iv_smallpic);
		iv_smallpic.setOnClickListener(this);
		
		iv_repost_smallpic=(ImageView)findViewById(R.id.iv_repost_smallpic);
		iv_repost_smallpic.setOnClickListener(this);
		
		iv_weibo_fav=(ImageView)findViewById(R.id.iv_weibo_fav);
		
		tv_screen_name=(TextView)findViewById(R.id.tv_screen_name);
		tv_item_text=(TextView)findViewById(R.id.tv_item_text);
		tv_weibo_time=(TextView)findViewById(R.id.tv_weibo_time);
		tv_weibo_source=(TextView)findViewById(R.id.tv_weibo_source);
		
		tv_repost_text=(TextView)findViewById(R.id.tv_repost_text);
		tv_repost_redirect_count=(TextView)findViewById(R.id.tv_repost_redirect_count);
		tv_repost_comment_count=(TextView)findViewById(R.id.tv_repost_comment_count);

		tv_weibo_fav=(TextView)findViewById(R.id.tv_weibo_fav);
		
		btn_weibo_redirect=(Button)findViewById(R.id.btn_weibo_redirect);
		btn_weibo_redirect.setOnClickListener(this);
		btn_weibo_comment=(Button)findViewById(R.id.btn_weibo_comment);
		btn_weibo_comment.setOnClickListener(this);
		btn_weibo_sub_redirect=(LinearLayout)findViewById(R.id.btn_weibo_sub_redirect);
		btn_weibo_sub_redirect.setOnClickListener(this);
		btn_weibo_sub_comment=(LinearLayout)findViewById(R.id.btn_weibo_sub_comment);
		btn_weibo_sub_comment.setOnClickListener(this);
		
		btn_weibo_forward=(LinearLayout)findViewById(R.id.btn_weibo_forward);
		btn_weibo_forward.setOnClickListener(this);
		btn_weibo_ll_comment=(LinearLayout)findViewById(R.id.btn_weibo_ll_comment);
		btn_weibo_ll_comment.setOnClickListener(this);
		btn_weibo_fav=(LinearLayout)findViewById(R.id.btn_weibo_fav);
		btn_weibo_fav.setOnClickListener(this);
		
		layout_repost=findViewById(R.id.layout_repost);
		try
		{
			// If parsing fails, the screen finishes with RESULT_CANCELED and initView never runs.
			detail=new JSONObject(detailStr);
			initView();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
		}
		
		// When another screen hosts this one, it is told that loading is done.
		if(parent!=null)
		{
			parent.onLoadedSubActivity(false);
		}
	}
	
	/**
	 * Can run more than once, after each refresh. A JSONException from any required key stops
	 * rendering at that point, so the views after it keep their previous content.
	 */
	private void initView()
	{	
		try
		{
			//渲染头部控件
			setModuleStyle();
			
			//隐藏上一个下一个按钮
			btnNext.setVisibility(View.GONE);
			btnPre.setVisibility(View.GONE);
			
			//基本内容
			JSONObject user=detail.getJSONObject("user");
			
			
			// Captured only while null; a later getDrawable would return the avatar that was
			// already loaded.
			if(defaultUserIconBitmapDrawable==null)
			{
				defaultUserIconBitmapDrawable=(BitmapDrawable)iv_weibo_usericon.getDrawable();
			}
			String picUrl=null;
			// The avatar key is optional, and a missing key or an empty string both fall back to
			// the placeholder.
			if(user.has("profile_image_url"))
				picUrl=user.getString("profile_image_url");
			
			if(picUrl!=null && picUrl.length()>0)
				new FetchWeiboImageTask(0,iv_weibo_usericon,defaultUserIconBitmapDrawable).execute(picUrl);
			else
				iv_weibo_usericon.setImageDrawable(defaultUserIconBitmapDrawable);		
			
			String screenName=user.getString("screen_name");
			tv_screen_name.setText(screenName);
			
			String content=detail.getString("text");
			// The text is parsed as HTML, so markup appears as styled spans.
			tv_item_text.setText(Html.fromHtml(content));
			
			// getString also accepts numeric values and returns them as text, which is why the
			// counts can go straight onto the buttons.
			String reposts_count=detail.getString("reposts_count");
			btn_weibo_redirect.setText(reposts_count);
			String comments_count=detail.getString("comments_count");
			btn_weibo_comment.setText(comments_count);
			
			//动态图片
			String smallpicStr = null;
			// bmiddle_pic is optional; without it the image view is hidden so it takes no space.
			if(detail.has("bmiddle_pic"))	smallpicStr=detail.getString("bmiddle_pic");
			if(defaultPicBitmapDrawable==null)
			{
				defaultPicBitmapDrawable=(BitmapDrawable)iv_smallpic.getDrawable();
			}
			if (smallpicStr!=null && smallpicStr.length()>0)
			{
				iv_smallpic.setVisibility(View.VISIBLE);
				new FetchWeiboImageTask(0,iv_smallpic,defaultPicBitmapDrawable).execute(smallpicStr);
			}
			else
			{
				iv_smallpic.setVisibility(View.GONE);
			}
			
			//时间来自
			String time = detail.getString("created_at");
			// created_at goes through the legacy Date(String) parser and is then formatted by
			// DateUtil.
			tv_weibo_time.setText(DateUtil.getDateStr(new Date(time)));
			String source = detail.getString("source");
			// fromHtml followed by toString drops any markup in source, so only its plain text
			// appears after the localized label and a full-width colon.
			tv_weibo_source.setText(Html.fromHtml(res.getString(R.string.come_from)+"："+source).toString());
			
			// Only reposts carry retweeted_status. Without it the whole repost block is hidden,
			// and its image uses the same placeholder as the main image.
			JSONObject retweeted_status = detail.has("retweeted_status")?detail.getJSONObject("retweeted_status"):null;
			if(retweeted_status!=null)
			{
				layout_repost.setVisibility(View.VISIBLE);
				tv_repost_text.setText(Html.fromHtml(retweeted_status.getString("text")));
				
				String repostPicUrl = null;
				if(retweeted_status.has("bmiddle_pic"))	repostPicUrl=retweeted_status.getString("bmiddle_pic");
				if(repostPicUrl !=null && repostPicUrl.length()>0)
				{
					iv_repost_smallpic.setVisibility(View.VISIBLE);
					new FetchWeiboImageTask(0,iv_repost_smallpic,defaultPicBitmapDrawable).execute(repostPicUrl);
				}	
				else
				{
					iv_repost_smallpic.setVisibility(View.GONE);
				}
				
				tv_repost_redirect_count.setText(retweeted_status.getString("reposts_count"));
				tv_repost_comment_count.setText(retweeted_status.getString("comments_count"));
			}
			else
			{
				layout_repost.setVisibility(View.GONE);
			}
			
			// A post that is already favourited shows the unfavourite icon and the cancel label,
			// so the button names the action a tap will perform.
			if(detail.getBoolean("favorited"))
			{	
				iv_weibo_fav.setImageResource(R.drawable.weibo_toolbar_unfav_icon);
				tv_weibo_fav.setText(res.getString(R.string.canel_collection));
			}
			else
			{
				iv_weibo_fav.setImageResource(R.drawable.weibo_toolbar_fav_icon);
				tv_weibo_fav.setText(res.getString(R.string.collection));
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A clickable span that opens its URL in WebTurnViewActivity, passed under the "url" extra.
	 */
	private class MyURLSpan extends ClickableSpan 
	{ 
		
		private String mUrl; 
		
		MyURLSpan(String url) 
		{ 
			mUrl=url; 
		}

		@Override 
		public void onClick(View widget) 
		{ 
			tv_screen_name.getText().toString();
			Intent intent = new Intent(WeiboDetailActivity.this, WebTurnViewActivity.class); 
			intent.putExtra("url",mUrl);
			startActivity(intent); 
		} 
	}
	@Override
	public void onClick(View v)
	{
		// The base class handles its own views first, and ids it does not know fall through the
		// switch below.
		super.onClick(v);

		Intent it=null;

		long id;
		switch(v.getId())
		{
			// This case has no body of its own and falls through to the redirect case, so both
			// buttons open the repost screen.
			case R.id.btn_weibo_forward: //转发
				

				
			case R.id.btn_weibo_redirect:
				if(isBindWeibo())
				{
					it=new Intent(this,WeiboShareActivity.class);
					try
					{
						 id=detail.getLong("id");
						 it.putExtra("weiboID", id);
						 // The request code matches proccType: 91 here, and 92 for the comment
						 // form below.
						 it.putExtra("proccType", 91);						
						 startActivityForResult(it,91);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.repost_failed), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					showDialog(DIALOG_BIND);
				}
				break;
				
			// Opens WeiboShareActivity as a comment form; btn_weibo_comment instead opens the
			// comment list through go2Comment.
			case R.id.btn_weibo_ll_comment://评论
			
				if(isBindWeibo())
				{
					it=new Intent(this,WeiboShareActivity.class);
					try
					{
						 id=detail.getLong("id");
						 it.putExtra("weiboID", id);
						 it.putExtra("proccType", 92);
						 startActivityForResult(it,92);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.comment_failed), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					showDialog(DIALOG_BIND);
				}
				break;
				
			case R.id.btn_weibo_fav://收藏
				if(isBindWeibo())
				{
					try
					{
						// Sends the opposite of the current flag: a favourited post sends false to
						// remove it, and any other post sends true to add it.
						new FavoriteTask().execute((detail.getBoolean("favorited")?false:true));
					}catch (JSONException e)
					{
						e.printStackTrace();
						Toast.makeText(this, res.getString(R.string.oper_failed), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					showDialog(DIALOG_BIND);
				}
				break;
		
			case R.id.iv_smallpic://大图
			{
					try {
						// A missing original_pic throws, the exception is caught, and no viewer
						// opens.
						String original_pic = detail.getString("original_pic");
						if (original_pic != null) {
							it = new Intent(this, MagazineImageActivity.class);
							it.putExtra("isWeibo", true);
							it.putExtra("imgUrl", original_pic);
							startActivity(it);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
				break;
			case R.id.iv_repost_smallpic://大图
			{
				try {
					// Opens the full image of the reposted post, not of the outer one.
					JSONObject retweeted_status = detail.has("retweeted_status") == true ? detail
							.getJSONObject("retweeted_status") : null;
					if (retweeted_status != null) {
						String original_pic = retweeted_status
								.getString("original_pic");
						if (original_pic != null) {
							it = new Intent(this, MagazineImageActivity.class);
							it.putExtra("isWeibo", true);
							it.putExtra("imgUrl", original_pic);
							startActivity(it);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;
				
			// Both sub buttons act on the id of the reposted post; when there is no repost, a tap
			// does nothing.
			case R.id.btn_weibo_sub_redirect://转发
			{
				if(isBindWeibo())
				{
					it=new Intent(this,WeiboShareActivity.class);
					try
					{
						JSONObject retweeted_status = detail.has("retweeted_status") == true ? detail
								.getJSONObject("retweeted_status") : null;
						if(retweeted_status!=null)
						{
							id= retweeted_status.getLong("id");
							it.putExtra("weiboID", id);
							it.putExtra("proccType", 91);	
							startActivityForResult(it,91);
						}
						
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						Toast.makeText(this, getString(R.string.repost_failed), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					showDialog(DIALOG_BIND);
				}
			}		
				break;
			case R.id.btn_weibo_sub_comment: //评论
			{
				if(isBindWeibo())
				{
					try
					{
						JSONObject retweeted_status = detail.has("retweeted_status") == true ? detail
								.getJSONObject("retweeted_status") : null;
						if(retweeted_status!=null)
						{
							id= retweeted_status.getLong("id");
							go2Comment(id);
						}
						
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					showDialog(DIALOG_BIND);
				}
			}		
				break;
			case R.id.btn_weibo_comment: //评论
				
				if(isBindWeibo())
				{
					try
					{
						go2Comment(detail.getLong("id"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					showDialog(DIALOG_BIND);
				}
				break;
		}
	}
	
	
	
	
	/**
	 * Any returned intent has its "toast" extra shown. RESULT_OK from any child, including bind
	 * and the comment list, reloads the post so its counts and flags are current.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(data!=null)
		{
		    Toast.makeText(this, data.getStringExtra("toast"), Toast.LENGTH_LONG).show();
		}
		if(resultCode==RESULT_OK)
		{
			refreshContent();
		}
	}

	/**
	 * A stored token counts as bound, and the token is not checked any further.
	 */
	private boolean isBindWeibo()
	{
		return ShareDataLocal.getInstance(this).getSinaWeiboToken()!=null;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_BIND:

				// With user info stored, the dialog offers to bind a Weibo account; otherwise it
				// offers to log in. A hosting parent, if there is one, supplies the context for
				// the dialog.
				return ShareDataLocal.getInstance(this)
						.getUserInfo() != null ? 
								new AlertDialog.Builder(getParent() == null ? this : getParent()).setTitle(res.getString(R.string.prompt))
				.setMessage(res.getString(R.string.unbind_weibo_bind_now))
				.setNegativeButton(res.getString(R.string.cancel), null)
				.setNeutralButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(WeiboDetailActivity.this,
								WeiboBindActivity.class);
						intent.putExtra("weiboType", 0);
						// This result also goes to onActivityResult, which reloads the post on
						// RESULT_OK.
						startActivityForResult(intent, 99);
					}
				}).create():new AlertDialog.Builder(getParent() == null ? this : getParent()).setTitle(res.getString(R.string.prompt))
						.setMessage(res.getString(R.string.not_login_is_login_now))
						.setNegativeButton(res.getString(R.string.cancel), null)
						.setNeutralButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Intent intent = new Intent(
												WeiboDetailActivity.this,
												UserLoginActivity.class);
										startActivity(intent);
									}
								}).create();
		}
		// Any other id produces no dialog.
		return null;
	}

	private void refreshContent()
	{
		// doInBackground ignores the argument.
		new LoadSingleDetail().execute("");
	}
	@Override
	protected void onDestroy()
	{
		// Dismissed before destroy so that the dialog window does not outlive the activity.
		pd.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Loads the current version of the post by its id. A null result, whether from no detail, a
	 * bad id or the API, leaves the screen unchanged.
	 */
	class LoadSingleDetail extends AsyncTask<String, String, JSONObject>
	{
		@Override
		protected void onPreExecute()
		{
			pd.show();
		}
		
		@Override
		protected void onPostExecute(JSONObject result)
		{
			// hide keeps the dialog so both tasks can show it again.
			pd.hide();	
			if(result!=null)
			{
				detail=result;
				initView();
			}
		}
		
		@Override
		protected JSONObject doInBackground(String... params)
		{
			if(detail!=null)
			{
				try
				{
					long id=detail.getLong("id");
					return weibo.show(String.valueOf(id));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			return null;
		}
	}
	
	
	@Override
	public void onBackPressed()
	{
		Intent data=new Intent();
		// Returns the current JSON, including refreshed data and favourite changes, so the calling
		// list can update its item.
		data.putExtra("item_data", detail.toString());
		setResult(RESULT_OK,data);
		super.onBackPressed();
	}
	
	//跳转至评论列表
	private void go2Comment(long id)
	{
		// The return from the comment list also passes through onActivityResult.
		Intent it=new Intent(this,WeiboCommentActivity.class);
		it.putExtra("weiboId", id);
		startActivityForResult(it,0);
	}
	
	@Override
	public String getTopBarTitle()
	{
		return res.getString(R.string.weibo_content);
	}
	
	/**
	 * The Boolean parameter chooses the action: true adds a favourite and false removes it.
	 */
	class FavoriteTask extends AsyncTask<Boolean, String, Boolean>
	{
		/**
		 * Set in doInBackground so that onPostExecute knows which action was sent.
		 */
		boolean create;
		
		@Override
		protected void onPreExecute()
		{
			pd.setMessage(res.getString(R.string.submit_collection));
			pd.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			pd.hide();
			// Puts back the message that a later refresh shows.
			pd.setMessage(res.getString(R.string.refreshing));
			if(result)
			{
					try {
						   // The local JSON is updated too, so the next tap toggles the other way
						   // and back navigation returns the new state.
						   detail.put("favorited",create);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(create)
				{	
					iv_weibo_fav.setImageResource(R.drawable.weibo_toolbar_unfav_icon);
					tv_weibo_fav.setText(res.getString(R.string.canel_collection));
				}	
				else
				{
					iv_weibo_fav.setImageResource(R.drawable.weibo_toolbar_fav_icon);
					tv_weibo_fav.setText(res.getString(R.string.collection));
				}
				
				Toast.makeText(WeiboDetailActivity.this, res.getString(R.string.oper_ok), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(WeiboDetailActivity.this, res.getString(R.string.oper_failed), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Boolean doInBackground(Boolean... params)
		{
			create=params[0];
			Boolean isSucc=false;
			try
			{
				String id=String.valueOf(detail.getLong("id"));
				// Success means the favorites call returned a non-null result.
				isSucc  
				 =	(weibo.favorites(id, create) !=null) ? true:false;				   
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				isSucc=null;
			}
			return isSucc;
		}
	}

}
