package com.miveto.momo.ui.adapter;

import android.content.Context;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LovelistAdapter extends ArrayAdapter<SimpleUser> {	
	
	private SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mCtx);
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options = AppUtil.avatarDisplayImageOptions();
	private String imageUrl = sharedPreferencesUtil.getImageUrl();
	/**
	 * Fixed for the adapter's life; only 1 shows the delete button.
	 */
	private int type;
	//1 为我喜欢的     2为喜欢我的
	
	public LovelistAdapter(Context ctx, List<SimpleUser> list,int type) {
		super(ctx, list);
		this.type = type;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SimpleUser item = getItem(position);
		ViewHolder holder = null;
		if(convertView == null) {
			// Shares the blacklist row layout, so the same three child ids are looked up.
			convertView = mInflater.inflate(R.layout.item_blacklist, parent, false);
			holder = new ViewHolder();
			
			holder.img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.btn_del = (Button) convertView.findViewById(R.id.btn_del);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		imageLoader.displayImage(imageUrl+item.avatar, holder.img_avatar, options);
		holder.tv_name.setText(item.nickname);
		// Set on each bind; since type never changes, every row gets the same visibility.
		if(type == 1){
				holder.btn_del.setVisibility(View.VISIBLE);
		}else{
			holder.btn_del.setVisibility(View.GONE);
		}
		// The listener is attached in both modes, but a GONE button cannot be tapped, so removal
		// is reachable only when type is 1.
		holder.btn_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delLove(item,position);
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
	
	
	
	private void delLove(final SimpleUser item, final int position) {
		// Endpoint name appended to the stored API base; the user to drop is sent as
		// goodnight_uid.
		String url = sharedPreferencesUtil.getApiUrl() + "del_voicelove";
		MyRequestParams params = new MyRequestParams();
		params.addQueryStringParameter("goodnight_uid", item.uid);
		params.addBaseQueryStringParameter(mCtx);
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(mCtx, R.string.http_failure, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtil.d("delLove", "解除一个好感请求返回" + responseInfo.result);
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					int status = result.getInt("status");
					if(status == 1) {
						// 列表中删除
						mObjects.remove(item);
						// Removes by object, not by the captured position, so the right row goes
						// even if the list shifted.
						notifyDataSetChanged();
						
					} else {
						Toast.makeText(mCtx, result.getString("msg"), Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					// Only printed: unlike the network failure path there is no toast, and the row
					// stays.
					e.printStackTrace();
				}
			}
		});
	}
	
	
	
	private class ViewHolder {
		private ImageView img_avatar;
		private TextView tv_name;
		private Button btn_del;
	}

}
