/*
 * Shows one of two lists of users fetched from the server, chosen by an int extra: type 1 queries
 * the my_lovelist endpoint and any other value queries my_lovemelist. The first page loads on
 * create. Pulling down clears the offset cursor and reloads, replacing the adapter. Pulling up
 * sends the same request with the stored offset and appends the results. Both request paths share
 * the offset field, which each status-1 response overwrites with the server's next cursor, and the
 * type field, which picks both the title and the endpoint.
 */
package com.miveto.momo.ui.activity;

import android.content.Context;
import android.content.Intent;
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
import com.miveto.momo.ui.adapter.LovelistAdapter;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的好感 对我好感的
 *
 */
public class LoveListActivity extends BaseActivity{
	
	/**
	 * Extra key shared by createIntent and onCreate; both sides must use it for the type to
	 * arrive.
	 */
	private static final String KEY_TYPE = "key_type";
	
	private PullToRefreshListView mPullRefreshListView;
	private ListView wallList;
	private LovelistAdapter adapter;
	private SharedPreferencesUtil sharedPreferencesUtil;
	/**
	 * Base server address read once in onCreate; endpoint names are concatenated to it with no
	 * separator.
	 */
	private String apiUrl;
	
	/**
	 * Paging cursor sent as the offset query parameter. Empty means the first page. Pull-down
	 * resets it to empty, and each status-1 response replaces it with the data object's offset
	 * string, so the next pull-up continues where the last page ended.
	 */
	private String offset = "";
	
	private TextView tv_top_title;
	
	/**
	 * 1 selects the first list; any other value selects the second, both in the title and in the
	 * endpoint.
	 */
	private int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lovelist);
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();
		
		// A missing extra falls back to 1.
		type = getIntent().getIntExtra(KEY_TYPE, 1);
		
		initComponent();
		bindEvent();
		// Passes false because no pull gesture is in progress here, so there is no refresh
		// indicator to stop.
		initWallList(false);
	}
	
	/**
	 * @param type 1=我有好感的  2=对我好感的
	 */
	public static Intent createIntent(Context context, int type) {
		Intent intent = new Intent(context, LoveListActivity.class);
		intent.putExtra(KEY_TYPE, type);
		
		return intent;
	}
	
	private void initComponent() {
		tv_top_title = (TextView)findViewById(R.id.tvTopTitle);
		if(type == 1) {
			tv_top_title.setText("我有好感的");
		} else {
			tv_top_title.setText("对我好感的");
		}
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		//上拉加载更多
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("查看更多");  
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("疯狂加载中...");  
        mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载");  
		
		// OnRefreshListener2 gives a separate callback for each end, so pull-down and pull-up can
		// take different paths.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Clearing the cursor first makes the request fetch the first page rather than the
				// page after the last one loaded.
				offset = "";
				initWallList(true);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Uses the current offset without resetting it.
				getMoreWall();
			}
			
		});
		wallList = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(wallList);
	}
	
	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Fetches one page and replaces the list with it. isReflesh tells whether a pull gesture
	 * started the call, so the pull indicator is stopped only then, on failure and on success
	 * alike.
	 */
	private void initWallList(final boolean isReflesh) {
		String url = apiUrl;
		// For example, type 2 builds apiUrl + "my_lovemelist", and a type of 3 also takes the else
		// branch and gets the same endpoint.
		if(type == 1) {
			url += "my_lovelist";
		} else {
			url += "my_lovemelist";
		}
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("offset", offset);
		// Adds further shared parameters, built from the context, on top of the offset.
		params.addBaseQueryStringParameter(context);
		
		HttpUtils http = new HttpUtils();
		
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
						if (isReflesh) {
							mPullRefreshListView.onRefreshComplete();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "黑名单列表请求返回" + responseInfo.result);
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							// Status 1 is the only branch that reads data. Status 2 takes no
							// action at all, and any other status shows the server's msg text.
							if(result.getInt("status") == 1) {
								JSONObject data = result.optJSONObject("data");
								// The cursor is saved before the results are parsed, so it is
								// stored even if a later item fails to parse.
								offset = data.optString("offset");
								JSONArray results = data.getJSONArray("results");
								int length = results.length();
								ArrayList<SimpleUser> itemArray = new ArrayList<SimpleUser>();
								
								for (int i = 0; i < length; i++) {
									JSONObject jObj = results.getJSONObject(i);
									SimpleUser item = SimpleUser.parse(jObj);
									itemArray.add(item);
								}
								// A new adapter on each call discards the earlier rows, which is
								// what a refresh needs; an empty results array leaves an empty
								// list.
								adapter = new LovelistAdapter(context, itemArray, type);
								wallList.setAdapter(adapter);
							} else if (result.getInt("status") == 2) {
								
							} else {
								Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A malformed body is only logged, and the list keeps what it showed
							// before.
							e.printStackTrace();
						}
						// Reached after every status branch and after a parse error, so the
						// indicator does not stay spinning on those paths.
						if (isReflesh) {
							mPullRefreshListView.onRefreshComplete();
						}
					}

				});
	}
	
	/**
	 * Loads the next page from the stored offset and appends it. It is called only from pull-up,
	 * so the indicator is stopped unconditionally here, unlike in initWallList.
	 */
	private void getMoreWall() {
		String url = apiUrl;
		if(type == 1) {
			url += "my_lovelist";
		} else {
			url += "my_lovemelist";
		}
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("offset", offset);
		params.addBaseQueryStringParameter(context);
		
		HttpUtils http = new HttpUtils();
		
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
						mPullRefreshListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "我收到的晚安请求返回" + responseInfo.result);
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							if(result.getInt("status") == 1) {
								JSONObject data = result.optJSONObject("data");
								offset = data.optString("offset");
								JSONArray results = data.getJSONArray("results");
								int length = results.length();
								ArrayList<SimpleUser> itemArray = new ArrayList<SimpleUser>();
								
								for (int i = 0; i < length; i++) {
									JSONObject jObj = results.getJSONObject(i);
									SimpleUser item = SimpleUser.parse(jObj);
									itemArray.add(item);
								}
								// 首次加载失败时还没有适配器
								if (adapter == null) {
									adapter = new LovelistAdapter(context, itemArray, type);
									wallList.setAdapter(adapter);
								} else {
									// addAll followed by notifyDataSetChanged keeps the rows
									// already loaded and redraws with the new rows after them.
									adapter.addAll(itemArray);
									adapter.notifyDataSetChanged();
								}
								
							} else if (result.getInt("status") == 2) {
								
							} else {
								Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Runs after every success path, including status 2 and parse errors.
						mPullRefreshListView.onRefreshComplete();
					}

				});
	}
	
}
