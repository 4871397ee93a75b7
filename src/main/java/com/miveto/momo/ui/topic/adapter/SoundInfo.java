/*
 * Holds a voice message's audio address and duration parsed from JSON; Topic builds it from an
 * audio topic's media string, and malformed or empty text yields null.
 */
package com.miveto.momo.ui.topic.adapter;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundInfo {

    public String audio;// 语音留言地址
    public int duration;// 语音时长

    public static SoundInfo parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return parse(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static SoundInfo parse(JSONObject json) {
        if (json == null)
            return null;
        SoundInfo info = new SoundInfo();
        info.audio = json.optString("audio", "");
        // Missing values become an empty address and a duration of 0.
        info.duration = json.optInt("duration", 0);
        return info;
    }
}
