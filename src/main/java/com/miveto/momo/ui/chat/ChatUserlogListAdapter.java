/*
 * List adapter for the conversation rows read from the chat_user table. It reuses row views
 * through a holder stored in the view tag. It binds avatar, name, content preview and time, shows
 * an unread badge, and draws a divider after the last pinned row. Tapping the avatar opens that
 * user's profile.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.ArrayAdapter;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.RedirectUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.miveto.momo.widget.BadgeView;
import com.miveto.momo.widget.MyTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/* 单聊记录 适配器 */
public class ChatUserlogListAdapter extends ArrayAdapter<ChatUserlogRow>{
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = AppUtil.avatarDisplayImageOptions();
	private String imageUrl;

	public ChatUserlogListAdapter(Context ctx, List<ChatUserlogRow> list) {
		super(ctx, list);
		imageUrl = SharedPreferencesUtil.getInstance(ctx).getImageUrl();
	}

	/**
	 * Holder fields, including the badge, are created only when a new view is inflated. Reused
	 * views keep them and are fully rebound below.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final ChatUserlogRow item = getItem(position);
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chat_userlog_item, parent, false);
			vh = new ViewHolder();
			vh.img_avator = (ImageView) convertView.findViewById(R.id.img_avator);
			vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tv_content = (MyTextView) convertView.findViewById(R.id.tv_content);
			vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			vh.layout_main = (LinearLayout) convertView.findViewById(R.id.layout_main);
			vh.view_black = convertView.findViewById(R.id.view_black);
			
			// The badge is attached to layout_main, with its position, color and size set once per
			// inflated row.
			vh.badger = new BadgeView(mCtx, vh.layout_main);
			vh.badger.setBadgePosition(4);
			vh.badger.setBadgeBackgroundColor(Color.parseColor("#FFFF3600"));
			vh.badger.setTextSize(12);
			
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// The stored avatar is a name appended to the image base URL from shared preferences.
		imageLoader.displayImage(imageUrl + item.getAvatar(), vh.img_avator, options);
		vh.tv_name.setText(item.getName());
		
		vh.tv_content.setText(item.getContentText());
		vh.tv_time.setText(CommonUtil.getChatLogTime(mCtx, item.getTime()));
		
		// The badge is hidden for zero unread, so reused rows don't show a previous count.
		if (item.getUnread() >= 1) {
			vh.badger.setText(item.getUnread() + "");
			vh.badger.show();
		} else {
			vh.badger.hide();
		}
		
		// The divider is reset first, then shown only on a pinned row whose next row is unpinned.
		// For example, with positions 0 and 1 pinned and 2 not, only row 1 gets it. The last row
		// never does.
		vh.view_black.setVisibility(View.GONE);
		if (item.getStickTime() > 100 && position < getCount() - 1 && getItem(position + 1).getStickTime() < 100) {
			vh.view_black.setVisibility(View.VISIBLE);
		}
		
		vh.img_avator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The uid is passed to the profile screen as a string.
				RedirectUtil.showProfile(mCtx, item.getUid() + "");
			}
		});
		return convertView;
	}

	private class ViewHolder {
		private ImageView img_avator;
		private TextView tv_name;
		private MyTextView tv_content;
		private TextView tv_time;
		private LinearLayout layout_main;
		private View view_black;
		private BadgeView badger;
	}
}
