/*
 * Keeps a per-user SQLite table, chat_user, holding one conversation summary per peer uid: name,
 * avatar, last content, unread count, pin time and last time. insertAndUpdate merges each incoming
 * summary. For a new peer with missing name or avatar, it first fetches the profile over HTTP and
 * writes the row in the response callback. After a write it broadcasts intents so the conversation
 * list and navigation refresh, and it may post a notification. Every method opens the database
 * through the helper, stores it in the shared db field and closes it before returning. The HTTP
 * callbacks reopen it later, reusing the same field.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.NotificationUtils;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserlogDatabase {
	
	private ChatDatabaseHelper dbHelper;
	private SQLiteDatabase db;
	private Context context;
	private int myUid;
	private String apiUrl;

	public ChatUserlogDatabase(Context ctx, int _myUid) {
		context = ctx;
		
		// One database file per logged-in user, for example uid 42 gives "chat_42.db".
		String dbName = String.format("chat_%d.db", _myUid);
		dbHelper = new ChatDatabaseHelper(ctx, dbName);
		
		myUid = _myUid;
		
		apiUrl = SharedPreferencesUtil.getInstance(context).getApiUrl();
	}

	/**
	 * Exceptions are caught only for the synchronous part. The HTTP callbacks run after this
	 * method returns, outside this try.
	 */
	public void insertAndUpdate(final ChatUserlogRow item) {
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				String name = item.getName();
				String avatar = item.getAvatar();
				
				Cursor cursor = db.rawQuery("select uid,name,avatar,unread from chat_user where uid=?;", new String[] { String.valueOf(item.getUid()) });
				if (cursor != null) {
					if (cursor.moveToNext()) {
						// Empty incoming name or avatar keeps the stored value. The item is
						// updated too, so the notification and listeners see the filled-in value.
						if (name == null || name.equals("")) {
							name = cursor.getString(1);
							item.setName(name);
						}
							
						if (avatar == null || avatar.equals("")) {
							avatar = cursor.getString(2);
							item.setAvatar(avatar);
						}
						
						// Unread is added rather than replaced, for example stored 3 plus incoming
						// 2 gives 5. Content and time are overwritten with the newest message.
						db.execSQL("update chat_user set name=?,avatar=?,content=?,unread=unread+?,time=? where uid=?;", new String[] {
								name,
								avatar,
								item.getContent(),
								String.valueOf(item.getUnread()),
								String.valueOf(item.getTime()),
								String.valueOf(item.getUid())
						});
						cursor.close();
						db.close();
						
						notifyUpdateConversation(item);
						
					} else {		//第一次收到这个uid的消息
						cursor.close();
						
						// The profile is fetched when either name or avatar is missing, even if
						// the other is present.
						if (name == null || name.equals("") || avatar == null || avatar.equals("")) {
							MyRequestParams params = new MyRequestParams();
							params.addQueryStringParameter("user_id", item.getUid() + "");
							params.addBaseQueryStringParameter(context);
							HttpUtils http = new HttpUtils();
							// The query has user_id plus the base parameters added by
							// MyRequestParams. The insert happens only inside the callbacks.
							http.send(HttpRequest.HttpMethod.GET, apiUrl + "get_simple_user", params, new RequestCallBack<String>(){
								
								@Override
								public void onFailure(HttpException error, String msg) {
									// 取不到用户资料时也要留下会话，名字头像留空
									db = dbHelper.getWritableDatabase();
									// Because of "insert or ignore", if a row for this uid already
									// exists by then, nothing is written and its unread count is
									// not increased.
									db.execSQL("insert or ignore into chat_user(uid,name,avatar,content,unread,stick_time,time) values(?,?,?,?,?,?,?);", new String[] {
											String.valueOf(item.getUid()), item.getName(), item.getAvatar(), item.getContent(),
											String.valueOf(item.getUnread()), "0", String.valueOf(item.getTime()) });
									db.close();
									notifyUpdateConversation(item);
								}

								@Override
								public void onSuccess(ResponseInfo<String> responseInfo) {
									try {
										JSONObject json = new JSONObject(responseInfo.result);
										JSONObject data = json.getJSONObject("data");
										// optString gives an empty string when a field is missing,
										// which the stored-value fallback below then replaces.
										String name = data.optString("nickname");
										String avatar = data.optString("avatar");
										item.setName(name);
										item.setAvatar(avatar);
										
										db = dbHelper.getWritableDatabase();
										// The row is looked up again because another response for
										// the same uid may have inserted it while this request was
										// pending. Updating it then avoids a duplicate insert.
										Cursor cursor = db.rawQuery("select uid,name,avatar,unread from chat_user where uid=?;", new String[] { String.valueOf(item.getUid()) });
										if (cursor != null) {
											if (cursor.moveToNext()) {
												if (name == null || name.equals("")){
													name = cursor.getString(1);
													item.setName(name);
												}
												if (avatar == null || avatar.equals("")) {
													avatar = cursor.getString(2);
													item.setAvatar(avatar);
												}
												
												db.execSQL("update chat_user set name=?,avatar=?,content=?,unread=unread+?,time=? where uid=?;", new String[] {
														name,
														avatar,
														item.getContent(),
														String.valueOf(item.getUnread()),
														String.valueOf(item.getTime()),
														String.valueOf(item.getUid())
												});
												cursor.close();
											} else {
												cursor.close();
												
												// A new row starts unpinned, with stick_time "0".
												db.execSQL("insert into chat_user(uid,name,avatar,content,unread,stick_time,time) values(?,?,?,?,?,?,?);", new String[] {
														String.valueOf(item.getUid()),
														name,
														avatar,
														item.getContent(),
														String.valueOf(item.getUnread()),
														"0",
														String.valueOf(item.getTime())
												});
											}
										}
										db.close();
										notifyUpdateConversation(item);
									} catch (JSONException e) {
										e.printStackTrace();
										// A malformed response takes the failure path, which
										// inserts the row with whatever name and avatar the item
										// holds at that point.
										onFailure(null, null);
									}
								}
							});
						} else {
							// Name and avatar are both present, so the row is inserted directly
							// without a network request.
							db.execSQL("insert into chat_user(uid,name,avatar,content,unread,stick_time,time) values(?,?,?,?,?,?,?);", new String[] {
									String.valueOf(item.getUid()),
									name,
									avatar,
									item.getContent(),
									String.valueOf(item.getUnread()),
									"0",
									String.valueOf(item.getTime())
							});
							db.close();
							notifyUpdateConversation(item);
						}
					}
				} else {		//cursor为null 跳过
					// No row is written here, but listeners are still notified.
					db.close();
					notifyUpdateConversation(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty list on error.
	 */
	public List<ChatUserlogRow> select() {
		List<ChatUserlogRow> list = new ArrayList<ChatUserlogRow>();
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				// Rows with a nonzero stick_time come first, most recently pinned first, followed
				// by the rest, newest time first.
				Cursor cursor = db.rawQuery("select uid,name,avatar,content,unread,stick_time,time from chat_user order by stick_time DESC,time desc;", null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						ChatUserlogRow item = new ChatUserlogRow();
						item.setUid(cursor.getInt(0));
						item.setName(cursor.getString(1));
						item.setAvatar(cursor.getString(2));
						item.setContent(cursor.getString(3));
						item.setUnread(cursor.getInt(4));
						item.setStickTime(cursor.getLong(5));
						item.setTime(cursor.getLong(6));
						list.add(item);
					}
					cursor.close();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns null when no row matches or on error. The stick time is not read here, so it stays
	 * at the row object's default.
	 */
	public ChatUserlogRow selectWithUserId(int _uid) {
		ChatUserlogRow item = null;
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				Cursor cursor = db.rawQuery("select uid,name,avatar,content,unread,time from chat_user where uid=?;", new String[] { String.valueOf(_uid) });
				if (cursor != null) {
					if (cursor.moveToNext()) {
						item = new ChatUserlogRow();
						item.setUid(cursor.getInt(0));
						item.setName(cursor.getString(1));
						item.setAvatar(cursor.getString(2));
						item.setContent(cursor.getString(3));
						item.setUnread(cursor.getInt(4));
						item.setTime(cursor.getLong(5));
					}
					cursor.close();
				}
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}
	
	/**
	 * Unlike the other methods, this has no try/catch, so database exceptions reach the caller.
	 */
	public int sumUnread() {
		int unread = 0;
		db = dbHelper.getWritableDatabase();
		if (db != null) {
			// The aggregate yields a single row, so the loop body runs at most once.
			Cursor cursor = db.rawQuery("select sum(unread) from chat_user;", null);
			if (cursor != null) {
				while(cursor.moveToNext()) {
					unread = cursor.getInt(0);
				}
				cursor.close();
			}
			db.close();
		}
		return unread;
	}
	
	public void deleteWithUserId(int _uid) {
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				db.execSQL("delete from chat_user where uid=?;", new String[] {
					String.valueOf(_uid)
				});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stickWithUserId(int _uid, boolean isStick) {
		// Pinning stores the current time in seconds, and unpinning stores 0. The list adapter
		// treats values above 100 as pinned.
		long stickTime = isStick ? System.currentTimeMillis() / 1000 : 0;
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				db.execSQL("update chat_user set stick_time=? where uid=?;", new String[] {
					String.valueOf(stickTime),
					String.valueOf(_uid)
				});
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clearing unread always sends both the conversation and navigation broadcasts, since the
	 * total badge count changes.
	 */
	public void readWithUserId(int _uid) {
		try {
			db = dbHelper.getWritableDatabase();
			if (db != null) {
				db.execSQL("update chat_user set unread=0 where uid=?;", new String[] {
					String.valueOf(_uid)
				});
				
				Intent intent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_CONVERSATION);
				context.sendBroadcast(intent);
				intent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_NAVIGATION);
				context.sendBroadcast(intent);
				db.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The conversation list is always refreshed. Navigation refresh and the notification happen
	 * only for items with unread messages.
	 */
	private void notifyUpdateConversation(ChatUserlogRow item) {
		Intent intent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_CONVERSATION);
		context.sendBroadcast(intent);
		if (item.getUnread() > 0) {
			intent = new Intent(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_NAVIGATION);
			context.sendBroadcast(intent);
			
			// A notification is posted only when the user isn't viewing this peer's chat and the
			// main screen isn't active. For example, if the chat with uid 7 is open, a message
			// from 7 gives none, and one from 8 gives one unless the main screen is active.
			if (!ChatActivity.isActive || item.getUid() != ChatActivity.recvUid) {
				if (!MainActivity.isActive) {
					NotificationUtils.showChatNotification(context, item, 0);
				}
			}
		}
	}
}
