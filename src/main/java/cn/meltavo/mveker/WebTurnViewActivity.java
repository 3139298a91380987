/*
 * Shows a web page in a WebView under a top bar with back, stop and refresh buttons and a progress
 * readout. The url extra is either loaded by init directly or, when it equals "recreation_module",
 * replaced by a url fetched from the server before init runs. init creates a Handler that redraws
 * the bar: message 0 means loading started, and message 1 carries progress in arg1, where 100
 * means done. The WebView clients and the refresh, back and stop buttons all post these messages,
 * so the bar state lives in the handler and in isLoading. Under a SlidingMenuMainActivity parent,
 * back and stop stay hidden.
 */
package cn.meltavo.mveker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.remote.ParamMap;

public class WebTurnViewActivity extends BaseActivity{
	
	protected WebView webView;
	protected Button goBack, btnStop, btnRefresh;
	private ProgressBar pbRefresh;
	protected TextView title;
	/**
	 * Start page url; onBackPressed compares the current page against it and leaves instead of
	 * going back once they match.
	 */
	protected String url;
	/**
	 * Url seen at the previous back press; together with sameBackCount it detects repeated presses
	 * on a page that did not change.
	 */
	protected String lastBackUrl;
	private boolean isLoading = false;
	private boolean isFirstLoadOk = false;
	private Module block;
	/**
	 * Becomes 1 when back is pressed again on the same url, which makes onBackPressed leave; it
	 * resets to 0 when the url differs.
	 */
	private int sameBackCount = 0;
	
	/**
	 * Created in init, so it stays null until init runs; onBackPressed checks for null before
	 * posting to it.
	 */
	protected Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflates with the parent as context when the screen is hosted in a group, otherwise with
		// this activity.
		View viewToLoad = LayoutInflater.from(getParent() == null ? this : getParent()).inflate(R.layout.web_turn_view, null);
        setContentView(viewToLoad);
		url = (String)this.getIntent().getExtras().get("url");
		
		setModuleStyle(false);
		 btnNext.setVisibility(View.GONE);
		 btnPre.setVisibility(View.GONE);
		 if(topbarTurnpage !=null){
			 topbarTurnpage.setVisibility(View.GONE);
		 }
		 if(topbarWeb != null){
			 topbarWeb.setVisibility(View.VISIBLE);
		 }     
		    	 
		    	 webView = (WebView)findViewById(R.id.web_view);
		    	 goBack = (Button)topbarWeb.findViewById(R.id.btn_web_return);
		    	 btnStop = (Button)topbarWeb.findViewById(R.id.btn_stop);
		    	 btnRefresh = (Button)topbarWeb.findViewById(R.id.btn_refresh);
		    	 pbRefresh = (ProgressBar)topbarWeb.findViewById(R.id.pb_refresh);
		    	 title = (TextView)topbarWeb.findViewById(R.id.web_view_title);
		    	 goBack.setVisibility(View.VISIBLE);
		    	 pbRefresh.setVisibility(View.GONE);
		    	btnRefresh.setOnClickListener(this);
		    	goBack.setOnClickListener(this);
		    	btnStop.setOnClickListener(this);
		    	btnRefresh.setVisibility(View.GONE);
		    	// The "recreation_module" marker delays init until the server returns the real
		    	// url.
		    	if(url.equals("recreation_module")){
		    		loadRealTimeInformation();
		    	}else{
		    		init();
		    	}
		    	
