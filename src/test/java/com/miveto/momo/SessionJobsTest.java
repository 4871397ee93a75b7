/*
 * Launches MainActivity against the stub server for each test, changes server state (users,
 * blacklists, online config, maintenance) or stored preferences, and asserts what the boot and the
 * later screens show or store. prefs and raw reach the same stored values, one through
 * SharedPreferencesUtil and one by key for values that have no accessor in use here. refuse and
 * rate drive AppUtil.showRateDialog and check what it stores. unable and chatAndSend wrap the
 * launch sequences that several tests share.
 */
package com.miveto.momo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activity.CreateAccountActivity;
import com.miveto.momo.ui.activity.DevilPunishActivity;
import com.miveto.momo.ui.activity.UnableActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.OnlineConfigUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The session jobs: boot, maintenance, account creation, token login, devil and mute,
 * exit, online config and the rate prompt, each from the launcher against the stub server.
 */
public class SessionJobsTest extends ServerTestBase {

	@Test
	public void firstStartStoresTheBootConfigAndListsThePeople() throws Exception {
		// Uptime follows the Robolectric looper clock, which waitFor advances 100 ms per round, so
		// the check below shows that the launcher spent at least 1000 ms of that clock before the
		// tabs appeared.
		long start = SystemClock.uptimeMillis();
		final MainActivity activity = startApp();
		assertTrue(SystemClock.uptimeMillis() - start >= 1000);
		// The boot's dialog must already be closed by the time the tabs show.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		SharedPreferencesUtil prefs = prefs();
		// The boot hands out loopback URLs on the stub's HTTP port; the IM host instead uses
		// host:port with the separate IM port and no scheme.
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		// Both lists keep the same order: api, image, voice (read by raw key), IM host, IM URL,
		// chat image and chat voice.
		assertEquals(Arrays.asList(base + "api/", base + "files/", base + "files/", "127.0.0.1:" + server.getImPort(),
				base + "im/", base + "files/", base + "files/"), Arrays.asList(prefs.getApiUrl(), prefs.getImageUrl(),
				raw().getString("voice_url", ""), prefs.getIMHost(), prefs.getIMUrl(), prefs.getChatImageUrl(),
				prefs.getChatVoiceUrl()));
		// Nothing was stored before this start, so the boot shows the people list without a login.
		assertFalse(MfApplication.getApplication().isLogin());
		// Passes only once every seed user's nickname and all three tab labels are visible
		// somewhere in the window.
		waitFor(() -> {
			List<String> texts = texts(activity.getWindow().getDecorView());
			for (JSONObject u : server.users.values())
				if (!texts.contains(u.getString("nickname")))
					return false;
			return texts.containsAll(Arrays.asList("极速", "消息", "我的"));
		});
	}

	@Test
	public void unreachableOrMaintainedBootShowsUnableActivity() throws Exception {
		System.setProperty("http.proxyPort", "1"); // nothing listens there
		// In the unreachable case the screen shows its reason layout and hides the tips.
		UnableActivity unable = unable();
		assertEquals(View.VISIBLE, unable.findViewById(R.id.layout_reason).getVisibility());
		assertEquals(View.GONE, unable.findViewById(R.id.tv_tips).getVisibility());

		// The proxy points back at the server; maintenance mode then makes the boot fetch and show
		// the tips text, which arrives asynchronously, hence the wait.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		server.setMaintenance(true);
		final UnableActivity tips = unable();
		waitFor(() -> tips.findViewById(R.id.tv_tips).getVisibility() == View.VISIBLE);
		assertEquals("服务器维护中", ((TextView) tips.findViewById(R.id.tv_unable_title)).getText().toString());
		assertEquals("我们正在升级服务器，请稍后再来。", ((TextView) tips.findViewById(R.id.tv_tips)).getText().toString());
		assertEquals(View.GONE, tips.findViewById(R.id.layout_reason).getVisibility());
		// The top-right button closes the maintenance screen.
		tips.findViewById(R.id.btnTopRightBtn).performClick();
		assertTrue(tips.isFinishing());
	}

