/*
 * Adapter for recommended users: each row shows avatar, nickname, age, city, intro and a like
 * icon, with areas to open a chat or toggle a like. getView binds every field from the User each
 * time and hands the row's icon view to like, which flips it at once and sends the request. Only a
 * status 1 answer toggles isLiked on the model; other outcomes rebind so the icon follows the
 * unchanged flag. Message taps build a chat Intent from the uid parsed as an int, the nickname and
 * the avatar.
 */
package com.miveto.momo.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.R;
import com.miveto.momo.models.User;
import com.miveto.momo.ui.chat.ChatActivity;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.ArrayAdapter;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LuckUserAdapter extends ArrayAdapter<User>{
	
	private SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mCtx);
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = AppUtil.avatarDisplayImageOptions();
	/**
	 * Read once per adapter; avatar URLs are this prefix followed by each user's avatar path.
	 */
	private String imageUrl = sharedPreferencesUtil.getImageUrl();
	
	public LuckUserAdapter(Context ctx, List<User> list) {
		super(ctx, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User item = getItem(position);
		ViewHolder holder = null;
		// Inflates only when no row is recycled; otherwise the cached holder from the tag is
		// reused.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.item_luckuser, parent, false);
			holder = new ViewHolder();
			
			holder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
			holder.tv_city = (TextView) convertView.findViewById(R.id.tv_city);
			holder.tv_intro = (TextView) convertView.findViewById(R.id.tv_intro);
			holder.layout_msg = (LinearLayout) convertView.findViewById(R.id.layout_msg);
			holder.layout_like = (LinearLayout) convertView.findViewById(R.id.layout_like);
			holder.img_like = (ImageView) convertView.findViewById(R.id.img_like);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		imageLoader.displayImage(imageUrl+item.avatar, holder.img_avatar, options);
		holder.tv_name.setText(item.nickname);
		// Age comes from CommonUtil.getAge on the birthday and gets the 岁 (years) suffix.
		holder.tv_age.setText(CommonUtil.getAge(item.birthday)+"岁");
		holder.tv_city.setText(item.city);
		holder.tv_intro.setText(item.intro);
		// The icon is derived from isLiked on every bind, which is what lets notifyDataSetChanged
		// undo a flip that the server rejected.
		if(item.isLiked) {
			holder.img_like.setImageResource(R.drawable.home_liked_ic);
		}else {
			holder.img_like.setImageResource(R.drawable.home_like_ic);
		}
		// holder is assigned in two branches and so is not effectively final; this copy is what
		// the anonymous listener may capture.
		final ViewHolder holderRef = holder;
		holder.layout_like.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes this row's icon so like can flip it before the reply arrives.
				like(item, holderRef.img_like);
			}
		});
		holder.layout_msg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// uid is held as a string on User and parsed to an int for the chat screen.
				mCtx.startActivity(ChatActivity.createIntent(mCtx,Integer.parseInt(item.uid),item.nickname,item.avatar));
			}
		});

		return convertView;
	}
	
	private class ViewHolder {
		private ImageView img_avatar;//头像
		private TextView tv_name;//昵称
		private TextView tv_age;//年龄
		private TextView tv_city;//城市
		private TextView tv_intro;//简介
		private LinearLayout layout_msg;//发消息
		private LinearLayout layout_like;//喜欢
		private ImageView img_like;//是否已喜欢
	}
	
	
	
	/**
	 * Optimistic toggle. The icon flips before the request, but isLiked changes only when the
	 * server returns status 1. On a network failure, any other status or an unreadable answer, the
	 * rows are bound again, so the icon is restored from the unchanged isLiked. The row may show
	 * another user by then, so the icon is not set through view.
	 */
	private void like(final User userInfo,final ImageView view) {
		// Shows the opposite of the current isLiked, e.g. a liked user shows the unliked icon
		// while the request runs.
		if(userInfo.isLiked){
			view.setImageResource(R.drawable.home_like_ic);// 不喜欢
		}else{
			view.setImageResource(R.drawable.home_liked_ic);// 喜欢
		}
		
		// The same request is sent whether liking or unliking; the model toggles on success, so
		// the server's reply decides both directions.
		String url = sharedPreferencesUtil.getApiUrl()+"like_him";

		MyRequestParams params = new MyRequestParams();

		params.addBaseQueryStringParameter(mCtx);
		params.addQueryStringParameter("to_uid", userInfo.uid);

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(mCtx, "操作失败", Toast.LENGTH_SHORT).show();
				notifyDataSetChanged();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d("like_him", "like_him请求返回"+responseInfo.result);
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					int status = result.getInt("status");
					if(status == 1) {
						// switchLiked toggles the flag, so the model now matches the icon already
						// shown and no rebind is needed.
						userInfo.switchLiked();
					} else {
						Toast.makeText(mCtx, result.getString("msg"), Toast.LENGTH_SHORT).show();
						notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mCtx, "操作失败", Toast.LENGTH_SHORT).show();
					notifyDataSetChanged();
				}
				
			}
		});
		
	}

	

}
