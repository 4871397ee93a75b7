/*
 * Bottom-anchored, full-width dialog holding one button per added item above a cancel button. Item
 * buttons and cancel both dismiss the dialog, and item buttons then report their index to the
 * listener.
 */
package com.miveto.momo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.miveto.momo.R;

/**
 * 底部弹出的菜单：每项一个按钮，最后是取消按钮
 */
public class ActionSheet {

	protected Dialog dialog;
	protected LinearLayout layout_items;
	private Button btn_cancel;
	private MenuItemClickListener listener;

	public ActionSheet(Context context) {
		dialog = new Dialog(context, R.style.ActionSheetStyleIOS7);
		View view = dialog.getLayoutInflater().inflate(R.layout.layout_action_sheet, null);
		layout_items = (LinearLayout) view.findViewById(R.id.layout_items);
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Dims the content behind the sheet.
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	public void setCancelButtonTitle(String title) {
		btn_cancel.setText(title);
	}

	public void addItems(String... items) {
		for (String item : items) {
			Button button = new Button(dialog.getContext());
			button.setText(item);
			// 位置按添加顺序
			final int position = layout_items.getChildCount();
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissed first, so the listener may open another dialog.
					dialog.dismiss();
					// The listener is read at click time, so it may be set after the items are
					// added.
					if (listener != null)
						listener.onItemClick(position);
				}
			});
			layout_items.addView(button);
		}
	}

	public void setItemClickListener(MenuItemClickListener listener) {
		this.listener = listener;
	}

	public void setCancelableOnTouchMenuOutside(boolean cancelable) {
		dialog.setCanceledOnTouchOutside(cancelable);
	}

	public void showMenu() {
		dialog.show();
	}

	public interface MenuItemClickListener {
		void onItemClick(int itemPosition);
	}
}
