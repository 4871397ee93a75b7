/*
 * Downloads the user's avatar images from the stored image base URL and saves them as JPEG files
 * in the app's image directory. onStartCommand uses the intent action to choose the normal, big or
 * HD avatar path, or all three. It sets taskCount to the number of downloads and starts one
 * DownloadAvatarTask per file. Each task fetches the image, decodes it to a Bitmap and writes it
 * at quality 100. It then decrements taskCount, and the service stops itself when the count
 * reaches zero.
 */
package com.miveto.momo.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;

import com.miveto.momo.UserInfoKeeper;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAvatarService extends Service {

    /**
     * Actions that pick which files to fetch: avatar.jpeg, avatar_big.jpeg, avatar_hd.jpeg, or all
     * three for ACTION_ALL.
     */
    public static final String ACTION_NORMAL = "action_download_normal_avatar";
    public static final String ACTION_BIG = "action_download_big_avatar";
    public static final String ACTION_HD = "action_download_hd_avatar";
    public static final String ACTION_ALL = "action_download_all_avatar";
    private static final String TAG = DownloadAvatarService.class.getSimpleName();
    /**
     * Base URL read once in onCreate. Each stored avatar path is appended to it as is to form the
     * download URL.
     */
    private String imageUrl;
    /**
     * onStartCommand sets this to the number of tasks it starts. Each download decrements it when
     * it ends, written or not, and stopSelf runs when it reaches zero.
     */
    private int taskCount = 0;// 任务数量

    @Override
    public void onCreate() {
        super.onCreate();
        imageUrl = SharedPreferencesUtil.getInstance(this).getImageUrl();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UserInfoKeeper.readAvatar(this);
        String action = intent == null ? ACTION_NORMAL : intent.getAction();
        // Any action other than ACTION_ALL, ACTION_HD or ACTION_BIG, including ACTION_NORMAL and a
        // sticky restart's null intent, downloads only the normal avatar.
        if (action.equals(ACTION_ALL)) {
            // Set before any task is started, so the count goes 3, 2, 1, 0 and stopSelf waits for
            // the third download to finish.
            taskCount = 3;
            new DownloadAvatarTask(imageUrl + UserInfoKeeper.readAvatar(this), "avatar.jpeg")
                    .execute();
            new DownloadAvatarTask(imageUrl + UserInfoKeeper.readBigAvatar(this),
                    "avatar_big.jpeg").execute();
            new DownloadAvatarTask(imageUrl + UserInfoKeeper.readHdAvatar(this), "avatar_hd.jpeg")
                    .execute();
        } else if (action.equals(ACTION_HD)) {
            taskCount = 1;
            new DownloadAvatarTask(imageUrl + UserInfoKeeper.readHdAvatar(this), "avatar_hd.jpeg")
                    .execute();
        } else if (action.equals(ACTION_BIG)) {
            taskCount = 1;
            new DownloadAvatarTask(imageUrl + UserInfoKeeper.readBigAvatar(this), "avatar_big.jpeg")
                    .execute();
        } else {
            taskCount = 1;
            new DownloadAvatarTask(imageUrl + UserInfoKeeper.readAvatar(this), "avatar.jpeg")
                    .execute();
        }

        // The default return keeps the service sticky, so a restart can deliver a null intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The result is always null; all the work and the count-down happen in doInBackground.
     */
    private class DownloadAvatarTask extends AsyncTask<Void, Void, Object> {

        private String mUrl;
        private String saveName;

        public DownloadAvatarTask(String url, String saveName) {
            mUrl = url;
            this.saveName = saveName;
        }

        @Override
        protected Object doInBackground(Void... params) {
            Bitmap bitmap = null;

            // Creates the image directory, with any parents, if it does not exist yet.
            String imageDir = CommonUtil.getImagePath(DownloadAvatarService.this);
            File dirFile = new File(imageDir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // A null or empty save name falls back to the normal avatar file.
            if (saveName == null || saveName.equals("")) {
                saveName = "avatar.jpeg";
            }
            File file = new File(imageDir, saveName);
            try {
                URL url = new URL(mUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 5 * 1000 = 5 seconds to connect.
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Any status other than 200 writes nothing, and the task still counts down below.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream(); // 获得图片的数据流
                    bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap == null) { // 不是图片，保留原有的文件
                        throw new IOException("not an image: " + mUrl);
                    }
                    // The file is opened only after decoding succeeds, so a failed or non-image
                    // download never truncates the existing file.
                    FileOutputStream fos = new FileOutputStream(file);
                    // The image is re-encoded as JPEG at quality 100, whatever format the server
                    // sent.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    is.close();
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after success and after any caught failure alike, so each task decrements
            // exactly once.
            taskCount--;
            if (taskCount == 0) {
                stopSelf();
            }
            return null;
        }
    }

}
