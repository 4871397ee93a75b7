/*
 * Keeps a single background thread that, every five minutes, reads the stored longitude, latitude,
 * uid and token and sends them in a GET request to the "update_coordinate" endpoint under the
 * stored API URL. onStartCommand starts the thread only when none is alive. onDestroy sets the
 * stop flag and interrupts the thread so it leaves its sleep. The loop also ends on its own when
 * the stored longitude is Double.MIN_VALUE.
 */
package com.miveto.momo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.momo.util.LogUtil;
import com.miveto.momo.util.SharedPreferencesUtil;

public class BackgroundService extends Service {
    private static final String TAG = BackgroundService.class.getSimpleName();
    private CoordinateUpdater mCoordinateUpdater;
    private SharedPreferencesUtil sharedPreferencesUtil;
    /**
     * Read once in onCreate, so a URL changed in preferences takes effect only after the service
     * is created again.
     */
    private String apiUrl;
    /**
     * Set only in onDestroy and checked at the top of each loop pass.
     */
    private boolean stopUpdateCoordinate = false;

    public BackgroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);
        apiUrl = sharedPreferencesUtil.getApiUrl();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // 再次启动时不另起线程，上报线程已结束时才重新开始
        if (mCoordinateUpdater == null || !mCoordinateUpdater.isAlive()) {
            mCoordinateUpdater = new CoordinateUpdater();
            mCoordinateUpdater.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止上报，唤醒休眠中的线程
        stopUpdateCoordinate = true;
        // The interrupt ends sleep early with an InterruptedException. The catch only prints it,
        // so the loop goes back to its condition and sees the flag.
        mCoordinateUpdater.interrupt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class CoordinateUpdater extends Thread {
        @Override
        public void run() {
            super.run();
            // Built once per thread, so the endpoint stays fixed for the thread's whole life.
            String api = apiUrl + "update_coordinate";
            HttpUtils http = new HttpUtils();
            while (stopUpdateCoordinate != true) {
                // A stored value that is not a number makes parseDouble throw, which ends the
                // thread.
                Double longitude = Double.parseDouble(sharedPreferencesUtil.getLongitude());
                Double latitude = Double.parseDouble(sharedPreferencesUtil.getLatitude());
                // 4.9E-324 (Double.MIN_VALUE) means no location is known yet
                if (("" + longitude).equals("4.9E-324") || null == longitude) {
                    // Leaving the loop ends the thread, so a later startService call starts a new
                    // one because isAlive is then false.
                    break;
                }
                String url = api + "?uid=" + sharedPreferencesUtil.getUid() + "&token="
                        + sharedPreferencesUtil.getToken() + "&longitude=" + longitude + "&latitude="
                        + latitude;
                // Same URL without the token, so the token never reaches the log.
                String logUrl = api + "?uid=" + sharedPreferencesUtil.getUid() + "&longitude=" + longitude
                        + "&latitude=" + latitude;
                LogUtil.d(TAG, "向服务器端发送坐标请求：" + logUrl);
                // No callback is passed, so the response and any failure are not looked at.
                http.send(HttpRequest.HttpMethod.GET, url, null, null);
                try {
                    // 5 * 60 * 1000 = 300000 ms, five minutes between reports.
                    sleep(5 * 60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
