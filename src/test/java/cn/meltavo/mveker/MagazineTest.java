/*
 * Covers the magazine screens reached from the main screen: the News catalogue's slides, paging
 * and pull-to-refresh, the article reader with its page turns, JavaScript-interface calls and
 * comments, the image viewer, and the community Events and Reviews screens. catalogue() opens the
 * main screen, goes through the ContainerActivity to the catalogue and waits for its first page,
 * so each catalogue test starts from the same loaded list. Scrolls and pulls are simulated with
 * AppRun.drag, and the calls a loaded page would make from script are made by reflection on the
 * object registered as "android". Titles carry the article's number in brackets, which the
 * expected page counters follow.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.meltavo.mveker.comp.ImageViewTouch;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.comp.TurnPagesFlipper;
import cn.meltavo.mveker.vo.Magazine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The magazine jobs, each from the app's start: catalogue, article and images, reader, comments. */
@RunWith(RobolectricTestRunner.class)
public class MagazineTest {

	/** Home's first module, News: its catalogue with the first page loaded. */
	private static MagazineCatalogWaterFallActivity catalogue() {
		Activity main = AppRun.mainScreen(1);
		// Home is the ContainerActivity under the main screen, and the catalogue is its current
		// child.
		Activity home = AppRun.current(main, ContainerActivity.class);
		MagazineCatalogWaterFallActivity cat = AppRun.current(home, MagazineCatalogWaterFallActivity.class);
		ListView list = (ListView) cat.findViewById(R.id.magazine_catalog_list);
		// The count stays at 1 until rows beyond the first have arrived.
		AppRun.waitFor("the first page", () -> list.getCount() > 1);
		return cat;
	}

	private static String lastTitle(ListView list) {
		// The last item may be a row that is not a Magazine; lastTitle then gives null, and
		// callers fall back to the item before it.
		Object last = list.getItemAtPosition(list.getCount() - 1);
		return last instanceof Magazine ? ((Magazine) last).title : null;
	}

	@Test
	public void catalogueShowsSlidesLoadsTheNextPageAndRefreshesWhenPulled() {
		MagazineCatalogWaterFallActivity cat = catalogue();
		PullToRefreshListView list = (PullToRefreshListView) cat.findViewById(R.id.magazine_catalog_list);
		// the two articles marked top are the slides, the 28 others the rows (after the slide row)
		assertEquals(2, ((ViewPager) cat.findViewById(R.id.image_slide_page)).getAdapter().getCount());
		assertEquals("Tea tasting weekend (32)", ((TextView) cat.findViewById(R.id.magazine_catalog_title)).getText().toString());
		assertEquals("New loyalty card (3)", lastTitle(list) == null
				? ((Magazine) list.getItemAtPosition(list.getCount() - 2)).title : lastTitle(list));

		// scrolled to the end, the next page (after the last article held) comes
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			AppRun.drag(list, 200, 10);
		}
		AppRun.waitFor("the second page", () -> "Store opening hours (1)".equals(lastTitle(list)));
		// After the second page the list holds 32 items.
		assertEquals(1 + 1 + 30, list.getCount());

