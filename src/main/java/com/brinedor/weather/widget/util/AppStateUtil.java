/*
 * Answers two questions about the device: whether the main app's package is installed, and whether
 * any instance of this widget is on a home screen.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class AppStateUtil {

    /**
     * 天气主app是否已安装
     */
    public static boolean isMainAppAvailable(Context context) {
        try {
            // Flag 0 asks for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 桌面上是否有本widget
     */
    public static boolean isWidgetShowing(Context context) {
        // Any positive count of ids for WidgetProvider counts as showing.
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class)).length > 0;
    }
}