	@Test
	public void createdAccountLogsInAndOpensTheTwoTabs() throws Exception {
		MainActivity activity = startApp();
		// While logged out, the message tab asks for a login instead of switching tabs.
		activity.findViewById(R.id.tab_message).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还未登录哦，请先登录", shadowOf(ask).getMessage().toString());
		click(ask, AlertDialog.BUTTON_POSITIVE);
		CreateAccountActivity create = startedActivity(activity, CreateAccountActivity.class);
		// With an empty nickname the button only toasts and creates nothing.
		create.findViewById(R.id.btnTopRightBtn).performClick();
		assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
		((EditText) create.findViewById(R.id.et_nickname)).setText("新朋友");
		create.findViewById(R.id.btnTopRightBtn).performClick();
		// The uid stays empty until the create call returns and the login is stored.
		waitFor(() -> prefs().getUid().length() > 0);
		final int uid = Integer.parseInt(prefs().getUid());
		// The blacklist is set after the account exists but before the new MainActivity boots, so
		// the blacklist values checked below can only have come from that boot's login.
		server.blacklists.put(uid, new HashSet<Integer>(Collections.singleton(1002)));

		final MainActivity main = startedActivity(create, MainActivity.class);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("speed") != null);
		MfApplication app = MfApplication.getApplication();
		// The blacklist shows up both as the stored string and as the in-memory list on the
		// application.
		assertEquals(Arrays.asList(String.valueOf(uid), server.tokens.get(uid), "新朋友", "1002"), Arrays.asList(app.uid,
				app.token, UserInfoKeeper.readUserInfo(app).nickname, prefs().getBlackUids()));
		assertEquals(Collections.singletonList("1002"), app.blackUids);
		main.findViewById(R.id.tab_message).performClick();
		main.findViewById(R.id.tab_mine).performClick();
		// Runs the fragment transactions of both taps: the message fragment stays added while only
		// the mine fragment is visible.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("message").isAdded());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("mine").isVisible());
	}

	@Test
	public void laterStartLogsInThroughTokenLogin() throws Exception {
		storeLogin(1001);
		// The first start carries a token that the server refuses, so the token login fails and
		// the app stays logged out.
		prefs().setToken("refused");
		startApp();
		MfApplication app = MfApplication.getApplication();
		assertFalse(app.isLogin());

		// The second start restores the real token; the application singleton then holds that uid
		// and token.
		storeLogin(1001);
		startApp();
		assertEquals(Arrays.asList("1001", server.tokens.get(1001)), Arrays.asList(app.uid, app.token));
		// the token login's apis keep the IM host that the boot stored
		assertEquals("127.0.0.1:" + server.getImPort(), prefs().getIMHost());
		// The token login reports the app's version code: the server's user record and the local
		// preferences both end up with it.
		int versionCode = CommonUtil.getVersionCode(app);
		assertEquals(versionCode, server.user(1001).getInt("version_code"));
		assertEquals(versionCode, prefs().getVersionCode());
	}

	@Test
	public void devilStateOpensThePunishScreenOnSending() throws Exception {
		// The flag is set on the seed user before the login, so the chat sees the devil state on
		// the first send.
		server.user(1001).put("is_devil", 1);
		storeLogin(1001);
		ChatActivity chat = chatAndSend();
		startedActivity(chat, DevilPunishActivity.class);
	}

	@Test
	public void muteStateShowsTheMuteMessageInsteadOfSending() throws Exception {
		server.user(1001).put("mute", 1);
		storeLogin(1001);
		ChatActivity chat = chatAndSend();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("抱歉，你目前还被关在小黑屋"));
		// The text is still in the input, which shows that the send was refused locally.
		assertEquals("你好", ((EditText) chat.findViewById(R.id.etInput)).getText().toString());
	}

	@Test
	public void backOnceShowsTheHintAndAgainAfterTwoSeconds() throws Exception {
		MainActivity activity = startApp();
		// The first press only shows the exit hint toast.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		// a second press within 2 s calls System.exit, which would end the test JVM, so press again
		// only after 2 s of the real clock that the rule reads
		Thread.sleep(2100);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// After the 2 s gap the second press acts like a first one again: a second hint toast, and
		// the activity keeps running.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void onlineConfigTurnsOnTheMessageBanner() throws Exception {
		storeLogin(1001);
		MainActivity activity = startApp();
		activity.findViewById(R.id.tab_message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final View banner = activity.getSupportFragmentManager().findFragmentByTag("message").getView()
				.findViewById(R.id.layout_banner);
		// With the default online config the banner stays hidden.
		assertEquals(View.GONE, banner.getVisibility());
		server.onlineConfig.put("message_top_ad_banner_state", 1);
		// Re-running init fetches the changed config, and the already shown banner turns visible
		// without a restart.
		OnlineConfigUtil.getInstance(activity).init();
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
	}

	@Test
	public void splashAdCounterFollowsItsTwoLimits() throws Exception {
		storeLogin(1001);
		prefs().setToken("refused"); // every start shows the splash
		// Stored as a long of epoch milliseconds, one minute in the past.
		raw().edit().putLong("splash_latest_time", System.currentTimeMillis() - 60000).commit();
		prefs().setSplashIntervaled(7);
		server.onlineConfig.put("splash_ad_interval_limit", 7).put("splash_ad_time_lag_limit", 0);
		startApp(); // nothing stored: a splash 1 minute ago is within the 10 minute lag limit
		// Trace: the counter stood at 7 and becomes 8, since the first start has no online config
		// and so falls back to the lag rule.
		assertEquals(8, prefs().getSplashIntervaled());
		// The helper returns -1 until the online config fetched during that start has been stored.
		waitFor(() -> config("splash_ad_interval_limit") == 7);
		server.onlineConfig.put("splash_ad_interval_limit", 9);
		startApp(); // lag limit 0 and 8 of 7 counted: not counted
		assertEquals(8, prefs().getSplashIntervaled());
		waitFor(() -> config("splash_ad_interval_limit") == 9);
		startApp();
		// Third start: the limit is now 9 and 8 is below it, so the counter moves to 9.
		assertEquals(9, prefs().getSplashIntervaled());
	}

	@Test
	public void rateDialogWaitsForItsTimeAndStoresTheAnswer() throws Exception {
		MainActivity activity = startApp();
		SharedPreferencesUtil prefs = prefs();
		// Rate times are epoch seconds, as now() returns; a time 60 s in the future keeps the
		// dialog away.
		prefs.setRateUsTime(now() + 60);
		assertFalse(AppUtil.showRateDialog(activity));
		prefs.setRateUsTime(now());
		// Trace: shown at now, refused, next time = shown + 1800 with one refusal; the dialog then
		// stays away at once.
		refuse(activity, 1800, 1);
		assertFalse(AppUtil.showRateDialog(activity));
		prefs.setRateUsTime(0);
		// The second refusal pushes the next time one day (86400 s) ahead and counts 2.
		refuse(activity, 24 * 3600, 2);

		prefs.setRateUsTime(0);
		rate(activity, AlertDialog.BUTTON_POSITIVE);
		// Accepting stores state 1 and opens the market page for the app's package.
		assertEquals(1, raw().getInt("rate_us_state", 0));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.miveto.momo", market.getDataString());
		// From now on, startActivity fails for intents that no activity resolves, so the second
		// accept reaches the error toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		rate(activity, AlertDialog.BUTTON_POSITIVE);
		assertEquals("error，未能启动应用市场", ShadowToast.getTextOfLatestToast());
	}

	private static SharedPreferencesUtil prefs() {
		return SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	private static android.content.SharedPreferences raw() {
		// Mode 0 is MODE_PRIVATE; the tests use this file for keys such as voice_url and
		// splash_latest_time.
		return RuntimeEnvironment.getApplication().getSharedPreferences("momo", 0);
	}

	private static int config(String key) {
		// -1 marks a key that has not been fetched yet, which the waits in the splash test rely
		// on.
		return OnlineConfigUtil.getInstance(RuntimeEnvironment.getApplication()).getConfig(key, -1);
	}

	private static int now() {
		// Whole seconds since the epoch, the unit the rate-us time uses.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** Refuses the rate dialog; the next time is the time shown plus the delay. */
	private static void refuse(Activity activity, int delay, int refuses) {
		// The dialog may open in one second and be answered in the next, so the stored time minus
		// the delay must fall between the two readings; with delay 1800, shown at T, the stored
		// value lies in [T+1800, now+1800].
		int shown = now();
		rate(activity, AlertDialog.BUTTON_NEGATIVE);
		int next = prefs().getRateUsTime() - delay;
		assertTrue(next >= shown && next <= now());
		assertEquals(refuses, prefs().getRateUsRefuses());
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the work that the click posted to the main looper before the caller checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void rate(Activity activity, int button) {
		// Fails unless the dialog was actually shown, then answers the newest alert.
		assertTrue(AppUtil.showRateDialog(activity));
		click(ShadowAlertDialog.getLatestAlertDialog(), button);
	}

	/** Launches the launcher and returns the UnableActivity that its boot opens. */
	private static UnableActivity unable() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A failed or maintained boot finishes the launcher after starting UnableActivity.
		waitFor(activity::isFinishing);
		return startedActivity(activity, UnableActivity.class);
	}

	/** Starts the app, opens the chat with the first listed user and sends a line. */
	private static ChatActivity chatAndSend() throws Exception {
		final MainActivity activity = startApp();
		// layout_msg exists only once the people list has loaded; findViewById returns the first
		// match, that is the first listed user.
		waitFor(() -> activity.findViewById(R.id.layout_msg) != null);
		activity.findViewById(R.id.layout_msg).performClick();
		ChatActivity chat = startedActivity(activity, ChatActivity.class);
		((EditText) chat.findViewById(R.id.etInput)).setText("你好");
		chat.findViewById(R.id.tvSend).performClick();
		return chat;
	}
}
