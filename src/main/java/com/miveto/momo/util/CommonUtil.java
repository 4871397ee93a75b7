/*
 * Static helpers for package and version info, MD5 hashing, string splitting, labels, ages and
 * times from second-based timestamps, and image files on disk. The time helpers take seconds,
 * multiply by 1000 to build a Date, and format in the default time zone.
 */
package com.miveto.momo.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class CommonUtil {

	/**
	 * 包名最后一段
	 */
	public static String getSimplePackageName(Context context) {
		String name = context.getPackageName();
		// For "a.b.c" this yields "c"; with no dot lastIndexOf is -1, so the whole name is
		// returned.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * 小写十六进制 MD5
	 */
	public static String MD5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				// %02x prints a negative byte as its unsigned value, so -1 becomes "ff" and the
				// result is always 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static ArrayList<String> convertStrToList(String s, String sep) {
		ArrayList<String> list = new ArrayList<String>();
		if (!isEmpty(s)) {
			// split takes a regular expression and drops trailing empty parts, so "a,b,," with ","
			// gives [a, b]; null or "" gives an empty list.
			list.addAll(Arrays.asList(s.split(sep)));
		}
		return list;
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String genderStr(int gender) {
		return gender == 1 ? "男" : gender == 2 ? "女" : "未知";
	}

	/**
	 * 由生日(秒)算周岁，未填为0
	 */
	public static int getAge(long birthday) {
		if (birthday <= 0) {
			return 0;
		}
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTimeInMillis(birthday * 1000);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// A year is taken off when today's day number has not yet reached the birth day number,
		// e.g. born on day 200 and today day 150 of a year 24 later gives 23.
		if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
			age--;
		}
		return age;
	}

	/**
	 * 列表时间(秒)：今天 HH:mm，否则日期
	 */
	public static String getChatLogTime(Context context, long time) {
		return format(isToday(time) ? "HH:mm" : "yyyy-MM-dd", time);
	}

	/**
	 * 聊天行时间(秒)：今天 HH:mm，否则带日期
	 */
	public static String getChatTime(Context context, long time) {
		return format(isToday(time) ? "HH:mm" : "yyyy-MM-dd HH:mm", time);
	}

	private static boolean isToday(long time) {
		return format("yyyyMMdd", time).equals(format("yyyyMMdd", System.currentTimeMillis() / 1000));
	}

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time * 1000));
	}

	/**
	 * 图片目录，以"/"结尾
	 */
	public static String getImagePath(Context context) {
		File dir = new File(context.getFilesDir(), "images");
		dir.mkdirs();
		return dir.getPath() + "/";
	}

	/**
	 * 下载图片，失败返回null（在后台线程下载，主线程也可调用）
	 */
	public static Bitmap getBitmap(final String url) {
		// The thread writes into this one-element array, and join makes the call block until the
		// download ends; an IOException leaves null.
		final Bitmap[] bitmap = new Bitmap[1];
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					bitmap[0] = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return bitmap[0];
	}

	/**
	 * 保存到相册 Pictures/goodnight_save 并通知媒体库
	 */
	public static void saveImageToGallery(Context context, Bitmap bitmap) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "goodnight_save");
		dir.mkdirs();
		// Files are named by the current time in milliseconds, so repeated saves do not overwrite
		// each other.
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
}
