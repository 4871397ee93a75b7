/*
 * Robolectric tests that run the chat and IM features against a stub server. They cover offline
 * messages fetched at login, live lines exchanged with a raw UDP peer, the chat screen's paging
 * and send states, the conversation list, notices and their notifications, notification taps,
 * goodnight attachments, voice playback and IM shutdown on exit. Helpers write rows straight into
 * the chat database, open screens by tapping the way a user would, and read back the texts that
 * list adapters render. Results that arrive on background threads are awaited with waitFor. The
 * server field is shared with the base class, and one test replaces it.
 */
package com.miveto.momo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miveto.momo.im.IMCore;
import com.miveto.momo.service.PlayerService;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activity.NoticeActivity;
import com.miveto.momo.ui.activity.NotificationControllerActivity;
import com.miveto.momo.ui.activity.TouchGalleryActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.ui.chat.ChatBaseActivity;
import com.miveto.momo.ui.chat.ChatDatabase;
import com.miveto.momo.ui.chat.ChatIMUtil;
import com.miveto.momo.ui.chat.ChatRow;
import com.miveto.momo.ui.chat.ChatUserlogDatabase;
import com.miveto.momo.ui.chat.ChatUserlogRow;
import com.miveto.momo.ui.chat.SimpleGoodnight;
import com.miveto.momo.ui.topic.TopicDetailActivity;
import com.miveto.momo.util.AudioPlayWorker;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** Chat and IM jobs: offline fetch, live IM over UDP, chat screen, conversations, notices, voice. */
public class ChatJobsTest extends ServerTestBase {

	/**
	 * Builds the JSON body of a type 1 text line in the same shape the other helpers and queued
	 * messages use.
	 */
	private static String text(String s) throws Exception {
		return new JSONObject().put("type", 1).put("text", s).toString();
	}

	/**
	 * Stores credentials, starts the app and blocks until the stub server sees the user online
	 * over IM, so a test only begins once the app has logged in and connected.
	 */
	private MainActivity startLoggedIn(int uid) throws Exception {
		storeLogin(uid);
		MainActivity main = startApp();
		waitFor(() -> server.isImOnline(uid));
		return main;
	}

	/**
	 * Reads a private field by reflection. This is used to check internal IMCore and
	 * ChatBaseActivity state that has no accessor.
	 */
	private static Object field(Class<?> c, Object o, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void loginFetchesQueuedMessagesThenGoesOnline() throws Exception {
		// Puts 1004 on 1001's blacklist under the server's lock, because the server's own threads
		// can read the same map.
		synchronized (server) {
			server.blacklists.put(1001, new LinkedHashSet<Integer>(Collections.singleton(1004)));
		}
		// Four offline messages are queued: a normal line, a type 1000 line, a line from the
		// blacklisted user, and a uid 100 message queued with last argument 2. Only the first
		// should become a conversation.
		server.queueMessage(1002, 1001, text("在吗"), 1);
		server.queueMessage(1003, 1001, new JSONObject().put("type", 1000).put("text", "上线了").toString(), 1);
		server.queueMessage(1004, 1001, text("黑名单"), 1);
		server.queueMessage(100, 1001, new JSONObject().put("type", 1).put("content", "欢迎").toString(), 2);
		startLoggedIn(1001);
		final ChatUserlogDatabase userlog = new ChatUserlogDatabase(RuntimeEnvironment.getApplication(), 1001);
		// The wait checks both the row count and the name, because the conversation row can exist
		// before the sender's name is filled in.
		waitFor(() -> userlog.select().size() == 1 && userlog.select().get(0).getName() != null);
		ChatUserlogRow row = userlog.select().get(0);
		assertEquals(1002, row.getUid());
		assertEquals("阿杰", row.getName());
		assertEquals("在吗", row.getContentText());
		ChatDatabase db = new ChatDatabase(RuntimeEnvironment.getApplication(), 1001);
		// The uid 100 message is kept as one unread stored row rather than as a conversation.
		assertEquals(1, db.countUnradByUid(100));
		// Neither the type 1000 line nor the blacklisted user's line may be stored, so both
		// selects must come back empty.
		assertEquals(0, db.select(1003, Integer.MAX_VALUE, 10).size() + db.select(1004, Integer.MAX_VALUE, 10).size());
		// A non-null heartTimer shows the IM core went online after the offline fetch.
		assertNotNull(field(IMCore.class, IMCore.getInstance(), "heartTimer"));
	}

	/** Stores a line between two users as the app does, at the given time (seconds). */
	private static int store(int me, int send, int recv, String content, long time, String name) throws Exception {
		ChatRow row = new ChatRow();
		row.setSendId(send);
		row.setRecvId(recv);
		row.setState(4);
		row.setContent(content);
		row.setTime(time);
		// The avatar path uses the other party's uid, computed as send + recv - me. For example,
		// 1002 + 1001 - 1001 = 1002, and 1001 + 1003 - 1001 = 1003.
		return new ChatDatabase(RuntimeEnvironment.getApplication(), me).insert(row, name, "avatar/" + (send + recv - me) + ".png");
	}

	/** The texts of each row of a list, rendered by its adapter (headers and footers left out). */
	private static List<List<String>> rows(ListView list) {
		// The loop starts after the headers and stops before the footers, so element 0 is the
		// first data row. getView is given a null convertView, so every call renders a fresh view.
		List<List<String>> out = new ArrayList<List<String>>();
		ListAdapter a = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++)
			out.add(texts(a.getView(i, null, list)));
		return out;
	}

