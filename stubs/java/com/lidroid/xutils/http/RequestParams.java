// Stand-in for xUtils 2's RequestParams (com.lidroid.xutils.http): query parameters go into the
// URL; body parameters go into a url-encoded UTF-8 form, or a multipart/form-data body once a
// file is added. A GET sends no body.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * This stub has no headers, charset choice or body entity, unlike xUtils 2's RequestParams, which
 * has addHeader, a charset constructor and setBodyEntity.
 */
public class RequestParams {
	private final List<String[]> query = new ArrayList<String[]>();
	private final List<Object[]> body = new ArrayList<Object[]>(); // {name, String or File}
	private boolean multipart = false;

	public void addQueryStringParameter(String name, String value) {
		query.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		body.add(new Object[] { name, value });
	}

	/**
	 * Always sent as application/octet-stream, where xUtils 2 also has an overload that takes a
	 * MIME type for the file.
	 */
	public void addBodyParameter(String name, File file) {
		body.add(new Object[] { name, file });
		multipart = true;
	}

	/** url 加上查询参数（HttpUtils 用） */
	public String getUrl(String url) throws IOException {
		StringBuilder sb = new StringBuilder(url);
		for (String[] p : query) {
			sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(encode(p[0])).append('=').append(encode(p[1]));
		}
		return sb.toString();
	}

	/** 写入 POST 的 body（HttpUtils 用） */
	public void writeBody(HttpURLConnection conn) throws IOException {
		conn.setDoOutput(true);
		String boundary = "----xu" + System.currentTimeMillis();
		StringBuilder form = new StringBuilder();
		if (multipart) {
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		} else {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			for (Object[] p : body) {
				form.append(form.length() > 0 ? "&" : "").append(encode((String) p[0])).append('=').append(encode((String) p[1]));
			}
		}
		OutputStream out = conn.getOutputStream();
		if (multipart) {
			for (Object[] p : body) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"";
				if (p[1] instanceof File) {
					File file = (File) p[1];
					out.write((head + "; filename=\"" + file.getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					in.close();
					out.write("\r\n".getBytes("UTF-8"));
				} else {
					out.write((head + "\r\n\r\n" + (p[1] == null ? "" : p[1]) + "\r\n").getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} else {
			out.write(form.toString().getBytes("UTF-8"));
		}
		out.close();
	}

	private static String encode(String s) throws IOException {
		return s == null ? "" : URLEncoder.encode(s, "UTF-8");
	}
}
