/*
 * Binds TopicCate objects to list rows that show the category image, title, topic count and member
 * count. The image loader, options and base URL are set once in the constructor and reused for
 * every row, and each row's child views are cached in a holder stored in the view's tag.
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
import com.miveto.momo.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TopicCateAdapter extends ArrayAdapter<TopicCate> {

    private String imageUrl;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public TopicCateAdapter(Context ctx, List<TopicCate> list) {
        super(ctx, list);
        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(mCtx);
        imageUrl = util.getImageUrl();

        imageLoader = ImageLoader.getInstance();
        options = AppUtil.commonImgOpions(true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TopicCate item = getItem(position);
        ViewHolder holder;
        // Child views are looked up only for newly inflated rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_topic_cate, parent, false);
            holder = new ViewHolder();
            holder.img_pic = (ImageView) convertView.findViewById(R.id.img_pic);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_topics = (TextView) convertView.findViewById(R.id.tv_topics);
            holder.tv_members = (TextView) convertView.findViewById(R.id.tv_members);
            holder.layout_counts = convertView.findViewById(R.id.layout_counts);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The category's img path is appended to the image base URL read in the constructor.
        imageLoader.displayImage(imageUrl + item.img, holder.img_pic, options);
        holder.tv_title.setText(item.title);
        // Counts are turned into strings first, because setText with an int would treat the number
        // as a string resource id.
        holder.tv_topics.setText(item.topics + "");
        holder.tv_members.setText(item.members + "");

        return convertView;
    }

    private class ViewHolder {
        private ImageView img_pic;
        private TextView tv_title;
        private TextView tv_topics;
        private TextView tv_members;
        private View layout_counts;
    }
}
