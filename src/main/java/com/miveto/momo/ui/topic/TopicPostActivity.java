/*
 * Lets the user compose a topic with text, up to six local images and a required category, then
 * uploads it as a multipart POST. The category comes back from PicUpTopicCateActivity through
 * onActivityResult and is stored in cateId. Images come from PhotoWallActivity, which is started
 * without a request code; its result arrives through onNewIntent and is appended to imgs.
 * updateImgPreview rebuilds the thumbnail strip from imgs each time, with the add tile kept at the
 * end. postIt checks the input, sends the text, category and image files, and finishes the
 * activity when the server reports success.
 */
package com.miveto.momo.ui.topic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.R;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.topic.adapter.Topic;
import com.miveto.momo.ui.topic.adapter.TopicCate;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.miveto.momo.widget.AutoNextLineLayout;
import com.miveto.momo.widget.LoadingProgress;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布话题
 */
public class TopicPostActivity extends BaseActivity {
	/**
	 * Request code that onActivityResult checks to recognise a reply from PicUpTopicCateActivity.
	 */
	public static final int REQUEST_CATE = 101;

	private TextView tv_topic_cate;
	private EditText edt_input;

	private ArrayList<String> imgs = new ArrayList<String>();
	private AutoNextLineLayout layout_img_preview;
	private View layout_add_pic;

	private SharedPreferencesUtil sharedPreferencesUtil;
	private String apiUrl;

	/**
	 * Zero means no category has been chosen yet; postIt refuses to send while this is below 1.
	 */
	private int cateId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_post);
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		apiUrl = sharedPreferencesUtil.getApiUrl();
		initComponent();
		bindEvent();
	}

	private void initComponent() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("发布话题");
		((Button) findViewById(R.id.btnTopRightBtn)).setText("发布");
		tv_topic_cate = (TextView) findViewById(R.id.tv_topic_cate);

		edt_input = (EditText) findViewById(R.id.edt_input);

		layout_img_preview = (AutoNextLineLayout) findViewById(R.id.layout_img_preview);
		// The add tile is inflated once and reused: updateImgPreview removes it along with
		// everything else and appends it again as the last child.
		layout_add_pic = getLayoutInflater().inflate(R.layout.layout_add_pic, null);
		layout_img_preview.addView(layout_add_pic);
	}

	private void bindEvent() {
		layout_add_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PhotoWallActivity.class);
				intent.putExtra("key_source_class", TopicPostActivity.class.getName());// 设置数据源
				// Passes how many images may still be picked: with 2 already chosen the limit is 6
				// - 2 = 4.
				intent.putExtra("key_limit", 6 - imgs.size());// 发布话题时，总共只能选择6张图
				startActivity(intent);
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
				postIt();
			}
		});

		findViewById(R.id.layout_topic_cate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PicUpTopicCateActivity.class);
				startActivityForResult(intent, REQUEST_CATE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CATE && resultCode == RESULT_OK) {
			// Reads the category that PicUpTopicCateActivity stored under KEY_TOPIC_CATE; only its
			// id and title are used here.
			TopicCate cate = (TopicCate) data.getSerializableExtra(PicUpTopicCateActivity.KEY_TOPIC_CATE);
			cateId = cate.id;
			tv_topic_cate.setText(cate.title);
		}
	}

	private void updateImgPreview() {
		layout_img_preview.removeAllViews();
		int length = imgs.size();
		// Caps the number of thumbnails at six and hides the add tile once the limit is reached.
		if (length >= 6) {
			length = 6;
			layout_add_pic.setVisibility(View.GONE);
		}

		final ImageLoader imageLoader = ImageLoader.getInstance();
		final DisplayImageOptions options = AppUtil.commonImgOpions(false);

		for (int i = 0; i < length; i++) {// 根据可显示的数量来添加图片
			// Each thumbnail view is final so that its own delete listener can remove exactly that
			// view.
			final View imgItemView = getLayoutInflater().inflate(R.layout.layout_add_img_wrap, null);
			ImageView iv_img = (ImageView) imgItemView.findViewById(R.id.iv_img);
			ImageView iv_del = (ImageView) imgItemView.findViewById(R.id.iv_del);
			
			imageLoader.displayImage("file://" + imgs.get(i), iv_img, options);
			// The tag carries the path, so a delete removes the matching string from imgs. Since
			// List.remove(Object) removes the first equal element, deleting one of two identical
			// paths leaves the other.
			imgItemView.setTag(imgs.get(i));
			iv_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					layout_img_preview.removeView(imgItemView);
					String img = (String) imgItemView.getTag();
					imgs.remove(img);
					// After a delete there are fewer than six images, so the add tile is shown
					// again.
					layout_add_pic.setVisibility(View.VISIBLE);
				}
			});
			layout_img_preview.addView(imgItemView);
		}

		layout_img_preview.addView(layout_add_pic);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null && intent.hasExtra("key_result")) {
			// PhotoWallActivity reports success with code 100 and sends the picked paths under
			// key_result_paths; any other code only shows a toast.
			if (intent.getIntExtra("key_result", -1) == 100) {
				imgs.addAll(intent.getStringArrayListExtra("key_result_paths"));
				updateImgPreview();
			} else {
				Toast.makeText(context, "出错，请重试", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void postIt() {
		String content = edt_input.getText().toString().trim();
		// Sends nothing when there is neither text nor an image. A post with images but no text
		// continues and sends an empty content string.
		if (TextUtils.isEmpty(content) && imgs.size() < 1) {// 真的没有新增文字和图片，啥也不用干了
			return;
		}

		if (cateId < 1) {
			Toast.makeText(context, "请选择话题类别", Toast.LENGTH_SHORT).show();
			return;
		}

		String url = apiUrl + "create_topic";
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", sharedPreferencesUtil.getUid());
		params.addBodyParameter("token", sharedPreferencesUtil.getToken());
		params.addBodyParameter("cate_id", cateId + "");
		params.addBodyParameter("content", content);

		if (imgs.size() > 0) {
			int length = imgs.size();
			for (int i = 0; i < length; i++) {
				String img = imgs.get(i);
				// Files are sent as indexed parts image[0], image[1] and so on, in the order they
				// appear in imgs.
				params.addBodyParameter("image[" + i + "]", new File(img));
			}
		}

		// Uses a 60000 ms (60 s) timeout for the upload instead of the default one used for the
		// category request.
		HttpUtils http = new HttpUtils(60000);
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			LoadingProgress loadingProgress;

			@Override
			public void onStart() {
				super.onStart();
				// The progress dialog is created in onStart, and both onFailure and onSuccess
				// dismiss it.
				loadingProgress = new LoadingProgress(context, "");
				loadingProgress.show();
			}

			@Override
			public void onFailure(HttpException exception, String message) {
				loadingProgress.dismiss();
				Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				loadingProgress.dismiss();
				LogUtil.d(TAG, "发布请求返回：" + responseInfo.result);
				JSONObject result;
				try {
					result = new JSONObject(responseInfo.result);
					if (result.getInt("status") == 1) {
						// The parsed topic is not kept; on status 1 the screen shows a toast and
						// closes.
						JSONObject topic = result.optJSONObject("data").optJSONObject("topic");
						Topic.parse(topic);
						Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
						// Status 3 shows the server message and also calls AppUtil.showCpAd.
						if (result.getInt("status") == 3) {
							AppUtil.showCpAd(context);
						}
					}
				} catch (JSONException e) {
					// A malformed response is only printed and the screen stays open.
					e.printStackTrace();
				}
			}
		});
	}
}
