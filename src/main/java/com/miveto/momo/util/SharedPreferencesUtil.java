/*
 * Reads and writes the app's "momo" preferences file through named getters and setters. Every
 * setter commits at once, so a value read right after is the new one, and getters fall back to ""
 * for strings and 0 for numbers when a key was never written.
 */
package com.miveto.momo.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储：服务器配置、登录信息、各种状态
 */
public class SharedPreferencesUtil {
	private static SharedPreferencesUtil instance;
	private Context app;
	private SharedPreferences sp;

	private SharedPreferencesUtil(Context app) {
		// Only the application context is kept, so the singleton holds no activity.
		this.app = app;
		sp = app.getSharedPreferences("momo", Context.MODE_PRIVATE);
	}

	// 每个 Application 一个实例
	public static synchronized SharedPreferencesUtil getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A different application context replaces the instance; synchronized stops two threads
		// from building it at the same time.
		if (instance == null || instance.app != app) {
			instance = new SharedPreferencesUtil(app);
		}
		return instance;
	}

	private void putString(String key, String value) {
		// commit writes synchronously on the calling thread.
		sp.edit().putString(key, value).commit();
	}

	private void putInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	// 服务器配置
	public void setApiUrl(String s) { putString("api_url", s); }
	/**
	 * "" when unset, so a URL built by appending a path is just that path, e.g. OnlineConfigUtil
	 * would request "online_config".
	 */
	public String getApiUrl() { return sp.getString("api_url", ""); }
	public void setImageUrl(String s) { putString("image_url", s); }
	public String getImageUrl() { return sp.getString("image_url", ""); }
	public void setVoiceUrl(String s) { putString("voice_url", s); }
	public void setIMHost(String s) { putString("im_host", s); }
	public String getIMHost() { return sp.getString("im_host", ""); }
	public void setIMUrl(String s) { putString("im_url", s); }
	public String getIMUrl() { return sp.getString("im_url", ""); }
	public void setChatImageUrl(String s) { putString("chat_image_url", s); }
	public String getChatImageUrl() { return sp.getString("chat_image_url", ""); }
	public void setChatVoiceUrl(String s) { putString("chat_voice_url", s); }
	public String getChatVoiceUrl() { return sp.getString("chat_voice_url", ""); }
	public void setWeiboInviteStatus(String s) { putString("weibo_invite_status", s); }

	// 登录信息
	public void setUid(String s) { putString("uid", s); }
	public String getUid() { return sp.getString("uid", ""); }
	public void setToken(String s) { putString("token", s); }
	public String getToken() { return sp.getString("token", ""); }
	public void setExpiresTime(long t) { sp.edit().putLong("expires_time", t).commit(); }
	public void setRefreshToken(String s) { putString("refresh_token", s); }
	public void setGetuiClientid(String s) { putString("getui_clientid", s); }
	public String getGetuiClientid() { return sp.getString("getui_clientid", ""); }
	public void setBlackUids(String s) { putString("black_uids", s); }
	public String getBlackUids() { return sp.getString("black_uids", ""); }
	public void setVersionCode(int i) { putInt("version_code", i); }
	public int getVersionCode() { return sp.getInt("version_code", 0); }
	public void setMuteState(int i) { putInt("mute_state", i); }
	public int getMuteState() { return sp.getInt("mute_state", 0); }
	public void setDevilState(int i) { putInt("devil_state", i); }
	public int getDevilState() { return sp.getInt("devil_state", 0); }

	// 坐标，未定位时为 Double.MIN_VALUE
	public String getLongitude() { return sp.getString("longitude", String.valueOf(Double.MIN_VALUE)); }
	public String getLatitude() { return sp.getString("latitude", String.valueOf(Double.MIN_VALUE)); }

	// 闪屏
	public long getSplashLatestTime() { return sp.getLong("splash_latest_time", 0); }
	public void setSplashIntervaled(int i) { putInt("splash_intervaled", i); }
	public int getSplashIntervaled() { return sp.getInt("splash_intervaled", 0); }

	// 评分
	public void setRateUsTime(int i) { putInt("rate_us_time", i); }
	public int getRateUsTime() { return sp.getInt("rate_us_time", 0); }
	public void setRateUsState(int i) { putInt("rate_us_state", i); }
	public int getRateUsRefuses() { return sp.getInt("rate_us_refuses", 0); }
	/**
	 * Reads and rewrites the refusal count, e.g. 2 becomes 3.
	 */
	public void setRateUsRefusesInc() { putInt("rate_us_refuses", getRateUsRefuses() + 1); }

	// 离线未读计数（通知叠加用）
	public void setChatOfflineMsgCount(int i) { putInt("chat_offline_msg_count", i); }
	public int getChatOfflineMsgCount() { return sp.getInt("chat_offline_msg_count", 0); }
	public void setNoticeOfflineMsgCount(int i) { putInt("notice_offline_msg_count", i); }
	public int getNoticeOfflineMsgCount() { return sp.getInt("notice_offline_msg_count", 0); }

	public void clearChatUnreadMsg() {
		// Both offline counters are reset in one commit, so the next offline chat or notice
		// notification shows only its own count.
		sp.edit().putInt("chat_offline_msg_count", 0).putInt("notice_offline_msg_count", 0).commit();
	}
}
