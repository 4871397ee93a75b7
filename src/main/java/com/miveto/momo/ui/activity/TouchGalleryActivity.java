/*
 * Shows a swipeable full-screen gallery of local files or remote URLs passed in the launching
 * Intent, opening at a chosen position. onCreate reads the type, list and position extras, picks
 * the matching pager adapter, and only then wires clicks through bindEvent. Without both the type
 * and list extras it shows an error toast and finishes. Each adapter reports page changes back
 * into currentIndex, which the save button later reads to choose the image to store.
 */
package com.miveto.momo.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.widget.touchgallery.BasePagerAdapter;
import com.miveto.momo.widget.touchgallery.FilePagerAdapter;
import com.miveto.momo.widget.touchgallery.GalleryViewPager;
import com.miveto.momo.widget.touchgallery.UrlPagerAdapter;

import java.util.ArrayList;

/**
 * 图片轮播界面
 */
public class TouchGalleryActivity extends BaseActivity{
	private GalleryViewPager mViewPager;
	

	/**
	 * Gallery source; any value other than TYPE_URL, including the -1 default, is treated as a
	 * file gallery below.
	 */
	private int type;
	private ArrayList<String> items;
	/**
	 * Kept up to date by the adapter callback rather than read from the pager, so it must be
	 * seeded from KEY_POSITION before setCurrentItem.
	 */
	private int currentIndex = 0;// 当前显示的图片
	public final static String KEY_POSITION = "key_position";
	public final static String KEY_TYPE = "key_type";
	public final static int TYPE_FILE = 1;//本地图片
	public final static int TYPE_URL = 2;//网络图片
	public final static String KEY_ITEMLIST = "key_itemList";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touch_gallery);

		mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
		// Keeps three pages on each side of the current one alive, so nearby images are already
		// loaded when swiping.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setPageMargin(10);
		
		
		if (getIntent() != null && getIntent().hasExtra(KEY_TYPE)
				&& getIntent().hasExtra(KEY_ITEMLIST)) {
			type = getIntent().getIntExtra(KEY_TYPE, -1);
			items = getIntent().getStringArrayListExtra(KEY_ITEMLIST);
			currentIndex = getIntent().getIntExtra(KEY_POSITION, 0);

			// Both branches attach the same listener; only the adapter class, and so how items are
			// loaded, differs.
			if(type == TYPE_URL){
				UrlPagerAdapter adapter = new UrlPagerAdapter(TouchGalleryActivity.this, items);
				adapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
					
					@Override
					public void onItemChange(int currentPosition) {
						currentIndex = currentPosition;
					}
				});
				mViewPager.setAdapter(adapter);
			} else {
				FilePagerAdapter adapter = new FilePagerAdapter(TouchGalleryActivity.this, items);
				adapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
					
					@Override
					public void onItemChange(int currentPosition) {
						currentIndex = currentPosition;
					}
				});
				mViewPager.setAdapter(adapter);
			}

			// Falls back to 0, the first image, when KEY_POSITION was not supplied.
			mViewPager.setCurrentItem(currentIndex);
			bindEvent();
		} else {
			Toast.makeText(context, "出错了", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	private void bindEvent() {
		mViewPager.setOnItemClickListener(new GalleryViewPager.OnItemClickListener() {

			@Override
			public void onItemClicked(View view, int position) {
				// A tap on any page closes the gallery.
				finish();
			}
		});

		findViewById(R.id.btn_save_pic).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bitmap bitmap = null;
				// Only URL galleries fetch a bitmap; for file galleries bitmap stays null and the
				// error toast below is shown.
				if (type == TYPE_URL) {
					bitmap = CommonUtil.getBitmap(items.get(currentIndex));
				}
				if (bitmap != null) {
					CommonUtil.saveImageToGallery(context, bitmap);
					Toast.makeText(context, "图片已经保存至相册 goodnight_save", Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(context, "保存错误，请重试", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
	}

}
