/*
 * Loads each string into its gallery page with the shared image loader and common display options,
 * using the string unchanged as the image URL.
 */
package com.miveto.momo.widget.touchgallery;

import android.content.Context;
import android.widget.ImageView;

import com.miveto.momo.util.AppUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 网络图片
 */
public class UrlPagerAdapter extends BasePagerAdapter {

	public UrlPagerAdapter(Context context, List<String> urls) {
		super(context, urls);
	}

	@Override
	protected void loadImage(ImageView view, String url) {
		ImageLoader.getInstance().displayImage(url, view, AppUtil.commonImgOpions(false));
	}
}
