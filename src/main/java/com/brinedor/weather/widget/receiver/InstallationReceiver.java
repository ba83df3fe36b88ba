/*
 * Watches package install and removal broadcasts for the main weather app
 * "com.brinedor.temperature.weather" and passes them on to the widget as custom broadcasts through
 * WidgetProvider.sendAction. On install it also tries to open that app and restarts the refresh
 * cycle through PeriodicRefreshReceiver. Broadcasts for every other package are ignored.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.AppStateUtil;

/**
 * 监听其他APP的状态变化
 */

public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry a package: URI, so without data there is no package name to
        // compare.
        if (intent == null || intent.getData() == null) {
            return;
        }

        String action = intent.getAction();
        // The scheme-specific part of that URI is the bare package name.
        String pkgName = intent.getData().getSchemeSpecificPart();
        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:
                if ("com.brinedor.temperature.weather".equals(pkgName)) {
                    EventLogger.log("激活天气主app");
                    // The widget swaps to its settings button and main-app click on this
                    // broadcast.
                    WidgetProvider.sendAction(context, "com.weather.widget.cattle.INSTALLED_MAINAPP");

                    // 启动天气主app，并重新开始定时刷新
                    if (AppStateUtil.isMainAppAvailable(context)) {
                        PackageManager packageManager = context.getPackageManager();
                        // If no launch intent is found or the start fails, the exception is
                        // dropped and the scheduling below still runs.
                        try {
                            Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(launchIntent);
                        } catch (Exception e) {
                        }

                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                    }

                }
                break;

            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(pkgName)) {
                    EventLogger.log("移除主天气app");
                    // The widget swaps back to its logo button and default click on this
                    // broadcast.
                    WidgetProvider.sendAction(context, "com.weather.widget.cattle.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
