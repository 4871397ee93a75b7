/*
 * Logs phone call activity. Each broadcast records the dialled number when the action is a new
 * outgoing call. It then registers listener with the TelephonyManager for call-state changes, and
 * the listener logs idle, ringing and off-hook transitions.
 */
package com.miveto.momo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.miveto.momo.util.LogUtil;

public class PhoneReceiver extends BroadcastReceiver {
    private final String TAG = PhoneReceiver.class.getSimpleName();

    private String phoneNumber;

    /**
     * The callback only logs. The incoming number is meaningful only in the ringing state, and
     * OFFHOOK covers both answering and dialling out.
     */
    PhoneStateListener listener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    LogUtil.d(TAG, "挂断");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    LogUtil.d(TAG, "响铃:来电号码" + incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // out going 接听
                    LogUtil.d(TAG, "接听");
                    break;
            }
        }

    };

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "action：" + intent.getAction());
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // The number is kept only in this field and written to the log.
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            LogUtil.d(TAG, "phoneNumber：" + phoneNumber);
        }
        TelephonyManager tm = (TelephonyManager) context.
                getSystemService(Context.TELEPHONY_SERVICE);
        // 开始监听
        tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

}
