/*
 * Holds the uid, access token, expiry time and refresh token read from a JSON object, exposed
 * through getters and setters.
 */
package com.miveto.momo.models;

import org.json.JSONObject;

public class LoginToken {

	private String uid;
	private String token;
	/**
	 * Boxed Long, so it is null until parse or setExpiresTime gives it a value.
	 */
	private Long expires_time;
	private String refresh_token;
	
	
	public static LoginToken parse(JSONObject j) {
		if (j == null) {
			return null;
		}
		
		LoginToken m = new LoginToken();
		
		m.uid = j.optString("uid", "");
		m.token = j.optString("token", "");
		// A missing expires_time becomes 0, autoboxed into the Long field.
		m.expires_time = j.optLong("expires_time", 0);
		m.refresh_token = j.optString("refresh_token", "");
		
		return m;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public void setToken(String token) {
		this.token = token;
	}

	public void setExpiresTime(Long expires_time) {
		this.expires_time = expires_time;
	}
	
	public void setRefreshToken(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}
	
	public Long getExpiresTime() {
		return expires_time;
	}
	
	public String getRefreshToken() {
		return refresh_token;
	}

}
