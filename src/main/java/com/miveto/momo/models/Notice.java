/*
 * Maps a JSON object onto a notice: its type, text and time, the sending user read from the same
 * object's uid, nickname and avatar keys, and extra data whose meaning depends on type.
 */
package com.miveto.momo.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice {

	public static final int TYPE_NORMAL_TEXT = 1;
	public static final int TYPE_LOVE_SHOW = 2;
	
	public int id;
	/*
	 *  1: normal text
	 *  2: love show preview ready
	 */
	public int type; 
	public String content;
	public long time;
	public SimpleUser user;

	/* Extra data required by different type notices */
	public String extraText;
	public String extraPicture;
	public Channel channel;
	public int showId;

	public static Notice parse(JSONObject j) {
		if (j == null) {
			return null;
		}
		
		Notice m = new Notice();
		
		m.type = j.optInt("type", TYPE_NORMAL_TEXT);
		m.content = j.optString("content", "");
		m.time = j.optLong("time", -1);
		// The user is parsed from the notice object itself, not from a nested key, so a parsed
		// notice always gets a non-null SimpleUser.
		m.user = SimpleUser.parse(j);
		
		m.extraText = j.optString("extra_text", "");
		m.extraPicture = j.optString("extra_picture");
		// optString returns a nested object's JSON text, which Channel.parse(String) reads again;
		// a missing channel gives an empty string and so a null channel.
		m.channel = Channel.parse(j.optString("channel", ""));
		m.showId = j.optInt("show_id", -1);
		
		return m;
	}
	
	public static Notice parse(String s) {
		Notice m = null;
		
		try {
			m = Notice.parse(new JSONObject(s));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return m;
	}
}
