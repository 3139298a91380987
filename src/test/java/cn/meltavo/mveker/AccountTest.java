/*
 * Robolectric tests that drive account and coupon-verification screens the way a user would. Each
 * test starts at app 1's main screen and opens "More". They type into fields, press buttons and
 * step through screens with the AppRun helpers. Results are checked in three places: toast text,
 * the user saved by ShareDataLocal, and rows in the Server.data() store. That same store supplies
 * the SMS verification codes and receives the test's own users and coupons. Coupon scans send
 * synthetic camera frames that hold a QR code made with ZXing into the scanner's preview callback.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.server.Server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The account jobs from the app's start: app 1's main screen, "More", then "Me" or "Verification". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	/**
	 * A per-run counter added to the clock in newMobile, so two calls that land in the same
	 * microsecond still differ.
	 */
	private static int seq;
	private Activity main, more;

	@Before
	public void start() {
		// The setUp runs before each test, so every test begins on a fresh main screen with the
		// "More" screen open.
		main = AppRun.mainScreen(1);
		AppRun.tap(main, "More");
		more = AppRun.current(main);
	}

	/** The personal centre, opened from "More" as a screen of its own. */
	private SetActivity me() {
		AppRun.tap(more, "Me");
		return AppRun.next();
	}

	/** A mobile number no one has yet. */
	private static String newMobile() {
		// The result is "139" followed by eight digits, taken from microseconds plus the counter,
		// modulo 10^8 and zero-padded. For example, a microsecond count of 123456789012 with seq 1
		// gives 123456789013 % 100000000 = 56789013, so the number is "13956789013".
		return String.format("139%08d", (System.nanoTime() / 1000 + ++seq) % 100000000);
	}

	/** A registered user of app 1, made for the test. */
	private static JSONObject newUser(String mobile, String email, String password) {
		// The username falls back to the email when no mobile is given. entid 1 ties the user to
		// app 1, and the fixed nickname is the label that profile tests later tap.
		return Server.data().insert("users", "userid", "entid", 1, "username", mobile.isEmpty() ? email : mobile,
				"nickname", "Mia", "mobile", mobile, "email", email, "iconuri", "", "userpass", password);
	}

	/** The code that the server's last SMS to the mobile holds. */
	private static String sms(String mobile) {
		// The code is read straight from the verifycodes row for that mobile, so the test needs no
		// real SMS.
		return Server.data().get("verifycodes", "mobile", mobile).optString("vno");
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * AppRun.idle follows each click before the caller's checks run.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppRun.idle();
	}

	/** Logs in from the personal centre; a standalone centre closes after a login. */
	private void logIn(SetActivity set, String account, String password) {
		// After the login screen's "Logged in" toast, returning to the personal centre must close
		// it. The assertTrue below checks this.
		click(set, R.id.set_login_out);
		UserLoginActivity login = AppRun.next();
		type(login, R.id.user_login_edit_name, account);
		type(login, R.id.user_login_edit_password, password);
		click(login, R.id.user_btn_commit);
		AppRun.waitForToast("Logged in");
		AppRun.back(login, set);
		assertTrue(set.isFinishing());
	}

	private static User user() {
		return ShareDataLocal.getInstance(AppRun.app()).getUserInfo();
	}

	private static EditText dialogField(AlertDialog dialog) {
		// The code dialog's input is found by searching the dialog window's view tree.
		return (EditText) first(dialog.getWindow().getDecorView(), EditText.class);
	}

	/**
	 * A depth-first search in pre-order: the first view of the class found top-down and
	 * left-to-right is returned, or null if there is none.
	 */
	private static View first(View v, Class<?> cls) {
		if (cls.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = first(((ViewGroup) v).getChildAt(i), cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void registersWithAMobileAndLogsInWithIt() {
		String mobile = newMobile();
		SetActivity set = me();
		// Before any login the personal centre shows the guest nickname.
		assertEquals("游客", ((TextView) set.findViewById(R.id.set_user_nickname)).getText().toString());
		click(set, R.id.set_login_out);
		UserLoginActivity login = AppRun.next();
		AppRun.tap(login, "Register");
		UserRegisterActivity reg = AppRun.next();
		type(reg, R.id.user_register_edit_name, mobile);
		type(reg, R.id.user_register_edit_password, "secret1");
		type(reg, R.id.user_register_edit_password_confirm, "secret1");
		type(reg, R.id.user_register_edit_nickname, "Nina");
		click(reg, R.id.user_btn_commit);
		// the code comes by SMS; it is typed into the dialog
		AppRun.waitFor("the code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogField(ShadowAlertDialog.getLatestAlertDialog()) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialogField(dialog).setText(sms(mobile));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitForToast("Done");
		AppRun.back(reg, login);
		AppRun.back(login, set);
		// After registration, the locally saved user already carries the nickname typed in the
		// form.
		assertEquals("Nina", user().nickname);

		// in again with the new account
		logIn(me(), mobile, "secret1");
		// The logged-in local user must have the same userid as the server row for that mobile.
		assertEquals(Server.data().get("users", "mobile", mobile).optLong("userid"), user().userid);
		SetActivity again = me();
		assertEquals("Nina", ((TextView) again.findViewById(R.id.set_user_nickname)).getText().toString());
		assertEquals("Switch user", ((TextView) again.findViewById(R.id.set_login_out)).getText().toString());
	}

	@Test
	public void aWrongPasswordAndEmptyFieldsShowTheirMessages() {
		SetActivity set = me();
		click(set, R.id.set_login_out);
		UserLoginActivity login = AppRun.next();
		click(login, R.id.user_btn_commit);
		assertEquals("Enter your mobile number or email", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user_login_edit_name, "13800000001");
		click(login, R.id.user_btn_commit);
		assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user_login_edit_name, "lin");
		type(login, R.id.user_login_edit_password, "123456");
		click(login, R.id.user_btn_commit);
		assertEquals("Enter a valid mobile number or email", ShadowToast.getTextOfLatestToast());
		type(login, R.id.user_login_edit_name, "13800000001");
		type(login, R.id.user_login_edit_password, "654321");
		click(login, R.id.user_btn_commit);
		AppRun.waitForToast("Wrong account or password");
		assertFalse(login.isFinishing());
		// A failed login leaves the guest user in place.
		assertEquals("游客", user().nickname);
	}

	@Test
	public void changesThePasswordAndLogsInWithTheNewOne() {
		String mobile = newMobile();
		newUser(mobile, "", "secret1");
		logIn(me(), mobile, "secret1");
		SetActivity set = me();
		click(set, R.id.set_update_password);
		UserUpdatePwdActivity pwd = AppRun.next();
		click(pwd, R.id.user_get_verifycode);
		AppRun.waitForToast("A code has been sent by SMS, please check");
		assertEquals("Sent", ((TextView) pwd.findViewById(R.id.user_get_verifycode)).getText().toString());
		type(pwd, R.id.user_new_pwd, "better2");
		type(pwd, R.id.user_pwd_confirm, "better2");
		// Appending a digit makes a code that cannot match the one sent.
		type(pwd, R.id.user_update_vno, sms(mobile) + "0");
		click(pwd, R.id.btn_updatepwd);
		AppRun.waitForToast("Wrong verification code");
		assertFalse(pwd.isFinishing());
		type(pwd, R.id.user_update_vno, sms(mobile));
		click(pwd, R.id.btn_updatepwd);
		AppRun.waitForToast("Password changed");
		assertTrue(pwd.isFinishing());

		click(set, R.id.set_login_out);
		UserLoginActivity login = AppRun.next();
		type(login, R.id.user_login_edit_name, mobile);
		type(login, R.id.user_login_edit_password, "secret1");
		click(login, R.id.user_btn_commit);
		// After the change, the old password must be refused and the new one accepted.
		AppRun.waitForToast("Wrong account or password");
		type(login, R.id.user_login_edit_password, "better2");
		click(login, R.id.user_btn_commit);
		AppRun.waitForToast("Logged in");
	}

	@Test
	public void bindsAMobileWithItsCode() {
		String mobile = newMobile();
		newUser("", "bind" + mobile + "@example.com", "secret1");
		logIn(me(), "bind" + mobile + "@example.com", "secret1");
		SetActivity set = me();
		click(set, R.id.set_update_password);
		assertEquals("Bind a mobile number to change the password", ShadowToast.getTextOfLatestToast());
		click(set, R.id.btn_setbind_mobileno);
		UserBindMobileActivity bind = AppRun.next();
		type(bind, R.id.user_bind_mobile, mobile);
		click(bind, R.id.user_bind_get_verifycode);
		AppRun.waitForToast("A code has been sent by SMS, please check");
		type(bind, R.id.user_bind_verifycode, sms(mobile));
		click(bind, R.id.btn_submit);
		AppRun.waitForToast("Mobile bound");
		AppRun.back(bind, set);
		assertEquals(mobile, user().mobile);
		assertEquals(mobile, ((TextView) set.findViewById(R.id.set_user_mobile)).getText().toString());
		assertEquals(View.GONE, set.findViewById(R.id.btn_setbind_mobileno).getVisibility());
		assertEquals(mobile, Server.data().get("users", "userid", user().userid).optString("mobile"));
	}

	@Test
	public void editsTheProfileAndItsPicture() throws Exception {
		String mobile = newMobile();
		newUser(mobile, "", "secret1");
		logIn(me(), mobile, "secret1");
		SetActivity set = me();
		AppRun.tap(set, "Mia");
		UserProfileActivity profile = AppRun.next();
		assertEquals(mobile, ((TextView) profile.findViewById(R.id.user_profile_mobile)).getText().toString());

		// a picture from the gallery
		click(profile, R.id.user_profile_change_portray);
		// The gallery pick is not run. Its intent is taken from the started-activities record, and
		// the result is handed back by hand.
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff2e7d32);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// A 40×30 PNG is served at a content URI, so the profile screen reads real image bytes
		// when it opens the returned URI.
		shadowOf(AppRun.app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		// The upload finishes asynchronously. The test waits until the local user has a picture
		// name, then checks that the server row and an uploads entry both carry that name.
		AppRun.waitFor("the picture kept", () -> user().iconuri.length() > 0);
		JSONObject row = Server.data().get("users", "userid", user().userid);
		assertEquals(user().iconuri, row.optString("iconuri"));
		assertNotNull(Server.data().get("uploads", "name", user().iconuri));

		type(profile, R.id.user_profile_nickname, "Mia Li");
		type(profile, R.id.user_profile_email, "mia@example.com");
		click(profile, R.id.btn_submit);
		AppRun.waitForToast("修改用户信息成功");
		AppRun.back(profile, set);
		assertEquals("Mia Li", ((TextView) set.findViewById(R.id.set_user_nickname)).getText().toString());
		assertEquals("mia@example.com", ((TextView) set.findViewById(R.id.set_user_email)).getText().toString());
		assertEquals("Mia Li", row.optString("nickname"));
		assertEquals("mia@example.com", row.optString("email"));
	}

	@Test
	public void logsOutToTheGuest() {
		logIn(me(), "13800000001", "123456");
		assertEquals("Lin", user().nickname);
		SetActivity set = me();
		assertEquals("Switch user", ((TextView) set.findViewById(R.id.set_login_out)).getText().toString());
		click(set, R.id.set_login_out);
		UserLoginActivity login = AppRun.next();
		// Earlier toasts, including the first login's "Logged in", are cleared so the wait below
		// matches only the guest login's toast.
		ShadowToast.reset();
		click(login, R.id.btn_guest_login);
		AppRun.waitForToast("Logged in");
		AppRun.back(login, set);
		assertEquals("游客", user().nickname);
		// The guest user has an empty mobile, and the button text changes back to "Log in".
		assertEquals("", user().mobile);
		assertEquals("Log in", ((TextView) me().findViewById(R.id.set_login_out)).getText().toString());
	}

	/** Verify coupons: the scanner's camera frames are handed in; the coupon's QR code is decoded from them. */
	private VerificationActivity scan(String code) throws Exception {
		TelephonyManager tm = (TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE);
		// The device id set here is what a verified coupon's useserial must equal.
		shadowOf(tm).setDeviceId("356938035643809");
		AppRun.tap(more, "Verification");
		VerificationActivity verify = AppRun.next();
		click(verify, R.id.btn_begin_verification);
		DecodingActivity scanner = AppRun.next();
		SurfaceView preview = scanner.findViewById(R.id.preview_view);
		// Robolectric's fake surface never reports creation on its own. Calling surfaceCreated by
		// hand makes the scanner open the camera and start the preview.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Width × height × 3/2 bytes fits a YUV 4:2:0 preview frame: a full luminance plane
		// followed by half as many chroma bytes. For example, 640×480 gives 460,800. Filling every
		// byte with 128 gives a flat mid-grey image with no code in it.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		// an empty frame first: nothing is decoded, the next frame is asked for
		shadowOf(camera).invokePreviewCallback(frame.clone());
		// Clearing the shadow's callback makes it visible when the scanner asks for another frame,
		// since it must set the callback again.
		ReflectionHelpers.setField(shadowOf(camera), "previewCallback", null);
		AppRun.waitFor("the next frame asked", () -> ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null);
		assertFalse(scanner.isFinishing());
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the luminance plane is painted: dark modules get 16 and light ones 235, the
				// black and white ends of video-range luma. The chroma bytes stay at the neutral
				// 128.
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 16 : 235);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// When the scanner finishes it hands the decoded text back to the verification screen.
		AppRun.back(scanner, verify);
		return verify;
	}

	@Test
	public void scansACouponCodeAndSubmitsIt() throws Exception {
		// usetime 0 marks the coupon as unused, and entid 1 puts it in app 1.
		JSONObject coupon = Server.data().insert("coupons", "couponid", "uteid", 999, "entid", 1, "favorname", "Cake voucher",
				"usetime", 0);
		scan(String.valueOf(coupon.optLong("couponid")));
		AppRun.waitForToast("Coupon verified: Cake voucher");
		// A successful verification sets the use time and records the device id as useserial.
		assertTrue(coupon.optLong("usetime") > 0);
		assertEquals("356938035643809", coupon.optString("useserial"));

		// the same code again, and a code that is no coupon
		scan(String.valueOf(coupon.optLong("couponid")));
		AppRun.waitForToast("This coupon was used before");
		scan("999999");
		AppRun.waitForToast("No such coupon");
	}

	@Test
	public void scansWhenThePhoneHasNoDeviceId() {
		TelephonyManager tm = (TelephonyManager) AppRun.app().getSystemService(Context.TELEPHONY_SERVICE);
		// With no device id, this test skips the camera. It hands the verification screen a
		// scanner result holding the code in the codeStr extra.
		shadowOf(tm).setDeviceId(null);
		AppRun.tap(more, "Verification");
		VerificationActivity verify = AppRun.next();
		click(verify, R.id.btn_begin_verification);
		// the scanner hands back the code it decoded
		shadowOf(verify).receiveResult(shadowOf(AppRun.app()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("codeStr", "999999"));
		AppRun.waitForToast("No such coupon");
	}

	@Test
	public void editingTheProfileKeepsTheUsername() {
		String mobile = newMobile();
		newUser(mobile, "", "secret1");
		logIn(me(), mobile, "secret1");
		// The username, first set to the mobile, must survive a profile save that changes only the
		// nickname.
		assertEquals(mobile, user().username);
		AppRun.tap(me(), "Mia");
		UserProfileActivity profile = AppRun.next();
		type(profile, R.id.user_profile_nickname, "Mia Li");
		click(profile, R.id.btn_submit);
		AppRun.waitForToast("修改用户信息成功");
		assertEquals("Mia Li", user().nickname);
		assertEquals(mobile, user().username);
	}

	@Test
	public void registrationRefusesATakenMobileAWrongCodeAndDifferentPasswords() {
		click(me(), R.id.set_login_out);
		UserLoginActivity login = AppRun.next();
		AppRun.tap(login, "Register");
		UserRegisterActivity reg = AppRun.next();
		type(reg, R.id.user_register_edit_name, "13800000001");
		type(reg, R.id.user_register_edit_password, "secret1");
		type(reg, R.id.user_register_edit_password_confirm, "secret2");
		type(reg, R.id.user_register_edit_nickname, "Ann");
		click(reg, R.id.user_btn_commit);
		// Different passwords are refused before any server call, and the password field is
		// emptied.
		assertEquals("The two passwords differ", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) reg.findViewById(R.id.user_register_edit_password)).getText().toString());

		type(reg, R.id.user_register_edit_password, "secret1");
		type(reg, R.id.user_register_edit_password_confirm, "secret1");
		click(reg, R.id.user_btn_commit);
		// 13800000001 is already registered, so the server refuses it.
		AppRun.waitForToast("This mobile number is already registered");

		String mobile = newMobile();
		type(reg, R.id.user_register_edit_name, mobile);
		click(reg, R.id.user_btn_commit);
		AppRun.waitFor("the code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogField(ShadowAlertDialog.getLatestAlertDialog()) != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String code = sms(mobile);
		// The value entered is "0000" unless the real code is "0000", in which case it is "1111".
		// Either way it differs from the code sent.
		dialogField(dialog).setText(code.equals("0000") ? "1111" : "0000");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitForToast("Wrong verification code");
		assertFalse(reg.isFinishing());
		// A wrong code must leave no user row for the new mobile.
		assertNull(Server.data().get("users", "mobile", mobile));
	}

	@Test
	public void bindingNeedsAValidMobileAndTheRightCode() {
		String mobile = newMobile();
		newUser("", "code" + mobile + "@example.com", "secret1");
		logIn(me(), "code" + mobile + "@example.com", "secret1");
		SetActivity set = me();
		click(set, R.id.btn_setbind_mobileno);
		UserBindMobileActivity bind = AppRun.next();
		type(bind, R.id.user_bind_mobile, "1380000");
		click(bind, R.id.user_bind_get_verifycode);
		// A seven-digit number fails the local mobile check and is reported at once.
		assertEquals("The mobile number is not valid", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.user_bind_mobile, mobile);
		click(bind, R.id.user_bind_get_verifycode);
		AppRun.waitForToast("A code has been sent by SMS, please check");
		type(bind, R.id.user_bind_verifycode, "123");
		click(bind, R.id.btn_submit);
		// A code that is not four digits is refused before the server is asked.
		assertEquals("Enter the 4-digit code", ShadowToast.getTextOfLatestToast());
		String code = sms(mobile);
		type(bind, R.id.user_bind_verifycode, code.equals("0000") ? "1111" : "0000");
		click(bind, R.id.btn_submit);
		AppRun.waitForToast("Wrong verification code");
		assertFalse(bind.isFinishing());
		// A failed bind leaves the local user with no mobile.
		assertEquals("", user().mobile);
	}
}
