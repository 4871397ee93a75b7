/*
 * Drives the topics tab, the topic detail and posting through the real UI against the stub server.
 * It seeds topics and comments and reads back praises, reports and topics while holding the
 * server's lock. Positions follow the pull-to-refresh list: position 0 is a header, so row 1 is
 * the first topic, and in the detail row 1 shows the topic itself with the comments from 2 on.
 * items counts only the adapter's own entries, row scrolls and idles before returning a child,
 * click climbs to the row and performs an item click, and pull fakes a finger drag.
 */
package com.miveto.momo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activity.CreateAccountActivity;
import com.miveto.momo.ui.activity.SpeedFragmentTopic;
import com.miveto.momo.ui.activity.TouchGalleryActivity;
import com.miveto.momo.ui.topic.PhotoWallActivity;
import com.miveto.momo.ui.topic.PicUpTopicCateActivity;
import com.miveto.momo.ui.topic.TopicDetailActivity;
import com.miveto.momo.ui.topic.TopicPostActivity;
import com.miveto.momo.ui.topic.adapter.Comment;
import com.miveto.momo.ui.topic.adapter.Topic;
import com.miveto.momo.ui.topic.adapter.TopicCate;
import com.miveto.momo.ui.topic.adapter.TopicCateAdapter;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The topic jobs: the topics tab and its rows, the detail with comments, posting.
 */
public class TopicJobsTest extends ServerTestBase {

	/** The device is used by touch, as a phone is: lists keep no selection. */
	@Before
	public void touchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void topicsTabShowsRowsPagesAndOpensADetail() throws Exception {
		// Topics 4 to 12 come on top of the three seed topics; 12 gets six pictures, 11 gets two
		// and the rest none.
		for (int id = 4; id <= 12; id++)
			addTopic(id, 1001, "话题" + id, id == 12 ? 6 : id == 11 ? 2 : 0);
		MainActivity main = startApp();
		PullToRefreshListView ptr = topicList(main);
		ListView list = ptr.getRefreshableView();
		// The first page holds 10 of the 12 topics. Since addTopic's time grows with the id, the
		// newest, topic 12, is at position 1.
		waitFor(() -> items(list) == 10);
		View top = row(list, 1);
		// The time shown is 1760400000 + 12 = 1760400012, as addTopic stores it for id 12.
		assertEquals(Arrays.asList("小鹿", CommonUtil.getChatLogTime(main, 1760400012), "举报", "话题12", "0"), texts(top));
		assertEquals(6, shownPics(top));
		assertEquals(2, shownPics(row(list, 2)));

		addTopic(13, 1003, "新话题", 0);
		// Pulling down reloads the first page: topic 13 comes first while the page stays at 10.
		pull(ptr, false);
		waitFor(() -> items(list) == 10 && ((Topic) list.getItemAtPosition(1)).id == 13);

		// Pulling up loads the next page, giving 13 in all; the oldest seed topic ends at position
		// 13.
		pull(ptr, true);
		waitFor(() -> items(list) == 13);
		assertEquals("第一次去西湖，风景太好了。", ((Topic) list.getItemAtPosition(13)).content);

		// Row 2 holds topic 12 now that topic 13 is on top.
		click(list, row(list, 2));
		TopicDetailActivity detail = startedActivity(main, TopicDetailActivity.class);
		waitFor(() -> texts(detail.getWindow().getDecorView()).contains("话题12"));
	}

