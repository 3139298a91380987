/*
 * Exercises the web module "Our page" in group Community, reached from app 1's main screen through
 * More. It checks that the page loads, where links go, and the calls that the page's script makes
 * on the androidJs interface. Each test first calls open(), which sets the fields main and group;
 * pickPicture and galleryAnswers depend on those fields, so they work only after open(). Results
 * that the app sends back to the page are read as the web view's last loaded URL, a javascript:
 * call of the named callback. The JSON argument is cut out of that call with a regular expression
 * before its fields are checked.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.diymodule.DiyJavaScriptInterface;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.service.LocationService;
import cn.meltavo.server.Server;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** The web module's jobs from the app's start: the web module "Our page" (More, Community) and its page's calls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebModuleTest {

	/**
	 * PAGE is the module's page address, built from the same base URL that the app uses for server
	 * files; every wait for the page compares against it.
	 */
	private static final String PAGE = CommAsyncTask.AFINAL_IMG_URL + "diy_page.html";
	private Activity main, group;

	/** From the start, opens a module of the group Community (under More, a screen of its own). */
	private WebViewDIYActivity open(String module) {
		main = AppRun.mainScreen(1);
		AppRun.tap(main, "More");
		AppRun.tap(AppRun.current(main), "Community");
		// The group opens as a screen of its own, and its modules become its children, which
		// current(group, ...) reads.
		group = AppRun.next();
		AppRun.tap(group, module);
		return AppRun.current(group, WebViewDIYActivity.class);
	}

	private static WebView webView(Activity web) {
		return (WebView) web.findViewById(R.id.web_view);
	}

	/** What the app last handed to the page (a javascript: call of a callback). */
	private static String toPage(Activity web) {
		// The shadow records both page loads and javascript: callbacks, so each read sees only
		// whichever came last.
		return shadowOf(webView(web)).getLastLoadedUrl();
	}

	/** The interface as the page's script sees it (window.androidJs). */
	private static DiyJavaScriptInterface androidJs(Activity web) {
		// The shadow keeps the object that the app registered under androidJs, so the test calls
		// its methods directly, as the page's script would.
		return (DiyJavaScriptInterface) shadowOf(webView(web)).getJavascriptInterface("androidJs");
	}

	@Test
	public void opensTheModuleAndLoadsItsPage() throws Exception {
		WebViewDIYActivity web = open("Our page");
		AppRun.waitFor("the page", () -> PAGE.equals(toPage(web)));
		String html = new String(Server.file("diy_page.html"), "UTF-8");
		// The served page calls getPicture, so the interface the test calls is the one the page
		// relies on.
		assertTrue(html.contains("androidJs.getPicture("));
		// the page loads: the bar's progress reaches 100, the refresh button comes back
		webView(web).getWebChromeClient().onProgressChanged(webView(web), 100);
		AppRun.idle();
		assertEquals(View.GONE, web.findViewById(R.id.diy_loading_progressbar).getVisibility());
		assertEquals(View.GONE, web.findViewById(R.id.content_empty_text).getVisibility());
	}

	@Test
	public void aLinkToAnotherSiteOpensInTheBrowser() {
		WebViewDIYActivity web = open("Our page");
		AppRun.waitFor("the page", () -> PAGE.equals(toPage(web)));
		WebView view = webView(web);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.org/news.html");
		Intent browser = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/news.html", browser.getDataString());
		// The last loaded URL is still PAGE, so the other site was handed to the browser and not
		// loaded in the view.
		assertEquals(PAGE, toPage(web));
		// a link of the module's own site stays in the view
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAGE + "?page=2");
		assertEquals(PAGE + "?page=2", toPage(web));
	}

	@Test
	public void thePagesCallsReachTheAppAndTheirResultsComeBack() throws Exception {
		// the device is somewhere: the location service that the main screen starts finds it
		shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.230416);
		here.setLongitude(121.473701);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) AppRun.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		WebViewDIYActivity web = open("Our page");
		AppRun.waitFor("the page", () -> PAGE.equals(toPage(web)));
		// Robolectric only records started services, so this loop drains the queue and creates the
		// location service by hand; other services are skipped.
		for (Intent s; (s = shadowOf(AppRun.app()).getNextStartedService()) != null;) {
			if (s.getComponent().getClassName().equals(LocationService.class.getName())) {
				Robolectric.buildService(LocationService.class, s).create();
			}
		}
		AppRun.idle();
		DiyJavaScriptInterface js = androidJs(web);

		long uteid = ShareDataLocal.getInstance(web).getUserInfo().uteid;
		// The guest's id is its uteid, its mobile and username are empty, and the nickname is the
		// fixed guest literal.
		assertEquals("{ID : '" + uteid + "',entid : '1',mobile : '',username : '',nickname : '游客'}", js.getUserInfo());
		assertEquals("{appname : 'Mveker',ID : '1'}", js.getAppInfo());
		assertTrue(js.getDeviceInfo().endsWith("platform : 'Android'}"));
		js.log("visited before");
		assertEquals("visited before", ShadowLog.getLogsForTag("Html5 Diy Module Info : ").get(0).msg);

		js.getCurrentPosition("gotPlace", "failed");
		// Advancing the main looper by one second lets the delayed position answer reach the page.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		JSONObject place = new JSONObject(toPage(web).replaceAll("^javascript:gotPlace\\((.*)\\)$", "$1"));
		// The coordinates reach the page as micro-degrees: 31.230416 × 1,000,000 = 31230416, and
		// 121.473701 gives 121473701, joined by a comma.
		assertEquals("31230416,121473701", place.getString("location"));

		// The app's text callbacks drop newlines, so the expected text removes them before quoting
		// it as a JSON string.
		String page = new String(Server.file("diy_page.html"), "UTF-8").replace("\n", "");
		String text = "javascript:gotText(" + JSONObject.quote(page) + ")";
		js.loadUrl(PAGE, "gotText", "failed");
		assertEquals(text, toPage(web));
		// loadUrl, httpGet and httpPost all fetch the same page, so each one must hand the page
		// the identical quoted text.
		js.httpGet(PAGE, "", "gotText", "failed");
		assertEquals(text, toPage(web));
		js.httpPost(PAGE, "a=1", "", "gotText", "failed");
		assertEquals(text, toPage(web));
		js.putFile(PAGE, "gotFile", "failed");
		// putFile answers with the address under urlpath; the slashes appear escaped as \/ in the
		// JSON the app writes.
		assertEquals("javascript:gotFile({\"urlpath\":\"" + PAGE.replace("/", "\\/") + "\"})", toPage(web));

		js.playVideo(CommAsyncTask.AFINAL_IMG_URL + "shop.mp4");
		Intent video = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());

		// a server that is not there
		js.httpGet("http://127.0.0.1:1/", "", "gotText", "failed");
		// Nothing listens on port 1, so the request fails and the failure callback gets the error
		// text.
		assertEquals("javascript:failed('Could not get the content')", toPage(web));
	}

	/** The page asks for a picture (getPicture); the gallery's answer goes back through its group. */
	private Intent pickPicture(WebViewDIYActivity web, String options) {
		// The options string is parsed as JSON for the wanted size; the test below shows that a
		// non-JSON string fails at once.
		androidJs(web).getPicture(options, "gotPicture", "failed");
		Intent pick = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		return pick;
	}

	/** The gallery's answer reaches the module through its group (Robolectric's group names its screen when told). */
	private void galleryAnswers(Intent pick, int resultCode, Intent data) {
		// Robolectric's group needs to be told its current child before receiveResult can reach
		// the web module.
		Shadow.<ShadowActivityGroup>extract(group).setCurrentActivity(AppRun.current(group));
		shadowOf(group).receiveResult(pick, resultCode, data);
		AppRun.idle();
	}

	@Test
	public void uploadsAPicture() throws Exception {
		WebViewDIYActivity web = open("Our page");
		AppRun.waitFor("the page", () -> PAGE.equals(toPage(web)));
		Intent pick = pickPicture(web, "{width:300,height:300}");
		// A 600 by 400 bitmap filled with one colour stands in for the gallery photo.
		Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff1565c0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/8");
		// The shadow content resolver serves the PNG bytes when the app opens this content URI.
		shadowOf(AppRun.app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		galleryAnswers(pick, Activity.RESULT_OK, new Intent().setData(uri));
		AppRun.waitFor("the picture's address on the page", () -> toPage(web).startsWith("javascript:gotPicture("));

		String address = new JSONObject(toPage(web).replaceAll("^javascript:gotPicture\\((.*)\\)$", "$1")).getString("filepath");
		// The uploaded file's name is the address with the server base URL removed.
		String name = address.substring(CommAsyncTask.AFINAL_IMG_URL.length());
		JSONObject upload = Server.data().get("uploads", "name", name);
		assertNotNull(upload);
		// scaled to the width the page asked for, as a JPEG
		byte[] jpeg = java.util.Base64.getDecoder().decode(upload.getString("data"));
		Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(300, sent.getWidth());
		// Scaling to width 300 keeps the ratio: 400 × 300 / 600 = 200.
		assertEquals(200, sent.getHeight());
		// A JPEG file starts with the byte 0xFF, so this shows the upload was re-encoded from the
		// PNG.
		assertEquals((byte) 0xff, jpeg[0]);
	}

	@Test
	public void aCancelledPickBadOptionsAndAModuleWithoutPageFail() {
		// The inserted module row gives no page address; it shows up under the group as Old page.
		JSONObject oldPage = Server.data().insert("modules", "moduleid", "appid", 1, "groupid", 16, "moduletypeid", 18,
				"moduletypename", "DIY", "modulename", "Old page", "moduleicon", "icon_18.png");
		try {
			WebViewDIYActivity web = open("Our page");
			AppRun.waitFor("the page", () -> PAGE.equals(toPage(web)));
			Intent pick = pickPicture(web, "{width:300,height:300}");
			galleryAnswers(pick, Activity.RESULT_CANCELED, null);
			AppRun.idle();
			// A cancelled pick reaches the page as the upload failure message.
			assertEquals("javascript:failed('Uploading the picture failed')", toPage(web));
			// "300x300" is not JSON, so the request fails before any gallery is opened.
			androidJs(web).getPicture("300x300", "gotPicture", "failed");
			assertEquals("javascript:failed('Could not take the picture')", toPage(web));

			AppRun.tap(group, "Old page");
			AppRun.waitFor("the other module", () -> AppRun.current(group) != web);
			WebViewDIYActivity old = AppRun.current(group, WebViewDIYActivity.class);
			AppRun.waitFor("the empty note", () -> old.findViewById(R.id.content_empty_text).getVisibility() == View.VISIBLE);
			// A module with no page shows the empty note and offers the refresh button.
			assertEquals(View.VISIBLE, old.btnRefresh.getVisibility());
		} finally {
			// Removing the row keeps the extra module out of the tests that follow.
			Server.data().rows("modules").remove(oldPage);
		}
	}
}
