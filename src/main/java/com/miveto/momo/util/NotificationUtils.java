/*
 * Posts status bar notifications under fixed ids, so each kind replaces its own earlier
 * notification. The offline kinds keep a running count in SharedPreferencesUtil and show it in
 * front of the text. Tapping any of them opens NotificationControllerActivity with the target_page
 * extra.
 */
package com.miveto.momo.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.miveto.momo.MfApplication;
import com.miveto.momo.R;
import com.miveto.momo.ui.activity.NotificationControllerActivity;
import com.miveto.momo.ui.chat.ChatUserlogRow;

/**
 * 状态栏通知，点击打开NotificationControllerActivity(extra target_page: 主页的tab)
 */
public class NotificationUtils {
	/**
	 * Each id is also the PendingIntent request code, so each kind keeps separate extras.
	 */
	public static final int ID_CHAT = 9526;
	public static final int ID_OFFLINE_NOTICE = 9527;
	private static final int ID_NOTICE = 9528;
	public static final int ID_OFFLINE_CHAT = 9529;

	public static void cancelNotification(int id) {
		// Uses the application context, so callers need not pass one.
		getManager(MfApplication.getApplication()).cancel(id);
	}

	public static void showChatNotification(Context context, ChatUserlogRow row, int targetPage) {
		show(context, ID_CHAT, row.getName(), row.getContentText(), 1, targetPage);
	}

	public static void showOfflineChatNotification(Context context, ChatUserlogRow row, int unread,
			int targetPage) {
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(context);
		// The stored count grows by the new unread messages, e.g. 3 stored plus 2 unread shows
		// "[5条]"; clearChatUnreadMsg resets it.
		int count = sp.getChatOfflineMsgCount() + unread;
		sp.setChatOfflineMsgCount(count);
		show(context, ID_OFFLINE_CHAT, row.getName(), row.getContentText(), count, targetPage);
	}

	public static void showNoticeNotification(Context context, String text) {
		show(context, ID_NOTICE, context.getString(R.string.app_name), text, 1, 1); // 1: 消息tab
	}

	public static void showOfflineNoticeNotification(Context context, String text, int targetPage) {
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(context);
		// Each offline notice adds one to its own counter.
		int count = sp.getNoticeOfflineMsgCount() + 1;
		sp.setNoticeOfflineMsgCount(count);
		show(context, ID_OFFLINE_NOTICE, context.getString(R.string.app_name), text, count, targetPage);
	}

	private static void show(Context context, int id, String title, String text, int count, int targetPage) {
		Intent intent = new Intent(context, NotificationControllerActivity.class);
		intent.putExtra("target_page", targetPage);
		// NEW_TASK is needed because the caller may not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT puts the latest target_page into an existing PendingIntent with the
		// same request code.
		PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// A count of 1 shows the text unchanged.
		if (count > 1) {
			text = "[" + count + "条]" + text;
		}
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.avatar)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL)
				.build();
		getManager(context).notify(id, notification);
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
