/*
 * Shows the conversation list on the message tab. onCreateView opens ChatUserlogDatabase and
 * ChatDatabase for the stored uid, builds the header with the notice entry, unread badge and
 * banner, and loads the rows. It then wires the click handlers and registers a receiver. The
 * receiver reloads the list and the badge on conversation-update broadcasts, and may show the
 * banner on online-config broadcasts. Long-pressing a row offers stick or unstick and delete, and
 * each change reloads from the database through initChatRowList.
 */
package com.miveto.momo.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.ui.activity.NoticeActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.ui.chat.ChatDatabase;
import com.miveto.momo.ui.chat.ChatIMUtil;
import com.miveto.momo.ui.chat.ChatUserlogDatabase;
import com.miveto.momo.ui.chat.ChatUserlogListAdapter;
import com.miveto.momo.ui.chat.ChatUserlogRow;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.NotificationUtils;
import com.miveto.momo.util.OnlineConfigUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class FragmentMessage extends Fragment {

    private static final String TAG = FragmentMessage.class.getSimpleName();
    private View mView;
    private ListView chatLogList;
    /**
     * Handed to the adapter on the first load only; later reloads refill the adapter through clear
     * and addAll.
     */
    private List<ChatUserlogRow> chatUserlogRows;
    private ChatUserlogDatabase chatUserlogDatabase;
    private ChatDatabase chatDatabase;
    private ChatUserlogListAdapter chatUserlogListAdapter;
    private LinearLayout layout_empty_msg, layout_notice;
    private Context context;
    private ViewGroup layout_banner;
    private SharedPreferencesUtil sharedPreferencesUtil;

    private MyReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.main_fragment_message, container, false);
        context = getActivity();
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);

        // getUid must hold a decimal integer; otherwise parseInt throws NumberFormatException and
        // the view is never created.
        chatUserlogDatabase = new ChatUserlogDatabase(context,
                Integer.parseInt(sharedPreferencesUtil.getUid()));
        chatDatabase = new ChatDatabase(getActivity(),
                Integer.parseInt(sharedPreferencesUtil.getUid()));

        // initComponent must run first, because initNotice, initChatRowList and bindEvent use the
        // views it looks up.
        initComponent();
        initNotice();
        initChatRowList();
        bindEvent();

        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_CONVERSATION);
        filter.addAction("android.intent.action.BROADCAST_ONLINE_CONFIG");
        // Registered on the activity, so onDestroy must unregister it there.
        getActivity().registerReceiver(receiver, filter);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG); // 统计页面
        // Each time the page is shown, the chat and offline notifications are cancelled and both
        // unread counters are reset.
        NotificationUtils.cancelNotification(NotificationUtils.ID_CHAT);
        NotificationUtils.cancelNotification(NotificationUtils.ID_OFFLINE_NOTICE);
        sharedPreferencesUtil.clearChatUnreadMsg();
        NotificationUtils.cancelNotification(NotificationUtils.ID_OFFLINE_CHAT);
        sharedPreferencesUtil.setChatOfflineMsgCount(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            // Pairs with the registration in onCreateView.
            getActivity().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    private void initComponent() {
        TextView tv = (TextView) mView.findViewById(R.id.tvTopTitle);
        tv.setText("消息");
        chatLogList = (ListView) mView.findViewById(R.id.chatLogList);
        layout_empty_msg = (LinearLayout) mView.findViewById(R.id.layout_empty_msg);
        // Inflated with no parent and added as a list header at the end of this method.
        LinearLayout headerView = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.layout_message_header, null);
        layout_notice = (LinearLayout) headerView.findViewById(R.id.layout_notice);
        tv_notice_unread = (TextView) headerView.findViewById(R.id.tv_notice_unread);
        layout_banner = (ViewGroup) headerView.findViewById(R.id.layout_banner);
        // open banner
        int isOpen = OnlineConfigUtil.getInstance(context).getConfig(
                "message_top_ad_banner_state", 0);
        // The banner is only ever turned on here. Any value but 1, including the default 0 when
        // the key is absent, leaves it as the layout sets it.
        if (isOpen == 1) {
            layout_banner.setVisibility(View.VISIBLE);
        }
        // A non-selectable header does not fire the row listeners, so the notice entry handles its
        // own clicks. getItemAtPosition goes through the list's header-aware adapter, so positions
        // need no offset.
        chatLogList.addHeaderView(headerView, null, false);
    }

    /**
     * Filled in initComponent and updated by initNotice.
     */
    private TextView tv_notice_unread;

    private void bindEvent() {
        layout_notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), NoticeActivity.class);
                startActivity(i);
            }
        });
        chatLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatUserlogRow chatUserlogRow = (ChatUserlogRow) parent.getItemAtPosition(position);
                Intent intent = ChatActivity.createIntent(getActivity(), chatUserlogRow.getUid(),
                        chatUserlogRow.getName(), chatUserlogRow.getAvatar());
                startActivity(intent);
            }
        });
        chatLogList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ChatUserlogRow item = (ChatUserlogRow) parent.getItemAtPosition(position);
                String[] mItems;
                String stickTitle;
                // A stick time above 100 counts as stuck, so the menu offers "取消置顶". Otherwise,
                // for example 0, it offers "置顶".
                if (item.getStickTime() > 100) {
                    stickTitle = "取消置顶";
                } else {
                    stickTitle = "置顶";
                }
                mItems = new String[] { stickTitle, "删除" };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("你想要的操作");
                builder.setItems(mItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the stick or unstick entry and index 1 is delete, matching
                        // the order of mItems.
                        if (which == 0) {
                            // 置顶
                            if (item.getStickTime() > 100) {
                                // Toggles from the state the row had when the menu opened, then
                                // reloads so the new order shows.
                                chatUserlogDatabase.stickWithUserId(item.getUid(), false);
                            } else {
                                chatUserlogDatabase.stickWithUserId(item.getUid(), true);
                            }
                            initChatRowList();
                        } else {
                            // Deletion asks for confirmation first; cancel does nothing.
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(R.string.delete_conversation_confirm)
                                    .setPositiveButton(R.string.confirm,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                        int which) {
                                                    // Removes the conversation row and its messages from
                                                    // both databases. For the messages it opens a new
                                                    // ChatDatabase for the same uid.
                                                    chatUserlogDatabase.deleteWithUserId(item
                                                            .getUid());
                                                    ChatDatabase db = new ChatDatabase(
                                                            getActivity(), Integer
                                                                    .parseInt(sharedPreferencesUtil
                                                                            .getUid()));
                                                    db.deleteWithUserId(item.getUid());
                                                    initChatRowList();
                                                }
                                            })
                                    .setNegativeButton(R.string.cancel, null).show();
                        }
                    }
                });

                builder.create().show();
                // Returning true consumes the long press, so the normal item click does not also
                // open the chat.
                return true;
            }
        });

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initBannerAd();
        }
    }

    private void initBannerAd() {
    }

    private void initChatRowList() {
        // After the first load, the same adapter is refilled rather than replaced.
        if (chatUserlogListAdapter != null) {
            chatUserlogListAdapter.clear();
            chatUserlogListAdapter.addAll(chatUserlogDatabase.select());
            chatUserlogListAdapter.notifyDataSetChanged();
        } else {
            chatUserlogRows = chatUserlogDatabase.select();
            chatUserlogListAdapter = new ChatUserlogListAdapter(getActivity(), chatUserlogRows);
            chatLogList.setAdapter(chatUserlogListAdapter);
        }
        // 如果当前适配器为空，显示空消息图片
        if (chatUserlogListAdapter.isEmpty()) {
            layout_empty_msg.setVisibility(View.VISIBLE);
        } else {
            chatLogList.setVisibility(View.VISIBLE);
            layout_empty_msg.setVisibility(View.GONE);
        }
    }

    /**
     * 获取是否存在未读通知
     *
     */
    private void initNotice() {
        // A count above 0 is shown as a number; 0 clears the badge instead of showing "0".
        int count = chatDatabase.countUnradByUid(100);
        if (count > 0) {
            tv_notice_unread.setText(count + "");
        } else {
            tv_notice_unread.setText("");
        }
    }

    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context mCtx, Intent intent) {
            String action = intent.getAction();
            LogUtil.d(TAG, "onReceive: " + action);
            // Both broadcasts are checked independently; each action matches only one branch.
            if (ChatIMUtil.IM_BROADCAST_ACTION_UPDATE_CONVERSATION.equals(action)) {
                initChatRowList();
                initNotice();
            }
            if ("android.intent.action.BROADCAST_ONLINE_CONFIG".equals(action)) {
                // Reads the config again when it arrives. As in initComponent, a value of 1 only
                // shows the banner and nothing here hides it.
                int isOpen = OnlineConfigUtil.getInstance(context).getConfig(
                        "message_top_ad_banner_state", 0);
                if (isOpen == 1) {
                    layout_banner.setVisibility(View.VISIBLE);
                }
                initBannerAd();
            }
        }

    }

}