	    	if(parent != null){
				 parent.onLoadedSubActivity(false);
			 }
	    	// Under the sliding menu host, back and stop are hidden from the start.
	    	if(parent != null && parent instanceof SlidingMenuMainActivity){
	    		 goBack.setVisibility(View.GONE);
	 	    	btnStop.setVisibility(View.GONE);
			 }
	}
	
	/**
	 * Asks "getEntNewsExpand" for the enterprise page url, keyed by the stored app info id. On
	 * status 0 with a non-null url it replaces url and calls init; any other status, a null url,
	 * or an error leaves the page unloaded and shows no message.
	 */
	private void loadRealTimeInformation(){
		ParamMap params = new ParamMap();
		params.put("entid", ShareDataLocal.getInstance(this).getAppInfoId());
		CommAsyncTask cat = new CommAsyncTask(this, "getEntNewsExpand", new CommAsyncTask.TaskFinishedListener() {
			
			@Override
			public void onFinished(ParamMap param) {
				int status = param.getInt("status");
				if(status == 0){
					url = param.getString("url");
					if(url != null){
						init();
					}
				}
			}
			
			@Override
			public void onError(String err) {
			}
		});
		cat.execute(params);
	}
	
	
	protected void init() {
		webView.getSettings().setAllowFileAccess(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setPluginsEnabled(true);
        // The plugin state is set only on SDK 8 and later, where this setting exists.
        if (App.SDK_INT >= 8) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON); // android
                                                                                // 2.2
        }
        webView.requestFocusFromTouch();
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.setHorizontalScrollbarOverlay(true);
        // Pages are always fetched from the network, never from the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        if(parent != null && parent instanceof SlidingMenuMainActivity){
   		 goBack.setVisibility(View.GONE);
 	    	btnStop.setVisibility(View.GONE);
		 }else{
			 goBack.setVisibility(View.VISIBLE);
		    	btnStop.setVisibility(View.GONE);
		}
        
    	handler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			// Messages that arrive while the current thread is interrupted are skipped.
    			if(!Thread.currentThread().isInterrupted()){
	    			switch(msg.what){
					case 0:{//loading started
						btnRefresh.setVisibility(View.INVISIBLE);
						if(parent != null && parent instanceof SlidingMenuMainActivity){
			    			goBack.setVisibility(View.GONE);
				    	    btnStop.setVisibility(View.GONE);
				    	}else{
				    		btnStop.setVisibility(View.VISIBLE);
				    		goBack.setVisibility(View.GONE);
				    	}
						title.setText(res.getString(R.string.loading));
						pbRefresh.setVisibility(View.VISIBLE);
						isLoading = true;
					}break;
					case 1:{//loading progress
						int progress = msg.arg1;
						// Only progress 100 brings back the idle bar: the page title, a visible
						// refresh button and a hidden spinner. For example, arg1 of 40 shows the
						// loading text followed by 40%.
						if(progress == 100){
							isLoading = false;
							title.setText(webView.getTitle());
							if(parent != null && parent instanceof SlidingMenuMainActivity){
				    			goBack.setVisibility(View.GONE);
					    	    btnStop.setVisibility(View.GONE);
					    	}else{
					    		btnStop.setVisibility(View.GONE);
					    		goBack.setVisibility(View.VISIBLE);
					    	}
					    	btnRefresh.setVisibility(View.VISIBLE);
					    	pbRefresh.setVisibility(View.GONE);
						}else{
							title.setText(res.getString(R.string.loading) + progress + "%");
							if(parent != null && parent instanceof SlidingMenuMainActivity){
				    			goBack.setVisibility(View.GONE);
					    	    btnStop.setVisibility(View.GONE);
					    	}else{
					    		btnStop.setVisibility(View.VISIBLE);
					    		goBack.setVisibility(View.GONE);
					    	}
						}
					}break;

					}
    			}
				super.handleMessage(msg);
    		
    		}
    		
    	};
    	// Each link is loaded in this same WebView instead of being handed to another app; message
    	// 0 is posted first so the bar shows loading.
    	webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String mUrl) {
            	handler.sendEmptyMessage(0);
                view.loadUrl(mUrl);

                return true;
            }
        });
      
        
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            	// Forwards progress as message 1 with the percentage in arg1.
            	Message msg = handler.obtainMessage(1, newProgress, 0);
            	msg.sendToTarget();
            	  
                super.onProgressChanged(view, newProgress);
            }
        });
        // Posting 0 first puts the bar into its loading state; with no url, the else branch then
        // sets the idle bar and shows a failure toast.
        handler.sendEmptyMessage(0);
        if(url != null){
        	webView.loadUrl(url);
        }else{
       	 title.setText(res.getString(R.string.load_url_address_failed));
       	 if(parent != null && parent instanceof SlidingMenuMainActivity){
 			goBack.setVisibility(View.GONE);
	    	    btnStop.setVisibility(View.GONE);
	    	}else{
	    		btnStop.setVisibility(View.GONE);
	    		goBack.setVisibility(View.VISIBLE);
	    	}
	    	btnRefresh.setVisibility(View.VISIBLE);
	    	pbRefresh.setVisibility(View.GONE);
       	 Toast.makeText(this, res.getString(R.string.get_url_address_failed), Toast.LENGTH_SHORT).show();
        }
        if(parent != null){
			 parent.onLoadedSubActivity(false);
		 }
        webView.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.btn_left_menu:
		case R.id.btn_left_web_menu:{
			if(parent != null && parent instanceof SlidingMenuMainActivity){
				SlidingMenuMainActivity menuAct = (SlidingMenuMainActivity)parent;
				if(SlidingMenuMainActivity.isMenuOpen){
					menuAct.hideMenu();
				}else{
					menuAct.showMenu();
				}
			}
		}
		break;
		
		// Shows the loading state, then reloads the current page.
		case R.id.btn_refresh:{//refresh
			if(parent != null && parent instanceof SlidingMenuMainActivity){
    			goBack.setVisibility(View.GONE);
	    	    btnStop.setVisibility(View.GONE);
	    	}else{
	    		goBack.setVisibility(View.GONE);
	    	    btnStop.setVisibility(View.VISIBLE);
	    	}
			handler.sendEmptyMessage(0);
			webView.getUrl();
			webView.reload();
		}break;
		
		// Back steps through the WebView history when it can; otherwise it leaves through the
		// parent or finishes the activity.
		case R.id.btn_web_return:{//web back
			if(webView == null){
				if(parent != null){
					parent.onBackPressed();
				} else {
					finish();
				}
			}else if(webView.canGoBack()){
				handler.sendEmptyMessage(0);
				webView.goBack();
			}else{
				if(parent != null){
					parent.onBackPressed();
				}else {
					finish();
				}
			}
		}break;
		
		case R.id.btn_stop:{
			//stop
			if(webView == null){
				if(parent != null && parent instanceof SlidingMenuMainActivity){
	    			goBack.setVisibility(View.GONE);
		    	    btnStop.setVisibility(View.GONE);
		    	}else{
		    		goBack.setVisibility(View.GONE);
		    	    btnStop.setVisibility(View.VISIBLE);
		    	}
			}else{
				// After stopping, a progress message of 100 runs the same finished-state update as
				// a completed load.
				webView.stopLoading();
				if(parent != null && parent instanceof SlidingMenuMainActivity){
	    			goBack.setVisibility(View.GONE);
		    	    btnStop.setVisibility(View.GONE);
		    	}else{
		    		goBack.setVisibility(View.VISIBLE);
		    	    btnStop.setVisibility(View.GONE);
		    	}
				Message msg = handler.obtainMessage(1, 100, 0);
				msg.sendToTarget();
			}
		}break;
		}
	}
	
	/**
	 * Goes back in history only when this is the first press on this page, both urls are known,
	 * the trimmed current url differs from the start url, and history allows it; otherwise the
	 * screen leaves. For example, if the page is still B on a second press, lastBackUrl equals B,
	 * sameBackCount becomes 1, and the screen exits instead of trying goBack again.
	 */
	@Override
	public void onBackPressed() {
		if(webView != null){
			String webUrl = webView.getUrl();
			if(lastBackUrl != null){
				if(lastBackUrl.equals(webUrl)){
					sameBackCount++;
				}else{
					sameBackCount = 0;
				}
			}
			lastBackUrl = webUrl;
			if (sameBackCount < 1 && webUrl != null && url != null && !webUrl.trim().equals(url.trim()) && webView.canGoBack()) {
				if(handler != null)
					handler.sendEmptyMessage(0);
                webView.goBack();
            } else {
            	if(parent == null){
            		finish();
            	}else{
            		parent.onBackPressed();
            	}
            }
		}else{
			if(parent == null){
        		finish();
        	}else{
        		parent.onBackPressed();
        	}
		}
	}
	

	/**
	 * Returns null; the web bar's own title view, updated by the handler, shows the page title
	 * instead.
	 */
	@Override
	public String getTopBarTitle() {
		return null;
	}

	/**
	 * Hides the web bar controls and ends with the turn-page bar visible again for the shared top
	 * bar. When hosted in SlidingMenuMainActivity, it also unlocks the sliding menu view before
	 * the base teardown runs.
	 */
	@Override
	protected void onDestroy() {
		if(goBack != null){
			 goBack.setVisibility(View.GONE);
		}
				    	
		    	if(btnStop != null){
		    		
		    		btnStop.setVisibility(View.GONE);
		    	}
    	    if(pbRefresh != null){
    	    	pbRefresh.setVisibility(View.GONE);
    	    }
    	   if(btnRefresh != null){
    		   btnRefresh.setVisibility(View.GONE);
    	   }
    	   
    	   if(topbarTurnpage !=null){
   			 topbarTurnpage.setVisibility(View.GONE);
   		 }
   		 if(topbarWeb != null){
   			 topbarWeb.setVisibility(View.VISIBLE);
   		 }     
		if(topbarTurnpage != null){
			topbarTurnpage.setVisibility(View.VISIBLE);
		}
		if(parent != null && parent instanceof SlidingMenuMainActivity){
			SlidingMenuMainActivity act = (SlidingMenuMainActivity)parent;
			act.slidingMenuView.unlock();
		}
		super.onDestroy();
	}

	
}
