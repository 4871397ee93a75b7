/*
 * Creates and versions the per-user chat database file, with a message table for individual
 * messages and a chat_user table for per-conversation summaries. At version 1, onCreate builds the
 * schema and onUpgrade only logs. The private routines rebuild tables by renaming, recreating,
 * copying and dropping.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miveto.momo.util.LogUtil;

public class ChatDatabaseHelper extends SQLiteOpenHelper {

	private final static String TAG = ChatDatabaseHelper.class.getSimpleName();
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files; onUpgrade as written
	 * only logs, so existing tables would keep their columns.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public ChatDatabaseHelper(Context context,String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//message表
		String message = "create table message(id integer primary key,send_id integer,recv_id integer,state integer,content text,type integer,time text);";
		db.execSQL(message);
		//chat_user表
		String chat_user = "create table chat_user(uid integer primary key,name text,avatar text,content text,unread integer,stick_time,time text);";
		db.execSQL(chat_user);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogUtil.d(TAG, "onUpgrade oldVersion "+oldVersion + "  newVersion " + newVersion);
	}
	
	/**
	 * 将数据库升级到2，给message表加上type字段
	 * @param db
	 */
	private void update1To2(SQLiteDatabase db){
		// Renaming first keeps the old rows while a message table with a type column is created.
		// Every copied row gets type 1, and then the temporary table is dropped.
		db.execSQL("ALTER TABLE message RENAME TO _temp_message");
		//创建已加字段的表
		String message = "create table message(id integer primary key,send_id integer,recv_id integer,state integer,content text,type integer,time text);";
		db.execSQL(message);
		String copySql = "INSERT INTO message(id, send_id, recv_id, state, content, type, time) SELECT id, send_id, recv_id, state, content, \"1\", time FROM _temp_message";
		db.execSQL(copySql);
		db.execSQL("DROP TABLE _temp_message");
	}
	
	private void update2To3(SQLiteDatabase db){
		db.execSQL("ALTER TABLE chat_user RENAME TO _temp_chat_user");
		//创建已加字段的表
		String chat_user = "create table chat_user(uid integer primary key,name text,avatar text,content text,unread integer,stick_time,time text);";
		db.execSQL(chat_user);
		// Existing conversations are copied over with stick_time set to 0.
		String copySql = "INSERT INTO chat_user(uid, name, avatar, content, unread, stick_time, time) SELECT uid, name, avatar, content, unread, \"0\", time FROM _temp_chat_user";
		db.execSQL(copySql);
		db.execSQL("DROP TABLE _temp_chat_user");
	}
	
	/**
	 * 升级到四，直接删除所有表，重新创建表
	 * @param db
	 */
	private void updateTo4(SQLiteDatabase db)
	{
		// Drops both tables without copying, so all stored messages and conversation summaries are
		// lost; the recreated schema matches onCreate.
		db.execSQL("DROP TABLE chat_user");
		db.execSQL("DROP TABLE message");
		// 重新创建表
		String chatUser = 	"create table chat_user(" +
				"uid integer primary key," +
				"name text," +
				"avatar text," +
				"content text," +
				"unread integer," +
				"stick_time," +
				"time text);";
		db.execSQL(chatUser);
		String message =	"create table message(" +
				"id integer primary key," +
				"send_id integer," +
				"recv_id integer," +
				"state integer," +
				"content text," +
				"type integer," +
				"time text);";
		db.execSQL(message);
	}
}
