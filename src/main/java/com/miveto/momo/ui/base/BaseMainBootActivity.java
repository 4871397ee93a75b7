/*
 * Drives the main screen's boot sequence once a subclass calls autoBoot. A logged-in user gets the
 * page at once; otherwise a splash dialog appears while push, analytics and update checks start,
 * and the splash listener loads the page afterwards. loadPage runs the subclass hook onShowFront,
 * initialises online config and removes the splash. The class also keeps foreground state in a
 * static flag, reports resume and pause to analytics, and ends the process on a second back press
 * within two seconds.
 */
package com.miveto.momo.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.miveto.momo.MfApplication;
import com.miveto.momo.ui.activity.SplashDialog;
import com.miveto.momo.ui.activity.UnableActivity;
import com.miveto.momo.util.OnlineConfigUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class BaseMainBootActivity extends FragmentActivity {
	private Context context;
	private MfApplication mApplication;
	private long mExitTime;
	/**
	 * Static, so it is shared by every instance and reflects only the latest resume or pause.
	 */
	public static boolean isActive = false; //界面是否活跃
	private SplashDialog splashDialog = null; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mApplication = MfApplication.getApplication();
	}

	/**
	 * Call only after onCreate, because mApplication is assigned there.
	 */
	protected void autoBoot() {
		if (mApplication.isLogin()) {
			loadPage();
		} else {
			showSplashDialog();
			PushManager.getInstance().initialize(this.getApplicationContext());
			MobclickAgent.setDebugMode(true);
			UmengUpdateAgent.setUpdateOnlyWifi(false); // 目前我们默认在Wi-Fi接入情况下才进行自动提醒。如需要在其他网络环境下进行更新自动提醒，则请添加该行代码
			UmengUpdateAgent.setUpdateCheckConfig(false); // 禁止默认的更新提示
			UmengUpdateAgent.update(this);//自动更新
		}
	}

	// 显示具体页面
	private void loadPage() {
		onShowFront();
		OnlineConfigUtil.getInstance(context).init();
		hideSplashDialog();
	}
	// 子类需要的初始化信息等状态下继承这个方法
	protected void onShowFront() {}
	// 子类推出操作在继承这个方法
	protected void onExit(){};
	
	@Override
	protected void onDestroy() {
		hideSplashDialog();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// mExitTime starts at 0, so the first press always shows the toast; a second press
			// within 2000 ms calls onExit, reports the kill, finishes and ends the process.
			if (System.currentTimeMillis() - mExitTime > 2000) {
				Toast.makeText(context, "再按一次退出", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				onExit();
				MobclickAgent.onKillProcess(this);
				finish();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	//欢迎页回调
	SplashDialog.SplashDialogListener splashDialogListener = new SplashDialog.SplashDialogListener() {

		@Override
		public void splashDone(boolean isLogin) {
			// Both outcomes load the page, so login state makes no difference here.
			if(isLogin) {
				//auth success
				loadPage();
			} else {
				//auth fail
				loadPage();
			}
		}

		@Override
		public void unable(boolean isMaintenance) {
			startActivity(UnableActivity.createIntent(BaseMainBootActivity.this, isMaintenance));
			hideSplashDialog();
			finish();
		}
	} ;
	/**
	 * 启动欢迎页
	 */

	private void showSplashDialog() {
		splashDialog = new SplashDialog(this, splashDialogListener, false);
	}
	/**
	 * 隐藏欢迎页
	 */

	private void hideSplashDialog() {
		// The null check and reset let this run twice, as after unable and then onDestroy, without
		// touching a dismissed dialog.
		if (splashDialog != null) {
			splashDialog.hide();
			splashDialog.dismiss();
			splashDialog = null;
		}
	}
}
