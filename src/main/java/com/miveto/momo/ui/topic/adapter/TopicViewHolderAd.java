/*
 * Holder that TopicAdapter uses for task-square and ad rows; all binding comes through
 * TopicViewHolderBase.
 */
package com.miveto.momo.ui.topic.adapter;

import android.view.View;

public class TopicViewHolderAd extends TopicViewHolderBase {

    TopicViewHolderAd(View convertView) {
        super(convertView);
    }
}
