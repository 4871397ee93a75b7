/*
 * Binds a template chat row: the time header, then a card with title, text, optional cover image
 * and a click target. The message body is wrapped in ChatContent, and the card is filled only when
 * that content reports the template type. The click handler passes the template's page and extra
 * to RedirectUtil.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.RedirectUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChatRowViewHolderTemplate {
	protected ChatContent chatContent;
	protected TextView tv_time;
	
	private LinearLayout layout_template;
	private TextView tv_title;
	private ImageView img_cover;
	private TextView tv_text;

	/**
	 * Unlike the chat row holders, this does not extend a base holder, so it looks up the time
	 * view itself.
	 */
	public ChatRowViewHolderTemplate(View _baseView) {
		tv_time = (TextView) _baseView.findViewById(R.id.tv_time);
		layout_template = (LinearLayout) _baseView.findViewById(R.id.layout_template);
		tv_title = (TextView) _baseView.findViewById(R.id.tv_title);
		img_cover = (ImageView) _baseView.findViewById(R.id.img_cover);
		tv_text = (TextView) _baseView.findViewById(R.id.tv_text);
	}
	
	/**
	 * imageUrl is used as the prefix for the cover name, and avatar is not read here.
	 */
	protected void assign(final Context mCtx, ChatRow item, String imageUrl, String avatar) {
		if (item.getIsShowTime()) {
			tv_time.setText(CommonUtil.getChatTime(mCtx, item.getTime()));
			tv_time.setVisibility(View.VISIBLE);
		} else {
			tv_time.setVisibility(View.GONE);
		}
		
		// chatContent is rebuilt from the raw content on every bind and kept in the field.
		chatContent = new ChatContent(item.getContent());
		// 5 = template message
		if (chatContent.getType() == ChatContent.TYPE_TEMPLATE) {
			final MsgTemplate template = chatContent.getMsgTemplate();
			
			tv_title.setText(template.getTitle());
			tv_text.setText(template.getText());
			// Without a cover, the image view is hidden, so the card shows only the title and
			// text.
			if (!TextUtils.isEmpty(template.getCover())) {
				ImageLoader.getInstance().displayImage(imageUrl + template.getCover(), img_cover);
				img_cover.setVisibility(View.VISIBLE);
			} else {
				img_cover.setVisibility(View.GONE);
			}
			
			// The template captured here is the one from this bind, so the click always redirects
			// using the current row's page and extra.
			layout_template.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RedirectUtil.go(mCtx, template.getPage(), template.getExtra());
				}
			});
		}
	}
}
