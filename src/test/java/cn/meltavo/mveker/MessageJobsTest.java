package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.meltavo.mveker.comp.ExtLinerLayout;
import cn.meltavo.mveker.service.MessageService;
import cn.meltavo.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The jobs of the app card, the online service chat, the message module and the message services. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	@Test
	public void appCardAndItsExpandedView() {
		Activity main = AppRun.mainScreen(1);
		AppRun.tap(main, "About us");
		Activity card = AppRun.current(AppRun.current(main, ContainerActivity.class), AppCardActivity.class);
		AppRun.waitFor("the card", () -> AppRun.texts(main).contains("8 Garden Road, Hangzhou"));
		assertTrue(AppRun.texts(main).contains("0571-88880001\n13800000009"));

		card.findViewById(R.id.ent_logo).performClick();
		AppCardExpendActivity expend = AppRun.next();
		List<String> texts = AppRun.texts(expend);
		assertEquals(List.of("Parking:", "Free for customers", "Opening hours:", "9:00 - 21:00"),
				texts.subList(texts.indexOf("Parking:"), texts.size()));
		ExtLinerLayout panel = (ExtLinerLayout) expend.findViewById(R.id.app_card_root);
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
				shadowOf(AppRun.app()).getNextStartedService()).create();
		try {
			AppRun.tap(main, "Services");
			Activity container = AppRun.current(main, ContainerActivity.class);
			AppRun.tap(container, "Ask us");
			Activity chat = AppRun.current(container, OnlineServiceActivity.class);
			EditText question = (EditText) chat.findViewById(R.id.online_service_qs);

			question.setText("When are you open?");
			chat.findViewById(R.id.online_service_qs_commit_btn).performClick();
			AppRun.waitFor("the answer", () -> AppRun.texts(main).contains("We are open from 9:00 to 21:00 every day."));
			question.setText("Do you deliver?");
			chat.findViewById(R.id.online_service_qs_commit_btn).performClick();
			AppRun.waitFor("the second answer", () -> AppRun.texts(main).contains("We deliver in the city within two days."));
			List<String> texts = AppRun.texts(main);
			assertTrue(texts.indexOf("When are you open?") < texts.indexOf("We are open from 9:00 to 21:00 every day."));
			assertTrue(texts.indexOf("Do you deliver?") < texts.indexOf("We deliver in the city within two days."));

			int lines = Server.data().rows("onlinechats").size();
			question.setText("  ");
			chat.findViewById(R.id.online_service_qs_commit_btn).performClick();
			assertEquals("Please type a message", ShadowToast.getTextOfLatestToast());
			assertEquals(lines, Server.data().rows("onlinechats").size());
		} finally {
			push.destroy();
		}
	}
}
