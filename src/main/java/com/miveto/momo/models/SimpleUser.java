/*
 * Maps the uid, nickname and avatar keys of a JSON object onto a small user record; parse(String)
 * converts text first and returns null when it is not a JSON object.
 */
package com.miveto.momo.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleUser {
	public String uid;
	public String nickname;
	public String avatar;
	
	public static SimpleUser parse(JSONObject j) {
		if (j == null) {
			return null;
		}
		
		SimpleUser u = new SimpleUser();
		
		u.uid = j.optString("uid", "");
		// A missing nickname reads as "unknown", matching User and Goodnight.
		u.nickname = j.optString("nickname", "unknown");
		u.avatar = j.optString("avatar", "");
		
		return u;
	}
	
	public static SimpleUser parse(String s) {
		SimpleUser u = null;
		
		try {
			u = SimpleUser.parse(new JSONObject(s));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return u;
	}
}
