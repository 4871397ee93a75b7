/*
 * Entry in the conversation list. getContentText turns the last message's JSON into preview text.
 */
package com.miveto.momo.ui.chat;

/* 单聊记录(chat_user表)的一行 */
public class ChatUserlogRow {
	private int uid;
	private String name;
	private String avatar;
	private String content;
	private int unread;
	private long stickTime;
	private long time;

	/**
	 * 最后一条消息的显示文字
	 */
	public String getContentText() {
		// An image gives a fixed label and a template gives its template title. Every other type,
		// text-with-show included, gives the message text, which stays null if the content was not
		// valid JSON.
		ChatContent chatContent = new ChatContent(content);
		switch (chatContent.getType()) {
		case ChatContent.TYPE_IMAGE:
			return "[图片]";
		case ChatContent.TYPE_TEMPLATE:
			return chatContent.getMsgTemplate().getTitle();
		default:
			return chatContent.getText();
		}
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public long getStickTime() {
		return stickTime;
	}

	public void setStickTime(long stickTime) {
		this.stickTime = stickTime;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
