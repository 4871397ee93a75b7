/*
 * Holds process-wide session state for the app. onCreate registers the single instance for the
 * static getter, loads the blocked-user list from preferences and initialises the image loader
 * with default settings. isLogin reports a session only when both uid and token are non-empty.
 */
package com.miveto.momo;

import android.app.Application;

import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class MfApplication extends Application {
	/**
	 * Assigned only in onCreate, so getApplication returns this field's default null until the
	 * Application has been created.
	 */
	private static MfApplication application;

	// 欢迎页token登录后设置
	public String uid;
	public String token;
	public List<String> blackUids;

	private boolean doingState = false; // 是否正在输入

	public static MfApplication getApplication() {
		return application;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		// The stored blacklist is one comma-separated string, which is split into a list of uid
		// strings.
		blackUids = CommonUtil.convertStrToList(SharedPreferencesUtil.getInstance(this).getBlackUids(), ",");
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public boolean isLogin() {
		return !CommonUtil.isEmpty(uid) && !CommonUtil.isEmpty(token);
	}

	public void setDoingState(boolean doingState) {
		this.doingState = doingState;
	}
}
