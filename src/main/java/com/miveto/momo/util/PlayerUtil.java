/*
 * Plays one audio URL at a time: playUrl releases any earlier player, prepares the new one
 * asynchronously and starts it when ready. The listener hears onStart, then onComplete, and must
 * be set before playUrl because it is called without a null check.
 */
package com.miveto.momo.util;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 网络语音播放
 */
public class PlayerUtil {

	public interface OnPlayListener {
		void onStart();

		void onComplete();
	}

	private MediaPlayer mediaPlayer;
	private OnPlayListener onPlayListener;

	public void setOnPlayListener(OnPlayListener listener) {
		onPlayListener = listener;
	}

	public void playUrl(String url) {
		stop();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
				onPlayListener.onStart();
			}
		});
		// 出错时MediaPlayer也会回调onCompletion
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Released before notifying, so onComplete may start the next clip at once.
				stop();
				onPlayListener.onComplete();
			}
		});
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			stop();
			// A source that cannot be set reports onComplete without onStart.
			onPlayListener.onComplete();
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
