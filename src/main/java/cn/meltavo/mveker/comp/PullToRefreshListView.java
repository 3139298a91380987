/*
 * Adds a hidden header to a ListView that the user can drag down from the top to ask for a
 * refresh. onTouchEvent tracks the drag through the states DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING. changeHeaderViewByState shows the arrow, spinner and text for
 * each state. A release in RELEASE_TO_REFRESH calls the OnRefreshListener, and the caller ends the
 * refresh with onRefreshComplete, which collapses the header again.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.meltavo.mveker.R;
import cn.meltavo.mveker.util.DateUtil;

import java.util.Date;

/**
 * 下拉刷新列表：列表头部(position 0)是刷新头，在列表顶部下拉超过头部高度后松开即刷新。
 * 页面若另设OnScrollListener，需在其onScroll中同步firstItemIndex。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	// 松开刷新、下拉刷新、正在刷新、完成
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	// 手指移动距离与头部移动距离之比
	private static final int RATIO = 3;

	/** 当前可见的第一项，只有为0（在顶部）时才能开始下拉 */
	public int firstItemIndex;

	private LinearLayout headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	/**
	 * Natural height of the header, measured once in init; a top padding of minus this value hides
	 * it.
	 */
	private int headContentHeight;
	/**
	 * True while a drag that began at the top is being tracked; startY holds where it began.
	 */
	private boolean isRecored;
	private int startY;
	/**
	 * Starts as DONE; REFRESHING lasts until onRefreshComplete, and touch moves change nothing in
	 * the meantime.
	 */
	private int state = DONE;
	/**
	 * Set when the drag goes back from release to pull, so the arrow turns back.
	 */
	private boolean isBack;

	private String pullTitle;
	private String refreshTitle;
	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		pullTitle = context.getString(R.string.pull_to_refresh);
		refreshTitle = context.getString(R.string.refreshing);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// Measured before it is attached, so its height is known and it can be hidden at once.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		// Added as a non-selectable header, so it takes position 0 and adapter rows start at 1.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);

		// The arrow flips over 250 ms when the pull passes the threshold and turns back over 200
		// ms; fillAfter keeps the final angle.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		changeHeaderViewByState();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag only counts when the list shows its first item; otherwise the list scrolls as
			// usual.
			if (firstItemIndex == 0 && !isRecored) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release short of the threshold collapses the header; a release past it starts a
			// refresh and calls the listener.
			if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderViewByState();
			} else if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderViewByState();
				onRefresh();
			}
			isRecored = false;
			isBack = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// Tracking can also start mid-gesture, once a scroll reaches the top during the move.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (state != REFRESHING && isRecored) {
				// The header moves a third as far as the finger; with an 80 px header, a 300 px
				// drag gives pulled 100, past 80, so the state becomes RELEASE_TO_REFRESH.
				int pulled = (tempY - startY) / RATIO;
				if (state == RELEASE_TO_REFRESH) {
					// Keeps the list pinned to the top while the header is dragged.
					setSelection(0);
					if (pulled < headContentHeight && pulled > 0) {
						state = PULL_TO_REFRESH;
						isBack = true;
						changeHeaderViewByState();
					} else if (pulled <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				} else if (state == PULL_TO_REFRESH) {
					setSelection(0);
					if (pulled >= headContentHeight) {
						state = RELEASE_TO_REFRESH;
						changeHeaderViewByState();
					} else if (pulled <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				} else if (state == DONE && pulled > 0) {
					state = PULL_TO_REFRESH;
					changeHeaderViewByState();
				}
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					// Reveals the header by pulled; in the example the top padding is 100 - 80 =
					// 20, so the header sits 20 px below its natural place.
					headView.setPadding(0, pulled - headContentHeight, 0, 0);
				}
			}
			break;
		}
		// The list still handles every event, so it may scroll as usual as well.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextview.setText(R.string.loosen_refresh);
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextview.setText(pullTitle);
			break;
		case REFRESHING:
			// Zero padding shows the header at its natural height while loading.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextview.setText(refreshTitle);
			break;
		case DONE:
			// Hides the header again by its measured height.
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			tipsTextview.setText(pullTitle);
			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** 刷新结束：收起头部并记下更新时间 */
	public void onRefreshComplete() {
		// Sets the time text before the header collapses, so it is shown on the next pull.
		state = DONE;
		lastUpdatedTextView.setText(getContext().getString(R.string.last_updated)
				+ DateUtil.getReadableStr(new Date(), getContext()));
		changeHeaderViewByState();
	}

	/** 显示正在刷新的头部（不回调监听器，由调用方自己加载） */
	public void refreshing() {
		// Blocks touch-driven changes until onRefreshComplete is called.
		state = REFRESHING;
		changeHeaderViewByState();
	}

	public void setPullTitle(String title) {
		pullTitle = title;
		// Applied at once only while the pull text is on screen.
		if (state == DONE || state == PULL_TO_REFRESH) {
			tipsTextview.setText(title);
		}
	}

	public void setRefreshTitle(String title) {
		refreshTitle = title;
	}

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The width comes from the header's own params; the height is left unspecified unless
		// fixed, so getMeasuredHeight gives its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Gives the header a first last-updated time when the list gets its data.
		lastUpdatedTextView.setText(getContext().getString(R.string.last_updated)
				+ DateUtil.getReadableStr(new Date(), getContext()));
		super.setAdapter(adapter);
	}
}
