/*
 * Holds one goodnight memo read from JSON, with its creator's nickname and avatar kept flat on the
 * same object. parse(String) converts text to a JSONObject and delegates to parse(JSONObject),
 * which fills each field with a fallback. clone gives a shallow copy and switchLiked flips the
 * local like flag.
 */
package com.miveto.momo.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Goodnight implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	
	/* goodnight memos */
	public static final int TYPE_PERSONAL = 1; // 针对个人
	public static final int TYPE_RANDOM = 3; // 针对随机用户

	public String tag;
	public String uid;		// creator uid
	public String content;	// text
	public String audio;	// audio path(mp3)
	public String img;
	public int type;
	public int is_collect;
	public int status;
	public int id;			// moment's id
	public int praises;		// like count
	public int comments;	// comment count
	public int responses;	// response count
	public int gStatus;
	public long time;		// publish time
	public String longitude;
	public String latitude;

	public String avatar; 	// creator's avatar
	public String nickname;// creator's nickname
	
	public boolean isLiked;
	
	/**
	 * Object.clone copies each field shallowly; the class implements Cloneable, so the catch is
	 * not expected to run, and callers cast the result to Goodnight.
	 */
	public Object clone(){
		Object o = null;
		try{
			o = super.clone();
			
		}catch (CloneNotSupportedException e){
			e.printStackTrace();
		}
		return o;
	}
	
	public static Goodnight parse(JSONObject j) {
		if (j == null) {
			return null;
		}
		
		Goodnight m = new Goodnight();
		
		m.id = j.optInt("id", 0);
		m.uid = j.optString("uid", "");
		
		// The one-argument optString returns an empty string when audio is missing, as optInt
		// below returns 0 for a missing type.
		m.audio = j.optString("audio");
		m.content = j.optString("content", "");;
		m.img = j.optString("img", "");
		m.type = j.optInt("type");
		m.tag   = j.optString("tag", "");
		m.longitude = j.optString("longitude", "");
		m.latitude = j.optString("latitude", "");
		
		m.praises = j.optInt("praises", 0);
		m.comments = j.optInt("comments", 0);
		m.responses = j.optInt("responses", 0);
		m.time = j.optLong("time", -1);
		m.is_collect = j.optInt("is_collect", 0);
		// goodnight_status and status both default to 1 when absent.
		m.gStatus = j.optInt("goodnight_status", 1);
		m.status = j.optInt("status", 1);
		
		m.nickname = j.optString("nickname", "unknown");
		m.avatar = j.optString("avatar", "");
		
		m.isLiked = j.optBoolean("is_liked", false);
		
		return m;
	}
	
	public static Goodnight parse(String s) {
		Goodnight m = null;
		
		// Unlike Channel.parse(String) there is no empty check here, so empty or malformed text
		// reaches the catch and yields null.
		try {
			m = Goodnight.parse(new JSONObject(s));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return m;
	}
	
	public void switchLiked() {
		if (isLiked) {
			isLiked = false;
		} else {
			isLiked = true;
		}
	}
}
