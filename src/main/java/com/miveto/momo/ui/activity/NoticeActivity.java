/*
 * Lists notification rows read from the local chat database for the fixed conversation id 100,
 * twelve at a time, and marks them read after each full reload. Loading runs on AsyncTask.
 * doInBackground reads a page through getChatRows, which lowers the shared mid cursor to the
 * smallest log id it returned. onPostExecute then either replaces the adapter (first load, and
 * pull-down, which first resets mid to Integer.MAX_VALUE) or appends to it (pull-up). The static
 * isActive flag is true only between onResume and onPause.
 */
package com.miveto.momo.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.miveto.momo.R;
import com.miveto.momo.ui.adapter.NoticeAdapter;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.chat.ChatDatabase;
import com.miveto.momo.ui.chat.ChatIMUtil;
import com.miveto.momo.ui.chat.ChatRow;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 通知
 * 
 */
public class NoticeActivity extends BaseActivity {

	private PullToRefreshListView mPullRefreshListView;
	private NoticeAdapter adapter;
	private SharedPreferencesUtil sharedPreferencesUtil;
	private String apiUrl;

	/**
	 * Upper bound passed to the database select; MAX_VALUE starts from the newest rows, and
	 * getChatRows moves it down after every page.
	 */
	private Integer mid = Integer.MAX_VALUE;
	/**
	 * Page size passed to select.
	 */
	private static final int COUNT = 12;
	private ListView listview;

	// 自身uid
	private int uid;
	// 通知uid
	private int NoticeUid;

	private TextView tv_top_title;

	/**
	 * Public and static, so it can be read without an instance of this activity.
	 */
	public static boolean isActive = false;
	
	/*db*/
	private ChatDatabase chatDatabase;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);
		apiUrl = sharedPreferencesUtil.getApiUrl();
		// Integer.parseInt throws NumberFormatException if the stored uid is not a decimal
		// integer, so a uid must already be saved when this screen opens.
		uid = Integer.parseInt(sharedPreferencesUtil.getUid());
		// The database is opened for this user's id.
		chatDatabase = new ChatDatabase(this, uid);
		
		// Conversation id used by every read and by the read marking.
		NoticeUid = 100;

		initComponent();
		bindEvent();
		initNotificationList(false);
	}

	private void initComponent() {
		tv_top_title = (TextView) findViewById(R.id.tvTopTitle);
		tv_top_title.setText("通知");
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// 上拉加载更多
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"查看更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("疯狂加载中...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载");

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Resetting the cursor before the reload makes getChatRows start again
						// from the newest rows.
						mid = Integer.MAX_VALUE;
						initNotificationList(true);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getMoreNotificationList();
					}

				});
		listview = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(listview);
	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	// 将所有消息状态设成已读
	private void allRead() {
		chatDatabase.updateAllStateToRead(NoticeUid);
		// 刷新个人中心未读数
		sendBroadcast(new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_CONVERSATION));
		// 刷新底部未读
		sendBroadcast(new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_NAVIGATION));
	}

	/**
	 * Replaces the list with a fresh page. allRead runs only on this path, so rows that arrive
	 * through pull-up are not marked read by this screen.
	 */
	private void initNotificationList(final boolean isReflesh) {
		new AsyncTask<Void, Void, ArrayList<ChatRow>>() {

			@Override
			protected ArrayList<ChatRow> doInBackground(Void... params) {
				return getChatRows();
			}

			@Override
			protected void onPostExecute(ArrayList<ChatRow> result) {
				adapter = new NoticeAdapter(NoticeActivity.this, result);
				listview.setAdapter(adapter);

				// Only a pull-down has an indicator to stop; the load started from onCreate passes
				// false.
				if (isReflesh) {
					mPullRefreshListView.onRefreshComplete();
				}
				allRead();
			}

		}.execute();

	}

	private void getMoreNotificationList() {
		new AsyncTask<Void, Void, ArrayList<ChatRow>>() {

			@Override
			protected ArrayList<ChatRow> doInBackground(Void... params) {
				return getChatRows();
			}

			@Override
			protected void onPostExecute(ArrayList<ChatRow> result) {
				// Relies on the adapter created by initNotificationList; appending keeps the
				// earlier pages.
				adapter.addAll(result);
				adapter.notifyDataSetChanged();
				mPullRefreshListView.onRefreshComplete();
			}

		}.execute();
	}

	/**
	 * Runs on the AsyncTask worker thread and writes mid, which both load paths share.
	 */
	private ArrayList<ChatRow> getChatRows() {
		List<ChatRow> list = chatDatabase.select(NoticeUid,
				mid, COUNT);
		// Reverses the list in place; the cursor loop below keeps the minimum, so it does not
		// depend on this order.
		Collections.reverse(list);
		// For example, log ids 40, 37 and 35 with mid at MAX_VALUE leave mid at 35 for the next
		// page. An empty list leaves mid unchanged.
		for (int i = 0; i < list.size(); i++) {
			if (mid > list.get(i).getLogId()) {
				mid = list.get(i).getLogId();
			}
		}
		return (ArrayList<ChatRow>) list;
	}

	@Override
	protected void onResume() {
		// The flag is set before super.onResume, so it is already true during the rest of
		// resuming.
		isActive = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isActive = false;
		super.onPause();
	}
}
