package cn.meltavo.mveker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): mvn -q test -Dtest=AppStart
 * Starts the server replacement, launches the manifest's launcher activity, runs the app until the
 * main screen shows, prints that screen's activity and texts and saves a picture of it to
 * target/start.png. (Not a test that surefire runs by itself: its name has no Test.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Passing -Dapp=N picks the value given to mainScreen. Without it the value is 1.
		Activity main = AppRun.mainScreen(Long.getLong("app", 1));
		if (!(main instanceof cn.meltavo.mveker.metromenu.MetroMainActivity)) {
			// Every main screen except MetroMainActivity is waited on until it has a current
			// group. Otherwise the texts and the picture could show an empty frame.
			AppRun.waitFor("the main screen's first group", () -> AppRun.current(main) != null);
		}
		System.out.println("Showing: " + main.getClass().getName()
				+ (AppRun.current(main) != null ? " with " + AppRun.current(main).getClass().getSimpleName() : ""));
		System.out.println("Texts: " + AppRun.texts(main));

		View root = main.getWindow().getDecorView();
		// Measuring and laying out again at the decor view's own size makes the draw below use a
		// finished layout of the screen as it stands.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File("target", "start.png");
		// This creates target/ when it is missing, so the stream can open.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
