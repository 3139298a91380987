/*
 * Gives PullToRefreshBase a plain ScrollView from createRefreshableView. It reports that view
 * ready for a pull-down only when its vertical scroll offset is exactly zero.
 */
package cn.meltavo.mveker.comp.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** 可下拉刷新的ScrollView */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		return refreshableView.getScrollY() == 0;
	}
}
