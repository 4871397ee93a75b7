package com.miveto.momo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.miveto.momo.MfApplication;
import com.miveto.momo.ui.MainActivity;
import com.miveto.momo.ui.base.BaseActivity;

/**
 * 通知消息控制器
 * 
 */
public class NotificationControllerActivity extends BaseActivity {
	
	private MfApplication mApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApplication = MfApplication.getApplication();
		
		// Without a target_page extra, the screen shows an error and closes at once.
		if (getIntent().hasExtra("target_page")) {
			goToTargetPage(getIntent());
		} else {
			Toast.makeText(context, "error", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Starts MainActivity, which boots when the user is not logged in and otherwise comes back
	 * (singleTask) on the target page. In every case this screen finishes itself.
	 */
	private void goToTargetPage(Intent intent) {
		Intent targetIntent = new Intent(context, MainActivity.class);
		// Copies every extra, including target_page, onto the new intent.
		targetIntent.putExtras(intent);
		startActivity(targetIntent);
		finish();
	}
}
