/*
 * Robolectric tests for the picture walls, offers and sales screens. Each one opens a module from
 * app 1's main screen, either directly or through "More", and drives it with synthetic touch
 * events. The waterfall screens keep their cells in column groups inside waterfall_container. The
 * helpers count those cells to watch paging: 30 pictures load first, a pull-down refresh loads
 * them again, and scrolling to the end adds the last two. A horizontal swipe in the detail pager
 * is checked through its "n/total" title.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.meltavo.mveker.comp.waterfall.LazyScrollView;
import cn.meltavo.mveker.local.ShareDataLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The picture, offer and sales jobs, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	/** The module's screen in a group of app 1 (a group of the main screen or of "More"). */
	private static <T extends Activity> T module(String group, String module, Class<T> cls) {
		Activity main = AppRun.mainScreen(1);
		Activity container;
		// A group label on the main screen opens inside main, and the current ContainerActivity is
		// read from there. Otherwise the group sits under "More" and opens as a new screen.
		if (AppRun.find(main.getWindow().getDecorView(), group) != null) {
			AppRun.tap(main, group);
			container = AppRun.current(main, ContainerActivity.class);
		} else {
			AppRun.tap(main, "More");
			AppRun.tap(AppRun.current(main), group);
			container = AppRun.next();
		}
		AppRun.tap(container, module);
		return AppRun.current(container, cls);
	}

	/** The cells that a waterfall (columns in waterfall_container) holds. */
	private static int cells(Activity screen) {
		ViewGroup container = (ViewGroup) screen.findViewById(R.id.waterfall_container);
		int n = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			// Each child of waterfall_container is a column. Its first child is the group that
			// holds the cells, so the total is the sum over all columns.
			n += ((ViewGroup) ((ViewGroup) container.getChildAt(i)).getChildAt(0)).getChildCount();
		}
		return n;
	}

	private static void touch(View v, int action, float x, float y, long time) {
		v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/** Drags a waterfall up to its end and lifts the finger there. */
	private static void scrollToEnd(Activity screen) {
		LazyScrollView scroll = (LazyScrollView) screen.findViewById(R.id.picture_catalog_waterfall_list);
		// The wall is placed 100 px short of its bottom. Then a real drag moves the finger up 180
		// px in six 30 px steps (y 190 down to 10) and lifts it at the end.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight() - scroll.getHeight() - 100);
		long t = SystemClock.uptimeMillis();
		touch(scroll, MotionEvent.ACTION_DOWN, 10, 190, t);
		for (int i = 1; i <= 6; i++) {
			touch(scroll, MotionEvent.ACTION_MOVE, 10, 190 - 30 * i, t + 10 * i);
		}
		touch(scroll, MotionEvent.ACTION_UP, 10, 10, t + 70);
	}

	/** The first cell of a waterfall's column. */
	private static View top(Activity screen, int column) {
		ViewGroup container = (ViewGroup) screen.findViewById(R.id.waterfall_container);
		return ((ViewGroup) ((ViewGroup) container.getChildAt(column)).getChildAt(0)).getChildAt(0);
	}

	/** A waterfall, pulled down, shows the first 30 pictures again, and at its end the last two. */
	private static void pages(Activity wall) {
		// The drag goes from y 10 to 610 in ten 60 px steps. That is well past the refresh header,
		// so the release starts a refresh. Success is seen as refresh_time getting text.
		AppRun.waitFor("the pictures", () -> cells(wall) >= 30);
		View pull = wall.findViewById(R.id.refresh_root);
		long t = SystemClock.uptimeMillis();
		touch(pull, MotionEvent.ACTION_DOWN, 100, 10, t);
		for (int i = 1; i <= 10; i++) {
			touch(pull, MotionEvent.ACTION_MOVE, 100, 10 + 60 * i, t + 10 * i);
		}
		touch(pull, MotionEvent.ACTION_UP, 100, 610, t + 110);
		TextView time = (TextView) wall.findViewById(R.id.refresh_time);
		AppRun.waitFor("the refresh", () -> time.getText().length() > 0);
		// After the refresh the wall holds exactly the first 30 again, and the end scroll adds the
		// remaining 2, for 32 in all.
		AppRun.waitFor("the first 30 pictures", () -> cells(wall) == 30);
		scrollToEnd(wall);
		AppRun.waitFor("the last 2 pictures", () -> cells(wall) == 32);
	}

	/** The picture opened shows as from; a swipe to the left shows the next, to. */
	private static PictureDetailActivity swipeToNext(String from, String to) {
		PictureDetailActivity detail = AppRun.next();
		TextView title = (TextView) detail.findViewById(R.id.picture_page_title);
		assertEquals(from, title.getText().toString());
		View gallery = detail.findViewById(R.id.picture_detail_viewpager);
		long t = SystemClock.uptimeMillis();
		touch(gallery, MotionEvent.ACTION_DOWN, 250, 200, t);
		// The finger moves 200 px to the left in four 50 px steps, from x 250 to 50, and then
		// lifts.
		for (int i = 1; i <= 4; i++) {
			touch(gallery, MotionEvent.ACTION_MOVE, 250 - 50 * i, 200, t + 10 * i);
		}
		touch(gallery, MotionEvent.ACTION_UP, 50, 200, t + 50);
		AppRun.waitFor("the next picture", () -> to.equals(title.getText().toString()));
		return detail;
	}

	@Test
	public void aPictureWallLoadsMoreAndAPictureSwipesToTheNext() {
		PictureCatalogWaterFallActivity wall = module("Home", "Pictures", PictureCatalogWaterFallActivity.class);
		pages(wall);
		// a tap (down and up in place) on the newest picture opens it
		View first = top(wall, 0);
		long t = SystemClock.uptimeMillis();
		touch(first, MotionEvent.ACTION_DOWN, 5, 5, t);
		touch(first, MotionEvent.ACTION_UP, 5, 5, t + 30);
		PictureDetailActivity detail = swipeToNext("1/32", "2/32");
		assertEquals("     Tasting room, photo 31", ((TextView) detail.findViewById(R.id.picture_detail_desc)).getText().toString());
	}

	@Test
	public void theAlbumShowsItsPicturesOnAWall() {
		PictureCatalogWaterFallActivity1 album = module("About us", "Album", PictureCatalogWaterFallActivity1.class);
		// The album uses two fixed columns instead of waterfall_container. Its six pictures must
		// appear with both columns used.
		ViewGroup first = (ViewGroup) album.findViewById(R.id.first_column);
		ViewGroup second = (ViewGroup) album.findViewById(R.id.second_column);
		AppRun.waitFor("the album's 6 pictures", () -> first.getChildCount() + second.getChildCount() == 6);
		assertTrue(first.getChildCount() > 0 && second.getChildCount() > 0);
		// pulled down past its header and let go, the wall puts the header away again
		ViewGroup pull = (ViewGroup) album.findViewById(R.id.pull_refresh_scrollview);
		long t = SystemClock.uptimeMillis();
		touch(pull, MotionEvent.ACTION_DOWN, 100, 10, t);
		for (int i = 1; i <= 10; i++) {
			touch(pull, MotionEvent.ACTION_MOVE, 100, 10 + 60 * i, t + 10 * i);
		}
		// The header is the first child of the pull container. After the 600 px drag, but before
		// release, it must show the release-to-refresh text.
		View header = pull.getChildAt(0);
		assertEquals(album.getString(R.string.loosen_refresh), ((TextView) header.findViewById(R.id.head_tipsTextView)).getText().toString());
		touch(pull, MotionEvent.ACTION_UP, 100, 610, t + 110);
		// After release, a negative top margin means the header is hidden again.
		assertTrue(((ViewGroup.MarginLayoutParams) header.getLayoutParams()).topMargin < 0);
	}

	@Test
	public void bigPicturesLoadMoreAndAPictureSwipesToTheNext() {
		PictureCatalogWaterFallActivity2 wall = module("About us", "Gallery", PictureCatalogWaterFallActivity2.class);
		pages(wall);
		// The first cell of the second column opens picture 2 of 32.
		top(wall, 1).performClick();
		swipeToNext("2/32", "3/32");
	}

	@Test
	public void anOfferIsShownAndItsCouponReceivedButAGuestLogsInFirst() {
		FavorCatalogWaterFallActivity offers = module("Home", "Offers", FavorCatalogWaterFallActivity.class);
		AppRun.waitFor("the offers", () -> cells(offers) == 3);
		AppRun.tap(offers, "Spring tea 20% off");
		FavorDetailActivity detail = AppRun.next();
		// The offer tapped is the first of three, as its "n/total" title shows.
		assertEquals("1/3", ((TextView) detail.findViewById(R.id.magazine_page_title)).getText().toString());

		detail.findViewById(R.id.favor_detail_get_btn).performClick();
		// The coupon screen is started asynchronously. Once it starts, its couponid extra must be
		// positive, and a "Coupon received" toast must have been shown.
		AppRun.waitFor("the coupon", () -> shadowOf(AppRun.app()).peekNextStartedActivity() != null);
		Intent coupon = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(UserCouponDetailActivity.class.getName(), coupon.getComponent().getClassName());
		assertTrue((Long) coupon.getExtras().get("couponid") > 0);
		assertEquals("Coupon received", ShadowToast.getTextOfLatestToast());

		// logged out, the button sends the user to log in
		ShareDataLocal.getInstance(detail).clearUserInfo();
		detail.findViewById(R.id.favor_detail_get_btn).performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void salesPeopleAreShownAndOneIsCalled() {
		SalesIntroductionActivity sales = module("Services", "Sales points", SalesIntroductionActivity.class);
		// The wall shows five sales people. Tapping one starts a dial intent for that person's
		// number.
		AppRun.waitFor("the sales people", () -> cells(sales) == 5);
		AppRun.tap(sales, "Li Na");
		Intent call = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:13800000101", call.getDataString());
	}
}
