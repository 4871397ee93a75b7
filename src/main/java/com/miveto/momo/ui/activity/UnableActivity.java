/*
 * Screen shown when the server cannot be reached, with a close button in the title bar.
 * createIntent packs the maintenance flag; onCreate reads it, looks up the views, binds the close
 * button, then calls showTips, which needs those views already found. In the normal case it only
 * reveals the generic reason layout. In maintenance mode it asks a fixed tips endpoint and, on a
 * status 503 answer, replaces the title and shows the returned text, falling back to the reason
 * layout on any failure.
 */
package com.miveto.momo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无法连接服务器
 */
public class UnableActivity extends BaseActivity {

	/**
	 * Private key, so callers must build the Intent through createIntent to set the flag.
	 */
	private static final String KEY_IS_MAINTENANCE = "key_is_maintenance";
	private boolean isMaintenance = false;
	private TextView tv_unable_title;
	private View layout_reason;
	private TextView tv_tips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unable);
		// Defaults to false, so a start without the extra shows only the generic reason.
		isMaintenance = getIntent().getBooleanExtra(KEY_IS_MAINTENANCE,
				false);
		// initComponent must run before showTips, whose branches and callbacks all touch
		// layout_reason or the text views.
		initComponent();
		bindEvent();
		showTips();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("无法连接服务器");
		((Button) findViewById(R.id.btnTopRightBtn)).setText("关闭");

		tv_unable_title = (TextView) findViewById(R.id.tv_unable_title);
		layout_reason = findViewById(R.id.layout_reason);
		tv_tips = (TextView) findViewById(R.id.tv_tips);
	}

	private void bindEvent() {
		findViewById(R.id.btnTopRightBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						UnableActivity.this.finish();
					}
				});
	}

	private void showTips() {
		if (isMaintenance) {

			// 维护提示使用固定的接口地址
			String url = "http://tips-server.example/momo_boot";
			MyRequestParams params = new MyRequestParams();
			params.addBaseBodyParameter(context);
			params.addQueryStringParameter("action", "get_tips");

			// Uses a 25000 ms timeout for this one request.
			HttpUtils http = new HttpUtils(25000);
			http.send(HttpRequest.HttpMethod.GET, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							layout_reason.setVisibility(View.VISIBLE);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							LogUtil.d(TAG, "维护提示请求返回：" + responseInfo.result);
							try {
								JSONObject result = new JSONObject(
										responseInfo.result);
								int status = result.getInt("status");
								// Only 503 carries maintenance text: data.title replaces the
								// screen title and data.content fills the tips view; any other
								// status shows the generic reason instead.
								if (status == 503) {
									JSONObject data = result
											.getJSONObject("data");
									String title = data.getString("title");
									String content = data.getString("content");
									tv_unable_title.setText(title);
									tv_tips.setText(content);
									tv_tips.setVisibility(View.VISIBLE);
								} else {
									layout_reason.setVisibility(View.VISIBLE);
								}
							} catch (JSONException e) {
								// Malformed JSON or a missing title or content key lands here, so
								// the user still sees the generic reason.
								e.printStackTrace();
								layout_reason.setVisibility(View.VISIBLE);
							}
						}
					});

		} else {
			layout_reason.setVisibility(View.VISIBLE);
		}

	}

	public static Intent createIntent(Context ctx, boolean isMaintenance) {
		Intent intent = new Intent(ctx, UnableActivity.class);
		intent.putExtra(KEY_IS_MAINTENANCE, isMaintenance);
		return intent;
	}

}
