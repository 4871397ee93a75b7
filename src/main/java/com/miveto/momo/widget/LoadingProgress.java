/*
 * A ProgressDialog that shows the given message and is not dismissed by a touch outside it.
 */
package com.miveto.momo.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中对话框
 */
public class LoadingProgress extends ProgressDialog {

	public LoadingProgress(Context context, String message) {
		super(context);
		setMessage(message);
		setCanceledOnTouchOutside(false);
	}
}
