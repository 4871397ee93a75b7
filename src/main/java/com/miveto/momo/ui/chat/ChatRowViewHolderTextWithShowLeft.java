/*
 * Left-side text row holder that also looks up the show area's layout, image and text views.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miveto.momo.R;

public class ChatRowViewHolderTextWithShowLeft extends ChatRowViewHolderLeft{

	private RelativeLayout layout_show;
	private ImageView show_img;
	private TextView show_tetx;
	
	/**
	 * The text view is found by R.id.show_text. assign only delegates to the left-side binding and
	 * does not touch these views.
	 */
	public ChatRowViewHolderTextWithShowLeft(View _baseView) {
		super(_baseView);
		layout_show = (RelativeLayout) _baseView.findViewById(R.id.layout_show);
		show_img = (ImageView) _baseView.findViewById(R.id.show_img);
		show_tetx = (TextView) _baseView.findViewById(R.id.show_text);
	}
	@Override
	protected void assign(final Context mCtx, ChatRow item, String imageUrl, String avatar) {
		super.assign(mCtx, item, imageUrl, avatar);
	}

}
