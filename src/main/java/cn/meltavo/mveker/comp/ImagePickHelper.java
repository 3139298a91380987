/*
 * Lets a page pick one image from the gallery and get it back as a Bitmap. starPick opens the
 * picker with PICK_IMAGE_REQUEST. The host forwards its onActivityResult here, and the listener
 * then gets the decoded image, or null.
 */
package cn.meltavo.mveker.comp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 选取图片：打开系统图库选一张图片，解码后交给 OnPickFinishedListener（取消或读取失败时交 null）。
 * 图库的结果经宿主 Activity 的 onActivityResult 转给本类的 onActivityResult。
 */
public class ImagePickHelper {

	/** 与宿主页面自己的请求码（0..3、99）不冲突 */
	public static final int PICK_IMAGE_REQUEST = 100;

	private Activity activity;
	private OnPickFinishedListener listener;

	public interface OnPickFinishedListener {
		void onPickFinished(Bitmap photo);
	}

	public ImagePickHelper(Activity activity, OnPickFinishedListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	/**
	 * The host activity must forward its results to onActivityResult, or the listener is never
	 * called.
	 */
	public void starPick() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, PICK_IMAGE_REQUEST);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes belong to the host and are ignored, so the host can forward every
		// result.
		if (requestCode != PICK_IMAGE_REQUEST) {
			return;
		}
		Bitmap photo = null;
		// A cancel, or a result with no data or no URI, leaves photo null, and the listener is
		// still told.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = activity.getContentResolver().openInputStream(data.getData());
				try {
					// decodeStream returns null for data it cannot decode; the stream is closed
					// either way.
					photo = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// A URI that cannot be opened or read also ends with a null photo.
				e.printStackTrace();
			}
		}
		listener.onPickFinished(photo);
	}
}
