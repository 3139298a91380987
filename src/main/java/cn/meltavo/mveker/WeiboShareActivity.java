/*
 * Lets the user write a post, optionally with a picture, and sends it as a new share, a repost or
 * a comment through a CommWeibo client picked from the intent's weiboType extra. onCreate reads
 * the extras, builds the client, and wires up the 140-character counter and the picture preview.
 * getTopBarTitle stores proccType and, for repost or comment, the target post id in fields. The
 * send button starts ShareTask only when the text is short enough and the session is valid. The
 * task runs the matching client call off the main thread, then finishes the activity with a result
 * intent carrying a "toast" message.
 */
package cn.meltavo.mveker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommWeibo;
import cn.meltavo.mveker.comp.SinaWeibo;
import cn.meltavo.mveker.comp.TencentWeibo;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 分享界面
 *
 */
public class WeiboShareActivity extends BaseActivity {


	// 微薄最大长度
	public final static int WEIBO_MAX_LENGTH = 140;
	/**
	 * Values of the proccType extra; they choose which client call ShareTask makes, the title and
	 * the result message. When the extra is absent, SHARE_REQUEST is used.
	 */
	public static final int SHARE_REQUEST = 90;
	public static final int REDIRECT_REQUEST = 91;
	public static final int COMMENT_REQUEST = 92;
	/**
	 * Intent extra keys read by this activity; the picture extra is treated as a file path, since
	 * it is opened with File and BitmapFactory.decodeFile.
	 */
	public static final String EXTRA_PIC_URI = "com.weibo.android.pic.uri";

	public static final String EXTRA_WEIBO_CONTENT = "com.weibo.android.content";
	
	public static final String EXTRA_WEIBO_TYPE = "weiboType";
	

	public static final String EXTRA_PROCC_TYPE = "proccType";

	public static final String EXTRA_WEIBOID_KEY = "weiboID";

	private EditText mEdit;

	/**
	 * An empty value, or null from a missing extra, means no picture; the value is passed
	 * unchanged to share2Weibo.
	 */
	private String mPicPath = "";
	
	private String mContent = "";

	private View mSend;


	private TextView mTextNum;

	private FrameLayout mPiclayout;
	
	/**
	 * 0 selects SinaWeibo, any other value TencentWeibo.
	 */
	private int weiboType = 0;

	private ProgressDialog pd;

	private CommWeibo commWeibo;

	/**
	 * Assigned only in getTopBarTitle; ShareTask reads it to choose the request, so that method
	 * must have run before anything is sent.
	 */
	private int proccType;

