// Stand-in for xUtils 2's HttpUtils (com.lidroid.xutils), which no registry serves: real HTTP over
// HttpURLConnection, the request on a background thread, the callbacks on the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	private final int timeout;

	public HttpUtils() {
		this(15000);
	}

	public HttpUtils(int timeoutMs) {
		timeout = timeoutMs;
	}

	/**
	 * Returns nothing and takes only String callbacks, unlike xUtils 2, whose send takes any
	 * RequestCallBack<T> and returns an HttpHandler that can cancel the request.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		if (callBack != null) {
			callBack.onStart();
		}
		// A new thread per call, where xUtils 2 runs requests on its own thread pool.
		new Thread() {
			@Override
			public void run() {
				final ResponseInfo<String> info = new ResponseInfo<String>();
				HttpException error = null;
				try {
					info.result = request(method, url, params);
				} catch (Exception e) {
					error = e instanceof HttpException ? (HttpException) e : new HttpException(e.toString());
				}
				if (callBack == null) {
					return;
				}
				final HttpException e = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (e == null) {
							callBack.onSuccess(info);
						} else {
							callBack.onFailure(e, e.getMessage());
						}
					}
				});
			}
		}.start();
	}

	private String request(HttpRequest.HttpMethod method, String url, RequestParams params) throws Exception {
		if (params == null) {
			params = new RequestParams();
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(params.getUrl(url)).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setRequestMethod(method.name());
		if (method == HttpRequest.HttpMethod.POST) {
			params.writeBody(conn);
		}
		int code = conn.getResponseCode();
		if (code / 100 != 2) {
			throw new HttpException("HTTP " + code);
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
