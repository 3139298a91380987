/*
 * Tells the owning page that loading is done: on every onPageFinished it sends message what 1 with
 * arg1 100 to the page's Handler, before the superclass call.
 */
package cn.meltavo.mveker.diymodule;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 自定义模块网页的 WebViewClient：网页加载完成时向页面的 handler 报告进度 100（消息 1），
 * 页面据此收起进度条、显示刷新按钮。
 */
public class DiyWebViewClient extends WebViewClient {

	private Handler handler;

	public DiyWebViewClient(Handler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		handler.obtainMessage(1, 100, 0).sendToTarget();
		super.onPageFinished(view, url);
	}
}
