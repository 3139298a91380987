/*
 * A horizontal layout that puts a screenshot to the left of its detail panel and animates
 * horizontal scrolling with a Scroller, one posted frame at a time. init must run once the panel
 * is the first child. snapToDx starts a scroll, and run moves scrollX on each frame. When the
 * scroll ends, run hands the final position to the listener.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 横向滑动的展开面板：左边是前一页面的截屏，右边是布局中的详情面板（第一个子视图）。
 * snapToDx向右滑开(dx>0)或滑回(dx<0)，每次滑动结束时回调OnScrollFinished。
 */
public class ExtLinerLayout extends LinearLayout implements Runnable {

	public interface OnScrollFinished {
		void onScrollFinished(int scrollX, int scrollY);
	}

	private Scroller mScroller;
	private ImageView preScreen;
	private OnScrollFinished mOnScrollFinished;

	public ExtLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mScroller = new Scroller(context);
	}

	/**
	 * 截屏放在最左边，详情面板宽度为截屏宽度减去redundant，滑开后截屏右侧仍露出redundant宽
	 */
	public void init(int redundant, Bitmap preBitMap) {
		// Read before the screenshot is inserted at index 0, so this is the panel from the layout.
		View panel = getChildAt(0);
		preScreen = new ImageView(getContext());
		preScreen.setImageBitmap(preBitMap);
		addView(preScreen, 0, new LayoutParams(preBitMap.getWidth(), LayoutParams.MATCH_PARENT));
		if (panel != null) {
			// Example: a 480 px screenshot with redundant 60 gives a 420 px panel, so in a 480 px
			// wide view a scroll of 420 leaves the screenshot's right 60 px beside the panel.
			panel.setLayoutParams(new LayoutParams(preBitMap.getWidth() - redundant, LayoutParams.MATCH_PARENT));
		}
	}

	public View getPreScreen() {
		return preScreen;
	}

	public void setOnScrollFinished(OnScrollFinished l) {
		mOnScrollFinished = l;
	}

	public boolean isFinishedScroll() {
		return mScroller.isFinished();
	}

	public void snapToDx(int dx, int duration) {
		// Starts from the current scrollX, so consecutive snaps add up.
		mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
		// Drops any pending frame so that only one frame loop runs at a time.
		removeCallbacks(this);
		post(this);
	}

	/** 滑动的每一帧 */
	@Override
	public void run() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// One frame about every 16 ms, roughly 60 per second, until the Scroller is done.
			postDelayed(this, 16);
		} else if (mOnScrollFinished != null) {
			// Called when a run finds the scroll finished, which is once per snap that runs to its
			// end.
			mOnScrollFinished.onScrollFinished(getScrollX(), getScrollY());
		}
	}
}
