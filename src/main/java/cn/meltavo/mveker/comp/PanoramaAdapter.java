/*
 * Adapts a list of drawable resource ids into image rows, one row per id in list order.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.meltavo.mveker.R;

import java.util.ArrayList;

/**
 * The panorama list: one row per picture (a drawable id), in the list's order.
 */
public class PanoramaAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Integer> mList;

	public PanoramaAdapter(Context context, ArrayList<Integer> list) {
		mContext = context;
		mList = list;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated against parent without attaching it, so the row keeps the layout params
			// from its XML; reused rows get their image set again below.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.panorama_image, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.panorama_image_item);
		image.setImageResource(mList.get(position));
		return convertView;
	}
}
