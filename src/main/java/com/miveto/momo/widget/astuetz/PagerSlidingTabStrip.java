/*
 * A horizontally scrolling tab bar tied to a ViewPager. setViewPager builds one TextView per
 * adapter page, titled with getPageTitle, and registers a page listener. Scroll callbacks store
 * the page position and swipe offset and trigger a redraw, and onDraw uses them to slide an
 * indicator between tabs. A page selection restyles the tabs and scrolls the selected tab to the
 * centre. The setters change shared style fields and then redraw or restyle. Setters called before
 * setViewPager only store their values, because no tabs exist yet to restyle.
 */
package com.miveto.momo.widget.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 的标签栏：标题取自适配器的 getPageTitle，选中标签下方画指示线
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Holds the tabs in page order, so child index equals page index; onDraw and onPageSelected
	 * both rely on this.
	 */
	private LinearLayout tabsContainer;
	private ViewPager pager;
	private Paint paint = new Paint();
	private int currentPosition = 0;
	/**
	 * The fraction, from 0 up to 1, of the swipe from currentPosition toward the next page, as
	 * reported by onPageScrolled.
	 */
	private float currentOffset = 0f;

	private boolean shouldExpand = false;
	private int dividerColor = 0x1A000000;
	private int underlineColor = 0x33FFFFFF;
	/**
	 * These heights and textSize are raw pixels, not dp, and are used as they stand.
	 */
	private int underlineHeight = 2;
	private int indicatorHeight = 6;
	private int textSize = 28;
	private int textColor = 0xFF999999;
	private int selectedTextColor = 0xFFFFFFFF;
	private int tabBackground = 0;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport lets the container stretch to the bar's width when the tabs are narrower
		// than the bar; the weights used by shouldExpand need that width.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(final ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				updateTabStyles();
				// 选中的标签滚动到中间
				View tab = tabsContainer.getChildAt(position);
				// Centres the tab. For example, with a bar 400 wide and a tab at left 600 that is
				// 100 wide, the target scroll x is 600 - 150 = 450.
				smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
			}
		});

		// Drops tabs from any earlier call before rebuilding them from the adapter's current page
		// count.
		tabsContainer.removeAllViews();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// Copied to a final local so that each click listener keeps its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		// Taken from the pager so the indicator is drawn under the right tab before any scroll
		// callback arrives.
		currentPosition = pager.getCurrentItem();
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// With shouldExpand, each tab gets width 0 and weight 1, so the tabs share the bar
			// equally; otherwise each tab wraps its text.
			tab.setLayoutParams(shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setBackgroundResource(tabBackground);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			// The highlight follows the pager's current item, so colours switch on page selection,
			// while the indicator follows the finger through currentOffset.
			tab.setTextColor(i == pager.getCurrentItem() ? selectedTextColor : textColor);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = tabsContainer.getChildCount();
		if (count == 0) {
			return;
		}
		int height = getHeight();
		// 底线
		paint.setColor(underlineColor);
		// The baseline spans the container's full width, which can be wider than the visible bar,
		// so it scrolls along with the tabs.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

		// 指示线，滑动时随偏移量移向下一个标签
		View tab = tabsContainer.getChildAt(currentPosition);
		float left = tab.getLeft();
		float right = tab.getRight();
		// Example: the current tab spans 0..100 and the next spans 100..250; an offset of 0.4
		// gives left 40 and right 160. On the last tab there is no next child, so no interpolation
		// happens.
		if (currentOffset > 0f && currentPosition < count - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		paint.setColor(selectedTextColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);

		// 分割线
		paint.setColor(dividerColor);
		for (int i = 1; i < count; i++) {
			int x = tabsContainer.getChildAt(i).getLeft();
			// Each tab after the first gets a 1 px divider at its left edge, covering the middle
			// half of the height.
			canvas.drawRect(x, height / 4, x + 1, height * 3 / 4, paint);
		}
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	/**
	 * Colour and height setters only redraw, because onDraw alone uses them; the text and
	 * background setters restyle every tab.
	 */
	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		this.underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		updateTabStyles();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		updateTabStyles();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
		updateTabStyles();
	}

	public void setTabBackground(int resId) {
		this.tabBackground = resId;
		updateTabStyles();
	}
}
