/*
 * Static helpers for screens: image loader display options for avatars and general pictures, two
 * guards that check login and a stored devil state, and a rate-us prompt. The guards return a
 * boolean so the caller can stop its own action, and on failure they show a dialog or start
 * another activity. The rate prompt keeps its schedule in SharedPreferencesUtil as a next-prompt
 * time in seconds plus a refusal count, both advanced on each refusal.
 */
package com.miveto.momo.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.miveto.momo.MfApplication;
import com.miveto.momo.R;
import com.miveto.momo.ui.activity.CreateAccountActivity;
import com.miveto.momo.ui.activity.DevilPunishActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;

public class AppUtil {
	
	/**
	 * Avatars use the avatar drawable while loading, on an empty uri and on failure, cache in
	 * memory only, and decode at a power-of-two sample size in RGB_565, which takes two bytes per
	 * pixel instead of four.
	 */
	public static DisplayImageOptions avatarDisplayImageOptions(){
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar)
		.showImageForEmptyUri(R.drawable.avatar)
		.showImageOnFail(R.drawable.avatar)
		.cacheInMemory(true)
		.cacheOnDisk(false)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		return options;
	}
	/***
	 * 图片展示
	 * @param cacheOnDisk 是否缓存到磁盘
	 * @return
	 */
	public static DisplayImageOptions commonImgOpions(boolean cacheOnDisk){
		// Decoding matches the avatar options, but the placeholder is the large loading background
		// and disk caching is the caller's choice.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_loading_bg_big)
		.showImageForEmptyUri(R.drawable.image_loading_bg_big)
		.showImageOnFail(R.drawable.image_loading_bg_big)
		.cacheInMemory(true)
		.cacheOnDisk(cacheOnDisk)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		return options;
	}
	/**
	 * Returns true at once when logged in; otherwise it shows the dialog and returns false without
	 * waiting, so the caller must abort its own action. Confirming opens CreateAccountActivity.
	 */
	public static boolean checkLogin(final Context context){
		boolean isLogin = true;
		if(!MfApplication.getApplication().isLogin()){
			isLogin = false;
			new AlertDialog.Builder(context)
			.setMessage("您还未登录哦，请先登录")
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(new Intent(context, CreateAccountActivity.class));
				}
				
			}
			).setNegativeButton(R.string.cancel, null).show();;
		}
		return isLogin;
	}
	public static void showCpAd(final Context context){
	}
	/**
	 * Any nonzero devil state counts as punished: it starts DevilPunishActivity and returns true
	 * so the caller skips its work.
	 */
	public static boolean checkDevil(Context context){
		SharedPreferencesUtil util = SharedPreferencesUtil.getInstance(context);
		boolean isPunished = false;
		if(util.getDevilState() != 0){
			
			context.startActivity(new Intent(context, DevilPunishActivity.class));
			isPunished = true;
		}
		return isPunished;
	}
	
	/**
	 * 显示评分对话框 返回是否是已弹出
	 * @param context
	 */
	public static boolean showRateDialog(final Context context){
        final SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
		boolean isShown = true;
		// Both values are read once and captured by the refusal handler, so the backoff uses the
		// count from when the dialog opened.
		final int counts = sharedPreferencesUtil.getRateUsRefuses();
		final int rateTime = sharedPreferencesUtil.getRateUsTime();
		final int nowTime = (int) (System.currentTimeMillis()/1000);
		// A stored time still in the future means the wait set by the last refusal has not passed,
		// so nothing is shown and false is returned.
		if(rateTime > nowTime){
			isShown = false;
		}else{
			new AlertDialog.Builder(context)
	        .setMessage(R.string.rate_us_invite)
	        .setPositiveButton("当然支持", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	        		MobclickAgent.onEvent(context, "rate_yes");
	                // Accepting stores rate state 1 and opens the store page, but leaves the
	                // next-prompt time and refusal count unchanged.
	                SharedPreferencesUtil.getInstance(context).setRateUsState(1);
	                try {
	                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
	                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                    // The context may not be an Activity, and starting an activity from a
	                    // non-Activity context needs a new task.
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    context.startActivity(intent);
	                } catch (ActivityNotFoundException anfe) {
	                    Toast.makeText(context, "error，未能启动应用市场", Toast.LENGTH_SHORT).show();
	                }
	            }
	        })
	        .setNegativeButton("下次吧", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	        		    MobclickAgent.onEvent(context, "rate_no");
                        int next = 0 ;
                        // The wait grows with earlier refusals: 0 waits 1800 s, 1 waits 24 h, 2
                        // and 3 wait 48 h, 4 or more wait 120 h. For example, counts 2 at nowTime
                        // 1000 stores 1000 + 172800 = 173800.
                        switch (counts) {
                            case 0:
                                next =nowTime + 1800;
                                break;
                            case 1:
                                next =nowTime + 24*3600;
                                break;
                            case 2:
                                next =nowTime + 48*3600;
                                break;
                            case 3:
                                next =nowTime + 48*3600;
                                break;
                            case 4:
                                next =nowTime + 120*3600;
                                break;
                            default:
                                next =nowTime + 120*3600;
                                break;
                        }
                        sharedPreferencesUtil.setRateUsTime(next);
                        sharedPreferencesUtil.setRateUsRefusesInc();
	                }
	        }).show();
		}
		return  isShown;
	}
}
