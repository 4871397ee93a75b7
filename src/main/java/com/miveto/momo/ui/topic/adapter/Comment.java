/*
 * Holds one comment on a topic and builds it from a JSON object, or from JSON text that is parsed
 * first; malformed text yields null after printing the stack trace.
 */
package com.miveto.momo.ui.topic.adapter;

import com.miveto.momo.models.SimpleUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {

    public int id;
    public int uid;
    public int topicId;
    public String content;
    public long time;
    public SimpleUser user;
    public int reId;
    public String reName;
    public String reContent;

    public static Comment parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            return parse(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Comment parse(JSONObject json) {
        if (json == null)
            return null;
        Comment comment = new Comment();
        // Missing id, uid, topic_id and time become -1, and missing strings become empty.
        comment.id = json.optInt("id", -1);
        comment.uid = json.optInt("uid", -1);
        comment.topicId = json.optInt("topic_id", -1);
        comment.content = json.optString("content", "");
        comment.time = json.optLong("time", -1);
        comment.user = SimpleUser.parse(json.optJSONObject("user_info"));
        // A missing re_id becomes 0, which CommentAdapter reads as no quoted reply, since it only
        // shows one when reId > 0.
        comment.reId = json.optInt("re_id", 0);
        comment.reName = json.optString("re_name", "");
        comment.reContent = json.optString("re_content", "");
        return comment;
    }

}
