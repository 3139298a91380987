/*
 * Runs the web-view login that binds a user's weibo account and reports the outcome to the calling
 * activity. onCreate reads the "weiboType" extra, creates the matching client, registers the
 * listener and starts authorization in the web view. The listener callbacks end the screen: cancel
 * and error return RESULT_CANCELED, and success returns RESULT_OK with the type and a message.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommWeibo;
import cn.meltavo.mveker.comp.SinaWeibo;
import cn.meltavo.mveker.comp.TencentWeibo;

public class WeiboBindActivity extends BaseActivity {
	private WebView wvLogin = null;
	/**
	 * Only 0 selects SinaWeibo, and any other value selects TencentWeibo.
	 */
	private int weiboType;// 0:sina weibo ;1: tencent weibo
	public static final int REQUESTCODE = 99;
	private CommWeibo commWeibo;
	private WeiboBindLst weiboBindLst = new WeiboBindLst();
	private static final String tag = "WeiboBindActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weibo_bind);
		wvLogin = (WebView) findViewById(R.id.wv_login);
		setModuleStyle();

		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);

		TextView bindTitle = (TextView) findViewById(R.id.magazine_top_title);

		Intent it = getIntent();
		if (it != null) {
			// A missing extra or a null intent leaves the value at 0, so Sina is used.
			weiboType = it.getIntExtra("weiboType", 0);
		}

		if (weiboType == 0) {// sina weibo
			bindTitle.setText(res.getString(R.string.bind_weibo));
			commWeibo = new SinaWeibo(this);
		} else {
			bindTitle.setText(res.getString(R.string.bind_weibo));
			commWeibo = new TencentWeibo(this);

		}

		// The listener is registered before authWeibo so that callbacks fired during authorization
		// reach it.
		commWeibo.setWeiboListener(weiboBindLst);
		authWeibo();

		if (parent != null) {
			parent.onLoadedSubActivity(false);
		}
	}

	/**
	 * 认证weibo
	 */
	private void authWeibo() {
		wvLogin.setVisibility(View.VISIBLE);
		// Old page content and focus are cleared before the client loads its login flow into the
		// view.
		wvLogin.clearView();
		wvLogin.clearFocus();
		commWeibo.authorize(wvLogin);
	}

	@Override
	public void onBackPressed() {

		// Back press reports the same result as onAuthCancel.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public String getTopBarTitle() {
		return res.getString(R.string.bind_weibo);
	}

	class WeiboBindLst implements CommWeibo.WeiboListener {
		@Override
		public void onAuthCancel() {
			Log.d(tag, "onAuthCancel=========>>>");
			WeiboBindActivity.this.setResult(Activity.RESULT_CANCELED);
			WeiboBindActivity.this.finish();

		}

		@Override
		public void onAuthError(String msg) {
			Log.d(tag, "onAuthError=========>>>" + msg);
			// The user sees only a generic failure toast, and msg goes to the log.
			Toast.makeText(WeiboBindActivity.this, res.getString(R.string.oper_failed), Toast.LENGTH_LONG).show();
			WeiboBindActivity.this.setResult(Activity.RESULT_CANCELED);
			WeiboBindActivity.this.finish();
		}

		@Override
		public void onAuthFinished() {
			Log.d(tag, "onAuthFinished=========>>>");
			Intent data = new Intent();
			// The caller gets the type back so it can tell which service was bound.
			data.putExtra("weiboType", weiboType);
			// WeiboDetailActivity shows the "toast" extra of every result it gets.
			data.putExtra("toast", res.getString(R.string.bind_weibo_ok));
			WeiboBindActivity.this.setResult(Activity.RESULT_OK, data);
			WeiboBindActivity.this.finish();
		}

		@Override
		public void onRequestError(String msg) {
			// Request errors are only logged, and the activity stays open with its result
			// unchanged.
			Log.d(tag, "onRequestError=========>>>" + msg);
		}

	}

}
