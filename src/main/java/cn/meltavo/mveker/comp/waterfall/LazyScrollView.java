/*
 * A ScrollView that reports its position to an OnScrollListener. Every scroll change goes to
 * onAutoScroll. After getView() has installed a touch listener, each finger lift posts a message
 * 200 ms later that classifies the position as bottom, top or in between. getView must run after
 * the content child exists, or finger lifts are never reported.
 */
package cn.meltavo.mveker.comp.waterfall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * 瀑布流的滚动视图：手指抬起、滚动停下后判断是否到了顶部或底部，并报告给监听器。
 * 使用前先调用getView()取得其内容视图。
 */
public class LazyScrollView extends ScrollView {

	private View view;
	private OnScrollListener onScrollListener;
	private Handler handler;

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	/** 取得内容视图，开始监听手指抬起 */
	public void getView() {
		view = getChildAt(0);
		if (view != null) {
			init();
		}
	}

	private void init() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (onScrollListener == null || view == null) {
					return;
				}
				// Bottom is checked first, so content no taller than the view reports onBottom
				// even at scroll 0. For example, content 2000 px, view 800 px and scroll 1200 px
				// give 2000 <= 2000, which is the bottom.
				if (view.getMeasuredHeight() <= getScrollY() + getHeight()) {
					onScrollListener.onBottom();
				} else if (getScrollY() == 0) {
					onScrollListener.onTop();
				} else {
					onScrollListener.onScroll();
				}
			}
		};
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && view != null && onScrollListener != null) {
					// 等惯性滚动停下再判断位置
					handler.sendMessageDelayed(handler.obtainMessage(1), 200);
				}
				// Returning false leaves the event to ScrollView, so scrolling and flinging still
				// work.
				return false;
			}
		});
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onAutoScroll(l, t, oldl, oldt);
		}
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public interface OnScrollListener {
		void onBottom();

		void onTop();

		void onScroll();

		void onAutoScroll(int l, int t, int oldl, int oldt);
	}
}
