/*
 * Wraps a scrollable view in a vertical LinearLayout with a header above it that stays hidden
 * behind a negative top margin. When the inner view reports it is at the top, a downward drag is
 * intercepted and moves the header down by half the finger distance. Releasing after the whole
 * header is showing enters the refreshing state and calls the listener. Until onRefreshComplete is
 * called, all touches are ignored. Child views declared in layout XML are sent on into the inner
 * view.
 */
package cn.meltavo.mveker.comp.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.meltavo.mveker.R;

/**
 * 可下拉刷新的视图基类：包着一个可滚动的视图(getRefreshableView())，布局里写在其中的子视图都放进它里面；
 * 它在顶部时下拉拉出刷新头(pull_to_refresh_header)，拉满后松开即回调OnRefreshListener。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	/**
	 * The header follows the finger at 1/RATIO of the drag distance, so a 200 px drag shows 100 px
	 * of header.
	 */
	private static final int RATIO = 2;

	protected T refreshableView;
	private View headerView;
	private TextView headerText;
	private ProgressBar headerProgress;
	private int headerHeight;
	private int state = PULL_TO_REFRESH;
	private float downY;
	private boolean isBeingDragged;
	private OnRefreshListener onRefreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) headerView.findViewById(R.id.head_tipsTextView);
		headerProgress = (ProgressBar) headerView.findViewById(R.id.head_progressBar);
		// The header is measured with unspecified sizes before it is laid out, to get its natural
		// height. That height is both the hidden offset and the pull distance needed to trigger a
		// refresh.
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		// The header and the inner view are added with super.addView, because this class's own
		// addView forwards to the inner view.
		super.addView(headerView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		super.addView(refreshableView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		// The header starts fully hidden: a top margin of minus its height puts it just above the
		// visible area.
		setHeaderTop(-headerHeight);
	}

	/** 建立被包着的可滚动视图 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 可滚动视图已在顶部，可以开始下拉 */
	protected abstract boolean isReadyForPullDown();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** 布局里写的子视图放进可滚动视图 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) refreshableView).addView(child, index, params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		// While refreshing, nothing is intercepted, so the inner view gets every event.
		if (state == REFRESHING) {
			return false;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = e.getY();
			isBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The gesture is taken over only after the finger has moved more than 10 px down and
			// the inner view is at its top. Upward moves and small jitters stay with the inner
			// view.
			isBeingDragged = e.getY() - downY > 10 && isReadyForPullDown();
			break;
		}
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (state == REFRESHING) {
			return false;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = e.getY();
			// On ACTION_DOWN, this returns true only when the inner view is at its top, so the
			// later move and up events of the gesture arrive here.
			return isReadyForPullDown();
		case MotionEvent.ACTION_MOVE:
			// For example, with a 100 px header and a 250 px drag, pulled is 125. The top margin
			// becomes 25 and the state becomes RELEASE_TO_REFRESH. A 150 px drag gives pulled 75,
			// a margin of -25 and PULL_TO_REFRESH.
			int pulled = Math.max(0, (int) (e.getY() - downY) / RATIO);
			setHeaderTop(pulled - headerHeight);
			state = pulled >= headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
			headerText.setText(state == RELEASE_TO_REFRESH ? R.string.loosen_refresh : R.string.pull_to_refresh);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isBeingDragged = false;
			if (state == RELEASE_TO_REFRESH) {
				// The header is held fully open at margin 0 with the progress bar shown. It stays
				// that way until the owner calls onRefreshComplete.
				state = REFRESHING;
				setHeaderTop(0);
				headerProgress.setVisibility(View.VISIBLE);
				headerText.setText(R.string.refreshing);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else {
				// A release before the full header height was reached snaps the header back to
				// hidden without calling the listener.
				setHeaderTop(-headerHeight);
			}
			return true;
		}
		return false;
	}

	/** 刷新结束：收起刷新头，可以再次下拉 */
	public final void onRefreshComplete() {
		// Setting the state back to PULL_TO_REFRESH lets the touch handlers take gestures again.
		state = PULL_TO_REFRESH;
		headerProgress.setVisibility(View.GONE);
		setHeaderTop(-headerHeight);
	}

	private void setHeaderTop(int top) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		lp.topMargin = top;
		// The params object is assigned again so the margin change requests a new layout.
		headerView.setLayoutParams(lp);
	}
}
