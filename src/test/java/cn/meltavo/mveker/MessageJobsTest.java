/*
 * Exercises the app card, the online service chat, the message list and the two message services,
 * mixing taps on screens with direct control of Robolectric. Timed animations and delayed posts
 * are run by idling the main looper for a set Duration, the scheduled poll is driven through
 * ShadowAlarmManager, services the app asked to start are built with ServiceController from their
 * intents, and notifications are read from ShadowNotificationManager. startedService takes intents
 * off Robolectric's queue of started services until one of the wanted class turns up, so intents
 * queued ahead of it are consumed. Expected unread counts are computed from server rows with
 * unread(), since the tests of a run share the server's data.
 */
package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.meltavo.mveker.comp.CommImageFetcher;
import cn.meltavo.mveker.comp.ExtLinerLayout;
import cn.meltavo.mveker.comp.PullToRefreshListView;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.service.InstallAndUninstallListener;
import cn.meltavo.mveker.service.MessageService;
import cn.meltavo.mveker.service.MessageServiceBg;
import cn.meltavo.mveker.vo.OnlineChat;
import cn.meltavo.server.Server;
import cn.meltavo.wall.cache.CacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the app card, the online service chat, the message module and the message services. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	@Test
	public void appCardAndItsExpandedView() {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, "About us");
		// The card is the AppCardActivity inside the ContainerActivity that "About us" opens.
		Activity card = AppRun.current(AppRun.current(main, ContainerActivity.class), AppCardActivity.class);
		AppRun.waitFor("the card", () -> AppRun.texts(main).contains("8 Garden Road, Hangzhou"));
		// The two phone numbers are shown in one text, joined by a newline.
		assertTrue(AppRun.texts(main).contains("0571-88880001\n13800000009"));

		card.findViewById(R.id.ent_logo).performClick();
		AppCardExpendActivity expend = AppRun.next();
		List<String> texts = AppRun.texts(expend);
		// The expanded view's texts from "Parking:" to the end must be exactly these four, in this
		// order.
		assertEquals(List.of("Parking:", "Free for customers", "Opening hours:", "9:00 - 21:00"),
				texts.subList(texts.indexOf("Parking:"), texts.size()));
		ExtLinerLayout panel = (ExtLinerLayout) expend.findViewById(R.id.app_card_root);
		// Two seconds of looper time let the panel's slide finish; it then rests at width minus a
		// sixth of the static preBitMap's width, e.g. 600 gives 600 - 100 = 500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		int width = AppCardActivity.preBitMap.getWidth();
		assertEquals(width - width / 6, panel.getScrollX());

		expend.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, panel.getScrollX());
		assertTrue(expend.isFinishing());
	}

	@Test
	public void onlineServiceQuestionsGetTheShopsAnswers() {
		Activity main = AppRun.mainScreen(1);
		// the push service that the main screen starts
		ServiceController<MessageService> push = Robolectric.buildService(MessageService.class,
				startedService(MessageService.class)).create();
		try {
			AppRun.tap(main, "More");
			AppRun.tap(main, "Services");
			Activity container = AppRun.next();
			AppRun.tap(container, "Ask us");
			Activity chat = AppRun.current(container, OnlineServiceActivity.class);
			EditText question = (EditText) chat.findViewById(R.id.online_service_qs);

			question.setText("When are you open?");
			chat.findViewById(R.id.online_service_qs_commit_btn).performClick();
			AppRun.waitFor("the answer", () -> AppRun.texts(container).contains("We are open from 9:00 to 21:00 every day."));
			question.setText("Do you deliver?");
			chat.findViewById(R.id.online_service_qs_commit_btn).performClick();
			AppRun.waitFor("the second answer", () -> AppRun.texts(container).contains("We deliver in the city within two days."));
			List<String> texts = AppRun.texts(container);
			// Each question must be listed before its answer.
			assertTrue(texts.indexOf("When are you open?") < texts.indexOf("We are open from 9:00 to 21:00 every day."));
			assertTrue(texts.indexOf("Do you deliver?") < texts.indexOf("We deliver in the city within two days."));

			// The row count is taken first so it can show that a blank question stores no chat
			// line.
			int lines = Server.data().rows("onlinechats").size();
			question.setText("  ");
			chat.findViewById(R.id.online_service_qs_commit_btn).performClick();
			assertEquals("Please type a message", ShadowToast.getTextOfLatestToast());
			assertEquals(lines, Server.data().rows("onlinechats").size());
		} finally {
			push.destroy();
		}
	}

	@Test
	public void messageModuleOpensAMessage() {
		Activity main = AppRun.mainScreen(1);
		long uteid = ShareDataLocal.getInstance(main).getUserInfo().uteid;
		Server.data().insert("messages", "id", "uteid", uteid, "msgcontent", "Summer sale: 30% off all shoes", "msgtype", 0,
				"msgsendtime", System.currentTimeMillis(), "readflag", 0, "pushed", 1);
		AppRun.tap(main, "Messages");
		AppRun.current(main, MessageActivity.class);
		AppRun.waitFor("the message", () -> AppRun.texts(main).contains("Summer sale: 30% off all shoes"));
		View row = AppRun.find(main.getWindow().getDecorView(), "Summer sale: 30% off all shoes");
		// The new mark sits in the same row as the message's text, so it is looked up from the
		// text view's parent.
		View newMark = ((View) row.getParent()).findViewById(R.id.msg_is_new);
		assertEquals(View.VISIBLE, newMark.getVisibility());

		AppRun.tap(main, "Summer sale: 30% off all shoes");
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Shop news", dialog.getTitle().toString());
		assertEquals("Summer sale: 30% off all shoes", dialog.getMessage().toString());
		// Idling lets the opened message be marked read, after which its new mark is hidden.
		AppRun.idle();
		assertEquals(View.GONE, newMark.getVisibility());
	}

	@Test
	public void backgroundServiceNotifiesANewMessage() {
		Activity main = AppRun.mainScreen(1);
		long uteid = ShareDataLocal.getInstance(main).getUserInfo().uteid;
		// Pausing the main screen makes the app count as left, as the background poll expects.
		leave(main);
		// 5 s after its start the app schedules the background poll
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Server.data().insert("messages", "id", "uteid", uteid, "msgcontent", "Your order has shipped", "msgtype", 0,
				"msgsendtime", System.currentTimeMillis(), "readflag", 0, "pushed", 0);
		ShadowAlarmManager alarms = shadowOf(AppRun.app().getSystemService(AlarmManager.class));
		// Firing the alarm makes the app start MessageServiceBg; that intent is found and the
		// service is created from it.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ServiceController<MessageServiceBg> poll = Robolectric.buildService(MessageServiceBg.class,
				startedService(MessageServiceBg.class)).create();

		ShadowNotificationManager notes = shadowOf(AppRun.app().getSystemService(NotificationManager.class));
		AppRun.waitFor("the notification", () -> notes.size() == 1);
		Notification note = notes.getAllNotifications().get(0);
		// The ticker text carries the terminal's unread count from the server.
		assertEquals("You have " + unread(uteid) + " unread messages, tap to view", note.tickerText.toString());
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
		// The notification opens SplashActivity with module tag 6 in its extras.
		assertEquals(6, open.getIntExtra("key_launch_module_tag", 0));
		assertEquals(unread(uteid), ShareDataLocal.getInstance(main).getNewMessageCount());
		poll.destroy();
	}

	@Test
	public void bootStartsTheBackgroundService() {
		// The boot broadcast is delivered and the looper idled so the receiver schedules its alarm
		// before it is read.
		AppRun.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager alarms = shadowOf(AppRun.app().getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The poll repeats every 5 * 60 * 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000, alarm.interval);
		alarms.fireAlarm(alarm);
		assertNotNull(startedService(MessageServiceBg.class));
	}

	@Test
	public void appCardDescriptionPhonesAndAddress() {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, "About us");
		Activity card = AppRun.current(AppRun.current(main, ContainerActivity.class), AppCardActivity.class);
		AppRun.waitFor("the card", () -> AppRun.texts(main).contains("8 Garden Road, Hangzhou"));
		String full = "A family shop since 1998: clothes, shoes and home goods, with a cafe on the first floor and a play corner for children.";
		TextView desc = (TextView) card.findViewById(R.id.ent_desc);
		// The short description is the first 45 characters plus "..."; the open button toggles
		// between it and the full text.
		assertEquals(full.substring(0, 45) + "...", desc.getText().toString());
		card.findViewById(R.id.ent_desc_open_btn).performClick();
		assertEquals(full, desc.getText().toString());
		card.findViewById(R.id.ent_desc_open_btn).performClick();
		assertEquals(full.substring(0, 45) + "...", desc.getText().toString());

		// two numbers: the user chooses the one to dial
		card.findViewById(R.id.btn_ent_tel).performClick();
		AppRun.idle();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, choose.getListView().getCount());
		// Item 1 is the second number, so the dial intent carries "tel:13800000009".
		shadowOf(choose).clickOnItem(1);
		Intent dial = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000009", dial.getData().toString());

		card.findViewById(R.id.btn_ent_address).performClick();
		Intent map = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
		// The map screen gets the position as the integer extras "LatitudeE6" and "LongitudeE6".
		assertEquals(30250000, map.getIntExtra("LatitudeE6", 0));
		assertEquals(120125000, map.getIntExtra("LongitudeE6", 0));
	}

	@Test
	public void chatShowsTheLastTenLinesAndPullsEarlierOnes() {
		Activity main = AppRun.mainScreen(1);
		long uteid = ShareDataLocal.getInstance(main).getUserInfo().uteid;
		// Twelve lines with rising send times and sendtype alternating 1 and 0 are stored, so the
		// order shown can be checked.
		for (int i = 1; i <= 12; i++) {
			Server.data().insert("onlinechats", "id", "uteid", uteid, "content", "line " + i, "sendtime", 1357084800000L + i,
					"sendtype", i % 2);
		}
		AppRun.tap(main, "More");
		AppRun.tap(main, "Services");
		Activity container = AppRun.next();
		AppRun.tap(container, "Ask us");
		Activity chat = AppRun.current(container, OnlineServiceActivity.class);
		PullToRefreshListView list = (PullToRefreshListView) chat.findViewById(R.id.online_service_content_list);
		AppRun.waitFor("the chat", () -> contents(list).contains("line 12"));
		assertEquals(lines(3, 12), contents(list));

		while (list.firstItemIndex != 0) {
			AppRun.drag(list, 10, 200);
		}
		AppRun.drag(list, 10, 800);
		AppRun.waitFor("the earlier lines", () -> contents(list).contains("line 1"));
		List<String> shown = contents(list);
		assertEquals(lines(1, 12), shown.subList(shown.size() - 12, shown.size()));
	}

	@Test
	public void backgroundPollNotifiesOnlyAHigherUnreadCount() {
		Activity main = AppRun.mainScreen(1);
		long uteid = ShareDataLocal.getInstance(main).getUserInfo().uteid;
		leave(main);
		Server.data().insert("messages", "id", "uteid", uteid, "msgcontent", "one", "readflag", 0, "pushed", 1);
		ShadowNotificationManager notes = shadowOf(AppRun.app().getSystemService(NotificationManager.class));

		// the last count known was higher (messages were read since): no notification, the count follows
		ShareDataLocal.getInstance(main).setNewMessageCount(unread(uteid) + 2);
		// Built without an intent, this poll runs from create alone.
		ServiceController<MessageServiceBg> poll = Robolectric.buildService(MessageServiceBg.class).create();
		AppRun.waitFor("the count", () -> ShareDataLocal.getInstance(main).getNewMessageCount() == unread(uteid));
		// The check for no notification waits until no thread named "BackgroundServiceBg" remains,
		// so the first poll has finished.
		AppRun.waitFor("the end of the poll", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().equals("BackgroundServiceBg")));
		assertEquals(0, notes.size());

		Server.data().insert("messages", "id", "uteid", uteid, "msgcontent", "two", "readflag", 0, "pushed", 1);
		// A second poll after one more unread message finds a count above the stored one and posts
		// exactly one notification.
		poll.startCommand(0, 2);
		AppRun.waitFor("the notification", () -> notes.size() == 1);
		assertEquals("You have " + unread(uteid) + " unread messages, tap to view",
				notes.getAllNotifications().get(0).tickerText.toString());
		poll.destroy();
	}

	@Test
	public void installingTheAppAgainDropsItsCachedData() {
		AppRun.mainScreen(1);
		// The cached app info sits under the CRC64 key of "appinfo_1"; installing another package
		// keeps it, installing the app's own package drops it.
		long appinfo = CommImageFetcher.Crc64Long("appinfo_1");
		assertNotNull(CacheService.sDataCache.get(appinfo, 0));
		installed("cn.other.app");
		assertNotNull(CacheService.sDataCache.get(appinfo, 0));
		installed("cn.meltavo.mveker");
		assertNull(CacheService.sDataCache.get(appinfo, 0));
	}

	/** The system's PACKAGE_ADDED to the app's listener (Robolectric matches no package: data to manifest filters). */
	private static void installed(String pkg) {
		AppRun.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
				.setClass(AppRun.app(), InstallAndUninstallListener.class));
		// Idling lets the listener run before the cache is checked.
		AppRun.idle();
	}

	/** The user leaves the app (the main screen pauses). */
	private static void leave(Activity main) {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnPause(main);
	}

	/** The terminal's unread messages on the server (the tests of a run share the server's data). */
	private static int unread(long uteid) {
		// Counts the terminal's server rows that still have readflag 0.
		return Server.data().find("messages", "uteid", uteid, "readflag", 0).size();
	}

	private static List<String> lines(int from, int to) {
		List<String> out = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			out.add("line " + i);
		}
		return out;
	}

	/** The chat lines that the list holds, in order (the pull header left out). */
	private static List<String> contents(ListView list) {
		List<String> out = new ArrayList<String>();
		// Counting starts after the header views, so every remaining item is an OnlineChat.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			out.add(((OnlineChat) list.getItemAtPosition(i)).content);
		}
		return out;
	}

	/** The next service that the app started of class cls (the others started before it are passed). */
	private static Intent startedService(Class<?> cls) {
		// Intents are taken off the queue until one's component class matches cls; null is
		// returned once the queue is empty.
		for (Intent i; (i = shadowOf(AppRun.app()).getNextStartedService()) != null; ) {
			if (cls.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}
}
