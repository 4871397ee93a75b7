/*
 * Shows one topic and its comments, fetched by a topic id passed in the launching intent. onCreate
 * reads the API and image base URLs, builds the views, binds listeners and calls initWallList.
 * That load fetches topic_detail and fills topic, the comment adapter and commentOffset, then
 * calls assignDetail to fill the header and attach the listeners that need the topic. The topic
 * sits in a list header above a pull-to-refresh comment list: pull-down reruns the full load, and
 * pull-up calls getMoreWall, which sends commentOffset and appends the next page. Commenting,
 * praising, deleting and reporting each send their own HttpUtils request; reId decides whether a
 * new comment replies to another comment.
 */
package com.miveto.momo.ui.topic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.R;
import com.miveto.momo.ui.activity.TouchGalleryActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.topic.adapter.Comment;
import com.miveto.momo.ui.topic.adapter.CommentAdapter;
import com.miveto.momo.ui.topic.adapter.Topic;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.RedirectUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.miveto.momo.widget.ActionSheet;
import com.miveto.momo.widget.LoadingProgress;
import com.miveto.momo.widget.SharePanel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题详情
 */
public class TopicDetailActivity extends BaseActivity {

    /**
     * Intent extra holding the int topic id; onCreate closes the screen when the extra is absent.
     */
    public static final String KEY_TOPIC_ID = "key_topic_id";

    private View layout_detail_wrap;
    private ImageView img_avatar;
    private TextView tv_name;
    private TextView tv_time;
    private View layout_more_ctrl;
    private TextView tv_content;
    private View layout_img_1;
    private View layout_img_2;
    private ImageView img_like_btn;
    private ImageView img_msg_btn;
    private ImageView img_share_btn;

    private TextView tv_views;

    /**
     * Parallel to pic_wrap_list: index i in both lists is the same picture slot, and assignDetail
     * fills them by image index.
     */
    private ArrayList<ImageView> img_pic_list;

    private ArrayList<View> pic_wrap_list;

    private ImageView img_del_btn;


    private TextView tv_loves;


    /**
     * Replaced by each successful topic_detail load and null before the first one, which is why
     * comment() checks it before touching the count.
     */
    private Topic topic;

    private PullToRefreshListView mPullRefreshListView;
    private ListView lv_comment;
    private CommentAdapter commentAdapter;

    private TextView tv_send;
    private EditText et_input;

    private TextView tv_comment_title_count;
    private Button btnTopRight;
    /**
     * Id of the comment being replied to, or 0 for a comment on the topic itself; sent as re_id
     * and changed only by tapping a comment row or the topic body.
     */
    private int reId = 0;

