/*
 * Exercises the push receiver, the background location service and the alarm and phone receivers
 * by sending broadcasts and driving services under Robolectric. It then checks notifications, log
 * lines, the chat database and the stub server's maps. push() wraps a message JSON in a
 * code-and-data payload, and send() broadcasts it to the push action inside the app's package,
 * idling the main looper so the receiver has run by the time it returns. Server maps are read
 * under the server lock and list results are copied there.
 */
package com.miveto.momo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miveto.momo.receiver.AlarmReceiver;
import com.miveto.momo.service.BackgroundService;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.ui.chat.ChatDatabase;
import com.miveto.momo.ui.chat.ChatRow;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Push and background jobs: the push SDK's broadcasts to GetuiPushReceiver (sent here as the SDK
 * would send them), BackgroundService as MainActivity starts it, AlarmReceiver and PhoneReceiver.
 */
public class PushJobsTest extends ServerTestBase {
	/**
	 * These fields use the same preferences the app reads, so values set here are what the
	 * receivers see.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferencesUtil prefs = SharedPreferencesUtil.getInstance(app);

	@Test
	public void newClientIdIsStoredAndSentWhenLoggedIn() throws Exception {
		storeLogin(1001);
		startApp();
		// Action 10002 delivers a new client id to the receiver.
		clientId("cid-1");
		// The id is posted under the logged-in uid with service_provider "1".
		waitFor(() -> deviceToken(1001) != null);
		assertEquals("cid-1", deviceToken(1001).getString("device_token"));
		assertEquals("1", deviceToken(1001).getString("service_provider"));
		assertEquals("cid-1", prefs.getGetuiClientid());
		// the same id sends nothing: a new id sent later under 1002 arrives, the repeat under 1001 not
		synchronized (server) {
			// Clearing the tokens means any repeat post of cid-1 would show again.
			server.deviceTokens.clear();
		}
		clientId("cid-1");
		storeLogin(1002);
		clientId("cid-2");
		waitFor(() -> deviceToken(1002) != null);
		assertNull(deviceToken(1001));
		// logged out: stored only
		prefs.setToken("");
		clientId("cid-3");
		assertEquals("cid-3", prefs.getGetuiClientid());
	}

	@Test
	public void offlineNoticesRaiseNotificationsWhileNotBooted() throws Exception {
		// The login is stored, but the app is not started.
		storeFormerBoot(1001);
		prefs.setBlackUids("1004");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Code 100 is a notice. A type-1 chat uses notification 9529, its text prefixed with the
		// count, here 3.
		push(100, message(1, 1, 1002, chat(1, "你好")).put("count", 3));
		waitFor(() -> shadowOf(nm).getNotification(9529) != null);
		assertEquals("阿杰", extra(nm, 9529, Notification.EXTRA_TITLE));
		assertEquals("[3条]你好", extra(nm, 9529, Notification.EXTRA_TEXT));
		// The receiver logs this line after its feedback call.
		assertTrue(logged("GetuiPushReceiver", "第三方回执接口调用成功"));

		push(100, message(2, 2, 1003, new JSONObject().put("uid", "1003").put("nickname", "晴天")
				.put("content", "赞了你").toString()));
		// A type-2 notice uses notification 9527, its text joining nickname and content.
		assertEquals("晴天 赞了你", extra(nm, 9527, Notification.EXTRA_TEXT));

		// a blacklisted sender, an info line and a booted app raise nothing: the next one counts 3 + 1
		push(100, message(3, 1, 1004, chat(1, "在吗")));
		push(100, message(4, 1, 1002, chat(1000, "")));
		MfApplication.getApplication().uid = "1001";
		MfApplication.getApplication().token = server.tokens.get(1001);
		push(100, message(5, 1, 1002, chat(1, "在吗")));
		// With the token back to null the app counts as not booted again.
		MfApplication.getApplication().token = null;
		push(100, message(6, 1, 1003, chat(1, "晚安")));
		waitFor(() -> "晴天".equals(extra(nm, 9529, Notification.EXTRA_TITLE)));
		assertEquals("[4条]晚安", extra(nm, 9529, Notification.EXTRA_TEXT));
	}

	@Test
	public void offlineMessagesAreAckedAndGoodnightsStored() throws Exception {
		storeFormerBoot(1001);
		prefs.setBlackUids("1004");
		String goodnight = new JSONObject().put("uid", "1002").put("content", "晚安，好梦").toString();
		// Code 110 is an offline message. Type 3 is a goodnight, and every message is acked,
		// blacklisted ones included.
		push(110, message(11, 3, 1002, goodnight));
		push(110, message(12, 1, 1002, chat(1, "你好")));
		push(110, message(13, 3, 1004, goodnight));
		waitFor(() -> acks().size() == 3);
		Set<Integer> ids = new HashSet<Integer>();
		for (JSONObject ack : acks()) {
			assertEquals(1001, ack.getInt("uid"));
			assertEquals(110, ack.getInt("code"));
			ids.add(ack.getInt("message_id"));
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(11, 12, 13)), ids);
		// select(1002, MAX_VALUE, 10) reads up to 10 rows. Only the goodnight was stored, not the
		// chat; the blacklisted sender got none.
		List<ChatRow> rows = new ChatDatabase(app, 1001).select(1002, Integer.MAX_VALUE, 10);
		assertEquals(1, rows.size());
		assertEquals(goodnight, rows.get(0).getContent());
		assertEquals(0, new ChatDatabase(app, 1001).select(1004, Integer.MAX_VALUE, 10).size());
		// the booted app's chat with the sender shows the goodnight's text
		startApp();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.createIntent(app, 1002, "阿杰", ""))
				.setup().get();
		ListView list = ((PullToRefreshListView) chat.findViewById(R.id.pull_refresh_chat_list)).getRefreshableView();
		// The first data row is rendered straight from the adapter.
		assertTrue(texts(list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).contains("晚安，好梦"));
		// no stored uid: nothing happens (and nothing fails)
		prefs.setUid("");
		push(110, message(14, 3, 1002, goodnight));
	}

	@Test
	public void backgroundServiceReportsTheStoredLocation() throws Exception {
		storeLogin(1001);
		// The location is stored as strings under longitude and latitude in the momo preferences.
		app.getSharedPreferences("momo", Context.MODE_PRIVATE).edit().putString("longitude", "120.15")
				.putString("latitude", "30.28").commit();
		MainActivity activity = startApp();
		Intent intent = shadowOf(activity).getNextStartedService();
		// Skips other started services until the BackgroundService intent.
		while (!BackgroundService.class.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(activity).getNextStartedService();
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, intent)
				.create().startCommand(0, 1);
		Thread updater = updater(service);
		waitFor(() -> coordinate() != null);
		assertEquals("120.15", coordinate().getString("longitude"));
		assertEquals("30.28", coordinate().getString("latitude"));
		// TIMED_WAITING shows the reporting thread in its sleep between reports.
		waitFor(() -> updater.getState() == Thread.State.TIMED_WAITING); // the five minutes' sleep
		service.startCommand(0, 2); // a second start keeps the one reporting thread
		assertEquals(updater, updater(service));
		service.destroy();
		// Destroying the service ends the thread within the 5 s join.
		updater.join(5000);
		assertFalse(updater.isAlive());

		// no location: it ends at once, reporting nothing
		synchronized (server) {
			server.coordinates.clear();
		}
		app.getSharedPreferences("momo", Context.MODE_PRIVATE).edit().remove("longitude").remove("latitude").commit();
		// A fresh service with no stored location; its thread ends at once and posts nothing.
		Thread second = updater(Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 2));
		second.join(5000);
		assertFalse(second.isAlive());
		assertNull(coordinate());
	}

	@Test
	public void alarmAndPhoneReceiversTakeTheirBroadcasts() throws Exception {
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("AlarmReceiver", "无uid及token"));
		// Clearing the log keeps the next checks to lines from the second broadcast only.
		ShadowLog.clear();
		storeLogin(1001);
		app.sendBroadcast(new Intent(app, AlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("AlarmReceiver", "有闹钟"));
		assertFalse(logged("AlarmReceiver", "无uid及token"));

		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "10086"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("PhoneReceiver", "phoneNumber：10086"));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		assertTrue(shadowOf(tm).getListener() != null);
	}

	/** The uid, token and api url a former boot left, with the app itself not booted now. */
	private void storeFormerBoot(int uid) {
		storeLogin(uid);
		// The api url points at the stub server's port, since no boot runs to set it.
		prefs.setApiUrl("http://127.0.0.1:" + server.getPort() + "/api/");
	}

