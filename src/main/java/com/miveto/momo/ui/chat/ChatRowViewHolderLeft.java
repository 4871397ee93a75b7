/*
 * Left-side chat row holder that adds nothing to the base holder.
 */
package com.miveto.momo.ui.chat;

import android.view.View;

/* 这个ViewHolder代表左边的item */
public class ChatRowViewHolderLeft extends ChatRowViewHolderBase{

	public ChatRowViewHolderLeft(View _baseView) {
		super(_baseView);
	}
}
