/*
 * onStartCommand turns an ACTION_PLAY intent into PlayerUtil.playUrl with the KEY_VOICE extra, and
 * an ACTION_STOP intent into stop. The listener set in onCreate reports start and completion as
 * ACTION_PLAY_EVENT broadcasts that carry EVENT_ON_START or EVENT_ON_COMPLETE under
 * KEY_PLAY_EVENT. onDestroy stops playback.
 */
package com.miveto.momo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miveto.momo.util.PlayerUtil;

/**
 * 在后台服务中播放语音，并广播播放事件
 */

public class PlayerService extends Service {

    /**
     * Command actions handled in onStartCommand. KEY_VOICE holds the URL string passed to playUrl.
     */
    public static final String ACTION_PLAY = "playservice.action.play";
    public static final String ACTION_STOP = "playservice.action.stop";
    public static final String KEY_VOICE = "key_voice";

    /**
     * Receivers filter on this action and read KEY_PLAY_EVENT as an int: 100 when playback starts,
     * 101 when it completes.
     */
    public static final String ACTION_PLAY_EVENT = "playservice.action.playevent";
    public static final String KEY_PLAY_EVENT = "key_play_event";
    public static final int EVENT_ON_START = 100;
    public static final int EVENT_ON_COMPLETE = 101;
    private PlayerUtil player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new PlayerUtil();
        // The listener is a field initializer, so it is already assigned when onCreate runs.
        player.setOnPlayListener(listener);
    }

    PlayerUtil.OnPlayListener listener = new PlayerUtil.OnPlayListener() {
        @Override
        public void onStart() {
            Intent intent = new Intent(PlayerService.ACTION_PLAY_EVENT);
            intent.putExtra(KEY_PLAY_EVENT, EVENT_ON_START);
            sendBroadcast(intent);
        }

        @Override
        public void onComplete() {
            Intent intent = new Intent(ACTION_PLAY_EVENT);
            intent.putExtra(KEY_PLAY_EVENT, EVENT_ON_COMPLETE);
            sendBroadcast(intent);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null)
            player.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                player.playUrl(intent.getStringExtra(KEY_VOICE));
            }
            // Two separate checks, but any one action matches at most one of them.
            if (ACTION_STOP.equals(action)) {
                player.stop();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
