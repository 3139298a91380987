/*
 * Shows a list of stores passed in by the caller and lets the user open each one in a detail
 * screen. The list, title and zoom level arrive as intent extras. A tap starts the detail screen
 * for a result. When it returns, the reply is passed back to this screen's own caller and the
 * screen closes. Back, return and route-map buttons also close it through pageTurn.
 */
package cn.meltavo.mveker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.MenDian;

import com.baidu.mapapi.GeoPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MenDianListActivity extends BaseActivity {

	private String titleName;
	private ArrayList<Parcelable> menDianList = new ArrayList<Parcelable>();
	private MenDian chooseMendian = null;
	/**
	 * Passed back unchanged through pageTurn so the caller can restore its map zoom; 12 is the
	 * fallback when the extra is absent.
	 */
	private int zoomLevel = 12;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mendian_list);

		Bundle bundle = getIntent().getExtras();
		// The adapter and the click handler index this same list, so a tapped position always
		// matches the row shown.
		menDianList = bundle.getParcelableArrayList("menDianList");
		titleName = bundle.getString("titleName");
		zoomLevel = bundle.getInt("zoomLevel",12);

		setModuleStyle();
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		btnRouteMap.setVisibility(View.VISIBLE);

		ListView mendianListView = (ListView) findViewById(R.id.mendian_list);
		mendianListView.setAdapter(new MenDianAdapter(this, menDianList));
		mendianListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// The position is sent along so the detail screen can echo it back, letting the
				// caller tell which list entry was chosen.
				MenDian musicClick = (MenDian) menDianList.get(position);
				// 跳转的页面
				Intent intent = new Intent(MenDianListActivity.this, MenDianDetailActivity.class);
				intent.putExtra("mendian", musicClick);
				intent.putExtra("position", position);
				// 跳转
				startActivityForResult(intent, 3);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed detail results are ignored, and this screen stays open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 3:
					boolean isRoute = data.getBooleanExtra("isRoute", false);
					if(isRoute){
						// chooseMendian is set only on this route branch. The non-route branch
						// below sends whatever value it already holds, which is null unless a
						// route was chosen earlier.
						chooseMendian = (MenDian)data.getExtras().getParcelable("mendian");
						int position = data.getIntExtra("position", -1);
						// A position of -1 means the detail screen sent none, so the reply falls
						// back to pageTurn, which carries zoomLevel instead of a position.
						if(position != -1){
							Intent intent = new Intent();
							intent.putExtra("isRoute", true);
							intent.putExtra("position", position);
							intent.putExtra("mendian", chooseMendian);
							setResult(RESULT_OK, intent);
							finish();
						}else{
							pageTurn(true);
						}
					}else{
						int position = data.getIntExtra("position", -1);
						if(position != -1){
							Intent intent = new Intent();
							intent.putExtra("isRoute", false);
							intent.putExtra("position", position);
							intent.putExtra("mendian", chooseMendian);
							setResult(RESULT_OK, intent);
							finish();
						}else{
							pageTurn(false);
						}
					}
					break;

			}
		}
	}

	/**
	 * Every exit from this screen reports RESULT_OK, so the caller must check isRoute and the
	 * presence of position to learn what happened.
	 */
	private void pageTurn(boolean isRoute) {
		Intent intent = new Intent();
		intent.putExtra("isRoute", isRoute);
		intent.putExtra("mendian", chooseMendian);
		intent.putExtra("zoomLevel", zoomLevel);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		pageTurn(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_return:
			// The return and route-map buttons behave the same: both close the list without
			// choosing a route.
			case R.id.btn_route_map:
				onBackPressed();
				break;
		}
	}

	@Override
	public String getTopBarTitle() {
		return titleName;
	}

	private class MenDianAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<Parcelable> mList = new ArrayList<Parcelable>();
		/**
		 * One built row per position, sized once from the list. convertView is ignored, so each
		 * row is inflated only once and its distance text is never recomputed.
		 */
		private View[] views;

		public MenDianAdapter(Context context, ArrayList<Parcelable> list) {
			mContext = context;
			mList = list;
			views = new View[list.size()];
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			// Every item reports id 0, so the long id passed to the click handler carries no
			// meaning.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MenDian mendian = (MenDian) mList.get(position);
			if (views[position] == null) {
				View view = LayoutInflater.from(mContext).inflate(R.layout.mendian_list_item, null);
				TextView mendianName = (TextView) view.findViewById(R.id.mendian_name);
				TextView mendianDistent = (TextView) view.findViewById(R.id.mendian_distent);
				TextView mendianAddress = (TextView) view.findViewById(R.id.mendian_address);
				mendianName.setText(mendian.subname);
				mendianAddress.setText(mendian.address);

				GeoPoint myPoint = ShareDataLocal.getInstance(mContext).getLastGeoPoint();
				// With no last known location, the distance field keeps its layout default.
				if (myPoint != null) {
					DecimalFormat df = new DecimalFormat("#.##");
					// GeoPoint stores microdegrees, so 39904200 / 1000000.0 gives 39.9042 degrees.
					// The result is treated as metres: 1234.5 / 1000 formats with "#.##" as "1.23"
					// before the kilometre label.
					double distant = CheckUtil.getDistance(myPoint.getLatitudeE6() / 1000000.0, myPoint.getLongitudeE6() / 1000000.0, mendian.latitude, mendian.longtitude);
					mendianDistent.setText(df.format(distant / 1000) + res.getString(R.string.kilometer));
				}
				views[position] = view;
			}
			return views[position];
		}
	}
}
