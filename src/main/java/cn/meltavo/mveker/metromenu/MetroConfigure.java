package cn.meltavo.mveker.metromenu;

import android.content.Context;

import cn.meltavo.mveker.R;

/** Sizes of the Metro screen: the number of pages and a tile's side (two tiles a row). */
public class MetroConfigure {

	public static int countPages = 0;
	public static int itemSize = 0;

	public static void init(Context context) {
		int margin = context.getResources().getDimensionPixelSize(R.dimen.metro_item_margin);
		itemSize = (context.getResources().getDisplayMetrics().widthPixels - margin * 3) / 2;
	}
}
