/*
 * Holds the broadcast actions, extra keys and permission that the chat code shares, and converts
 * between numeric uids and IM uids of the form momo_u followed by the uid.
 */
package com.miveto.momo.ui.chat;

import android.text.TextUtils;

import com.miveto.momo.util.CommonUtil;

public class ChatIMUtil {

	public final static String IM_BROADCAST_ACTION_NEW_MESSAGE = "android.intent.action.IM_BROADCAST_NEW_MESSAGE";
	public final static String IM_BROADCAST_ACTION_UPDATE_CONVERSATION = "android.intent.action.IM_BROADCAST_UPDATE_CONVERSATION";
	public final static String IM_BROADCAST_ACTION_UPDATE_NAVIGATION = "android.intent.action.IM_BROADCAST_UPDATE_NAVIGATION";
	public final static String IM_BROADCAST_ACTION_MESSAGE_FAILED = "android.intent.action.IM_BROADCAST_MESSAGE_FAILED";
	public final static String KEY_MSG_TYPE = "key_msg_type";
	public final static String KEY_MSG_DATA = "key_msg_data";
	public final static String KEY_ID = "key_id";
	/** 聊天消息广播只在持有本应用签名权限的收发方之间传递 */
	public final static String IM_BROADCAST_PERMISSION = "com.miveto.momo.permission.IM_BROADCAST";
	
	/**
	 * uid转momoImUid
	 * @param uid
	 */
	public static String uidToIMUid(int uid){
		return "momo_u"+uid;
	}
	
	/**
	 * momoImUid转uid
	 * @param imUid
	 */
	public static int imUidToUid(String imUid){
		// For momo_u42, splitting on _u gives momo and 42, so 42 is returned. Null or empty input
		// returns 0. Input without _u makes index 1 throw ArrayIndexOutOfBoundsException, and
		// non-digits after it make parseInt throw.
		int result = 0;
		if(!TextUtils.isEmpty(imUid))
		{
			String uidStr  = imUid.split("_u")[1];
			if(!TextUtils.isEmpty(uidStr))
			{
				result = Integer.parseInt(uidStr);
			}
		}
		return result;
	}
	
	/**
	 * 根据uid生成新的IM密码
	 * @param uid
	 */
	public static String createIMPasw(int uid){
		// The input to CommonUtil.MD5 is the literal prefix psw followed by the IM uid, so the
		// same uid always yields the same result.
		String psw = "psw";
		String imId = uidToIMUid(uid);
		psw  += imId;
		return CommonUtil.MD5(psw);
	}
}
