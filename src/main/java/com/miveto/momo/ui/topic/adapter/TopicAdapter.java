/*
 * Binds Topic objects to list rows, choosing one of five view types from the topic's type code.
 * getItemViewType maps the code to 0–4, and getView creates or reuses a holder of the matching
 * class, then calls its assign with the context, the topic, both base URLs, this adapter and the
 * shared image options. Inflation and reuse both end in the same assign call, so all binding lives
 * in the holder classes.
 */
package com.miveto.momo.ui.topic.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.miveto.momo.R;
import com.miveto.momo.util.ArrayAdapter;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class TopicAdapter extends ArrayAdapter<Topic> {

    /**
     * Server addresses are read once from SharedPreferencesUtil in the constructor and handed to
     * every holder.
     */
    private String apiUrl;
    private String imageUrl;
    private DisplayImageOptions options;

    public TopicAdapter(Context ctx, List<Topic> list) {
        super(ctx, list);
        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(mCtx);
        apiUrl = util.getApiUrl();
        imageUrl = util.getImageUrl();

        // One options object is shared by all rows: a placeholder for loading, empty and failed
        // images, memory and disk caching, subsampled decoding, and the RGB_565 bitmap format,
        // which uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.image_loading_bg_big)
                .showImageForEmptyUri(R.drawable.image_loading_bg_big).showImageOnFail(R.drawable.image_loading_bg_big)
                .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Topic item = getItem(position);
        // The view type, not item.type, selects the holder class, so it must match what
        // getItemViewType reported when a recycled view was made.
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case 0:
                    convertView = mInflater.inflate(R.layout.item_topic_normal, parent, false);
                    TopicViewHolderNormal viewHolder0 = new TopicViewHolderNormal(convertView);
                    viewHolder0.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    convertView.setTag(viewHolder0);
                    break;
                case 1:
                    // Every type inflates the same layout; only the holder class differs.
                    convertView = mInflater.inflate(R.layout.item_topic_normal, parent, false);
                    TopicViewHolderAudio viewHolder1 = new TopicViewHolderAudio(convertView);
                    viewHolder1.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    convertView.setTag(viewHolder1);
                    break;
                case 2:
                    convertView = mInflater.inflate(R.layout.item_topic_normal, parent, false);
                    TopicViewHolderVote viewHolder2 = new TopicViewHolderVote(convertView);
                    viewHolder2.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    convertView.setTag(viewHolder2);
                    break;
                case 3:
                    convertView = mInflater.inflate(R.layout.item_topic_normal, parent, false);
                    TopicViewHolderAd viewHolder3 = new TopicViewHolderAd(convertView);
                    viewHolder3.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    convertView.setTag(viewHolder3);
                    break;
                // Type 4 (ads) uses the same holder class as type 3 (task square).
                case 4:
                    convertView = mInflater.inflate(R.layout.item_topic_normal, parent, false);
                    TopicViewHolderAd viewHolder4 = new TopicViewHolderAd(convertView);
                    viewHolder4.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    convertView.setTag(viewHolder4);
                    break;
            }
        } else {
            // The tag cast depends on the list handing back only views created for the same view
            // type as this position.
            switch (type) {
                case 0:
                    TopicViewHolderNormal viewHolder0 = (TopicViewHolderNormal) convertView.getTag();
                    viewHolder0.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    break;
                case 1:
                    TopicViewHolderAudio viewHolder1 = (TopicViewHolderAudio) convertView.getTag();
                    viewHolder1.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    break;
                case 2:
                    TopicViewHolderVote viewHolder2 = (TopicViewHolderVote) convertView.getTag();
                    viewHolder2.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    break;
                case 3:
                    TopicViewHolderAd viewHolder3 = (TopicViewHolderAd) convertView.getTag();
                    viewHolder3.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    break;
                case 4:
                    TopicViewHolderAd viewHolder4 = (TopicViewHolderAd) convertView.getTag();
                    viewHolder4.assign(mCtx, item, imageUrl, apiUrl, this, options);
                    break;
            }
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        Topic item = getItem(position);
        // Unknown type codes fall back to view type 0, the normal holder.
        int viewType = 0;
        switch (item.type) {
            case Topic.TYPE_NORMAL:
                viewType = 0;
                break;
            case Topic.TYPE_AUDIO:
                viewType = 1;
                break;
            case Topic.TYPE_VOTE:
                viewType = 2;
                break;
            case Topic.TYPE_TASK_SQUARE:
                viewType = 3;
                break;
            case Topic.TYPE_AD:
                viewType = 4;
                break;
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // This count must stay above the largest value getItemViewType returns, since the list
        // keeps one recycle pool per type in the range 0 to count−1.
        return ViewTypeCount;
    }

    // 在指定位置添加，不通知刷新
    public void add(int index, Topic topic) {
        // There is no notifyDataSetChanged here; callers must refresh after inserting.
        mObjects.add(index, topic);
    }

    public void deleteItem(Topic t) {
        // Matches by id, removes only the first match and stops right away, since iterating
        // further after removing would throw ConcurrentModificationException.
        for (Topic item : mObjects) {
            if (t.id == item.id) {
                mObjects.remove(item);
                break;
            }
        }
        // The list is refreshed even when no topic matched.
        notifyDataSetChanged();
    }

    private final int ViewTypeCount = 5;
}
