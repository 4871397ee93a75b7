/*
 * Binds chat rows that carry notices to list items. On every getView call the row's content is
 * parsed into a Notice, and the row's log id becomes the notice id. A new or recycled item view is
 * then filled through a ViewHolder kept in the view's tag. The avatar and the extra picture load
 * asynchronously through Universal Image Loader, from a base URL read once from shared
 * preferences. Avatar and name always open the sender's profile, but only love-show notices make
 * the whole item clickable.
 */
package com.miveto.momo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.models.Notice;
import com.miveto.momo.ui.chat.ChatRow;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.ArrayAdapter;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.RedirectUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NoticeAdapter extends ArrayAdapter<ChatRow> {
	/**
	 * Field initializers run after the super constructor, so this uses whatever mCtx ArrayAdapter
	 * set; the base URL is captured once per adapter instance.
	 */
	private SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mCtx);
	private String imageUrl = sharedPreferencesUtil.getImageUrl();
	/**
	 * Used only for the extra picture: the placeholder shows while loading, for an empty URI and
	 * on failure, and RGB_565 uses two bytes per pixel instead of four.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.photo_default)
			.showImageForEmptyUri(R.drawable.photo_default)
			.showImageOnFail(R.drawable.photo_default)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
  public NoticeAdapter(Context ctx, List<ChatRow> list) {
    super(ctx, list);
  }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatRow row = getItem(position);
		// The content is parsed again on each bind, nothing is cached, and the id comes from the
		// log row rather than from the parsed content.
		final Notice item = Notice.parse(row.getContent());
		item.id = row.getLogId();
		ViewHolder holder = null;
		// convertView is null only when the list has no view to recycle; the holder stored as its
		// tag spares the findViewById lookups on reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_notice, parent, false);
			holder = new ViewHolder();
			holder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tv_extra_text = (TextView) convertView.findViewById(R.id.tv_extra_text);
			holder.img_extra_picture = (ImageView) convertView.findViewById(R.id.img_extra_picture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Stored image paths are relative, so each one is prefixed with imageUrl.
		ImageLoader.getInstance().displayImage(imageUrl + item.user.avatar, holder.img_avatar, AppUtil.avatarDisplayImageOptions());
		holder.tv_name.setText(item.user.nickname);
		holder.tv_time.setText(CommonUtil.getChatLogTime(mCtx, item.time));
		holder.tv_content.setText(item.content);
		// A picture takes precedence over text, so a notice with both shows only the picture;
		// every branch sets both visibilities because a recycled view may still hold the previous
		// row's state.
		if (! CommonUtil.isEmpty(item.extraPicture)) {
			ImageLoader.getInstance().displayImage(imageUrl + item.extraPicture, holder.img_extra_picture, options);
			holder.img_extra_picture.setVisibility(View.VISIBLE);
			holder.tv_extra_text.setVisibility(View.GONE);
		} else if (! CommonUtil.isEmpty(item.extraText)) {
			holder.tv_extra_text.setText(item.extraText);
			holder.tv_extra_text.setVisibility(View.VISIBLE);
			holder.img_extra_picture.setVisibility(View.GONE);
		} else {
			holder.tv_extra_text.setVisibility(View.GONE);
			holder.img_extra_picture.setVisibility(View.GONE);
		}
		// New listeners are set on every bind so they capture this row's item, not the item of the
		// row the view last showed.
		holder.img_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RedirectUtil.showProfile(mCtx, item.user.uid);
			}
		});
		holder.tv_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RedirectUtil.showProfile(mCtx, item.user.uid);
			}
		});
		// Love-show notices open the show with the channel id, channel type and show id, so
		// channel must be non-null for this type.
		if (item.type == Notice.TYPE_LOVE_SHOW) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RedirectUtil.gotoShow(mCtx, item.channel.id, item.channel.type, item.showId);
				}
			});
		} else {
			// recycled rows must not keep a previous row's click target
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		}
		return convertView;
	}
	private class ViewHolder {
		private ImageView img_avatar;
		private TextView tv_name;
		private TextView tv_time;
		private TextView tv_content;
		private TextView tv_extra_text;
		private ImageView img_extra_picture;
	}
}
