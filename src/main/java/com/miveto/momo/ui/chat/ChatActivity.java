/*
 * One-to-one chat screen whose only addition is a send button that calls toSend.
 */
package com.miveto.momo.ui.chat;

import android.view.View;

/* 单聊页 */
public class ChatActivity extends ChatBaseActivity {

	@Override
	protected void bindEvent() {
		super.bindEvent();
		tv_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toSend();
			}
		});
	}
}
