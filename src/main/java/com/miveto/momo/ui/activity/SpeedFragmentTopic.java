/*
 * Shows a pull-to-refresh list of topics from the topic_list endpoint, opening a topic's detail
 * screen on tap and the post screen from the publish button once the user is logged in. The first
 * page loads in onCreateView and again on pull-down through initWallList, which builds a new
 * adapter, while pull-up calls getMoreWall to request the next page. Both requests share the
 * offset field: the server returns a cursor with each page, and getMoreWall sends back the last
 * one it received. A status of 2 is treated as a silent outcome, and any other status except 1
 * shows the server's message.
 */
package com.miveto.momo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.R;
import com.miveto.momo.ui.topic.TopicDetailActivity;
import com.miveto.momo.ui.topic.TopicPostActivity;
import com.miveto.momo.ui.topic.adapter.Topic;
import com.miveto.momo.ui.topic.adapter.TopicAdapter;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedFragmentTopic extends Fragment {

	private static final String TAG = SpeedFragmentTopic.class.getSimpleName();
	public static boolean isActive = false;

	private View mView;
	private Context context;
	private SharedPreferencesUtil sharedPreferencesUtil;
	private String apiUrl;
	/**
	 * Paging cursor: set to "" for the first page and replaced by the offset string from each
	 * successful response, so each pull-up asks for the page after the last one loaded.
	 */
	private String offset;
	/**
	 * Null until a first page has loaded; initWallList replaces it on each success, and
	 * getMoreWall appends to it.
	 */
	private TopicAdapter topicAdapter;
	private ListView wallList;
	private PullToRefreshListView mPullRefreshListView;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.speed_fragment_topic, container,
				false);
		// Saved here because the request callbacks later use it for toasts and adapters.
		context = getActivity();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();
		// initComponent must run first, because bindEvent uses the wallList it assigns.
		initComponent();
		bindEvent();
		initWallList(false);
		return mView;
	}

	private void initComponent() {
		mPullRefreshListView = (PullToRefreshListView) mView
				.findViewById(R.id.pull_refresh_list);
		// Changes only the labels of the bottom pull-up indicator, which loads more topics.
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"查看更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("疯狂加载中...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载");
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down reloads from the first page instead of adding new items.
				initWallList(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				getMoreWall();
			}
		});
		wallList = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(wallList);
	}

	private void bindEvent() {
		wallList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each row's Topic supplies the id that the detail screen loads.
				Topic item = (Topic) parent.getItemAtPosition(position);
				Intent intent = new Intent(context, TopicDetailActivity.class);
				intent.putExtra(TopicDetailActivity.KEY_TOPIC_ID, item.id);
				startActivity(intent);
			}
		});

		mView.findViewById(R.id.btn_publish).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// checkLogin decides whether the post screen opens; if it returns false,
						// nothing starts here.
						if (AppUtil.checkLogin(context)) {
							startActivity(new Intent(context, TopicPostActivity.class));
						}
					}
				});
	}

	/**
	 * isReflesh is true only for pull-down, the one caller with a refresh indicator to close; the
	 * first load from onCreateView passes false.
	 */
	private void initWallList(final boolean isReflesh) {
		// Reset before the request is sent, so the first page is asked for even if an earlier
		// pull-up moved the cursor.
		offset = "";
		String url = apiUrl + "topic_list";
		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(context);
		params.addQueryStringParameter("offset", offset);
		params.addQueryStringParameter("type", "new");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, R.string.http_failure,
								Toast.LENGTH_SHORT).show();
						if (isReflesh)
							mPullRefreshListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "topic_list请求返回"
								+ responseInfo.result);
						try {
							JSONObject result = new JSONObject(
									responseInfo.result);
							if (result.getInt("status") == 1) {
								JSONObject data = result.optJSONObject("data");
								offset = data.optString("offset");
								JSONArray results = data
										.getJSONArray("results");
								int length = results.length();
								ArrayList<Topic> itemArray = new ArrayList<Topic>();
								for (int i = 0; i < length; i++) {
									JSONObject jObj = results.getJSONObject(i);
									Topic item = Topic.parse(jObj);
									itemArray.add(item);
								}
								// A new adapter replaces the old one, so a refresh drops any pages
								// loaded earlier by pull-up.
								topicAdapter = new TopicAdapter(context,
										itemArray);
								wallList.setAdapter(topicAdapter);

							} else if (result.getInt("status") != 2) {
								Toast.makeText(context, result.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after success, error status and JSON failure alike, so the
						// pull-down indicator never stays spinning.
						if (isReflesh)
							mPullRefreshListView.onRefreshComplete();
					}
				});
	}

	/**
	 * Always started by a pull-up, so every path ends with onRefreshComplete. Until initWallList
	 * has succeeded there is no topicAdapter, and the page creates it.
	 */
	private void getMoreWall() {
		String url = apiUrl + "topic_list";
		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(context);
		params.addQueryStringParameter("offset", offset);
		params.addQueryStringParameter("type", "new");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, R.string.http_failure,
								Toast.LENGTH_SHORT).show();
						mPullRefreshListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "topic_list更多请求返回"
								+ responseInfo.result);
						try {
							JSONObject result = new JSONObject(
									responseInfo.result);
							if (result.getInt("status") == 1) {
								JSONObject data = result.optJSONObject("data");
								// Saved before the items are parsed, so the next pull-up uses this
								// cursor even if a later row fails to parse.
								offset = data.optString("offset");
								JSONArray results = data
										.getJSONArray("results");
								int length = results.length();
								ArrayList<Topic> itemArray = new ArrayList<Topic>();
								for (int i = 0; i < length; i++) {
									JSONObject jObj = results.getJSONObject(i);
									Topic item = Topic.parse(jObj);
									itemArray.add(item);
								}
								// New items are appended to the end of the existing list. If the
								// first load failed there is no list yet, and this page starts it.
								if (topicAdapter == null) {
									topicAdapter = new TopicAdapter(context, itemArray);
									wallList.setAdapter(topicAdapter);
								} else {
									topicAdapter.addAll(itemArray);
									topicAdapter.notifyDataSetChanged();
								}

							} else if (result.getInt("status") != 2) {
								Toast.makeText(context, result.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mPullRefreshListView.onRefreshComplete();
					}
				});
	}

}
