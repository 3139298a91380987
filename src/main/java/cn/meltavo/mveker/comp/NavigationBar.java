/*
 * A vertical scroll view whose single inner LinearLayout holds every child added through
 * addChildView, since a ScrollView accepts only one direct child. It records the current vertical
 * scroll offset and forwards scroll and layout events to an optional listener. Every touch event
 * also passes through a GestureDetector, so a fling at the top or bottom edge plays a short bounce
 * animation on the content.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class NavigationBar extends ScrollView implements GestureDetector.OnGestureListener {
	private static final String tag = NavigationBar.class.getSimpleName();

	public LinearLayout contentLine;
	/**
	 * Vertical scroll offset as last reported by onScrollChanged; 0 means the content is at its
	 * top.
	 */
	private int curTop;
	private ScrollLocationListener scrollLocationListener;
	private Animation topBound, bottomBound;
	private GestureDetector mGestureDetector;
	private int duration = 200;

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Built with the bar's own attrs, so attributes from the XML declaration are also read by
		// the inner layout.
		contentLine = new LinearLayout(context, attrs);
		contentLine.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(contentLine);
		topBound = getTopBoundAnimation();
		bottomBound = getBottomBoundAnimation();
		mGestureDetector = new GestureDetector(this);
	}

	private Animation getTopBoundAnimation() {
		// Moves the content 100 px down, and with REVERSE and one repeat it plays back to 0. The
		// total is 2 × duration = 400 ms, because the field initializer has already set duration
		// to 200.
		Animation leftBound = new TranslateAnimation(0, 0, 0, 100);
		leftBound.setDuration(duration);
		leftBound.setRepeatMode(Animation.REVERSE);
		leftBound.setRepeatCount(1);
		return leftBound;
	}

	private Animation getBottomBoundAnimation() {
		// The same bounce as the top one, but upward by 100 px.
		Animation rightBound = new TranslateAnimation(0, 0, 0, -100);
		rightBound.setDuration(duration);
		rightBound.setRepeatMode(Animation.REVERSE);
		rightBound.setRepeatCount(1);
		return rightBound;
	}

	public void addChildView(View child, int index, FrameLayout.LayoutParams params) {
		contentLine.addView(child, index, params);
	}

	public void addChildView(View child, int index) {
		contentLine.addView(child, index);
	}

	public void addChildView(View child, FrameLayout.LayoutParams params) {
		contentLine.addView(child, params);
	}

	public void addChildView(View child) {
		contentLine.addView(child);
	}

	public int getContentChildCount() {
		return contentLine.getChildCount();
	}

	public View getContentChildAt(int index) {
		return contentLine.getChildAt(index);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		curTop = t;
		if (scrollLocationListener != null) {
			scrollLocationListener.onScrollChanged(l, t, oldl, oldt);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after every layout pass, so the listener can read the measured content size from
		// here.
		if (scrollLocationListener != null) {
			scrollLocationListener.onLayoutFinished();
		}
	}

	public void setScrollLocationListener(ScrollLocationListener ls) {
		scrollLocationListener = ls;
	}

	/**
	 * Measured sizes are only valid after a measure pass and read 0 before it.
	 */
	public int getContentWidth() {
		return contentLine.getMeasuredWidth();
	}

	public int getContentHeight() {
		return contentLine.getMeasuredHeight();
	}

	public interface ScrollLocationListener {
		public void onScrollChanged(int l, int t, int oldl, int oldt);

		public void onLayoutFinished();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Positive velocityY is a downward fling that pulls toward the top of the content. It only
		// bounces when already scrolled to offset 0.
		if (velocityY > 0 && curTop == 0) {
			contentLine.startAnimation(topBound);
		} else if (velocityY < 0
				&& Math.abs(getContentHeight() - getMeasuredHeight()) == curTop) {
			contentLine.startAnimation(bottomBound);
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event first, and its result is ignored, so normal ScrollView
		// scrolling is unchanged.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
