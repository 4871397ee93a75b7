/*
 * A pager adapter that creates one ImageView per string in the list and leaves the loading of each
 * image to a subclass. A click on a page is forwarded to the item-click listener of the
 * GalleryViewPager that holds it, together with the page position. setPrimaryItem reports a page
 * change to an optional listener only when the primary page differs from the last one reported.
 */
package com.miveto.momo.widget.touchgallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 每页一个 ImageView，页面切换时回调 OnItemChangeListener
 */
public abstract class BasePagerAdapter extends PagerAdapter {
	protected Context mContext;
	protected List<String> mResources;
	/**
	 * -1 means no page has been reported yet, so the first setPrimaryItem call always notifies.
	 */
	private int mCurrentPosition = -1;
	private OnItemChangeListener mOnItemChangeListener;

	public BasePagerAdapter(Context context, List<String> resources) {
		mContext = context;
		mResources = resources;
	}

	/** 把第 position 张图载入 view */
	protected abstract void loadImage(ImageView view, String item);

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		ImageView view = new ImageView(mContext);
		loadImage(view, mResources.get(position));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The container is cast to GalleryViewPager, so this adapter works only inside
				// that pager. The listener is read at click time, so a listener set after the page
				// was created still receives the click.
				GalleryViewPager.OnItemClickListener listener = ((GalleryViewPager) container).mOnItemClickListener;
				if (listener != null) {
					listener.onItemClicked(v, position);
				}
			}
		});
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the page view returned by instantiateItem, so removing it detaches that
		// exact page.
		container.removeView((View) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The pager can call setPrimaryItem many times for the same page; this comparison turns
		// those calls into one callback per actual change.
		if (mCurrentPosition != position) {
			mCurrentPosition = position;
			if (mOnItemChangeListener != null) {
				mOnItemChangeListener.onItemChange(position);
			}
		}
	}

	@Override
	public int getCount() {
		return mResources.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is its ImageView itself, so a view matches by identity.
		return view == object;
	}

	public void setOnItemChangeListener(OnItemChangeListener listener) {
		mOnItemChangeListener = listener;
	}

	public interface OnItemChangeListener {
		void onItemChange(int currentPosition);
	}
}
