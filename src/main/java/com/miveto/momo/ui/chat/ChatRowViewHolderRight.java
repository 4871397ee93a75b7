/*
 * Adds, to every outgoing chat row, a failure badge driven by the message state. It also looks up
 * the views shared by outgoing rows, including the upload progress bar used by image subclasses.
 * Subclasses call this assign before doing their own binding.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.im.IMMessage;

public class ChatRowViewHolderRight extends ChatRowViewHolderBase{
	protected LinearLayout layout_state;
	protected TextView tv_state;
	protected FrameLayout flayout_my_picture;
	protected ProgressBar pb_photo_upload;

	/**
	 * The views are looked up once here, and the IDs must exist in every layout inflated for an
	 * outgoing row.
	 */
	public ChatRowViewHolderRight(View _baseView) {
		super(_baseView);
		layout_state = (LinearLayout) _baseView.findViewById(R.id.layout_state);
		tv_state = (TextView) _baseView.findViewById(R.id.tv_state);
		flayout_my_picture = (FrameLayout) _baseView.findViewById(R.id.flayout_my_picture);
		pb_photo_upload = (ProgressBar) _baseView.findViewById(R.id.pb_photo_upload);
	}
	
	@Override
	protected void assign(final Context mCtx, ChatRow item, String imageUrl, String avatar) {
		super.assign(mCtx, item, imageUrl, avatar);
		
		int state = item.getState();
		// 0 = sending failed
		if (state == IMMessage.MESSAGE_STATE_FAIL) {
			layout_state.setBackgroundResource(R.drawable.chatstatefail);
			tv_state.setText(R.string.failed);
			layout_state.setVisibility(View.VISIBLE);
		} else {
			layout_state.setVisibility(View.GONE);
		}
	}

}
