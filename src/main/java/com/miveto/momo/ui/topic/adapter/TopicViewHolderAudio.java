/*
 * Holder that TopicAdapter uses for audio topics; all binding comes through TopicViewHolderBase.
 */
package com.miveto.momo.ui.topic.adapter;

import android.view.View;

public class TopicViewHolderAudio extends TopicViewHolderBase {

    TopicViewHolderAudio(View convertView) {
        super(convertView);
    }
}
