/*
 * Adapter that renders chat rows in six layouts, chosen by message type and by whether the sender
 * is the current user. getItemViewType parses each row's content JSON to pick the layout. getView
 * inflates that layout and tags it with a matching holder once per recycled view, then binds it
 * with either the user's or the peer's avatar and the image base URLs taken from preferences. The
 * add, delete and update methods change the backing list and then refresh.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.miveto.momo.R;
import com.miveto.momo.UserInfoKeeper;
import com.miveto.momo.util.ArrayAdapter;
import com.miveto.momo.util.AudioPlayWorker;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/* 聊天记录 适配器 */
public class ChatListAdapter extends ArrayAdapter<ChatRow> {
	/**
	 * These values index LAYOUTS and must stay contiguous from 0, because getViewTypeCount returns
	 * LAYOUTS.length and a ListView needs every type inside that range.
	 */
	private static final int TYPE_LEFT = 0;
	private static final int TYPE_RIGHT = 1;
	private static final int TYPE_SHOW_LEFT = 2;
	private static final int TYPE_SHOW_RIGHT = 3;
	private static final int TYPE_IMAGE_RIGHT = 4;
	private static final int TYPE_TEMPLATE = 5;
	private static final int[] LAYOUTS = { R.layout.chat_row_left, R.layout.chat_row_right,
			R.layout.chat_row_text_with_show_left, R.layout.chat_row_text_with_show_right,
			R.layout.chat_row_image_right, R.layout.chat_row_template };

	private int uid;
	private String avatar;
	private String myAvatar;
	private String imageUrl;
	private String chatImageUrl;
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.image_loading_bg_big)
			.showImageOnFail(R.drawable.bad_picture)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public ChatListAdapter(Context ctx, ArrayList<ChatRow> list, int uid, int recvId, String avatar,
			AudioPlayWorker playWorker) {
		super(ctx, list);
		this.uid = uid;
		this.avatar = avatar;
		// The user's own avatar is read once here, so a later avatar change shows only in a new
		// adapter.
		myAvatar = UserInfoKeeper.readAvatar(ctx);
		SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(ctx);
		imageUrl = sp.getImageUrl();
		chatImageUrl = sp.getChatImageUrl();
		// AudioPlayWorker刷新列表需要adapter
		playWorker.setAdapter(this);
	}

	public void addItem(ChatRow row) {
		mObjects.add(row);
		notifyDataSetChanged();
	}

	public void deleteItem(ChatRow row) {
		// ChatRow does not override equals, so only the same instance is removed.
		mObjects.remove(row);
		notifyDataSetChanged();
	}

	/**
	 * Sets the state on every row with a matching logId, and refreshes once even when none
	 * matched.
	 */
	public void updateItem(int logId, int state) {
		for (ChatRow row : mObjects) {
			if (row.getLogId() == logId) {
				row.setState(state);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return LAYOUTS.length;
	}

	@Override
	public int getItemViewType(int position) {
		ChatRow item = getItem(position);
		// The content JSON is parsed again on every call, and getView calls this for each row it
		// binds.
		int type = new ChatContent(item.getContent()).getType();
		boolean isMine = item.getSendId() == uid;
		// Templates are checked first, so a template row uses one layout whoever sent it.
		if (type == ChatContent.TYPE_TEMPLATE) {
			return TYPE_TEMPLATE;
		} else if (type == ChatContent.TYPE_IMAGE && isMine) {
			return TYPE_IMAGE_RIGHT;
		} else if (type == ChatContent.TYPE_TEXT_WITH_SHOW) {
			return isMine ? TYPE_SHOW_RIGHT : TYPE_SHOW_LEFT;
		}
		return isMine ? TYPE_RIGHT : TYPE_LEFT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatRow item = getItem(position);
		int viewType = getItemViewType(position);
		// A holder is created only when inflating. A recycled view keeps its tag, and the ListView
		// hands back only views of the same type.
		if (convertView == null) {
			convertView = mInflater.inflate(LAYOUTS[viewType], parent, false);
			switch (viewType) {
			case TYPE_LEFT:
				convertView.setTag(new ChatRowViewHolderLeft(convertView));
				break;
			case TYPE_RIGHT:
				convertView.setTag(new ChatRowViewHolderRight(convertView));
				break;
			case TYPE_SHOW_LEFT:
				convertView.setTag(new ChatRowViewHolderTextWithShowLeft(convertView));
				break;
			case TYPE_SHOW_RIGHT:
				convertView.setTag(new ChatRowViewHolderTextWithShowRight(convertView));
				break;
			case TYPE_IMAGE_RIGHT:
				convertView.setTag(new ChatRowViewHolderImageRight(convertView));
				break;
			default:
				convertView.setTag(new ChatRowViewHolderTemplate(convertView));
				break;
			}
		}
		String rowAvatar = item.getSendId() == uid ? myAvatar : avatar;
		Object holder = convertView.getTag();
		// Template and own-image holders have their own assign calls. Every other holder is cast
		// to ChatRowViewHolderBase, so those four holder classes must be of that type at runtime.
		if (viewType == TYPE_TEMPLATE) {
			((ChatRowViewHolderTemplate) holder).assign(mCtx, item, imageUrl, rowAvatar);
		} else if (viewType == TYPE_IMAGE_RIGHT) {
			((ChatRowViewHolderImageRight) holder).assign(mCtx, item, imageUrl, rowAvatar, chatImageUrl, options);
		} else {
			((ChatRowViewHolderBase) holder).assign(mCtx, item, imageUrl, rowAvatar);
		}
		return convertView;
	}
}
