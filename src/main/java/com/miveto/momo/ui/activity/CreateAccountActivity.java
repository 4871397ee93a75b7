/*
 * Collects a nickname and gender and posts them to the create_account API. On success it stores
 * the returned uid and token in preferences and restarts MainActivity in a fresh task; this screen
 * itself only persists them. A server rejection shows the server's msg. Network and JSON failures
 * both show the generic failure string.
 */
package com.miveto.momo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.R;
import com.miveto.momo.models.LoginToken;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.miveto.momo.widget.LoadingProgress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建账号
 */
public class CreateAccountActivity extends BaseActivity {

	private EditText et_nickname;
	private RadioButton rb_male;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		((TextView) findViewById(R.id.tvTopTitle)).setText("创建账号");
		((Button) findViewById(R.id.btnTopRightBtn)).setText("完成");
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		rb_male = (RadioButton) findViewById(R.id.rb_male);

		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnTopRightBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount();
			}
		});
	}

	private void createAccount() {
		String nickname = et_nickname.getText().toString().trim();
		// Trimming first means a whitespace-only nickname is rejected before any request is sent.
		if (nickname.length() == 0) {
			Toast.makeText(context, "请填写昵称", Toast.LENGTH_SHORT).show();
			return;
		}
		final SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(context);
		RequestParams params = new RequestParams();
		params.addBodyParameter("nickname", nickname);
		// Male is sent as "1"; every other case, including no radio checked, is sent as "2".
		params.addBodyParameter("gender", rb_male.isChecked() ? "1" : "2");

		new HttpUtils().send(HttpRequest.HttpMethod.POST, sp.getApiUrl() + "create_account", params, new RequestCallBack<String>() {
			// Created in onStart and dismissed in both onFailure and onSuccess, which relies on
			// onStart having run before either.
			LoadingProgress loadingProgress;

			@Override
			public void onStart() {
				super.onStart();
				loadingProgress = new LoadingProgress(context, "正在创建...");
				loadingProgress.show();
			}

			@Override
			public void onFailure(HttpException e, String s) {
				loadingProgress.dismiss();
				Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				loadingProgress.dismiss();
				// 返回内容含有token，不写入日志
				LogUtil.d(TAG, "创建账号请求返回");
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					// Only status 1 counts as success. For any other status optString yields ""
					// when msg is missing, so the toast can be empty.
					if (result.getInt("status") == 1) {
						// The token object sits at data.token. A missing key throws JSONException,
						// which ends up in the failure toast below.
						LoginToken loginToken = LoginToken.parse(result.getJSONObject("data").getJSONObject("token"));
						sp.setUid(loginToken.getUid());
						sp.setToken(loginToken.getToken());
						// 重启主界面，由欢迎页做token登录
						Intent intent = new Intent(context, MainActivity.class);
						// CLEAR_TASK together with NEW_TASK removes every activity in the task,
						// this one included, so Back cannot return to this form.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					} else {
						Toast.makeText(context, result.optString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
