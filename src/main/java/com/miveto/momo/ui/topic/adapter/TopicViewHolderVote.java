/*
 * Holder for vote topic rows, using only the shared base binding.
 */
package com.miveto.momo.ui.topic.adapter;

import android.view.View;

public class TopicViewHolderVote extends TopicViewHolderBase {

	TopicViewHolderVote(View convertView) {
		super(convertView);
	}
}
