/*
 * Shows a card's extension entries beneath a screenshot of the previous screen, which slides aside
 * to reveal them. It needs AppCardActivity.preBitMap and finishes at once without it; the back key
 * and the return button slide the screenshot back, and the activity finishes once the scroll
 * returns to zero.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.meltavo.mveker.comp.ExtLinerLayout;
import cn.meltavo.mveker.vo.AppCard;
import cn.meltavo.mveker.vo.AppCardExtend;

public class AppCardExpendActivity extends Activity implements View.OnClickListener{

	private ExtLinerLayout mScrollLayout;
	private int redundant=100;// 右侧剩余宽度
	private AppCard appCard;
	private LinearLayout infoTable;
	private int moved;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_card_expend);
		if(AppCardActivity.preBitMap == null) {
			this.finish();
		}else{
			mScrollLayout = (ExtLinerLayout) findViewById(R.id.app_card_root);
			appCard = (AppCard) this.getIntent().getExtras().get("appCard");
			initExpandInfo();
			// A sixth of the screen width stays covered by the screenshot, e.g. 180 pixels on a
			// 1080-pixel screen.
			redundant = App.getMetrics(this).widthPixels / 6;
			mScrollLayout.init(redundant, AppCardActivity.preBitMap);

			mScrollLayout.setOnScrollFinished(new ExtLinerLayout.OnScrollFinished() {
	
				@Override
				public void onScrollFinished(int scrollX, int scrollY) {
					// When the scroll ends back at the left edge, the screen closes.
					if(scrollX <= 0){
						AppCardExpendActivity.this.finish();
					}
				}
			});
	
			mScrollLayout.getPreScreen().setOnClickListener(this);
			// Slides the screenshot by its width minus the remaining strip, e.g. 1080 - 180 = 900
			// pixels, with 1000 as the duration argument.
			moved = AppCardActivity.preBitMap.getWidth() - redundant;
			mScrollLayout.snapToDx(moved, 1000);
		}
	}
	private void initExpandInfo(){
		infoTable = (LinearLayout)findViewById(R.id.app_card_expand_table);

		// Iterates in reverse, so the last entry is added first; a null entry still adds a row
		// with the layout's default text.
		for(int i = appCard.extendList.size() - 1 ; i >= 0  ;i--){
			AppCardExtend item = appCard.extendList.get(i);
			View view = LayoutInflater.from(this).inflate(R.layout.app_card_expend_item, null);
			TextView name = (TextView)view.findViewById(R.id.app_card_expend_name);
			TextView content = (TextView)view.findViewById(R.id.app_card_expend_content);
			if(item != null){
				name.setText(item.key+":");
				content.setText(item.value);
			}
			infoTable.addView(view);
		}
	
	}
	@Override
	public void onBackPressed() {
		// The first back press slides the screenshot back and clears moved, so a second press uses
		// the default back behaviour.
		if(moved > 0){
			mScrollLayout.snapToDx(-moved, 1000);
			mScrollLayout.postInvalidate();
			moved = 0;
		}else{
			super.onBackPressed();
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Sliding back only starts once the current scroll has finished; pressing return
		// mid-scroll finishes the activity directly.
		if(mScrollLayout.isFinishedScroll()&&(v == mScrollLayout.getPreScreen()||id==R.id.btn_return)) {
			mScrollLayout.snapToDx(-moved, 1000);
			mScrollLayout.postInvalidate();
		}else if(id== R.id.btn_return){
			finish();
		}
	}

}
