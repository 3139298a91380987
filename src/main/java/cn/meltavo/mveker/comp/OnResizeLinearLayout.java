/*
 * A LinearLayout that reports each size change to one listener after its own handling.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 尺寸改变时通知监听者的LinearLayout，页面据此判断软键盘是否弹出（高度变小即弹出）。
 */
public class OnResizeLinearLayout extends LinearLayout {

	public interface OnResizeListener {
		void onResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener mListener;

	public OnResizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnResizeListener(OnResizeListener l) {
		mListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Also fires on the first layout, when oldw and oldh are 0; a later drop in height, such
		// as from 800 to 500, is the shrink that is read as the keyboard opening.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onResize(w, h, oldw, oldh);
		}
	}
}
