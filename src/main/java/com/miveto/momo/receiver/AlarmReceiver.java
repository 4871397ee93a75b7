/*
 * Handles an alarm broadcast by reading the saved API base URL and, only when both a uid and a
 * token are stored, parsing the stored uid into an int field. Without a login it logs and stops
 * right after loading the URL.
 */
package com.miveto.momo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miveto.momo.ui.chat.ChatDatabase;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class
            .getSimpleName();
    private Context context;
    private ChatDatabase chatDatabase;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private int uid;
    private String apiUrl;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "有闹钟");
        this.context = context;
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
        // The URL is loaded before the login check, so it is set even when the method then returns
        // early.
        apiUrl = sharedPreferencesUtil.getApiUrl();
        // 未登录则返回
        if (CommonUtil.isEmpty(sharedPreferencesUtil.getUid())
                || CommonUtil.isEmpty(sharedPreferencesUtil.getToken())) {
            LogUtil.d(TAG, "无uid及token");
            return;
        }
        // Integer.parseInt throws NumberFormatException if the stored uid is non-empty but not
        // numeric.
        uid = Integer.parseInt(sharedPreferencesUtil.getUid());
    }

}
