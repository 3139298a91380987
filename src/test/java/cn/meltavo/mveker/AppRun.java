package cn.meltavo.mveker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.server.Server;
import cn.meltavo.wall.cache.CacheService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared test support: runs the app from its start as a user would.
 *
 * <pre>
 *   Activity main = AppRun.mainScreen(1);              // app 1 of data.json, guide already seen
 *   Activity screen = AppRun.tap(main, "Messages");     // tap a group (tab, tile or menu row) or any text
 *   AppRun.waitFor(() -> ...);                          // drive the loopers until a condition holds
 * </pre>
 * A screen that a group embeds is found with {@link #current}; one that is started as its own
 * activity is launched by {@link #next}.
 */
public final class AppRun {

	/** How long waitFor drives the app (real time) before it gives up. */
	public static final long TIMEOUT_MS = 20000;

	private AppRun() {
	}

	/** Runs what is due on the main looper, moving the clock 20 ms (posted delays run in turn). */
	public static void idle() {
		// Also advances the fake clock 20 ms, so delayed posts come due over repeated calls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Drives the main looper (and lets AsyncTasks and HTTP finish) until cond holds; fails after TIMEOUT_MS. */
	public static void waitFor(String what, BooleanSupplier cond) {
		// The deadline is measured in real time, because idle moves only the fake clock.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// The condition is checked before the deadline, so a condition met on the last round
			// still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Gives AsyncTask and HTTP threads real time to progress.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void waitFor(BooleanSupplier cond) {
		waitFor("a condition", cond);
	}

	/** Waits until the latest toast shows text. */
	public static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Starts the server and launches the manifest's launcher (SplashActivity) for app appId;
	 * firstRun false marks the first-run guide as seen already.
	 */
	public static Activity launch(long appId, boolean firstRun) {
		Server.start();
		install();
		SplashActivity.appId = (int) appId;
		ShareDataLocal.getInstance(app()).setFirstLogin(firstRun);
		Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The launcher intent comes from the manifest. setup() runs the lifecycle through resume.
		return Robolectric.buildActivity(SplashActivity.class, main).setup().get();
	}

	private static Application installed;

	/**
	 * Makes this test's app a new install (called by launch; once per test): no stored user or
	 * settings (ShareDataLocal keeps them in a static) and no cache, whose files outlive a test. And it lets the host run the app's screen groups: the groups (ActivityGroup) start
	 * their screens through ActivityThread.startActivityNow, which asks its system context's
	 * package manager for the SDK sandbox's package name (Robolectric's ActivityThread has no
	 * system context, and its package manager service does not answer that); Robolectric's
	 * getParent() answers only what a test set, so each embedded screen is given the group that
	 * attach() gave it; and an endless view animation (the Metro screen's sliding background)
	 * would keep Robolectric's own animation runner busy for ever.
	 */
	public static void install() {
		// Set on every call, ahead of the once-per-application check.
		ShadowView.setUseRealViewAnimations(true);
		// Robolectric makes a new Application for each test, so this runs once per test.
		if (installed == app()) {
			return;
		}
		installed = app();
		// Drops ShareDataLocal's static instance, so stored user and settings are read afresh.
		ReflectionHelpers.setStaticField(ShareDataLocal.class, "cm", null);
		// The cache is stopped while its files are deleted, then started on an empty directory.
		CacheService.stop();
		delete(new File(Environment.getDataDirectory(), "data/" + app().getPackageName()));
		CacheService.start();

		Context context = app().getBaseContext();
		PackageManager pm = context.getPackageManager();
		Object service = ReflectionHelpers.getField(pm, "mPM");
		// The package manager's binder interface, proxied so only the sandbox name is answered
		// here.
		Class<?> type = service.getClass().getInterfaces()[0];
		ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new SandboxName(service)));
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", context);
		app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity activity, Bundle state) {
				// mParent is the group that attach() set. It is null for a top-level screen.
				Activity group = ReflectionHelpers.getField(activity, "mParent");
				if (group != null) {
					shadowOf(activity).setParent(group);
				}
			}

			public void onActivityCreated(Activity activity, Bundle state) {
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain or missing file, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	private static final class SandboxName implements InvocationHandler {
		private final Object service;

		SandboxName(Object service) {
			this.service = service;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("getSdkSandboxPackageName")) {
				return "com.android.sdksandbox";
			}
			try {
				return method.invoke(service, args);
			} catch (InvocationTargetException e) {
				// Rethrows the service's own exception instead of the reflection wrapper.
				throw e.getCause();
			}
		}
	}

	/** Waits for the next startActivity of the app (from any screen) and launches that screen. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		// Peeked first, so the intent is consumed only once it exists.
		waitFor("the next screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen finishes; its result goes back to the screen that started it. */
	public static void back(Activity screen, Activity caller) {
		waitFor(screen.getClass().getSimpleName() + " to finish", screen::isFinishing);
		// Delivers the finished screen's result code and data to onActivityResult of the caller.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** From the launcher to the main screen of app appId (the guide seen before). */
	public static Activity mainScreen(long appId) {
		launch(appId, false);
		return next();
	}

	/** The screen a group (main screen or ContainerActivity) shows inside itself now, or null. */
	public static Activity current(Activity group) {
		return ((ActivityGroup) group).getLocalActivityManager().getCurrentActivity();
	}

	/** The screen a group shows inside itself, once it is one of cls. */
	public static <T extends Activity> T current(Activity group, Class<T> cls) {
		waitFor(cls.getSimpleName() + " in " + group.getClass().getSimpleName(), () -> cls.isInstance(current(group)));
		return cls.cast(current(group));
	}

	/**
	 * Taps the view that shows text (a tab, tile, menu row, button, ...): a list or grid item is
	 * clicked through its AdapterView, else the nearest clickable view is.
	 */
	public static void tap(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull("no view shows \"" + text + "\"", view);
		// Walks up from the text view until an AdapterView parent, a clickable view or the root is
		// found.
		for (View v = view; ; v = (View) v.getParent()) {
			ViewParent p = v.getParent();
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				break;
			}
			// At the root, the root is clicked even when it is not clickable.
			if (v.isClickable() || !(p instanceof View)) {
				v.performClick();
				break;
			}
		}
		idle();
	}

	/** Drags a finger on v at x 100 from fromY to toY, in ten moves. */
	public static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// E.g. from 800 to 200: y moves 740, 680, … 200 at t+10 … t+100, and the finger lifts
			// at t+110.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 100, toY, 0));
		idle();
	}

	/** The first shown view whose text is text. */
	public static View find(View root, String text) {
		// A hidden view hides its whole subtree.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = find(g.getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** The texts shown on a screen (embedded screens included), in view order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
