/*
 * Tracks which list item's voice clip is playing, drives PlayerService through start-service
 * intents and refreshes the bound adapter on each change. The state becomes 1 on play, 2 when the
 * service broadcasts its start event, and 0 on stop or completion. The receiver is registered at
 * construction, so destroy is needed to unregister it. setAdapter must come before any play, stop
 * or broadcast, because the adapter is used unchecked.
 */
package com.miveto.momo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.miveto.momo.service.PlayerService;

/**
 * 音频播放 通过aciton来控制播放器 和界面上的显示
 */
public class AudioPlayWorker {
	private int playState = 0;//0停止， 1播放中， 2加载中 
	private  String currentVoice;
	private Context context;
	private String voiceUrl;
	private PlayReceiver playReceiver;
	private ArrayAdapter<?> adapter;
	public AudioPlayWorker(Context context,String voiceUrl) {
		this.context = context;
		this.voiceUrl = voiceUrl;
		autoInit();
	}
	private void autoInit() {
		playReceiver = new PlayReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(PlayerService.ACTION_PLAY_EVENT);
		context.registerReceiver(playReceiver, intentFilter);
	}

	public void setAdapter(ArrayAdapter<?> adapter) {
		this.adapter = adapter;
	}
	/**
	 * Tapping the item already playing stops it, and any other url replaces it and plays. Empty
	 * and "-1" urls are ignored.
	 */
	public void playControl(String url){
		// "-1" marks an item without voice
		if(!TextUtils.isEmpty(url) && !"-1".equals(url)){
			
			if(url.equals(currentVoice)){
				stop();
			}else{
				this.currentVoice = url;
				play();
			}
		}
	}
	public String getCurrentVoice() {
		return currentVoice;
	}
	
	public int getPlayState() {
		return playState;
	}
	
	private void reset(){
		currentVoice =null;
		playState = 0;
	}
	public void play(){
		playState = 1;
		adapter.notifyDataSetChanged();
		Intent intentPlay  = new Intent(context, PlayerService.class);
		intentPlay.setAction(PlayerService.ACTION_PLAY);
		// voiceUrl is a prefix, and the service receives it joined with the item's url.
		intentPlay.putExtra(PlayerService.KEY_VOICE, voiceUrl+currentVoice);
		context.startService(intentPlay);
	}
	public void stop(){
		reset();
		adapter.notifyDataSetChanged();
		Intent intentPlay  = new Intent(context, PlayerService.class);
		intentPlay.setAction(PlayerService.ACTION_STOP);
		context.startService(intentPlay);
	}
	/**
	 * Call this once, since unregistering the same receiver a second time throws.
	 */
	public void destroy(){
		stop();
		context.unregisterReceiver(playReceiver);
	}
	private class PlayReceiver extends BroadcastReceiver { 
        @Override 
        public void onReceive(Context context, Intent intent) { 
          // event codes broadcast by PlayerService
          int playEvent = intent.getIntExtra(PlayerService.KEY_PLAY_EVENT, -1);
          if(playEvent == PlayerService.EVENT_ON_START){
        	  playState = 2;
        	  adapter.notifyDataSetChanged();
          }
          // Completion clears the current item, so a later playControl with the same url plays it
          // again rather than stopping.
          if(playEvent == PlayerService.EVENT_ON_COMPLETE){
              reset();
              adapter.notifyDataSetChanged();
          }
        } 
      } 
}
