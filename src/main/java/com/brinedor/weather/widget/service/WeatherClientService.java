/*
 * Started service that receives widget clicks, the periodic alarm and weather requests as intent
 * actions, and dispatches each one in onStartCommand. Weather requests go through
 * WeatherDataManager and are rebroadcast as an update when data comes back. Click actions are
 * forwarded to WidgetProvider, or they open the main app or its store page. While the service
 * exists it also holds a screen on/off receiver, registered in onCreate and removed in onDestroy.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

import java.io.File;
import java.util.Arrays;

/**
 * 处理widget的点击、定时刷新，并向天气主app获取天气
 */
public class WeatherClientService extends Service {

    /**
     * Screen events reach this receiver only while the service lives.
     */
    private ScreenListenerReceiver screenListenerReceiver;

    public static void sendAction(Context context, String action) {
        // Each call delivers one action to onStartCommand; the service is created first if it
        // isn't running.
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 亮屏广播只能动态注册
        screenListenerReceiver = new ScreenListenerReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Screen-off is listened for alongside screen-on.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenListenerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Must mirror the registration in onCreate; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(screenListenerReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the service is never restarted with a null intent.
        String action = intent.getAction();
        // An intent without an action does nothing.
        if (action == null) {
            return START_NOT_STICKY;
        }
        switch (action) {
            case "com.weather.widget.cattleservice.REQUEST_WEATHER_DAT":
                // A null result covers a missing app, no answer, or an answer without weather;
                // nothing is broadcast then, and the widget keeps what it shows.
                WeatherSetModel data = WeatherDataManager.getInstance(this).requestWeather();
                if (data != null) {
                    // The cast picks the Parcelable overload of putExtra, since WeatherSetModel is
                    // also Serializable and the call would otherwise be ambiguous.
                    sendBroadcast(new Intent("com.weather.widget.cattle.ACTION_UPDATE_WEATHER")
                            .putExtra("INTENT_KEY_DATA", (Parcelable) data));
                }
                break;
            // 闹钟直接启动本服务，交给PeriodicRefreshReceiver检查网络和widget
            case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                // An explicit component intent, so only PeriodicRefreshReceiver gets it.
                sendBroadcast(new Intent(this, PeriodicRefreshReceiver.class).setAction(action));
                break;
            case "com.weather.widget.cattle.CLICK_SKIN":
                // The background is chosen before the widget is told, so the redraw reads the new
                // choice.
                chooseNextBackground();
                WidgetProvider.sendAction(this, action);
                break;
            case "com.weather.widget.cattle.CLICK_REFRESH":
                WidgetProvider.sendAction(this, action);
                break;
            case "com.weather.widget.cattle.CLICK_WIDGET":
                // The store page is opened with FLAG_ACTIVITY_NEW_TASK because a service has no
                // activity task to start it in.
                if (AppStateUtil.isMainAppAvailable(this)) {
                    new WidgetProvider().launchMainApp(this);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.brinedor.temperature.weather"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case "com.weather.widget.cattle.CLICK_SETTING":
                new WidgetProvider().launchMainApp(this);
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * 按文件名顺序循环选出下一张背景图，图片目录为空时不变
     */
    private void chooseNextBackground() {
        // getExternalFilesDir can return null when external storage is unavailable, and listFiles
        // returns null when the directory cannot be read.
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File[] pictures = dir == null ? null : dir.listFiles();
        if (pictures == null || pictures.length == 0) {
            return;
        }
        // Files sort by path name, which gives the same order on every tap.
        Arrays.sort(pictures);
        String latest = PrefsUtil.getString(this, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // Stays 0 when nothing was chosen yet or the saved path no longer exists, so the cycle
        // restarts at the first picture.
        int next = 0;
        for (int i = 0; i < pictures.length; i++) {
            if (pictures[i].getPath().equals(latest)) {
                // Wraps round: with a.png and b.png, a saved b.png gives (1 + 1) % 2 = 0, which is
                // a.png again.
                next = (i + 1) % pictures.length;
            }
        }
        // Saves the full path, which the next tap compares with getPath.
        PrefsUtil.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", pictures[next].getPath());
    }
}
