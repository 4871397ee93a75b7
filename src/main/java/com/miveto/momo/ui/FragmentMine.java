/*
 * Shows the signed-in user's own profile page and lets them replace their avatar. On creation it
 * shows the cached user from UserInfoKeeper, then requests "get_my_user_info" and stores and
 * redisplays the result. onResume rereads the store each time the page returns. The avatar flow
 * passes through several calls in order: avatar tap, then the action sheets, then the camera or
 * gallery via startActivityForResult, then onActivityResult and doPhoto, which checks the file
 * type and opens CropPictureActivity. The crop result goes to uploadAvatarAndSave, and
 * uploadCallBack writes and shows the new avatar. The fields context, photoUri and userInfo are
 * shared state that these steps read across separate callbacks.
 */
package com.miveto.momo.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.MfApplication;
import com.miveto.momo.R;
import com.miveto.momo.UserInfoKeeper;
import com.miveto.momo.models.User;
import com.miveto.momo.ui.activity.CropPictureActivity;
import com.miveto.momo.ui.activity.LoveListActivity;
import com.miveto.momo.ui.activity.TouchGalleryActivity;
import com.miveto.momo.ui.setting.SettingActivity;
import com.miveto.momo.ui.setting.UserInfoActivity;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.GetImageAbsolutePathUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyAvatarUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.OnlineConfigUtil;
import com.miveto.momo.util.RedirectUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.miveto.momo.widget.ActionSheet;
import com.miveto.momo.widget.LoadingProgress;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：我的信息 功能的Fragment
 */
public class FragmentMine extends Fragment {

	private static final String TAG = FragmentMine.class.getSimpleName();
	/**
	 * Holds the host activity, captured in onCreateView; every listener and HTTP callback uses it,
	 * so none of them may run before the view has been created.
	 */
	private Context context;
	private View mView;

	private MfApplication mApplication;
	private SharedPreferencesUtil sharedPreferencesUtil;

	private ImageView img_avatar;

	private ViewGroup layout_banner;

	private LinearLayout layout_ad_bar_wrap;
	private TextView tv_channels;
	private TextView tv_publishs;
	private TextView tv_intro;
	private TextView tv_top_title;
	private Button btn_top_right;

	/**
	 * Server base URLs read from preferences; paths are joined by plain concatenation, e.g. apiUrl
	 * + "avatar_upload" or imageUrl + userInfo.bigAvatar.
	 */
	private String imageUrl;
	private String apiUrl;

	/**
	 * Request codes that tell the three results in onActivityResult apart: camera, gallery pick
	 * and crop.
	 */
	public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
	public static final int CROP_PHOTO_REQUEST = 3;

	private User userInfo;

	private String picPath;

	/**
	 * For the camera this is the MediaStore row created before launch, which the camera writes
	 * into; for a gallery pick it is replaced by the returned URI. It must keep its value between
	 * startActivityForResult and onActivityResult.
	 */
	private Uri photoUri;

	private boolean isInitLjkAd = false;
	private boolean isBarAdShown = false;

