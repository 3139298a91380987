/*
 * Robolectric tests that drive the plugin screen and the coupon screens the way a user would,
 * while the test itself plays the cash terminal over the shadow Bluetooth sockets. Each test
 * starts the server and clears the stored plugin login before running. Work happens off the test
 * thread, so the tests poll with AppRun.waitFor, mostly on the screen's status text. A terminal
 * exchange reads the plugin's framed packet from the socket's output sink and feeds back a packet
 * with the same command byte and the terminal number. Each connection's input feeder is closed at
 * the end of the test.
 */
package cn.meltavo.wangcash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.meltavo.mveker.AppRun;
import cn.meltavo.mveker.SetActivity;
import cn.meltavo.mveker.UserCouponActivity;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.server.Server;
import cn.meltavo.wangcash.request.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The plugin's screen as a user works it; Robolectric's Bluetooth shadows are the device, the test is the cash terminal. */
@RunWith(RobolectricTestRunner.class)
public class FortunePluginTest {

	/**
	 * Enabled before each test so that scanning and the bonded-device list have an adapter to work
	 * with.
	 */
	private BluetoothAdapter bt;
	/**
	 * Null until openFortune runs; status() depends on it.
	 */
	private FortuneActivity screen;

	@Before
	public void bluetoothOn() {
		Server.start();
		// a new install: UserPrefs keeps the plugin's login in a static
		ReflectionHelpers.setStaticField(UserPrefs.class, "instance", null);
		bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
	}

	private void openFortune() {
		// setup() runs the activity through create, start and resume, so statusView and the
		// buttons exist before any click.
		screen = Robolectric.buildActivity(FortuneActivity.class).setup().get();
	}

	private String status() {
		// The screen reports each plugin callback as text, such as "onTmFindNewDevice!!", and the
		// tests match that text.
		return screen.statusView.getText().toString();
	}

	/** The terminal's side of one connection: reads the plugin's packet and answers with its number. */
	static byte[] answer(FortunePlugin plugin, String tmno) throws Exception {
		// The socket is taken only after the read thread exists, which is when the link is up.
		AppRun.waitFor("a connection", () -> plugin.chatClient.readThread != null);
		BluetoothSocket socket = plugin.chatClient.socket;
		// Robolectric hands every link the one static socket; the next link gets one of its own, as on a phone
		ShadowBluetoothDevice.reset();
		// The request's byte 2 is its command, and it is echoed back. A request with command 1
		// gets the answer pack(1, "TM-0001").
		byte[] request = readPacket(shadowOf(socket).getOutputStreamSink());
		shadowOf(socket).getInputStreamFeeder().write(PacketCodec.pack(request[2], tmno.getBytes(StandardCharsets.UTF_8)));
		return request;
	}

