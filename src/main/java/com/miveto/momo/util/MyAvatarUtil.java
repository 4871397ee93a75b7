/*
 * Downloads an avatar on a background thread, saves it as a JPEG in the app image directory and,
 * when a view is given, shows it on the UI thread.
 */
package com.miveto.momo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 头像下载保存
 */
public class MyAvatarUtil {

	/**
	 * 下载头像存到图片目录，view 不为 null 时显示
	 * @param saveName "" 为 avatar.jpeg
	 */
	public static void saveAndShowAvatar(Context context, final String url, String saveName, final ImageView view) {
		final File dir = new File(CommonUtil.getImagePath(context));
		// saveName must not be null; an empty name selects avatar.jpeg.
		final File file = new File(dir, saveName.equals("") ? "avatar.jpeg" : saveName);
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = CommonUtil.getBitmap(url);
				if (bitmap == null) {
					// A failed download writes nothing and leaves the view unchanged.
					return;
				}
				try {
					dir.mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (view != null) {
					// Posted because the view may only be touched on the UI thread; this runs even
					// if the file write failed.
					view.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				}
			}
		}.start();
	}
}
