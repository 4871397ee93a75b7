/*
 * Holds one topic post parsed from a JSON object, or from text that is parsed first. The type
 * field decides how the media string is read: as an image list for normal posts, as a SoundInfo
 * for audio posts, or as a VoteInfo plus the user's own vote for votes. TopicAdapter later maps
 * the same type to a row view type.
 */
package com.miveto.momo.ui.topic.adapter;

import android.text.TextUtils;

import com.miveto.momo.models.SimpleUser;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topic implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VOTE = 3;
    public static final int TYPE_TASK_SQUARE = 10; // 任务广场
    public static final int TYPE_AD = 11; // 广告

    public int id;
    public int uid;
    public int cateId;
    public int type; // 话题类型
    public String content;
    public long time;
    public ArrayList<String> imgList;// 图片列表
    public SoundInfo soundInfo;// 声音信息
    public VoteInfo voteInfo;// 投票信息
    public int responds;
    public int praises;
    public int comments;
    public SimpleUser user;
    public boolean isPraised;
    public int myVote; // 我的投票

    public static Topic parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return parse(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Topic parse(JSONObject json) {
        if (json == null)
            return null;
        Topic topic = new Topic();
        topic.id = json.optInt("id", -1);
        topic.uid = json.optInt("uid", -1);
        topic.cateId = json.optInt("cate_id", -1);
        // A missing type counts as a normal post.
        topic.type = json.optInt("type", TYPE_NORMAL);
        topic.content = json.optString("content", "");
        topic.time = json.optLong("time", -1);
        // The list is always created, so it is empty rather than null for non-image types or
        // unreadable media.
        topic.imgList = new ArrayList<String>();

        // Task-square, ad and unknown types skip media entirely.
        switch (topic.type) {
            case TYPE_NORMAL:
                String media = json.optString("media");
                if (!TextUtils.isEmpty(media)) {
                    try {
                        // media 是 JSON 字符串：{"imgs":["img_url1","img_url2","img_url3"]}
                        JSONObject mediaObj = new JSONObject(media);
                        // If imgs is missing, getJSONArray throws and the list stays empty.
                        JSONArray imgArray = mediaObj.getJSONArray("imgs");
                        int len = imgArray.length();
                        for (int i = 0; i < len; i++) {
                            String img = imgArray.optString(i);
                            topic.imgList.add(img);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case TYPE_AUDIO:
                // SoundInfo.parse gets an empty string when media is missing; that fails to parse
                // and leaves soundInfo null.
                topic.soundInfo = SoundInfo.parse(json.optString("media", ""));
                break;
            case TYPE_VOTE:
                topic.voteInfo = VoteInfo.parse(json.optString("media", ""));
                // optInt without a default gives 0 when my_vote is absent.
                topic.myVote = json.optInt("my_vote");
                break;
        }

        // Counters default to 0 and is_praised to false when absent.
        topic.responds = json.optInt("responds", 0);
        topic.praises = json.optInt("praises", 0);
        topic.comments = json.optInt("comments", 0);
        topic.user = SimpleUser.parse(json.optJSONObject("user_info"));
        topic.isPraised = json.optBoolean("is_praised", false);

        return topic;
    }

    public static String getOriginalImg(String image) {
        // Drops every "_thumb" occurrence, so "a_thumb.jpg" becomes "a.jpg"; null or empty input
        // gives an empty string.
        return !TextUtils.isEmpty(image) ? image.replace("_thumb", "") : "";
    }
}