	static byte[] readPacket(InputStream in) throws Exception {
		// Five bytes is the header: two 0xFF, the command, and a two-byte length. Everything
		// available after that is read at once.
		AppRun.waitFor("a packet", () -> {
			try {
				return in.available() >= 5;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		byte[] b = new byte[in.available()];
		in.read(b);
		return b;
	}

	/**
	 * A depth-first walk that collects fields in layout order, so index 0 is the mobile number and
	 * index 1 is the code in the login dialogs.
	 */
	static List<EditText> inputs(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				inputs(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	@Test
	public void findsATerminalAndConnectsToIdentify() throws Exception {
		openFortune();
		screen.findViewById(android.R.id.button3).performClick();
		// button3 starts a scan when nothing is bonded.
		assertTrue(bt.isDiscovering());
		// the scan finds a cash terminal
		BluetoothDevice tm = bt.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(tm).setName("TM-0001");
		// The test sends the broadcast that the adapter would send when it finds a device.
		screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, tm));
		AppRun.idle();
		assertEquals("onTmFindNewDevice!!", status());

		// Found terminals are shown as a ListView inside an alert dialog.
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("TM-0001", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		list.performItemClick(null, 0, 0);
		AppRun.waitFor("connected", () -> status().equals("onTmComplateConnect!!true"));

		byte[] request = answer(screen.plugin, "TM-0001");
		// Identify goes out as command 1.
		assertEquals(1, request[2]);
		AppRun.waitFor("the server's answer", () -> status().startsWith("onFinishedIdentify:"));
		// the demo's identify data is no coupon's number
		assertEquals("onFinishedIdentify:null\nfalse\n消费码无效", status());
		// Closing the feeder ends the stream, so the plugin's read thread does not stay blocked
		// once the test is over.
		shadowOf(screen.plugin.chatClient.socket).getInputStreamFeeder().close();
	}

	@Test
	public void getsAVerifyCodeAndLogsInOnceWithAWrongCodeThenIdentifiesAsThatUser() throws Exception {
		openFortune();
		// button1 opens a dialog with a single field for the mobile number to send the code to.
		screen.findViewById(android.R.id.button1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("13800000001");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the code", () -> status().startsWith("verifyCode:"));
		String code = status().substring("verifyCode:".length());

		screen.findViewById(android.R.id.button2).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<EditText> fields = inputs(shadowOf(dialog).getView(), new ArrayList<EditText>());
		fields.get(0).setText("13800000001");
		// This builds a wrong code by changing the fourth character: "4821" becomes "4822", and a
		// trailing 9 wraps to 0, so "4829" becomes "4820". It assumes the code has at least four
		// digits.
		fields.get(1).setText(code.substring(0, 3) + (code.charAt(3) == '9' ? '0' : (char) (code.charAt(3) + 1)));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the error", () -> status().startsWith("errorMsg:"));
		assertEquals("errorMsg:验证码错误", status());

		screen.findViewById(android.R.id.button2).performClick();
		fields.get(1).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitFor("the login", () -> status().equals("onFinishedLoginUser"));
		// 1001 is the user id the server gives this mobile number after a correct code.
		assertEquals("1001", UserPrefs.getInstance(screen).getUserId());

		BluetoothDevice tm = bt.getRemoteDevice("00:11:22:33:44:77");
		shadowOf(tm).setName("TM-0001");
		// With a bonded terminal, button3 lists it straight away, so the test picks item 0 with no
		// scan.
		shadowOf(bt).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(tm)));
		screen.findViewById(android.R.id.button3).performClick();
		((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(null, 0, 0);
		answer(screen.plugin, "TM-0001");
		AppRun.waitFor("the server's answer", () -> status().startsWith("onFinishedIdentify:"));
		// Identify does not replace the logged-in user.
		assertEquals("1001", UserPrefs.getInstance(screen).getUserId());
		shadowOf(screen.plugin.chatClient.socket).getInputStreamFeeder().close();
	}

	@Test
	public void identifiesAndAuthorisesACouponFromMyCoupons() throws Exception {
		Activity main = AppRun.mainScreen(1);
		long uteid = ShareDataLocal.getInstance(main).getUserInfo().uteid;
		// The coupon starts unused (usetime 0). The test checks at the end that the server has set
		// usetime.
		long couponid = Server.data().insert("coupons", "couponid", "uteid", uteid, "entid", 1, "favorname", "Cake 5% off",
				"endtime", 1893456000000L, "usetime", 0).optLong("couponid");
		BluetoothDevice tm = bt.getRemoteDevice("00:11:22:33:44:66");
		shadowOf(tm).setName("TM-0002");
		shadowOf(bt).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(tm)));

		AppRun.tap(main, "More");
		AppRun.tap(main, "Me");
		AppRun.tap(AppRun.<SetActivity>next(), "My coupons");
		UserCouponActivity coupons = AppRun.next();
		AppRun.waitFor("the coupon", () -> AppRun.texts(coupons).contains("Cake 5% off"));
		AppRun.tap(coupons, "Cake 5% off");
		// Opening the coupon starts a detail screen. Finishing it goes back to the coupon list,
		// where the terminal action lives.
		AppRun.next().finish();

		// log in to the cash service with a code from the SMS
		AppRun.tap(coupons, "Use a coupon at a cash terminal");
		View login = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		List<EditText> fields = inputs(login, new ArrayList<EditText>());
		fields.get(0).setText("13800000001");
		AppRun.find(login, "Get code").performClick();
		// The server stores the code it texts in wcashcodes, and the test reads it there as a user
		// would read the SMS.
		AppRun.waitFor("the SMS", () -> Server.data().get("wcashcodes", "mobile", "13800000001") != null);
		fields.get(1).setText(Server.data().get("wcashcodes", "mobile", "13800000001").optString("code"));
		AppRun.find(login, "Log in").performClick();
		// After login the same flow shows the terminal list, so the test waits for the dialog's
		// view to become a ListView.
		AppRun.waitFor("the terminal list", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ListView);
		assertEquals("Logged in", ShadowToast.getTextOfLatestToast());

		// pick the bonded terminal: identify, then biz auth, each on a connection of its own
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Only the bonded terminal appears, because no scan has run.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		FortunePlugin plugin = ReflectionHelpers.getField(coupons, "mFortunePlugin");
		assertEquals(1, answer(plugin, "TM-0002")[2]);
		BluetoothChatClient identifyLink = plugin.chatClient;
		// Biz auth opens a new connection, and the plugin replaces chatClient, so the test waits
		// until the reference changes.
		AppRun.waitFor("the biz auth connection", () -> plugin.chatClient != identifyLink);
		assertEquals(2, answer(plugin, "TM-0002")[2]);
		// After the command 2 answer on the new link, the plugin sends command 5. Its data starts
		// with "couponid,tmno,".
		byte[] auth = readPacket(shadowOf(plugin.chatClient.socket).getOutputStreamSink());
		assertEquals(5, auth[2]);
		assertTrue(new String(PacketCodec.unpack(auth), StandardCharsets.UTF_8).startsWith(couponid + ",TM-0002,"));
		AppRun.waitForToast("Coupon used");
		assertTrue(Server.data().get("coupons", "couponid", couponid).optLong("usetime") > 0);
		// the terminal hangs up both links
		shadowOf(identifyLink.socket).getInputStreamFeeder().close();
		shadowOf(plugin.chatClient.socket).getInputStreamFeeder().close();
	}

	@Test
	public void packetsAreFramedWithALowFirstLength() {
		// A length of 300 is 0x012C, written low byte first as 0x2C 0x01. The data then fills
		// bytes 5 to 304, and the 0xFE 0xFE trailer sits at bytes 305 and 306, 307 bytes in all.
		byte[] data = new byte[300];
		data[299] = 7;
		byte[] p = PacketCodec.pack((byte) 5, data);
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, 5, 0x2C, 0x01 }, Arrays.copyOf(p, 5));
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFE }, Arrays.copyOfRange(p, 305, 307));
		assertArrayEquals(data, PacketCodec.unpack(p));
		// empty, cut short, or no data at all
		assertNull(PacketCodec.unpack(PacketCodec.pack((byte) 1, null)));
		assertNull(PacketCodec.unpack(Arrays.copyOf(p, 200)));
		assertNull(PacketCodec.unpack(new byte[] { (byte) 0xFF, (byte) 0xFF, 1 }));
	}
}
