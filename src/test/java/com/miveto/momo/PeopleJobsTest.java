/*
 * Drives the app's people screens end to end under Robolectric against a stub HTTP server that
 * each test seeds and inspects. Most tests log in uid 1001, start the main activity, then press
 * rows, buttons and dialog items, and poll with waitFor until the UI and the server's maps agree.
 * Helpers find rows and dialog items by their shown text, replay pull gestures as real
 * MotionEvents, and map drawables back to resource ids so icons can be compared. Server
 * collections are always read or changed inside synchronized(server), because the server answers
 * requests on its own threads while the test thread checks them.
 */
package com.miveto.momo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miveto.momo.models.SimpleUser;
import com.miveto.momo.models.User;
import com.miveto.momo.service.DownloadAvatarService;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activity.CropPictureActivity;
import com.miveto.momo.ui.activity.LoveListActivity;
import com.miveto.momo.ui.activity.ProfileActivity;
import com.miveto.momo.ui.activity.TouchGalleryActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.ui.setting.SettingActivity;
import com.miveto.momo.ui.setting.UserInfoActivity;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** People jobs: the people list, likes, profiles, reports and blocks, love lists, blacklist, my info, avatar. */
public class PeopleJobsTest extends ServerTestBase {

	@Test
	public void peopleTabPagesReloadsAndOpensProfiles() throws Exception {
		addUsers(8); // 11 others: a full page of 10 and one more
		storeLogin(1001);
		MainActivity main = startApp();
		final PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.pull_refresh_list);
		final ListView list = ptr.getRefreshableView();
		waitFor(() -> rows(list) == 10);
		// The first page holds 10 rows and a pull up from the bottom adds the eleventh. A further
		// pull up brings no rows, only the server's limit toast. A pull down from the top reloads
		// a single first page of 10.
		pull(ptr, true);
		waitFor(() -> rows(list) == 11);
		pull(ptr, true);
		waitFor(() -> "好机会是有限的，今天就这么多了，好好珍惜吧".equals(ShadowToast.getTextOfLatestToast()));
		pull(ptr, false);
		waitFor(() -> rows(list) == 10);
		// click goes through performItemClick, so the list's item listener gets the row's adapter
		// position, and the profile is started with that user's uid as key_uid.
		click(row(list, "阿杰"));
		assertEquals("1002", startedActivity(main, ProfileActivity.class).getIntent().getStringExtra("key_uid"));
	}

	@Test
	public void likeFromARowFollowsTheServer() throws Exception {
		storeLogin(1001);
		MainActivity main = startApp();
		final ListView list = people(main);
		final View row = row(list, "阿杰");
		final User user = (User) list.getItemAtPosition(list.getPositionForView(row));
		ImageView icon = (ImageView) row.findViewById(R.id.img_like);
		row.findViewById(R.id.layout_like).performClick();
		// The icon flips at once, before any answer. waitFor then checks both the row's model flag
		// and the server's like set for 1001.
		assertEquals(R.drawable.home_liked_ic, res(icon));
		waitFor(() -> user.isLiked && likes(1001).contains(1002));
		row.findViewById(R.id.layout_like).performClick();
		waitFor(() -> !user.isLiked && !likes(1001).contains(1002));
		assertEquals(R.drawable.home_like_ic, res(icon));
		// refused: the server's message, the icon back
		server.setMaintenance(true);
		row.findViewById(R.id.layout_like).performClick();
		// Under maintenance the icon still flips first, then reverts once the refusal and its
		// message arrive.
		assertEquals(R.drawable.home_liked_ic, res(icon));
		waitFor(() -> "服务器维护中".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.home_like_ic, res(icon));
		// failed request: the server is gone (a fresh one, on another port, is left for stopServer)
		server.stop();
		server = StubServer.start(0, 0);
		// The app still holds the stopped server's address, so this request fails outright and the
		// generic failure toast shows.
		row.findViewById(R.id.layout_like).performClick();
		waitFor(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.home_like_ic, res(icon));
		// The failed request leaves the row's model flag unliked as well as the icon.
		assertTrue(!user.isLiked);
	}

	@Test
	public void messageFromARowOrAProfileOpensTheChat() throws Exception {
		storeLogin(1001);
		MainActivity main = startApp();
		// The row's message area opens a chat titled with that user, and the profile's message
		// button below does the same.
		row(people(main), "晴天").findViewById(R.id.layout_msg).performClick();
		assertEquals("晴天", title(startedActivity(main, ChatActivity.class)));
		final ProfileActivity profile = profile(main, "阿杰");
		profile.findViewById(R.id.img_msg_btn).performClick();
		assertEquals("阿杰", title(startedActivity(profile, ChatActivity.class)));
	}

	@Test
	public void profileShowsTheUserAndOpensTheAvatar() throws Exception {
		storeLogin(1001);
		MainActivity main = startApp();
		final ProfileActivity profile = profile(main, "阿杰");
		// The birthday is formatted through day(), so the expected text uses the same local time
		// zone as the app under test.
		assertTrue(texts(profile.getWindow().getDecorView()).containsAll(Arrays.asList("阿杰", "上海", "程序员",
				"周末爬山，平时写代码。", "男", day(694224000))));
		assertEquals(R.drawable.sex_man, res((ImageView) profile.findViewById(R.id.iv_gender)));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.img_msg_btn).getVisibility());
		final ImageView avatar = (ImageView) profile.findViewById(R.id.img_avatar);
		// res() returns the placeholder's id until the loaded image replaces it, so this waits for
		// the real avatar.
		waitFor(() -> res(avatar) != R.drawable.avatar);
		avatar.performClick();
		// The gallery is handed a one-item list: the hd avatar path joined to the stored image
		// base url.
		assertEquals(Arrays.asList(imageUrl() + "avatar/1002_hd.png"), startedActivity(profile, TouchGalleryActivity.class)
				.getIntent().getStringArrayListExtra("key_itemList"));
	}

	@Test
	public void ownProfileHasNoMessageButtonNorUnknownGenderIcon() throws Exception {
		storeLogin(1001);
		MainActivity main = startApp();
		// The gender changes on the server after start, so the profile fetched next shows the
		// unknown label. On one's own profile the message button is INVISIBLE and the gender icon
		// GONE.
		server.user(1001).put("gender", 0);
		mine(main).findViewById(R.id.layout_user_bar).performClick();
		final ProfileActivity profile = startedActivity(main, ProfileActivity.class);
		waitFor(() -> texts(profile.getWindow().getDecorView()).contains("未知"));
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.img_msg_btn).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.iv_gender).getVisibility());
	}

	@Test
	public void reportAndBlockFromTheProfileMenuAfterConfirming() throws Exception {
		storeLogin(1001);
		MainActivity main = startApp();
		ProfileActivity profile = profile(main, "阿杰");
		String[] reasons = { "广告、色情内容", "骚扰谩骂诋毁", "大坏蛋" };
		// Each reason is reported once. On the first pass the confirm is cancelled and the menu
		// reopened, so a report is only sent after a positive answer.
		for (int i = 0; i < 3; i++) {
			profile.findViewById(R.id.btnTopRightBtn).performClick();
			tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报：" + reasons[i]);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			if (i == 0) { // forget it: nothing is sent
				confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				profile.findViewById(R.id.btnTopRightBtn).performClick();
				tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报：" + reasons[i]);
				confirm = ShadowAlertDialog.getLatestAlertDialog();
			}
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// n is a final copy of i because the lambda can only capture effectively final locals.
			final int n = i + 1;
			waitFor(() -> server.reports.size() == n);
			JSONObject report = server.reports.get(i);
			assertEquals(1002, report.getInt("target_id"));
			assertEquals(reasons[i], new JSONObject(report.getString("data")).getString("reason"));
		}
		// Reporting also blocks the user: the app's black uid list ends up as just 1002 and is
		// stored in preferences as the string "1002".
		waitFor(() -> blackUids().equals(Arrays.asList("1002")));
		assertEquals("1002", SharedPreferencesUtil.getInstance(main).getBlackUids());
		// the answer replaces the list: 1002 unblocked elsewhere, 1003 blocked here
		synchronized (server) {
			// Clearing the server's blacklist stands for an unblock done elsewhere. Blocking 1003
			// then returns the whole list, which replaces the local one, so 1002 is gone.
			server.blacklists.get(1001).clear();
		}
		profile = profile(main, "晴天");
		profile.findViewById(R.id.btnTopRightBtn).performClick();
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拉黑");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> blackUids().equals(Arrays.asList("1003")));
		assertEquals("1003", SharedPreferencesUtil.getInstance(main).getBlackUids());
		// Blocking sends no report, so the report count stays 3.
		assertEquals(3, server.reports.size());
	}

	@Test
	public void myPageHeaderAndLoveLists() throws Exception {
		// Ten added users plus 1002 like 1001 and are liked back, giving 11 each way, one more
		// than a page, so pages() can pull a second page.
		addUsers(10);
		synchronized (server) {
			for (int uid : server.users.keySet())
				if (uid == 1002 || uid > 2000) { // 11 each way
					likes(1001).add(uid);
					likes(uid).add(1001);
				}
		}
		storeLogin(1001);
		MainActivity main = startApp();
		server.user(1001).put("city", "苏州");
		final View mine = mine(main);
		// The cached user shows before the server's answer. The city changed on the server above
		// appears only once that answer lands.
		assertEquals("杭州", text(mine, R.id.tv_publishs)); // the cached user first
		waitFor(() -> "苏州".equals(text(mine, R.id.tv_publishs)));
		assertEquals("小鹿", text(mine, R.id.tvTopTitle));

		mine.findViewById(R.id.layout_love_bar).performClick();
		LoveListActivity love = startedActivity(main, LoveListActivity.class);
		assertEquals("我有好感的", text(love.getWindow().getDecorView(), R.id.tvTopTitle));
		final ListView list = pages(love);
		// The delete removes the like on the server, and the list reloads to the 10 that remain.
		row(list, "阿杰").findViewById(R.id.btn_del).performClick();
		waitFor(() -> rows(list) == 10 && !likes(1001).contains(1002));
		final PullToRefreshListView lovePtr = (PullToRefreshListView) love.findViewById(R.id.pull_refresh_list);
		// Waiting for the refresh to end keeps delTwo from reading rows that a reload is about to
		// replace.
		waitFor(() -> !lovePtr.isRefreshing());
		List<String> gone = delTwo(list, 1, likes(1001)); // the row above may still be 阿杰, loaded before its delete
		// 11 liked users, minus one, then two, leaves 8 rows and 8 likes.
		waitFor(() -> rows(list) == 8 && likes(1001).size() == 8);
		for (String name : gone)
			assertFalse(name, texts(list).contains(name));

		mine.findViewById(R.id.layout_loveme_bar).performClick();
		love = startedActivity(main, LoveListActivity.class);
		assertEquals("对我好感的", text(love.getWindow().getDecorView(), R.id.tvTopTitle));
		// In the reverse-direction list the delete button is GONE.
		assertEquals(View.GONE, row(pages(love), "阿杰").findViewById(R.id.btn_del).getVisibility());
	}

	@Test
	public void settingsListTheBlacklistAndUnblock() throws Exception {
		synchronized (server) {
			// A LinkedHashSet keeps the order 1002, 1003, 1004, so the first two rows deleted are
			// the first two users.
			server.blacklists.put(1001, new LinkedHashSet<Integer>(Arrays.asList(1002, 1003, 1004)));
		}
		storeLogin(1001);
		MainActivity main = startApp();
		mine(main).findViewById(R.id.btnTopRightBtn).performClick();
		SettingActivity setting = startedActivity(main, SettingActivity.class);
		final ListView list = ((PullToRefreshListView) setting.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor(() -> rows(list) == 3);
		// delTwo polls the server's own blacklist set to know when the first delete has landed.
		assertEquals(Arrays.asList("阿杰", "晴天"), delTwo(list, 0, server.blacklists.get(1001)));
		waitFor(() -> rows(list) == 1 && blackUids().equals(Arrays.asList("1004")));
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(1004)), server.blacklists.get(1001));
		assertEquals("1004", SharedPreferencesUtil.getInstance(main).getBlackUids());
		// With the list at its top, the child just after the headers is the first data row, here
		// the one user left.
		assertEquals("老王", text(list.getChildAt(list.getHeaderViewsCount()), R.id.tv_name));
	}

	@Test
	public void myInfoIsSavedAndShownOnMyPage() throws Exception {
		storeLogin(1001);
		MainActivity main = startApp();
		final View mine = mine(main);
		mine.findViewById(R.id.layout_info_bar).performClick();
		// Pausing main now lets the later callActivityOnResume make my page reload the saved info.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		final UserInfoActivity info = startedActivity(main, UserInfoActivity.class);
		assertEquals("小鹿", text(info.getWindow().getDecorView(), R.id.et_nickname));
		((EditText) info.findViewById(R.id.et_nickname)).setText(" ");
		info.findViewById(R.id.btnTopRightBtn).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) info.findViewById(R.id.et_nickname)).setText("小鹿鹿");
		((EditText) info.findViewById(R.id.et_city)).setText("苏州");
		((EditText) info.findViewById(R.id.et_profession)).setText("插画师");
		((EditText) info.findViewById(R.id.et_intro)).setText("也喜欢狗。");
		info.findViewById(R.id.rb_male).performClick();
		info.findViewById(R.id.tv_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so (2000, 0, 15) is 15 January 2000.
		date.updateDate(2000, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date callback so the birthday text is set before save reads it.
		shadowOf(Looper.getMainLooper()).idle();
		info.findViewById(R.id.btnTopRightBtn).performClick();
		// The info screen finishes itself only after a successful save, so this waits on the
		// server round trip.
		waitFor(() -> info.isFinishing());
		JSONObject u = server.user(1001);
		// The male radio button is stored as gender 1.
		assertEquals("小鹿鹿 苏州 插画师 也喜欢狗。 1", u.getString("nickname") + " " + u.getString("city") + " "
				+ u.getString("profession") + " " + u.getString("intro") + " " + u.getInt("gender"));
		// The server keeps the birthday in seconds, and day() renders it in local time.
		assertEquals("2000-01-15", day(u.getLong("birthday")));

		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		// Resuming main reloads my page, so the new nickname reaches its title.
		waitFor(() -> "小鹿鹿".equals(text(mine, R.id.tvTopTitle)));
		assertEquals(Arrays.asList("苏州", "插画师", "也喜欢狗。"), Arrays.asList(text(mine, R.id.tv_publishs),
				text(mine, R.id.tv_channels), text(mine, R.id.tv_intro)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void avatarFromTheAlbumIsCroppedUploadedCachedAndShown() throws Exception {
		storeLogin(1001);
		MainActivity main = startApp();
		View mine = mine(main);
		final ImageView avatar = (ImageView) mine.findViewById(R.id.img_avatar);
		waitFor(() -> res(avatar) != R.drawable.avatar);
		// A 200 x 120 PNG is answered to the album request. The crop activity request that follows
		// is returned.
		ShadowActivity.IntentForResult crop = pick(main, picture("pick.png", 200, 120));
		assertEquals(CropPictureActivity.class.getName(), crop.intent.getComponent().getClassName());
		CropPictureActivity cropper = Robolectric.buildActivity(CropPictureActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.btnTopRightBtn).performClick();
		// The crop screen returns result code 1 and a tempFile path to the cropped image.
		assertEquals(1, shadowOf(cropper).getResultCode());
		// The cropped bytes are read before the result is delivered, so they can be compared with
		// what the server receives.
		final byte[] cropped = Files.readAllBytes(new File(shadowOf(cropper).getResultIntent().getStringExtra("tempFile")).toPath());
		// receiveResult matches the result to the request by its intent, so the crop's own request
		// intent is passed back.
		shadowOf(main).receiveResult(crop.intent, 1, shadowOf(cropper).getResultIntent());

		final File dir = new File(CommonUtil.getImagePath(main));
		// Polls until the uploaded big avatar equals the cropped bytes, the three local sizes
		// exist, and the avatar shows a bitmap 120 pixels wide.
		waitFor(() -> Arrays.equals(cropped, Files.readAllBytes(new File(server.dir, "avatar/1001_big.png").toPath()))
				&& new File(dir, "avatar.jpeg").exists() && new File(dir, "avatar_big.jpeg").exists()
				&& new File(dir, "avatar_hd.jpeg").exists() && avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);
		// The stored big avatar path ends in a query of digits after the file name.
		assertTrue(UserInfoKeeper.readBigAvatar(main).matches("avatar/1001_big\\.png\\?\\d+"));
	}

	@Test
	public void otherFileTypesAreRefusedAndTheCameraGetsAnOutputUri() throws Exception {
		storeLogin(1001);
		MainActivity main = startApp();
		View mine = mine(main);
		File text = new File(main.getCacheDir(), "note.txt");
		Files.write(text.toPath(), "hello".getBytes());
		// A text file starts no crop, so pick returns null and the wrong-file toast shows.
		assertNull(pick(main, text));
		assertEquals("选择图片文件不正确", ShadowToast.getTextOfLatestToast());

		// With external storage reported mounted, the camera choice starts a capture intent
		// carrying an output Uri.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mine.findViewById(R.id.img_avatar).performClick();
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设置头像");
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照");
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) instanceof Uri);
	}

	@Test
	public void bigAvatarIsShownAndSavedToTheGallery() throws Exception {
		storeLogin(1001);
		MainActivity main = startApp();
		mine(main).findViewById(R.id.img_avatar).performClick();
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "查看大图");
		TouchGalleryActivity gallery = startedActivity(main, TouchGalleryActivity.class);
		assertEquals(Arrays.asList(imageUrl() + "avatar/1001_hd.png"), gallery.getIntent().getStringArrayListExtra("key_itemList"));
		gallery.findViewById(R.id.btn_save_pic).performClick();
		assertEquals("图片已经保存至相册 goodnight_save", ShadowToast.getTextOfLatestToast());
		// Saving writes exactly one file under the public Pictures directory, in the folder named
		// in the toast.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "goodnight_save").listFiles();
		assertEquals(1, saved.length);
	}

	@Test
	public void downloadAvatarServiceWritesTheThreeSizesAndStops() throws Exception {
		storeLogin(1001);
		startApp();
		Intent intent;
		// Started services are skipped until the avatar download service's intent turns up.
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(DownloadAvatarService.class.getName()));
		assertEquals(DownloadAvatarService.ACTION_ALL, intent.getAction());
		// startCommand(0, 1) passes flags 0 and start id 1.
		final DownloadAvatarService service = Robolectric.buildService(DownloadAvatarService.class, intent).create()
				.startCommand(0, 1).get();
		final File dir = new File(CommonUtil.getImagePath(service));
		// The service calls stopSelf once all three files are written.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		for (String name : new String[] { "avatar.jpeg", "avatar_big.jpeg", "avatar_hd.jpeg" })
			assertTrue(name, new File(dir, name).length() > 0);
		// restarted by the system with no intent, it downloads the normal avatar
		new File(dir, "avatar.jpeg").delete();
		final DownloadAvatarService restarted = Robolectric.buildService(DownloadAvatarService.class).create().get();
		restarted.onStartCommand(null, 0, 1);
		waitFor(() -> shadowOf(restarted).isStoppedBySelf());
		assertTrue(new File(dir, "avatar.jpeg").length() > 0);
	}

	// ---------------------------------------------------------------- helpers

	/** Adds users like the seed's 1004, uids 2001 on. */
	private void addUsers(int n) throws Exception {
		synchronized (server) {
			for (int i = 1; i <= n; i++)
				server.users.put(2000 + i, new JSONObject(server.user(1004).toString()).put("uid", 2000 + i).put("nickname", "路人" + i));
		}
	}

	private Set<Integer> likes(int uid) {
		synchronized (server) {
			// computeIfAbsent returns the server's own live set, creating an empty one for a uid
			// with none, so later calls see its changes.
			return server.likes.computeIfAbsent(uid, k -> new LinkedHashSet<Integer>());
		}
	}

	/**
	 * Taps delete on two rows from the shown one at from, the second once the server has done the
	 * first, so that the first answer comes first, and neither is taken before both taps. Returns
	 * their names.
	 */
	private List<String> delTwo(ListView list, int from, Set<Integer> uids) throws Exception {
		// top is an adapter position. Child indexes are that minus the first visible position.
		int top = list.getHeaderViewsCount() + from;
		SimpleUser first = (SimpleUser) list.getItemAtPosition(top), second = (SimpleUser) list.getItemAtPosition(top + 1);
		// The second row's view is taken before the first tap.
		View secondRow = list.getChildAt(top + 1 - list.getFirstVisiblePosition());
		list.getChildAt(top - list.getFirstVisiblePosition()).findViewById(R.id.btn_del).performClick();
		// Polls every 10 ms until the first uid leaves the server's set, failing after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; has(uids, Integer.valueOf(first.uid)); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
		// The short pause lets the app take the first answer before the second tap goes out.
		Thread.sleep(100);
		secondRow.findViewById(R.id.btn_del).performClick();
		return Arrays.asList(first.nickname, second.nickname);
	}

	/**
	 * The set is the server's own, so it is read under the server's lock.
	 */
	private boolean has(Set<Integer> uids, int uid) {
		synchronized (server) {
			return uids.contains(uid);
		}
	}

	private static List<String> blackUids() {
		return MfApplication.getApplication().blackUids;
	}

	/** The local day of a time in seconds. */
	private static String day(long seconds) {
		// Seconds times 1000 gives Date's milliseconds, formatted in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	private static String imageUrl() {
		return SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).getImageUrl();
	}

	private static ListView people(MainActivity main) throws Exception {
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Waits until the list has an adapter and at least one data row.
		waitFor(() -> rows(list) > 0);
		return list;
	}

	/** Opens a user's profile from the people tab and waits for it to fill. */
	private static ProfileActivity profile(MainActivity main, String name) throws Exception {
		click(row(people(main), name));
		final ProfileActivity profile = startedActivity(main, ProfileActivity.class);
		// The profile counts as filled once its title shows the user's name.
		waitFor(() -> name.equals(title(profile)));
		return profile;
	}

	/** Shows the 我的 tab and returns its view. */
	private static View mine(MainActivity main) {
		tap(main.findViewById(R.id.tab_mine), "我的");
		// Pending transactions are run so the fragment tagged mine exists and has its view.
		main.getSupportFragmentManager().executePendingTransactions();
		return main.getSupportFragmentManager().findFragmentByTag("mine").getView();
	}

	/** My page's avatar menu → 设置头像 → album, answered with the file; the crop request that follows, if any. */
	private static ShadowActivity.IntentForResult pick(MainActivity main, File file) {
		main.getSupportFragmentManager().findFragmentByTag("mine").getView().findViewById(R.id.img_avatar).performClick();
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "设置头像");
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从手机相册选择");
		ShadowActivity.IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		// The album request is answered with the file's Uri. The next started-for-result request,
		// crop or none, is returned.
		shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private static File picture(String name, int w, int h) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// A blank ARGB bitmap of the given size is written as PNG.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** The list of a paged screen, after its first page and a pull-up for the second. */
	private static ListView pages(Activity activity) throws Exception {
		PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		final ListView list = ptr.getRefreshableView();
		waitFor(() -> rows(list) == 10);
		pull(ptr, true);
		waitFor(() -> rows(list) == 11);
		// The closing pull down leaves the list back at its top, so the rows looked up next are on
		// screen.
		pull(ptr, false);
		return list;
	}

	private static int rows(ListView list) {
		// -1 without an adapter keeps count waits from matching early. Header and footer views,
		// such as the refresh header, are left out of the count.
		return list.getAdapter() == null ? -1 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The shown row of the list that holds the text. */
	private static View row(ListView list, String text) throws Exception {
		// Only laid-out children are searched, so a row scrolled out of view fails with an
		// AssertionError.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row " + text);
	}

	private static void click(View row) {
		ListView list = (ListView) row.getParent();
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	/** Clicks the view below root that shows the text. */
	private static void tap(View root, String text) {
		// The search is depth-first and clicks every matching TextView, not just the first.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			root.performClick();
			return;
		}
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				tap(((ViewGroup) root).getChildAt(i), text);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String title(Activity activity) {
		return text(activity.getWindow().getDecorView(), R.id.tvTopTitle);
	}

	private static int res(ImageView view) {
		// 0 means no drawable. Otherwise the shadow gives the resource id the drawable came from.
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Drags the list down from its top (reload) or up from its bottom (more), as a finger would. */
	private static void pull(PullToRefreshListView ptr, boolean up) {
		ListView list = ptr.getRefreshableView();
		// The list is scrolled to the end it drags from first, idling after each step, since the
		// pull starts at that edge.
		while (list.canScrollList(up ? 1 : -1)) {
			list.scrollListBy(up ? list.getHeight() : -list.getHeight());
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The finger goes down 5 px inside the edge. For height H pulling up, that is H-5, then
		// ten moves of 30 px to H-305, and the finger lifts 200 ms after touching down.
		float x = ptr.getWidth() / 2, y = up ? ptr.getHeight() - 5 : 5;
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + (up ? -30 : 30) * i, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + (up ? -300 : 300), 0));
	}
}