	@Test
	public void rowPraiseDeleteReportShareAndPicture() throws Exception {
		storeLogin(1004);
		MainActivity main = startApp();
		ListView list = topicList(main).getRefreshableView();
		// User 1004 sees only the three seed topics, newest first: 3, 2, 1.
		waitFor(() -> items(list) == 3);
		View mine = row(list, 1); // topic 3, by 1004
		ImageView like = (ImageView) mine.findViewById(R.id.img_like_btn);
		like.performClick();
		// The icon and count change as soon as the button is tapped; the server records the praise
		// later, hence the wait.
		assertLiked(mine, true, "1");
		waitFor(() -> praisers(3).contains(1004));
		like.performClick();
		assertLiked(mine, false, "0");
		waitFor(() -> praisers(3).isEmpty());

		mine.findViewById(R.id.img_share_btn).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		for (int id : new int[] { R.id.img_wechat, R.id.img_wechat_friends, R.id.img_qq_friend, R.id.img_qzone,
				R.id.img_weibo, R.id.img_sms })
			assertTrue(panel.findViewById(id).isShown());
		// Any share target closes the panel.
		panel.findViewById(R.id.img_sms).performClick();
		assertFalse(panel.isShowing());

		mine.findViewById(R.id.img_pic_2).performClick();
		TouchGalleryActivity gallery = startedActivity(main, TouchGalleryActivity.class);
		// Tapping the second picture opens the gallery at index 1.
		assertEquals(1, ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.viewer)).getCurrentItem());

		// The delete button shows only on the user's own topics; row 2 is topic 2, by 1003.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.img_del_btn).getVisibility());
		row(list, 1).findViewById(R.id.img_del_btn).performClick();
		confirm();
		// After the confirmed delete, topic 2 moves up to row 1 and the server no longer holds
		// topic 3.
		waitFor(() -> items(list) == 2 && ((Topic) list.getItemAtPosition(1)).id == 2);
		synchronized (server) {
			assertFalse(server.topics.containsKey(3));
		}

		row(list, 1).findViewById(R.id.layout_more_ctrl).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报：其他").performClick();
		// The reported topic drops out of the list at once.
		waitFor(() -> items(list) == 1);
		// type and target_id are compared as lastReport returns them, with the reason nested as a
		// JSON string inside data.
		assertEquals("{\"uid\":1004,\"type\":2,\"target_id\":2,\"data\":\"{\\\"reason\\\":\\\"其他\\\"}\"}", lastReport());
	}

	@Test
	public void detailShowsTopicAndPagesComments() throws Exception {
		for (int i = 1; i <= 12; i++)
			addComment(100 + i, 1, 1003, "评论" + i);
		TopicDetailActivity detail = openDetail(startApp(), 3);
		PullToRefreshListView ptr = (PullToRefreshListView) detail.findViewById(R.id.pull_refresh_list);
		ListView list = ptr.getRefreshableView();
		waitFor(() -> items(list) == 10);
		// The header shows the full count of 12 although only 10 comments are loaded.
		assertEquals(Arrays.asList("阿杰", CommonUtil.getChatLogTime(detail, 1760100000), "举报", "第一次去西湖，风景太好了。", "0",
				"评论", "(12条)"), texts(row(list, 1)));
		assertEquals("评论12", ((Comment) list.getItemAtPosition(2)).content);

		addComment(113, 1, 1004, "最新");
		pull(ptr, false);
		// Comment 113 is the newest, so the reload puts it at position 2 and the header count
		// becomes 13.
		waitFor(() -> items(list) == 10 && "最新".equals(((Comment) list.getItemAtPosition(2)).content));
		assertTrue(texts(row(list, 1)).contains("(13条)"));

		pull(ptr, true);
		waitFor(() -> items(list) == 13);
		// After paging, the comments fill positions 2 to 14, with the oldest last.
		assertEquals("评论1", ((Comment) list.getItemAtPosition(14)).content);
	}

	@Test
	public void commentAndReplyInTheDetail() throws Exception {
		storeLogin(1004);
		addComment(100, 1, 1003, "好看");
		TopicDetailActivity detail = openDetail(startApp(), 3);
		ListView list = ((PullToRefreshListView) detail.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor(() -> items(list) == 1);
		EditText input = (EditText) detail.findViewById(R.id.et_input);
		View send = detail.findViewById(R.id.tv_send);
		input.setText("  ");
		// A blank input made of spaces alone starts no request.
		assertFalse(startsRequest(send));

		input.setText("我也去过");
		send.performClick();
		waitFor(() -> items(list) == 2);
		// The new comment appears first, right below the header, and the count follows.
		assertEquals("我也去过", ((Comment) list.getItemAtPosition(2)).content);
		assertTrue(texts(row(list, 1)).contains("(2条)"));

		// Row 3 holds the earlier comment, by 1003; tapping it switches the input to a reply to
		// that author.
		click(list, row(list, 3));
		assertEquals("回复 晴天", input.getHint().toString());
		input.setText("在哪里");
		send.performClick();
		waitFor(() -> items(list) == 3);
		assertEquals(Arrays.asList("在哪里", "回复 晴天：好看"), texts(row(list, 2)).subList(2, 4));
		// The reply carries the id of the tapped comment, 100.
		assertEquals(100, lastComment().getInt("re_id"));

		// Tapping the topic header ends reply mode: the hint resets and the next comment has re_id
		// 0.
		row(list, 1).findViewById(R.id.layout_detail_wrap).performClick();
		assertEquals("评论", input.getHint().toString());
		input.setText("真美");
		send.performClick();
		waitFor(() -> items(list) == 4);
		assertEquals(0, lastComment().getInt("re_id"));
	}

	@Test
	public void detailPraiseReportAndDelete() throws Exception {
		storeLogin(1004);
		MainActivity main = startApp();
		// Row 2 of the topics tab, newest first, is topic 2.
		TopicDetailActivity other = openDetail(main, 2); // topic 2, by 1003
		ListView list = ((PullToRefreshListView) other.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor(() -> texts(row(list, 1)).contains("晴天"));
		View header = row(list, 1);
		assertEquals(View.GONE, header.findViewById(R.id.img_del_btn).getVisibility());
		header.findViewById(R.id.img_like_btn).performClick();
		assertLiked(header, true, "1");
		waitFor(() -> praisers(2).contains(1004));

		header.findViewById(R.id.layout_more_ctrl).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报：与本频道主题不相关").performClick();
		// Reporting from the detail only toasts; the screen stays open.
		waitFor(() -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("{\"uid\":1004,\"type\":2,\"target_id\":2,\"data\":\"{\\\"reason\\\":\\\"与本频道主题不相关\\\"}\"}",
				lastReport());

		TopicDetailActivity mine = openDetail(main, 1); // topic 3, by 1004
		ListView mineList = ((PullToRefreshListView) mine.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor(() -> texts(row(mineList, 1)).contains("老王"));
		row(mineList, 1).findViewById(R.id.img_del_btn).performClick();
		confirm();
		// Deleting from the detail closes the detail screen.
		waitFor(() -> mine.isFinishing());
		synchronized (server) {
			assertFalse(server.topics.containsKey(3));
		}
	}

	@Test
	public void loggedOutSendAndPublishAskToLogIn() throws Exception {
		MainActivity main = startApp();
		View publish = ((View) topicList(main).getParent()).findViewById(R.id.btn_publish);
		publish.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还未登录哦，请先登录", shadowOf(ask).getMessage().toString());
		// No screen is started until the user answers the login prompt.
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		TopicDetailActivity detail = openDetail(main, 1);
		((EditText) detail.findViewById(R.id.et_input)).setText("你好");
		detail.findViewById(R.id.tv_send).performClick();
		// Sending a comment while logged out raises a new prompt, whose confirmation leads to
		// account creation.
		assertNotSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		confirm();
		startedActivity(detail, CreateAccountActivity.class);
	}

	@Test
	public void postWithCategoryAndPictures() throws Exception {
		storeLogin(1001);
		// Seven photos, one more than the post screen accepts in one pick.
		photos(7);
		MainActivity main = startApp();
		PullToRefreshListView ptr = topicList(main);
		((View) ptr.getParent()).findViewById(R.id.btn_publish).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TopicPostActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<TopicPostActivity> controller = Robolectric.buildActivity(TopicPostActivity.class, intent).setup();
		TopicPostActivity post = controller.get();
		View publish = post.findViewById(R.id.btnTopRightBtn);
		int toasts = ShadowToast.shownToastCount();
		assertFalse(startsRequest(publish));
		// With no text, publishing neither starts a request nor toasts.
		assertEquals(toasts, ShadowToast.shownToastCount());
		((EditText) post.findViewById(R.id.edt_input)).setText("晚饭");
		publish.performClick();
		assertEquals("请选择话题类别", ShadowToast.getTextOfLatestToast());

		post.findViewById(R.id.layout_topic_cate).performClick();
		PicUpTopicCateActivity cates = startedActivity(post, PicUpTopicCateActivity.class);
		ListView cateList = (ListView) cates.findViewById(R.id.listView);
		// The four category rows come from the server.
		waitFor(() -> cateList.getCount() == 4);
		click(cateList, find(cateList, "美食"));
		// The picker's result code and intent are handed to the post screen as onActivityResult
		// would deliver them.
		shadowOf(post).receiveResult(cates.getIntent(), shadowOf(cates).getResultCode(), shadowOf(cates).getResultIntent());
		assertEquals("美食", ((TextView) post.findViewById(R.id.tv_topic_cate)).getText().toString());

		ViewGroup previews = (ViewGroup) post.findViewById(R.id.layout_img_preview);
		View add = previews.getChildAt(0);
		// Ticking seven pictures with a limit of 6 refuses the seventh; the previews then hold six
		// pictures plus the add button, which hides at the limit.
		List<String> picked = pickPhotos(controller, add, 0, 1, 2, 3, 4, 5, 6);
		assertEquals("最多只能选择6张", ShadowToast.getTextOfLatestToast());
		assertEquals(7, previews.getChildCount());
		assertEquals(View.GONE, add.getVisibility());
		previews.getChildAt(0).findViewById(R.id.iv_del).performClick();
		assertEquals(View.VISIBLE, add.getVisibility());
		// The second pick has one free slot, so position 6 is taken and position 0 is refused;
		// picked now holds indexes 0–6 from the first pick and 7–8 from the second.
		picked.addAll(pickPhotos(controller, add, 6, 0));
		assertEquals("最多只能选择1张", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, add.getVisibility());

		publish.performClick();
		waitFor(() -> post.isFinishing());
		JSONObject topic;
		synchronized (server) {
			topic = server.topics.values().iterator().next();
		}
		// 美食 is the category with id 2, and the topic belongs to the logged-in user.
		assertEquals("晚饭 2 1001", topic.getString("content") + " " + topic.getInt("cate_id") + " " + topic.getInt("uid"));
		JSONArray imgs = new JSONObject(topic.getString("media")).getJSONArray("imgs");
		assertEquals(6, imgs.length());
		// Trace: the kept pictures are first-pick indexes 1 to 5 followed by index 7, the second
		// pick's accepted photo, so i = 5 maps to 7.
		for (int i = 0; i < 6; i++) // the first pick's first picture was deleted, the seventh refused
			assertArrayEquals(Files.readAllBytes(new File(picked.get(i == 5 ? 7 : i + 1)).toPath()),
					Files.readAllBytes(new File(server.dir, imgs.getString(i)).toPath()));

		pull(ptr, false);
		// After the reload the new topic is first of the four, with all six pictures shown.
		waitFor(() -> items(ptr.getRefreshableView()) == 4);
		View row = row(ptr.getRefreshableView(), 1);
		assertTrue(texts(row).contains("晚饭"));
		assertEquals(6, shownPics(row));
	}

	@Test
	public void refusedCallsShowTheServerMessage() throws Exception {
		storeLogin(1004);
		addTopic(4, 999, "无主", 0); // the server fails the first list on a topic of no user
		MainActivity main = startApp();
		PullToRefreshListView ptr = topicList(main);
		// String.valueOf turns a missing toast into "null", so the check never throws before the
		// first toast.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("服务器错误"));
		synchronized (server) {
			server.topics.remove(4);
		}
		pull(ptr, true); // more, with no list yet
		// Once the failing topic is removed, pulling up still loads the three remaining topics.
		waitFor(() -> items(ptr.getRefreshableView()) == 3);
		server.setMaintenance(true);
		pull(ptr, false);
		waitFor(() -> "服务器维护中".equals(ShadowToast.getTextOfLatestToast()));
		// The failed reload stops the refresh spinner and leaves the three loaded rows in place.
		assertFalse(ptr.isRefreshing());
		assertEquals(3, items(ptr.getRefreshableView()));

		int toasts = ShadowToast.shownToastCount();
		TopicDetailActivity detail = openDetail(main, 1); // its topic fails to load, a comment then goes through
		// The detail's failed load shows some toast; only the count is compared.
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		server.setMaintenance(false);
		((EditText) detail.findViewById(R.id.et_input)).setText("你好");
		detail.findViewById(R.id.tv_send).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server) {
			server.topics.remove(3);
		}
		// Row 1 still shows topic 3, which the server no longer has.
		openDetail(main, 1);
		waitFor(() -> "话题不存在或已删除".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void topicCateAdapterBindsACategory() throws Exception {
		startApp();
		// startApp must run first, so that the boot has stored the API URL.
		String api = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).getApiUrl();
		JSONObject reply = new JSONObject(new String(new URL(api + "topic_cate").openStream().readAllBytes(), "UTF-8"));
		// The second category the server lists is 美食, whose picture lies at cate/2.png.
		TopicCate cate = TopicCate.parse(reply.getJSONObject("data").getJSONArray("results").getJSONObject(1));
		TopicCateAdapter adapter = new TopicCateAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(cate));
		View view = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
		// The expected list is the category name followed by the topic and member labels, each
		// with its count.
		assertEquals(Arrays.asList("美食", "话题 ", "1", "  成员 ", "0"), texts(view));
		String url = SharedPreferencesUtil.getInstance(RuntimeEnvironment.getApplication()).getImageUrl() + "cate/2.png";
		ImageView pic = (ImageView) view.findViewById(R.id.img_pic);
		// Passes once the image loader has cached a bitmap for the category URL and the row's
		// ImageView shows that same bitmap.
		waitFor(() -> MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache())
				.contains(((BitmapDrawable) pic.getDrawable()).getBitmap()));
	}

	// ---------------------------------------------------------------- helpers

	private void addTopic(int id, int uid, String content, int pics) throws Exception {
		JSONArray imgs = new JSONArray();
		for (int i = 0; i < pics; i++)
			imgs.put("topic/" + id + "_" + i + ".png");
		synchronized (server) {
			// The time grows with the id, so a higher id is newer; a topic without pictures stores
			// media as an empty string.
			server.topics.put(id, new JSONObject().put("id", id).put("uid", uid).put("cate_id", 1).put("content", content)
					.put("time", 1760400000 + id).put("media", pics == 0 ? "" : new JSONObject().put("imgs", imgs).toString()));
		}
	}

	private void addComment(int id, int topicId, int uid, String content) throws Exception {
		synchronized (server) {
			// Inserting at index 0 keeps the list newest first; re_id 0 marks a comment that
			// replies to no one.
			server.comments.add(0, new JSONObject().put("id", id).put("uid", uid).put("topic_id", topicId)
					.put("content", content).put("time", 1760500000 + id).put("re_id", 0));
		}
	}

	private Set<Integer> praisers(int topicId) {
		synchronized (server) {
			// A new empty set stands for a topic that has no praise yet.
			return server.praises.getOrDefault(topicId, new java.util.HashSet<Integer>());
		}
	}

	private String lastReport() throws Exception {
		synchronized (server) {
			JSONObject r = server.reports.get(server.reports.size() - 1);
			// Removes the varying timestamp from the server's own record so the exact string
			// compare works.
			r.remove("time");
			return r.toString();
		}
	}

	private JSONObject lastComment() {
		synchronized (server) {
			// The tests take index 0 as the newest comment.
			return server.comments.get(0);
		}
	}

	/** Opens the topics tab ("话题") of the main screen and returns its list. */
	private static PullToRefreshListView topicList(MainActivity main) throws Exception {
		// Taps the tab label, then looks for the topics fragment among the children of the "speed"
		// fragment.
		find(main.getWindow().getDecorView(), "话题").performClick();
		Fragment speed = main.getSupportFragmentManager().findFragmentByTag("speed");
		for (Fragment f : speed.getChildFragmentManager().getFragments())
			if (f instanceof SpeedFragmentTopic)
				return (PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list);
		throw new AssertionError("no topics tab");
	}

	/** Taps the topic row at the position of the topics tab and returns the detail it opens. */
	private static TopicDetailActivity openDetail(MainActivity main, int position) throws Exception {
		ListView list = topicList(main).getRefreshableView();
		// Waits for the first page; position counts from the header.
		waitFor(() -> items(list) > 0);
		click(list, row(list, position));
		return startedActivity(main, TopicDetailActivity.class);
	}

	/** Taps the add button, ticks the photos at the positions on the wall and comes back with them. */
	private static List<String> pickPhotos(ActivityController<TopicPostActivity> post, View add, int... positions) {
		// The add button opens the photo wall, where each tap ticks one photo.
		add.performClick();
		PhotoWallActivity wall = startedActivity(post.get(), PhotoWallActivity.class);
		AbsListView grid = (AbsListView) wall.findViewById(R.id.grid_photo);
		List<String> paths = new ArrayList<String>();
		for (int p : positions) {
			click(grid, row(grid, p));
			// Every tapped path is recorded, refused ones included, so callers index picks by tap
			// order.
			paths.add((String) grid.getItemAtPosition(p));
		}
		wall.findViewById(R.id.btnTopRightBtn).performClick();
		assertTrue(wall.isFinishing());
		// The wall finishes by starting the post screen again; newIntent delivers that intent to
		// the existing post instance so it keeps its state.
		post.newIntent(shadowOf(wall).getNextStartedActivity());
		return paths;
	}

	/** Saves real pictures in the device's media store: a row each, the JPEG written to the file it names. */
	private static void photos(int n) throws Exception {
		// The fake media provider gives each inserted row a DATA path, and the JPEG is then
		// written to that path.
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (int i = 0; i < n; i++) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + i + ".jpg");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			File file;
			try (Cursor c = resolver.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
				c.moveToFirst();
				file = new File(c.getString(0));
			}
			file.getParentFile().mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			// Each photo gets its own colour, for example 0xff304050 for i = 1, so every JPEG
			// differs and the byte comparisons can tell them apart.
			bitmap.eraseColor(0xff203040 + i * 0x101010);
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
	}

	private static void confirm() {
		// Confirms the newest alert and runs what the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The adapter's own items of a list (without its header and footer rows). */
	private static int items(ListView list) {
		// Before setAdapter there is no adapter and the count is 0; otherwise the cast unwraps the
		// header and footer wrapper to count topics or comments only.
		return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** True if tapping the view started a request (the screens show their progress at once). */
	private static boolean startsRequest(View view) {
		// Compared by identity: a tap that opens a progress dialog changes the latest dialog.
		Dialog shown = ShadowDialog.getLatestDialog();
		view.performClick();
		return ShadowDialog.getLatestDialog() != shown;
	}

	private static void assertLiked(View topic, boolean liked, String count) {
		ImageView like = (ImageView) topic.findViewById(R.id.img_like_btn);
		// Tells the two drawables apart by the resource the ImageView's drawable was created from.
		assertEquals(liked ? R.drawable.icon_love_selected : R.drawable.icon_love, shadowOf(like.getDrawable()).getCreatedFromResId());
		assertEquals(count, ((TextView) topic.findViewById(R.id.tv_loves)).getText().toString());
	}

	/** The first view below root whose text is the given one. */
	private static View find(View root, String text) {
		// Searches depth first, parents before children, matches the whole text exactly and
		// returns null if nothing matches.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	/** Scrolls the list to the position and returns the row shown there. */
	private static View row(AbsListView list, int position) {
		// Idles first so pending data and layout settle, scrolls only when the position is off
		// screen, and idles again for the new layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())
			list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Child indexes are relative to the first visible position: with position 5 and first
		// visible 3, child 2 is returned.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps a row of the list. */
	private static void click(AbsListView list, View row) {
		// Climbs from any view inside a row to the list's direct child, since only those map to
		// positions.
		while (row.getParent() != list)
			row = (View) row.getParent();
		int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static int shownPics(View row) {
		int n = 0;
		for (int id : new int[] { R.id.layout_pic_wrap_1, R.id.layout_pic_wrap_2, R.id.layout_pic_wrap_3,
				R.id.layout_pic_wrap_4, R.id.layout_pic_wrap_5, R.id.layout_pic_wrap_6 })
			n += row.findViewById(id).isShown() ? 1 : 0;
		return n;
	}

	/** Drags the list down from its top (reload) or up from its end (more), as a finger would. */
	private static void pull(PullToRefreshListView ptr, boolean up) {
		ListView list = ptr.getRefreshableView();
		// Scrolls to the matching edge first so the drag can pull the list; for more it goes near
		// the end, before the footer.
		row(list, up ? list.getCount() - 2 : 0);
		// The drag spans 10% to 90% of the height, reversed for more: with a height of 800, a
		// reload drags from 80 to 720.
		float x = ptr.getWidth() / 2f, from = ptr.getHeight() * (up ? 0.9f : 0.1f), to = ptr.getHeight() - from;
		long t = SystemClock.uptimeMillis();
		// One down event, ten moves 10 ms apart and an up event at +110 ms, all timed from the
		// current uptime.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 10; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, to, 0));
	}
}
