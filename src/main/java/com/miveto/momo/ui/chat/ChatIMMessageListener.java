/*
 * Receives IM core callbacks and turns them into rows in a per-user chat database plus app
 * broadcasts for the UI. Delivery callbacks update a stored message's state in the logged-in
 * user's database. Single incoming messages are filtered by blacklist and dispatched by type.
 * Batches are filtered the same way, stored, and announced by one pair of broadcasts at the end.
 * IM uids are converted to numeric uids through ChatIMUtil before any database work, and the
 * receiver's uid picks which database file is written.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.content.Intent;

import com.miveto.momo.MfApplication;
import com.miveto.momo.im.IMCore;
import com.miveto.momo.im.IMMessage;
import com.miveto.momo.models.Notice;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.activity.NoticeActivity;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.NotificationUtils;

import java.util.List;

public class ChatIMMessageListener implements IMCore.IMMessageListener{
	
	private static final String TAG = ChatIMMessageListener.class.getSimpleName();
	private Context context;
	
	public ChatIMMessageListener(Context context){
		this.context = context;
	}

	@Override
	public void onMessageFailed(long id) {
		// The logged-in user's uid selects the database file, because that user's outgoing
		// messages are stored there.
		int uid = ChatIMUtil.imUidToUid(IMCore.getInstance().imUid);
		ChatDatabase chatDatabase = new ChatDatabase(context, uid);
		// Marks failure only if the row is still in send state and at least five seconds old; the
		// broadcast below is sent even when no row changed.
		chatDatabase.updateStateToFail((int)id);
		//广播消息失败广播
		Intent intent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_MESSAGE_FAILED);
		intent.putExtra(ChatIMUtil.KEY_ID, (int)id);
		// Only receivers holding IM_BROADCAST_PERMISSION get the failed message's log id.
		context.sendBroadcast(intent, ChatIMUtil.IM_BROADCAST_PERMISSION);
	}

	@Override
	public void onMessageSent(long id) {
		int uid = ChatIMUtil.imUidToUid(IMCore.getInstance().imUid);
		ChatDatabase chatDatabase = new ChatDatabase(context, uid);
		// updateState never lowers a state, so a sent acknowledgement arriving after a later state
		// changes nothing.
		chatDatabase.updateState(id, IMMessage.MESSAGE_STATE_SENT);
	}

	@Override
	public void onNewMessage(IMMessage imMessage) {
		//发送id，三种消息都有，聊天：sendId->recvId；消息：100->uid；diy：101->uid
		int sendId = ChatIMUtil.imUidToUid(imMessage.getSendId());
		//检测是否为黑名单用户，是黑名单用户，直接丢弃并返回
		if(MfApplication.getApplication().blackUids.contains(sendId+""))
		{
			LogUtil.d(TAG, "收到黑名单信息，发送人：" + sendId);
			return;
		}
		
		//消息类型分发
		switch (imMessage.getType()) {
		//聊天消息
		case IMMessage.MESSAGE_TYPE_CHAT:
			dealChat(imMessage);
			break;
		//Notice通知消息
		case IMMessage.MESSAGE_TYPE_NOTICE:
			dealNotice(imMessage);
			break;
		//diy消息
		case IMMessage.MESSAGE_TYPE_DIY:
			dealDiy(imMessage);
			break;
		default:
			break;
		}
	}
	
	/*
	 * 处理普通聊天消息
	 */
	private void dealChat(IMMessage imMessage) {
		LogUtil.d(TAG, "收到聊天消息"+imMessage.getContent());
		//排除自己消息传给自己的情况
		if(imMessage.getSendId().equals(imMessage.getRecvId()))
			return;
		//登录后的info消息不需要插入数据库
		ChatContent content = new ChatContent(imMessage.getContent()); 

		if(content.getType() == 1000)
			return;
		int sendId = ChatIMUtil.imUidToUid(imMessage.getSendId());
		int recvId = ChatIMUtil.imUidToUid(imMessage.getRecvId());
		//插入数据库
		ChatRow logRow =  new ChatRow();
		logRow.setSendId(sendId);
		logRow.setRecvId(recvId);
		logRow.setState(IMMessage.MESSAGE_STATE_RECV);
		logRow.setContent(imMessage.getContent());
		logRow.setTime(imMessage.getTime());
		//获取message数据库
		ChatDatabase logDB =  new ChatDatabase(context,recvId);
		int logId = logDB.insert(logRow, "","");
		logRow.setLogId(logId);
		//广播
		Intent intent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_NEW_MESSAGE);
		intent.putExtra(ChatIMUtil.KEY_MSG_TYPE, imMessage.getType());
		// The broadcast carries the stored row with its new log id, so listeners can show it
		// without reading the database.
		intent.putExtra(ChatIMUtil.KEY_MSG_DATA, logRow);
		context.sendBroadcast(intent, ChatIMUtil.IM_BROADCAST_PERMISSION);
	}
	
	/*
	 * 处理通知消息
	 */
	private void dealNotice(IMMessage imMessage) {
		LogUtil.d(TAG, "收到通知消息"+imMessage.getContent());
		//用户id、通知id、通知内容、读取状态、通知类型、通知创建时间
		int recvId = ChatIMUtil.imUidToUid(imMessage.getRecvId());
		ChatRow logRow =  new ChatRow();
		// Notices are stored with the fixed sender id 100, so queries on send_id 100 find all of
		// them.
		logRow.setSendId(100);
		logRow.setRecvId(recvId);
		logRow.setState(IMMessage.MESSAGE_STATE_RECV);
		logRow.setContent(imMessage.getContent());
		logRow.setType(IMMessage.MESSAGE_TYPE_NOTICE);
		logRow.setTime(imMessage.getTime());
		//存入数据库
		ChatDatabase logDB =  new ChatDatabase(context,recvId);
		int logId = logDB.insert(logRow, "","");
		logRow.setLogId(logId);
		//广播
		Intent intent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_CONVERSATION);
		context.sendBroadcast(intent);
		//导航栏广播
		Intent naviIntent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_NAVIGATION);
		context.sendBroadcast(naviIntent);
		
		//发送提示
		//判断NoticeActivity和MainActivity是否都不在前台
		if(!NoticeActivity.isActive && !MainActivity.isActive)
		{
			Notice notice = Notice.parse(logRow.getContent());
			// The tip is the notice author's nickname and the notice text, joined by a space.
			String tip = notice.user.nickname+" "+notice.content;
			//设置notification
			NotificationUtils.showNoticeNotification(context, tip);
		}
		
	}
	
	/*
	 * 处理diy消息
	 */
	private void dealDiy(IMMessage imMessage) {
	}

	@Override
	public void onBatchMessage(List<IMMessage> imMessages) {
		int countNotice = 0;
		int countDiy = 0;
		//缓存黑名单用户
		List<String> blackUids = MfApplication.getApplication().blackUids;
		int length = imMessages.size();
		for (int i = 0; i < length; i++) {
			IMMessage imMessage = imMessages.get(i);
			int sendId = ChatIMUtil.imUidToUid(imMessage.getSendId());
			int recvId = ChatIMUtil.imUidToUid(imMessage.getRecvId());
			int type = imMessage.getType();
			// Chat messages in a batch are stored as already read, and only notice and diy rows
			// are stored as received, so batched chats add nothing to the state<>read unread
			// counts.
			int state = IMMessage.MESSAGE_STATE_READ;
			String content = imMessage.getContent();
			
			//过滤黑名单
			if(blackUids.contains(sendId+""))
				continue;
			
			//过滤登陆后的info消息
			if(type==IMMessage.MESSAGE_TYPE_CHAT)
			{
				ChatContent chatContent = new ChatContent(content);
				if(chatContent.getType() == 1000)
					continue;
			}
			//标注补充统计消息数量
			if (type == IMMessage.MESSAGE_TYPE_DIY) {
				// Diy and notice rows get the fixed sender ids 101 and 100 in place of the real
				// sender; the blacklist check above has already used the real one.
				sendId = 101;
				state = IMMessage.MESSAGE_STATE_RECV;
				countDiy++;
			}else if (type == IMMessage.MESSAGE_TYPE_NOTICE) {
				sendId = 100;
				countNotice++;
				state = IMMessage.MESSAGE_STATE_RECV;
			}
			//创建数据库对象插入数据库
			ChatRow chatRow =  new ChatRow();
			chatRow.setSendId(sendId);
			chatRow.setRecvId(recvId);
			chatRow.setState(state);
			chatRow.setContent(content);
			chatRow.setType(type);
			chatRow.setTime(imMessage.getTime());
			//设置chatRow
			ChatDatabase chatDatabase =  new ChatDatabase(context,recvId);
			int chatId = chatDatabase.insert(chatRow, "","");
			chatRow.setLogId(chatId);
		}
		//广播
		Intent intent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_CONVERSATION);
		context.sendBroadcast(intent);
		//导航栏广播
		Intent naviIntent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_NAVIGATION);
		context.sendBroadcast(naviIntent);
	}
}
