/*
 * Maps a JSON object onto a channel record, with its owner nested as a SimpleUser. parse(String)
 * turns text into a JSONObject and hands it to parse(JSONObject), which fills every field from its
 * key or a fallback value; Notice uses the string form to read its channel.
 */
package com.miveto.momo.models;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_AUDIO = 3;
	public static final int TYPE_VOTE = 4;

	public static final int TYPE_TASK_SQUARE = 10;

	public int id;
	public String title;
	public String intro;
	public String icon;
	public int type; // 1:文字    2:图片    3:语音    4:投票
	public int owner;
	public int verify;
	public long time;
	public boolean isBooked;
	public int newCount;

	public SimpleUser ownerInfo;
	
	public static Channel parse(JSONObject j) {
		if (j == null) {
			return null;
		}
		
		Channel c = new Channel();
		
		// A missing id, owner or time falls back to -1, so callers can tell an absent value from
		// zero.
		c.id = j.optInt("id", -1);
		c.title = j.optString("title", "");
		c.intro = j.optString("intro", "");
		c.icon = j.optString("icon", "");
		c.type = j.optInt("type", TYPE_TEXT);
		c.owner = j.optInt("owner", -1);
		c.verify = j.optInt("verify", 1);
		c.time = j.optLong("time", -1); 
		c.isBooked = j.optBoolean("is_booked", false);
		c.newCount = j.optInt("new_count", 0);
		// optJSONObject yields null when owner_info is absent or not an object, so ownerInfo may
		// be null.
		c.ownerInfo = SimpleUser.parse(j.optJSONObject("owner_info"));
		
		return c;
	}
	
	public static Channel parse(String s) {
		Channel c = null;
		
		// Null or empty text, and text that is not a JSON object, both end with null being
		// returned.
		if (!TextUtils.isEmpty(s)) {
			try {
				c = Channel.parse(new JSONObject(s));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return c;
	}
}
