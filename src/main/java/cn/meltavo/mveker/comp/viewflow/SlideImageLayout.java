/*
 * Builds the views of an image carousel. getSlideImageLayout makes one full-size ImageView per
 * Magazine, tags it with that Magazine, attaches the caller's click listener and loads the first
 * image asynchronously. getCircleImageLayout makes indicator dots, styled as selected for the
 * index last passed to setPageIndex. getLinearLayout wraps a dot with horizontal margins. Dots
 * read pageIndex only when created, so existing dots keep their style after setPageIndex.
 */
package cn.meltavo.mveker.comp.viewflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.vo.Magazine;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * 轮播图的页面与指示圆点：每页是一张图片（tag为其Magazine），圆点标出当前页。
 */
public class SlideImageLayout {

	private Context context;
	/**
	 * Index of the dot drawn as selected; it is read only when a dot is created.
	 */
	private int pageIndex = 0;

	public SlideImageLayout(Context context, ArrayList<Parcelable> list) {
		this.context = context;
	}

	/** 指示圆点由getCircleImageLayout逐个建立，这里无需预备 */
	public void setCircleImageLayout(int length) {
	}

	/** 一页轮播图：取杂志的第一张图片 */
	public View getSlideImageLayout(Magazine item, View.OnClickListener listener) {
		final ImageView iv = new ImageView(context);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Placeholder shown until the fetch callback replaces it.
		iv.setImageResource(R.drawable.default_loading_2);
		iv.setTag(item);
		iv.setOnClickListener(listener);
		// imgUrl is a comma-separated list and only the first entry is shown. A null or empty
		// imgUrl splits into no pieces and gets the fallback image.
		String[] pics = StringUtils.split(item.imgUrl == null ? "" : item.imgUrl, ",");
		if (pics == null || pics.length == 0) {
			iv.setImageResource(R.drawable.default_img_2);
		} else {
			// Requests an image sized to the screen width and a third of its height, for example
			// 1080 by 640 on a 1080 by 1920 screen. A null bitmap in the callback also gets the
			// fallback image.
			CommImageFetcher.loadImageFromResUri(context, pics[0], App.getMetrics(context).widthPixels,
					App.getMetrics(context).heightPixels / 3, new CommImageFetcher.OnImageFetchedListener() {
						@Override
						public void onImageFetched(String id, Bitmap bitmap) {
							if (bitmap != null) {
								iv.setImageBitmap(bitmap);
							} else {
								iv.setImageResource(R.drawable.default_img_2);
							}
						}
					});
		}
		return iv;
	}

	/** 第index个圆点，当前页为选中样式 */
	public ImageView getCircleImageLayout(int index) {
		ImageView dot = new ImageView(context);
		dot.setBackgroundResource(index == pageIndex ? R.drawable.dot_selected : R.drawable.dot_none);
		return dot;
	}

	/** 把圆点包进一个带间距的布局，宽高为width、height */
	public View getLinearLayout(View view, int width, int height) {
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		// Puts width/2 on each side of the dot, so 10 px dots get 5 px margins left and right.
		lp.setMargins(width / 2, 0, width / 2, 0);
		layout.addView(view, lp);
		return layout;
	}

	public void setPageIndex(int index) {
		pageIndex = index;
	}
}
