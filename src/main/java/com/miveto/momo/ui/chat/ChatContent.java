/*
 * Message payload model that is built from a JSON string and turned back into one. Missing keys
 * get defaults on parsing. createContentString writes only type, text, db_id and goodnight, so the
 * image and template fields are read but never written back.
 */
package com.miveto.momo.ui.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息内容，以JSON字符串存储和发送：
 * {"type":1,"text":"","db_id":0,"goodnight":{"content":""},
 * "thumbnail_image":"","original_image":"","template":{MsgTemplate}}
 */
public class ChatContent {
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_TEMPLATE = 5;
	public static final int TYPE_TEXT_WITH_SHOW = 7;

	/**
	 * Defaults to text, so an instance made with the empty constructor is a text message.
	 */
	private int type = TYPE_TEXT;
	private String text;
	private int dbId;
	private SimpleGoodnight simpleGoodnight;
	private String thumbnailImage;
	private String originalImage;
	private MsgTemplate msgTemplate;

	public ChatContent() {
	}

	public ChatContent(String json) {
		// On invalid JSON every field keeps its Java default, so text stays null here rather than
		// becoming "".
		try {
			JSONObject j = new JSONObject(json);
			// A missing type becomes TYPE_TEXT, a missing text becomes "" and a missing db_id
			// becomes 0.
			type = j.optInt("type", TYPE_TEXT);
			text = j.optString("text", "");
			dbId = j.optInt("db_id");
			JSONObject goodnight = j.optJSONObject("goodnight");
			if (goodnight != null) {
				simpleGoodnight = new SimpleGoodnight();
				simpleGoodnight.content = goodnight.optString("content", "");
			}
			thumbnailImage = j.optString("thumbnail_image", "");
			originalImage = j.optString("original_image", "");
			// optJSONObject passes null to MsgTemplate.parse when there is no template key.
			msgTemplate = MsgTemplate.parse(j.optJSONObject("template"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String createContentString() {
		JSONObject j = new JSONObject();
		try {
			j.put("type", type);
			j.put("text", text);
			j.put("db_id", dbId);
			if (simpleGoodnight != null) {
				j.put("goodnight", new JSONObject().put("content", simpleGoodnight.content));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return j.toString();
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public SimpleGoodnight getSimpleGoodnight() {
		return simpleGoodnight;
	}

	public void setSimpleGoodnight(SimpleGoodnight simpleGoodnight) {
		this.simpleGoodnight = simpleGoodnight;
	}

	public String getThumbnailImage() {
		return thumbnailImage;
	}

	public String getOriginalImage() {
		return originalImage;
	}

	public MsgTemplate getMsgTemplate() {
		return msgTemplate;
	}
}
