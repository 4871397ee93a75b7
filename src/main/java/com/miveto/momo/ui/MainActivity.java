/*
 * Hosts three tab fragments (speed, message, mine) in one container and switches between them by
 * hiding and showing. onShowFront wires the tab buttons and picks the first tab. When logged in,
 * it also starts the IM connection, the background and avatar services, and the unread badge,
 * which a broadcast receiver keeps current. onNewIntent reuses selectTab for later intents, and
 * onExit stops the IM core.
 */
package com.miveto.momo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.miveto.momo.MfApplication;
import com.miveto.momo.R;
import com.miveto.momo.im.IMCore;
import com.miveto.momo.service.BackgroundService;
import com.miveto.momo.service.DownloadAvatarService;
import com.miveto.momo.ui.base.BaseMainBootActivity;
import com.miveto.momo.ui.chat.ChatIMMessageListener;
import com.miveto.momo.ui.chat.ChatIMUtil;
import com.miveto.momo.ui.chat.ChatUserlogDatabase;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.miveto.momo.widget.BadgeView;

/**
 * 主界面：极速、消息、我的 三个tab
 */
public class MainActivity extends BaseMainBootActivity {

	/**
	 * The index into TAGS must match the tabs array and the fragment chosen in selectTab, so the
	 * order must stay speed, message, mine.
	 */
	private static final String[] TAGS = { "speed", "message", "mine" };
	private TextView[] tabs;
	private BadgeView badge;
	private ChatUserlogDatabase chatUserlogDatabase;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		autoBoot();
	}

	@Override
	protected void onShowFront() {
		tabs = new TextView[] { (TextView) findViewById(R.id.tab_speed),
				(TextView) findViewById(R.id.tab_message), (TextView) findViewById(R.id.tab_mine) };
		for (int i = 0; i < tabs.length; i++) {
			// Copied to a final local so that each listener captures its own position rather than
			// the loop variable.
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 消息和我的需要登录
					if (index == 0 || AppUtil.checkLogin(MainActivity.this)) {
						selectTab(index);
					}
				}
			});
		}
		// 登录后打开通知所指的tab(target_page)；消息和我的需要登录
		selectTab(MfApplication.getApplication().isLogin() ? getIntent().getIntExtra("target_page", 0) : 0);

		if (MfApplication.getApplication().isLogin()) {
			SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(this);
			// The uid preference must be numeric; parseInt throws on anything else.
			int uid = Integer.parseInt(sp.getUid());
			// 启动IM，im_host 为 "host:port"
			String[] imHost = sp.getIMHost().split(":");
			IMCore.getInstance().setIMMessageListener(new ChatIMMessageListener(getApplicationContext()));
			// The IM identity and password are both derived from the numeric uid through
			// ChatIMUtil.
			IMCore.getInstance().init(imHost[0], Integer.parseInt(imHost[1]), ChatIMUtil.uidToIMUid(uid),
					ChatIMUtil.createIMPasw(uid), getApplicationContext());
			startService(new Intent(this, BackgroundService.class));
			startService(new Intent(this, DownloadAvatarService.class).setAction(DownloadAvatarService.ACTION_ALL));

			// 消息tab未读数
			chatUserlogDatabase = new ChatUserlogDatabase(this, uid);
			// The badge is attached to the message tab, tabs[1].
			badge = new BadgeView(this, tabs[1]);
			badge.setBadgePosition(2);
			badge.setBadgeBackgroundColor(Color.parseColor("#FFFF3600"));
			badge.setTextSize(10);
			updateBadge();
			// Recounts the unread total on every navigation-update broadcast. It exists only when
			// logged in, which is why onDestroy checks it for null.
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateBadge();
				}
			};
			registerReceiver(receiver, new IntentFilter(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_NAVIGATION));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 已登录时回到主界面(singleTask)，打开通知所指的tab(target_page)
		if (tabs != null && MfApplication.getApplication().isLogin()) {
			selectTab(intent.getIntExtra("target_page", 0));
		}
	}

	/**
	 * Hides every non-selected fragment and adds the selected one lazily under its tag on first
	 * use, so fragments keep their state across switches. For example, index 1 the first time adds
	 * a FragmentMessage tagged "message" and hides speed if it exists. An index outside 0..2 hides
	 * everything and adds nothing.
	 */
	private void selectTab(int index) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < TAGS.length; i++) {
			Fragment f = fm.findFragmentByTag(TAGS[i]);
			if (i != index) {
				if (f != null) {
					ft.hide(f);
				}
			} else if (f == null) {
				ft.add(R.id.main_content, i == 0 ? new FragmentSpeed() : i == 1 ? new FragmentMessage() : new FragmentMine(), TAGS[i]);
			} else {
				ft.show(f);
			}
			tabs[i].setSelected(i == index);
		}
		// 欢迎页回调可能在onSaveInstanceState之后
		ft.commitAllowingStateLoss();
	}

	private void updateBadge() {
		// A total of zero or below hides the badge rather than showing "0".
		int unread = chatUserlogDatabase.sumUnread();
		if (unread > 0) {
			badge.setText(String.valueOf(unread));
			badge.show();
		} else {
			badge.hide();
		}
	}

	@Override
	protected void onExit() {
		IMCore.getInstance().stop();
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
