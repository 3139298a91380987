/*
 * A Gallery whose touches go to two GestureDetectors: an optional one set through setDetector that
 * receives every event for taps, and an internal one whose result is returned. When the selected
 * child is a MyImageView zoomed above its minimum, scrolls pan the image and flings do nothing.
 * Otherwise a fling moves the selection by one item.
 */
package cn.meltavo.mveker.comp.galleryimg;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * 图片浏览的画廊：一次滑动翻一张（立即摆正）；当前图片放大时，滑动改为拖动图片。
 * 点击、双击交给setDetector设置的手势监听。
 */
public class PicGallery extends Gallery {

	private GestureDetector detector;
	private GestureDetector swipeDetector;

	public PicGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report the scroll and fling of
				// the same gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				MyImageView view = zoomedView();
				if (view != null) {
					view.panBy(-distanceX, -distanceY);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// 向左滑看下一张，向右滑看上一张
				int next = getSelectedItemPosition() + (velocityX < 0 ? 1 : -1);
				// Blocks paging while zoomed and keeps next within 0 to getCount()-1, so a fling
				// at either end does nothing.
				if (zoomedView() == null && next >= 0 && next < getCount()) {
					setSelection(next, true);
				}
				return true;
			}
		});
	}

	public void setDetector(GestureDetector detector) {
		this.detector = detector;
	}

	private MyImageView zoomedView() {
		View view = getSelectedView();
		if (view instanceof MyImageView && ((MyImageView) view).getScale() > ((MyImageView) view).getMiniZoom()) {
			return (MyImageView) view;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (detector != null) {
			detector.onTouchEvent(event);
		}
		// Gallery's own touch handling is never invoked, so the selection moves only through
		// setSelection.
		return swipeDetector.onTouchEvent(event);
	}
}
