/*
 * Persists the current User as one Java-serialized object in a private app file and reads it back.
 * Every single-field writer reads the whole object, changes one field and writes the whole object
 * again. Any read failure falls back to User.parse of an empty JSON object instead of propagating.
 */
package com.miveto.momo;

import android.content.Context;

import com.miveto.momo.models.User;

import org.json.JSONObject;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 本地保存的当前用户信息（User 序列化到文件），头像为服务器上的路径
 */
public class UserInfoKeeper {
	private static final String FILE = "user_info";

	/**
	 * 未保存过时返回各字段为空的 User
	 */
	public static User readUserInfo(Context context) {
		User user = null;
		try {
			// Any exception here is swallowed and leaves user null: a missing file, a class
			// mismatch, or a wrong type caught at the cast.
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE));
			user = (User) in.readObject();
			in.close();
		} catch (Exception e) {
			// 尚未保存
		}
		return user != null ? user : User.parse(new JSONObject());
	}

	public static void writeUserInfo(Context context, User user) {
		try {
			// openFileOutput in MODE_PRIVATE replaces the file's previous content, and a failure
			// is only printed.
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE, Context.MODE_PRIVATE));
			out.writeObject(user);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readAvatar(Context context) {
		return readUserInfo(context).avatar;
	}

	public static String readBigAvatar(Context context) {
		return readUserInfo(context).bigAvatar;
	}

	public static String readHdAvatar(Context context) {
		return readUserInfo(context).hdAvatar;
	}

	public static void writeAvatar(Context context, String avatar) {
		// The other fields keep whatever was last saved, because the full object is read first.
		User user = readUserInfo(context);
		user.avatar = avatar;
		writeUserInfo(context, user);
	}

	public static void writeBigAvatar(Context context, String bigAvatar) {
		User user = readUserInfo(context);
		user.bigAvatar = bigAvatar;
		writeUserInfo(context, user);
	}
}
