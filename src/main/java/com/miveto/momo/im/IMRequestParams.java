package com.miveto.momo.im;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;
import com.miveto.momo.util.CommonUtil;
import com.miveto.momo.util.DESUtil;

import org.json.JSONObject;

/**
 * 定义IM请求参数到IM HTTPServer 后台的包装类
 */
public class IMRequestParams extends RequestParams {
	private String sysIMVersion = "";
	private String sysOs = "";
	private String uid = "";
	private String token = "";
	private String rt = System.currentTimeMillis() + "";
	
	private void init(Context context, String uid, String accessToken) {
		this.sysIMVersion = IMRequestObject.IM_VERSION + "";
		this.sysOs = "android";
		this.uid = uid;
		try {
			JSONObject data = new JSONObject();
			data.put("access_token", accessToken);
			data.put("hash", CommonUtil.MD5(uid + "1229"));
			
			// 生成传输用Token
			this.token = DESUtil.encryptDES(data.toString(), "KEY_HERE");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void addBaseQueryStringParameter(Context context,
			String uid, String accessToken) {
		init(context, uid, accessToken);
		this.addQueryStringParameter("sys_im_version", this.sysIMVersion);
		this.addQueryStringParameter("sys_os", this.sysOs);
		this.addQueryStringParameter("uid", this.uid);
		this.addQueryStringParameter("token", this.token);
		this.addQueryStringParameter("rt", this.rt);
	}
	
	public void addBaseBodyParameter(Context context, String uid,
			String accessToken) {
		init(context, uid, accessToken);
		this.addBodyParameter("sys_im_version", this.sysIMVersion);
		this.addBodyParameter("sys_os", this.sysOs);
		this.addBodyParameter("uid", this.uid);
		this.addBodyParameter("token", this.token);
		this.addBodyParameter("rt", this.rt);
	}
}
