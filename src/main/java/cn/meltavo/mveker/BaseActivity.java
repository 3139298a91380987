package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;

/**
 * Base of the module screens. A screen hosted in a group (main screen or ContainerActivity) uses
 * the group's top bar; a screen that runs on its own gets a top bar of its own, put above its
 * layout by setModuleStyle.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	protected Resources res;
	/** The group this screen runs in, or null when it runs on its own. */
	protected BaseActivityGroup parent;
	protected ProgressBar loadingBar;

	// 顶部栏：topbar 是整条栏，topbarTurnpage 是翻页样式，topbarWeb 是网页样式
	protected View topbar, topbarTurnpage, topbarWeb;
	protected TextView topTitle;
	protected View btnNext, btnPre, btnCardExpend, btnMineCoupon, btnShopingChat, btnRefresh, btnRouteMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res = getResources();
		// Only a BaseActivityGroup host counts; under any other parent, parent stays null and the
		// screen acts on its own.
		if (getParent() instanceof BaseActivityGroup) {
			parent = (BaseActivityGroup) getParent();
		}
	}

	/** The title for the top bar; null keeps the title that is shown. */
	public abstract String getTopBarTitle();

	/** The top bar layout of a colour style: 2 green, 3 orange, 4 red, 5 blank, 6 white, else blue. */
	public static int getToprid(int colorStyle, Context context) {
		switch (colorStyle) {
		case 2:
			return R.layout.topbar_fling_tab_ex_green;
		case 3:
			return R.layout.topbar_fling_tab_ex_orange;
		case 4:
			return R.layout.topbar_fling_tab_ex_red;
		case 5:
			return R.layout.topbar_fling_tab_ex_blank;
		case 6:
			return R.layout.topbar_fling_tab_ex_white;
		default:
			return R.layout.topbar_fling_tab_ex_default;
		}
	}

	public void setModuleStyle() {
		setModuleStyle(true);
	}

	/**
	 * Finds the top bar (the nearest one of this screen and its groups, else adds one), takes its
	 * buttons and sets the title. isTurnpage shows the page-turn bar and hides the web bar; false
	 * leaves that choice to the screen. The page arrows are shown and the other buttons hidden.
	 */
	public void setModuleStyle(boolean isTurnpage) {
		topbar = null;
		// Walks from this screen out through its groups, and the first top bar found wins. A
		// hosted screen therefore uses its group's bar.
		for (Activity a = this; a != null && topbar == null; a = a.getParent()) {
			topbar = a.findViewById(R.id.topbar_root);
		}
		if (topbar == null) {
			int colorStyle = ShareDataLocal.getInstance(this).getColorStyle();
			topbar = LayoutInflater.from(this).inflate(getToprid(colorStyle, this), null);
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			// The first child of content is the layout set by setContentView, so this must run
			// after it. Without a layout only the bar is added.
			View page = content.getChildAt(0);
			LinearLayout box = new LinearLayout(this);
			box.setOrientation(LinearLayout.VERTICAL);
			box.addView(topbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (page != null) {
				content.removeView(page);
				// Height 0 with weight 1 lets the page fill the space below the bar.
				box.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			}
			content.addView(box);
		}
		topbarTurnpage = topbar.findViewById(R.id.magazine_top_bar);
		topbarWeb = topbar.findViewById(R.id.topbar_web);
		topTitle = (TextView) topbar.findViewById(R.id.magazine_top_title);
		btnNext = topbar.findViewById(R.id.btn_next_page);
		btnPre = topbar.findViewById(R.id.btn_pre_page);
		btnCardExpend = topbar.findViewById(R.id.btn_app_card_expend);
		btnMineCoupon = topbar.findViewById(R.id.btn_favor_mine_coupon);
		btnShopingChat = topbar.findViewById(R.id.btn_shoping_chat);
		btnRefresh = topbar.findViewById(R.id.btn_refresh);
		btnRouteMap = topbar.findViewById(R.id.btn_route_map);
		// The screen's own progress bar is preferred over the one in the bar.
		loadingBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		if (loadingBar == null) {
			loadingBar = (ProgressBar) topbar.findViewById(R.id.loading_progressbar);
		}

		topbar.setVisibility(View.VISIBLE);
		if (isTurnpage) {
			topbarTurnpage.setVisibility(View.VISIBLE);
			topbarWeb.setVisibility(View.GONE);
		}
		btnNext.setVisibility(View.VISIBLE);
		btnPre.setVisibility(View.VISIBLE);
		btnCardExpend.setVisibility(View.GONE);
		btnMineCoupon.setVisibility(View.GONE);
		btnShopingChat.setVisibility(View.GONE);
		btnRefresh.setVisibility(View.GONE);
		btnRouteMap.setVisibility(View.GONE);
		// the screens' onClick serves the top bar's buttons that they show
		for (View button : new View[] { btnCardExpend, btnMineCoupon, btnShopingChat, btnRefresh, btnRouteMap }) {
			button.setOnClickListener(this);
		}
		loadingBar.setVisibility(View.GONE);
		// 侧滑菜单样式：左边是菜单按钮，不是返回按钮
		boolean inMenu = false;
		// A sliding menu at any level above counts, not only the direct parent.
		for (Activity a = getParent(); a != null; a = a.getParent()) {
			inMenu |= a instanceof SlidingMenuMainActivity;
		}
		for (int id : new int[] { R.id.btn_return, R.id.btn_left_menu, R.id.btn_left_web_menu }) {
			View button = topbar.findViewById(id);
			button.setOnClickListener(this);
			// Inside a sliding menu the two menu buttons show and return hides; otherwise the
			// reverse. Every top bar layout needs all three ids.
			button.setVisibility(inMenu == (id != R.id.btn_return) ? View.VISIBLE : View.GONE);
		}

		String title = getTopBarTitle();
		if (title != null) {
			topTitle.setText(title);
		}
	}

	/** A result that reached the group is handed on to the screen in it. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	/** The screens handle their own buttons (the return button too). */
	@Override
	public void onClick(View v) {
	}
}
