/*
 * Binds the parts that all chat rows share: the optional time header, the avatar, the message text
 * and the goodnight text. Views missing from a layout come back null from findViewById, so text
 * and show_text are checked. tv_time and img_avatar are used without a check and so must exist in
 * every layout that uses this holder.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.models.Goodnight;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

/* 聊天行的公共部分：时间、头像、文字、晚安 */
public class ChatRowViewHolderBase {
	protected ChatContent chatContent;
	protected TextView tv_time;
	protected ImageView img_avatar;
	protected TextView tv_text;
	protected ImageView img_picture;
	protected TextView tv_show_text;

	public ChatRowViewHolderBase(View _baseView) {
		tv_time = (TextView) _baseView.findViewById(R.id.tv_time);
		img_avatar = (ImageView) _baseView.findViewById(R.id.img_avatar);
		tv_text = (TextView) _baseView.findViewById(R.id.tv_text);
		img_picture = (ImageView) _baseView.findViewById(R.id.img_picture);
		tv_show_text = (TextView) _baseView.findViewById(R.id.show_text);
	}

	protected void assign(final Context mCtx, ChatRow item, String imageUrl, String avatar) {
		if (item.getIsShowTime()) {
			tv_time.setText(CommonUtil.getChatTime(mCtx, item.getTime()));
			tv_time.setVisibility(View.VISIBLE);
		} else {
			tv_time.setVisibility(View.GONE);
		}
		// The avatar URL is the image base URL with the stored avatar path appended.
		ImageLoader.getInstance().displayImage(imageUrl + avatar, img_avatar, AppUtil.avatarDisplayImageOptions());

		chatContent = new ChatContent(item.getContent());
		if (tv_text != null) {
			// 晚安行(type 3)存的是晚安本身的JSON，没有text，显示晚安的content；select不读type列，故按内容判断
			tv_text.setText(TextUtils.isEmpty(chatContent.getText()) ? Goodnight.parse(item.getContent()).content
					: chatContent.getText());
		}
		// 带晚安的消息显示晚安内容
		if (tv_show_text != null && chatContent.getSimpleGoodnight() != null) {
			tv_show_text.setText(chatContent.getSimpleGoodnight().content);
		}
	}
}
