/*
 * Binds one topic row of a list. The constructor looks up every child view once, and assign fills
 * those views from a Topic and wires all click handlers for that topic. A holder is reused for
 * other topics, so assign must run before any click. assign also stores the context, topic, image
 * base URL and API base URL in fields that the handlers and report read later. Like, delete and
 * report each send a GET to the API base URL plus an endpoint name and show the server's msg on a
 * status other than 1. A successful delete or report removes the topic through the adapter.
 */
package com.miveto.momo.ui.topic.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.MfApplication;
import com.miveto.momo.R;
import com.miveto.momo.ui.activity.TouchGalleryActivity;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.RedirectUtil;
import com.miveto.momo.widget.ActionSheet;
import com.miveto.momo.widget.LoadingProgress;
import com.miveto.momo.widget.SharePanel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicViewHolderBase {
	protected Context mCtx;

	/**
	 * Set on each assign; delete and report call its deleteItem to drop the topic from the list.
	 */
	protected TopicAdapter adapter;

	/**
	 * Topic last bound by assign; report reads it at tap time, so it uses the topic the row shows
	 * then.
	 */
	protected Topic item;
	/**
	 * Base URL put in front of avatar and picture names.
	 */
	protected String imageUrl;
	/**
	 * Base URL to which endpoint names such as praise_topic, delete_topic and report are appended.
	 */
	protected String apiUrl;

	protected ImageView img_avatar;
	protected TextView tv_name;
	protected TextView tv_time;
	protected View layout_more_ctrl;

	protected TextView tv_content;

	/**
	 * Two rows of three picture slots. pic_wrap_list and img_pic_list hold the six slot wrappers
	 * and image views in matching order, so index i in one belongs with index i in the other.
	 */
	protected View layout_img_1, layout_img_2;
	protected ArrayList<View> pic_wrap_list;
	protected ArrayList<ImageView> img_pic_list;

	protected TextView tv_loves;
	protected TextView tv_views;
	protected ImageView img_share_btn, img_msg_btn, img_like_btn, img_del_btn;

	/**
	 * Picks the heart icon for a praise state; assign and the like button both go through it, so
	 * the icon follows isPraised.
	 */
	protected void setLikeState(boolean like) {
		if (like)
			img_like_btn.setImageResource(R.drawable.icon_love_selected);
		else
			img_like_btn.setImageResource(R.drawable.icon_love);
	}

	/**
	 * Looks up every child once so binding a reused row needs no further findViewById calls; the
	 * six slot ids are added in order 1 to 6.
	 */
	TopicViewHolderBase(View convertView) {
		img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
		tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		layout_more_ctrl = convertView.findViewById(R.id.layout_more_ctrl);

		tv_content = (TextView) convertView.findViewById(R.id.tv_content);

		layout_img_1 = convertView.findViewById(R.id.layout_img_1);
		layout_img_2 = convertView.findViewById(R.id.layout_img_2);
		pic_wrap_list = new ArrayList<View>();
		pic_wrap_list.add(convertView.findViewById(R.id.layout_pic_wrap_1));
		pic_wrap_list.add(convertView.findViewById(R.id.layout_pic_wrap_2));
		pic_wrap_list.add(convertView.findViewById(R.id.layout_pic_wrap_3));
		pic_wrap_list.add(convertView.findViewById(R.id.layout_pic_wrap_4));
		pic_wrap_list.add(convertView.findViewById(R.id.layout_pic_wrap_5));
		pic_wrap_list.add(convertView.findViewById(R.id.layout_pic_wrap_6));
		img_pic_list = new ArrayList<ImageView>();
		img_pic_list.add((ImageView) convertView.findViewById(R.id.img_pic_1));
		img_pic_list.add((ImageView) convertView.findViewById(R.id.img_pic_2));
		img_pic_list.add((ImageView) convertView.findViewById(R.id.img_pic_3));
		img_pic_list.add((ImageView) convertView.findViewById(R.id.img_pic_4));
		img_pic_list.add((ImageView) convertView.findViewById(R.id.img_pic_5));
		img_pic_list.add((ImageView) convertView.findViewById(R.id.img_pic_6));

		tv_loves = (TextView) convertView.findViewById(R.id.tv_loves);
		tv_views = (TextView) convertView.findViewById(R.id.tv_views);
		img_share_btn = (ImageView) convertView
				.findViewById(R.id.img_share_btn);
		img_msg_btn = (ImageView) convertView.findViewById(R.id.img_msg_btn);
		img_like_btn = (ImageView) convertView.findViewById(R.id.img_like_btn);
		img_del_btn = (ImageView) convertView.findViewById(R.id.img_del_btn);
	}

	/**
	 * Fields are set before anything else because the like, share and report paths read mCtx,
	 * apiUrl and item from the fields, not from these arguments.
	 */
	protected void assign(final Context pCtx, final Topic pItem,
			String pImageUrl, String pApiUrl, TopicAdapter pAdapter,
			DisplayImageOptions options) {
		adapter = pAdapter;
		mCtx = pCtx;
		item = pItem;
		imageUrl = pImageUrl;
		apiUrl = pApiUrl;

		tv_name.setText(pItem.user.nickname);
		tv_time.setText(CommonUtil.getChatLogTime(mCtx, pItem.time));
		// The avatar URL is imageUrl followed by the user's avatar name.
		ImageLoader.getInstance().displayImage(
				imageUrl + pItem.user.avatar, img_avatar,
				AppUtil.avatarDisplayImageOptions());

		// Empty content hides the text view so no blank line is left.
		if (!CommonUtil.isEmpty(pItem.content)) {
			tv_content.setText(pItem.content);
			tv_content.setVisibility(View.VISIBLE);
		} else
			tv_content.setVisibility(View.GONE);

		// Joining with an empty string is needed, since TextView.setText(int) would treat the
		// count as a string resource id.
		tv_loves.setText(pItem.praises + "");
		if (pItem.isPraised)
			setLikeState(true);
		else
			setLikeState(false);

		// Ownership is compared as text: a numeric uid of 42 becomes "42" and must equal the
		// application's uid exactly. The owner sees delete instead of message.
		if ((pItem.uid + "").equals(MfApplication.getApplication().uid)) {
			img_del_btn.setVisibility(View.VISIBLE);
			img_msg_btn.setVisibility(View.GONE);
		} else {
			img_del_btn.setVisibility(View.GONE);
			img_msg_btn.setVisibility(View.VISIBLE);
		}

		// Listeners are set again on every bind so each one captures the topic now shown, not one
		// from an earlier use of this row.
		img_avatar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RedirectUtil.showProfile(mCtx, pItem.uid + "");
			}
		});
		tv_name.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RedirectUtil.showProfile(mCtx, pItem.uid + "");
			}
		});
		img_msg_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		img_like_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The count and icon change at once, before praise sends the request; tapping a
				// praised topic with 5 praises shows 4 and the plain heart.
				if (pItem.isPraised) {
					pItem.praises--;
					tv_loves.setText(pItem.praises + "");
					pItem.isPraised = false;
					setLikeState(false);
				} else {
					pItem.praises++;
					tv_loves.setText(pItem.praises + "");
					pItem.isPraised = true;
					setLikeState(true);
				}
				praise(mCtx, apiUrl, pItem.id);
			}
		});
		img_share_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(mCtx, "show_share");
				// The sheet style is applied to the context before the panel is built from it.
				mCtx.setTheme(R.style.ActionSheetStyleIOS7);
				SharePanel mSharePanel = new SharePanel(mCtx);
				mSharePanel.setCancelButtonTitle("取消");
				mSharePanel.setItemClickListener(mSharePanelClickListener);
				mSharePanel.setCancelableOnTouchMenuOutside(true);
				mSharePanel.showMenu();
			}
		});
		layout_more_ctrl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCtx.setTheme(R.style.ActionSheetStyleIOS7);
				ActionSheet sheetView = new ActionSheet(mCtx);
				sheetView.setCancelButtonTitle("取消");
				// This item order fixes positions 0, 1 and 2, which reportSheetItemClickListener
				// maps to report types.
				sheetView.addItems("举报：广告、色情内容", "举报：与本频道主题不相关", "举报：其他");
				sheetView.setItemClickListener(reportSheetItemClickListener);
				sheetView.setCancelableOnTouchMenuOutside(true);
				sheetView.showMenu();
			}
		});
		img_del_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion runs only from the dialog's confirm button; cancel just closes the
				// dialog.
				new AlertDialog.Builder(mCtx)
						.setMessage("每天可以删除的次数有限，确定要删除？")
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										delete(mCtx, apiUrl, pItem);
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();
			}
		});

		// A null or empty list hides both rows; otherwise the first row shows, and the second only
		// for more than three pictures.
		if (pItem.imgList != null && pItem.imgList.size() > 0) {
			layout_img_1.setVisibility(View.VISIBLE);
			if (pItem.imgList.size() > 3)
				layout_img_2.setVisibility(View.VISIBLE);
			else
				layout_img_2.setVisibility(View.GONE);
			// Every slot is hidden first because a reused row may still show slots from a topic
			// with more pictures. Then the first size slots are shown, so 4 pictures leave slots 5
			// and 6 hidden.
			for (View view : pic_wrap_list) {
				view.setVisibility(View.GONE);
			}
			
			final int size = pItem.imgList.size();
			for (int i = 0; i < size; i++) {
				pic_wrap_list.get(i).setVisibility(View.VISIBLE);

				String url = imageUrl + pItem.imgList.get(i);
				// A lone picture's full URL goes through Topic.getOriginalImg before loading; with
				// two or more pictures the plain prefixed name is loaded.
				if (size == 1)
					url = Topic.getOriginalImg(url);
				ImageLoader.getInstance().displayImage(url,
						img_pic_list.get(i), options);

				// Copied into a final local so each listener keeps its own index as the gallery's
				// start position.
				final int position = i;
				img_pic_list.get(i).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The gallery list is rebuilt on each tap from every picture name, passed
						// through Topic.getOriginalImg and then prefixed with imageUrl.
						ArrayList<String> imgList = new ArrayList<String>();
						for (String str : pItem.imgList)
							imgList.add(imageUrl + Topic.getOriginalImg(str));
						Intent intent = new Intent(mCtx,
								TouchGalleryActivity.class);
						intent.putExtra(TouchGalleryActivity.KEY_TYPE, TouchGalleryActivity.TYPE_URL);
						intent.putStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST, imgList);
						intent.putExtra(TouchGalleryActivity.KEY_POSITION, position);
						mCtx.startActivity(intent);
					}
				});
			}
		} else {
			layout_img_1.setVisibility(View.GONE);
			layout_img_2.setVisibility(View.GONE);
		}
	}

	/**
	 * 提交点赞
	 */
	private void praise(final Context pCtx, String pApiUrl, final int topicId) {
		// Any status other than 1 shows the server's msg, and an unparsable
		// reply is only printed.
		String url = pApiUrl + "praise_topic";
		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(pCtx);
		params.addQueryStringParameter("topic_id", topicId + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d("love_show", "赞一个请求返回：" + responseInfo.result);
						try {
							JSONObject jo = new JSONObject(responseInfo.result);
							int status = jo.getInt("status");
							if (status != 1)
								Toast.makeText(pCtx, jo.getString("msg"),
										Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(pCtx, R.string.http_failure,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Created once per holder and used by every share panel it opens. Each known item id calls its
	 * share method and logs a matching analytics event; any other id is ignored.
	 */
	SharePanel.ShareItemClickListener mSharePanelClickListener = new SharePanel.ShareItemClickListener() {

		@Override
		public void onItemClick(int viewId) {
			switch (viewId) {
			case R.id.img_wechat:
				shareWechat(0);
				MobclickAgent.onEvent(mCtx, "show_share_wx_friend");
				break;
			case R.id.img_wechat_friends:
				shareWechat(1);
				MobclickAgent.onEvent(mCtx, "show_share_wx_timeline");
				break;
			case R.id.img_qq_friend:
				shareQQ(0);
				MobclickAgent.onEvent(mCtx, "show_share_qq_friend");
				break;
			case R.id.img_qzone:
				shareQQ(1);
				MobclickAgent.onEvent(mCtx, "show_share_qq_qzone");
				break;
			case R.id.img_weibo:
				shareWeibo();
				MobclickAgent.onEvent(mCtx, "show_share_weibo");
				break;
			case R.id.img_sms:
				sendSMS();
				MobclickAgent.onEvent(mCtx, "show_share_sms");
				break;
			}
		}
	};

	private void shareWechat(int flag) {
	}

	private void shareQQ(int flag) {
	}

	private void shareWeibo() {
	}

	private void sendSMS() {
	}

	/**
	 * 删除话题
	 */
	private void delete(final Context pCtx, String pApiUrl,
			final Topic pItem) {
		String url = pApiUrl + "delete_topic";
		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(pCtx);
		params.addQueryStringParameter("topic_id", pItem.id + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {
					// Created in onStart, which runs before the request, so onSuccess and
					// onFailure can both dismiss it.
					LoadingProgress loadingProgress;

					@Override
					public void onStart() {
						super.onStart();
						loadingProgress = new LoadingProgress(pCtx, "");
						loadingProgress.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d("delete_show", "删除一个请求返回："
								+ responseInfo.result);
						loadingProgress.dismiss();
						try {
							JSONObject jo = new JSONObject(responseInfo.result);
							int status = jo.getInt("status");
							// Only status 1 removes the topic from the adapter; any other status
							// shows the server's msg and keeps the row.
							if (status == 1) {
								Toast.makeText(pCtx, "删除成功",
										Toast.LENGTH_SHORT).show();
								adapter.deleteItem(pItem);
							} else
								Toast.makeText(pCtx, jo.getString("msg"),
										Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							// An unparsable reply only prints the stack trace; the progress was
							// already dismissed above.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						loadingProgress.dismiss();
						Toast.makeText(pCtx, R.string.http_failure,
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Positions 0 to 2 match the three report items; any other position sends nothing.
	 */
	ActionSheet.MenuItemClickListener reportSheetItemClickListener = new ActionSheet.MenuItemClickListener() {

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
			}
		}
	};

	private void report(int reportType) {
		// The reason repeats the wording of the chosen sheet item after its prefix, and stays
		// empty for a type outside 0 to 2.
		String reason = "";
		switch (reportType) {
		case 0:
			reason = "广告、色情内容";
			break;
		case 1:
			reason = "与本频道主题不相关";
			break;
		case 2:
			reason = "其他";
			break;
		}

		String url = apiUrl + "report";
		MfApplication mApplication = MfApplication.getApplication();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("reason", reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The row may be bound to another topic by the time the answer comes.
		final Topic pItem = item;
		// Unlike praise and delete, these parameters are built by hand from the application's uid
		// and token, plus the current time in milliseconds as rt.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("type", "2");
		params.addQueryStringParameter("target_id", item.id + "");
		params.addQueryStringParameter("data", jsonObject.toString());
		params.addQueryStringParameter("uid", mApplication.uid);
		params.addQueryStringParameter("token", mApplication.token);
		params.addQueryStringParameter("rt", System.currentTimeMillis() + "");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LogUtil.d("report", "举报请求返回：" + responseInfo.result);
						try {
							JSONObject jo = new JSONObject(responseInfo.result);
							// Status 1 shows the server's msg for longer and removes the reported
							// topic from the list; other statuses show the msg briefly.
							if (jo.getInt("status") == 1) {
								Toast.makeText(mCtx, jo.getString("msg"),
										Toast.LENGTH_LONG).show();
								adapter.deleteItem(pItem);
							} else
								Toast.makeText(mCtx, jo.getString("msg"),
										Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(mCtx, "无法连接服务器，请检查网络连接",
								Toast.LENGTH_SHORT).show();
					}
				});

	}

}
