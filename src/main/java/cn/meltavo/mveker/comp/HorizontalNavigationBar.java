/*
 * Wraps a horizontal scroll strip whose children all live in one inner LinearLayout, contentLine,
 * and plays a short bounce when the user flings at either end. dispatchTouchEvent passes each
 * touch to a GestureDetector before normal scroll handling. onFling then compares the fling
 * direction with the offset that onScrollChanged last stored in curLeft. onScrollChanged and
 * onLayout also forward to an optional ScrollLocationListener. The size getters read contentLine's
 * measured size, so they return 0 until a measure pass has run.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class HorizontalNavigationBar extends HorizontalScrollView implements GestureDetector.OnGestureListener {
	private static final String tag="HorizontalNavigationBar";
	
	private GestureDetector mGestureDetector;
	
	private ScrollLocationListener scrollLocationListener;
	
	public LinearLayout contentLine;
	
	private Animation leftBound, rightBound;
	private int duration = 200;
	
	/**
	 * Current horizontal scroll offset in pixels, updated by onScrollChanged; 0 means the left
	 * edge.
	 */
	private int curLeft;
	
	public HorizontalNavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// All addChildView overloads add to this layout, so the scroll view itself holds only this
		// one child.
		contentLine = new LinearLayout(context, attrs);
		contentLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(contentLine);
		
		leftBound = getleftBoundAnimation();
		rightBound = getrightBoundAnimation();
		mGestureDetector = new GestureDetector(this);
	}
	private Animation getleftBoundAnimation(){
		// Moves the content 100 px right over duration ms; REVERSE with one repeat brings it back,
		// so the bounce takes 2 × 200 = 400 ms.
		Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 100, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		anim.setDuration(duration);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(1);

		return anim;
	}
	private Animation getrightBoundAnimation(){
		Animation anim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -100, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		anim.setDuration(duration);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(1);

		return anim;
	}
	public void addChildView(View child, int index,
			android.widget.FrameLayout.LayoutParams para) {
		contentLine.addView(child, index, para);
	}
	public void addChildView(View child, int index) {
		contentLine.addView(child, index);
	}
	public void addChildView(View child, android.widget.FrameLayout.LayoutParams para) {
		contentLine.addView(child, para);
	}
	public void addChildView(View child) {
		contentLine.addView(child);
	}
	
	public int getContentChildCount(){
		return contentLine.getChildCount();
	}
	public View getContentChildAt(int index){
		return contentLine.getChildAt(index);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Stored before the listener runs, so a fling tests against the latest offset.
		this.curLeft = l;
		
		if(scrollLocationListener!=null){
			scrollLocationListener.onScrollChanged(l, t, oldl, oldt);
		}
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(scrollLocationListener!=null){
			// Runs after every layout pass, when the measured content width is ready for the
			// listener.
			scrollLocationListener.onLayoutFinished();
		}
	}

	public void setScrollLocationListener(ScrollLocationListener listener){
		this.scrollLocationListener = listener;
	}
	public interface ScrollLocationListener{
		void onLayoutFinished();
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}
	public int getContentWidth(){
		return contentLine.getMeasuredWidth();
	}
	public int getContentHeight(){
		return contentLine.getMeasuredHeight();
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Bounce the content when flinging past either end
		if(velocityX > 0 && (curLeft==0)){
			contentLine.startAnimation(leftBound);
		}else if(velocityX < 0 && Math.abs(getContentWidth() - getMeasuredWidth()) == curLeft){
			contentLine.startAnimation(rightBound);
		}
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector's result is ignored and the event still reaches HorizontalScrollView, so
		// gestures only add bounces and never change scrolling.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