	/**
	 * One callback shared by every avatar upload; uploadLoading is created in onStart and
	 * dismissed in both outcomes, so onStart has to run first for either branch to work.
	 */
	private RequestCallBack<String> uploadCallBack = new RequestCallBack<String>() {
		LoadingProgress uploadLoading;

		@Override
		public void onStart() {
			super.onStart();
			uploadLoading = new LoadingProgress(context, "上传头像...");
			uploadLoading.show();
		}

		@Override
		public void onFailure(HttpException exception, String msg) {
			uploadLoading.dismiss();
			Toast.makeText(context, "囧~出错了", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			uploadLoading.dismiss();

			LogUtil.d(TAG, "头像上传请求返回" + responseInfo.result);

			try {
				JSONObject json = new JSONObject(responseInfo.result);

				// Status 1 means success; any other value shows the server's "msg". getInt throws
				// if "status" is missing, which lands in the catch below.
				int status = json.getInt("status");
				if (status == 1) {
					String avatar = json.optString("data");

					// Stores the avatar string returned under "data".
					UserInfoKeeper.writeAvatar(context, avatar);

					// 保存并显示头像到image
					MyAvatarUtil.saveAndShowAvatar(context, imageUrl + userInfo.bigAvatar,
							"avatar_big.jpeg", img_avatar);

					// Saves the hd size without binding a view (null); only the big size above is
					// shown in img_avatar, and the small size is saved with an empty file name.
					MyAvatarUtil.saveAndShowAvatar(context, imageUrl + userInfo.hdAvatar, "avatar_hd.jpeg", null);

					// 小头像
					MyAvatarUtil.saveAndShowAvatar(context, imageUrl + userInfo.avatar, "", null);

					// 加一个时间戳刷新头像
					UserInfoKeeper.writeBigAvatar(context,
							UserInfoKeeper.readBigAvatar(context) + "?" + System.currentTimeMillis() / 1000);
				} else {
					Toast.makeText(context, json.getString("msg"), Toast.LENGTH_LONG).show();
				}

			} catch (JSONException e) {
				// Malformed JSON is only printed; the loading dialog was already dismissed at the
				// top, so it cannot stay on screen.
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.main_fragment_mine, container, false);

		context = getActivity();
		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mApplication);

		userInfo = UserInfoKeeper.readUserInfo(context);
		imageUrl = sharedPreferencesUtil.getImageUrl();
		apiUrl = sharedPreferencesUtil.getApiUrl();

		// initComponent must run before bindEvent and getProfileInfo, since both use the views it
		// looks up, and the profile callback calls initProfile, which writes to them.
		initComponent();

		bindEvent();

		// Asynchronous; the cached userInfo read above stays on screen until the server reply
		// replaces it.
		getProfileInfo();

		initAdBar();

		initBannerAd();

		return mView;
	}

	private void initComponent() {
		tv_top_title = (TextView) mView.findViewById(R.id.tvTopTitle);
		btn_top_right = (Button) mView.findViewById(R.id.btnTopRightBtn);

		// 右上角设置图标
		btn_top_right.setText("");
		// Right padding is 15 raw pixels, not dp.
		btn_top_right.setPadding(0, 0, 15, 0);
		// With the text cleared, the setting icon as the right-hand compound drawable is all the
		// button shows.
		btn_top_right.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_setting), null);

		img_avatar = (ImageView) mView.findViewById(R.id.img_avatar);

		tv_publishs = (TextView) mView.findViewById(R.id.tv_publishs);
		tv_channels = (TextView) mView.findViewById(R.id.tv_channels);
		tv_intro = (TextView) mView.findViewById(R.id.tv_intro);

		layout_ad_bar_wrap = (LinearLayout) mView.findViewById(R.id.layout_ad_bar_wrap);

