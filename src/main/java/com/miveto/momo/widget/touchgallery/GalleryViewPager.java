/*
 * A ViewPager for image browsing that only stores an item-click listener. BasePagerAdapter reads
 * that package-visible field when a page is clicked and passes on the view and its position.
 */
package com.miveto.momo.widget.touchgallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 图片浏览 ViewPager，点击页面回调 OnItemClickListener
 */
public class GalleryViewPager extends ViewPager {
	OnItemClickListener mOnItemClickListener;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public interface OnItemClickListener {
		void onItemClicked(View view, int position);
	}
}
