/*
 * Holds a template message parsed from JSON: title, cover image name, text, target page number and
 * an extra string.
 */
package com.miveto.momo.ui.chat;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgTemplate {
	private String title;
	private String cover;
	private String text;
	private int page;
	private String extra;
	
	/**
	 * Returns null when the string isn't valid JSON.
	 */
	public static MsgTemplate parse(String json) {
		MsgTemplate data = null;
		try {
			JSONObject jsonObject = new JSONObject(json);
			data = MsgTemplate.parse(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Returns null for null input. Missing title, text and extra become empty strings, a missing
	 * cover also becomes an empty string, and a missing page becomes -1.
	 */
	public static MsgTemplate parse(JSONObject jsonObj) {
		MsgTemplate data = null;
		if (jsonObj != null) {
			data = new MsgTemplate();
			data.setTitle(jsonObj.optString("title", ""));
			data.setCover(jsonObj.optString("cover"));
			data.setText(jsonObj.optString("text", ""));
			data.setPage(jsonObj.optInt("page", -1));
			data.setExtra(jsonObj.optString("extra", ""));
		}
		return data;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
	
	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getCover() {
		return cover;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
	
	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}
	
	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getExtra() {
		return extra;
	}
}