		layout_banner = (ViewGroup) mView.findViewById(R.id.layout_banner);
	}

	private void bindEvent() {

		// 设置按钮点击
		btn_top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settingIntent = new Intent(context, SettingActivity.class);
				startActivity(settingIntent);
			}
		});

		// 头像点击
		img_avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The theme is set on the activity before the ActionSheet is built from context,
				// which is that same activity.
				getActivity().setTheme(R.style.ActionSheetStyleIOS7);
				ActionSheet menuView = new ActionSheet(context);
				menuView.setCancelButtonTitle("取消");// before add items
				menuView.addItems("查看大图", "设置头像");
				menuView.setItemClickListener(mSheetItemClickListener);
				menuView.setCancelableOnTouchMenuOutside(true);
				menuView.showMenu();
			}
		});

		// 个人信息栏
		mView.findViewById(R.id.layout_user_bar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the uid of whatever userInfo holds at click time, which a profile refresh
				// may have replaced.
				RedirectUtil.showProfile(context, userInfo.uid);
			}
		});

		// 信息栏
		mView.findViewById(R.id.layout_info_bar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent userInfoActivity = new Intent(context, UserInfoActivity.class);
				startActivity(userInfoActivity);
			}
		});

		// 我喜欢的信息栏
		mView.findViewById(R.id.layout_love_bar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = LoveListActivity.createIntent(context, 1);
				startActivity(i);
			}
		});

		// 喜欢我的信息栏
		mView.findViewById(R.id.layout_loveme_bar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = LoveListActivity.createIntent(context, 2);
				startActivity(i);
			}
		});

		// CP信息栏
		mView.findViewById(R.id.layout_cp_bar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * 获取头像点击ItemClick监听
	 */
	ActionSheet.MenuItemClickListener mSheetItemClickListener = new ActionSheet.MenuItemClickListener() {

		@Override
		public void onItemClick(int itemPosition) {
			// Position 0 is "查看大图" and position 1 is "设置头像", in the order passed to addItems.
			switch (itemPosition) {
			case 0:

				ArrayList<String> imagePathList = new ArrayList<String>();
				// A one-element list holding the remote hd avatar URL; TYPE_URL tells the gallery
				// that the entries are URLs.
				imagePathList.add(imageUrl + userInfo.hdAvatar);

				Intent galleryIntent = new Intent(context, TouchGalleryActivity.class);
				galleryIntent.putExtra(TouchGalleryActivity.KEY_TYPE, TouchGalleryActivity.TYPE_URL);
				galleryIntent.putStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST, imagePathList);

				startActivity(galleryIntent);
				break;
			case 1:
				// Opens a second sheet, whose choice is handled by getPictureItemClickListener.
				getActivity().setTheme(R.style.ActionSheetStyleIOS7);
				ActionSheet menuView = new ActionSheet(context);
				menuView.setCancelButtonTitle("取消");// before add items
				menuView.addItems("拍照", "从手机相册选择");
				menuView.setItemClickListener(getPictureItemClickListener);
				menuView.setCancelableOnTouchMenuOutside(true);
				menuView.showMenu();
				break;
			}
		}
	};

	/**
	 * 获取头像操作点击监听
	 */
	ActionSheet.MenuItemClickListener getPictureItemClickListener = new ActionSheet.MenuItemClickListener() {

		@Override
		public void onItemClick(int itemPosition) {
			// Position 0 is the camera and position 1 is the photo album, matching "拍照" and
			// "从手机相册选择".
			switch (itemPosition) {
			case 0:
				takePhoto();
				break;
			case 1:
				pickPhoto();
				break;
			}
		}
	};

	/**
	 * Fills the views from the current userInfo; called from onResume and after a successful
	 * profile refresh.
	 */
	private void initProfile() {
		tv_top_title.setText(userInfo.nickname);

		ImageLoader.getInstance().displayImage(imageUrl + userInfo.bigAvatar, img_avatar, AppUtil.avatarDisplayImageOptions());

		tv_publishs.setText(userInfo.city);
		tv_channels.setText(userInfo.profession);
		tv_intro.setText(userInfo.intro);
	}

	/**
	 * 获得用户信息
	 */
	private void getProfileInfo() {
		// Sends a GET to apiUrl plus the endpoint name, with the common query parameters that
		// MyRequestParams adds from context.
		String requestUrl = apiUrl + "get_my_user_info";

		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, requestUrl, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d(TAG, "用户信息请求返回：" + responseInfo.result);

				try {
					JSONObject json = new JSONObject(responseInfo.result);

					int status = json.getInt("status");
					// On any status other than 1 nothing is shown and the cached user stays on
					// screen.
					if (status == 1) {
						JSONObject dataJson = json.getJSONObject("data");
						userInfo = User.parse(dataJson.optJSONObject("user_info"));

						// Persisted so that the next onResume reads this same user back.
						UserInfoKeeper.writeUserInfo(context, userInfo);

						initProfile();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reread from the store on each resume, so anything written through UserInfoKeeper while
		// the page was away is shown.
		userInfo = UserInfoKeeper.readUserInfo(context);

		initProfile();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// 只有在显示出来的时候才显示 banner 广告
		if (!hidden) {
			initBannerAd();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK is -1; only camera or pick results that succeeded are passed on to doPhoto.
		if (resultCode == Activity.RESULT_OK) {

			LogUtil.d("返回，并进入了", String.valueOf(resultCode));

			doPhoto(requestCode, data);
		}

		// The crop screen's success code is 1, which is Activity.RESULT_FIRST_USER rather than
		// RESULT_OK, so a crop result goes straight to the upload without going through doPhoto.
		if (requestCode == CROP_PHOTO_REQUEST && resultCode == 1) {
			uploadAvatarAndSave(data);
		}

	}

	/**
	 * 上传头像并保存
	 */
	private void uploadAvatarAndSave(Intent data) {
		// The crop screen returns the cropped file's path under "tempFile"; it is sent as the
		// multipart field "image".
		String imagePath = data.getStringExtra("tempFile");

		LogUtil.d("裁剪返回", imagePath);

		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("image", new File(imagePath));
		params.addBaseBodyParameter(context);

		// A 60000 ms timeout for the upload; the profile request uses HttpUtils defaults.
		HttpUtils http = new HttpUtils(60000);
		http.send(HttpRequest.HttpMethod.POST, apiUrl + "avatar_upload", params, uploadCallBack);
	}

	/**
	 * 拍照调用系统自带相机
	 */
	private void takePhoto() {
		// The camera is only launched when external storage is mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			ContentValues values = new ContentValues();
			// Inserting empty ContentValues creates a new image row and returns its URI, and
			// EXTRA_OUTPUT tells the camera to write the full photo there. doPhoto later reads
			// this stored URI rather than the camera's returned intent.
			photoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);
		} else {
			Toast.makeText(context, "内存卡不存在", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 选择照片
	 */
	private void pickPhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
	}

	/**
	 * 处理拍照或选择的照片：检查图片格式后交给裁剪页面
	 */
	private void doPhoto(int requestCode, Intent data) {
		// For the camera branch the photoUri set in takePhoto is used unchanged; only a gallery
		// pick takes the URI from data.
		if (requestCode == SELECT_PIC_BY_PICK_PHOTO) { // 从相册取图片，有些手机有异常情况，请注意
			if (data == null) {
				Toast.makeText(context, "选择图片文件出错", Toast.LENGTH_SHORT).show();
				return;
			}
			photoUri = data.getData();
			if (photoUri == null) {
				Toast.makeText(context, "选择图片文件出错", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Resolves the content URI to a file path; a null result falls through to the error toast
		// below.
		picPath = GetImageAbsolutePathUtil.getPath(context, photoUri);

		// Only all-lowercase or all-uppercase extensions pass: "/x/IMG.JPG" and "a.png" are
		// accepted, while "a.Jpg" and "a.webp" are rejected.
		if (picPath != null && (picPath.endsWith(".png") || picPath.endsWith(".PNG") || picPath.endsWith(".jpg") || picPath.endsWith(".JPG")
				|| picPath.endsWith(".jpeg") || picPath.endsWith(".JPEG") || picPath.endsWith(".gif") || picPath.endsWith(".GIF")
				|| picPath.endsWith(".bmp") || picPath.endsWith(".BMP"))) {

			Intent cropPhotoAcitvity = new Intent(context, CropPictureActivity.class);
			// The crop screen gets the path as "photo_path" and replies under CROP_PHOTO_REQUEST.
			cropPhotoAcitvity.putExtra("photo_path", picPath);
			startActivityForResult(cropPhotoAcitvity, CROP_PHOTO_REQUEST);

		} else {
			Toast.makeText(context, "选择图片文件不正确", Toast.LENGTH_SHORT).show();
		}
	}

	private void initBannerAd() {
	}

	private void initAdBar() {
		if (OnlineConfigUtil.getInstance(context).getConfig("mine_bottom_ad_bar_state", 0) == 1) {
		}
	}
}