    private String apiUrl;
    private int topicId;
    /**
     * Paging cursor from the server; each full load resets it to "", and each page replaces it
     * with the offset that page returns.
     */
    private String commentOffset;
    /**
     * Base prefix joined to the relative avatar and picture paths that the topic carries.
     */
    private String imageUrl;
    private SharedPreferencesUtil sharedPreferencesUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);

        // The API base URL is read once here, so every request made by this screen uses the value
        // current at creation.
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
        apiUrl = sharedPreferencesUtil.getApiUrl();
        imageUrl = sharedPreferencesUtil.getImageUrl();

        // getIntExtra's default of 0 is never reached, because the extra must be present to enter
        // this branch.
        if (getIntent() != null && getIntent().hasExtra(KEY_TOPIC_ID)) {
            topicId = getIntent().getIntExtra(KEY_TOPIC_ID, 0);
        } else {
            Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT)
                    .show();
            finish();
            // finish() only schedules the close, so the return is what stops the view setup and
            // the request from running without a topic id.
            return;
        }

        // Order matters: bindEvent uses views found by initComponent, and initWallList sets
        // adapters on the list built there.
        initComponent();
        bindEvent();
        initWallList(false);// 初始化下方列表，调用接口

    }

    private void initComponent() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("话题详情");
        btnTopRight = (Button) findViewById(R.id.btnTopRightBtn);

        // bottom
        et_input = (EditText) findViewById(R.id.et_input);
        tv_send = (TextView) findViewById(R.id.tv_send);

        // comment
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // The (false, true) proxy covers only the end-of-list indicator, so these labels apply to
        // the pull-up that loads more comments.
        mPullRefreshListView.getLoadingLayoutProxy(false, true)
                .setPullLabel("查看更多");
        mPullRefreshListView.getLoadingLayoutProxy(false, true)
                .setRefreshingLabel("疯狂加载中...");
        mPullRefreshListView.getLoadingLayoutProxy(false, true)
                .setReleaseLabel("松开加载");
        mPullRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // Passing true makes the load end the pull-down animation when it finishes
                        // or fails.
                        initWallList(true);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 加载更多
                        getMoreWall();
                    }

                });
        lv_comment = mPullRefreshListView.getRefreshableView();
        // The long-click listener below returns false, so a long press is not consumed and can
        // still open the context menu registered here.
        registerForContextMenu(lv_comment);

        // header
        LinearLayout headerView = (LinearLayout) (getLayoutInflater()
                .inflate(R.layout.layout_topic_detail, null));
        // Tapping this area resets the input to a plain topic comment (see bindEvent).
        layout_detail_wrap = headerView.findViewById(R.id.layout_detail_wrap);

        img_avatar = (ImageView) headerView.findViewById(R.id.img_avatar);
        tv_name = (TextView) headerView.findViewById(R.id.tv_name);
        tv_time = (TextView) headerView.findViewById(R.id.tv_time);
        layout_more_ctrl = headerView.findViewById(R.id.layout_more_ctrl);
        tv_content = (TextView) headerView.findViewById(R.id.tv_content);
        layout_img_1 = headerView.findViewById(R.id.layout_img_1);
        layout_img_2 = headerView.findViewById(R.id.layout_img_2);
        // The six wrappers are added in display order, so slot i shows picture i.
        pic_wrap_list = new ArrayList<View>();
        pic_wrap_list.add(headerView.findViewById(R.id.layout_pic_wrap_1));
        pic_wrap_list.add(headerView.findViewById(R.id.layout_pic_wrap_2));
        pic_wrap_list.add(headerView.findViewById(R.id.layout_pic_wrap_3));

        pic_wrap_list.add(headerView.findViewById(R.id.layout_pic_wrap_4));
        pic_wrap_list.add(headerView.findViewById(R.id.layout_pic_wrap_5));
        pic_wrap_list.add(headerView.findViewById(R.id.layout_pic_wrap_6));

        img_pic_list = new ArrayList<ImageView>();
        img_pic_list.add((ImageView) headerView.findViewById(R.id.img_pic_1));
        img_pic_list.add((ImageView) headerView.findViewById(R.id.img_pic_2));
        img_pic_list.add((ImageView) headerView.findViewById(R.id.img_pic_3));
        img_pic_list.add((ImageView) headerView.findViewById(R.id.img_pic_4));
        img_pic_list.add((ImageView) headerView.findViewById(R.id.img_pic_5));
        img_pic_list.add((ImageView) headerView.findViewById(R.id.img_pic_6));

        tv_loves = (TextView) headerView.findViewById(R.id.tv_loves);
        tv_views = (TextView) headerView.findViewById(R.id.tv_views);

        img_share_btn = (ImageView) headerView.findViewById(R.id.img_share_btn);
        img_msg_btn = (ImageView) headerView.findViewById(R.id.img_msg_btn);
        img_like_btn = (ImageView) headerView.findViewById(R.id.img_like_btn);
        img_del_btn = (ImageView) headerView.findViewById(R.id.img_del_btn);
        tv_comment_title_count = (TextView) headerView
                .findViewById(R.id.tv_comment_title_count);

        // The header is added before any adapter is set, which older Android versions require. It
        // is passed as not selectable, so item clicks never report it as a comment.
        lv_comment.addHeaderView(headerView, null, false);
    }

    private void bindEvent() {
        findViewById(R.id.ivTopLeftImg).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // lv_comment
        lv_comment.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Returning false leaves the long press unhandled, so the list can still show its
                // context menu.
                return false;
            }
        });
        lv_comment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getItemAtPosition goes through the list's wrapping adapter, so the position,
                // which counts the header, still maps to the right Comment.
                Comment comment = (Comment) parent.getItemAtPosition(position);
                et_input.setHint("回复 " + comment.user.nickname);
                // The next comment sent replies to this one until another row or the topic body is
                // tapped.
                reId = comment.id;
            }
        });

        // tv_send
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment is sent only when AppUtil.checkLogin returns true.
                if (AppUtil.checkLogin(context)) {
                    comment();
                }
            }
        });

        layout_detail_wrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_input.setHint("评论");
                // 0 means the comment targets the topic itself rather than a reply.
                reId = 0;
            }
        });
    }

    // 初始化下方列表数据
    private void initWallList(boolean isReflesh) {
        // Clears the old comments at once; if the request fails, the list stays empty with this
        // adapter.
        commentAdapter = new CommentAdapter(context, null);
        lv_comment.setAdapter(commentAdapter);
        // The cursor is cleared so that a pull-up before this load finishes does not reuse the
        // previous cursor.
        commentOffset = "";

        String url = apiUrl + "topic_detail";

        MyRequestParams params = new MyRequestParams();
        params.addBaseQueryStringParameter(context);
        params.addQueryStringParameter("topic_id", topicId + "");

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT)
                        .show();
                // The first load from onCreate passes false because no refresh gesture is running
                // that needs to be ended.
                if (isReflesh) {
                    mPullRefreshListView.onRefreshComplete();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtil.d("topic_detail", "topic详情请求返回：" + responseInfo.result);
                try {
                    JSONObject result = new JSONObject(responseInfo.result);
                    // Status 1 means success; any other status shows the server's msg and leaves
                    // the view as cleared above.
                    if (result.getInt("status") == 1) {

                        JSONObject data = result.getJSONObject("data");

                        topic = Topic.parse(data.getJSONObject("topic"));

                        JSONObject commentData = data.getJSONObject("comment_data");
                        // optString gives "" when offset is missing, so the next getMoreWall then
                        // sends an empty offset.
                        commentOffset = commentData.optString("offset");

                        JSONArray results = commentData.getJSONArray("results");
                        int length = results.length();

                        ArrayList<Comment> itemArray = new ArrayList<Comment>();

                        for (int i = 0; i < length; i++) {
                            JSONObject jObj = results.getJSONObject(i);
                            Comment item = Comment.parse(jObj);
                            itemArray.add(item);
                        }

                        // A new adapter replaces the list contents on every full load; only
                        // getMoreWall appends to an existing adapter.
                        commentAdapter = new CommentAdapter(context, itemArray);
                        lv_comment.setAdapter(commentAdapter);

                        // Runs after topic is set, because assignDetail reads that field and
                        // returns early if it is null.
                        assignDetail();
                    } else {
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Placed after the try so that a malformed response still ends the pull-down
                // animation.
                if (isReflesh) {
                    mPullRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    // 加载更多
    private void getMoreWall() {
        String url = apiUrl + "topic_comments";

        MyRequestParams params = new MyRequestParams();
        params.addBaseQueryStringParameter(context);
        params.addQueryStringParameter("topic_id", topicId + "");
        // Sends the cursor from the last full load or the last page, so each request asks for the
        // comments after those already shown.
        params.addQueryStringParameter("offset", commentOffset);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT)
                        .show();
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtil.d("topic_detail", "topic详情请求返回：" + responseInfo.result);
                try {
                    JSONObject result = new JSONObject(responseInfo.result);
                    if (result.getInt("status") == 1) {

                        JSONObject data = result.getJSONObject("data");

                        // A page keeps offset directly under data, unlike the full load, which
                        // keeps it under comment_data.
                        commentOffset = data.optString("offset");

                        JSONArray results = data.getJSONArray("results");
                        int length = results.length();

                        ArrayList<Comment> itemArray = new ArrayList<Comment>();

                        for (int i = 0; i < length; i++) {
                            JSONObject jObj = results.getJSONObject(i);
                            Comment item = Comment.parse(jObj);
                            itemArray.add(item);
                        }

                        // Appends to the adapter made by the latest full load, keeping comments
                        // already on screen.
                        commentAdapter.addAll(itemArray);
                        commentAdapter.notifyDataSetChanged();
                    } else if (result.getInt("status") == 2) {

                    } else {
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called on every success path, including status 2 and JSON errors, so the pull-up
                // indicator always resets.
                mPullRefreshListView.onRefreshComplete();
            }
        });
    }

    private void assignDetail() {

        // Guards every later line, because they all dereference topic.
        if (topic == null) {
            Toast.makeText(context, "参数错误", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        tv_name.setText(topic.user.nickname);
        tv_time.setText(CommonUtil.getChatLogTime(context, topic.time));

        ImageLoader.getInstance().displayImage(imageUrl + topic.user.avatar, img_avatar, AppUtil.avatarDisplayImageOptions());

        if (!CommonUtil.isEmpty(topic.content)) {
            tv_content.setText(topic.content);
            tv_content.setVisibility(View.VISIBLE);
        } else {
            tv_content.setVisibility(View.GONE);
        }

        // The + "" turns the count into text; setText(int) would treat the number as a resource
        // id.
        tv_loves.setText(topic.praises + "");
        // For example, comments = 12 shows "(12条)".
        tv_comment_title_count.setText("(" + topic.comments + "条)");

        if (topic.isPraised) {
            setLikeState(true);
        } else {
            setLikeState(false);
        }
        // 自己的话题显示删除按钮，否则显示私信按钮
        if ((topic.uid + "").equals(sharedPreferencesUtil.getUid())) {
            img_del_btn.setVisibility(View.VISIBLE);
            img_msg_btn.setVisibility(View.GONE);
        } else {
            img_del_btn.setVisibility(View.GONE);
            img_msg_btn.setVisibility(View.VISIBLE);
        }

        // These listeners are set again on every refresh. setOnClickListener replaces the previous
        // one, so they do not stack, and each one reads the topic field when clicked.
        img_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RedirectUtil.showProfile(context, topic.uid + "");
            }
        });

        tv_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RedirectUtil.showProfile(context, topic.uid + "");
            }
        });

        img_msg_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        img_like_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count and icon change before the request. For example, praises 5 and not
                // praised becomes 6 and praised, and a second tap goes back to 5.
                if (topic.isPraised) {
                    topic.praises = topic.praises - 1;
                    tv_loves.setText(topic.praises + "");
                    topic.isPraised = false;
                    setLikeState(false);
                } else {
                    topic.praises = topic.praises + 1;
                    tv_loves.setText(topic.praises + "");
                    topic.isPraised = true;
                    setLikeState(true);
                }
                // The request is the same in both directions; only the local state shows whether
                // this tap liked or unliked.
                praise(context, apiUrl, topic.id);

            }
        });

        img_share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context, "show_share");
                // The activity theme is switched before the panel is built, since a view resolves
                // its style attributes from the context when it is created.
                setTheme(R.style.ActionSheetStyleIOS7);
                SharePanel sharePanel = new SharePanel(context);
                sharePanel.setCancelButtonTitle("取消");
                sharePanel.setItemClickListener(mSharePanelClickListener);
                sharePanel.setCancelableOnTouchMenuOutside(true);
                sharePanel.showMenu();
            }
        });

        layout_more_ctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTheme(R.style.ActionSheetStyleIOS7);
                ActionSheet sheetView = new ActionSheet(context);
                sheetView.setCancelButtonTitle("取消");
                // The order of these items matches report types 0, 1 and 2 as mapped in
                // reportSheetItemClickListener.
                sheetView.addItems(
                        "举报：广告、色情内容", "举报：与本频道主题不相关", "举报：其他"
                );
                sheetView.setItemClickListener(reportSheetItemClickListener);
                sheetView.setCancelableOnTouchMenuOutside(true);
                sheetView.showMenu();
            }
        });

        img_del_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setMessage("每天可以删除的次数有限，确定要删除？")
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Passes the topic field as it is when the button is
                                        // confirmed, so delete uses the id of the latest loaded
                                        // topic.
                                        delete(context, apiUrl, topic);
                                    }
                                }).setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        // 图片列表
        if (topic.imgList == null || topic.imgList.size() <= 0) {
            layout_img_1.setVisibility(View.GONE);
            layout_img_2.setVisibility(View.GONE);
        } else {
            layout_img_1.setVisibility(View.VISIBLE);
            // The second row appears only past three images; for example, 5 images shows both rows
            // with slots 0 to 4 visible and slot 5 hidden.
            if (topic.imgList.size() > 3) {
                layout_img_2.setVisibility(View.VISIBLE);
            } else {
                layout_img_2.setVisibility(View.GONE);
            }
            // All slots are hidden first, because a refresh may bring fewer images than the
            // previous load showed.
            for (View pic_wrap : pic_wrap_list) {
                pic_wrap.setVisibility(View.GONE);
            }
            // Image i uses slot i of the six slot lists, so the topic must carry no more than six
            // images.
            int length = topic.imgList.size();
            for (int i = 0; i < length; i++) {
                pic_wrap_list.get(i).setVisibility(View.VISIBLE);

                String img = imageUrl + topic.imgList.get(i);
                if (length == 1) {
                    img = Topic.getOriginalImg(img);// 仅一张图时显示原图
                }
                ImageLoader.getInstance().displayImage(img, img_pic_list.get(i),
                        AppUtil.commonImgOpions(true));
                // Copies the loop index into a final local so that the click listener can capture
                // it.
                final int position = i;
                img_pic_list.get(i).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The gallery gets the original-size URL of every image plus the
                                // tapped index, so it opens on that picture and can page to the
                                // rest.
                                ArrayList<String> list = new ArrayList<String>();
                                for (String img : topic.imgList) {
                                    list.add(imageUrl
                                            + Topic.getOriginalImg(img));
                                }

                                Intent intent = new Intent(context,
                                        TouchGalleryActivity.class);
                                intent.putExtra(TouchGalleryActivity.KEY_TYPE, TouchGalleryActivity.TYPE_URL);
                                intent.putStringArrayListExtra(
                                        TouchGalleryActivity.KEY_ITEMLIST,
                                        list);
                                intent.putExtra(TouchGalleryActivity.KEY_POSITION,
                                        position);
                                startActivity(intent);
                            }
                        });
            }
        }

    }

    /**
     * Changes only the icon; callers update praises and tv_loves themselves.
     */
    protected void setLikeState(boolean isPraised) {

        if (isPraised) {
            img_like_btn.setImageResource(R.drawable.icon_love_selected);
        } else {
            img_like_btn.setImageResource(R.drawable.icon_love);
        }
    }

    private void comment() {
        // The text is trimmed, so input made only of spaces counts as empty and sends nothing.
        String content = et_input.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {

            // The input is cleared before the request is sent, so the text is not restored if
            // sending fails.
            et_input.setText("");

            String url = apiUrl + "comment_topic";

            MyRequestParams params = new MyRequestParams();
            params.addBaseQueryStringParameter(context);
            params.addBodyParameter("topic_id", topicId + "");
            params.addBodyParameter("content", content);
            // 0 posts a comment on the topic; any other value posts a reply to the comment with
            // that id.
            params.addBodyParameter("re_id", reId + "");

            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<String>() {

                        // Created in onStart and dismissed in both onFailure and onSuccess, so the
                        // progress dialog closes whatever the result.
                        LoadingProgress loadingProgress;

                        @Override
                        public void onStart() {
                            super.onStart();
                            loadingProgress = new LoadingProgress(context, "");
                            loadingProgress.show();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            loadingProgress.dismiss();
                            Toast.makeText(context, R.string.http_failure,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            loadingProgress.dismiss();
                            LogUtil.d("love_show", "评论一个topic请求返回："
                                    + responseInfo.result);
                            try {
                                JSONObject result = new JSONObject(
                                        responseInfo.result);
                                // On any status other than 1, the server's msg is shown and the
                                // list and count stay as they were.
                                if (result.getInt("status") == 1) {

                                    JSONObject data = result
                                            .getJSONObject("data");
                                    Comment comment = Comment.parse(data
                                            .getJSONObject("comment"));
                                    // The new comment goes to the top of the list, and the header
                                    // count, if the topic has loaded, is raised by one locally
                                    // instead of reloading.
                                    commentAdapter.add(0, comment);
                                    commentAdapter.notifyDataSetChanged();
                                    Toast.makeText(context, "评论成功", Toast.LENGTH_SHORT).show();
                                    if (topic != null) {
                                        topic.comments = topic.comments + 1;
                                        tv_comment_title_count.setText("("
                                                + topic.comments + "条)");
                                    }
                                } else {
                                    Toast.makeText(context,
                                            result.getString("msg"),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
        }
    }

    /**
     * The apiUrl and topicId parameters shadow the fields of the same names, and the caller passes
     * the field values; toasts use mCtx.
     */
    private void praise(final Context mCtx, String apiUrl, int topicId) {

        String url = apiUrl + "praise_topic";

        MyRequestParams params = new MyRequestParams();
        params.addBaseQueryStringParameter(context);
        params.addQueryStringParameter("topic_id", topicId + "");

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                Toast.makeText(mCtx, R.string.http_failure, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                LogUtil.d("love_show", "赞一个请求返回：" + responseInfo.result);
                try {
                    JSONObject result = new JSONObject(responseInfo.result);
                    // Success shows nothing, because the icon and count were already changed
                    // before the call.
                    if (result.getInt("status") == 1) {

                    } else {
                        Toast.makeText(mCtx, result.getString("msg"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Sends delete_topic for the given topic's id behind a progress dialog, then closes the screen
     * once the server confirms.
     */
    private void delete(final Context mCtx, String apiUrl, Topic topic) {

        String url = apiUrl + "delete_topic";

        MyRequestParams params = new MyRequestParams();
        params.addBaseQueryStringParameter(context);
        params.addQueryStringParameter("topic_id", topic.id + "");

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            LoadingProgress loadingProgress;

            @Override
            public void onStart() {
                super.onStart();
                loadingProgress = new LoadingProgress(mCtx, "");
                loadingProgress.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                loadingProgress.dismiss();
                Toast.makeText(mCtx, R.string.http_failure, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                LogUtil.d("delete_show", "删除一个请求返回：" + responseInfo.result);
                // The dialog is dismissed before parsing, so a JSON error cannot leave it on
                // screen.
                loadingProgress.dismiss();
                try {
                    JSONObject result = new JSONObject(responseInfo.result);
                    if (result.getInt("status") == 1) {
                        Toast.makeText(mCtx, "删除成功", Toast.LENGTH_SHORT).show();
                        // Closes this screen only when the server reports status 1; otherwise its
                        // msg is shown and the topic stays open.
                        finish();
                    } else {
                        Toast.makeText(mCtx, result.getString("msg"), Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Maps the tapped panel view id to a share target, then logs a matching analytics event; an
     * unknown id does nothing. Flag 1 picks QQ zone or the WeChat timeline, and 0 picks a QQ or
     * WeChat friend.
     */
    SharePanel.ShareItemClickListener mSharePanelClickListener = new SharePanel.ShareItemClickListener() {
        @Override
        public void onItemClick(int viewId) {
            switch (viewId) {
                case R.id.img_weibo:// 微博分享
                    shareWeibo();
                    MobclickAgent.onEvent(context, "show_share_weibo");
                    break;

                case R.id.img_qzone:// qq空间分享
                    shareQQ(1);
                    MobclickAgent.onEvent(context, "show_share_qq_qzone");
                    break;

                case R.id.img_qq_friend:// qq分享
                    shareQQ(0);
                    MobclickAgent.onEvent(context, "show_share_qq_friend");
                    break;

                case R.id.img_wechat_friends:// 微信朋友圈
                    shareWechat(1);
                    MobclickAgent.onEvent(context, "show_share_wx_timeline");
                    break;

                case R.id.img_wechat:// 微信好友
                    shareWechat(0);
                    MobclickAgent.onEvent(context, "show_share_wx_friend");
                    break;

                case R.id.img_sms:// 短信分享
                    sendSMS();
                    MobclickAgent.onEvent(context, "show_share_sms");
                    break;
            }
        }
    };

    private void shareWechat(int flag) {
    }

    private void shareQQ(int flag) {
    }

    private void shareWeibo() {
    }

    private void sendSMS() {
    }

    /**
     * Passes sheet positions 0 to 2 straight to report as its type; any other position is ignored.
     */
    ActionSheet.MenuItemClickListener reportSheetItemClickListener = new ActionSheet.MenuItemClickListener() {
        @Override
        public void onItemClick(int itemPosition) {
            switch (itemPosition) {

                case 0:
                    report(0);
                    break;
                case 1:
                    report(1);
                    break;
                case 2:
                    report(2);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Maps the report type to the reason text shown in the sheet; a type outside 0 to 2 leaves
     * reason as "".
     */
    private void report(int reportType) {
        String reason = "";
        switch (reportType) {
            case 0:
                reason = "广告、色情内容";
                break;

            case 1:
                reason = "与本频道主题不相关";
                break;

            case 2:
                reason = "其他";
                break;
        }
        String url = apiUrl + "report";

        // The reason is wrapped as {"reason": ...} and sent as the data query parameter along with
        // topic_id.
        JSONObject object = new JSONObject();
        try {
            object.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyRequestParams params = new MyRequestParams();
        params.addBaseQueryStringParameter(context);
        params.addQueryStringParameter("topic_id", topicId + "");
        params.addQueryStringParameter("data", object.toString());

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

            // Only a failed request shows this fixed network message; server errors show msg
            // instead.
            @Override
            public void onFailure(HttpException e, String message) {
                Toast.makeText(context, "无法连接服务器，请检查网络连接",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                LogUtil.d("report", "举报请求返回：" + responseInfo.result);
                try {
                    JSONObject result = new JSONObject(responseInfo.result);
                    // Both branches show the server's msg; success only keeps it on screen longer.
                    if (result.getInt("status") == 1) {
                        Toast.makeText(context, result.getString("msg"),
                                Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(context, result.getString("msg"),
                                Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
