/*
 * Serializable record of one message row. It holds sender and receiver ids, a state, the content
 * as a JSON string that ChatContent parses, a kind, a time in seconds, and whether a time header
 * is shown.
 */
package com.miveto.momo.ui.chat;

import java.io.Serializable;

/* 一条聊天记录(message表)，通过Intent广播传递 */
public class ChatRow implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across changes that leave the
	 * fields compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int logId;
	private int sendId;
	private int recvId;
	private int state;
	private String content;
	private int type = 1; // 1聊天 2通知 3晚安
	private long time; // 秒
	private boolean isShowTime;

	public int getLogId() {
		return logId;
	}

	public void setLogId(int logId) {
		this.logId = logId;
	}

	public int getSendId() {
		return sendId;
	}

	public void setSendId(int sendId) {
		this.sendId = sendId;
	}

	public int getRecvId() {
		return recvId;
	}

	public void setRecvId(int recvId) {
		this.recvId = recvId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean getIsShowTime() {
		return isShowTime;
	}

	public void setIsShowTime(boolean isShowTime) {
		this.isShowTime = isShowTime;
	}
}
