/*
 * Shows another user's profile, fetched from the server by the uid passed in the launching Intent,
 * and lets the viewer open a chat, view the full avatar, or report or blacklist that user.
 * onCreate reads the image and API base URLs from preferences, wires the views, then calls
 * getProfileInfo, whose success callback fills userInfo and calls initProfile. The click handlers
 * all read userInfo, so the chat and avatar actions do nothing until that request has succeeded.
 * Reporting goes from an action sheet to a confirm dialog to sendReport, which may replace the
 * app-wide blacklist with the one the server returns.
 */
package com.miveto.momo.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.MfApplication;
import com.miveto.momo.R;
import com.miveto.momo.models.User;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.miveto.momo.widget.ActionSheet;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
	/**
	 * Extras key shared by createIntent, which writes the uid, and onCreate, which reads it back
	 * into profileUid.
	 */
	private final static String KEY_UID = "key_uid";
	private TextView tv_top_title;
	private Button btn_top_right;
	private ViewGroup layout_banner;
	private ImageView img_avatar, iv_gender, img_msg_btn;
	private TextView tv_head_city, tv_head_profession, tv_head_nickname,
			tv_head_intro;

	private MfApplication mApplication;
	private SharedPreferencesUtil sharedPreferencesUtil;
	/**
	 * Base URL that the server's relative avatar paths are appended to.
	 */
	private String imageUrl;
	private String apiUrl;
	/**
	 * Stays null until getProfileInfo succeeds with status 1; the click handlers check for null
	 * for this reason.
	 */
	private User userInfo;
	private String profileUid;
	private SimpleDateFormat sdf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mApplication);
		// Both base URLs must be read before getProfileInfo and the click handlers build their
		// URLs from them.
		imageUrl = sharedPreferencesUtil.getImageUrl();
		apiUrl = sharedPreferencesUtil.getApiUrl();
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		// initComponent must run before bindEvent, because bindEvent attaches listeners to the
		// views it looks up.
		initComponent();
		bindEvent();
		// Read before getProfileInfo, which sends it as the user_id query parameter.
		profileUid = getIntent().getStringExtra(KEY_UID);
		getProfileInfo();
		initBannerAd();
	}

	public static Intent createIntent(Context context, String uid) {
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.putExtra(KEY_UID, uid);
		return intent;
	}

	private void initComponent() {
		tv_top_title = (TextView) findViewById(R.id.tvTopTitle);
		btn_top_right = (Button) findViewById(R.id.btnTopRightBtn);
		btn_top_right.setText("举报");

		layout_banner = (ViewGroup) findViewById(R.id.layout_banner);
		img_avatar = (ImageView) findViewById(R.id.img_avatar);
		iv_gender = (ImageView) findViewById(R.id.iv_gender);
		tv_head_city = (TextView) findViewById(R.id.tv_head_city);
		tv_head_profession = (TextView) findViewById(R.id.tv_head_profession);
		tv_head_nickname = (TextView) findViewById(R.id.tv_head_nickname);
		tv_head_intro = (TextView) findViewById(R.id.tv_head_intro);

		img_msg_btn = (ImageView) findViewById(R.id.img_msg_btn);
	}

	private void bindEvent() {
		findViewById(R.id.ivTopLeftImg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		img_msg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored until the profile has loaded; parseInt turns the string uid into the int
				// that ChatActivity.createIntent takes.
				if (userInfo != null) {
					Intent intent = ChatActivity.createIntent(context,
							Integer.parseInt(userInfo.uid), userInfo.nickname,
							userInfo.avatar);
					startActivity(intent);
				}
			}
		});
		img_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userInfo == null) {
					return;
				}
				ArrayList<String> list = new ArrayList<String>();
				// A one-item gallery list holding the high-resolution avatar URL, while the header
				// shows bigAvatar.
				list.add(imageUrl + userInfo.hdAvatar);
				Intent intent = new Intent(context,
						TouchGalleryActivity.class);
				intent.putExtra(TouchGalleryActivity.KEY_TYPE, TouchGalleryActivity.TYPE_URL);
				intent.putStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST, list);
				startActivity(intent);
			}
		});

		btn_top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set before the sheet is constructed so that this style applies when it is built.
				setTheme(R.style.ActionSheetStyleIOS7);
				ActionSheet sheetView = new ActionSheet(
						ProfileActivity.this);
				sheetView.setCancelButtonTitle("取消");
				// Positions 0 to 2 are report reasons and position 3 is the blacklist action;
				// reportSheetItemClickListener passes the position straight through as the report
				// type.
				sheetView.addItems("举报：广告、色情内容", "举报：骚扰谩骂诋毁",
						"举报：大坏蛋", "拉黑");
				sheetView.setItemClickListener(reportSheetItemClickListener);
				sheetView.setCancelableOnTouchMenuOutside(true);
				sheetView.showMenu();
			}
		});
	}

	/**
	 * Runs only from getProfileInfo's success path, so userInfo is non-null here.
	 */
	private void initProfile() {
		tv_top_title.setText(userInfo.nickname);
		tv_head_nickname.setText(userInfo.nickname);
		ImageLoader.getInstance().displayImage(
				imageUrl + userInfo.bigAvatar, img_avatar,
				AppUtil.avatarDisplayImageOptions());
		tv_head_city.setText(userInfo.city);
		tv_head_profession.setText(userInfo.profession + "");
		tv_head_intro.setText(userInfo.intro);

		// The message button is shown only on another user's profile; on one's own profile it is
		// hidden but still takes up its space.
		if (!userInfo.uid.equals(mApplication.uid)) {
			img_msg_btn.setVisibility(View.VISIBLE);
		} else {
			img_msg_btn.setVisibility(View.INVISIBLE);
		}

		// Gender 1 and 2 choose an icon; any other value removes the icon from the layout.
		if (userInfo.gender == 1) {
			iv_gender.setImageResource(R.drawable.sex_man);
		} else if (userInfo.gender == 2) {
			iv_gender.setImageResource(R.drawable.sex_woman);
		} else {
			iv_gender.setVisibility(View.GONE);
		}

		TextView tv_name = (TextView) findViewById(R.id.tv_name);
		TextView tv_gender = (TextView) findViewById(R.id.tv_gender);
		TextView tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		TextView tv_profession = (TextView) findViewById(R.id.tv_profession);
		TextView tv_city = (TextView) findViewById(R.id.tv_city);
		tv_name.setText(userInfo.nickname);
		tv_gender.setText(CommonUtil.genderStr(userInfo.gender));
		// birthday is treated as seconds since the epoch and scaled to milliseconds for Date;
		// values of 1000 or less leave the field as it is, so a birthday of 0 shows nothing.
		if (userInfo.birthday > 1000)
			tv_birthday.setText(sdf.format(new Date(userInfo.birthday * 1000)));
		// Empty profession or city leaves these detail fields unchanged.
		if (!CommonUtil.isEmpty(userInfo.profession))
			tv_profession.setText(userInfo.profession);
		if (!CommonUtil.isEmpty(userInfo.city))
			tv_city.setText(userInfo.city);
		initAd();
	}

	private void getProfileInfo() {
		String url = apiUrl + "get_user_info";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("user_id", profileUid + "");
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(ProfileActivity.this,
								"无法连接服务器，请检查网络", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "用户信息请求返回："
								+ responseInfo.result);
						try {
							JSONObject result = new JSONObject(
									responseInfo.result);
							// Any status other than 1 is dropped silently and the screen stays
							// unfilled; unparsable JSON is only printed.
							if (result.getInt("status") == 1) {
								JSONObject data = result.getJSONObject("data");
								userInfo = User.parse(data
										.optJSONObject("user_info"));
								initProfile();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Maps each sheet position 0 to 3 onto the same report type; any other position does nothing.
	 */
	private ActionSheet.MenuItemClickListener reportSheetItemClickListener = new ActionSheet.MenuItemClickListener() {
		@Override
		public void onItemClick(int itemPosition) {
			switch (itemPosition) {
			case 0:
				report(0);
				break;
			case 1:
				report(1);
				break;
			case 2:
				report(2);
				break;
			case 3:
				report(3);
				break;
			default:
				break;
			}
		}
	};

	private void report(final int reportType) {
		String reportTips;
		// Type 3 only blacklists, while types 0 to 2 warn that reporting also blacklists the user.
		if (reportType == 3) {
			reportTips = "拉黑后将不会收到对方发来的消息和晚安，可在“设置->黑名单”中解除。确定让ta滚粗？";
		} else {
			reportTips = "举报后将同时拉黑，将不会收到对方发来的消息和晚安，可在“设置->黑名单”中解除。确定让ta滚粗？";
		}
		new AlertDialog.Builder(context)
				.setMessage(reportTips)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							// Nothing is sent until the user confirms; the negative button just
							// closes the dialog.
							public void onClick(DialogInterface dialog, int which) {
								sendReport(reportType);
							}
						}).setNegativeButton(R.string.forget_it, null).show();
	}

	private void sendReport(final int reportType) {
		String reason = "";
		// Type 3 has no reason and keeps the empty string, which is not used on the blacklist
		// path.
		switch (reportType) {
		case 0:
			reason = "广告、色情内容";
			break;
		case 1:
			reason = "骚扰谩骂诋毁";
			break;
		case 2:
			reason = "大坏蛋";
			break;
		}

		MyRequestParams params = new MyRequestParams();
		String url;
		// Blacklisting calls black_user with the uid alone; reports call report with type 1, the
		// target uid, and a JSON body such as {"reason":"..."} in the data parameter.
		if (reportType == 3) {
			url = apiUrl + "black_user";
			params.addQueryStringParameter("black_uid", profileUid + "");
		} else {
			url = apiUrl + "report";
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("reason", reason);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			params.addQueryStringParameter("type", "1");
			params.addQueryStringParameter("target_id", profileUid + "");
			params.addQueryStringParameter("data", jsonObject.toString());
		}
		params.addBaseQueryStringParameter(context);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, "无法连接服务器，请检查网络连接",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d("report", "举报请求返回：" + responseInfo.result);
						try {
							JSONObject result = new JSONObject(
									responseInfo.result);
							// The server's msg is shown for both success and failure, only for
							// longer on success.
							if (result.getInt("status") == 1) {
								Toast.makeText(context, result.getString("msg"),
										Toast.LENGTH_LONG).show();
								JSONObject data = result
										.optJSONObject("data");
								// When the server returns black_uids, they replace both the
								// in-memory blacklist and the stored copy, joined as a string; for
								// example [12, 34] becomes "12,34".
								if (data != null && data.has("black_uids")) {
									JSONArray blacklist = data
											.getJSONArray("black_uids");
									int blacklistLength = blacklist.length();
									ArrayList<String> blackUidArray = new ArrayList<String>();
									for (int i = 0; i < blacklistLength; i++) {
										blackUidArray.add(blacklist.getInt(i)
												+ "");
									}
									mApplication.blackUids = blackUidArray;
									String blackUidsStr = TextUtils.join(",",
											blackUidArray);
									sharedPreferencesUtil
											.setBlackUids(blackUidsStr);
								}
							} else {
								Toast.makeText(context, result.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void initBannerAd() {
	}

	private void initAd() {
	}

}
