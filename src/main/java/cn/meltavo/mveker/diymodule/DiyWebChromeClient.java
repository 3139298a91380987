/*
 * Answers a page's file input by storing the WebView's ValueCallback and a fresh camera file path
 * on the WebViewDIYActivity. It then starts a chooser for result that offers image pickers plus a
 * camera capture. The activity's onActivityResult for FILECHOOSER_RESULTCODE completes the
 * callback, so both setters run before the chooser starts.
 */
package cn.meltavo.mveker.diymodule;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import cn.meltavo.mveker.WebViewDIYActivity;

import java.io.File;

/**
 * 自定义模块网页的 WebChromeClient：网页里 &lt;input type="file"&gt; 选文件时，让用户拍照或从相册选，
 * 结果由 WebViewDIYActivity.onActivityResult（请求码 FILECHOOSER_RESULTCODE）交回网页。
 * 加载进度由页面自己重写 onProgressChanged，经 handler 报告。
 */
public class DiyWebChromeClient extends WebChromeClient {

	private WebViewDIYActivity activity;

	public DiyWebChromeClient(WebViewDIYActivity activity, Handler handler) {
		super();
		this.activity = activity;
	}

	// WebView 调用（隐藏接口，Android 4.1 - 4.4）
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		activity.setmUploadMessage(uploadMsg);
		// 拍照存到这个文件，用户拍照返回时 onActivityResult 取它
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// The millisecond timestamp names the file, so each request gets a new path under DCIM.
		// The activity reads that path back after a capture.
		activity.setmCameraFilePath(new File(dir, System.currentTimeMillis() + ".jpg").getAbsolutePath());
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(activity.getmCameraFilePath())));

		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		pick.setType("image/*");
		Intent chooser = Intent.createChooser(pick, null);
		// Places the camera intent beside the image pickers in the same chooser.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
		activity.startActivityForResult(chooser, WebViewDIYActivity.FILECHOOSER_RESULTCODE);
	}
}
