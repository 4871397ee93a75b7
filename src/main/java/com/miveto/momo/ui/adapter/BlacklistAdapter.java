/*
 * List adapter for blocked users: each row shows avatar and nickname, a tap on the avatar opens
 * that user's profile, and the delete button asks the server to unblock. On status 1 the server's
 * full list of still-blocked ids replaces both the copy on the application object and the
 * persisted comma-joined string, and the row is dropped from mObjects. Other statuses toast the
 * server's msg, while network errors and unreadable replies show the generic failure text.
 */
package com.miveto.momo.ui.adapter;

import android.content.Context;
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
import com.miveto.momo.models.SimpleUser;
import com.miveto.momo.util.AppUtil;
import com.miveto.momo.util.ArrayAdapter;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.MyRequestParams;
import com.miveto.momo.util.RedirectUtil;
import com.miveto.momo.util.SharedPreferencesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistAdapter extends ArrayAdapter<SimpleUser> {	
	
	/**
	 * Field initializers run after the superclass constructor returns, so they see whatever mCtx
	 * it set.
	 */
	private SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mCtx);
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = AppUtil.avatarDisplayImageOptions();
	/**
	 * Read once per adapter; each avatar URL is this prefix followed by the user's avatar path.
	 */
	private String imageUrl = sharedPreferencesUtil.getImageUrl();
	
	public BlacklistAdapter(Context ctx, List<SimpleUser> list) {
		super(ctx, list);
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SimpleUser item = getItem(position);
		ViewHolder holder = null;
		// Inflates only when no row is recycled; recycled rows reuse the holder stored in their
		// tag and skip the findViewById calls.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.item_blacklist, parent, false);
			holder = new ViewHolder();
			
			holder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.btn_del = (Button) convertView.findViewById(R.id.btn_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Runs on every bind, including recycled rows, so the loader retargets the ImageView to
		// the current user.
		imageLoader.displayImage(imageUrl+item.avatar, holder.img_avatar, options);
		holder.tv_name.setText(item.nickname);
		
		// Listeners are replaced on every bind so a recycled row acts on its current item, not the
		// one it was first built for.
		holder.btn_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delBlack(item,position);
			}
		});
		
		holder.img_avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RedirectUtil.showProfile(mCtx, item.uid);
			}
		});
		
		return convertView;
	}
	
	
	
	private void delBlack(final SimpleUser item, final int position) {
		// Endpoint name appended to the stored API base.
		String url = sharedPreferencesUtil.getApiUrl() + "del_from_blacklist";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("black_uid", item.uid);
		params.addBaseQueryStringParameter(mCtx);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(mCtx, R.string.http_failure, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d("delBlack", "解除一个黑名单请求返回"+responseInfo.result);
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					int status = result.getInt("status");
					// For example data.black_uids of [5, 12] becomes the list "5", "12" and the
					// stored string "5,12"; an empty array stores an empty string.
					if(status == 1) {
						JSONArray blacklist = result.getJSONObject("data").getJSONArray("black_uids");
						int length = blacklist.length();
						ArrayList<String> blackUidArray = new ArrayList<String>();
						for(int i=0; i<length; i++) {
							blackUidArray.add(blacklist.getInt(i)+"");
						}
						// Replaced as a whole, so local state mirrors the server's list instead of
						// removing only the one id.
						MfApplication.getApplication().blackUids = blackUidArray;
						String blackUidsStr = TextUtils.join(",",blackUidArray);
						sharedPreferencesUtil.setBlackUids(blackUidsStr);
						// 列表中删除
						mObjects.remove(item);
						// The row was removed by object rather than by the captured position, so
						// the right entry goes even if the list shifted since the click.
						notifyDataSetChanged();
						
					} else {
						Toast.makeText(mCtx, result.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// An unreadable reply is reported with the same message as a network failure.
					Toast.makeText(mCtx, R.string.http_failure, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	
	
	/**
	 * Caches the row's child views in the row tag so getView looks them up only once per inflated
	 * row.
	 */
	private class ViewHolder {
		private ImageView img_avatar;
		private TextView tv_name;
		private Button btn_del;
	}

}
