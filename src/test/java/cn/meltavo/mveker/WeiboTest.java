/*
 * Follows the weibo features from the app's start: binding and unbinding Sina and Tencent accounts
 * in the personal centre, the shop's weibo list and post detail, commenting, and sharing a
 * product. approveSina and the Tencent callback URLs act as the user's sign-in on the providers'
 * authorize pages by handing the web view client the redirect that a real sign-in would produce.
 * The helpers personalCentre and shopWeibo walk from app 1's main screen to the screen that a test
 * needs. Results are checked on screen, in the app's local store, in the fake server's users
 * table, and through sina(), which asks the fake weibo server directly.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import cn.meltavo.mveker.comp.TencentWeibo;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.server.Server;

import com.weibo.net.Weibo;
import com.weibo.net.WeiboParameters;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The weibo jobs from the app's start: bind and unbind, the shop's weibo, comments, sharing. */
@RunWith(RobolectricTestRunner.class)
public class WeiboTest {

	/**
	 * POST is the text of one of the shop's posts; the list counts as loaded once this text
	 * appears.
	 */
	private static final String POST = "Spring green tea has arrived, picked by hand.";

	/** The user signs in on Sina's authorize page, which goes back to the app's redirect URL with a code. */
	private static void approveSina(Activity bind) {
		WebView page = bind.findViewById(R.id.wv_login);
		Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
		// The bind screen must first load Sina's authorize page; its redirect_uri query value
		// names the address that the app watches for.
		assertTrue(url.toString().startsWith(Weibo.URL_OAUTH2_ACCESS_AUTHORIZE));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				url.getQueryParameter("redirect_uri") + "?code=" + System.nanoTime());
	}

	/** From the start to the personal centre (the "more" tab's last row). */
	private static SetActivity personalCentre() {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, main.getString(R.string.comment_more_info));
		// The more tab shows its rows on the main screen, so both taps go to main.
		AppRun.tap(main, main.getString(R.string.personal_center));
		return AppRun.next();
	}

	/** From the start to the shop's weibo (group Community, module "Our weibo"), its posts loaded. */
	private static WeiboListActivity shopWeibo() {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, main.getString(R.string.comment_more_info));
		AppRun.tap(main, "Community");
		Activity community = AppRun.next();
		AppRun.tap(community, "Our weibo");
		WeiboListActivity list = AppRun.current(community, WeiboListActivity.class);
		// The list is filled after the screen opens, so the wait ends only once POST is shown.
		AppRun.waitFor("the shop's posts", () -> AppRun.texts(list).contains(POST));
		return list;
	}

	private static JSONObject sina(String api, String... keysAndValues) throws Exception {
		WeiboParameters p = new WeiboParameters();
		p.add("source", "test");
		// The arguments come as key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			p.add(keysAndValues[i], keysAndValues[i + 1]);
		}
		// The request goes through the weibo library as a GET, with "test" as its source, and the
		// answer is parsed as one JSON object.
		return new JSONObject(Weibo.getInstance().request(AppRun.app(), Weibo.SERVER + api, p, "GET"));
	}

	@Test
	public void bindSinaAndTencentThenUnbindSina() throws Exception {
		SetActivity set = personalCentre();
		long userid = ShareDataLocal.getInstance(set).getUserInfo().userid;

		AppRun.tap(set, set.getString(R.string.sina_weibo));
		WeiboBindActivity bind = AppRun.next();
		approveSina(bind);
		AppRun.back(bind, set);
		// sina_bund turns visible once the app has stored the Sina session after the return from
		// the bind screen.
		AppRun.waitFor("Sina bound", () -> set.findViewById(R.id.sina_bund).getVisibility() == View.VISIBLE);

		AppRun.tap(set, set.getString(R.string.tencent_weibo));
		WeiboBindActivity tbind = AppRun.next();
		WebView page = tbind.findViewById(R.id.wv_login);
		AppRun.waitFor("Tencent's authorize page", () -> shadowOf(page).getLastLoadedUrl() != null);
		// The oauth_token from the authorize URL must come back in the callback, together with a
		// non-empty verifier, for the bind to succeed.
		String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				new TencentWeibo("", "").getCallbackUrl() + "?oauth_token=" + token + "&oauth_verifier=1234");
		AppRun.back(tbind, set);
		AppRun.waitFor("Tencent bound", () -> set.findViewById(R.id.tencent_bund).getVisibility() == View.VISIBLE);

		JSONObject user = Server.data().get("users", "userid", userid);
		// The server row now holds the ids that the app stored locally for both accounts.
		assertEquals(ShareDataLocal.getInstance(set).getSinaUId(), user.getString("weibouid"));
		assertEquals(ShareDataLocal.getInstance(set).getTencentUId(), user.getString("qqopenid"));

		AppRun.tap(set, set.getString(R.string.sina_weibo));
		// Tapping a bound account asks for confirmation, and the positive button unbinds it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("Sina unbound", () -> set.findViewById(R.id.sina_bund).getVisibility() == View.INVISIBLE);
		assertNull(ShareDataLocal.getInstance(set).getSinaWeiboToken());
		// user is the row fetched before the unbind, so this check relies on the unbind changing
		// that same row object.
		assertEquals("", user.getString("weibouid"));
		// Unbinding Sina leaves the Tencent session and id as they were.
		assertNotNull(ShareDataLocal.getInstance(set).getTencentWeiboToken());
		assertEquals(ShareDataLocal.getInstance(set).getTencentUId(), user.getString("qqopenid"));
	}

	@Test
	public void aTencentSignInThatIsDeniedOrRefusedBindsNothing() {
		SetActivity set = personalCentre();
		// With String.format, the empty answer stays empty, so the callback has no query; the
		// second answer fills in the token and leaves the verifier empty.
		for (String answer : new String[] { "", "?oauth_token=%s&oauth_verifier=" }) {
			AppRun.tap(set, set.getString(R.string.tencent_weibo));
			WeiboBindActivity bind = AppRun.next();
			WebView page = bind.findViewById(R.id.wv_login);
			AppRun.waitFor("Tencent's authorize page", () -> shadowOf(page).getLastLoadedUrl() != null);
			String token = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("oauth_token");
			// the login form's own pages load in the view
			assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://open.t.qq.com/cgi-bin/login"));
			// denied: the callback has no query; refused: the verifier is empty
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
					new TencentWeibo("", "").getCallbackUrl() + String.format(answer, token));
			AppRun.back(bind, set);
			// Both answers end the bind screen with RESULT_CANCELED and leave no Tencent token
			// stored.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(bind).getResultCode());
			assertEquals(View.INVISIBLE, set.findViewById(R.id.tencent_bund).getVisibility());
			assertNull(ShareDataLocal.getInstance(set).getTencentWeiboToken());
		}
	}

	@Test
	public void shopWeiboListAndPost() {
		WeiboListActivity list = shopWeibo();
		// only the shop's own posts, newest first, a repost with the post it repeats
		java.util.List<String> texts = AppRun.texts(list);
		// indexOf shows the newer post above POST in the list.
		assertTrue(texts.indexOf("Tea tasting this weekend, all welcome.") < texts.indexOf(POST));
		assertTrue(texts.contains("Best green tea in town at Meltavo Shop"));

		AppRun.tap(list, POST);
		WeiboDetailActivity post = AppRun.next();
		java.util.List<String> shown = AppRun.texts(post);
		assertTrue(shown.contains("MeltavoShop"));
		assertTrue(shown.contains(POST));
		assertEquals(View.VISIBLE, post.findViewById(R.id.iv_smallpic).getVisibility());
		// POST is not a repost, so the repost block stays hidden.
		assertEquals(View.GONE, post.findViewById(R.id.layout_repost).getVisibility());
	}

	@Test
	public void theShopsPostsAreListedOnce() {
		ListView lv = shopWeibo().findViewById(R.id.weibo_list);
		// MeltavoShop's 3 statuses in data.json, each shown once
		assertEquals(3, lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
	}

	@Test
	public void commentOnPostAndOnceEmpty() throws Exception {
		WeiboListActivity list = shopWeibo();
		AppRun.tap(list, POST);
		WeiboDetailActivity post = AppRun.next();
		// The comment count is read from the weibo server before any comment, as the base for the
		// final check.
		int before = sina("comments/show.json", "id", "3500000000000002").getInt("total_number");

		// not bound yet: the detail offers binding first
		post.findViewById(R.id.btn_weibo_comment).performClick();
		// The neutral button of the dialog leads to binding.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		WeiboBindActivity bind = AppRun.next();
		approveSina(bind);
		AppRun.back(bind, post);

		post.findViewById(R.id.btn_weibo_comment).performClick();
		WeiboCommentActivity comments = AppRun.next();
		AppRun.waitFor("the post's comment", () -> AppRun.texts(comments).contains("Bought some, lovely!"));

		comments.findViewById(R.id.btn_list).performClick();
		WeiboShareActivity write = AppRun.next();
		// The first text on the write screen is its title, which shows that the screen was opened
		// for a comment and not for a share.
		assertEquals(write.getString(R.string.weibo_comment), AppRun.texts(write).get(0));
		((EditText) write.findViewById(R.id.etEdit)).setText("Lovely tea, thanks");
		write.findViewById(R.id.btn_list).performClick();
		AppRun.back(write, comments);
		assertEquals(write.getString(R.string.comment_sucess), ShadowToast.getTextOfLatestToast());
		AppRun.waitFor("the new comment", () -> AppRun.texts(comments).contains("Lovely tea, thanks"));

		comments.findViewById(R.id.btn_list).performClick();
		WeiboShareActivity empty = AppRun.next();
		empty.findViewById(R.id.btn_list).performClick();
		AppRun.back(empty, comments);
		// Sending an empty comment cancels the write screen and shows the failure toast.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
		assertEquals(write.getString(R.string.comment_failed), ShadowToast.getTextOfLatestToast());
		// Exactly one more comment than before shows that the empty send posted nothing.
		assertEquals(before + 1, sina("comments/show.json", "id", "3500000000000002").getInt("total_number"));
	}

	@Test
	public void shareProductWithText() throws Exception {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, "Products");
		Activity catalog = AppRun.current(AppRun.current(main), ProductCatalogWaterFallActivity.class);
		AppRun.waitFor("the products", () -> AppRun.texts(catalog).contains("Green tea"));
		AppRun.tap(catalog, "Green tea");
		ProductDetailActivity product = AppRun.next();

		// the menu key opens the popup menu: share on weibo, Sina; not bound, so bind first
		product.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		shadowOf(AppRun.app()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popup_menu_forward_btn).performClick();
		// Item 0 of the weibo choice dialog is Sina; since it is not bound, the neutral button
		// goes to binding first.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		WeiboBindActivity bind = AppRun.next();
		approveSina(bind);
		AppRun.back(bind, product);

		// After binding, the share screen opens with the product's text already filled in.
		WeiboShareActivity share = AppRun.next();
		String text = ((EditText) share.findViewById(R.id.etEdit)).getText().toString();
		assertTrue(text, text.startsWith("Green tea"));
		share.findViewById(R.id.btn_list).performClick();
		AppRun.back(share, product);
		assertEquals(share.getString(R.string.send_sucess), ShadowToast.getTextOfLatestToast());

		JSONArray mine = sina("statuses/user_timeline.json", "uid", ShareDataLocal.getInstance(share).getSinaUId())
				.getJSONArray("statuses");
		// The newly bound account has just this one status, which holds the text that was sent.
		assertEquals(1, mine.length());
		assertEquals(text, mine.getJSONObject(0).getString("text"));
	}

	/** The share screen's rules: under 140 characters, an unexpired session; a picture goes with the text. */
	@Test
	public void shareNeedsShortTextAndSessionAndTakesAPicture() throws Exception {
		// The bind screen is built on its own here, so these rules are tested without walking
		// through the main screen.
		WeiboBindActivity bind = Robolectric.buildActivity(WeiboBindActivity.class).setup().get();
		approveSina(bind);
		ShareDataLocal local = ShareDataLocal.getInstance(bind);
		File pic = new File(AppRun.app().getCacheDir(), "tea.png");
		Files.write(pic.toPath(), Server.file("prod_1.png"));
		Intent it = new Intent(AppRun.app(), WeiboShareActivity.class)
				.putExtra(WeiboShareActivity.EXTRA_WEIBO_CONTENT, "x".repeat(140))
				.putExtra(WeiboShareActivity.EXTRA_PIC_URI, pic.getPath());
		WeiboShareActivity share = Robolectric.buildActivity(WeiboShareActivity.class, it).setup().get();
		// Giving a picture path makes the picture frame visible.
		assertEquals(View.VISIBLE, share.findViewById(R.id.flPic).getVisibility());

		share.findViewById(R.id.btn_list).performClick();
		// A text of exactly 140 characters is refused with a toast that names the limit.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("140"));
		((EditText) share.findViewById(R.id.etEdit)).setText("Our tea, with a picture");
		String expires = local.getSinaExpiresIn();
		// An expiry time one second in the past counts as an expired session.
		local.setSinaExpiresIn(String.valueOf(System.currentTimeMillis() - 1000));
		share.findViewById(R.id.btn_list).performClick();
		assertEquals(share.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());
		// The refused send keeps the screen open so that the user can log in and try again.
		assertFalse(share.isFinishing());

		// Putting back the saved expiry makes the session valid again for the send below.
		local.setSinaExpiresIn(expires);
		share.findViewById(R.id.btn_list).performClick();
		AppRun.waitFor("sent", share::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		JSONArray mine = sina("statuses/user_timeline.json", "uid", local.getSinaUId()).getJSONArray("statuses");
		assertEquals(1, mine.length());
		assertEquals("Our tea, with a picture", mine.getJSONObject(0).getString("text"));
		// original_pic on the sent status shows that the picture went with the text.
		assertTrue(mine.getJSONObject(0).has("original_pic"));
	}
}
