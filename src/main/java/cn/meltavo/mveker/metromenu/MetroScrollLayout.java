/*
 * A horizontal pager. onMeasure sizes every child to the full view, and onLayout places the
 * children side by side one width apart and scrolls to curScreen. Touch handling drags the content
 * with scrollBy, then settles on a page through snapToScreen, which animates through the Scroller
 * driven by computeScroll. onInterceptTouchEvent takes the gesture once horizontal movement passes
 * the touch slop, leaving taps to the children.
 */
package cn.meltavo.mveker.metromenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, one screen wide each; a sideways drag or fling moves to the next or previous
 * page, and the PageListener hears which page shows.
 */
public class MetroScrollLayout extends ViewGroup {

	public interface PageListener {
		void page(int page);
	}

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocity;
	private PageListener pageListener;
	/**
	 * Index of the last page snapped to. onLayout restores this scroll position after any
	 * relayout.
	 */
	private int curScreen = 0;
	/**
	 * downX is where the gesture began, used for the slop test; lastX is the previous X, used for
	 * incremental drag deltas.
	 */
	private float lastX, downX;
	private boolean dragging;

	public MetroScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPageListener(PageListener listener) {
		pageListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		scrollTo(curScreen * width, 0);
	}

	/** Moves to page screen (kept within the pages) and tells the listener. */
	public void snapToScreen(int screen) {
		// Clamped to 0 to childCount-1, so a fling past the first or last page lands back on it.
		// The listener is still told the page.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int dx = screen * getWidth() - getScrollX();
		// Duration in ms equals distance in px, so a 540 px move takes 540 ms and a zero distance
		// finishes at once.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx));
		curScreen = screen;
		invalidate();
		if (pageListener != null) {
			pageListener.page(screen);
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			// Keeps redrawing until the Scroller reports that the animation is over.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Set here because when a child takes the down event, this view's onTouchEvent never
			// sees it, and the drag must start from the down position.
			downX = lastX = ev.getX();
			dragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		velocity.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops a running snap, so the finger takes over from the current offset.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Scrolls opposite to the finger: a 30 px move to the left scrolls the content 30 px
			// right.
			scrollBy((int) (lastX - ev.getX()), 0);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocity.computeCurrentVelocity(1000);
			float vx = velocity.getXVelocity();
			// Velocity is in px per second. A rightward release faster than 600 goes back one page
			// and a leftward one goes forward one page.
			if (vx > 600) {
				snapToScreen(curScreen - 1);
			} else if (vx < -600) {
				snapToScreen(curScreen + 1);
			} else {
				// Slower releases snap to the nearest page by rounding: width 1080 scrolled to 600
				// gives (600 + 540) / 1080 = 1. Math.max avoids dividing by zero before the first
				// layout.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
			}
			// The tracker is recycled after each gesture, and onTouchEvent obtains a fresh one on
			// the next event.
			velocity.recycle();
			velocity = null;
			break;
		}
		return true;
	}
}
