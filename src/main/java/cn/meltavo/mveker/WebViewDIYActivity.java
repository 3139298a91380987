/*
 * Shows one module's web page in a WebView, with its own back, stop and refresh controls in the
 * web top bar. onCreate reads the Module from the intent and sets up the bar, then calls
 * loadDiyUrl. loadDiyUrl starts the page from a cached address if one exists, then always asks the
 * server ("getModuleResUrl") and stores the answer for next time. init sets up the WebView and a
 * Handler; the web clients and the buttons post message 0 (load started) and message 1 (progress,
 * 100 = done) to it, and it switches the buttons. Image picks and file-chooser results come back
 * through onActivityResult and reach the page through diyJs or mUploadMessage.
 */
package cn.meltavo.mveker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.ImagePickHelper;
import cn.meltavo.mveker.diymodule.DiyJavaScriptInterface;
import cn.meltavo.mveker.diymodule.DiyWebChromeClient;
import cn.meltavo.mveker.diymodule.DiyWebViewClient;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.wall.cache.CacheService;
import cn.meltavo.wall.remote.ParamMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewDIYActivity extends BaseActivity {

	// 标题
	protected TextView title = null;
	// 空白提示文字
	protected TextView emptyNote = null;

	// WebView
	protected WebView webView = null;

	/**
	 * Created in init, so it stays null until an address has started the page. Message 0 shows the
	 * loading state; message 1 carries progress in arg1, and 100 means finished.
	 */
	protected Handler handler = null;

	// 网页返回上一级、停止刷新、刷新，刷新中的进度条
	protected Button goBack, btnStop, btnRefresh;
	// 网页刷新中的进度条
	private ProgressBar pbRefresh, loadingBar;

	// 判断网页是否在加载中，按照网页加载顺序，是否第一次加载，第一次加载获取跳转的真实URL
	private boolean isLoading = false, isFirstLoad = true;

	// 从子登陆页面返回计数
	private int sameBackCount = 0;
	// 网页地址，上次返回时的网页地址
	protected String url, lastBackUrl;
	
	/**
	 * Read from the intent extra "tabModule". Its name becomes the title, and its id keys both the
	 * cache entry and the address request.
	 */
	private Module module;
	
	private DiyWebChromeClient myDiyWebChromeClient;
	
	/**
	 * Null until init runs; the pick listener uploads through it, so a pick must come after init.
	 */
	private DiyJavaScriptInterface diyJs;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When hosted inside a parent activity, the layout is inflated with the parent as context.
		View viewToLoad = LayoutInflater.from(
				getParent() == null ? this : getParent()).inflate(
				R.layout.web_diy_view, null);
		this.setContentView(viewToLoad);

		module = (Module) getIntent().getExtras().get("tabModule");

		setModuleStyle(false);

		// Paging controls are hidden; the web bar with back, stop and refresh replaces them for
		// this screen.
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		
		if (topbarTurnpage != null) {
			topbarTurnpage.setVisibility(View.GONE);
		}
		if (topbarWeb != null) {
			topbarWeb.setVisibility(View.VISIBLE);
		}

		emptyNote = (TextView) findViewById(R.id.content_empty_text);
		emptyNote.setVisibility(View.GONE);
		
		goBack = (Button) topbarWeb.findViewById(R.id.btn_web_return);
		goBack.setVisibility(View.VISIBLE);
		
		btnStop = (Button) topbarWeb.findViewById(R.id.btn_stop);
		btnRefresh = (Button) topbarWeb.findViewById(R.id.btn_refresh);
		// Starts in the loading look, with refresh hidden and the spinner shown, until a load
		// finishes or fails.
		btnRefresh.setVisibility(View.GONE);
		pbRefresh = (ProgressBar) topbarWeb.findViewById(R.id.pb_refresh);
		pbRefresh.setVisibility(View.VISIBLE);
		
		loadingBar = (ProgressBar) findViewById(R.id.diy_loading_progressbar);
		
		btnRefresh.setOnClickListener(this);
		goBack.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		
		title = (TextView) topbarWeb.findViewById(R.id.web_view_title);
		if (module != null) {
			title.setText(module.name);
		}
		
		loadDiyUrl();

		if (parent != null) {
			parent.onLoadedSubActivity(false);
		}
		// Inside the sliding menu host there is never a back or stop button; the same check comes
		// back wherever these buttons change.
		if (parent != null && parent instanceof SlidingMenuMainActivity) {
			goBack.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载URL
	 */
	private String cacheKey;
	/**
	 * True once a cached address has started the page. Then the server answer only refreshes the
	 * cache, and a network error shows no failure view.
	 */
	private boolean isHaveChache = false;
	/**
	 * Example key: app id 42 and module id 7 give "datakey_42—7_diy_url". A null module gives
	 * "datakey_42—0", with no suffix.
	 */
	private void loadDiyUrl() {
		isHaveChache = false;
		cacheKey = "datakey_" + ShareDataLocal.getInstance(this).getAppInfoId()
				+ "—" + (module == null ? "0" : module.id + "_diy_url");
		byte[] data = null;
		// The entry is keyed by the long that Crc64Long makes from cacheKey. Its bytes are a
		// marshalled Parcel holding one string, the same layout onFinished writes.
		data = CacheService.sDataCache.get(
				CommImageFetcher.Crc64Long(cacheKey), 0);
		if (data != null) {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end, so it is reset to 0 before reading the
			// string.
			parcel.setDataPosition(0);
			this.url = parcel.readString();
			parcel.recycle();
		}
		// A cached address loads the page at once, before the server replies.
		if (this.url != null) {
			this.init();
			this.isHaveChache = true;
		}

		ParamMap pm = new ParamMap();
		pm.put("entid", ShareDataLocal.getInstance(this).getAppInfoId());
		pm.put("moduleid", this.module.id);

		new CommAsyncTask(this, "getModuleResUrl",
				new CommAsyncTask.TaskFinishedListener() {

					@Override
					public void onFinished(ParamMap param) {
						// Any result other than 0 shows the failure view, even when a cached page
						// is already showing.
						int res = param.getInt("result");
						if (res == 0) {
							url = param.getString("url");
							// This sets the activity's url field. init runs only if no cached
							// address started the page; otherwise the new address is just stored
							// and used on a later launch.
							if (WebViewDIYActivity.this.url != null
									&& !WebViewDIYActivity.this.isHaveChache) {
								WebViewDIYActivity.this.init();
							}
							// The old entry is deleted and flushed before the new one is written
							// and flushed again. An empty or null address leaves the old entry in
							// place.
							if (url != null
									&& url.length() != 0
									&& CommImageFetcher.Crc64Long(cacheKey) != 0
									&& CacheService.sDataCache != null) {
								CacheService.sDataCache
										.delete(CommImageFetcher
												.Crc64Long(cacheKey));
								CacheService.sDataCache.flush();
								Parcel parcel = Parcel.obtain();
								parcel.writeString(url);
								final byte[] bytes = parcel.marshall();
								if (bytes != null && bytes.length > 0) {
									CacheService.sDataCache.put(
											CommImageFetcher
													.Crc64Long(cacheKey), bytes,
											0);
									CacheService.sDataCache.flush();
								}
								parcel.recycle();
							}
						} else {
							showLoadFailed();
						}
					}

					@Override
					public void onError(String msg) {
						// With a cached page already loading, a network error changes nothing on
						// screen.
						if (!WebViewDIYActivity.this.isHaveChache) {
							showLoadFailed();
						}
					}
				}).execute(pm);
	}

	/** The page's address could not be had: the note and the refresh button show. */
	private void showLoadFailed() {
		// 是否可以返回
		if (parent != null
				&& parent instanceof SlidingMenuMainActivity) {
			goBack.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
		} else {
			goBack.setVisibility(View.VISIBLE);
			// 停止按钮
			btnStop.setVisibility(View.GONE);
		}
		// 刷新按钮
		btnRefresh.setVisibility(View.VISIBLE);
		// 刷新等待
		pbRefresh.setVisibility(View.GONE);
		// 进度条消失
		loadingBar.setVisibility(View.GONE);
		// 网页中间显示文字
		emptyNote.setVisibility(View.VISIBLE);
	}

	/*
	 * 加载webview
	 */
	protected void init() {
		// Each call builds a new handler, new clients and a new androidJs interface, replacing the
		// ones set on the WebView before.
		webView = (WebView) findViewById(R.id.web_view);

		webView.getSettings().setAllowFileAccess(true);

		// Setup Scroll Bar
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);

		webView.getSettings().setPluginsEnabled(true);

		// PluginState exists only from API level 8, so that call is guarded by App.SDK_INT.
		if (App.SDK_INT >= 8) {
			webView.getSettings().setPluginState(
					android.webkit.WebSettings.PluginState.ON);
		}

		webView.requestFocusFromTouch();

		 webView.getSettings().setSupportZoom(false);
		 webView.getSettings().setBuiltInZoomControls(true);
		 webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

		webView.setHorizontalScrollbarOverlay(true);

		// Turn off cache
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);

		// 是否可以返回
		if (parent != null && parent instanceof SlidingMenuMainActivity) {
			goBack.setVisibility(View.GONE);
			btnStop.setVisibility(View.GONE);
		} else {
			goBack.setVisibility(View.VISIBLE);
			// 停止按钮
			btnStop.setVisibility(View.GONE);
		}
		// 刷新、主题
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages are handled only while the UI thread is not interrupted.
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					// Load started: outside the sliding menu, stop replaces back, both progress
					// views show, and isLoading turns true.
					case 0:
						// 不显示刷新按钮
						btnRefresh.setVisibility(View.INVISIBLE);
						// 返回按钮是否显示
						if (parent != null
								&& parent instanceof SlidingMenuMainActivity) {
							goBack.setVisibility(View.GONE);
							btnStop.setVisibility(View.GONE);
						} else {
							goBack.setVisibility(View.GONE);
							// 停止按钮
							btnStop.setVisibility(View.VISIBLE);
						}
						// 显示刷新等待
						pbRefresh.setVisibility(View.VISIBLE);
						// 显示进度条
						loadingBar.setVisibility(View.VISIBLE);
						isLoading = true;
						break;
					case 1:
						int nProgress = msg.arg1;
						// On the first finished load after init, url becomes the address the
						// WebView actually reached. A redirect target then becomes the base that
						// shouldOverrideUrlLoading compares hosts with and that onBackPressed
						// compares addresses with.
						if (nProgress == 100) {
							if (isFirstLoad) {
								// 获取网页的真实URL
								url = webView.getUrl();
							}
							isFirstLoad = false;
							// 网页加载完成
							isLoading = false;
							// 是否可以返回
							if (parent != null
									&& parent instanceof SlidingMenuMainActivity) {
								goBack.setVisibility(View.GONE);
								btnStop.setVisibility(View.GONE);
							} else {
								goBack.setVisibility(View.VISIBLE);
								// 停止按钮
								btnStop.setVisibility(View.GONE);
							}
							// 刷新按钮
							btnRefresh.setVisibility(View.VISIBLE);
							// 刷新等待
							pbRefresh.setVisibility(View.GONE);
							// 进度条消失
							loadingBar.setVisibility(View.GONE);
						} else {
							// Below 100 only the bar moves; for example, progress 40 sets the bar
							// to 40.
							loadingBar.setProgress(nProgress);
							// 是否可以返回
							if (parent != null
									&& parent instanceof SlidingMenuMainActivity) {
								goBack.setVisibility(View.GONE);
								btnStop.setVisibility(View.GONE);
							} else {
								goBack.setVisibility(View.GONE);
								// 停止按钮
								btnStop.setVisibility(View.VISIBLE);
							}
						}
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		// Every link comes here and true is returned, so the WebView never follows a link by
		// itself.
		webView.setWebViewClient(new DiyWebViewClient(handler){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A tel: link opens the dialer. A ten-digit number gets a 1 in front, so
				// tel:0123456789 dials 10123456789.
				if (url.startsWith("tel:")) {
					String moblie = url.replace("tel:", "");
					if (null != moblie && moblie.length() == 10) {
						// 在最前加上1
						moblie = new StringBuilder().append(1).append(moblie)
								.toString();
					}
					Intent it = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + moblie));
					view.getContext().startActivity(it);
				} else if (Uri.parse(url).getHost() != null
						&& !Uri.parse(url).getHost().equals(Uri.parse(WebViewDIYActivity.this.url).getHost())) {
					// A page of another site opens in the browser: every page in this view can call androidJs.
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					// Links with no host, or on url's host, load in place after message 0 shows
					// the loading state.
					WebViewDIYActivity.this.handler.sendEmptyMessage(0);
					view.loadUrl(url);
				}

				return true;
			}
		});

		/**
		 * 专有 webView chrome 操作
		 */
		myDiyWebChromeClient = new DiyWebChromeClient(this,handler) {

			// 网页加载进度
			@Override
			public void onProgressChanged(android.webkit.WebView view,
					int newProgress) {
				// Progress goes to the handler as message 1 with the value in arg1, so the button
				// and bar changes happen in one place.
				Message msg = WebViewDIYActivity.this.handler.obtainMessage(1, newProgress, 0);
				msg.sendToTarget();
				super.onProgressChanged(view, newProgress);
			}

		};

		webView.setWebChromeClient(this.myDiyWebChromeClient);

		this.diyJs = new DiyJavaScriptInterface(this, webView);
		// Page script reaches the DiyJavaScriptInterface as androidJs; it holds this activity and
		// the WebView.
		webView.addJavascriptInterface(this.diyJs, "androidJs");

		 // The loading state is shown before the load starts. isFirstLoad is reset so the finished
		 // load records the real address.
		 handler.sendEmptyMessage(0);
		 isFirstLoad = true;
		 // With no address the bar goes back to its idle look and nothing loads.
		 if (url != null) {
		 // 加载网页
		 webView.loadUrl(url);
		 } else {
		 // 是否可以返回
		 if (parent != null && parent instanceof SlidingMenuMainActivity) {
		 goBack.setVisibility(View.GONE);
		 btnStop.setVisibility(View.GONE);
		 } else {
		 goBack.setVisibility(View.VISIBLE);
		 // 停止按钮
		 btnStop.setVisibility(View.GONE);
		 }
		 // 刷新按钮
		 btnRefresh.setVisibility(View.VISIBLE);
		 // 刷新等待
		 pbRefresh.setVisibility(View.GONE);
		 // 网页中间文字隐藏
		 emptyNote.setVisibility(View.GONE);
		 }

		if (parent != null) {
			parent.onLoadedSubActivity(false);
		}
		
		webView.requestFocus();
		webView.requestFocusFromTouch();
	}
	
	
	/**
	 * Kept so onActivityResult can pass results to it; null until imagePick runs.
	 */
	public ImagePickHelper imgPicker;
	
	private int newWidth;
	private int newHeight;
	private String onSuccess;
	private String onErr;
	/**
	 * Stores the target width, the target height and the two script callback names, then starts a
	 * pick. The picked photo arrives in onPickFinishedListener, which uploads through diyJs with
	 * those names.
	 */
	public void imagePick(int newWidth, int newHeight,String onSuccess, String onErr) {
		this.newWidth = newWidth;
		this.newHeight = newHeight;
		this.onSuccess = onSuccess;
		this.onErr = onErr;
		// Uses the parent as context when hosted, as onCreate does for inflation.
		imgPicker = new ImagePickHelper(getParent() == null ? this : getParent(), onPickFinishedListener);
		imgPicker.starPick();
	}
	

	private ImagePickHelper.OnPickFinishedListener onPickFinishedListener = new ImagePickHelper.OnPickFinishedListener() {

		@Override
		public void onPickFinished(Bitmap photo) {
			
			// With no photo, uploadImage is still called, with an empty map, so the page gets a
			// reply through the same callbacks.
			if (photo == null){
				ParamMap params = new ParamMap();
				diyJs.uploadImage(params,onSuccess, onErr);
			}else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				
				int srcWidth = photo.getWidth();
				int srcHeight = photo.getHeight();
				
				// 按目标宽度等比缩放
				float scale = WebViewDIYActivity.this.newWidth / (float)srcWidth;
				
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale); 
				
				Bitmap pickPic = Bitmap.createBitmap(photo, 0, 0, srcWidth, srcHeight, matrix, true);
				
				// Encoded as JPEG at quality 100; the bytes go to the upload under "imgdata".
				pickPic.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] pickPicData = baos.toByteArray();
				
				ParamMap params = new ParamMap();
				params.put("imgdata", pickPicData);
				diyJs.uploadImage(params,onSuccess, onErr);
				
			}
			

		}

	};
	
	/**
	 * Request code onActivityResult matches to hand a chosen file back to the page.
	 */
	public static final int FILECHOOSER_RESULTCODE = 0;
	
	/**
	 * Set from outside through setmUploadMessage and cleared after one result, so each chooser
	 * callback receives one value.
	 */
	private ValueCallback<Uri> mUploadMessage;
	
	/**
	 * Where a camera shot is saved; used when the chooser result carries no intent.
	 */
	private String mCameraFilePath;

	public ValueCallback<Uri> getmUploadMessage() {
		return mUploadMessage;
	}

	public void setmUploadMessage(ValueCallback<Uri> mUploadMessage) {
		this.mUploadMessage = mUploadMessage;
	}

	public String getmCameraFilePath() {
		return mCameraFilePath;
	}

	public void setmCameraFilePath(String mCameraFilePath) {
		this.mCameraFilePath = mCameraFilePath;
	}

	/**
	 * Every result goes to imgPicker first, if a pick was started. A file-chooser result then goes
	 * to mUploadMessage.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (imgPicker != null) {
			imgPicker.onActivityResult(requestCode, resultCode, data);
		}
		
		if (requestCode == FILECHOOSER_RESULTCODE) {
			
	        if (null == mUploadMessage) return;
	        // A cancelled or failed result passes null, which tells the page that no file was
	        // chosen.
	        Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
	        // An OK result with no intent is read as a camera shot. If the file at mCameraFilePath
	        // exists, it becomes the result, and a media-scan broadcast makes it known to the
	        // media store.
	        if (result == null 
	        		&& data == null && resultCode == RESULT_OK) {  
                File cameraFile = new File(mCameraFilePath);  
                if (cameraFile.exists()) {  
                	result = Uri.fromFile(cameraFile);  
                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",  
                    		result);  
                    sendBroadcast(mediaScanIntent);  
                }  
            } 
	        
	        mUploadMessage.onReceiveValue(result);
	        mUploadMessage = null;

			
        }
		
	}

	@Override
	/** {@inheritDoc} */
	public void onClick(final View v) {

		switch (v.getId()) {
		// Both menu buttons toggle the sliding menu by its static isMenuOpen flag; in any other
		// host they do nothing.
		case R.id.btn_left_menu:
		case R.id.btn_left_web_menu:
			if (parent != null && parent instanceof SlidingMenuMainActivity) {
				SlidingMenuMainActivity slidingMenuMainAct = (SlidingMenuMainActivity) parent;

				if (SlidingMenuMainActivity.isMenuOpen) {
					slidingMenuMainAct.hideMenu();
				} else {
					slidingMenuMainAct.showMenu();
				}
			}
			break;
		case R.id.btn_refresh:
			// If init has not run, the address was never loaded, so refresh hides the note and
			// asks again through loadDiyUrl.
			if (webView == null || handler == null) {
				emptyNote.setVisibility(View.GONE);
				loadDiyUrl();
				break;
			}
			if (parent != null && parent instanceof SlidingMenuMainActivity) {
				goBack.setVisibility(View.GONE);
				btnStop.setVisibility(View.GONE);
			} else {
				goBack.setVisibility(View.GONE);
				// 停止按钮
				btnStop.setVisibility(View.VISIBLE);
			}
			// Otherwise message 0 shows the loading state and the current page reloads.
			handler.sendEmptyMessage(0);
			webView.getUrl();
			webView.reload();
			break;
		case R.id.btn_web_return:
			// 点击返回直接返回到上一级
			if (webView == null) {
				if (parent == null) {
					this.finish();
				} else {
					parent.onBackPressed();
				}
			} else if (webView.canGoBack()) {
				handler.sendEmptyMessage(0);
				webView.goBack();
			} else {
				if (parent == null) {
					this.finish();
				} else {
					parent.onBackPressed();
				}
			}
			break;
		case R.id.btn_stop:
			if (webView == null) {
				// 进度条消失
				if (parent != null && parent instanceof SlidingMenuMainActivity) {
					goBack.setVisibility(View.GONE);
					btnStop.setVisibility(View.GONE);
				} else {
					goBack.setVisibility(View.VISIBLE);
					btnStop.setVisibility(View.GONE);
				}
			} else {
				webView.stopLoading();
				// 是否可以返回
				if (parent != null && parent instanceof SlidingMenuMainActivity) {
					goBack.setVisibility(View.GONE);
					btnStop.setVisibility(View.GONE);
				} else {
					goBack.setVisibility(View.VISIBLE);
					// 停止按钮
					btnStop.setVisibility(View.GONE);
				}
				// Progress 100 sends the stopped load down the same finish path as a completed
				// one, which restores the idle buttons and hides the bars.
				Message msg = handler.obtainMessage(1, 100, 0);
				msg.sendToTarget();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Device back also leaves when the page is at url, the address of the first finished load.
		// If going back lands on the address of the last press again, sameBackCount becomes 1 and
		// the next press leaves. For example, press at A (goes back), land on A again, press at A:
		// count 1, leave.
		if (webView != null) {
			String webUrl = webView.getUrl();
			if (lastBackUrl != null) {
				if (lastBackUrl.equals(webUrl))
					sameBackCount++;
				else
					sameBackCount = 0;
			}
			lastBackUrl = webUrl;
			if (sameBackCount < 1 && webUrl != null && url != null
					&& !webUrl.trim().equals(url.trim())
					&& webView.canGoBack()) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
				webView.goBack();
			} else {
				if (parent == null) {
					this.finish();
				} else {
					parent.onBackPressed();
				}
			}
		} else {
			if (parent == null) {
				this.finish();
			} else {
				parent.onBackPressed();
			}
		}
	}

	@Override
	public String getTopBarTitle() {
		// The title here is set by onCreate in the web bar's own view, so none is given to the
		// base class.
		return null;
	}

	/**
	 * Undoes onCreate's top bar changes: the web buttons and web bar are hidden and the paging bar
	 * is shown. In the sliding menu host, its slidingMenuView is unlocked.
	 */
	@Override
	protected void onDestroy() {
		// 返回
		if (goBack != null) {
			goBack.setVisibility(View.GONE);
		}
		// 停止
		if (btnStop != null) {
			btnStop.setVisibility(View.GONE);
		}
		// 刷新效果
		if (pbRefresh != null) {
			pbRefresh.setVisibility(View.GONE);
		}
		// 刷新
		if (btnRefresh != null) {
			btnRefresh.setVisibility(View.GONE);
		}

		if (topbarTurnpage != null) {
			topbarTurnpage.setVisibility(View.VISIBLE);
		}
		if (topbarWeb != null) {
			topbarWeb.setVisibility(View.GONE);
		}
		
		topbarTurnpage.setVisibility(View.VISIBLE);
		if (parent != null && parent instanceof SlidingMenuMainActivity) {
			SlidingMenuMainActivity act = (SlidingMenuMainActivity) parent;
			act.slidingMenuView.unlock();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (this.webView != null) {
			try {
				// WebView.onPause is found and called by reflection. A missing method or a failed
				// call is only logged, and the activity still pauses.
				Class webviewclass = this.webView.getClass();
				Method m = webviewclass.getMethod("onPause");
				m.invoke(this.webView, null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Mirrors onPause: the WebView is resumed by reflection before the activity's own resume,
		// and failures are only logged.
		if (this.webView != null) {
			try {
				Class webviewclass = this.webView.getClass();
				Method m = webviewclass.getMethod("onResume");
				m.invoke(this.webView, null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		super.onResume();
	}
}
