/*
 * Shows the blacklist in a pull-to-refresh list and loads it page by page from my_blacklist. The
 * server returns an offset cursor, which is kept and sent with the next request, so each pull
 * appends the next page instead of reloading. Status 2 means there are no more rows, and any other
 * status toasts the server message. The refresh indicator is completed on every path, including a
 * JSON error.
 */
package com.miveto.momo.ui.setting;

import android.os.Bundle;
import android.view.View;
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
import com.miveto.momo.models.SimpleUser;
import com.miveto.momo.ui.adapter.BlacklistAdapter;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置：黑名单，上拉加载更多，解除由 BlacklistAdapter 完成
 */
public class SettingActivity extends BaseActivity {
	private PullToRefreshListView mPullRefreshListView;
	private BlacklistAdapter adapter;
	/**
	 * Empty means the first page. After each successful page it is replaced by the server's
	 * offset, and a missing offset sets it back to empty.
	 */
	private String offset = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.tvTopTitle)).setText("设置");
		findViewById(R.id.btnTopRightBtn).setVisibility(View.GONE);
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Every pull runs the same append path.
				getBlacklist();
			}
		});
		adapter = new BlacklistAdapter(context, new ArrayList<SimpleUser>());
		mPullRefreshListView.setAdapter(adapter);
		getBlacklist();
	}

	/**
	 * 取下一页黑名单追加到列表
	 */
	private void getBlacklist() {
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("offset", offset);
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, SharedPreferencesUtil.getInstance(context).getApiUrl() + "my_blacklist", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
						mPullRefreshListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "黑名单列表请求返回" + responseInfo.result);
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							int status = result.getInt("status");
							if (status == 1) {
								JSONObject data = result.getJSONObject("data");
								offset = data.optString("offset");
								JSONArray results = data.getJSONArray("results");
								ArrayList<SimpleUser> itemArray = new ArrayList<SimpleUser>();
								for (int i = 0; i < results.length(); i++) {
									itemArray.add(SimpleUser.parse(results.getJSONObject(i)));
								}
								// Appended to the rows already shown, never replacing them.
								adapter.addAll(itemArray);
								adapter.notifyDataSetChanged();
							} else if (status == 2) {
								// The toast is shown only when rows are already listed, so a first
								// load of an empty blacklist stays silent.
								if (!adapter.isEmpty()) {
									Toast.makeText(context, "没有更多了", Toast.LENGTH_SHORT).show();
								}
							} else {
								// getString throws when msg is missing; the catch below absorbs
								// this and the indicator still completes.
								Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mPullRefreshListView.onRefreshComplete();
					}
				});
	}
}
