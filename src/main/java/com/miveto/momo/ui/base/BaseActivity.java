/*
 * Base for the app's activities: it gives subclasses the activity as context and the simple class
 * name as TAG, and reports resume and pause to MobclickAgent analytics.
 */
package com.miveto.momo.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {
	protected Context context;
	protected String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context stays null until this runs, so subclasses must call super.onCreate before using
		// it.
		context = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
