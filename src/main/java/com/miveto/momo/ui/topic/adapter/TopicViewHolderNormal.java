/*
 * Holder for normal topic rows, using only the base binding.
 */
package com.miveto.momo.ui.topic.adapter;

import android.view.View;

public class TopicViewHolderNormal extends TopicViewHolderBase {

	TopicViewHolderNormal(View convertView) {
		super(convertView);
	}

}
