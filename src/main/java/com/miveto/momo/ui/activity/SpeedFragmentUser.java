/*
 * Shows a pull-to-refresh list of users loaded page by page from the "luck_user" endpoint, and
 * opens a user's profile when a row is tapped. onCreateView reads the API base URL and loads the
 * first page. Pulling down reloads from an empty offset and replaces the adapter. Pulling up calls
 * getMoreWall, which sends the offset returned by the previous response and appends to the
 * adapter. The offset and luckUserAdapter fields carry state between the two request paths.
 */
package com.miveto.momo.ui.activity;

import android.content.Context;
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
import com.miveto.momo.models.User;
import com.miveto.momo.ui.adapter.LuckUserAdapter;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.RedirectUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedFragmentUser extends Fragment {
	private static final String TAG = SpeedFragmentUser.class.getSimpleName();

	public static boolean isActive = false;

	private View mView;
	private Context context;
	private SharedPreferencesUtil sharedPreferencesUtil;
	private String apiUrl;

	private ListView wallList;
	private PullToRefreshListView mPullRefreshListView;

	/**
	 * Cursor supplied by the server. An empty string requests the first page, and every status-1
	 * response overwrites it, whether it came from the first load or a later one.
	 */
	private String offset;

	/**
	 * Stays null until a status-1 response arrives, which is why getMoreWall checks it before
	 * appending.
	 */
	private LuckUserAdapter luckUserAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.speed_fragment_user, container, false);

		context = getActivity();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		// Read once per view creation, so a base URL saved to preferences later is only used after
		// the view is recreated.
		apiUrl = sharedPreferencesUtil.getApiUrl();

		initComponent();
		bindEvent();

		// Passing false means the first load never calls onRefreshComplete, because no refresh
		// gesture is in progress.
		initWallList(false);
		return mView;
	}

	private void initComponent() {
		mPullRefreshListView = (PullToRefreshListView) mView.findViewById(R.id.pull_refresh_list);
		// The (false, true) arguments select only the pull-up loading layout, so these labels
		// apply to "load more" and the pull-down layout keeps the library defaults.
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("疯狂加载中...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");
		// OnRefreshListener2 gives separate callbacks for each pull direction, so pulling down and
		// pulling up can run different requests.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				initWallList(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getMoreWall();
			}
		});

		wallList = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(wallList);
	}

	private void bindEvent() {
		wallList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 读取选中的用户记录
				User item = (User) parent.getItemAtPosition(position);

				// 跳转并展现该用户资料
				RedirectUtil.showProfile(context, item.uid);
			}
		});
	}

	/**
	 * 初始化墙内容
	 */
	private void initWallList(final boolean isReflesh) {
		// Cleared before the request is built, so a reload always asks for the first page, even
		// after earlier pages were appended.
		offset = "";

		String url = apiUrl + "luck_user";
		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(context);
		params.addQueryStringParameter("offset", offset);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String s) {
				Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
				// Only a pull-down refresh shows an indicator that needs closing; the initial load
				// shows none.
				if (isReflesh) {
					mPullRefreshListView.onRefreshComplete();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d(TAG, "luck_user请求返回" + responseInfo.result);
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					// Status 1 carries data, status 2 is ignored on the first load, and any other
					// status shows the server's msg text.
					if (result.getInt("status") == 1) {
						JSONObject data = result.optJSONObject("data");
						// optString returns an empty string when offset is missing, so the next
						// pull-up would start again from the first page.
						offset = data.optString("offset");
						JSONArray results = data.getJSONArray("results");
						int length = results.length();
						ArrayList<User> itemArray = new ArrayList<User>();
						for (int i = 0; i < length; i++) {
							JSONObject jObj = results.getJSONObject(i);
							User item = User.parse(jObj);
							itemArray.add(item);
						}
						// A new adapter replaces the whole list rather than appending, so a
						// pull-down shows only fresh results.
						luckUserAdapter = new LuckUserAdapter(context, itemArray);
						wallList.setAdapter(luckUserAdapter);
					} else if (result.getInt("status") == 2) {
					} else {
						Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after both success and a JSON error, so the refresh indicator never stays
				// stuck.
				if (isReflesh) {
					mPullRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	/**
	 * 获取新的墙板内容
	 */
	private void getMoreWall() {
		String url = apiUrl + "luck_user";
		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(context);
		// If the first load failed, offset is still empty and this request fetches the first page.
		params.addQueryStringParameter("offset", offset);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String s) {
				Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
				mPullRefreshListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d(TAG, "luck_user更多请求返回" + responseInfo.result);
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					if (result.getInt("status") == 1) {
						JSONObject data = result.optJSONObject("data");
						offset = data.optString("offset");
						JSONArray results = data.getJSONArray("results");
						int length = results.length();
						ArrayList<User> itemArray = new ArrayList<User>();
						for (int i = 0; i < length; i++) {
							JSONObject jObj = results.getJSONObject(i);
							User item = User.parse(jObj);
							itemArray.add(item);
						}
						// 首次加载失败时还没有适配器
						if (luckUserAdapter == null) {
							luckUserAdapter = new LuckUserAdapter(context, itemArray);
							wallList.setAdapter(luckUserAdapter);
						} else {
							// addAll followed by notifyDataSetChanged keeps rows already loaded
							// and adds the new page below them.
							luckUserAdapter.addAll(itemArray);
							luckUserAdapter.notifyDataSetChanged();
						}
					} else if (result.getInt("status") == 2) {
						// Status 2 means no more users are available; the list keeps its current
						// rows.
						Toast.makeText(context, "好机会是有限的，今天就这么多了，好好珍惜吧", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Always called, because this method only runs from the pull-up gesture, which
				// always shows the indicator.
				mPullRefreshListView.onRefreshComplete();
			}
		});
	}

}
