package cn.meltavo.mveker;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.meltavo.mveker.vo.ModuleGroup;

/**
 * The screen of a module group that shows nothing: a group with no module, or a module whose data
 * the server has not got ("emptyInfo" says why).
 */
public class EmptyActivity extends BaseActivity {

	private ModuleGroup moduleGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.empty);
		moduleGroup = getIntent().getParcelableExtra("moduleGroup");
		setModuleStyle();
		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);
		String info = getIntent().getStringExtra("emptyInfo");
		((TextView) findViewById(R.id.content_empty_text)).setText(info != null ? info : res.getString(R.string.no_info));
	}

	@Override
	public String getTopBarTitle() {
		// Without a group the bar keeps the title it shows.
		return moduleGroup != null ? moduleGroup.groupname : null;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_return) {
			if (parent == null) {
				finish();
			} else {
				// Hosted, back is handled by the group rather than closing this screen alone.
				parent.onBackPressed();
			}
		}
	}
}
