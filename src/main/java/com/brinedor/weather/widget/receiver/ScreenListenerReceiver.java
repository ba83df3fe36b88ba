/*
 * Refreshes weather when the screen turns on, at most once per ten minutes, and stores the last
 * trigger time in preferences. Screen-off broadcasts do nothing.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.PrefsUtil;

public class ScreenListenerReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenListenerReceiver";
    /**
     * 600,000 ms, i.e. 10 minutes.
     */
    private final static long SCREEN_ON_THROTTLE_MILLIS = 600000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_OFF:
                break;
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
        }
    }

    /**
     * 仅在上次屏幕触发时间距离现在已超过一定时间后，触发数据刷新
     */
    private void refreshOnScreenOn(Context context) {
        // The default of 0 lets the first screen-on with no stored time always pass the check.
        long lastTriggerMillis = PrefsUtil.getLong(context,
                "screen_on", 0L);
        long currentMillis = System.currentTimeMillis();
        // E.g. last 1,000,000 and now 1,500,000: the gap of 500,000 is below 600,000, so nothing
        // happens.
        if (currentMillis - lastTriggerMillis >= SCREEN_ON_THROTTLE_MILLIS) {
            // The time is saved before the refresh starts, so the next ten minutes are throttled
            // whatever the refresh does.
            PrefsUtil.putLong(context, "screen_on", currentMillis);

            // With the main app present the full refresh cycle restarts; without it the widget
            // only gets the refresh-click broadcast.
            if (AppStateUtil.isMainAppAvailable(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendAction(context, "com.weather.widget.cattle.CLICK_REFRESH");
            }
        }
    }
}
