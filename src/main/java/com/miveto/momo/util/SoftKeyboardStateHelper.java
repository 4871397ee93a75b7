/*
 * Registers itself for global layout callbacks on the given root view. After every layout it
 * measures how much of the root lies outside the visible window frame and tells listeners only
 * when the open or closed state flips.
 */
package com.miveto.momo.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听软键盘的弹出和收起：比较根视图高度和可见区域高度
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface SoftKeyboardStateListener {
		void onSoftKeyboardOpened(int keyboardHeightInPx);

		void onSoftKeyboardClosed();
	}

	private final List<SoftKeyboardStateListener> listeners = new ArrayList<SoftKeyboardStateListener>();
	private final View activityRootView;
	private boolean isSoftKeyboardOpened = false;

	public SoftKeyboardStateHelper(View activityRootView) {
		this.activityRootView = activityRootView;
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
		listeners.add(listener);
	}

	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		activityRootView.getWindowVisibleDisplayFrame(r);
		// E.g. at density 3 the threshold is 300 px; a 1920 px root with a 1000 px visible frame
		// gives 920, reported as the keyboard height.
		int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
		// 高度差超过100dp视为键盘弹出
		boolean opened = heightDiff > 100 * activityRootView.getResources().getDisplayMetrics().density;
		if (opened != isSoftKeyboardOpened) {
			isSoftKeyboardOpened = opened;
			for (SoftKeyboardStateListener listener : listeners) {
				if (opened) {
					listener.onSoftKeyboardOpened(heightDiff);
				} else {
					listener.onSoftKeyboardClosed();
				}
			}
		}
	}
}
