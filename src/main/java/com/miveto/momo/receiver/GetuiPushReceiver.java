/*
 * Handles broadcasts from the Getui push SDK: it uploads a changed client id to the server, and it
 * turns pass-through payloads into local chat data or notifications. onReceive first sets the
 * shared fields (context, preferences, application, apiUrl) and then sends the intent down one of
 * two paths. Action 10001 sends a delivery receipt, decodes the payload as JSON and passes it to
 * manageTransmission. That method loads the blacklist into blackUids and then routes by "code":
 * 100 shows notifications for messages received while offline, and 110 acknowledges the message to
 * the server and stores goodnight messages in the per-user ChatDatabase. Every helper reads fields
 * set earlier in the same broadcast, so they must run only after onReceive and manageTransmission
 * have set them.
 */
package com.miveto.momo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.MfApplication;
import com.miveto.momo.im.IMMessage;
import com.miveto.momo.models.Goodnight;
import com.miveto.momo.models.Notice;
import com.miveto.momo.ui.chat.ChatContent;
import com.miveto.momo.ui.chat.ChatDatabase;
import com.miveto.momo.ui.chat.ChatRow;
import com.miveto.momo.ui.chat.ChatUserlogRow;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.NotificationUtils;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetuiPushReceiver extends BroadcastReceiver {
    private static final String TAG = GetuiPushReceiver.class.getSimpleName();

    private Context context;
    private MfApplication mApplication;
    private SharedPreferencesUtil sharedPreferencesUtil;
    private List<String> blackUids;

    private String apiUrl;

    /**
     * 服务提供商：个推
     */
    public static final String SERVICE_PROVIDER = "1";
    /**
     * 离线消息通知
     */
    public static final int CODE_OFFLINE_MESSAGE_NOTICE = 100;
    /**
     * Pass-through code whose data is a real message to store; the same value is echoed back as
     * "code" in the push_ack request.
     */
    public static final int CODE_OFFLINE_MESSAGE = 110;
    /**
     * 操作消息
     */
    public static final int CODE_OPERATION_MSG = 120;


    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
        mApplication = MfApplication.getApplication();
        apiUrl = sharedPreferencesUtil.getApiUrl();

        Bundle bundle = intent.getExtras();
        LogUtil.d(TAG, "onReceive() action=" + bundle.getInt("action"));
        // Only two actions are handled: 10001 carries a pass-through payload plus task and message
        // ids, and 10002 carries the client id. Any other action is ignored.
        switch (bundle.getInt("action")) {
            case 10001:
                // 透传消息
                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                LogUtil.d(TAG, "第三方回执接口调用" + (result ? "成功" : "失败"));

                if (payload != null) {
                    // Decodes the bytes with the platform default charset.
                    String data = new String(payload);
                    manageTransmission(data);
                }
                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                LogUtil.d(TAG, "CID===>" + cid);
                autoUploadPushToken(cid);
                break;

            default:
                break;
        }
    }

    /**
     * 检查变量，如果有变化则自动更新服务器push token
     *
     * @param pushDeviceToken 新的个推ClientID
     */
    private void autoUploadPushToken(String pushDeviceToken) {
        String existClientid = sharedPreferencesUtil.getGetuiClientid();
        // The new id is saved before the login check. A change seen while logged out is therefore
        // never uploaded later by this method unless the id changes again.
        if (!existClientid.equals(pushDeviceToken)) {
            sharedPreferencesUtil.setGetuiClientid(pushDeviceToken);

            String loginUid = sharedPreferencesUtil.getUid();
            String loginToken = sharedPreferencesUtil.getToken();
            if (CommonUtil.isEmpty(loginUid)
                    || CommonUtil.isEmpty(loginToken)) {
                // 没登陆则不上传
                return;
            }

            String url = apiUrl + "update_push_device_token";
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("uid", loginUid);
            params.addQueryStringParameter("token", loginToken);
            params.addQueryStringParameter("device_token", pushDeviceToken);
            params.addQueryStringParameter("service_provider", SERVICE_PROVIDER);
            HttpUtils http = new HttpUtils();
            // Fire-and-forget GET with no callback, so a failed upload is neither retried nor
            // noticed.
            http.send(HttpRequest.HttpMethod.GET, url, params, null);
        }
    }

    private void manageTransmission(String data) {
        LogUtil.d(TAG, "收到透传消息" + data);
        try {
            JSONObject customJson = new JSONObject(data);
            // A missing code becomes 0 and falls to the default branch. A missing data key gives
            // an empty string, which makes the handlers' JSONObject constructor throw, caught
            // below.
            int code = customJson.optInt("code", 0);
            String customData = customJson.optString("data");
            // The blacklist is re-read on every payload from a comma-separated string, e.g.
            // "12,34" becomes ["12","34"]. Sender ids are later compared as strings, so they must
            // match exactly.
            blackUids = CommonUtil.convertStrToList(sharedPreferencesUtil.getBlackUids(), ",");

            switch (code) {
                case CODE_OFFLINE_MESSAGE_NOTICE:
                    offlineMessageNotice(customData);
                    break;
                case CODE_OFFLINE_MESSAGE:
                    offlineMessage(customData);
                    break;
                case -1:
                    String activityName = customJson.optString("activity_name", "MainActivity");
                    String activityExtra = customJson.optString("data", "");
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing required key in either handler ends processing here with
            // only a stack trace.
            e.printStackTrace();
        }
    }

    private void offlineMessageNotice(String jstr) throws JSONException {
        LogUtil.d(TAG, "处理离线Message消息" + jstr);

	    // Skips the notification when no user is stored, and also when the application reports a
	    // live login.
	    if( CommonUtil.isEmpty(sharedPreferencesUtil.getUid()) || mApplication.isLogin() ) { // 没登陆或已在线，提前返回
            return;
        }
        JSONObject jsonObject = new JSONObject(jstr);
        // getInt, getString and getLong throw JSONException when a key is missing; only "count" is
        // optional and defaults to 1.
        int id = jsonObject.getInt("id");
        int sendId = jsonObject.getInt("send_id");
        int recvId = jsonObject.getInt("recv_id");
        String content = jsonObject.getString("content");
        int type = jsonObject.getInt("type");
        long time = jsonObject.getLong("time");
        int unread = jsonObject.optInt("count", 1);

        // Blacklisted senders are dropped after parsing, so a malformed payload still fails before
        // this check.
        if (blackUids.contains(sendId + "")) {
            LogUtil.d(TAG, "收到黑名单人信息,发送人：" + sendId);
            return;
        }

        // Message types other than chat and notice produce no notification.
        switch (type) {
            case IMMessage.MESSAGE_TYPE_CHAT:
                dealOfflineChatMessageNotice(sendId, recvId, content, time, unread);
                break;
            case IMMessage.MESSAGE_TYPE_NOTICE:
                dealOfflineNoticeMessageNotice(sendId, recvId, content, time);
                break;
        }
    }

    /**
     * 处理离线的私信 类型 1
     * @param sendId 发送者id
     * @param recvId 接收者id
     * @param content 内容
     * @param time 离线产生时间
     * @param unread 通知重叠的数目
     */
    private void dealOfflineChatMessageNotice(int sendId, int recvId, String
            content, long time, int unread) {
        ChatContent chatContent = new ChatContent(content);
        if (chatContent != null && chatContent.getType() != 1000) { // 不是wink消息则生成通知
            // 离线消息只能是接收操作
            ChatRow chatRow = new ChatRow();
            chatRow.setSendId(sendId);
            chatRow.setRecvId(recvId);
            chatRow.setState(IMMessage.MESSAGE_STATE_RECV);
            chatRow.setContent(content);
            chatRow.setType(IMMessage.MESSAGE_TYPE_CHAT);
            chatRow.setTime(time);

            final ChatUserlogRow logRow = new ChatUserlogRow();
            logRow.setUid(chatRow.getSendId());
            // The row always records one unread message, while the notification gets the separate
            // unread count from the payload.
            logRow.setUnread(1);
            logRow.setContent(chatRow.getContent());
            logRow.setTime(chatRow.getTime());

            MyRequestParams params = new MyRequestParams();
            params.addQueryStringParameter("user_id", logRow.getUid() + "");
            params.addBaseQueryStringParameter(context);

            HttpUtils httpUtils = new HttpUtils();
            // The notification appears only after get_simple_user returns the sender's nickname
            // and avatar. A failed request shows nothing.
            httpUtils.send(HttpRequest.HttpMethod.GET, apiUrl
                    + "get_simple_user", params, new RequestCallBack<String>()
            {
                @Override
                public void onFailure(HttpException e, String s) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // A response without a "data" object throws here and is caught, so no
                        // notification is shown.
                        JSONObject data = new JSONObject(responseInfo.result).getJSONObject("data");
                        String name = data.optString("nickname");
                        String avatar = data.optString("avatar");
                        logRow.setName(name);
                        logRow.setAvatar(avatar);
                        NotificationUtils.showOfflineChatNotification
                                (context, logRow, unread, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 处理离线的通知 类型 2
     * @param sendId 发送者id
     * @param recvId 接收者id
     * @param content 内容
     * @param time 离线产生时间
     */
    private void dealOfflineNoticeMessageNotice(int sendId, int recvId, String
            content, long time) {
        ChatRow chatRow = new ChatRow();
        chatRow.setSendId(sendId);
        chatRow.setRecvId(recvId);
        chatRow.setState(IMMessage.MESSAGE_STATE_RECV);
        chatRow.setContent(content);
        chatRow.setType(IMMessage.MESSAGE_TYPE_NOTICE);
        chatRow.setTime(time);

        Notice notice = Notice.parse(chatRow.getContent());
        // Builds the text as the sender's nickname, a space, then the notice content, e.g. "Amy
        // liked your post".
        String noticeText = notice.user.nickname + " " + notice.content;

        NotificationUtils.showOfflineNoticeNotification(context, noticeText, 1);
    }

    private void offlineMessage(String jstr) throws JSONException {
        LogUtil.d(TAG, "处理推送的Message消息" + jstr);
        // Unlike the notice path, only the stored uid is checked, so these messages are processed
        // even while the app is logged in.
        if (CommonUtil.isEmpty(sharedPreferencesUtil.getUid())) { // 没登陆，提前返回
            return;
        }
        JSONObject jsonObject = new JSONObject(jstr);
        int messageId = jsonObject.getInt("id");
        int sendId = jsonObject.getInt("send_id");
        int recvId = jsonObject.getInt("recv_id");
        String content = jsonObject.getString("content");
        int type = jsonObject.getInt("type");
        long time = jsonObject.getLong("time");

        // The acknowledgement is sent before the blacklist check, so messages from blacklisted
        // senders are still acknowledged to the server.
        ackOfflineMessage(recvId, messageId);

        if (blackUids.contains(sendId + "")) {
            LogUtil.d(TAG, "收到黑名单人信息,发送人：" + sendId);
            return;
        }

        // Only custom (DIY) messages are handled; any other type is acknowledged and then dropped.
        switch (type) {
            case IMMessage.MESSAGE_TYPE_DIY:
                dealGoodnightMessage(sendId, recvId, content, time);
                break;
        }

    }

    /**
     * 简单处理Goodnight离线消息
     * @param sendId 发送者id
     * @param recvId 接收者id
     * @param content 内容
     * @param time 离线产生时间
     */
    private void dealGoodnightMessage(int sendId, int recvId, String content,
                                      long time) {
        LogUtil.d(TAG, "处理晚安消息" + content);
        Goodnight goodnight = Goodnight.parse(content);
        // offlineMessage has already checked that the uid is non-empty; parseInt still throws if
        // it is not numeric.
        int uid = Integer.parseInt(sharedPreferencesUtil.getUid());
        // goodnight离线消息只能是接收操作
        ChatRow chatRow = new ChatRow();
        chatRow.setSendId(sendId);
        chatRow.setRecvId(recvId);
        chatRow.setState(IMMessage.MESSAGE_STATE_RECV);
        chatRow.setContent(content);
        chatRow.setType(IMMessage.MESSAGE_TYPE_DIY);
        chatRow.setTime(time);

        // The database is opened for the logged-in user's uid, so each user's stored rows stay
        // separate.
        ChatDatabase db = new ChatDatabase(context, uid);
        // The id returned by insert is stored on the row, but the row is not used again after
        // this.
        chatRow.setLogId(db.insert(chatRow, "", ""));
    }

    /**
     * 收到离线的Message时候把确认自己已经接收到消息
     * @param uid 接收者id
     * @param messageId 消息id
     */
    private void ackOfflineMessage(int uid, int messageId) {
        LogUtil.d(TAG, "确认已经接收到message消息");
        String url = apiUrl + "push_ack";
        MyRequestParams params = new MyRequestParams();
        // Identifies the message by its code and id; the request helper appends the base
        // parameters, and the response is ignored.
        params.addQueryStringParameter("code", "" + CODE_OFFLINE_MESSAGE);
        params.addQueryStringParameter("message_id", "" + messageId);
        params.addBaseQueryStringParameter(context);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params,
                null);
    }

}
