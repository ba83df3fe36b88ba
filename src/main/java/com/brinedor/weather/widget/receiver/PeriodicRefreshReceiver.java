/*
 * Keeps weather data fresh with a repeating inexact alarm. schedulePeriodicRefresh asks
 * WeatherClientService for data at once and arms an alarm that fires a service PendingIntent
 * carrying PERIODIC_ALARM_ACTION about every 30 minutes, and cancelPeriodicRefresh removes that
 * alarm. onReceive turns the same action into a data request, but only while the network is up and
 * the widget is showing.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.NetworkStateUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 周期性使用AlarmService刷新天气的Receiver，刷新天气的工作交由 WeatherClientService 处理
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long ONE_LARGE_INTERVAL = 1000000L;
    public static final int MILLIS_PER_SECOND = 1000;
    /**
     * 60 × 1000 = 60,000 ms; MILLIS_PER_HOUR below is 3,600,000 ms.
     */
    public static final int MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
    public static final int MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    /**
     * Shared by the alarm's PendingIntent and the switch in onReceive, so both sides must keep
     * this exact string.
     */
    public static final String PERIODIC_ALARM_ACTION =
            "com.weather.widget.cattle.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        // 有网络连接 且当前是widget显示时，才需要规律性的更新天气
        if (!NetworkStateUtil.isNetworkAvailable() || !AppStateUtil.isWidgetShowing(context)) {
            return;
        }

        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        if (null == action) {
            return;
        }

        switch (action) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.sendAction(context, "com.weather.widget.cattleservice.REQUEST_WEATHER_DAT");

                break;
            default:
                break;
        }
    }


    /**
     * 半小时定时检查更新天气
     * 开关闹钟
     */
    public static void schedulePeriodicRefresh(final Context context) {
        // Offline, neither the immediate request nor a new alarm is made, and any alarm already
        // set is left as it was.
        if (!NetworkStateUtil.isNetworkAvailable()) {
            return;
        }

        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The first fetch happens now instead of waiting for the first alarm.
        WeatherClientService.sendAction(context, "com.weather.widget.cattleservice.REQUEST_WEATHER_DAT");

        // Same component, action and request code 0 as in cancelPeriodicRefresh, so both resolve
        // to one PendingIntent and a cancel there finds this alarm.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Clearing the old alarm first stops repeated calls from stacking schedules.
        mgr.cancel(pendingIntent);
        // The first run is at now plus 1,800,000 ms on the boot clock, then about every 1,800,000
        // ms after that; the device is woken, and the system may shift times to batch alarms.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + 30 * MILLIS_PER_MINUTE, 30 * MILLIS_PER_MINUTE, pendingIntent);
    }

    public static void cancelPeriodicRefresh(final Context context) {
        final AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT voids the existing PendingIntent before a fresh matching one is
        // built for the alarm cancel.
        PendingIntent pendingIntent = PendingIntent.getService(
                context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);

        mgr.cancel(pendingIntent);
    }

}
