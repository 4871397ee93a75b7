/*
 * Stores and queries one user's chat messages in a per-user SQLite file whose message table is
 * created by ChatDatabaseHelper. Every method follows the same pattern: open the writable
 * database, run one insert, query, update or delete, close it, and print and swallow any
 * exception. On failure, callers therefore get an empty list, zero or nothing. Conversation
 * queries match both directions between myId and the other uid. Chat-type inserts also push a
 * summary row into ChatUserlogDatabase for the same user, carrying the partner's name and avatar.
 */
package com.miveto.momo.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miveto.momo.im.IMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ChatDatabase {
	
	/**
	 * Reassigned by every method and closed before the method returns, so no connection stays open
	 * between calls; concurrent calls on one instance share this field.
	 */
	private SQLiteDatabase db;
	private ChatDatabaseHelper dbHelper;
	private Context context;
	/**
	 * Owner of the database file; used to tell outgoing rows from incoming ones and as one side of
	 * every conversation filter.
	 */
	private int myId;
	
	public ChatDatabase(Context context,int _myId){
		this.context = context;
		myId = _myId;
		//根据uid得到数据库名称
		String dbName = String.format("chat_%d.db", _myId);
		dbHelper = new ChatDatabaseHelper(context, dbName);
	}
	
	/**
	 * 插入一条chat记录
	 * @param row
	 * @return 插入记录的id
	 */
	public int insert(ChatRow row,String name,String avatar)
	{
		// Stays 0 if opening or inserting throws; SQLiteDatabase.insert itself returns -1 when the
		// row could not be written, and that value passes through the int cast.
		long result = 0;
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{
				//插入数据
				ContentValues values = new ContentValues();
				values.put("send_id", row.getSendId());
				values.put("recv_id", row.getRecvId());
				values.put("state", row.getState());
				values.put("content", row.getContent());
				values.put("type", row.getType());
				values.put("time", row.getTime());
				result = db.insert("message", null, values);
				//关闭数据库
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//此处有一风险点：假如数据库插入失败，userlog表仍会更新
		//UserLog
		if(row.getType() == IMMessage.MESSAGE_TYPE_CHAT)
		{
			//创建数据库操作对象
			ChatUserlogRow userlogrow = new ChatUserlogRow();
			// The conversation partner is whichever side is not the owner: an outgoing message is
			// filed under the recipient with no unread mark, and an incoming one under the sender
			// with unread set to 1.
			if(row.getSendId() == myId)
			{
				userlogrow.setUid(row.getRecvId());
				userlogrow.setUnread(0);
			}else{
				userlogrow.setUid(row.getSendId());
				userlogrow.setUnread(1);
			}
			userlogrow.setContent(row.getContent());
			userlogrow.setTime(row.getTime());
			userlogrow.setName(name);
			userlogrow.setAvatar(avatar);
			ChatUserlogDatabase chatUserlogDatabase = new ChatUserlogDatabase(context,myId);
			chatUserlogDatabase.insertAndUpdate(userlogrow);
		}
		return (int) result;
	}
	
	/**
	 * 根据id和指定条目数获取列表
	 * @param uid
	 * @param id
	 * @param limit
	 */
	public List<ChatRow> select(int uid,int id,int limit)
	{
		List<ChatRow> entities = new ArrayList<ChatRow>();
		Cursor cursor;
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{
				// Pages backwards through rows older than id, in either direction, newest first
				// and capped at limit; the type column is not read. For id 50 and limit 20 this
				// fetches ids 49 down to 30, and the reverse below hands them back as 30 up to 49,
				// oldest first.
				String sql = "select id,send_id,recv_id,state,content,time from message where ((send_id=? and recv_id=?) or (send_id=? and recv_id=?)) " +
						"and id<? order by id desc limit ?;";
				cursor = db.rawQuery(
						sql, 
						new String[]{String.valueOf(uid),String.valueOf(myId),
								String.valueOf(myId),String.valueOf(uid),
								String.valueOf(id),String.valueOf(limit)});
				if(cursor != null)
				{
					while(cursor.moveToNext()){
						ChatRow entity = new ChatRow();
						entity.setLogId(cursor.getInt(0));
						entity.setSendId(cursor.getInt(1));
						entity.setRecvId(cursor.getInt(2));
						entity.setState(cursor.getInt(3));
						entity.setContent(cursor.getString(4));
						entity.setTime(cursor.getLong(5));
						entities.add(entity);
					}
					cursor.close();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//反转
		Collections.reverse(entities);
		
		return entities;
	}
	
	/**
	 * 查询所有未读信息
	 * @param uid
	 */
	public List<ChatRow> selectWithUnread(int uid) {
		List<ChatRow> entities = new ArrayList<ChatRow>();
		Cursor cursor;
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{
				// Unread here means any state other than MESSAGE_STATE_READ, for rows sent by uid;
				// results come in the database's natural order.
				String sql = "select id,send_id,recv_id,state,content,type,time from message where send_id=? and state<>?;";
				cursor = db.rawQuery(
						sql, 
						new String[]{
								String.valueOf(uid),
								String.valueOf(IMMessage.MESSAGE_STATE_READ)
								});
				if(cursor != null)
				{
					while(cursor.moveToNext()){
						ChatRow entity = new ChatRow();
						entity.setLogId(cursor.getInt(0));
						entity.setSendId(cursor.getInt(1));
						entity.setRecvId(cursor.getInt(2));
						entity.setState(cursor.getInt(3));
						entity.setContent(cursor.getString(4));
						entity.setType(cursor.getInt(5));
						entity.setTime(cursor.getLong(6));
						entities.add(entity);
					}
					cursor.close();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entities;
	}
	
	/*
	 * 查询uid相关联的未读数量
	 */
	public int countUnradByUid(int uid)
	{
		int sum = 0;
		Cursor cursor;
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{
				String sql = "select count(id) from message where state<>? and send_id=?;";
				cursor = db.rawQuery(
						sql, 
						new String[]{String.valueOf(IMMessage.MESSAGE_STATE_READ),String.valueOf(uid)});
				if(cursor != null)
				{
					while(cursor.moveToNext()){
						// count always yields exactly one row, so this assigns once; sum stays 0
						// when the query fails.
						sum = cursor.getInt(0);
					}
					cursor.close();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sum;
	}
	
	/**
	 * 根据logid删除message
	 * @param logid
	 */
	public void deleteWithLogId(int logid)
	{
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{
				String sql = "delete from message where id=?;";
				db.execSQL(sql, new String[]{String.valueOf(logid)});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据userid删除message
	 * @param uid
	 */
	public void deleteWithUserId(int uid)
	{
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{
				String sql = "delete from message where (send_id=? and recv_id=?) or (send_id=? and recv_id=?);";
				db.execSQL(sql, new String[]{String.valueOf(uid),String.valueOf(myId),
						String.valueOf(myId),String.valueOf(uid)});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Moves a row forward to atState but never back: the state<? guard leaves rows already at or
	 * above atState untouched, so a late acknowledgement cannot overwrite a higher state.
	 */
	public void updateState(long logId,int atState)
	{
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{
				String sql = "update message set state=? where id=? and state<?;";
				db.execSQL(sql, new String[]{
						String.valueOf(atState),
						String.valueOf(logId),
						String.valueOf(atState)
						});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 更新消息状态到失败
	 * @param logId
	 */
	public int updateStateToFail(int logId)
	{
		int change = 0;
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{

				// The cutoff is five seconds before now, in seconds, because 500*10 is 5000 ms. At
				// now = 20,000 ms the cutoff is 15, so only a row still in send state and stamped
				// at 15 or earlier is marked failed.
				String nowTime = String.valueOf((new Date().getTime() - 500*10) / 1000); // time列存的是秒
				ContentValues values = new ContentValues();
				values.put("state", IMMessage.MESSAGE_STATE_FAIL);
				// Returns the number of changed rows. This is 1 when the row was marked failed,
				// and 0 when it had left send state, is too recent or does not exist.
				change = db.update(
						"message", values, 
						"id=? and state=? and time<=?", 
						new String[]{String.valueOf(logId),String.valueOf(IMMessage.MESSAGE_STATE_SEND),nowTime});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return change;
	}
	
	/**
	 * 更新所有未读到已读
	 */
	public int updateAllStateToRead(int uid)
	{
		int update = 0;
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{

				ContentValues values = new ContentValues();
				values.put("state", IMMessage.MESSAGE_STATE_READ);
				// Marks every non-read row sent by uid as read and returns the count; messages the
				// owner sent to uid keep their state.
				update = db.update(
						"message", values, 
						"send_id=? and state<>?", 
						new String[]{String.valueOf(uid),String.valueOf(IMMessage.MESSAGE_STATE_READ)});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return update;
	}
	
	/**
	 * 保存状态锁，假如五秒之内没有变成发送状态，全部改为发送失败
	 */
	public int updateAllStateToFail(int uid)
	{
		int update = 0;
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{

				// Same five-second rule as updateStateToFail, applied at once to all of the
				// owner's rows sent to uid.
				String nowTime = String.valueOf((new Date().getTime() - 500*10) / 1000); // time列存的是秒

				ContentValues values = new ContentValues();
				values.put("state", IMMessage.MESSAGE_STATE_FAIL);
				update = db.update(
						"message", values, 
						"recv_id=? and state=? and time<=?", 
						new String[]{String.valueOf(uid),String.valueOf(IMMessage.MESSAGE_STATE_SEND),nowTime});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return update;
	}
	
	/**
	 * 修改列
	 * @param row
	 * @param logId
	 */
	public void update(ChatRow row,int logId,String name,String avatar)
	{
		try {
			db = dbHelper.getWritableDatabase();
			if(db != null)
			{
				//更新数据
				ContentValues values = new ContentValues();
				values.put("send_id", row.getSendId());
				values.put("recv_id", row.getRecvId());
				values.put("state", row.getState());
				values.put("content", row.getContent());
				values.put("time", row.getTime());
				// Overwrites every column except type, and unlike insert it leaves the user log
				// untouched.
				db.update("message", values, "id=?", new String[]{logId+""});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
