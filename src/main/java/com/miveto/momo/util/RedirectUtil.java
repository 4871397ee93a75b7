/*
 * Opens the screen named by a template message's page number, using extra as that page's id.
 */
package com.miveto.momo.util;

import android.content.Context;
import android.content.Intent;

import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activity.ProfileActivity;
import com.miveto.momo.ui.topic.TopicDetailActivity;

/**
 * 页面跳转
 */
public class RedirectUtil {
	// 模板消息的页面号，extra 为该页面的 id
	public static final int PAGE_PROFILE = 1;
	public static final int PAGE_TOPIC = 2;

	public static void showProfile(Context context, String uid) {
		context.startActivity(ProfileActivity.createIntent(context, uid));
	}

	/**
	 * 秀即帖子，打开帖子详情
	 */
	public static void gotoShow(Context context, int channelId, int channelType, int showId) {
		Intent intent = new Intent(context, TopicDetailActivity.class);
		// channelId and channelType are not used; only showId reaches the detail screen.
		intent.putExtra(TopicDetailActivity.KEY_TOPIC_ID, showId);
		context.startActivity(intent);
	}

	/**
	 * 模板消息跳转，未知页面打开首页
	 */
	public static void go(Context context, int page, String extra) {
		switch (page) {
		case PAGE_PROFILE:
			showProfile(context, extra);
			break;
		case PAGE_TOPIC:
			// extra must be a decimal number here, or parseInt throws NumberFormatException.
			gotoShow(context, 0, 0, Integer.parseInt(extra));
			break;
		default:
			context.startActivity(new Intent(context, MainActivity.class));
			break;
		}
	}
}
