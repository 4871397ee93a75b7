/*
 * Runs a one-to-one chat screen: it pages the conversation with one recipient out of a local
 * database, ten rows at a time, into a pull-to-refresh list, and sends typed text through IMCore
 * after first storing it locally. Incoming messages and send failures arrive as broadcasts, which
 * either append a row or mark a stored row failed, while upload progress arrives through a Handler
 * published in a static field. The static fields tell other code which conversation is open and
 * whether it is in the foreground. An optional goodnight item passed in the intent goes out with
 * the next text, and its presence triggers a lookup of the recipient's app version that decides
 * which message type is sent.
 */
package com.miveto.momo.ui.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.MfApplication;
import com.miveto.momo.R;
import com.miveto.momo.im.IMCore;
import com.miveto.momo.im.IMMessage;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.AudioPlayWorker;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.RedirectUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.miveto.momo.util.SoftKeyboardStateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatBaseActivity extends BaseActivity {
	/**
	 * Set to the current recipient in onCreate and not reset in onDestroy, so it keeps the id of
	 * the last conversation opened.
	 */
	public static int recvUid;
	/**
	 * True only between onResume and onPause of a chat screen.
	 */
	public static boolean isActive = false;
	/**
	 * Holds this instance's mHandler from onCreate on; onDestroy clears it only if it still points
	 * here, so a newer chat screen that replaced it stays hooked up.
	 */
	public static Handler handler = null;

	/**
	 * Page size for every database query made by getChatRows.
	 */
	protected static final int COUNT = 10;
	/**
	 * Measured in seconds, because every time compared against it comes from Date.getTime() /
	 * 1000, so 180 means three minutes.
	 */
	protected static final long TIME_OFFSET = 180;// 每条消息的相隔时间间隔，超出此间隔显示时间

	protected List<Integer> rids;

	protected static final String KEY_RECV_ID = "key_recv_id";
	protected static final String KEY_NAME = "key_name";
	protected static final String KEY_AVATAR = "key_avatar";
	public static final String RID = "rid";
	public static final String SIMPLE_CHANNEL_SHOW = "simple_channel_show";

	/**
	 * The what code mHandler reacts to; msg.obj must then be a Bundle mapping progress bar tags to
	 * bytes sent.
	 */
	public static final int IMAGEUPLOAD = 3;
	public static final String SIMPLE_GOODNIGHT = "simple_goodnight";
	public static final String STATE = "state";

	private MyReceiver receiver;

	protected LinearLayout layout_page;
	protected TextView tvTopTitle;
	protected PullToRefreshListView mPullRefreshListView;
	protected ListView chatList;
	protected EditText chatEditText;
	protected TextView tv_send;
	protected RelativeLayout layout_media_preview;
	protected ImageView img_media_preview;
	protected TextView tv_media_summary;
	protected TextView tv_media_cancel_btn;

	protected ChatListAdapter chatListAdapter;
	protected ArrayList<ChatRow> chatRows;

	protected MfApplication mApplication;
	protected IMCore imCore;
	protected SharedPreferencesUtil sharedPreferencesUtil;
	protected ChatDatabase chatDatabase;

	protected int uid;
	protected int recvId;
	protected String avatar;
	protected String name;
	protected String imageUrl;

	/**
	 * Paging cursor passed to chatDatabase.select and lowered to the smallest log id of each page;
	 * MAX_VALUE means no page has been read yet.
	 */
	protected Integer mid = Integer.MAX_VALUE; // 累计刷新mid的大小
	/**
	 * In seconds; shared by getChatRows, which seeds it on the first load, and sendChat, which
	 * advances it.
	 */
	protected long lastShowTime = 0l; // 上次显示时间

	protected SimpleGoodnight simpleGoodnight;

	protected AudioPlayWorker playWorker;

	protected boolean isSmileFirstClick = true;

	/**
	 * Read by mHandler, which looks up each bar's tag in fileLengthMap to find the total length
	 * its progress is measured against.
	 */
	protected List<ProgressBar> progressBars;
	protected Map<String, Long> fileLengthMap;

	protected ChatUserlogDatabase chatUserlogDatabase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_activity);

		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil
				.getInstance(mApplication);
		imCore = IMCore.getInstance();
		imageUrl = sharedPreferencesUtil.getImageUrl();
		// On this path the receiver, playWorker and database stay null, which is why onPause and
		// onDestroy null-check them.
		if (!mApplication.isLogin()) {
			Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Falls back to 0 when the extra is missing.
			recvId = getIntent().getIntExtra(KEY_RECV_ID, 0);
			name = getIntent().getStringExtra(KEY_NAME);
			avatar = getIntent().getStringExtra(KEY_AVATAR);

			simpleGoodnight = (SimpleGoodnight) getIntent()
					.getSerializableExtra(SIMPLE_GOODNIGHT);
			// The version request is asynchronous, so a send made before it answers still sees
			// targetUserVersionCode as 0 and goes out as plain text.
			if (simpleGoodnight != null) {
				getTargetUserVersion();// 判断接收者，版本号是否大于29 >29可以使用晚安的新投稿类型
			}

			recvUid = recvId;
			handler = mHandler;
			// Integer.parseInt throws NumberFormatException if the stored uid is not numeric.
			uid = Integer.parseInt(mApplication.uid);
			chatDatabase = new ChatDatabase(this, uid);
			chatUserlogDatabase = new ChatUserlogDatabase(this, uid);
			// The first page is loaded before the views exist; the adapter later wraps this same
			// list, so rows inserted into it by GetDataTask appear on screen.
			chatRows = getChatRows();
			playWorker = new AudioPlayWorker(context,
					sharedPreferencesUtil.getChatVoiceUrl());
			initComponent();
			bindEvent();

			receiver = new MyReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ChatIMUtil.IM_BROADCAST_ACTION_NEW_MESSAGE);
			filter.addAction(ChatIMUtil.IM_BROADCAST_ACTION_MESSAGE_FAILED);
			// Passing the permission means only broadcasters holding it are delivered to this
			// receiver.
			registerReceiver(receiver, filter, ChatIMUtil.IM_BROADCAST_PERMISSION, null);

			allRead();
			initChatList();
		}
	}

	/**
	 * Builds the intent that onCreate reads back; it carries no goodnight item, so chats opened
	 * this way start with the preview hidden.
	 */
	public static Intent createIntent(Context context, int recvUid,
			String nickname, String avatar) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra(KEY_RECV_ID, recvUid);
		intent.putExtra(KEY_NAME, nickname);
		intent.putExtra(KEY_AVATAR, avatar);
		return intent;
	}

	@Override
	protected void onResume() {
		isActive = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isActive = false;
		if (playWorker != null) {
			playWorker.stop();
		}

		// Clearing focus fires the focus listener, which resets the typing state and the list's
		// transcript mode.
		if (chatEditText != null && chatEditText.hasFocus())
			chatEditText.clearFocus();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (handler == mHandler)
			handler = null;
		if (playWorker != null) {
			playWorker.destroy();
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	protected void initComponent() {
		layout_page = (LinearLayout) findViewById(R.id.layout_page);

		tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTopTitle.setText(name);

		Button btnTopRightBtn = (Button) findViewById(R.id.btnTopRightBtn);
		btnTopRightBtn.setText("资料");
		btnTopRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RedirectUtil.showProfile(context, recvId + "");
			}
		});

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_chat_list);
		// The (true, false) proxy changes only the top loading header, the one used to pull in
		// older messages.
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(
				"查看历史消息");
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("...");
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel("查看历史消息");
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Each pull loads the next older page below the current mid cursor.
						new GetDataTask().execute();
					}
				});
		chatList = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(chatList);

		chatEditText = (EditText) findViewById(R.id.etInput);

		tv_send = (TextView) findViewById(R.id.tvSend);
		layout_media_preview = (RelativeLayout) findViewById(R.id.layout_media_preview);
		img_media_preview = (ImageView) findViewById(R.id.img_media_preview);
		tv_media_summary = (TextView) findViewById(R.id.tv_media_summary);
		tv_media_cancel_btn = (TextView) findViewById(R.id.tv_media_cancel_btn);
		// A goodnight item shows its text in the preview bar without an image.
		if (simpleGoodnight != null) {
			String content = simpleGoodnight.content;
			tv_media_summary.setText(content);
			img_media_preview.setVisibility(View.GONE);
			layout_media_preview.setVisibility(View.VISIBLE);
		}
	}

	protected void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		chatEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Reports whether the user is currently typing in the chat box.
				mApplication.setDoingState(hasFocus);
				if (hasFocus) {
					// While typing, the list stays pinned to the newest row; losing focus lets the
					// user scroll freely again.
					chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				} else {
					chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
				}
			}
		});
		chatEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				// Back while the box has focus only drops focus and consumes the key, so the
				// screen stays open.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& chatEditText.hasFocus()) {
					chatEditText.clearFocus();
					result = true;
				}
				return result;
			}
		});
		SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(
				findViewById(R.id.layout_page));
		softKeyboardStateHelper
				.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
					@Override
					public void onSoftKeyboardOpened(int keyboardHeightInPx) {

					}

					@Override
					public void onSoftKeyboardClosed() {
						// Closing the keyboard drops focus, which returns the list to normal
						// transcript mode.
						chatEditText.clearFocus();
					}
				});

		chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent,
					View view, final int position, long id) {
				new AlertDialog.Builder(ChatBaseActivity.this)
						.setMessage(R.string.delete_history_confirm)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {

										// The row is deleted from the database by its log id
										// first, then removed from the adapter so the list matches
										// storage.
										ChatRow chatRow = (ChatRow) parent
												.getItemAtPosition(position);
										chatDatabase.deleteWithLogId(chatRow
												.getLogId());
										chatListAdapter.deleteItem(chatRow);
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();
				return false;
			}
		});
		// Tapping the preview discards the goodnight item, so the next send is plain text.
		layout_media_preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layout_media_preview.setVisibility(View.GONE);
				simpleGoodnight = null;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// A press outside a focused EditText stops auto-scrolling, so the user can scroll the
			// history without it jumping back to the bottom.
			if (isOutWarpChatEditText(v, event)) {
				chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			}
			result = super.dispatchTouchEvent(event);
		} else {
			// Non-down events go to the window first and then to onTouchEvent, the same order the
			// platform's default dispatch uses.
			result = getWindow().superDispatchTouchEvent(event) || onTouchEvent(event);
		}
		return result;
	}

	/**
	 * Returns true only when v is an EditText and the touch lies outside its window bounds; for
	 * example, a box at left 0 and 600 px wide with a touch at x 700 gives true. Null or
	 * non-EditText views give false, and a touch exactly on an edge counts as outside.
	 */
	protected boolean isOutWarpChatEditText(View v, MotionEvent event) {
		boolean result = false;
		if (v != null && (v instanceof EditText)) {
			int[] location = new int[2];
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom) {
			} else {
				result = true;
			}
		}
		return result;
	}

	protected void toSend() {
		// Trimming makes whitespace-only input count as empty, so it is dropped without any
		// message.
		String text = chatEditText.getText().toString().trim();
		if ("".equals(text) || AppUtil.checkDevil(context)) {
			// 内容为空或被拦截时不发送
		} else if (sharedPreferencesUtil.getMuteState() == 1) {

			Toast.makeText(context,
					"抱歉，你目前还被关在小黑屋，暂时不能发言，如有疑义，请前往“设置->意见反馈”解释",
					Toast.LENGTH_LONG).show();
		} else {

			ChatContent chatContent = new ChatContent();
			// An attached goodnight item makes the message a text-with-show type carrying that
			// item.
			if (simpleGoodnight != null) {
				chatContent.setSimpleGoodnight(simpleGoodnight);
				chatContent.setType(ChatContent.TYPE_TEXT_WITH_SHOW);
			} else {
				chatContent.setType(ChatContent.TYPE_TEXT);
			}
			chatContent.setText(text);
			sendChat(chatContent);
		}
	}

	protected void sendChat(ChatContent chatContent) {
		// Input and goodnight state are cleared first, so one goodnight item rides on exactly one
		// message.
		chatEditText.setText("");

		layout_media_preview.setVisibility(View.GONE);
		if (simpleGoodnight != null) {
			simpleGoodnight = null;
		}
		isSmileFirstClick = true;

		long sendTime = new Date().getTime() / 1000;
		boolean isShowTime = false;

		// Example: with lastShowTime 1000, a send at 1150 differs by 150 and shows no time, while
		// a send at 1200 differs by 200, shows the time and moves lastShowTime to 1200.
		if (sendTime - lastShowTime > TIME_OFFSET) {
			isShowTime = true;
			lastShowTime = sendTime;
		}

		ChatRow row = new ChatRow();
		row.setIsShowTime(isShowTime);
		row.setTime(sendTime);
		row.setRecvId(recvId);
		row.setState(IMMessage.MESSAGE_STATE_SEND);
		row.setContent(chatContent.createContentString());
		row.setSendId(uid);
		// The new row id becomes the message's local id; it is handed to sendMessage so a later
		// failure broadcast can find this row through updateItem.
		int rid = chatDatabase.insert(row, "", "");
		chatContent.setDbId(rid);
		row.setLogId(rid);

		// 处理低版本不支持消息Type=7
		if (chatContent.getType() == ChatContent.TYPE_TEXT_WITH_SHOW
				&& targetUserVersionCode < 30) {
			chatContent.setType(ChatContent.TYPE_TEXT);
		}

		// The content string is rebuilt here, so the downgrade for old clients changes only what
		// is sent; the stored row keeps the content built before the version check.
		imCore.sendMessage(chatContent.createContentString(),
				ChatIMUtil.uidToIMUid(recvId), rid, IMMessage.MESSAGE_TYPE_CHAT);

		chatListAdapter.addItem(row);
		chatList.setSelection(chatList.getBottom());

	}

	protected void allRead() {
		// Marks the recipient's messages read in both databases and clears the global unread
		// counter; it also runs on every incoming message while this screen is open.
		chatDatabase.updateAllStateToRead(recvId);
		chatUserlogDatabase.readWithUserId(recvId);
		sharedPreferencesUtil.clearChatUnreadMsg();
	}

	/**
	 * getChatRows runs off the UI thread and moves mid and lastShowTime there; only the list and
	 * adapter are touched on the UI thread, in onPostExecute.
	 */
	protected class GetDataTask extends AsyncTask<Void, Void, ArrayList<ChatRow>> {
		@Override
		protected ArrayList<ChatRow> doInBackground(Void... params) {
			return getChatRows();
		}

		@Override
		protected void onPostExecute(ArrayList<ChatRow> result) {
			mPullRefreshListView.onRefreshComplete();
			// Disabling transcript mode keeps the prepended rows from dragging the view to the
			// bottom.
			chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			chatRows.addAll(0, result);
			chatListAdapter.notifyDataSetChanged();
			// An empty page means no older history, so pulling is turned off for good on this
			// screen.
			if (result.isEmpty())
				mPullRefreshListView.setPullToRefreshEnabled(false);
			// Selecting the count of new rows keeps the old first row at the top; with 10 rows
			// prepended, position 10 is the row that was on top before.
			chatList.setSelection(result.size());
			super.onPostExecute(result);
		}
	}

	protected void initChatList() {
		chatListAdapter = new ChatListAdapter(context, chatRows, uid, recvId,
				avatar,  playWorker);
		chatList.setAdapter(chatListAdapter);
		// Scrolls to the newest row; with no rows this passes -1.
		chatList.setSelection(chatListAdapter.getCount() - 1);
	}

	/**
	 * Marks a row to show its time when it is more than TIME_OFFSET after the last marked row in
	 * the page; for times 1000, 1100 and 1300, rows one and three are marked. The local marker
	 * starts at 0, so the first row is always marked. On the first non-empty load the page's last
	 * row is also marked and its time seeds lastShowTime for sendChat.
	 */
	protected ArrayList<ChatRow> getChatRows() {
		List<ChatRow> list = chatDatabase.select(recvId, mid, COUNT);
		long currentlastShowTime = 0l;
		for (int i = 0; i < list.size(); i++) {
			if (mid > list.get(i).getLogId()) {
				mid = list.get(i).getLogId();
			}
			long rowTime = list.get(i).getTime();
			if (rowTime - currentlastShowTime > TIME_OFFSET) {
				list.get(i).setIsShowTime(true);
				currentlastShowTime = rowTime;
			}
			if (lastShowTime == 0l) {
				list.get(list.size() - 1).setIsShowTime(true);
				lastShowTime = list.get(list.size() - 1).getTime();
			}
		}
		return (ArrayList<ChatRow>) list;
	}

	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IMAGEUPLOAD:
				Bundle mbundle = (Bundle) msg.obj;
				for (ProgressBar pb : progressBars) {
					if (mbundle.containsKey(pb.getTag().toString())) {
						long num = mbundle.getLong(pb.getTag().toString());
						// Progress is bytes sent over total length times 100; 512 of 2048 gives
						// 25, and 100 or more is clamped and hides the bar.
						int pro = (int) (((float) num)
								/ fileLengthMap.get(pb.getTag()) * 100);
						if (pro >= 100) {
							pro = 100;
							pb.setVisibility(View.GONE);
						}
						pb.setProgress(pro);
					}
				}
				break;
			}
			super.handleMessage(msg);
		};
	};

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context mCtx, Intent intent) {
			String action = intent.getAction();
			LogUtil.d(TAG, "onReceive: " + action);
			if (ChatIMUtil.IM_BROADCAST_ACTION_NEW_MESSAGE.equals(action)) {
				int type = intent.getIntExtra(ChatIMUtil.KEY_MSG_TYPE, -1);
				// Only chat messages are shown; any other type, or a missing type (-1), is
				// ignored.
				if (type != IMMessage.MESSAGE_TYPE_CHAT) {
					return;
				}
				ChatRow chatRow = (ChatRow) intent
						.getSerializableExtra(ChatIMUtil.KEY_MSG_DATA);
				// Only rows sent by the open recipient are appended, and each marks the
				// conversation read at once.
				if (chatRow != null && chatRow.getSendId() == recvId) {
					chatListAdapter.addItem(chatRow);
					chatList.setSelection(chatList.getBottom());
					allRead();
				}
			}
			if (ChatIMUtil.IM_BROADCAST_ACTION_MESSAGE_FAILED.equals(action)) {
				int id = intent.getIntExtra(ChatIMUtil.KEY_ID, 0);
				// 0 is the default when no id is sent, so this guard skips broadcasts without a
				// row id.
				if (id > 0 && chatListAdapter != null) {
					chatListAdapter.updateItem(id, IMMessage.MESSAGE_STATE_FAIL);
				}
			}
		}
	}

	/**
	 * Stays 0 until the version request succeeds; sendChat sends the text-with-show type only when
	 * this is 30 or more.
	 */
	protected int targetUserVersionCode = 0;// 收信人当前版本code

	private void getTargetUserVersion() {
		SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil
				.getInstance(context);
		String baseUrl = sharedPreferencesUtil.getApiUrl();
		// A GET on the API base URL, with the recipient's id added to the standard query
		// parameters.
		String url = baseUrl + "user_version_code";
		MyRequestParams mParams = new MyRequestParams();
		mParams.addBaseQueryStringParameter(context);
		mParams.addQueryStringParameter("user_id", recvId + "");
		HttpUtils mHttpUtils = new HttpUtils();
		mHttpUtils.send(HttpRequest.HttpMethod.GET, url, mParams,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String responseStr = responseInfo.result;
						LogUtil.d("report", "获取版本号请求返回：" + responseStr);
						try {
							JSONObject responseObject = new JSONObject(
									responseStr);
							int status = responseObject.getInt("status");
							// Only status 1 updates the version; any other status or a JSON error
							// leaves it at its current value, so goodnight messages keep going out
							// as plain text.
							if (status == 1) {
								JSONObject data = responseObject
										.getJSONObject("data");
								targetUserVersionCode = data
										.getInt("version_code");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// A failed request also leaves the version unchanged.
					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}
}
