package cn.meltavo.mveker.comp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of tabs: a tap on a tab selects it; the selected tab gets the selected drawable as its
 * background, the others the normal one. The LayoutAdapter hears of each change.
 */
public class GlideItemLayout extends LinearLayout {

	public interface LayoutAdapter {
		void onBeforeSelectedChanged(int selectedIndex);

		void onSelectedChanged(int oldSelectedIndex, int selectedIndex);

		Drawable getSelectedDrawable();

		Drawable getNormalDrawable();

		void onLayoutFinished(int l, int t, int r, int b);

		void computeScroll();
	}

	private LayoutAdapter adapter;
	private Drawable selectedDrawable;
	/**
	 * -1 means nothing is selected, so the first select() passes -1 as the old index.
	 */
	private int selectedIndex = -1;

	public GlideItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(LayoutAdapter adapter) {
		this.adapter = adapter;
		// init must run before any tap, as select() calls the adapter without a null check.
		selectedDrawable = adapter.getSelectedDrawable();
	}

	public void setSelectedDrawable(Drawable drawable) {
		selectedDrawable = drawable;
		// Repaints only when the selected index is a valid child.
		if (selectedIndex >= 0 && selectedIndex < getChildCount()) {
			getChildAt(selectedIndex).setBackgroundDrawable(drawable);
		}
	}

	/** Selects tab index; selecting the tab that is selected already does nothing. */
	public void select(int index) {
		if (index == selectedIndex || index < 0 || index >= getChildCount()) {
			return;
		}
		// Runs while selectedIndex still holds the old value.
		adapter.onBeforeSelectedChanged(index);
		int old = selectedIndex;
		selectedIndex = index;
		for (int i = 0; i < getChildCount(); i++) {
			// Every tab's background is set again, so tabs added since the last select are covered
			// too.
			getChildAt(i).setBackgroundDrawable(i == index ? selectedDrawable : adapter.getNormalDrawable());
		}
		adapter.onSelectedChanged(old, index);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is looked up at click time, so it stays right after children are
				// inserted or removed.
				select(indexOfChild(v));
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (adapter != null) {
			// The adapter hears after every layout pass, with this layout's bounds.
			adapter.onLayoutFinished(l, t, r, b);
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (adapter != null) {
			adapter.computeScroll();
		}
	}
}
