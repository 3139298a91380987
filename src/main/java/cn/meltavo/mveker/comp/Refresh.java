/*
 * A compound view that inflates comp_refresh and switches between an image and a progress bar.
 * refreshLoading shows the spinner in place of the image, and refreshFinished does the reverse.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.meltavo.mveker.R;

public class Refresh extends FrameLayout {
	private ImageView btn;
	private RefreshClickListener listener;
	private ProgressBar pb;

	public Refresh(Context context) {
		super(context);
		// Every constructor runs init, so the layout is present however the view is created.
		init();
	}

	public Refresh(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Refresh(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The layout is inflated with no root, so size is set explicitly on addView.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.comp_refresh, null);
		btn = (ImageView) view.findViewById(R.id.comp_refresh_img);
		pb = (ProgressBar) view.findViewById(R.id.comp_refresh_progressbar);
		addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	public void refreshFinished() {
		btn.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps both views' space, so the frame keeps its size when
		// toggling.
		pb.setVisibility(View.INVISIBLE);
	}

	public void refreshLoading() {
		btn.setVisibility(View.INVISIBLE);
		pb.setVisibility(View.VISIBLE);
	}

	public interface RefreshClickListener {
		public void onClick();
	}
}
