/*
 * A vertical LinearLayout that keeps an inflated header above its content, hidden by a negative
 * top margin equal to the header's height. onInterceptTouchEvent takes over a downward drag once
 * the content is at its top. onTouchEvent then moves the header through setHeaderTop at half the
 * finger's travel. Releasing with the margin at zero or more enters the refreshing state and calls
 * the RefreshListener, and touches are ignored until finishRefresh collapses the header and stamps
 * the update time. downY is shared by both touch methods.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.meltavo.mveker.R;
import cn.meltavo.mveker.util.DateUtil;

import java.util.Date;

/**
 * 下拉刷新容器：顶部是隐藏的刷新头(refresh_top_item)，内容(布局中的子视图)滚到顶部后继续下拉即拉出刷新头，
 * 拉满后松开开始刷新，刷新完调用finishRefresh()收起。
 */
public class RefreshableView extends LinearLayout {

	/**
	 * Divides finger travel to get header travel, so a 120 px drag moves the header 60 px.
	 */
	private static final int RATIO = 2;

	private View refreshView;
	private ImageView indicator;
	private ProgressBar progress;
	private TextView hint;
	private TextView time;
	/**
	 * The negative of the header height in pixels, which is the top margin of the collapsed
	 * header.
	 */
	private int refreshTargetTop;
	/**
	 * Raw screen Y of the last ACTION_DOWN, recorded by whichever touch method received it.
	 */
	private int downY;
	/**
	 * Set on a release past the threshold and cleared only by finishRefresh. While it is true,
	 * both touch methods decline the gesture.
	 */
	private boolean isRefreshing;
	private RefreshListener refreshListener;

	public interface RefreshListener {
		public void onRefresh(RefreshableView view);
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		refreshTargetTop = -getResources().getDimensionPixelSize(R.dimen.refresh_top_margin);
		refreshView = LayoutInflater.from(context).inflate(R.layout.refresh_top_item, null);
		indicator = (ImageView) refreshView.findViewById(R.id.indicator);
		progress = (ProgressBar) refreshView.findViewById(R.id.progress);
		hint = (TextView) refreshView.findViewById(R.id.refresh_hint);
		time = (TextView) refreshView.findViewById(R.id.refresh_time);
		// The header is exactly as tall as the margin that hides it, so a top margin of
		// refreshTargetTop puts it fully above the view and a margin of 0 shows all of it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, -refreshTargetTop);
		lp.topMargin = refreshTargetTop;
		addView(refreshView, lp);
	}

	public void setRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	/** 内容视图是否已在顶部 */
	private boolean isContentAtTop() {
		// Child 0 is the header, so child 1 is the content. With no content, the view counts as
		// being at the top.
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		return content == null || content.getScrollY() <= 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Takes the gesture only for a downward move of more than 10 px, while not refreshing
			// and with the content at its top. Upward moves stay with the content.
			return !isRefreshing && y - downY > 10 && isContentAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (isRefreshing) {
			return false;
		}
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = y;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Clamped so that pushing up never moves the header past its collapsed position. For
			// example, with refreshTargetTop at -150, a 200 px drag gives -150 + 100 = -50 and
			// still shows the pull hint, while a 300 px drag gives 0 and shows the release hint.
			int top = Math.max(refreshTargetTop, refreshTargetTop + (y - downY) / RATIO);
			setHeaderTop(top);
			hint.setText(top >= 0 ? R.string.loosen_refresh : R.string.pull_to_refresh);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Reads the margin left by the last move: a fully shown header starts a refresh, and
			// anything less snaps back.
			if (((LinearLayout.LayoutParams) refreshView.getLayoutParams()).topMargin >= 0) {
				isRefreshing = true;
				setHeaderTop(0);
				indicator.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				hint.setText(R.string.refreshing);
				if (refreshListener != null) {
					// Called synchronously on the touch path. The listener must later call
					// finishRefresh, or the view stays in the refreshing state and ignores
					// touches.
					refreshListener.onRefresh(this);
				}
			} else {
				setHeaderTop(refreshTargetTop);
			}
			return true;
		}
		return false;
	}

	private void setHeaderTop(int top) {
		// Reuses the header's existing params object; setLayoutParams then requests a new layout
		// so the margin takes effect.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView.getLayoutParams();
		lp.topMargin = top;
		refreshView.setLayoutParams(lp);
	}

	/** 刷新结束：收起刷新头，记下刷新时间 */
	public void finishRefresh() {
		isRefreshing = false;
		setHeaderTop(refreshTargetTop);
		progress.setVisibility(View.GONE);
		indicator.setVisibility(View.VISIBLE);
		hint.setText(R.string.pull_to_refresh);
		time.setText(getContext().getString(R.string.last_updated)
				+ DateUtil.getReadableStr(new Date(), getContext()));
	}
}
