/*
 * Binds an outgoing image message. After the shared right-side binding, it picks one of three
 * displays from the thumbnail value: a progress bar when the thumbnail is empty, a fixed
 * broken-picture drawable for the literal "-1", or a thumbnail loaded asynchronously through
 * Universal Image Loader. Only in the loaded case does it attach a click handler that opens the
 * full image in the gallery screen.
 */
package com.miveto.momo.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.miveto.momo.R;
import com.miveto.momo.ui.activity.TouchGalleryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/* 这个ViewHolder代表图片消息 */
public class ChatRowViewHolderImageRight extends ChatRowViewHolderRight{

	public ChatRowViewHolderImageRight(View _baseView) {
		super(_baseView);
	}

	/**
	 * The extra chatImageUrl is a prefix joined to both the thumbnail and the original image name.
	 * The parent assign is called first, before chatContent is read.
	 */
	protected void assign(final Context mCtx, ChatRow item, String imageUrl, String avatar, final String chatImageUrl, DisplayImageOptions _options) {
		super.assign(mCtx, item, imageUrl, avatar);
		
		// An empty thumbnail shows only the progress bar, with the picture view hidden.
		if(TextUtils.isEmpty(chatContent.getThumbnailImage())) {
			pb_photo_upload.setVisibility(View.VISIBLE);
			img_picture.setVisibility(View.GONE);
		} else if (chatContent.getThumbnailImage().equals("-1")) {
			img_picture.setImageResource(R.drawable.bad_picture);
			pb_photo_upload.setVisibility(View.GONE);
			img_picture.setVisibility(View.VISIBLE);
		} else {
			ImageLoader.getInstance().displayImage(chatImageUrl + chatContent.getThumbnailImage(), img_picture, _options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// The progress bar is swapped for the picture whether the load fails or
					// succeeds. A failed load leaves whatever the display options supply.
					pb_photo_upload.setVisibility(View.GONE);
					img_picture.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					pb_photo_upload.setVisibility(View.GONE);
					img_picture.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});

			// The click handler is set only in this branch, so the empty and "-1" cases get no new
			// handler.
			img_picture.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The gallery opens only if an original image name exists. It gets a one-item
					// URL list, for example chatImageUrl + "a.jpg".
					if (!TextUtils.isEmpty(chatContent.getOriginalImage())) {
						ArrayList<String> itemList = new ArrayList<String>();
						itemList.add(chatImageUrl + chatContent.getOriginalImage());

						Intent intent = new Intent(mCtx, TouchGalleryActivity.class);
						intent.putExtra(TouchGalleryActivity.KEY_TYPE, TouchGalleryActivity.TYPE_URL);
						intent.putStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST, itemList);
						mCtx.startActivity(intent);
					}
				}
			});
		}
	}
}
