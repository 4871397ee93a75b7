/*
 * Full-screen dialog that the user cannot cancel, which shows the splash screen while startup
 * login runs, then reports the result to a SplashDialogListener. When a stored uid and token
 * exist, it calls token login directly with the cached API URL. If that request fails, or no
 * credentials are stored, it first fetches server configuration, saves the URLs and then logs in.
 * Every path ends in loadSucceed or loadError, which only set flags. A Handler loop, started after
 * SPLASH_MIN_TIME, polls those flags every 350 ms and calls splashDone or unable once loading has
 * finished. The Handlers are created without a Looper argument, so the dialog must be built on a
 * thread that has one.
 */
package com.miveto.momo.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.MfApplication;
import com.miveto.momo.R;
import com.miveto.momo.UserInfoKeeper;
import com.miveto.momo.models.LoginToken;
import com.miveto.momo.models.User;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.OnlineConfigUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashDialog extends Dialog {
	private static final String TAG = SplashDialog.class.getSimpleName();
	/**
	 * In milliseconds. Polling starts only after this delay, so the listener is called no sooner
	 * than 1000 plus 350 ms after construction.
	 */
	private static final long SPLASH_MIN_TIME = 1000; // 最少展现的时间

	private MfApplication mApplication;
	private Context context;
	private SharedPreferencesUtil sharedPreferencesUtil;
	private String apiUrl;
	SplashDialogListener dialogListener;

	/**
	 * When true, the ad pacing check is skipped and the splash counter is simply incremented.
	 */
	private boolean notAd = false;

	/**
	 * Set to true on the cached-credential path so that a failed login falls back to the boot
	 * configuration. getServerConfAndVerifyToken sets it to false, so a second failure reports an
	 * error instead of retrying again.
	 */
	private boolean isSmartLaunch = true; // 是否用本地token直接登录
	private boolean isLoaded = false; // 是否加载完成
	/**
	 * Starts as true and is not changed here, so polling effectively waits only for isLoaded.
	 */
	private boolean isAdDone = true; // 广告是否加载过
	/**
	 * isSuccessful, isLogin and isMaintenance are only read after isLoaded becomes true.
	 */
	private boolean isSuccessful = true;
	private boolean isLogin = false; // 是否已经登录
	private LinearLayout layout_ad; // 广告容器
	private boolean isMaintenance = false;

	public SplashDialog(Context context, SplashDialogListener dialogListener, boolean notAd) {
		super(context, R.style.Dialog_Fullscreen);
		setContentView(R.layout.activity_splash);
		// Back cannot dismiss the dialog, so the listener is always the one that decides what
		// happens next.
		this.setCancelable(false);

		this.context = context;
		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();

		this.dialogListener = dialogListener;

		this.notAd = notAd;
		layout_ad = (LinearLayout) findViewById(R.id.layout_ad);
		// Ad pacing runs before login, so it sees the token stored by the previous session.
		autoLoadAd();
		show();

		smartLaunch();
	}

	private void smartLaunch() {
		// 最少展现时间后执行。延迟Handler
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				cycleMonitorSplashDone();
			}
		}, SPLASH_MIN_TIME);

		// A uid longer than one character plus a non-empty token counts as stored credentials.
		if (sharedPreferencesUtil.getUid().length() > 1 && sharedPreferencesUtil.getToken().length() > 0) {
			isSmartLaunch = true;
			verifyTokenAndLogin();

		} else {
			getServerConfAndVerifyToken();
		}
	}

	private void tempUpdate() {
	}

	/**
	 * 获取基础信息，服务器配置，并做token登录校验
	 */
	private void getServerConfAndVerifyToken() {
		// After this point, any failure goes to loadError rather than back here, which limits the
		// retry to one round.
		isSmartLaunch = false;
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, "http://boot.app.example/momo_boot", null, new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException e, String s) {
				loadError(false);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d(TAG, "获取服务器配置请求返回：" + responseInfo.result);
				try {
					JSONObject result = new JSONObject(responseInfo.result);

					if (result.getInt("status") == 1) {
						JSONObject data = result.getJSONObject("data");

						// 保存服务器配置
						sharedPreferencesUtil.setApiUrl(data.optString("api_url"));
						sharedPreferencesUtil.setImageUrl(data.optString("image_url"));
						sharedPreferencesUtil.setVoiceUrl(data.optString("voice_url"));
						sharedPreferencesUtil.setIMHost(data.optString("im_host"));
						sharedPreferencesUtil.setIMUrl(data.optString("im_url"));
						sharedPreferencesUtil.setChatImageUrl(data.optString("chat_image_url"));
						sharedPreferencesUtil.setChatVoiceUrl(data.optString("chat_voice_url"));
						sharedPreferencesUtil.setWeiboInviteStatus(data.optString("weibo_invite_status"));
						// The field is updated as well as the preference, because
						// verifyTokenAndLogin builds its URL from this field, which was read in
						// the constructor.
						apiUrl = data.optString("api_url");
						verifyTokenAndLogin();
					} else {
						// A status other than 1 is reported as maintenance, while network and
						// parse failures are reported as plain errors.
						loadError(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					loadError(false);
				}
			}
		});
	}

	/**
	 * token登录校验
	 */
	private void verifyTokenAndLogin() {
		// Checked again because the boot path also arrives here. Without credentials, the result
		// is "loaded, not logged in" rather than an error.
		if (sharedPreferencesUtil.getUid().length() > 1 && sharedPreferencesUtil.getToken().length() > 0) {
			// 做token登录校验
			LogUtil.d(TAG, "token登录");

			String url = apiUrl + "token_login";
			MyRequestParams params = new MyRequestParams();
			params.addBaseBodyParameter(context);

			// 若版本号小于当前安装的，则说明新安装或升级过
			int versionCode = CommonUtil.getVersionCode(context);
			// new_version_code is sent until a login succeeds, because the stored version is only
			// raised in the success branch of tokenLoginCallBack.
			if (sharedPreferencesUtil.getVersionCode() < versionCode) {
				params.addBodyParameter("new_version_code", String.valueOf(versionCode));
			}

			// A 25000 ms timeout for the login request.
			HttpUtils http = new HttpUtils(25000);
			http.send(HttpRequest.HttpMethod.POST, url, params, tokenLoginCallBack);
		} else {
			// 没有登录
			loadSucceed(false);
		}
	}

	/**
	 * Initialised as a field, so it already exists when the constructor reaches smartLaunch.
	 */
	private RequestCallBack<String> tokenLoginCallBack = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// 返回内容含有token，不写入日志
			LogUtil.d(TAG, "token登录请求返回");
			try {
				JSONObject result = new JSONObject(responseInfo.result);

				if (result.getInt("status") == 1) {
					JSONObject data = result.getJSONObject("data");

					// 保存token，写入sp
					LoginToken loginToken = LoginToken.parse(data.getJSONObject("token"));
					User userInfo = User.parse(data.getJSONObject("user_info"));

					// 获取uid同时，也写入全局
					mApplication.uid = loginToken.getUid();
					mApplication.token = loginToken.getToken();
					sharedPreferencesUtil.setUid(loginToken.getUid());
					sharedPreferencesUtil.setToken(loginToken.getToken());
					sharedPreferencesUtil.setExpiresTime(loginToken.getExpiresTime());
					sharedPreferencesUtil.setRefreshToken(loginToken.getRefreshToken());

					UserInfoKeeper.writeUserInfo(context, userInfo);

					// 更新VersionCode
					int versionCode = CommonUtil.getVersionCode(context);
					if (sharedPreferencesUtil.getVersionCode() < versionCode) {
						sharedPreferencesUtil.setVersionCode(versionCode);
					}

					sharedPreferencesUtil.setMuteState(userInfo.mute);
					sharedPreferencesUtil.setDevilState(userInfo.isDevil);

					// 获取黑名单
					JSONArray blacklist = data.getJSONArray("black_uids");
					int blacklistLength = blacklist.length();
					ArrayList<String> blackUidArray = new ArrayList<String>();
					for (int i = 0; i < blacklistLength; i++) {
						// Uids are read as ints and stored as strings, then joined with commas;
						// for example [12, 34] becomes "12,34".
						blackUidArray.add(String.valueOf(blacklist.getInt(i)));
					}
					mApplication.blackUids = blackUidArray;
					String blackUidsStr = TextUtils.join(",", blackUidArray);

					sharedPreferencesUtil.setBlackUids(blackUidsStr);

					// 服务器配置
					if (data.has("apis")) {
						JSONObject apis = data.getJSONObject("apis");
						sharedPreferencesUtil.setApiUrl(apis.optString("api_url"));
						sharedPreferencesUtil.setImageUrl(apis.optString("image_url"));
						sharedPreferencesUtil.setVoiceUrl(apis.optString("voice_url"));
						sharedPreferencesUtil.setIMHost(apis.optString("im_host"));
						sharedPreferencesUtil.setIMUrl(apis.optString("im_url"));
						sharedPreferencesUtil.setChatImageUrl(apis.optString("chat_image_url"));
						sharedPreferencesUtil.setChatVoiceUrl(apis.optString("chat_voice_url"));
					}

					// Only this branch reports a logged-in user; any other status except 503 falls
					// through to loadSucceed(false).
					loadSucceed(true);
				} else if (result.getInt("status") == 503) {
					// 维护
					loadError(true);
				} else {
					loadSucceed(false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed reply is handled like a network failure: it retries through the boot
				// configuration only on the cached-credential path.
				if (isSmartLaunch) {
					Toast.makeText(context, "服务器连接失败，正在重新尝试", Toast.LENGTH_LONG).show();
					getServerConfAndVerifyToken();
				} else {
					loadError(false);
				}
			}
		}

		@Override
		public void onFailure(HttpException e, String s) {
			if (isSmartLaunch) {
				Toast.makeText(context, "服务器连接失败，正在重新尝试", Toast.LENGTH_LONG).show();
				getServerConfAndVerifyToken();
			} else {
				loadError(false);
			}
		}
	};

	private void loadSucceed(boolean isLogin) {
		isSuccessful = true;
		this.isLogin = isLogin;
		isLoaded = true;
	}

	private void loadError(boolean isMaintenance) {
		// 发生错误
		isSuccessful = false;
		this.isMaintenance = isMaintenance;
		isLoaded = true;
	}

	/**
	 * 监听广告或闪屏是否结束
	 */
	private void cycleMonitorSplashDone() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Once both flags are set, the loop stops rescheduling, so the listener is called
				// exactly once.
				if (isAdDone && isLoaded) {
					if (isSuccessful) {
						dialogListener.splashDone(isLogin);
					} else {
						dialogListener.unable(isMaintenance);
					}
				} else {
					cycleMonitorSplashDone();
				}
			}
		}, 350);
	}

	/**
	 * 自动读取广告
	 */
	private void autoLoadAd() {
		// Ad pacing only applies when ads are allowed and the stored token has at least two
		// characters.
		if (!notAd && sharedPreferencesUtil.getToken().length() >= 2) {
			OnlineConfigUtil onlineConfigUtil = OnlineConfigUtil.getInstance(context);
			int intervalLimit = onlineConfigUtil.getConfig("splash_ad_interval_limit", 2);
			int timeLagLimit = onlineConfigUtil.getConfig("splash_ad_time_lag_limit", 10);
			// Converts minutes to milliseconds; for example, the default 10 becomes 600000.
			timeLagLimit = timeLagLimit * 60 * 1000;
			long latestTime = sharedPreferencesUtil.getSplashLatestTime();
			int intervaled = sharedPreferencesUtil.getSplashIntervaled();

			long now = System.currentTimeMillis();
			long timeLag = now - latestTime;

			// The counter is incremented only when the last splash time is under 7 hours ago, and
			// that time is either inside the lag limit or the counter is still below the interval
			// limit. For example, 5 minutes ago gives 300000 < 600000, so the counter is
			// incremented.
			if ((timeLag < 7 * 60 * 60 * 1000) && (timeLag < timeLagLimit || intervaled < intervalLimit)) {
				sharedPreferencesUtil.setSplashIntervaled(sharedPreferencesUtil.getSplashIntervaled() + 1);
			}
		} else {
			sharedPreferencesUtil.setSplashIntervaled(sharedPreferencesUtil.getSplashIntervaled() + 1);
		}
	}

	/**
	 * Both callbacks run from the polling Handler, on the thread that constructed the dialog.
	 */
	public interface SplashDialogListener {
		public void splashDone(boolean isLogin);

		public void unable(boolean isMaintenance);
	}

}
