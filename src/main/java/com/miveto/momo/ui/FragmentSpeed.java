/*
 * Hosts a two-tab pager whose first tab shows SpeedFragmentUser ("人") and whose second shows
 * SpeedFragmentTopic ("话题"). PagerSlidingTabStrip draws the tabs, and setTabsValue styles them in
 * pixels converted from the screen metrics read in onCreate. onResume and onPause report the page
 * to MobclickAgent under TAG.
 */
package com.miveto.momo.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miveto.momo.MfApplication;
import com.miveto.momo.R;
import com.miveto.momo.ui.activity.SpeedFragmentTopic;
import com.miveto.momo.ui.activity.SpeedFragmentUser;
import com.miveto.momo.widget.astuetz.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

/**
 * 首页：极速功能的Fragment
 *
 */
public class FragmentSpeed extends Fragment {

	private static final String TAG=FragmentSpeed.class.getSimpleName();

	private View mView;
	private PagerSlidingTabStrip tabs;
	private DisplayMetrics dm;

	private SpeedFragmentTopic fragmentTopic;
	private SpeedFragmentUser fragmentUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read in onCreate because setTabsValue, called from onCreateView, needs it for its dp and
		// sp conversions.
		dm = getResources().getDisplayMetrics();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.main_fragment_speed, container, false);

		ViewPager pager = (ViewPager) mView.findViewById(R.id.viewPager);
		tabs = (PagerSlidingTabStrip) mView.findViewById(R.id.tabs);

		// With only two pages, a limit of 2 keeps both child fragments alive while the user
		// switches tabs.
		pager.setOffscreenPageLimit(2);
		// Child fragment manager, so the tab fragments belong to this fragment rather than to the
		// activity.
		pager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
		// The tab strip must be attached after the adapter is set, since it reads the titles and
		// count from it.
		tabs.setViewPager(pager);

		setTabsValue();

		MfApplication.getApplication().isLogin();
		
		bindEvent();

		return mView;
	}

	private void bindEvent() {

	}

	@SuppressWarnings("deprecation")
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));

		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 2, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));

		// 设置Tab文字和选中Tab文字的颜色
		tabs.setTextColor(getResources().getColor(R.color.title_tinge));
		// Unselected titles use title_tinge; the selected title is white.
		tabs.setSelectedTextColor(getResources().getColor(R.color.white));

		// 取消点击Tab时的背景色
		tabs.setTabBackground(0);
	}

	/**
	 * Tab 页适配器：人、话题
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The order of titles fixes the tab order and must match the cases in getItem.
		 */
		private final String[] titles = { "人", "话题" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {

			// Instances are cached in the outer fields, so getItem returns the same fragment for
			// each position; getCount is 2, so the null default is never reached.
			Fragment fragment = null;

			switch (position) {
			case 0:
				if (fragmentUser == null) {
					fragmentUser = new SpeedFragmentUser();
				}

				fragment = fragmentUser;
				break;

			case 1:
				if (fragmentTopic == null) {
					fragmentTopic = new SpeedFragmentTopic();
				}

				fragment = fragmentTopic;
				break;

			default:
				break;
			}

			return fragment;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must pair with onPageEnd in onPause so that MobclickAgent records each visit under TAG.
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
}
