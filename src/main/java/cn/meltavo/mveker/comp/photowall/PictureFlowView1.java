/*
 * Builds one picture-wall cell by inflating the item layout and setting its description from the
 * magazine. The image view is left for the caller to fill.
 */
package cn.meltavo.mveker.comp.photowall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.meltavo.mveker.R;
import cn.meltavo.mveker.vo.Magazine;

public class PictureFlowView1 extends LinearLayout {
	private Context context;
	private ImageView imgView;
	private TextView descView;
	private View itemView;

	private Magazine magazine;

	public PictureFlowView1(Context context, Magazine magazine) {
		super(context);
		this.magazine = magazine;
		this.context = context;
		Init();
	}

	private void Init() {
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		itemView = LayoutInflater.from(context).inflate(
				R.layout.picture_catalog_waterfall_item, null);
		imgView = (ImageView) itemView.findViewById(R.id.picture_catalog_item_img);
		this.descView = (TextView) itemView.findViewById(R.id.picture_catalog_item_desc);
		
		// The empty-text default is written back into the shared magazine object, so later readers
		// of contentText see "" instead of null.
		if (magazine.contentText == null || magazine.contentText.length() == 0) {
			magazine.contentText = "";
		}
		descView.setText(magazine.contentText);
		
		// Full width with wrapped height, so the cell's height follows the image set into it.
		this.setLayoutParams(lp);
		addView(itemView);
	}
}
