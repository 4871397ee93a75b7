/*
 * Holds four vote options, each a title and a vote count, read from JSON.
 */
package com.miveto.momo.ui.topic.adapter;

import org.json.JSONException;
import org.json.JSONObject;

public class VoteInfo {
	public String title1;
	public String title2;
	public String title3;
	public String title4;
	
	public int votes1;
	public int votes2;
	public int votes3;
	public int votes4;

	/**
	 * Malformed JSON prints a stack trace and returns null.
	 */
	public static VoteInfo parse(String str) {
		VoteInfo vi = null;
		try {
			JSONObject jo = new JSONObject(str);
			vi = parse(jo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return vi;
	}

	/**
	 * Null gives null. Missing keys give "" and 0, so {"title1":"A","votes1":3} yields empty
	 * titles 2 to 4 and zero counts for them.
	 */
	public static VoteInfo parse(JSONObject jo) {
		if (jo == null)
			return null;

		VoteInfo vi = new VoteInfo();
		
		vi.title1 = jo.optString("title1", "");
		vi.title2 = jo.optString("title2", "");
		vi.title3 = jo.optString("title3", "");
		vi.title4 = jo.optString("title4", "");
		
		vi.votes1 = jo.optInt("votes1", 0);
		vi.votes2 = jo.optInt("votes2", 0);
		vi.votes3 = jo.optInt("votes3", 0);
		vi.votes4 = jo.optInt("votes4", 0);

		return vi;
	}
}
