/*
 * Turns an image Uri into a file path: file URIs give their path directly, media document URIs are
 * rewritten into an _ID query on external images, and any other URI is queried for its DATA
 * column. The result is null when no row matches.
 */
package com.miveto.momo.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 由图片 Uri 得到文件路径
 */
public class GetImageAbsolutePathUtil {

	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String selection = null;
		String[] args = null;
		// 4.4 起相册返回文档 Uri: image:id
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			selection = MediaStore.Images.Media._ID + "=?";
			// A document id such as "image:42" yields "42" as the row id.
			args = new String[] { DocumentsContract.getDocumentId(uri).split(":")[1] };
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, selection, args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
