/*
 * Adds the stored uid and token plus an rt timestamp to a request, either in the query string or
 * in the body.
 */
package com.miveto.momo.util;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;

/**
 * 带基础参数 uid, token, rt 的请求参数
 */
public class MyRequestParams extends RequestParams {

	public void addBaseQueryStringParameter(Context context) {
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(context);
		addQueryStringParameter("uid", sp.getUid());
		addQueryStringParameter("token", sp.getToken());
		// rt is the current time in milliseconds, so it differs on every call; uid and token are
		// "" when not stored.
		addQueryStringParameter("rt", System.currentTimeMillis() + "");
	}

	public void addBaseBodyParameter(Context context) {
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(context);
		addBodyParameter("uid", sp.getUid());
		addBodyParameter("token", sp.getToken());
		addBodyParameter("rt", System.currentTimeMillis() + "");
	}
}
