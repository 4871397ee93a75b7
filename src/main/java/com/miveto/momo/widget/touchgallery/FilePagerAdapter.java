/*
 * Pager adapter for pictures stored on the device: its loadImage override passes each local path
 * to Universal Image Loader as a file URI.
 */
package com.miveto.momo.widget.touchgallery;

import android.content.Context;
import android.widget.ImageView;

import com.miveto.momo.util.AppUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 本地图片
 */
public class FilePagerAdapter extends BasePagerAdapter {

	public FilePagerAdapter(Context context, List<String> paths) {
		super(context, paths);
	}

	@Override
	protected void loadImage(ImageView view, String path) {
		ImageLoader.getInstance().displayImage("file://" + path, view, AppUtil.commonImgOpions(false));
	}
}
