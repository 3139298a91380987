/*
 * Shows a bitmap through a matrix built from two parts: a base matrix that fits the bitmap into
 * the view, and a supplementary matrix that holds the user's zoom and pan. Every change recomputes
 * the display matrix as base followed by supplementary. center() then moves the image so it is
 * centred when smaller than the view and leaves no empty edge when larger. Bitmap setup is
 * repeated after layout when the view has no width yet.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片视图：基础矩阵让图片适应视图，附加矩阵记录用户的缩放和平移，
 * getScale()为附加矩阵的缩放比例（1为适应视图）。
 */
public class ImageViewTouch extends ImageView {

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Reused as the result of getImageViewMatrix, so no new matrix is allocated on each change.
	 */
	private final Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array for reading matrix values.
	 */
	private final float[] mMatrixValues = new float[9];
	private final Handler mHandler = new Handler();

	private Bitmap mBitmap;
	/**
	 * When true, zoomTo caps the scale at mMaxZoom.
	 */
	private boolean mMaxZoomLimit = true;
	/**
	 * Set when a bitmap arrives before layout; onLayout runs it once and clears it.
	 */
	private Runnable mOnLayoutRunnable;

	/** 最大缩放比例 */
	public float mMaxZoom = 3f;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			// Cleared before running, so a rerun that again sees no width can queue itself anew.
			mOnLayoutRunnable = null;
			r.run();
		}
	}

	/** 设置图片并重置基础矩阵；resetSupp为true时清除用户的缩放 */
	public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
		// Not laid out yet, so a rerun is queued for the next layout; the bitmap is still applied
		// now with an identity base matrix, because getProperBaseMatrix gives up on a zero-sized
		// view.
		if (getWidth() <= 0) {
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageBitmapResetBase(bitmap, resetSupp);
				}
			};
		}
		super.setImageBitmap(bitmap);
		mBitmap = bitmap;
		if (bitmap != null) {
			getProperBaseMatrix(bitmap, mBaseMatrix);
		} else {
			mBaseMatrix.reset();
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
		// Recomputed here because it depends on both the bitmap size and the view size.
		mMaxZoom = maxZoom();
	}

	public void setMaxZoomLimitEnable(boolean enable) {
		mMaxZoomLimit = enable;
	}

	/** 释放图片 */
	public void clear() {
		mOnLayoutRunnable = null;
		mBitmap = null;
		super.setImageBitmap(null);
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// The supplementary matrix only gets uniform scales and translations, so MSCALE_X is the
		// zoom factor, where 1 means fitted.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		if (mMaxZoomLimit && scale > mMaxZoom) {
			scale = mMaxZoom;
		}
		// Scaling by the ratio reaches the target from the current zoom; going from 1.5 to 3 posts
		// a scale of 2.
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	/** 在durationMs毫秒内逐步缩放到scale */
	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		// Linear in time: from 1 to 2 over 200 ms is 0.005 per ms, so at 100 ms the zoom is 1.5;
		// the last step uses exactly durationMs, so it ends on the target.
		final float incrementPerMs = (scale - getScale()) / durationMs;
		final float oldScale = getScale();
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				float currentMs = Math.min(durationMs, System.currentTimeMillis() - startTime);
				zoomTo(oldScale + (incrementPerMs * currentMs), centerX, centerY);
				if (currentMs < durationMs) {
					// Each step reposts itself on the UI thread until the full duration has
					// passed.
					mHandler.post(this);
				}
			}
		});
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/** 把(x, y)移到视图中心后缩放 */
	public void zoomToPoint(float scale, float x, float y) {
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;
		// Moves the point to the view centre first, then zooms around the centre.
		postTranslate(cx - x, cy - y);
		setImageMatrix(getImageViewMatrix());
		zoomTo(scale, cx, cy);
	}

	/** 缩小一级（1.25倍），不小于适应视图的大小 */
	public void zoomOut() {
		if (mBitmap == null) {
			return;
		}
		float rate = 1.25F;
		float cx = getWidth() / 2F;
		float cy = getHeight() / 2F;
		Matrix tmp = new Matrix(mSuppMatrix);
		tmp.postScale(1F / rate, 1F / rate, cx, cy);
		tmp.getValues(mMatrixValues);
		// If one step would go below the fitted size, the zoom is reset to 1 instead, and setScale
		// also drops any pan; for example 1.2 / 1.25 = 0.96, so it resets to 1.
		if (mMatrixValues[Matrix.MSCALE_X] < 1F) {
			mSuppMatrix.setScale(1F, 1F, cx, cy);
		} else {
			mSuppMatrix.postScale(1F / rate, 1F / rate, cx, cy);
		}
		setImageMatrix(getImageViewMatrix());
		center(true, true);
	}

	public void postTranslateCenter(float dx, float dy) {
		postTranslate(dx, dy);
		center(true, true);
	}

	private void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	private float maxZoom() {
		// Without a bitmap or a measured size, the cap is 3.
		if (mBitmap == null || getWidth() <= 0 || getHeight() <= 0) {
			return 3f;
		}
		float fw = (float) mBitmap.getWidth() / (float) getWidth();
		float fh = (float) mBitmap.getHeight() / (float) getHeight();
		// Four times the larger bitmap-to-view ratio, but at least 3; a 2000x1000 bitmap in a
		// 500x800 view gives ratios 4 and 1.25, so a cap of 16.
		return Math.max(Math.max(fw, fh) * 4, 3f);
	}

	/** 基础矩阵：按比例缩放到不超过视图大小并居中 */
	private void getProperBaseMatrix(Bitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();
		if (viewWidth <= 0 || viewHeight <= 0 || w <= 0 || h <= 0) {
			return;
		}
		// Fits inside the view but never enlarges past 2x; 240x320 in 480x800 gives min(2, 2.5, 2)
		// = 2, a 480x640 image offset by (0, 80).
		float scale = Math.min(Math.min(viewWidth / w, viewHeight / h), 2.0f);
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	/** 图片小于视图时居中，大于视图时不留空边 */
	private void center(boolean horizontal, boolean vertical) {
		if (mBitmap == null) {
			return;
		}
		Matrix m = getImageViewMatrix();
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		m.mapRect(rect);
		float height = rect.height();
		float width = rect.width();
		float deltaX = 0, deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			// Example: a 600 px tall image whose top is at 50 in an 800 px view moves by (800 -
			// 600) / 2 - 50 = 50.
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}
}
