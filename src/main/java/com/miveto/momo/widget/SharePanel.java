/*
 * Reuses the ActionSheet bottom dialog. It inflates a share panel into layout_items and routes the
 * six target icons to one click handler. A click first dismisses the dialog and then reports the
 * clicked view's R.id to the optional listener, which uses it to tell the targets apart.
 */
package com.miveto.momo.widget;

import android.content.Context;
import android.view.View;

import com.miveto.momo.R;

/**
 * 分享面板：与ActionSheet相同的底部弹窗，内容为六个分享目标，回调被点击的view id
 */
public class SharePanel extends ActionSheet implements View.OnClickListener {

	private static final int[] TARGETS = { R.id.img_wechat, R.id.img_wechat_friends, R.id.img_qq_friend,
			R.id.img_qzone, R.id.img_weibo, R.id.img_sms };

	private ShareItemClickListener shareListener;

	public SharePanel(Context context) {
		super(context);
		// Inflated without attaching, so the parent's layout params apply; it is added to
		// layout_items explicitly once its clicks are wired.
		View panel = dialog.getLayoutInflater().inflate(R.layout.layout_share_panel, layout_items, false);
		for (int id : TARGETS)
			panel.findViewById(id).setOnClickListener(this);
		layout_items.addView(panel);
	}

	public void setItemClickListener(ShareItemClickListener listener) {
		shareListener = listener;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		if (shareListener != null)
			shareListener.onItemClick(v.getId());
	}

	public interface ShareItemClickListener {
		void onItemClick(int viewId);
	}
}
