/*
 * Edits the locally stored profile. The fields are filled from UserInfoKeeper, the birthday is
 * picked with a date picker, and save posts everything to update_user_info. On success the
 * user_info returned by the server replaces the local copy and the screen closes. The local file
 * is updated only from the response, never from the form directly.
 */
package com.miveto.momo.ui.setting;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.R;
import com.miveto.momo.UserInfoKeeper;
import com.miveto.momo.models.User;
import com.miveto.momo.ui.base.BaseActivity;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑我的资料
 */
public class UserInfoActivity extends BaseActivity {
	private EditText et_nickname, et_city, et_profession, et_intro;
	private RadioButton rb_male, rb_female;
	private TextView tv_birthday;
	private User userInfo;
	/**
	 * Stored in seconds and multiplied by 1000 wherever Date or Calendar need milliseconds.
	 */
	private long birthday;// 秒
	/**
	 * The format uses the device's default time zone for both display and parsing.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		((TextView) findViewById(R.id.tvTopTitle)).setText("编辑资料");
		Button btn_save = (Button) findViewById(R.id.btnTopRightBtn);
		btn_save.setText("保存");
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_city = (EditText) findViewById(R.id.et_city);
		et_profession = (EditText) findViewById(R.id.et_profession);
		et_intro = (EditText) findViewById(R.id.et_intro);
		rb_male = (RadioButton) findViewById(R.id.rb_male);
		rb_female = (RadioButton) findViewById(R.id.rb_female);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);

		userInfo = UserInfoKeeper.readUserInfo(context);
		et_nickname.setText(userInfo.nickname);
		et_city.setText(userInfo.city);
		et_profession.setText(userInfo.profession);
		et_intro.setText(userInfo.intro);
		// Gender 1 checks male and 2 checks female; any other value leaves both unchecked.
		rb_male.setChecked(userInfo.gender == 1);
		rb_female.setChecked(userInfo.gender == 2);
		birthday = userInfo.birthday;
		// 1000 及以下为未填写
		if (birthday > 1000) {
			tv_birthday.setText(sdf.format(new Date(birthday * 1000)));
		}

		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on today unless a birthday is already set.
				final Calendar c = Calendar.getInstance();
				if (birthday > 1000) {
					c.setTimeInMillis(birthday * 1000);
				}
				new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// The picker's month is zero-based, like Calendar's, so it passes straight
						// through. Calendar.set leaves the milliseconds unchanged, but the integer
						// division by 1000 drops them.
						c.set(year, month, day, 0, 0, 0);
						birthday = c.getTimeInMillis() / 1000;
						tv_birthday.setText(sdf.format(c.getTime()));
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String nickname = et_nickname.getText().toString().trim();
		if (nickname.length() == 0) {
			Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// With neither radio checked, the stored gender is sent unchanged.
		int gender = rb_male.isChecked() ? 1 : rb_female.isChecked() ? 2 : userInfo.gender;

		MyRequestParams params = new MyRequestParams();
		// The base parameters go first, then the form fields.
		params.addBaseBodyParameter(context);
		params.addBodyParameter("nickname", nickname);
		params.addBodyParameter("gender", gender + "");
		// An unset birthday is sent as its stored value, which is 1000 or less.
		params.addBodyParameter("birthday", birthday + "");
		params.addBodyParameter("city", et_city.getText().toString().trim());
		params.addBodyParameter("profession", et_profession.getText().toString().trim());
		params.addBodyParameter("intro", et_intro.getText().toString().trim());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, SharedPreferencesUtil.getInstance(context).getApiUrl() + "update_user_info", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d(TAG, "修改资料请求返回" + responseInfo.result);
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							if (result.getInt("status") == 1) {
								UserInfoKeeper.writeUserInfo(context,
										User.parse(result.getJSONObject("data").optJSONObject("user_info")));
								// The screen closes only on success; on a rejection it stays open
								// with the entered values.
								finish();
							} else {
								Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							// A malformed response is only printed, with no toast, and the screen
							// stays open.
							e.printStackTrace();
						}
					}
				});
	}
}
