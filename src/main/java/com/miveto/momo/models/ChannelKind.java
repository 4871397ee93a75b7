/*
 * Maps a JSON object with id, title and icon onto a category record; parse(String) reads text into
 * a JSONObject first and gives null for empty or malformed input.
 */
package com.miveto.momo.models;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelKind implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int id;
	public String title;
	public String icon;

	public static ChannelKind parse(JSONObject j) {
		if (j == null) {
			return null;
		}
		
		ChannelKind c = new ChannelKind();
		
		// A missing id becomes -1 and missing text fields become empty strings.
		c.id = j.optInt("id", -1);
		c.title = j.optString("title", "");
		c.icon = j.optString("icon", "");
		
		return c;
	}
	
	public static ChannelKind parse(String s) {
		ChannelKind c = null;
		
		if (!TextUtils.isEmpty(s)) {
			try {
				c = ChannelKind.parse(new JSONObject(s));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return c;
	}
}
