/*
 * Fetches integer settings from the server and keeps them in their own preferences file. init
 * sends a GET with the base parameters to the API URL plus "online_config"; a reply with status 1
 * replaces the stored set and triggers a broadcast, while failures leave the old values. getConfig
 * reads a value or the given default.
 */
package com.miveto.momo.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线参数：从服务器获取并保存，key 对应 int 值
 */
public class OnlineConfigUtil {

	private static final String TAG = OnlineConfigUtil.class.getSimpleName();
	private static OnlineConfigUtil instance;
	private Context context;
	private SharedPreferences sp;

	private OnlineConfigUtil(Context context) {
		this.context = context.getApplicationContext();
		sp = this.context.getSharedPreferences("online_config", Context.MODE_PRIVATE);
	}

	public static OnlineConfigUtil getInstance(Context context) {
		// A new instance is built whenever the application context differs.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new OnlineConfigUtil(context);
		}
		return instance;
	}

	/**
	 * 获取在线参数，保存后广播通知
	 */
	public void init() {
		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(context);
		String url = SharedPreferencesUtil.getInstance(context).getApiUrl() + "online_config";
		new HttpUtils().send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String s) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d(TAG, "在线参数请求返回：" + responseInfo.result);
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					if (result.getInt("status") == 1) {
						JSONObject data = result.getJSONObject("data");
						// clear drops keys the server no longer sends; nothing is written until
						// commit, so a non-integer value throws first and the old set stays, e.g.
						// data {"a":1,"b":"x"} changes nothing.
						SharedPreferences.Editor editor = sp.edit().clear();
						Iterator<String> keys = data.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							editor.putInt(key, data.getInt(key));
						}
						editor.commit();
						// Sent after commit, so receivers calling getConfig see the new values.
						context.sendBroadcast(new Intent("android.intent.action.BROADCAST_ONLINE_CONFIG"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public int getConfig(String key, int defaultValue) {
		return sp.getInt(key, defaultValue);
	}
}
