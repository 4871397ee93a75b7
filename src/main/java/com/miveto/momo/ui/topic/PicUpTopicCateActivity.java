/*
 * Shows a list of topic categories fetched from the server and returns the one the user taps to
 * the activity that started it. onCreate reads the API base URL and session values from
 * SharedPreferencesUtil and then sends one GET request. The response fills two parallel
 * collections: the parsed category objects in cates and their titles in the ListView adapter. A
 * tap maps the tapped title back to its category, puts it in the result Intent under
 * KEY_TOPIC_CATE and finishes with RESULT_OK.
 */
package com.miveto.momo.ui.topic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.topic.adapter.TopicCate;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 选择话题类别的列表
 */
public class PicUpTopicCateActivity extends BaseActivity {
	/**
	 * Extra key shared with TopicPostActivity.onActivityResult, which reads the chosen category
	 * back under this same name.
	 */
	public static final String KEY_TOPIC_CATE = "key_topic_cate";

	private ListView listView;

	/**
	 * Parsed categories in server order; the adapter holds only their titles, so this list is what
	 * turns a tapped title back into an object with an id.
	 */
	private ArrayList<TopicCate> cates = new ArrayList<TopicCate>();

	private SharedPreferencesUtil sharedPreferencesUtil;
	private String apiUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picup_topic_cate);
		// apiUrl must be set before initWallList builds the request URL, and listView must exist
		// before bindEvent attaches its listener, which is why these calls run in this order.
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();
		initComponent();
		bindEvent();
		initWallList();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("选择话题类别");
		listView = (ListView) findViewById(R.id.listView);
	}

	private void bindEvent() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter holds Strings, so the tapped item is a title and not a category.
				String cateTitle = (String) parent.getItemAtPosition(position);
				TopicCate topicCate = null;
				// Matches by title and stops at the first hit, so if two categories share a title
				// the earlier one in cates is always returned.
				for (TopicCate cate : cates) {
					if (cate.title.equals(cateTitle)) {
						topicCate = cate;
						break;
					}
				}

				// Only reached when no category in cates has the tapped title.
				if (topicCate == null) {
					Toast.makeText(context, "出错，请重试", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra(KEY_TOPIC_CATE, topicCate);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	private void initWallList() {
		// The endpoint name is appended directly to the stored base URL.
		String url = apiUrl + "topic_cate";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("uid", sharedPreferencesUtil.getUid());
		params.addQueryStringParameter("token", sharedPreferencesUtil.getToken());
		// The current time in milliseconds makes each request's query string differ from the
		// previous one.
		params.addQueryStringParameter("rt", System.currentTimeMillis() + "");

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String message) {
				Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d("topic_detail", "topic类别请求返回：" + responseInfo.result);
				JSONObject result;
				try {
					result = new JSONObject(responseInfo.result);
					if (result.getInt("status") == 1) {
						JSONObject jObj;
						// Expects a body shaped like {"status":1,"data":{"results":[...]}}, where
						// each element of results is parsed by TopicCate.parse.
						JSONArray results = result.getJSONObject("data").getJSONArray("results");
						int length = results.length();
						ArrayList<String> itemArray = new ArrayList<String>();
						for (int i = 0; i < length; i++) {
							jObj = results.getJSONObject(i);
							TopicCate item = TopicCate.parse(jObj);
							// Appended without clearing first; this holds up because initWallList
							// runs only once, from onCreate.
							cates.add(item);
							itemArray.add(item.title);
						}
						listView.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_text_item, itemArray));
					} else {
						// Any status other than 1 shows the server's msg text and leaves the list
						// empty.
						Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A malformed body is only printed, so the user sees an empty list with no
					// message.
					e.printStackTrace();
				}
			}
		});
	}
}