	/**
	 * Id of the post to repost or comment on; it stays -1 for plain shares.
	 */
	private long weiboid = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_share);
		Intent it = getIntent();
		if (it != null) {
			// A missing string extra yields null, so mPicPath and mContent may be null after this
			// block.
			weiboType = it.getIntExtra(EXTRA_WEIBO_TYPE,0);
			mPicPath = it.getStringExtra(EXTRA_PIC_URI);
			mContent = it.getStringExtra(EXTRA_WEIBO_CONTENT);
		}
	

		if(weiboType == 0){
			commWeibo = new SinaWeibo(this);
		}else{
			commWeibo = new TencentWeibo(this);
		}
		
		commWeibo.setWeiboListener(weiboLs);
		
		// A single dialog reused by ShareTask: shown in onPreExecute, dismissed in onPostExecute
		// or onCancelled.
		pd = new ProgressDialog(this);
		pd.setMessage(res.getString(R.string.submiting_please_wait));

		setModuleStyle();

		// The btn_list view is reused as the send button and restyled here.
		mSend = findViewById(R.id.btn_list);
		mSend.setBackgroundResource(R.drawable.btn_weibosend_selector);
		mSend.setOnClickListener(this);
		LinearLayout total = (LinearLayout) findViewById(R.id.ll_text_limit_unit);
		total.setOnClickListener(this);
		mTextNum = (TextView) findViewById(R.id.tv_text_limit);
		ImageView picture = (ImageView) findViewById(R.id.ivDelPic);
		picture.setOnClickListener(this);
		mEdit = (EditText) findViewById(R.id.etEdit);
		mEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the whole field rather than the callback arguments. Within the limit, the
				// counter shows the characters left; over it, it shows the excess in red, e.g. 150
				// characters shows 10 in red.
				String mText = mEdit.getText().toString();
				int len = mText.length();
				if (len <= WEIBO_MAX_LENGTH) {
					len = WEIBO_MAX_LENGTH - len;
					mTextNum.setTextColor(getResources().getColor(R.color.gray));
					// Send is re-enabled here but never disabled; the length limit is checked
					// again in onClick.
					if (!mSend.isEnabled()) {
						mSend.setEnabled(true);
					}
				} else {
					len = len - WEIBO_MAX_LENGTH;
					mTextNum.setTextColor(Color.RED);
				}
				mTextNum.setText(String.valueOf(len));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Set after the watcher is attached so the counter already reflects the prefilled text.
		mEdit.setText(mContent);
		mPiclayout = (FrameLayout) findViewById(R.id.flPic);
		// The preview is shown only when a path is given and that file exists.
		if (TextUtils.isEmpty(mPicPath)) {
			mPiclayout.setVisibility(View.GONE);
		} else {
			mPiclayout.setVisibility(View.VISIBLE);
			File file = new File(mPicPath);
			if (file.exists()) {
				Bitmap pic = BitmapFactory.decodeFile(mPicPath);
				ImageView image = (ImageView) findViewById(R.id.ivImage);
				image.setImageBitmap(pic);
			} else {
				mPiclayout.setVisibility(View.GONE);
			}
		}
		// This screen uses its own send button instead of the inherited next/previous buttons.
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		mSend.setVisibility(View.VISIBLE);
		if (parent != null) {
			parent.onLoadedSubActivity(false);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int viewId = v.getId();
		if (viewId == R.id.btn_return) {
			// 返回
			setResult(RESULT_CANCELED);
			finish();
		} else if (viewId == R.id.btn_list) {
			// 发送
			try {
				// Rejects 140 characters or more, counted as Java chars. The English message is
				// used only when the locale language is English; otherwise the Chinese one is
				// shown.
				if (mEdit.getText().toString().length() >= WEIBO_MAX_LENGTH) {
					Resources res = getResources();
					Configuration conf = res.getConfiguration();
					if(conf.locale != null && Locale.ENGLISH.getLanguage().equals(conf.locale.getLanguage())){
						Toast.makeText(this, "The content length are 140 char at most.",
								Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this, "内容超过140个字限制！",
								Toast.LENGTH_SHORT).show();
					}
					
				} else {
					
					
					// Without a valid session nothing is sent and the user is asked to log in; the
					// task's string argument is unused.
					if(commWeibo.isSessionValid()){
						new ShareTask().execute("");
					} else {
						Toast.makeText(this, getString(R.string.please_login),
								Toast.LENGTH_LONG).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (viewId == R.id.ll_text_limit_unit) {
			// Asks before clearing all text; the dialog uses the parent activity as its context
			// when this one is embedded, otherwise this activity.
			Dialog dialog = new AlertDialog.Builder(getParent() == null ? this
					: getParent()
					).setTitle(R.string.attention)
					.setMessage(R.string.delete_all)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mEdit.setText("");

								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
			dialog.show();
		} else if(viewId == R.id.ivDelPic){
			Dialog dialog = new AlertDialog.Builder(getParent() == null ? this
					: getParent()
					).setTitle(R.string.attention)
					.setMessage(R.string.del_pic)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Hides the preview and clears mPicPath so no picture is
									// passed to share2Weibo.
									mPiclayout.setVisibility(View.GONE);
									mPicPath = "";

								}
							}).setNegativeButton(R.string.cancel, null)
					.create();
			dialog.show();
		}
	}

	@Override
	public String getTopBarTitle() {
		Intent it = getIntent();
		// Reads the request type, and the post id for repost or comment, into fields as a side
		// effect of supplying the title; an unknown type gives an empty title.
		proccType = it.getIntExtra(EXTRA_PROCC_TYPE, SHARE_REQUEST);
		String title = "";
		switch (proccType) {
			case SHARE_REQUEST:
				title = res.getString(R.string.weibo_share);
				break;
			case REDIRECT_REQUEST:
				weiboid = it.getLongExtra(EXTRA_WEIBOID_KEY, -1);
				title = res.getString(R.string.weibo_forward);
				break;
			case COMMENT_REQUEST:
				weiboid = it.getLongExtra(EXTRA_WEIBOID_KEY, -1);
				title = res.getString(R.string.weibo_comment);
				break;
			default:
				break;
		}
		return title;
	}
	

	private class ShareTask extends AsyncTask<String, String, Boolean> {
		
		/**
		 * Cancellation dismisses the dialog but leaves the activity open with no result set.
		 */
		@Override
		protected void onCancelled() {
			pd.dismiss();
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			pd.dismiss();
			
			Intent data = new Intent();
		
			int toastid = 0;
			// Maps type and outcome to a message id. The message goes back in the "toast" extra,
			// and the result code is RESULT_OK only on success.
			switch (proccType) {
				case SHARE_REQUEST:
					if(result == true){
						toastid = R.string.send_sucess;
					} else {
						toastid = R.string.send_failed;
					}
				break;
				case REDIRECT_REQUEST:
					if(result == true){
						//转发成功
						toastid = R.string.repost_sucess;
					} else {
						//转发失败
						toastid = R.string.repost_failed;
					}
				break;
				case COMMENT_REQUEST:
					if(result == true){
						//评论成功
						toastid = R.string.comment_sucess;
					} else {
						//评论失败
						toastid = R.string.comment_failed;
					}
				break;
			}
			String toast = getString(toastid);
			data.putExtra("toast", toast);
			setResult(result==true?RESULT_OK:RESULT_CANCELED, data);
			finish();
		}

		@Override
		protected void onPreExecute() {

			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			// Takes the current text at send time, replacing the content that came in the intent.
			mContent = mEdit.getText().toString();
			switch (proccType) {
				case SHARE_REQUEST:
					result = commWeibo.share2Weibo(mContent, mPicPath);

					break;
				case REDIRECT_REQUEST:
					JSONObject repostJson = commWeibo.repost(
									String.valueOf(weiboid),
									mContent,0);
					// Repost and comment count as successful whenever the client returns any JSON
					// object, whatever it contains.
					result = (repostJson == null ? false : true);
					break;
				case COMMENT_REQUEST:
					JSONObject commentJson = commWeibo.comment(
									String.valueOf(weiboid),
									mContent,0);
					result = (commentJson == null ? false : true);
					break;
			}
			return result;

		}

	}

	/**
	 * Only request errors are acted on, by logging; the three auth callbacks do nothing.
	 */
	private CommWeibo.WeiboListener weiboLs = new CommWeibo.WeiboListener() {
		@Override
		public void onAuthError(String msg) {
		}
		@Override
		public void onAuthCancel() {
		}
		@Override
		public void onAuthFinished() {
		}
		@Override
		public void onRequestError(String msg) {
			Log.d("WeiboShareActivity", msg);
		}
	};

	
}
