/*
 * Decodes the picture at photo_path downsampled, cuts out its centered square, and scales that to
 * at most SIZE pixels per side for preview. On confirm the result is written as a JPEG at quality
 * 90 to a fixed cache file.
 */
package com.miveto.momo.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪头像：取图片中间的正方形，缩放到最大 SIZE，确定后写入缓存文件，
 * 以结果码 1 返回，extra "tempFile" 为文件路径
 */
public class CropPictureActivity extends BaseActivity {
	private static final int SIZE = 640;
	private Bitmap cropBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_picture);
		((TextView) findViewById(R.id.tvTopTitle)).setText("裁剪头像");
		Button btn_confirm = (Button) findViewById(R.id.btnTopRightBtn);
		btn_confirm.setText("确定");
		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 先读尺寸，按比例缩小解码，短边不小于 SIZE
		String path = getIntent().getStringExtra("photo_path");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// The sample size is the short side divided by SIZE, but never below 1. For a 3000x2000
		// picture that gives 2000/640 = 3, and the decoder may round it down to a power of two, so
		// the short side stays at least SIZE. If the bounds cannot be read the outputs are
		// negative, this gives 1, and the null check below handles it.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth, opts.outHeight) / SIZE);
		opts.inJustDecodeBounds = false;
		Bitmap src = BitmapFactory.decodeFile(path, opts);
		if (src == null) {
			Toast.makeText(context, "图片无法打开", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Centered crop: a 1500x1000 bitmap gives side 1000, x offset 250 and y offset 0.
		int side = Math.min(src.getWidth(), src.getHeight());
		Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
		// Math.min keeps pictures smaller than SIZE at their own size instead of enlarging them; a
		// side of 1000 becomes 640.
		cropBitmap = Bitmap.createScaledBitmap(square, Math.min(side, SIZE), Math.min(side, SIZE), true);
		((ImageView) findViewById(R.id.img_crop)).setImageBitmap(cropBitmap);

		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fixed name, so each confirm overwrites the previous crop.
				File file = new File(getCacheDir(), "avatar_crop.jpeg");
				try {
					FileOutputStream fos = new FileOutputStream(file);
					cropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					fos.close();
					// Result code 1 is set only after a successful write. An IOException finishes
					// with the default cancelled result.
					setResult(1, new Intent().putExtra("tempFile", file.getAbsolutePath()));
				} catch (IOException e) {
					e.printStackTrace();
				}
				finish();
			}
		});
	}
}
