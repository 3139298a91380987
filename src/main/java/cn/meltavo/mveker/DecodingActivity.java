/*
 * Opens the camera once the surface exists and the activity is resumed, then asks for one preview
 * frame at a time. Each frame goes to a DecodeTask, which reads a QR code on a background thread.
 * A decoded text is returned as "codeStr" and the screen closes; otherwise the next frame is
 * requested while the camera is still open. onPause releases the camera, and onResume reopens it
 * if the surface survived.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描二维码：相机预览帧逐帧交给 zxing 解码，解出后以 "codeStr" 返回给调用者（VerificationActivity）。
 */
public class DecodingActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * The camera opens either in onResume or in surfaceCreated, whichever happens once both the
	 * surface and the resumed state hold.
	 */
	private boolean hasSurface = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.decoding_p);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			initCamera();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The frame callback is cleared before release, so no frame is delivered for a
			// released camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void initCamera() {
		// A failure to open or attach the camera closes the screen without a result, so the caller
		// gets RESULT_CANCELED.
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// One-shot callbacks deliver a single frame per request, so at most one DecodeTask
			// runs at a time.
			camera.setOneShotPreviewCallback(this);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/** 一帧预览（NV21，前 width*height 字节为亮度）在后台解码 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		Camera.Size size = cam.getParameters().getPreviewSize();
		new DecodeTask(size.width, size.height).execute(data);
	}

	class DecodeTask extends AsyncTask<byte[], Void, String> {
		private final int width, height;

		DecodeTask(int width, int height) {
			this.width = width;
			this.height = height;
		}

		@Override
		protected String doInBackground(byte[]... frame) {
			// The whole frame is the crop area; only the first width*height luminance bytes are
			// read.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame[0], width, height,
					0, 0, width, height, false);
			try {
				return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			} catch (ReaderException e) {
				// No code found in this frame gives null rather than an error.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String codeStr) {
			if (codeStr != null) {
				setResult(RESULT_OK, new Intent().putExtra("codeStr", codeStr));
				finish();
			} else if (camera != null) {
				// 没解出：取下一帧
				camera.setOneShotPreviewCallback(DecodingActivity.this);
			}
		}
	}
}
