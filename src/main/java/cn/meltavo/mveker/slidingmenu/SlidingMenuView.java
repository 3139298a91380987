package cn.meltavo.mveker.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A menu under the content: its first child is the menu (at the left), the last the content.
 * scrollLeft slides the content right to show the menu, scrollRight slides it back. A sideways
 * drag does the same unless a screen has locked the view (for its own sideways gestures).
 */
public class SlidingMenuView extends FrameLayout {

	private final int touchSlop;
	private boolean locked;
	private float downX;

	public SlidingMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The last child is drawn on top of the menu.
	 */
	private View content() {
		return getChildAt(getChildCount() - 1);
	}

	/** Shows the menu. */
	public void scrollLeft() {
		int width = getChildAt(0).getWidth();
		// Slides by the menu's width. Before the menu is laid out (width 0), it uses half the
		// screen: 240 px on a 480 px screen.
		content().setTranslationX(width > 0 ? width : getResources().getDisplayMetrics().widthPixels / 2);
	}

	/** Hides the menu. */
	public void scrollRight() {
		content().setTranslationX(0);
	}

	public void lock() {
		locked = true;
	}

	public void unlock() {
		locked = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
		} else if (!locked && ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop * 3) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) {
			// The context must be a SlidingMenuMainActivity, or this throws ClassCastException.
			SlidingMenuMainActivity main = (SlidingMenuMainActivity) getContext();
			// Measured from the down point: to its right shows the menu, anywhere else (no move
			// included) hides it.
			if (ev.getX() > downX) {
				main.showMenu();
			} else {
				main.hideMenu();
			}
		}
		return true;
	}
}
