/*
 * Binds Comment objects to list rows: each row shows the author's avatar, name, a formatted time,
 * the text and, for replies, a line quoting the earlier comment. Row views are recycled through a
 * holder kept in the view's tag, and tapping the avatar or the name opens the author's profile.
 */
package com.miveto.momo.ui.topic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveto.momo.R;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.ArrayAdapter;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.RedirectUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {

    private String imageUrl;

    public CommentAdapter(Context ctx, List<Comment> list) {
        super(ctx, list);
        // The image base URL is read once here; each comment's avatar path is appended to it.
        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(mCtx);
        imageUrl = util.getImageUrl();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Comment item = getItem(position);
        ViewHolder holder;
        // Only newly inflated rows look up their child views; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_comment, parent, false);
            holder = new ViewHolder();
            holder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.layout_reply = convertView.findViewById(R.id.layout_reply);
            holder.tv_re_comment = (TextView) convertView.findViewById(R.id.tv_re_comment);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageLoader.getInstance().displayImage(imageUrl + item.user.avatar, holder.img_avatar,
                AppUtil.avatarDisplayImageOptions());
        holder.tv_name.setText(item.user.nickname);
        holder.tv_time.setText(CommonUtil.getChatLogTime(mCtx, item.time));
        holder.tv_content.setText(item.content);

        // A reId of 0 (the parse default) hides the reply block; it is set to GONE explicitly
        // because a recycled row may still be showing another comment's reply.
        if (item.reId > 0) {
            holder.layout_reply.setVisibility(View.VISIBLE);
            holder.tv_re_comment.setText("回复 " + item.reName + "：" + item.reContent);
        } else {
            holder.layout_reply.setVisibility(View.GONE);
        }

        // Listeners are set on every bind so that a recycled row opens the profile of the comment
        // it now shows, not the one it was created for; uid is turned into a string before it is
        // passed.
        holder.img_avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RedirectUtil.showProfile(mCtx, item.uid + "");
            }
        });
        holder.tv_name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RedirectUtil.showProfile(mCtx, item.uid + "");
            }
        });

        return convertView;
    }

    // 在指定位置添加，不通知刷新
    public void add(int index, Comment comment) {
        // Callers must call notifyDataSetChanged themselves for the list to show the insert.
        mObjects.add(index, comment);
    }

    private class ViewHolder {
        private ImageView img_avatar;
        private TextView tv_name;
        private TextView tv_time;
        private TextView tv_content;
        private View layout_reply;
        private TextView tv_re_comment;
    }
}