		// back at the top, a short pull does nothing, a long one reloads the first page
		while (list.firstItemIndex != 0) {
			AppRun.drag(list, 10, 200);
		}
		// A drag from 10 to 20 is too short to refresh: the count stays at 32.
		AppRun.drag(list, 10, 20);
		AppRun.idle();
		assertEquals(32, list.getCount());
		AppRun.drag(list, 10, 800);
		// The long pull reloads the first page only, so the count drops to 31.
		AppRun.waitFor("the refreshed first page", () -> list.getCount() == 1 + 29 + 1);
		assertEquals("New loyalty card (3)", ((Magazine) list.getItemAtPosition(list.getCount() - 2)).title);
	}

	@Test
	public void anArticleAndItsImagesOpen() throws Exception {
		MagazineCatalogWaterFallActivity cat = catalogue();
		ListView rows = (ListView) cat.findViewById(R.id.magazine_catalog_list);
		// Scrolling to position 3 lays out the row so its title can be found and tapped.
		rows.setSelection(3);
		AppRun.idle();
		AppRun.tap(cat, "Meet our bakers (29)");
		MagazineDetailActivity detail = AppRun.next();
		// the article is the 4th held (after 32, 31 and 30): its page is shown in the reader
		assertEquals("4/30", ((TextView) detail.findViewById(R.id.magazine_page_title)).getText().toString());
		TurnPagesFlipper reader = (TurnPagesFlipper) detail.findViewById(R.id.magazine_detail_turnpageview);
		WebView page = (WebView) reader.getCurrentView().findViewById(R.id.magazine_content);
		// Each reader page loads the bundled HTML template from the assets.
		assertEquals("file:///android_asset/html/magazine_template.html", shadowOf(page).getLastLoadedUrl());

		// the page asks for its second picture, as a tap on it does
		Object js = shadowOf(page).getJavascriptInterface("android");
		// Index 1 asks for the second picture, whose URL is expected to be "mag_1.png".
		js.getClass().getMethod("showSingleImage", int.class).invoke(js, 1);
		AppRun.idle();
		MagazineImageActivity image = AppRun.next();
		assertEquals("mag_1.png", image.getIntent().getStringExtra("imgUrl"));
		ImageViewTouch view = (ImageViewTouch) image.findViewById(R.id.iv_magazine_detail);
		AppRun.waitFor("the picture", () -> view.getDrawable() instanceof BitmapDrawable);
		// The image opens at scale 1, and its button closes the screen.
		assertEquals(1f, view.getScale(), 0.01f);
		image.findViewById(R.id.btn_magazine_img).performClick();
		assertTrue(image.isFinishing());
	}

	@Test
	public void theReaderTurnsForwardAndBackShowsCommentsAndOpensTheSourcePage() {
		MagazineCatalogWaterFallActivity cat = catalogue();
		// a tap on the slide opens its article, the newest
		ViewPager slides = (ViewPager) cat.findViewById(R.id.image_slide_page);
		// The first slide is the newest article, so the reader opens at "1/30".
		slides.getChildAt(0).performClick();
		MagazineDetailActivity detail = AppRun.next();
		TextView title = (TextView) detail.findViewById(R.id.magazine_page_title);
		assertEquals("1/30", title.getText().toString());
		View next = detail.findViewById(R.id.btn_next_page);
		View pre = detail.findViewById(R.id.btn_pre_page);
		next.performClick();
		next.performClick();
		assertEquals("3/30", title.getText().toString());
		pre.performClick();
		pre.performClick();
		pre.performClick(); // at the first page it only bounces
		assertEquals("1/30", title.getText().toString());

		// the loaded page gets the article's comments
		TurnPagesFlipper reader = (TurnPagesFlipper) detail.findViewById(R.id.magazine_detail_turnpageview);
		WebView page = (WebView) reader.getCurrentView().findViewById(R.id.magazine_content);
		// Robolectric's WebView loads nothing, so onPageFinished is called by hand; the client
		// then loads a javascript: URL that carries the article's comments.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		AppRun.waitFor("the comments", () -> shadowOf(page).getLastLoadedUrl().contains("Lovely colours this spring"));
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:addCommentView("));

		// the page also shows the menu; its source button opens the article's web page
		Object js = shadowOf(page).getJavascriptInterface("android");
		// Reflection exceptions are wrapped in an AssertionError because this test method declares
		// no checked exceptions.
		try {
			js.getClass().getMethod("onload").invoke(js);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		AppRun.idle();
		// The menu is the activity's private popup, read by reflection to check it is showing.
		PopupWindow menu = ReflectionHelpers.getField(detail, "mPopupWindow");
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.popup_menu_web_btn).performClick();
		WebTurnViewActivity web = AppRun.next();
		WebView webView = (WebView) web.findViewById(R.id.web_view);
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/ResServ/files/news.html"));
		web.onBackPressed();
		assertTrue(web.isFinishing());
	}

	@Test
	public void backFromTheLastArticleShowsTheRightArticles() {
		MagazineCatalogWaterFallActivity cat = catalogue();
		ListView rows = (ListView) cat.findViewById(R.id.magazine_catalog_list);
		// scrolled to the end the second page comes; its last row is the oldest article
		rows.setSelection(rows.getCount() - 1);
		AppRun.waitFor("the second page", () -> "Store opening hours (1)".equals(lastTitle(rows)));
		rows.setSelection(rows.getCount() - 1);
		AppRun.idle();
		AppRun.tap(cat, "Store opening hours (1)");
		MagazineDetailActivity detail = AppRun.next();
		TextView title = (TextView) detail.findViewById(R.id.magazine_page_title);
		// With both pages held the reader counts all 32 articles, and the oldest is the last.
		assertEquals("32/32", title.getText().toString());
		View pre = detail.findViewById(R.id.btn_pre_page);
		pre.performClick();
		pre.performClick();
		assertEquals("30/32", title.getText().toString());
		TurnPagesFlipper reader = (TurnPagesFlipper) detail.findViewById(R.id.magazine_detail_turnpageview);
		WebView page = (WebView) reader.getCurrentView().findViewById(R.id.magazine_content);
		// The page's WebViewClient keeps the article it shows in its private field item; two pages
		// back from 32 is page 30, "New loyalty card (3)".
		Magazine shown = ReflectionHelpers.getField(shadowOf(page).getWebViewClient(), "item");
		assertEquals("New loyalty card (3)", shown.title);
	}

	@Test
	public void theRecreationModuleOpensTheShopsNewsPage() {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, "More");
		AppRun.tap(AppRun.current(main), "Community");
		ContainerActivity group = AppRun.next();
		AppRun.tap(group, "Events");
		WebTurnViewActivity web = AppRun.current(group, WebTurnViewActivity.class);
		WebView webView = (WebView) web.findViewById(R.id.web_view);
		// String.valueOf turns a null URL into "null", so polling before anything is loaded does
		// not fail.
		AppRun.waitFor("the news page", () -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith("/ResServ/files/news.html"));
	}

	@Test
	public void commentsAreReadAndAddedButNotEmpty() {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, "More");
		Activity more = AppRun.current(main);
		AppRun.tap(more, "Community");
		ContainerActivity group = AppRun.next();
		AppRun.tap(group, "Reviews");
		OwnerCommentActivity reviews = AppRun.current(group, OwnerCommentActivity.class);
		ListView list = (ListView) reviews.findViewById(R.id.owner_comment_list);
		// find gives null until a view with that text is in the list.
		AppRun.waitFor("the comments", () -> AppRun.find(list, "Friendly staff, quick service") != null);
		assertNotNull(AppRun.find(list, "Lin"));

		View submit = reviews.findViewById(R.id.btn_owner_comment_submit);
		EditText text = (EditText) ((ViewGroup) submit.getParent()).findViewById(R.id.owner_comment_content);
		// The toasts are reset so the check reads the toast from this click and not an earlier
		// one.
		ShadowToast.reset();
		submit.performClick();
		assertEquals("The comment must not be empty", ShadowToast.getTextOfLatestToast());

		text.setText("Great cakes");
		submit.performClick();
		AppRun.waitFor("the new comment", () -> AppRun.find(list, "Great cakes") != null);
		assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
		// After posting, the input field is emptied.
		assertEquals("", text.getText().toString());
	}
}
