// Plain stand-in for Umeng's update check UmengUpdateAgent (com.umeng.update), which no registry
// serves: no update is checked.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateCheckConfig(boolean check) {
	}

	public static void update(Context context) {
	}
}
