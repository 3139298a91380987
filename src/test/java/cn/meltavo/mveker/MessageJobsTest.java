package cn.meltavo.mveker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import cn.meltavo.mveker.comp.ExtLinerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

		View d = main.getWindow().getDecorView(); android.graphics.Rect fr = new android.graphics.Rect(); d.getWindowVisibleDisplayFrame(fr);
		System.out.println("DECOR " + d.getWidth() + "x" + d.getHeight() + " disp " + main.getWindowManager().getDefaultDisplay().getWidth() + "x" + main.getWindowManager().getDefaultDisplay().getHeight() + " frame " + fr + " cache " + (d.getDrawingCache() == null ? null : d.getDrawingCache().getHeight()));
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
}
