/*
 * Builds one tab for each module of the ModuleGroup passed in "moduleGroup". Selecting a tab
 * starts that module's screen through the local activity manager under a single id and puts its
 * window below the tabs. setColorStyle picks the tab highlight from colorStyle and, when this
 * group has no parent, inflates its own top bar with a return button. Results and load notices
 * pass through the group: results down to the shown module screen, load notices up to an enclosing
 * group.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.meltavo.mveker.comp.BaseActivityGroup;
import cn.meltavo.mveker.comp.GlideItemLayout;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.Module;
import cn.meltavo.mveker.vo.ModuleGroup;

/**
 * The screen of a module group with several modules: a tab for each module, and the module's own
 * screen below the tabs. Run on its own (from the Metro screen or the "more" list) it has a top bar
 * of its own; inside a main screen it uses the main screen's.
 */
public class ContainerActivity extends BaseActivityGroup {

	private GlideItemLayout tabScrollLayout;
	private LinearLayout container;
	private ModuleGroup moduleGroup;
	private int selectedTabDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.container);
		// Read before setColorStyle, which uses the group name for the top bar.
		moduleGroup = getIntent().getParcelableExtra("moduleGroup");
		tabScrollLayout = (GlideItemLayout) findViewById(R.id.container_fling_tab_scrollview);
		container = (LinearLayout) findViewById(R.id.container_fling_tab_container);
		// Runs after tabScrollLayout is found, because it sets the layout's selected drawable.
		setColorStyle();
		tabScrollLayout.init(new GlideItemLayout.LayoutAdapter() {
			public void onBeforeSelectedChanged(int selectedIndex) {
			}

			public void onSelectedChanged(int oldSelectedIndex, int selectedIndex) {
				// Tabs are added in moduleList order, so the tab index is the module's index in
				// the list.
				switchModule(moduleGroup.moduleList.get(selectedIndex));
			}

			public Drawable getSelectedDrawable() {
				return getResources().getDrawable(selectedTabDrawable);
			}

			public Drawable getNormalDrawable() {
				return getResources().getDrawable(android.R.color.transparent);
			}

			public void onLayoutFinished(int l, int t, int r, int b) {
			}

			public void computeScroll() {
			}
		});
		for (Module module : moduleGroup.moduleList) {
			View item = LayoutInflater.from(this).inflate(R.layout.fling_tab_main_item, null);
			((TextView) item.findViewById(R.id.tab_module_name)).setText(CheckUtil.getFitText(module.name, 12));
			// The icon name is iconUrl without ".png", and a null URL is treated as an empty name;
			// a result of 0 or less falls back to the magazine icon.
			int icon = CheckUtil.getModuleIconId(module.iconUrl == null ? "" : module.iconUrl.replace(".png", ""), this);
			((ImageView) item.findViewById(R.id.tab_module_icon)).setImageResource(icon > 0 ? icon : R.drawable.icon_magazine);
			tabScrollLayout.addView(item);
		}
		// Called after the loop so tab 0 exists when it is selected.
		tabScrollLayout.select(0);
	}

	/** Shows the module's screen below the tabs. */
	private void switchModule(Module module) {
		Intent intent = CheckUtil.getTabIntent(this, module);
		// A module with no intent keeps the current screen.
		if (intent == null) {
			return;
		}
		// The previous module's window is removed before the new one is attached.
		container.removeAllViews();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Every module uses the id "subActivity", so the manager keeps only one module screen, the
		// one last started.
		Window sub = getLocalActivityManager().startActivity("subActivity", intent);
		container.addView(sub.getDecorView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** The tab highlight of the colour style; on its own, the top bar too. */
	@Override
	public void setColorStyle() {
		// Styles 2, 3 and 4 have their own highlight, and every other value, including 5 and 6,
		// gets blue.
		switch (colorStyle) {
		case 2:
			selectedTabDrawable = R.drawable.tab_host_item_green_selected;
			break;
		case 3:
			selectedTabDrawable = R.drawable.tab_host_item_orange_selected;
			break;
		case 4:
			selectedTabDrawable = R.drawable.tab_host_item_red_selected;
			break;
		default:
			selectedTabDrawable = R.drawable.tab_host_item_blue_selected;
			break;
		}
		tabScrollLayout.setSelectedDrawable(getResources().getDrawable(selectedTabDrawable));
		ViewGroup titleBar = (ViewGroup) findViewById(R.id.container_title_bar);
		// Cleared first so that repeated calls do not stack top bars.
		titleBar.removeAllViews();
		// Inside a main screen this group's bar stays hidden and the main screen's bar is used.
		if (getParent() != null) {
			titleBar.setVisibility(View.GONE);
			return;
		}
		// Inflated straight into titleBar, so the title and return button come from the style's
		// top bar layout.
		View topbar = LayoutInflater.from(this).inflate(BaseActivity.getToprid(colorStyle, this), titleBar);
		((TextView) topbar.findViewById(R.id.magazine_top_title)).setText(moduleGroup.groupname);
		topbar.findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onLoadedSubActivity(boolean isLoginBack) {
		// The load notice goes up only when this group is itself inside a group.
		if (getParent() instanceof BaseActivityGroup) {
			((BaseActivityGroup) getParent()).onLoadedSubActivity(isLoginBack);
		}
	}

	/** A result that reached the main screen is handed on to the module screen shown. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The current activity is the module screen started last by switchModule.
		Activity current = getCurrentActivity();
		if (current instanceof BaseActivity) {
			((BaseActivity) current).handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Inside a main screen, back asks the main screen to confirm exit; on its own it simply
		// closes.
		if (getParent() != null) {
			CheckUtil.exitDialog(getParent());
		} else {
			finish();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
