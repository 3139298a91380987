package cn.meltavo.mveker.metromenu;

import android.content.Context;
import android.widget.GridView;

/** One page of tiles: a grid as tall as all its rows (the page scrolls sideways, not the grid). */
public class MetroGrid extends GridView {

	public MetroGrid(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A huge AT_MOST height makes GridView measure every row. It is shifted by 2 so the size
		// fits the 30 bits MeasureSpec keeps beside the mode.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
