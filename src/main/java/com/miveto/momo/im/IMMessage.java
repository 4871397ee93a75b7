package com.miveto.momo.im;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义以M聊天消息结构
 */
public class IMMessage {
	/**
	 * 聊天消息
	 */
	public static final int MESSAGE_TYPE_CHAT 	= 1;
	/**
	 * 通知消息
	 */
	public static final int MESSAGE_TYPE_NOTICE	= 2;
	/**
	 * 自定义消息
	 */
	public static final int MESSAGE_TYPE_DIY 	= 3;
	
	/**
	 * 失败消息
	 */
	public static final int MESSAGE_STATE_FAIL = 0;
	/**
	 * 发送消息
	 */
	public static final int MESSAGE_STATE_SEND = 1;
	/**
	 * 消息已经发送到IM服务器
	 */
	public static final int MESSAGE_STATE_SENT = 2; 
	/**
	 * 消息已经被成功发送到接收方
	 */
	public static final int MESSAGE_STATE_RECV = 3;
	/**
	 * 消息已经被接收方看到
	 */
	public static final int MESSAGE_STATE_READ = 4;
	
	/** 此消息流水号 */
	private long reqid;
	/** 发送方UID */
	private String sendId;
	/** 接收方UID */
	private String recvId;
	/** 消息内容 */
	private String content;
	/** 消息类型 */
	private int type;
	/** 消息发送时间戳 */
	private long time;

	/**
	 * @param json 要解析的数据
	 * @return IMMessage 对象
	 */
	public static IMMessage parse(String json) {
		IMMessage message = null;
		try {
			JSONObject data = new JSONObject(json);
			message = parse(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * @param data 要解析的数据
	 * @return IMMessage 对象
	 */
	public static IMMessage parse(JSONObject data) {
		IMMessage message = null;
		if (data == null) return null;
		
		message = new IMMessage();
		message.setReqid(data.optLong("reqid"));
		message.setSendId(data.optString("send_id"));
		message.setRecvId(data.optString("recv_id"));
		message.setContent(data.optString("content"));
		message.setType(data.optInt("type", MESSAGE_TYPE_CHAT));
		message.setTime(data.optLong("time"));
		
		return message;
	}
	
	public long getReqid() {
		return reqid;
	}

	/**
	 * @param reqid 设置IM消息流水号
	 */
	public void setReqid(long reqid) {
		this.reqid = reqid;
	}

	public String getSendId() {
		return sendId;
	}

	public void setSendId(String sendId) {
		this.sendId = sendId;
	}
	public String getRecvId() {
		return recvId;
	}

	public void setRecvId(String recvId) {
		this.recvId = recvId;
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

}