	private void clientId(String cid) {
		send(new Intent().putExtra("action", 10002).putExtra("clientid", cid));
	}

	private void push(int code, JSONObject data) throws Exception {
		byte[] payload = new JSONObject().put("code", code).put("data", data).toString().getBytes("UTF-8");
		// The message id is derived from the data's id, for example "m11".
		send(new Intent().putExtra("action", 10001).putExtra("payload", payload).putExtra("taskid", "t1")
				.putExtra("messageid", "m" + data.getInt("id")));
	}

	/** As the push SDK sends it: to the manifest registration of GetuiPushReceiver. */
	private void send(Intent extras) {
		// Naming the package lets the broadcast reach the manifest-registered receiver.
		app.sendBroadcast(extras.setAction("com.igexin.sdk.action.momo").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static JSONObject message(int id, int type, int sendId, String content) throws Exception {
		return new JSONObject().put("id", id).put("send_id", sendId).put("recv_id", 1001).put("content", content)
				.put("type", type).put("time", 1760000000L + id);
	}

	private static String chat(int type, String text) throws Exception {
		return new JSONObject().put("type", type).put("text", text).toString();
	}

	private static String extra(NotificationManager nm, int id, String key) {
		Notification n = shadowOf(nm).getNotification(id);
		// null when no notification with that id was posted.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(key));
	}

	private static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(msg))
				return true;
		return false;
	}

	private JSONObject deviceToken(int uid) {
		synchronized (server) {
			return server.deviceTokens.get(uid);
		}
	}

	private List<JSONObject> acks() {
		synchronized (server) {
			// The acks are copied under the lock, so callers iterate a stable list.
			return new ArrayList<JSONObject>(server.pushAcks);
		}
	}

	private JSONObject coordinate() {
		synchronized (server) {
			return server.coordinates.get(1001);
		}
	}

	/** The service's reporting thread. */
	private static Thread updater(ServiceController<BackgroundService> service) throws Exception {
		// Reads the private mCoordinateUpdater field by reflection, which throws
		// NoSuchFieldException if it is absent.
		Field f = BackgroundService.class.getDeclaredField("mCoordinateUpdater");
		f.setAccessible(true);
		return (Thread) f.get(service.get());
	}
}
