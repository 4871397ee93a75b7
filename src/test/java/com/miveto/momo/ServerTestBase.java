/*
 * Gives each test a fresh stub server and sends the app's HTTP to it by setting the JVM-wide proxy
 * properties. After the test it stops the IM session and then the server. Subclasses launch with
 * startApp and pump the main looper through waitFor, which every other wait relies on.
 * startedActivity turns the last started intent into a live activity, storeLogin seeds the
 * preferences from the server's token map, and texts flattens the visible text for assertions.
 */
package com.miveto.momo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miveto.momo.im.IMCore;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Runs each test against a fresh stub server. The app's fixed boot and tips URLs reach it through
 * the HTTP proxy setting; the URLs the boot hands out are loopback ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	/**
	 * Created anew for each test in startServer; subclasses read its ports, users, tokens and
	 * other maps.
	 */
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0, 0);
		// These system properties affect every java.net HTTP connection the app opens during the
		// test; a test can overwrite the port to make the server unreachable.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	/** Ends the test's IM session first, so that no heartbeat of it outlives the test. */
	@After
	public void stopServer() {
		IMCore.getInstance().stop();
		// Lets the callbacks that stop queued on the main looper run while the server still
		// answers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		server.stop();
	}

	/** Runs the main looper, with its clock, until the condition holds (10 s of real time at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline uses the wall clock, not the looper clock, because the server and the app's
		// worker threads run in real time.
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any idling, so one that already holds returns at once
		// without advancing the looper.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round advances the looper clock by 100 ms and runs the messages that have come
			// due, then sleeps 10 ms of real time so the background threads can progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** Stores a seed user's uid and token, as a former login would, so the boot logs in. */
	protected void storeLogin(int uid) {
		SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
		prefs.setUid(String.valueOf(uid));
		// The token comes from the server's map for that uid, so the login the boot runs is one
		// the server accepts.
		prefs.setToken(server.tokens.get(uid));
	}

	/** Launches the launcher and waits until the boot has shown the main tabs. */
	protected static MainActivity startApp() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The "speed" fragment appears only once the boot has reached the main tabs; a boot that
		// goes elsewhere ends in the timeout.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("speed") != null);
		return activity;
	}

	/** Creates and shows the activity that the given one started last. */
	protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
		// The shadow's queue is consumed, so each started intent can be taken only once; it is
		// null when nothing was started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("not started: " + type.getSimpleName(), intent != null
				&& type.getName().equals(intent.getComponent().getClassName()));
		// Building with the intent gives the new activity the extras that its starter put there.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts of the visible TextViews below the view, in layout order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A GONE or INVISIBLE view drops its whole subtree, so hidden children never count.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Empty texts are skipped, so blank labels add no entries.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}
}
