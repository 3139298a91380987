/*
 * Drives the app in Robolectric through its start: the splash screen, the guest login, the
 * first-start guide, each of the three main-screen styles and the routing from a module group to
 * its screen. Each test launches one app id through AppRun and then moves between screens with the
 * helpers tap, next, current and back, checking the type and texts of each screen it reaches. App
 * 1 gives the tab screen, app 2 the metro screen and app 3 the sliding menu. The fake server's
 * rows are shared between tests, so a test that changes them puts them back in a finally block.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.metromenu.MetroMainActivity;
import cn.meltavo.mveker.slidingmenu.SlidingMenuMainActivity;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.server.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The start: splash, guest login, guide, the three main screens and module routing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartLogsInAGuestAndGoesThroughTheGuide() {
		// Passing true makes this a first start, so the guide comes after the splash; the
		// later-start test passes false and gets the main screen directly.
		AppRun.launch(1, true);
		Activity guide = AppRun.next();
		assertTrue(guide instanceof FirstNavigationActivity);
		User guest = ShareDataLocal.getInstance(guide).getUserInfo();
		assertNotNull(guest);
		// A positive uteid shows that the guest login stored an id before the guide appeared.
		assertTrue(guest.uteid > 0);

		AppRun.tap(guide, guide.getString(R.string.later));
		Activity main = AppRun.next();
		assertTrue(main instanceof FlingTabMainActivity);
		assertNotNull(AppRun.find(main.getWindow().getDecorView(), "Home"));
	}

	@Test
	public void theGuidesLoginLogsInAUserOfTheAppThatStarted() {
		// insert takes the table name, then the column it fills with a new id, then column and
		// value pairs. The returned row carries the new userid that is compared at the end. The
		// user belongs to app 3, which is the app launched next.
		JSONObject user = Server.data().insert("users", "userid", "entid", 3, "username", "15911220033", "nickname", "Lu",
				"mobile", "15911220033", "email", "", "iconuri", "", "userpass", "lotus*77");
		AppRun.launch(3, true);
		Activity guide = AppRun.next();
		((TextView) guide.findViewById(R.id.first_navigation_login_phone)).setText("15911220033");
		((TextView) guide.findViewById(R.id.first_navigation_login_pwd)).setText("lotus*77");
		guide.findViewById(R.id.btn_first_navigation_login_submit).performClick();
		// Waiting for the toast lets the login's answer arrive before the next screen is read.
		AppRun.waitForToast("Logged in");
		Activity main = AppRun.next();
		assertTrue(main instanceof SlidingMenuMainActivity);
		// The stored user is now the inserted one, not the guest that the start created.
		assertEquals(user.optLong("userid"), ShareDataLocal.getInstance(main).getUserInfo().userid);
		assertNotNull(AppRun.find(main.getWindow().getDecorView(), "Our card"));
	}

	@Test
	public void laterStartShowsTheCachedAppData() throws Exception {
		// A first run of app 1 fills the cache that the second launch reads.
		AppRun.mainScreen(1);
		// the server's data changes; the next start shows what the first one cached
		JSONObject home = Server.data().get("modulegroups", "groupid", 11L);
		Server.data().update(home, "groupname", "Changed");
		try {
			Activity splash = AppRun.launch(1, false);
			Activity main = AppRun.next();
			assertTrue(main instanceof FlingTabMainActivity);
			assertNotNull(AppRun.find(main.getWindow().getDecorView(), "Home"));
			// If the splash had fetched fresh data, the tab would read Changed instead of Home.
			assertNull(AppRun.find(main.getWindow().getDecorView(), "Changed"));
			assertTrue(splash.isFinishing());
		} finally {
			// The same row object is passed back, so later tests still find the group Home.
			Server.data().update(home, "groupname", "Home");
		}
	}

	@Test
	public void mainStyle5IsTheTabScreenWithAMoreTab() {
		Activity main = AppRun.mainScreen(1);
		assertTrue(main instanceof FlingTabMainActivity);
		// 6 groups and "Me": 4 tabs, the fifth opens the other three
		AppRun.tap(main, main.getString(R.string.comment_more_info));
		Activity more = AppRun.current(main, ModuleGroupMoreActivity.class);
		// The more screen fills in its group list later, so the test waits for a group name before
		// it checks the personal centre row.
		AppRun.waitFor(() -> AppRun.find(more.getWindow().getDecorView(), "Community") != null);
		assertNotNull(AppRun.find(more.getWindow().getDecorView(), main.getString(R.string.personal_center)));
	}

	@Test
	public void mainStyle2IsTheMetroScreen() {
		Activity main = AppRun.mainScreen(2);
		assertTrue(main instanceof MetroMainActivity);
		AppRun.tap(main, "Messages");
		assertTrue(AppRun.next() instanceof MessageActivity);
	}

	@Test
	public void theMetroScreenShowsThePagesOfTheGroupsThatALoginBrings() {
		Activity main = AppRun.mainScreen(2);
		ViewGroup pages = main.findViewById(R.id.views);
		assertEquals(1, pages.getChildCount());
		// The new user has entid 2, so it can log in to the app launched above.
		Server.data().insert("users", "userid", "entid", 2, "username", "15911220044", "nickname", "Ke",
				"mobile", "15911220044", "email", "", "iconuri", "", "userpass", "pine*55");
		// meanwhile the shop adds five groups: nine tiles, two pages
		List<JSONObject> added = new ArrayList<JSONObject>();
		// The added rows are kept so that the finally block removes exactly these five.
		for (int i = 0; i < 5; i++) {
			added.add(Server.data().insert("modulegroups", "groupid", "appid", 2, "groupname", "New " + i,
					"groupicon", "icon_home.png", "grouporderflag", 4 + i));
		}
		try {
			AppRun.tap(main, main.getString(R.string.personal_center));
			SetActivity set = AppRun.next();
			set.findViewById(R.id.set_login_out).performClick();
			UserLoginActivity login = AppRun.next();
			((TextView) login.findViewById(R.id.user_login_edit_name)).setText("15911220044");
			((TextView) login.findViewById(R.id.user_login_edit_password)).setText("pine*55");
			login.findViewById(R.id.user_btn_commit).performClick();
			AppRun.waitForToast("Logged in");
			// pages is the view that was found before the logout, so a change in its child count
			// shows that the main screen rebuilt its tiles after returning from the login.
			AppRun.back(login, set);
			AppRun.back(set, main);
			AppRun.waitFor("the second page", () -> pages.getChildCount() == 2);
		} finally {
			Server.data().rows("modulegroups").removeAll(added);
		}
	}

	@Test
	public void mainStyle6IsTheSlidingMenuScreen() {
		Activity main = AppRun.mainScreen(3);
		assertTrue(main instanceof SlidingMenuMainActivity);
		AppRun.tap(main, "Our card");
		// getParent() == main shows that the card screen is embedded in the main activity as its
		// child.
		assertTrue(AppRun.current(main, AppCardActivity.class).getParent() == main);
	}

	@Test
	public void aGroupWithNoModuleShowsTheEmptyScreen() {
		Activity main = AppRun.mainScreen(1);
		// Coming soon is a group with no module, so the child screen shown is the empty one.
		AppRun.tap(main, "Coming soon");
		EmptyActivity empty = AppRun.current(main, EmptyActivity.class);
		assertNotNull(AppRun.find(empty.getWindow().getDecorView(), empty.getString(R.string.no_info)));
	}

	@Test
	public void aGroupWithOneModuleShowsThatModule() {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, "Messages");
		AppRun.current(main, MessageActivity.class);
	}

	@Test
	public void aGroupWithSeveralModulesShowsThemAsTabs() {
		Activity main = AppRun.mainScreen(1);
		// App 1 opens on a group with several modules, so the container appears without any tap.
		ContainerActivity container = AppRun.current(main, ContainerActivity.class);
		for (String module : new String[] { "News", "Products", "Offers", "Pictures", "Activities" }) {
			assertNotNull(module, AppRun.find(container.getWindow().getDecorView(), module));
		}
		AppRun.current(container, MagazineCatalogWaterFallActivity.class);
	}

	@Test
	public void tappingAModuleOpensTheScreenOfItsType() {
		Activity main = AppRun.mainScreen(1);
		ContainerActivity container = AppRun.current(main, ContainerActivity.class);
		// The screen a tab opens depends on the module's type: Offers opens the favor catalog and
		// Products opens the product catalog.
		AppRun.tap(container, "Offers");
		AppRun.current(container, FavorCatalogWaterFallActivity.class);
		AppRun.tap(container, "Products");
		AppRun.current(container, ProductCatalogWaterFallActivity.class);
	}

	@Test
	public void withTheServerUnreachableTheSplashSaysSoAndCloses() throws Exception {
		AppRun.install();
		// no server: one that an earlier test started stops when its owner thread is interrupted
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("cn.meltavo.server")) {
				t.interrupt();
				// join waits up to five seconds for each server thread to end.
				t.join(5000);
			}
		}
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AppRun.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog must show the weak-network text, and its positive button must close the
		// splash.
		assertEquals(splash.getString(R.string.netword_weak_try_again), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertTrue(splash.isFinishing());
	}
}
