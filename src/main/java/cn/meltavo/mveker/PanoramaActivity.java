/*
 * Shows a list driven by PanoramaAdapter over an integer list that starts empty, then jumps the
 * selection far down.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import cn.meltavo.mveker.comp.PanoramaAdapter;

import java.util.ArrayList;

public class PanoramaActivity extends Activity {
	
	private ArrayList<Integer> datalist = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.panorama);
		initView();
	}

	private void initView() {
		ListView lv = (ListView) findViewById(R.id.panorama_list);
		PanoramaAdapter adapter = new PanoramaAdapter(this, datalist);
		lv.setAdapter(adapter);
		// 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int.
		lv.setSelection(1024 * 1024 * 1024);
	}

}
