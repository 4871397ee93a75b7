/*
 * Flow layout: measuring and laying out run the same row-filling pass, first only to get the
 * height and then to position children, so both agree.
 */
package com.miveto.momo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 子view从左到右排列，一行放不下时自动换行
 */
public class AutoNextLineLayout extends ViewGroup {

	public AutoNextLineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured width is always the size from the spec, whatever its mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int height = placeChildren(width, false);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		placeChildren(r - l, true);
	}

	/**
	 * 按行排列子view，layout为true时摆放它们，返回所需高度
	 */
	private int placeChildren(int width, boolean layout) {
		int right = width - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no space.
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// A row breaks only if it already holds a child, so a child wider than the row sits
			// alone; e.g. with 300 px free, widths 120, 120, 120 put the third on a new row.
			if (x + w > right && x > getPaddingLeft()) {// 换行
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			if (layout)
				child.layout(x, y, x + w, y + h);
			x += w;
			lineHeight = Math.max(lineHeight, h);
		}
		// An empty layout measures as top plus bottom padding.
		return y + lineHeight + getPaddingBottom();
	}
}
