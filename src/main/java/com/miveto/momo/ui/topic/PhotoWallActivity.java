/*
 * Lists the device's images newest first in a grid and lets the user tick up to a limit of them,
 * then sends the ticked paths back to the screen that opened it. The selected list is shared
 * state: getView reads it to set each checkbox, and the click handler adds or removes paths and
 * then redraws the grid. The caller must pass key_source_class, because Done restarts that class
 * with the results instead of using setResult.
 */
package com.miveto.momo.ui.topic;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.ArrayAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 照片墙：从手机图片中选择若干张，结果以key_result_paths发回key_source_class指定的界面
 */
public class PhotoWallActivity extends BaseActivity {

	/**
	 * Paths in the order they were ticked; this same list object goes into the result intent.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	private int limit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_wall);
		// Falls back to 6 when the caller gives no key_limit.
		limit = getIntent().getIntExtra("key_limit", 6);
		((TextView) findViewById(R.id.tvTopTitle)).setText("选择图片");
		((Button) findViewById(R.id.btnTopRightBtn)).setText("完成");

		final DisplayImageOptions options = AppUtil.commonImgOpions(false);
		// The photo list is read once here, so images added while the screen is open do not
		// appear.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, queryPhotos()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows keep their old checkbox state, which is why the checkbox is set on
				// every call below.
				if (convertView == null)
					convertView = mInflater.inflate(R.layout.item_photo_wall, parent, false);
				String path = getItem(position);
				// MediaStore gives a bare file path, so the file scheme is prefixed to make a URI
				// for the loader.
				ImageLoader.getInstance().displayImage("file://" + path,
						(ImageView) convertView.findViewById(R.id.iv_photo), options);
				((CheckBox) convertView.findViewById(R.id.cb_check)).setChecked(selected.contains(path));
				return convertView;
			}
		};
		GridView grid_photo = (GridView) findViewById(R.id.grid_photo);
		grid_photo.setAdapter(adapter);
		grid_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = adapter.getItem(position);
				// A ticked photo is always unticked on tap; a new one is added only below the
				// limit, e.g. with limit 6 and six ticked, a seventh tap only shows the toast.
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() < limit) {
					selected.add(path);
				} else {
					Toast.makeText(context, "最多只能选择" + limit + "张", Toast.LENGTH_SHORT).show();
				}
				adapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btnTopRightBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 回到来源界面的同一实例，由其onNewIntent接收
				Intent intent = new Intent();
				intent.setClassName(context, getIntent().getStringExtra("key_source_class"));
				intent.putExtra("key_result", 100);
				intent.putStringArrayListExtra("key_result_paths", selected);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * 手机里的图片路径，最新的在前
	 */
	private ArrayList<String> queryPhotos() {
		ArrayList<String> paths = new ArrayList<String>();
		// Only the DATA column is fetched; a null cursor leaves the list empty.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext())
				paths.add(cursor.getString(0));
			cursor.close();
		}
		return paths;
	}
}
