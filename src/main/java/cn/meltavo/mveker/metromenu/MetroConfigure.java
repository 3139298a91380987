package cn.meltavo.mveker.metromenu;

import android.content.Context;
import android.util.DisplayMetrics;

import cn.meltavo.mveker.R;

/**
 * Sizes of the Metro screen: the number of pages, and a tile's size (two tiles a row, four rows
 * a page, which leaves room for the page number below).
 */
public class MetroConfigure {

	public static int countPages = 0;
	public static int itemWidth = 0;
	public static int itemHeight = 0;

	public static void init(Context context) {
		int margin = context.getResources().getDimensionPixelSize(R.dimen.metro_item_margin);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Two tiles across with three margins (left, between, right). With 480 px and a 10 px
		// margin: (480 - 30) / 2 = 225.
		itemWidth = (dm.widthPixels - margin * 3) / 2;
		// Four rows with five margins and 120 dp kept free, capped at the width. With 800 px, a 10
		// px margin and density 1.5: (800 - 50 - 180) / 4 = 142.
		itemHeight = Math.min(itemWidth, (dm.heightPixels - margin * 5 - (int) (120 * dm.density)) / 4);
	}
}
