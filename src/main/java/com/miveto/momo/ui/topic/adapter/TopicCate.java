/*
 * Holds a topic category's id, title, image path and counts of topics and members, parsed from a
 * JSON object or from text that is parsed first; malformed text yields null.
 */
package com.miveto.momo.ui.topic.adapter;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicCate implements Serializable {
    private static final long serialVersionUID = 1L;

    public int id;
    public String title;
    public String img;
    public int topics;
    public int members;
    public long time;

    public static TopicCate parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return parse(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static TopicCate parse(JSONObject json) {
        if (json == null)
            return null;
        TopicCate cate = new TopicCate();
        // Missing id and time become -1, missing counts become 0 and missing strings become empty.
        cate.id = json.optInt("id", -1);
        cate.title = json.optString("title", "");
        cate.img = json.optString("img", "");
        cate.topics = json.optInt("topics", 0);
        cate.members = json.optInt("members", 0);
        cate.time = json.optLong("time", -1);
        return cate;
    }
}
