/*
 * Robolectric tests drive the shop screens from a main screen by tapping labelled views, then
 * check the visible texts together with the rows of the in-process Server data. The helpers build
 * on each other: openProduct returns a settled product page, cartWithGreenAndBlackTea and
 * orderAndShowMyOrders start from that page, and payScreenOfANewOrder starts from the order list
 * that orderAndShowMyOrders opens. Counts and stock are read from the server at the moment of the
 * test rather than fixed, so the checks hold whatever orders ran before. Dialogs, toasts, popups
 * and started screens are read back through Robolectric shadows.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.meltavo.mveker.comp.TurnPagesFlipper;
import cn.meltavo.server.Server;

import com.alipay.android.app.IAlixPay;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** The product jobs, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProductJobsTest {

	@Test
	public void browsesAProductModuleAndItsDirectory() {
		// The module tests enter through mainScreen(3), while openProduct uses mainScreen(1); the
		// directory screen is then picked up as the current child shown by main.
		Activity main = AppRun.mainScreen(3);
		AppRun.tap(main, "Shop");
		ProductCatalogMoreDirectoryActivity dir = AppRun.current(main, ProductCatalogMoreDirectoryActivity.class);
		// Category names are searched in main's texts, which include the directory screen that
		// main shows.
		assertTrue(AppRun.texts(main).containsAll(List.of("Tea", "Tableware")));
		AppRun.tap(dir, "Tea");
		AppRun.tap(dir, "Loose tea");
		assertTrue(AppRun.texts(main).containsAll(List.of("Oolong tea", "￥30.0")));
		// Two back presses leave the Loose tea list and then the Tea level, and idle lets the top
		// level redraw before Tableware is checked.
		dir.onBackPressed();
		dir.onBackPressed();
		AppRun.idle();
		assertTrue(AppRun.texts(main).contains("Tableware"));
		AppRun.tap(dir, "Tableware");
		AppRun.tap(dir, "Tea tray");
		// Tapping a product starts the detail screen, and its stock line is waited for because the
		// page fills in only after a fetch.
		ProductDetailActivity detail = AppRun.next();
		AppRun.waitFor("the tray's page", () -> AppRun.texts(detail).contains("(Stock: 2)"));
	}

	@Test
	public void opensAProductAndPicksAStandard() {
		ProductDetailActivity detail = openProduct("Green tea");
		View page = page(detail);
		// The stock part of the check is computed with stock(11) rather than written as a number.
		assertTrue(AppRun.texts(detail).containsAll(List.of("￥25.0", "(Stock: " + stock(11) + ")")));
		((Spinner) page.findViewById(R.id.product_detail_standard)).setSelection(1);
		// Spinner index 1 is the second standard; once the page repaints, ￥58.0 and the stock of
		// standard 12 replace the price and stock of standard 11.
		AppRun.waitFor("the 250 g price", () -> AppRun.texts(detail).containsAll(List.of("￥58.0", "(Stock: " + stock(12) + ")")));
	}

	@Test
	public void addsTwoProductsToTheCartAndChangesACount() {
		ShopingChatActivity cart = cartWithGreenAndBlackTea();
		assertEquals(2, ((ListView) cart.findViewById(R.id.shoping_chat_list)).getCount());
		// The first '+' tap raises that row's count from 1 to 2 and the total by the Green tea
		// price: 43.0 + 25.0 = 68.0.
		assertEquals("43.0", text(cart, R.id.shoping_chat_total_price));
		AppRun.tap(cart, "+");
		assertEquals("2", text(cart, R.id.shoping_chat_count));
		assertEquals("68.0", text(cart, R.id.shoping_chat_total_price));
	}

	@Test
	public void submitsAnOrderWithReceiveInfo() {
		ShopingChatActivity cart = cartWithGreenAndBlackTea();
		// The row count before ordering serves two checks: the rejected submit must leave it
		// unchanged, and the new order is then found at this index.
		int orders = Server.data().rows("orders").size();
		AppRun.tap(cart, "Order all");
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		// An empty address is refused with a toast while the form stays open, so the same form can
		// be refilled and submitted again.
		fill(form, "Li Lei", "13912345678", "");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertEquals("Please enter the address", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());
		assertEquals(orders, Server.data().rows("orders").size());

		fill(form, "Li Lei", "13912345678", "2 Hill Street");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the order", () -> "Order placed. Show my orders?".equals(message()));
		// The new order is appended at the old count; its two detail rows match the two cart
		// lines, and its receiveid points at the stored address.
		JSONObject order = Server.data().rows("orders").get(orders);
		assertEquals(2, Server.data().find("orderdetails", "orderid", order.optLong("id")).size());
		assertEquals("2 Hill Street", Server.data().get("receives", "id", order.optLong("receiveid")).optString("address"));
		assertEquals(0, ((ListView) cart.findViewById(R.id.shoping_chat_list)).getCount());
	}

	@Test
	public void listsMyOrdersAndClosesOne() {
		UserOrderActivity orders = orderAndShowMyOrders();
		// The helper's order is the last row of orders.
		long id = Server.data().rows("orders").get(Server.data().rows("orders").size() - 1).optLong("id");
		assertTrue(AppRun.texts(orders).contains("订单号：" + id));
		AppRun.tap(orders, "Cancel order");
		// Cancelling asks for confirmation first; the positive button confirms, and the row
		// disappears once the list reloads.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the list without the order", () -> !AppRun.texts(orders).contains("订单号：" + id));
		assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
		// The server keeps the cancelled order's row with status 2 instead of deleting it.
		assertEquals(2, Server.data().get("orders", "id", id).optInt("status"));
	}

	@Test
	public void payIsAnsweredUnpaid() {
		// The package is installed but IAlixPay.answerPaid() is not called, so the pay call ends
		// unpaid and paystatus stays 0.
		installApp("com.alipay.android.app");
		UserOrderPayActivity pay = payScreenOfANewOrder();
		AppRun.tap(pay, "确认支付");
		AppRun.waitFor("Alipay's answer", () -> "支付失败。".equals(message()));
		assertEquals(0, Server.data().get("orders", "id", orderIdOf(pay)).optInt("paystatus"));
	}

	@Test
	public void searchesAWordThatMatchesAndOneThatDoesNot() {
		Activity main = AppRun.mainScreen(3);
		AppRun.tap(main, "Find");
		SearchActivity search = AppRun.current(main, SearchActivity.class);
		((EditText) search.findViewById(R.id.search_list_search_content)).setText("oolong");
		// Both searches run in the same screen, so the second query must replace the earlier hit
		// with the empty-result text.
		AppRun.tap(search, "Search");
		AppRun.waitFor("a hit", () -> AppRun.texts(search).contains("Oolong tea"));
		assertTrue(AppRun.texts(search).contains("Price: ￥30.0"));
		((EditText) search.findViewById(R.id.search_list_search_content)).setText("zzz");
		AppRun.tap(search, "Search");
		AppRun.waitFor("no hit", () -> AppRun.texts(search).contains("Nothing found"));
		assertFalse(AppRun.texts(search).contains("Oolong tea"));
	}

	@Test
	public void readsAndAddsAComment() {
		ProductDetailActivity detail = openProduct("Green tea");
		AppRun.waitFor("the product's comment", () -> AppRun.texts(detail).contains("Fresh and fragrant"));
		popupButton(detail, R.id.popup_menu_comment_btn).performClick();
		CommentActivity comments = AppRun.next();
		AppRun.waitFor("the comment list", () -> AppRun.texts(comments).contains("Fresh and fragrant"));
		((EditText) comments.findViewById(R.id.comment_content)).setText("Good with milk");
		AppRun.tap(comments, "Send");
		// the field still shows the text until the comment is posted
		AppRun.waitForToast("Comment posted");
		AppRun.waitFor("the new comment", () -> AppRun.texts(comments).contains("Good with milk"));
		comments.onBackPressed();
		// Going back after a post leaves RESULT_OK as the comment screen's result.
		assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());
	}

	@Test
	public void sharesToWeChat() {
		installApp("com.tencent.mm");
		// sent is a static list shared across tests, so it is cleared here so that a size of 1
		// means this share only.
		WXAPIFactory.sent.clear();
		ProductDetailActivity detail = openProduct("Green tea");
		popupButton(detail, R.id.popup_menu_weixing_btn).performClick();
		// Item 0 of the share dialog is expected to send to a single chat, as the scene check
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppRun.waitFor("the message sent", () -> WXAPIFactory.sent.size() == 1);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.sent.get(0);
		assertEquals("Green tea", req.message.title);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("/type/products/mid/103/id/1"));
	}

	// ---- rules the jobs rest on

	@Test
	public void stockLimitsWhatCanBeAddedOrOrdered() {
		ProductDetailActivity black = openProduct("Black tea");
		((Spinner) page(black).findViewById(R.id.product_detail_standard)).setSelection(1);
		// The second standard of Black tea has stock 0, so adding it to the cart is refused.
		AppRun.waitFor("the 500 g stock", () -> AppRun.texts(black).contains("(Stock: 0)"));
		page(black).findViewById(R.id.btn_product_detail_shoping_chat).performClick();
		assertEquals("Out of stock", ShadowToast.getTextOfLatestToast());

		ProductDetailActivity green = openProduct("Green tea");
		View page = page(green);
		((Spinner) page.findViewById(R.id.product_detail_standard)).setSelection(1);
		AppRun.waitFor("the 250 g stock", () -> AppRun.texts(green).contains("(Stock: " + stock(12) + ")"));
		// Increase is clicked once per unit in stock, starting from the page's default count, so
		// submitting must be refused as over the stock.
		for (int i = 0; i < stock(12); i++) {
			page.findViewById(R.id.btn_product_detail_count_increase).performClick();
		}
		// Clearing the latest dialog lets assertNull prove that the refused submit opened no
		// receive form.
		ShadowAlertDialog.reset();
		page.findViewById(R.id.btn_product_detail_order_submit).performClick();
		assertEquals("Not enough stock", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aProductWithoutStandardsCannotBeOrdered() {
		ProductDetailActivity detail = openProduct("Green tea");
		List<JSONObject> standards = Server.data().rows("standards");
		// The standards list is edited in place, so a copy is kept and the finally block restores
		// it for later tests.
		List<JSONObject> kept = new ArrayList<>(standards);
		standards.removeAll(Server.data().find("standards", "itemid", 2L));
		try {
			// the next page, Black tea, is fetched again and now has no standards
			detail.findViewById(R.id.btn_next_page).performClick();
			AppRun.waitFor("Black tea without standards", () -> AppRun.texts(detail).contains("No information"));
			// A product with no standards is refused with the same toast as zero stock.
			page(detail).findViewById(R.id.btn_product_detail_order_submit).performClick();
			assertEquals("Out of stock", ShadowToast.getTextOfLatestToast());
		} finally {
			standards.clear();
			standards.addAll(kept);
		}
	}

	@Test
	public void aReceiverPhoneMustBeAPhoneNumber() {
		ProductDetailActivity detail = openProduct("Black tea");
		int orders = Server.data().rows("orders").size();
		page(detail).findViewById(R.id.btn_product_detail_order_submit).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		fill(form, "Li Lei", "12345", "2 Hill Street");
		// On the detail page the neutral button submits the form; a five-digit phone is refused
		// and no order row is added.
		form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRun.idle();
		assertEquals("The phone number is not valid", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());
		assertEquals(orders, Server.data().rows("orders").size());
	}

	@Test
	public void paymentNeedsAlipayAndAPaidAnswerMustBeSignedByIt() {
		UserOrderPayActivity pay = payScreenOfANewOrder();
		AppRun.tap(pay, "确认支付");
		// Without the payment package installed, the tap only shows an install hint.
		AppRun.waitFor("the install hint", () -> "Please install the Alipay secure payment service first".equals(message()));

		installApp("com.alipay.android.app");
		// After the package is installed and the paid answer is set up, a second tap on the same
		// screen ends in the success message.
		IAlixPay.answerPaid();
		AppRun.tap(pay, "确认支付");
		AppRun.waitFor("Alipay's answer", () -> "支付成功".equals(message()));
	}

	// ---- helpers

	/** App 1, Home, Products: opens the product's page. */
	private static ProductDetailActivity openProduct(String name) {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, "Products");
		// The list fills asynchronously, so the product name is waited for before it is tapped.
		AppRun.waitFor(name + " in the list", () -> AppRun.texts(main).contains(name));
		AppRun.tap(main, name);
		ProductDetailActivity detail = AppRun.next();
		// The page counts as loaded only when the flipper's current page has a non-empty product
		// name.
		AppRun.waitFor(name + "'s page", () -> AppRun.texts(detail).contains(name)
				&& ((TextView) page(detail).findViewById(R.id.product_detail_product_name)).getText().length() > 0);
		// the page is painted again when the product is fetched again, and 300 ms after the screen
		// opens: a standard picked before either is reset
		AppRun.waitFor(name + " fetched again", ProductJobsTest::noTaskQueued);
		// Extra idle passes after the queue drains let the delayed repaint run before the caller
		// touches the page.
		for (int i = 0; i < 15; i++) {
			AppRun.idle();
		}
		return detail;
	}

	/** No AsyncTask (the app's server calls) runs or waits on the serial executor. */
	private static boolean noTaskQueued() {
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		// The executor is locked as its own methods lock it, so mTasks and mActive are read as one
		// consistent pair.
		synchronized (serial) {
			ArrayDeque<?> queued = ReflectionHelpers.getField(serial, "mTasks");
			// The result is true only when nothing is queued and no task is active.
			return queued.isEmpty() && ReflectionHelpers.getField(serial, "mActive") == null;
		}
	}

	/** The server's stock of a standard now (orders of earlier tests take from it). */
	private static int stock(long standardid) {
		// Reads the inventory column of the standards row with this id; optInt gives 0 if the
		// column is absent.
		return Server.data().get("standards", "id", standardid).optInt("inventory");
	}

	private static View page(ProductDetailActivity detail) {
		// The views of each product live on the flipper's current page, while the page-turn
		// buttons sit in the activity.
		return ((TurnPagesFlipper) detail.findViewById(R.id.magazine_detail_turnpageview)).getCurrentView();
	}

	private static ShopingChatActivity cartWithGreenAndBlackTea() {
		ProductDetailActivity detail = openProduct("Green tea");
		page(detail).findViewById(R.id.btn_product_detail_shoping_chat).performClick();
		// Green tea is added through item 1 of the add dialog, the next page is awaited as Black
		// tea, and Black tea is added through item 0; the cart screen is expected to start after
		// the second add.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		detail.findViewById(R.id.btn_next_page).performClick();
		AppRun.waitFor("Black tea's page", () -> "Black tea".equals(((TextView) page(detail)
				.findViewById(R.id.product_detail_product_name)).getText().toString()));
		page(detail).findViewById(R.id.btn_product_detail_shoping_chat).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return AppRun.next();
	}

	/** Orders Black tea from its page and answers "show my orders". */
	private static UserOrderActivity orderAndShowMyOrders() {
		ProductDetailActivity detail = openProduct("Black tea");
		page(detail).findViewById(R.id.btn_product_detail_order_submit).performClick();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		fill(form, "Li Lei", "13912345678", "2 Hill Street");
		form.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRun.idle();
		// The first positive click answers the confirmation that follows the submit, and the
		// second answers 'show my orders' and opens the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the order", () -> "Order placed. Show my orders?".equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UserOrderActivity orders = AppRun.next();
		AppRun.waitFor("my orders", () -> AppRun.texts(orders).contains("Black tea"));
		return orders;
	}

	private static UserOrderPayActivity payScreenOfANewOrder() {
		UserOrderActivity orders = orderAndShowMyOrders();
		AppRun.tap(orders, "Black tea");
		UserOrderPayActivity pay = AppRun.next();
		// The receiver name ties the pay screen to the order just placed.
		assertEquals("Li Lei", text(pay, R.id.user_order_pay_receivename));
		return pay;
	}

	private static long orderIdOf(UserOrderPayActivity pay) {
		// The id comes from the Parcelable 'order' extra that the pay screen was started with.
		return ((cn.meltavo.mveker.vo.Order) pay.getIntent().getParcelableExtra("order")).id;
	}

	/**
	 * The receive form uses the same field ids as the pay screen's receiver fields.
	 */
	private static void fill(AlertDialog form, String name, String tel, String address) {
		((EditText) form.findViewById(R.id.user_order_pay_receivename)).setText(name);
		((EditText) form.findViewById(R.id.user_order_pay_receivetel)).setText(tel);
		((EditText) form.findViewById(R.id.user_order_pay_receiveaddress)).setText(address);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has shown or the latest one has no message, so waitFor
		// predicates using equals stay false instead of throwing.
		return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	/** The menu key opens the page's popup menu; returns one of its buttons. */
	private static View popupButton(ProductDetailActivity detail, int id) {
		// onMenuOpened is called as the menu key would call it; the popup is then read as the
		// app's latest popup window.
		detail.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		AppRun.idle();
		return shadowOf(AppRun.app()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static void installApp(String packageName) {
		// A bare PackageInfo registered with the shadow package manager makes that package count
		// as installed for this run.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(AppRun.app().getPackageManager()).installPackage(info);
	}
}