	/** Scrolls the list to its top (down) or end and drags a finger down (or up) it. */
	private static void pull(PullToRefreshListView v, boolean down) {
		ListView list = v.getRefreshableView();
		// Selects the edge row where a pull can start: row 0 for a pull down, or the last data row
		// before the footers for a pull up. The looper then idles 100 ms so the selection settles
		// before the drag.
		list.setSelection(down ? 0 : list.getCount() - 1 - list.getFooterViewsCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// The finger starts 5 px inside the chosen edge and moves 20 px per step for 30 steps, 600
		// px in all: downward for a pull down, upward otherwise. The total is meant to be far
		// beyond any pull threshold.
		int y = down ? 5 : v.getHeight() - 5, dy = down ? 20 : -20;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 30; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y + i * dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y + 30 * dy, 0));
	}

	/** The first visible TextView below root that shows the text. */
	private static View find(View root, String text) {
		// Searches depth-first in child order and returns the first shown TextView whose text
		// matches, or null if none does.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null)
				return v;
		}
		return null;
	}

	/** Taps a conversation on the message tab; the main screen goes to the background. */
	private static ChatActivity openChatFromMessageTab(MainActivity main, int row) throws Exception {
		main.findViewById(R.id.tab_message).performClick();
		// The count must exceed row + 1 because the notice entry is the list's header; for
		// example, row 0 needs at least 2 items.
		waitFor(() -> main.findViewById(R.id.chatLogList) != null
				&& ((ListView) main.findViewById(R.id.chatLogList)).getCount() > row + 1); // 通知入口为表头
		ListView list = (ListView) main.findViewById(R.id.chatLogList);
		// Adds the header count so that row 0 means the first conversation, not the notice entry.
		list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
		// Pausing the main activity makes the app treat the main screen as no longer in front;
		// later assertions about notifications depend on this.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		return startedActivity(main, ChatActivity.class);
	}

	private static ListView chatList(ChatActivity chat) {
		return ((PullToRefreshListView) chat.findViewById(R.id.pull_refresh_chat_list)).getRefreshableView();
	}

	private static void send(ChatActivity chat, String line) {
		((TextView) chat.findViewById(R.id.etInput)).setText(line);
		// Sets the input text and clicks send synchronously on the main thread, so the new row can
		// be checked right after this call.
		chat.findViewById(R.id.tvSend).performClick();
	}

	/** The other user: a raw IM client over UDP; it acks what it receives. */
	private class Peer {
		/**
		 * Bound to a free local port; the server learns this address from the packets the peer
		 * sends.
		 */
		final DatagramSocket socket = new DatagramSocket();
		final int uid;

		Peer(int uid) throws Exception {
			this.uid = uid;
			// receive waits at most 5 s, so a missing packet fails the test with
			// SocketTimeoutException instead of hanging it.
			socket.setSoTimeout(5000);
			// The constructor finishes one request and reply with the server before returning, so
			// the peer is registered before any test uses it.
			send(new JSONObject().put("command", 2));
			receive();
		}

		void send(JSONObject o) throws Exception {
			// Every packet carries the peer's IM uid and token, both derived from the plain uid by
			// ChatIMUtil.
			byte[] b = o.put("uid", ChatIMUtil.uidToIMUid(uid)).put("access_token", ChatIMUtil.createIMPasw(uid)).toString()
					.getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), server.getImPort()));
		}

		JSONObject receive() throws Exception {
			// The buffer holds 8192 bytes; any longer datagram would be cut to that length.
			DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
			socket.receive(p);
			JSONObject o = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			// Command 3 packets are acknowledged at once with command 103, echoing their reqid, so
			// the server sees the delivery. Every packet, acknowledged or not, is returned to the
			// caller.
			if (o.getInt("command") == 3)
				send(new JSONObject().put("command", 103).put("ackid", o.getLong("reqid")));
			return o;
		}
	}

	@Test
	public void chatShowsLastTenLinesAndPullsEarlierOnes() throws Exception {
		long t = System.currentTimeMillis() / 1000 - 3000;
		for (int i = 1; i <= 12; i++)
			store(1001, i % 2 == 0 ? 1001 : 1002, i % 2 == 0 ? 1002 : 1001, text("第" + i + "句"), t + i * 10 + (i > 6 ? 1000 : 0), "阿杰");
		ChatActivity chat = openChatFromMessageTab(startLoggedIn(1001), 0);
		PullToRefreshListView ptr = (PullToRefreshListView) chat.findViewById(R.id.pull_refresh_chat_list);
		final ListView list = ptr.getRefreshableView();
		List<List<String>> rows = rows(list);
		assertEquals(10, rows.size());
		assertEquals("第3句", rows.get(0).get(1)); // 第一行显示时间
		assertEquals(Collections.singletonList("第4句"), rows.get(1));
		assertEquals(2, rows.get(4).size()); // 第7句，与上一句相隔超过三分钟
		assertEquals(Collections.singletonList("第8句"), rows.get(5));
		// The first pull down loads the two earlier lines. The second finds nothing older, turns
		// pulling off and leaves 12 rows.
		pull(ptr, true);
		waitFor(() -> rows(list).size() == 12);
		assertEquals("第1句", rows(list).get(0).get(1));
		pull(ptr, true);
		waitFor(() -> !ptr.isPullToRefreshEnabled());
		assertEquals(12, rows(list).size());
	}

	@Test
	public void sendShowsStoresAndMarksLinesSentOrFailed() throws Exception {
		Peer peer = new Peer(1002);
		MainActivity main = startLoggedIn(1001);
		View row = find(main.getWindow().getDecorView(), "阿杰");
		// Climbs from the matching TextView up to the ancestor that contains layout_msg, which is
		// the tappable conversation row.
		while (row.findViewById(R.id.layout_msg) == null)
			row = (View) row.getParent();
		row.findViewById(R.id.layout_msg).performClick();
		ChatActivity chat = startedActivity(main, ChatActivity.class);
		final ListView list = chatList(chat);
		// A line of only spaces adds no row.
		send(chat, "   ");
		assertEquals(0, rows(list).size());
		send(chat, "你好");
		// The sent line appears in the list at once, before any network reply.
		assertEquals("你好", rows(list).get(0).get(1));
		final ChatDatabase db = new ChatDatabase(chat, 1001);
		JSONObject got = peer.receive();
		assertEquals("你好", new JSONObject(got.getString("content")).getString("text"));
		// The stored state reaches 2 only after the peer has received the line and acknowledged
		// it.
		waitFor(() -> db.select(1002, Integer.MAX_VALUE, 10).get(0).getState() == 2);
		peer.socket.close();
		server.stop(); // 服务器不再应答
		// A fresh stub server replaces the old one in the shared field, so the base class uses the
		// new instance from here on.
		server = StubServer.start(0, 0);
		send(chat, "还在吗");
		assertEquals(Collections.singletonList("还在吗"), rows(list).get(1));
		IMCore.getInstance().stop(); // 未得到确认就下线，消息仍要标为失败
		int sent = db.select(1002, Integer.MAX_VALUE, 10).get(1).getLogId();
		// The sum is 0 only if neither update changed a row.
		assertEquals(0, db.updateStateToFail(sent) + db.updateAllStateToFail(1002)); // 刚发出的还不算失败
		// Later the row shows the failed label, and its stored state becomes 0.
		waitFor(() -> rows(list).get(1).contains(chat.getString(R.string.failed)));
		assertEquals(0, db.select(1002, Integer.MAX_VALUE, 10).get(1).getState());
	}

	@Test
	public void receivedLineShowsInOpenChatOrRaisesNotification() throws Exception {
		server.queueMessage(1002, 1001, text("在吗"), 1);
		final MainActivity main = startLoggedIn(1001);
		// Seeds a nonzero offline count so that the reset on resume can be checked later.
		SharedPreferencesUtil.getInstance(main).setChatOfflineMsgCount(2);
		ChatActivity chat = openChatFromMessageTab(main, 0);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream() // 只收本应用签名权限发来的消息
				.anyMatch(w -> ChatIMUtil.IM_BROADCAST_PERMISSION.equals(w.broadcastPermission)));
		final ListView list = chatList(chat);
		// A new line from the user whose chat is open is added to that chat and does not raise the
		// unread total.
		server.queueMessage(1002, 1001, text("你好呀"), 1);
		waitFor(() -> rows(list).size() == 2);
		final ChatUserlogDatabase userlog = new ChatUserlogDatabase(chat, 1001);
		assertEquals(0, userlog.sumUnread());
		// A line from a different user, while the chat with 1002 is open, raises notification 9526
		// with the sender's name as title and the line as text.
		server.queueMessage(1003, 1001, text("我是晴天"), 1);
		final ShadowNotificationManager nm = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		waitFor(() -> nm.getNotification(9526) != null);
		assertEquals("晴天", shadowOf(nm.getNotification(9526)).getContentTitle());
		assertEquals("我是晴天", shadowOf(nm.getNotification(9526)).getContentText());
		// The tap intent goes to NotificationControllerActivity and carries a target_page extra.
		Intent tap = shadowOf(nm.getNotification(9526).contentIntent).getSavedIntent();
		assertEquals(NotificationControllerActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.hasExtra("target_page"));
		// The open chat still has two rows, while the message tab shows 1 unread and the
		// conversation list gains the second user.
		assertEquals(2, rows(list).size());
		assertEquals(Arrays.asList("消息", "1"), texts((View) main.findViewById(R.id.tab_message).getParent()));
		List<List<String>> conversations = rows((ListView) main.findViewById(R.id.chatLogList));
		assertTrue(conversations.size() == 2 && conversations.toString().contains("我是晴天"));
		// Finishing the chat and resuming the main screen cancels notification 9526 and resets the
		// offline count to 0.
		chat.finish();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, nm.getNotification(9526));
		assertEquals(0, SharedPreferencesUtil.getInstance(main).getChatOfflineMsgCount());
		server.queueMessage(1099, 1001, text("查无此人"), 1); // 服务器取不到此人的资料
		// A conversation row is still created for a sender whose profile is unknown.
		waitFor(() -> userlog.selectWithUserId(1099) != null);
	}

	/** Long-presses a conversation and picks an item of its menu. */
	private static void conversationMenu(ListView list, int row, int item) {
		int pos = list.getHeaderViewsCount() + row;
		// Calls the long-click listener directly at header count + row, then picks a menu item by
		// index in the latest dialog. Idling the main looper applies the resulting list change.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void conversationListSticksDeletesAndOpensChats() throws Exception {
		long t = System.currentTimeMillis() / 1000;
		store(1001, 1002, 1001, text("早上好"), t - 3600, "阿杰");
		// The line with 1003 is newer, 60 s old against an hour, so its conversation sorts first.
		store(1001, 1001, 1003, text("晚安"), t - 60, "晴天");
		MainActivity main = startLoggedIn(1001);
		main.findViewById(R.id.tab_message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.chatLogList);
		assertEquals("晴天", rows(list).get(0).get(0));
		// The second row renders name, formatted time, last text and unread count 1 for its
		// incoming line.
		assertEquals(Arrays.asList("阿杰", CommonUtil.getChatLogTime(main, t - 3600), "早上好", "1"), rows(list).get(1));
		// Menu item 0 toggles sticking: on the second row it moves that row to the top, and on the
		// same row again it restores time order.
		conversationMenu(list, 1, 0); // 置顶阿杰
		assertEquals("阿杰", rows(list).get(0).get(0));
		conversationMenu(list, 0, 0); // 取消置顶
		assertEquals("晴天", rows(list).get(0).get(0));
		// Menu item 1 deletes after a confirm dialog. It removes that conversation's stored lines
		// and leaves the other conversation's lines.
		conversationMenu(list, 0, 1); // 删除晴天
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(list).size());
		assertEquals(0, new ChatDatabase(main, 1001).select(1003, Integer.MAX_VALUE, 10).size());
		assertEquals(1, new ChatDatabase(main, 1001).select(1002, Integer.MAX_VALUE, 10).size());
		// Tapping the remaining row opens its chat, titled with that user's name.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertEquals("阿杰", ((TextView) startedActivity(main, ChatActivity.class).findViewById(R.id.tvTopTitle)).getText().toString());
	}

	private static String notice(int i, int type) throws Exception {
		// Builds a notice of the given type with numbered content and the current time. Its
		// show_id of 1 is the topic id that a tap on it opens.
		return new JSONObject().put("type", type).put("content", "通知" + i).put("time", System.currentTimeMillis() / 1000)
				.put("uid", "1002").put("nickname", "阿杰").put("avatar", "avatar/1002.png").put("show_id", 1)
				.put("channel", new JSONObject().put("id", 1).put("type", 1)).toString();
	}

	@Test
	public void noticesAreStoredCountedNotifiedAndListed() throws Exception {
		// Thirteen notices are queued offline from uid 100 before login.
		for (int i = 1; i <= 13; i++)
			server.queueMessage(100, 1001, notice(i, 1), 2);
		MainActivity main = startLoggedIn(1001);
		main.findViewById(R.id.tab_message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final TextView unread = (TextView) main.findViewById(R.id.tv_notice_unread);
		// The unread label counts all thirteen, and the stored notice row has type 2.
		assertEquals("13", unread.getText().toString());
		assertEquals(2, new ChatDatabase(main, 1001).selectWithUnread(100).get(0).getType());
		final ShadowNotificationManager nm = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		// A live notice raises the count to 14. While the main screen is in front, no notification
		// is posted.
		server.queueMessage(100, 1001, notice(14, 1), 2);
		waitFor(() -> unread.getText().toString().equals("14"));
		assertEquals(null, nm.getNotification(9528)); // 主界面在前台
		// Once the main screen is paused, notice 15 raises notification 9528, whose text joins the
		// nickname and the content.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		server.queueMessage(100, 1001, notice(15, 2), 2);
		waitFor(() -> nm.getNotification(9528) != null);
		assertEquals("阿杰 通知15", shadowOf(nm.getNotification(9528)).getContentText());
		main.findViewById(R.id.layout_notice).performClick();
		NoticeActivity notices = startedActivity(main, NoticeActivity.class);
		PullToRefreshListView ptr = (PullToRefreshListView) notices.findViewById(R.id.pull_refresh_list);
		final ListView list = ptr.getRefreshableView();
		// The notice screen first loads the newest twelve, newest on top, and opening it clears
		// the unread label.
		waitFor(() -> list.getAdapter() != null && rows(list).size() == 12);
		assertEquals("通知15", rows(list).get(0).get(1));
		assertEquals("", unread.getText().toString());
		// Pulling up at the end of the list loads the remaining three, with the oldest last.
		pull(ptr, false);
		waitFor(() -> rows(list).size() == 15);
		assertEquals("通知1", rows(list).get(14).get(1));
		// Tapping the newest notice opens the topic named by its show_id, which is 1.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
		Intent show = shadowOf(notices).getNextStartedActivity();
		assertEquals(1, show.getIntExtra(TopicDetailActivity.KEY_TOPIC_ID, 0));
	}

	@Test
	public void messageRowsDeleteAndOpenTemplatesAndImages() throws Exception {
		long t = System.currentTimeMillis() / 1000;
		// Four lines, oldest first: a text to delete, an image with a thumbnail and an original,
		// an image whose thumbnail is "-1", and a type 5 template with page 2 and extra "3".
		store(1001, 1002, 1001, text("删掉我"), t - 50, "阿杰");
		store(1001, 1001, 1002, new JSONObject().put("type", 2).put("thumbnail_image", "topic/1_0.png")
				.put("original_image", "topic/3_0.png").toString(), t - 40, "阿杰");
		store(1001, 1001, 1002, new JSONObject().put("type", 2).put("thumbnail_image", "-1").toString(), t - 30, "阿杰");
		store(1001, 1002, 1001, new JSONObject().put("type", 5).put("template", new JSONObject().put("title", "新话题")
				.put("text", "去看看").put("cover", "topic/3_1.png").put("page", 2).put("extra", "3")).toString(), t - 20, "阿杰");
		ChatActivity chat = openChatFromMessageTab(startLoggedIn(1001), 0);
		ListView list = chatList(chat);
		int first = list.getHeaderViewsCount();
		View template = list.getAdapter().getView(first + 3, null, list);
		assertEquals(Arrays.asList("新话题", "去看看"), texts(template.findViewById(R.id.layout_template)));
		assertEquals(View.VISIBLE, template.findViewById(R.id.img_cover).getVisibility());
		// Tapping the template opens the topic whose id comes from its extra, 3.
		template.findViewById(R.id.layout_template).performClick();
		assertEquals(3, shadowOf(chat).getNextStartedActivity().getIntExtra(TopicDetailActivity.KEY_TOPIC_ID, 0));
		final ImageView image = (ImageView) list.getAdapter().getView(first + 1, null, list).findViewById(R.id.img_picture);
		// The picture becomes visible only once loading finishes, so the click must wait for it.
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		image.performClick();
		Intent gallery = shadowOf(chat).getNextStartedActivity();
		assertEquals(TouchGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery receives one full URL: the configured chat image base followed by the
		// original path, not the thumbnail.
		assertEquals(Collections.singletonList(SharedPreferencesUtil.getInstance(chat).getChatImageUrl() + "topic/3_0.png"), gallery.getStringArrayListExtra("key_itemList"));
		ImageView bad = (ImageView) list.getAdapter().getView(first + 2, null, list).findViewById(R.id.img_picture);
		// A thumbnail of "-1" renders the bad_picture drawable.
		assertEquals(R.drawable.bad_picture, shadowOf(bad.getDrawable()).getCreatedFromResId());
		// Long-pressing the first line and confirming deletes it from both the list and the
		// database, leaving 3 lines in each.
		list.getOnItemLongClickListener().onItemLongClick(list, null, first, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rows(list).size());
		assertEquals(3, new ChatDatabase(chat, 1001).select(1002, Integer.MAX_VALUE, 10).size());
	}

	/** Opens a chat with a goodnight attached, sends a line and returns what the receiver got. */
	private JSONObject sendWithGoodnight(MainActivity main, Peer to, boolean drop) throws Exception {
		// The goodnight is passed in the intent extra, and its text must show in the media
		// preview.
		SimpleGoodnight goodnight = new SimpleGoodnight();
		goodnight.content = "晚安，好梦";
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.createIntent(main, to.uid, "", "")
				.putExtra(ChatActivity.SIMPLE_GOODNIGHT, goodnight)).setup().get();
		View preview = chat.findViewById(R.id.layout_media_preview);
		assertTrue(texts(preview).contains("晚安，好梦"));
		// Waits until the receiver's version code has been fetched, because the format of the
		// outgoing line depends on it.
		waitFor(() -> !field(ChatBaseActivity.class, chat, "targetUserVersionCode").equals(0));
		// Tapping the preview drops the attachment and hides the preview; otherwise the preview
		// stays visible.
		if (drop)
			preview.performClick();
		assertEquals(drop, preview.getVisibility() == View.GONE);
		send(chat, "晚安");
		// The preview is hidden after a send either way.
		assertEquals(View.GONE, preview.getVisibility());
		// Returns the parsed content of the single packet the peer receives.
		return new JSONObject(to.receive().getString("content"));
	}

	@Test
	public void goodnightChatSendsItsShowByReceiverVersion() throws Exception {
		synchronized (server) {
			// Gives 1002 version code 30, while 1003 keeps the stub's default.
			server.user(1002).put("version_code", 30);
		}
		Peer p1002 = new Peer(1002), p1003 = new Peer(1003);
		MainActivity main = startLoggedIn(1001);
		JSONObject got = sendWithGoodnight(main, p1002, false);
		// To 1002 the line goes as type 7 with the goodnight. To 1003 it goes as type 1 still
		// carrying the goodnight. When the attachment is dropped, it goes as a plain type 1 line
		// without it.
		assertEquals(7, got.getInt("type"));
		assertEquals("晚安，好梦", got.getJSONObject("goodnight").getString("content"));
		got = sendWithGoodnight(main, p1003, false);
		assertTrue(got.getInt("type") == 1 && got.has("goodnight"));
		got = sendWithGoodnight(main, p1002, true);
		assertTrue(got.getInt("type") == 1 && !got.has("goodnight"));
	}

	@Test
	public void notificationTapOpensMainOnItsTabOrShowsError() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		storeLogin(1001);
		// Seeds an offline notice count that opening the message tab should clear.
		SharedPreferencesUtil.getInstance(app).setNoticeOfflineMsgCount(3);
		NotificationControllerActivity tap = Robolectric.buildActivity(NotificationControllerActivity.class,
				new Intent(app, NotificationControllerActivity.class).putExtra("target_page", 1)).setup().get();
		// A tap while no main screen exists starts MainActivity, and the tap activity finishes
		// itself.
		Intent main = shadowOf(tap).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(tap.isFinishing());
		// the booted app logs in and opens the message tab, which clears the offline counters
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		final MainActivity booted = controller.get();
		waitFor(() -> booted.getSupportFragmentManager().findFragmentByTag("message") != null);
		shadowOf(Looper.getMainLooper()).idle();
		// target_page 1 selects the message tab, and the speed fragment is never created.
		assertTrue(booted.findViewById(R.id.tab_message).isSelected());
		assertEquals(null, booted.getSupportFragmentManager().findFragmentByTag("speed"));
		assertEquals(0, SharedPreferencesUtil.getInstance(app).getNoticeOfflineMsgCount());
		// logged in: the tap brings the main screen back on the tab it names
		waitFor(() -> server.isImOnline(1001));
		tap = Robolectric.buildActivity(NotificationControllerActivity.class,
				new Intent(app, NotificationControllerActivity.class).putExtra("target_page", 0)).setup().get();
		// With the main screen running, its start intent is delivered through newIntent;
		// target_page 0 switches to the speed tab.
		controller.newIntent(shadowOf(tap).getNextStartedActivity());
		assertTrue(tap.isFinishing() && booted.findViewById(R.id.tab_speed).isSelected());
		// Without target_page, the tap shows the "error" toast, starts nothing and finishes.
		tap = Robolectric.buildActivity(NotificationControllerActivity.class,
				new Intent(app, NotificationControllerActivity.class)).setup().get();
		assertEquals("error", ShadowToast.getTextOfLatestToast());
		assertTrue(tap.isFinishing() && shadowOf(tap).getNextStartedActivity() == null);
	}

	@Test
	public void voicePlaysBroadcastsAndStopsWhenPickedAgain() throws Exception {
		store(1001, 1002, 1001, text("听听"), System.currentTimeMillis() / 1000, "阿杰");
		ChatActivity chat = openChatFromMessageTab(startLoggedIn(1001), 0);
		final AudioPlayWorker worker = (AudioPlayWorker) field(ChatBaseActivity.class, chat, "playWorker");
		String url = SharedPreferencesUtil.getInstance(chat).getChatVoiceUrl() + "voice/1.mp3";
		// Registers a 1000 ms media entry for the URL so the shadow player can prepare and finish
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(chat).clearStartedServices(); // 主界面启动的服务
		// The first playControl starts PlayerService with the full URL, built from the configured
		// voice base and the relative path.
		worker.playControl("voice/1.mp3");
		Intent play = shadowOf(chat).getNextStartedService();
		assertEquals(url, play.getStringExtra(PlayerService.KEY_VOICE));
		// The returned intent is run through a service built by hand, since the started service is
		// only recorded and not run here.
		Robolectric.buildService(PlayerService.class, play).create().startCommand(0, 1);
		waitFor(() -> worker.getPlayState() == 2); // 开始播放
		waitFor(() -> worker.getPlayState() == 0 && worker.getCurrentVoice() == null); // 播放完
		// Picking the voice again starts a new service. Picking it a third time stops at once,
		// clearing the state and current voice and sending ACTION_STOP.
		worker.playControl("voice/1.mp3");
		shadowOf(chat).getNextStartedService(); // 再次播放
		worker.playControl("voice/1.mp3");
		assertTrue(worker.getPlayState() == 0 && worker.getCurrentVoice() == null);
		assertEquals(PlayerService.ACTION_STOP, shadowOf(chat).getNextStartedService().getAction());
	}

	@Test
	public void exitStopsTheIm() throws Exception {
		MainActivity main = startLoggedIn(1001);
		// This security manager allows everything except exit, so the app's process exit throws
		// instead of ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit"); // 退出会结束进程
			}
		});
		try {
			// Presses back until the activity finishes, at most twice; the SecurityException from
			// the exit is caught below.
			for (int i = 0; i < 2 && !main.isFinishing(); i++)
				main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		} catch (SecurityException e) {
		} finally {
			// Clears the security manager even when the exit was caught, so later tests are
			// unaffected.
			System.setSecurityManager(null);
		}
		assertTrue(main.isFinishing());
		Thread.sleep(300); // 退出包在自己的线程上发出，先于50 ms后（主线程时钟）关闭socket
		// After exit, the server sees the user offline, heartTimer is cleared and the request
		// thread ends.
		waitFor(() -> !server.isImOnline(1001));
		assertEquals(null, field(IMCore.class, IMCore.getInstance(), "heartTimer"));
		waitFor(() -> field(IMCore.class, IMCore.getInstance(), "requestThread") == null);
	}
}
