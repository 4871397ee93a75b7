package com.miveto.momo.im;

import android.content.Context;

import com.miveto.momo.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * M-Talk 类定义到IM Server 的请求数据对象
 */
public class IMRequestObject extends JSONObject {
	public static final int IM_VERSION = 1;
	
	/**
	 * 构造方法
	 * @param context
	 */
	public IMRequestObject(Context context) throws JSONException {
		super();
		
		this.put("im_version", IM_VERSION);
		this.put("_os", "android");
		this.put("_appid", CommonUtil.getSimplePackageName(context));
	}
}
