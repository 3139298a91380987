/*
 * Drives the app's coupon, activity sign-up, survey and FAQ screens under Robolectric, each test
 * starting from the main screen that start() opens and reaching other screens by tapping visible
 * texts. Tests first seed rows in the in-process server through Server.data(), then open a screen
 * and check both the texts shown and the server rows left after an action. group and fromMe chain
 * taps ("More", a group, then a button under "Me") and return the activity that AppRun.next()
 * reports as started. Lists load in the background, so checks first wait for a text with
 * AppRun.waitFor.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.meltavo.mveker.dao.FaqDAO;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.Coupon;
import cn.meltavo.server.Server;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The coupon and service jobs from the app's start: my coupons, my activities, a survey, the FAQ. */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own main screen from
	 * start().
	 */
	private Activity main;
	private long uteid;

	@Before
	public void start() {
		main = AppRun.mainScreen(1);
		// Rows inserted with this uteid belong to the logged-in terminal, so the coupon, sign-up
		// and reply screens list or check them.
		uteid = ShareDataLocal.getInstance(main).getUserInfo().uteid;
	}

	/** Opens a group of the main screen's fifth tab, "More". */
	private <T extends Activity> T group(String name) {
		// "More" has to be tapped first so that the group's text is on screen to be tapped next.
		AppRun.tap(main, "More");
		AppRun.tap(main, name);
		return AppRun.next();
	}

	/** Opens a screen of the personal centre ("Me") by its button text. */
	private <T extends Activity> T fromMe(String button) {
		// The "Me" group must be open before its button text can be found and tapped.
		AppRun.tap(group("Me"), button);
		return AppRun.next();
	}

	private void waitForText(Activity a, String text) {
		// The texts are a list, so this waits for a view whose whole text equals the given one,
		// not for a part of a longer text.
		AppRun.waitFor(text, () -> AppRun.texts(a).contains(text));
	}

	@Test
	public void listsOpensAndDeletesMyCoupons() throws Exception {
		// The same end time is used for both coupons.
		long far = 1893456000000L;
		// The second argument names the column the server fills in; its value comes back in the
		// returned row, so kept is the tea coupon's number, checked against the QR code below.
		long kept = Server.data().insert("coupons", "couponid", "uteid", uteid, "entid", 1, "favorname", "Tea 10% off",
				"endtime", far, "createtime", 1359676800000L, "usetime", 0).optLong("couponid");
		Server.data().insert("coupons", "couponid", "uteid", uteid, "entid", 1, "favorname", "Cup voucher",
				"endtime", far, "createtime", 1359763200000L, "usetime", 0);
		UserCouponActivity list = fromMe("My coupons");
		waitForText(list, "Tea 10% off");
		assertTrue(AppRun.texts(list).contains("Cup voucher"));

		// its code image carries the coupon's number
		AppRun.tap(list, "Tea 10% off");
		UserCouponDetailActivity detail = AppRun.next();
		Bitmap code = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.user_coupon_detail_encode_img)).getDrawable()).getBitmap();
		// The pixels of the code bitmap are copied into a width times height array, binarized and
		// decoded with ZXing's QR reader, and the decoded text must be the coupon number as a
		// decimal string.
		int[] px = new int[code.getWidth() * code.getHeight()];
		code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), px)));
		assertEquals(String.valueOf(kept), new QRCodeReader().decode(image).getText());

		// a long press on the other one, and yes
		ListView lv = (ListView) list.findViewById(R.id.user_coupon_list);
		// The scan starts at position 1 and passes over items that are not Coupon objects until it
		// reaches the "Cup voucher" row.
		int pos = 1;
		while (!(lv.getAdapter().getItem(pos) instanceof Coupon) || !"Cup voucher".equals(((Coupon) lv.getAdapter().getItem(pos)).favorname)) {
			pos++;
		}
		// The listener is called directly with a null view and id 0, as a long press on that row
		// would call it.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitForToast("Deleted");
		AppRun.waitFor("the row gone", () -> !AppRun.texts(list).contains("Cup voucher"));
		assertTrue(AppRun.texts(list).contains("Tea 10% off"));
		assertNull(Server.data().get("coupons", "favorname", "Cup voucher"));
	}

	@Test
	public void listsMyActivitiesAndCancelsOne() {
		Server.data().insert("activitysigns", "id", "uteid", uteid, "activityid", 1, "username", "Guest", "usertel", "13700000000");
		Server.data().insert("activitysigns", "id", "uteid", uteid, "activityid", 2, "username", "Guest", "usertel", "13700000000");
		UserBusinessActivity acts = fromMe("My activities");
		waitForText(acts, "Tea tasting day");
		assertTrue(AppRun.texts(acts).contains("Spring market"));

		AppRun.tap(acts, "Cancel sign-up");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitForToast("Sign-up cancelled");
		AppRun.waitFor("the list reloaded", () -> !AppRun.texts(acts).contains("Tea tasting day"));
		assertTrue(AppRun.texts(acts).contains("Spring market"));
		assertEquals(1, Server.data().find("activitysigns", "uteid", uteid).size());
	}

	@Test
	public void answersASurveyOnceWithAQuestionLeftOpen() {
		Activity group = group("Services");
		AppRun.tap(group, "Surveys");
		SurveyListActivity surveys = AppRun.current(group, SurveyListActivity.class);
		waitForText(group, "How was your visit?");
		AppRun.tap(group, "How was your visit?");
		SurveyDetailActivity survey = AppRun.next();

		AppRun.tap(survey, "Very much");
		AppRun.tap(survey, "Submit");
		// With one question still unanswered, Submit is refused with this toast and no reply row
		// is stored.
		assertEquals("Please answer every question", ShadowToast.getTextOfLatestToast());
		assertTrue(Server.data().find("surveyreplies", "uteid", uteid).isEmpty());

		AppRun.tap(survey, "Walked by");
		AppRun.tap(survey, "Submit");
		AppRun.waitForToast("Thank you for your answers");
		assertTrue(survey.isFinishing());
		// Each reply row holds the index of the chosen answer: "Very much" is stored as 0 for
		// question 1, "Walked by" as 2 for question 2.
		assertEquals(0, Server.data().get("surveyreplies", "uteid", uteid, "qsid", 1).optInt("choice"));
		assertEquals(2, Server.data().get("surveyreplies", "uteid", uteid, "qsid", 2).optInt("choice"));
		// Only the survey screen finishes; the list it was opened from stays.
		assertFalse(surveys.isFinishing());
	}

	@Test
	public void opensTheFaqList() {
		Activity group = group("Services");
		AppRun.tap(group, "Questions");
		AppRun.current(group, FaqActivity.class);
		waitForText(group, "When are you open?");
		assertTrue(AppRun.texts(group).contains("Every day from 9:00 to 21:00."));
		assertTrue(AppRun.texts(group).contains("Can I return a product?"));
	}

	@Test
	public void faqsGoneOnTheServerLeaveTheShownListConsistent() {
		Activity group = group("Services");
		AppRun.tap(group, "Questions");
		waitForText(group, "When are you open?");
		// Switching to "Surveys" leaves the FAQ screen, so the second tap on "Questions" opens it
		// again.
		AppRun.tap(group, "Surveys");
		// rows returns the server's own list, so clearing it empties the FAQ table; the finally
		// block puts the rows back for the other tests.
		List<JSONObject> faqs = Server.data().rows("faqs");
		List<JSONObject> kept = new ArrayList<>(faqs);
		faqs.clear();
		try {
			// opened again: the cached list is shown, then refreshed in the background
			AppRun.tap(group, "Questions");
			FaqActivity faq = AppRun.current(group, FaqActivity.class);
			// The private dao is read by reflection; getIsloadDataDoingBack stays true while the
			// background refresh runs.
			FaqDAO dao = ReflectionHelpers.getField(faq, "dao");
			AppRun.waitFor("the background refresh", () -> !dao.getIsloadDataDoingBack());
			ListView list = (ListView) faq.findViewById(R.id.faq_list);
			// Once the refresh has found no FAQs, the list view's count must still match its
			// adapter's count.
			assertEquals(list.getAdapter().getCount(), list.getCount());
		} finally {
			faqs.addAll(kept);
		}
	}

	@Test
	public void aUsedCouponIsCountedAndOnlySaysSo() {
		Server.data().insert("coupons", "couponid", "uteid", uteid, "entid", 1, "favorname", "Old voucher", "usetime", 1360022400000L);
		Server.data().insert("coupons", "couponid", "uteid", uteid, "entid", 1, "favorname", "New voucher", "usetime", 0);
		UserCouponActivity list = fromMe("My coupons");
		waitForText(list, "Old voucher");
		// Both counts come from the server, so the summary check holds whatever coupons other
		// tests have added for this terminal.
		int all = Server.data().find("coupons", "uteid", uteid).size();
		int unused = Server.data().find("coupons", "uteid", uteid, "usetime", 0).size();
		String summary = ((TextView) list.findViewById(R.id.user_coupon_info)).getText().toString();
		assertTrue(summary, summary.startsWith("You have " + all + " ") && summary.contains("among " + unused + " "));

		AppRun.tap(list, "Old voucher");
		assertEquals("This coupon has been used", ShadowToast.getTextOfLatestToast());
		// A used coupon only shows the toast; no detail screen is started.
		assertNull(shadowOf(AppRun.app()).peekNextStartedActivity());
	}

	@Test
	public void aSurveyWithoutQuestionsOrAnsweredBeforeIsRefused() {
		// A stored reply for survey 2 makes the later submission of "Your favourite tea" be
		// refused as answered before.
		Server.data().insert("surveyreplies", "id", "surveyid", 2, "uteid", uteid, "qsid", 3, "choice", 0);
		Activity group = group("Services");
		AppRun.tap(group, "Surveys");
		waitForText(group, "Coming soon: our cakes");
		AppRun.tap(group, "Coming soon: our cakes");
		// A survey with no questions only shows a toast and opens no detail screen.
		AppRun.waitForToast("This survey has no questions yet");

		AppRun.tap(group, "Your favourite tea");
		SurveyDetailActivity survey = AppRun.next();
		AppRun.tap(survey, "Oolong");
		AppRun.tap(survey, "Submit");
		AppRun.waitForToast("You have answered this survey before");
		assertTrue(survey.isFinishing());
	}
}
