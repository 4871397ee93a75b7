// Plain stand-in for the Getui push SDK's PushManager (com.igexin.sdk), which no registry serves.
// There is no push service here: initialize does nothing and feedback always succeeds.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
	private static final PushManager instance = new PushManager();

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		return true;
	}
}
