/*
 * Maps a JSON profile object onto a full user record: account state, profile details, counters and
 * money amounts. parse(String) converts text to a JSONObject and delegates to parse(JSONObject),
 * giving null for malformed input; switchLiked flips the local like flag.
 */
package com.miveto.momo.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
	private static final long serialVersionUID = -1094945483813936349L;

	public String uid;
	public String nickname;
	public String email;
	public String mobile;
	public int init;
	public int status;
	public int mute;
	public int isDevil;		// 是否为官方派遣(天使or恶魔)
	/**
	 * Stays -1 after parse when dateline is missing; birthday uses the same marker.
	 */
	public long dateline;

	public String avatar;
	public String bigAvatar;
	public String hdAvatar;
	public int gender;
	public long birthday;
	public String intro;
	public String city;
	public String location;
	public String profession;

	public long publishs;	// 浏览项目
	public long channels;	// 关注项目数
	public long channelsOwn;// 自己的项目数(不稳定)
	public long follows;	// 沟通的
	public long fans;		// 关注我的
	public int partners;
	public float balance;	// 用户余额
	public float todayIncome;	// 今日收入
	public float accumulated;   // 昏币累计

	public boolean isLiked;


	public static User parse(JSONObject j) {
		if (j == null) {
			return null;
		}
		
		User u = new User();
		
		u.uid = j.optString("uid", "");
		u.nickname = j.optString("nickname", "unknown");
		u.email = j.optString("email", "");
		u.mobile = j.optString("mobile", "");
		u.init = j.optInt("init", 0);
		u.status = j.optInt("status", 1);
		u.mute = j.optInt("mute", 0);
		u.isDevil = j.optInt("is_devil", 0);
		u.dateline = j.optLong("dateline", -1);
		
		u.avatar = j.optString("avatar", "");
		u.bigAvatar = j.optString("avatar_big", "");
		u.hdAvatar = j.optString("avatar_hd", "");
		// Gender falls back to 3 when absent, status to 1, and the other state flags to 0.
		u.gender = j.optInt("gender", 3);
		u.birthday = j.optLong("birthday", -1);
		u.intro = j.optString("intro", "");
		u.city = j.optString("city", "");
		u.location = j.optString("location", "");
		u.profession = j.optString("profession", "");

		u.publishs = j.optLong("publishs", 0);
		u.channels = j.optLong("channels", 0);
		u.channelsOwn = j.optLong("channels_own", 0);
		u.follows = j.optLong("follows", 0);
		u.fans = j.optLong("fans", 0);
		u.partners = j.optInt("partners", 0);
		// optDouble results are narrowed to float, so amounts keep about seven significant digits:
		// a balance of 1234567.89 is stored as 1234567.875.
		u.balance = (float) j.optDouble("balance", 0);
		u.todayIncome = (float) j.optDouble("today_income", 0);
		u.accumulated = (float) j.optDouble("accumulated", 0);
		
		u.isLiked = j.optBoolean("is_liked", false);

		return u;
	}
	
	public static User parse(String s) {
		User u = null;
		try {
			u = User.parse(new JSONObject(s));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return u;
	}
	
	/**
	 * Flips isLiked in memory only; nothing in this method sends the change anywhere.
	 */
	public void switchLiked() {
		if (isLiked) {
			isLiked = false;
		} else {
			isLiked = true;
		}
	}
}
