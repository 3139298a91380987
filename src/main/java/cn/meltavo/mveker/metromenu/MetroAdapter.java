/*
 * Adapter for one grid page of Metro tiles, where each item is a ModuleGroup and tile sizes come
 * from MetroConfigure. A group with a null name becomes a blank tile. Other groups get a colour
 * cycled by position, a label, an icon that is either a bundled resource or fetched
 * asynchronously, and an unread badge when one of their modules is the message type.
 */
package cn.meltavo.mveker.metromenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.meltavo.mveker.R;
import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.util.Constants;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.ModuleGroup;

import java.util.ArrayList;

/**
 * The tiles of one Metro page: each module group as a coloured tile with its icon and name (the
 * group with the message module shows the unread count); the groups that fill up the last page
 * are blank tiles.
 */
public class MetroAdapter extends BaseAdapter {

	/**
	 * Tile backgrounds are chosen by position modulo 4: positions 0, 4 and 8 are blue, positions 1
	 * and 5 are green, and so on.
	 */
	private static final int[] TILES = { R.drawable.btn_metro_item_blue_selector, R.drawable.btn_metro_item_green_selector,
			R.drawable.btn_metro_item_orange_selector, R.drawable.btn_metro_item_red_selector };

	/**
	 * Public and kept by reference, so the caller's changes appear after notifyDataSetChanged.
	 */
	public ArrayList<Parcelable> mList;
	private final Context context;

	public MetroAdapter(Context context, ArrayList<Parcelable> list) {
		this.context = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.metro_main_item, null);
		// MetroConfigure.init must have run first, or the tile is 0 by 0.
		view.setLayoutParams(new AbsListView.LayoutParams(MetroConfigure.itemWidth, MetroConfigure.itemHeight));
		ModuleGroup group = (ModuleGroup) mList.get(position);
		// Groups with a null name are the padding entries that fill a page, and they get only a
		// blank background.
		if (group.groupname == null) {
			view.findViewById(R.id.metro_item_layout).setBackgroundResource(R.drawable.btn_metro_item_blank_selector);
			return view;
		}
		// Colours cycle with position. The next statement labels the group with the personal
		// centre string when its id is TAG_SET, and with its own name otherwise.
		view.findViewById(R.id.metro_item_layout).setBackgroundResource(TILES[position % TILES.length]);
		((TextView) view.findViewById(R.id.metro_block_name)).setText(group.id == Constants.TAG_SET
				? context.getResources().getString(R.string.personal_center) : group.groupname);
		final ImageView icon = (ImageView) view.findViewById(R.id.metro_block_image);
		// Every .png is removed from the icon address and the result goes to
		// CheckUtil.getModuleIconId. A positive id is used as a drawable resource. Otherwise a
		// non-empty name triggers a 96 by 96 fetch of the full address.
		String name = group.iconUrl == null ? "" : group.iconUrl.replace(".png", "");
		int id = CheckUtil.getModuleIconId(name, context);
		if (id > 0) {
			icon.setImageResource(id);
		} else if (name.length() > 0) {
			CommImageFetcher.loadPngImageFromResUri(context, group.iconUrl, 96, 96, new CommImageFetcher.OnImageFetchedListener() {
				@Override
				public void onImageFetched(String uri, Bitmap bitmap) {
					if (bitmap != null) {
						// The fetched bitmap passes through CheckUtil.createRGBImage1 before
						// display. A null bitmap leaves the icon as inflated.
						icon.setImageBitmap(CheckUtil.createRGBImage1(bitmap));
					}
				}
			});
		}
		TextView msg = (TextView) view.findViewById(R.id.metro_module_msg);
		int count = ShareDataLocal.getInstance(context).getNewMessageCount();
		// The same stored unread count applies to every group that contains a message module. When
		// the count is zero, the badge keeps its layout visibility.
		for (Module m : group.moduleList) {
			if (m.moduletypeid == Constants.TAG_MESSAGE && count > 0) {
				msg.setText(String.valueOf(count));
				msg.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}
}
