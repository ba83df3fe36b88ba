/*
 * Draws and updates the home-screen weather widget from a WeatherSetModel and wires its buttons.
 * Data arrives either as an ACTION_UPDATE_WEATHER broadcast or, during onUpdate, from
 * WeatherDataManager's cache. updateWidget then fills in the city, the description, the icon, the
 * current temperature and up to four forecast rows. Every change is sent as a partial update to
 * all instances of this provider, and updateBackground, showLogoButton and the bind helpers each
 * push their own piece. Taps reach WeatherClientService through PendingIntents, and the widget
 * lifecycle callbacks start or stop the refresh cycle in PeriodicRefreshReceiver.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.ColorUtil;
import com.brinedor.weather.widget.util.PrefsUtil;
import com.brinedor.weather.widget.util.DateUtil;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 天气Widget UI更新功能AppWidgetProvider
 */
public class WidgetProvider extends AppWidgetProvider {
    /**
     * Set once updateWidget receives a model that holds a WeatherModel; onUpdate reloads cached
     * data only while this is still false.
     */
    private boolean weatherLoaded = false;
    /**
     * The background value last read from preferences by updateBackground; null or empty means
     * there is no custom background.
     */
    private String latestBackground;

    /**
     * 发送action广播
     *
     * @param context 上下文
     * @param action  intent action
     */
    public static void sendAction(Context context, String action) {
        // Sends an implicit broadcast that carries only the action and no extras; any failure is
        // printed rather than thrown to the caller.
        try {
            Intent intent = new Intent(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class routes the standard widget broadcasts to onUpdate, onEnabled, onDeleted
        // and onDisabled. Custom actions fall through to the switch, and unknown ones are ignored.
        super.onReceive(context, intent);

        String action = intent.getAction();
        switch (action) {
            // 点击刷新按钮。
            case "com.weather.widget.cattle.CLICK_REFRESH":
                EventLogger.log("点击刷新按钮");
                showRefreshing(context);
                break;
            // 更新天气
            case "com.weather.widget.cattle.ACTION_UPDATE_WEATHER":
                // A missing extra gives null, and updateWidget returns on null without drawing.
                WeatherSetModel data = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, data);
                break;
            // 激活天气主app
            case "com.weather.widget.cattle.INSTALLED_MAINAPP":
                EventLogger.log("激活天气主app");
                // Main app installed: settings button and main-app click binding, each sent as its
                // own partial update.
                showSettingButton(context);
                bindMainAppClick(context);
                break;
            // 移除天气主app
            case "com.weather.widget.cattle.REMOVE_MAINAPP":
                EventLogger.log("移除主天气app");
                // Main app removed: logo button and default click binding.
                showLogoButton(context);
                bindDefaultClick(context);
                break;

            case "com.weather.widget.cattle.CLICK_SKIN":
                updateBackground(context);
                break;
        }
    }

    /**
     * 更新天气背景
     */
    private void updateBackground(Context context) {
        // The key is read exactly as spelled here, so whatever writes it must use the same string.
        latestBackground = PrefsUtil.getString(context,
                "KEY_LASTEST_WIDGET_BACKGROUND", null);

        // Both null and empty skip the update and leave whatever background the widget already
        // shows.
        if (latestBackground != null && !latestBackground.equals("")){
            // A partial update sets only the background and keeps the rest of the widget.
            RemoteViews updateView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            // 设置背景图
            updateView.setImageViewBitmap(R.id.widget_background,
                    BitmapUtil.adjustBitmap(BitmapUtil.loadBitmap(latestBackground), 2));

            ComponentName currentWidget = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The update reaches every instance of this provider; with none placed, the id array
            // is empty.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(currentWidget), updateView);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each update broadcast re-arms the alarm and requests data at once, provided the network
        // is up.
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // 重启天气获取系列
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);

        // 如果UI没有正常加载过，从本地数据再初始化一次。
        if (!weatherLoaded) {
            // Cached data from the data manager. Null means nothing has been stored yet, so the
            // widget keeps its layout defaults.
            WeatherSetModel weatherSetModel = WeatherDataManager.getInstance(context).getWeatherSetModel();

            if (weatherSetModel != null) {
                updateWidget(context, 0, weatherSetModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.log("添加桌面小部件");
        // The first instance has been placed, so the refresh cycle starts.
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.log("移除桌面小部件");
        // Runs after the last instance is removed. The service is stopped and the alarm cancelled
        // before the base class call.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);

        super.onDisabled(context);
    }

    private void showRefreshing(final Context context) {
        // A fresh RemoteViews carries only the changes set on it, so this partial update leaves
        // the text and icons in place.
        final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        // The refresh icon is hidden while the spinner shows, so it cannot be tapped again until
        // the timer restores it.
        updateViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        updateViews.setViewVisibility(R.id.progress, View.VISIBLE);

        // 重启天气获取系列
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);


        // 5秒后恢复刷新按钮
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                final RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName widget = new ComponentName(context, WidgetProvider.class);
                updateViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                updateViews.setViewVisibility(R.id.progress, View.GONE);
                // Runs on the Timer thread 5 seconds later, whether or not new data has arrived.
                // It shows the icon again and removes the spinner from the layout.
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widget), updateViews);

            }
        };

        Timer timer = new Timer();
        // 5 × 1000 = 5000 ms. The task is queued first, and the spinner is applied on the next
        // line.
        timer.schedule(timerTask, 5 * PeriodicRefreshReceiver.MILLIS_PER_SECOND);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widget), updateViews);
    }

    /**
     * Rebuilds the main widget content and pushes it as one partial update. It returns early,
     * leaving the widget untouched, when the data, its WeatherModel or the config is null.
     */
    public void updateWidget(Context context, int appWidgetId, WeatherSetModel data) {
        if (data == null) {
            return;
        }
        WeatherModel weatherModel = data.getWeatherModel();
        if (weatherModel == null) {
            return;
        }
        // Set before the config check, so even when the config is null and nothing is drawn, later
        // onUpdate calls skip the cached reload.
        weatherLoaded = true;

        WeatherConfig config = App.getInstance().getWeatherConfig();
        if (config == null) {
            return;
        }

        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // Shows the content views and hides the error view, which replaces any earlier
        // loading-error state.
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);

        //加载文字
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        // 更新天气背景
        updateBackground(context);

        // Pixel size for the temperature image: the temperature is drawn with ColorUtil's typeface
        // into a bitmap instead of being set as text.
        int tempFontSize = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

        // 加载气象图案
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));


        //加载当前的温度，摄氏或者华氏
        if (config.getTemperatureUnit()==0){
            // Unit 0 takes the Celsius reading and any other value the Fahrenheit one. The int
            // cast truncates toward zero, so 23.7 shows as 23° and -2.6 as -2°.
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtil.textToBitmap(context,
                    String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()),
                    ColorUtil.getTypeface(), tempFontSize, Color.WHITE));
        }else {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtil.textToBitmap(context,
                    String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()),
                    ColorUtil.getTypeface(), tempFontSize, Color.WHITE));
        }

        // 绑定切换皮肤，刷新，进入天气主app的点击事件
        bindClickIntents(context, remoteViews);


        // Entry 0 of the forecast fills the max/min line at the top; later entries become rows.
        WeatherDailyModel daily = data.getDailyModel();

        // Without daily data, the max/min text and the forecast rows keep whatever was shown
        // before.
        if (daily != null && daily.getWeathers() != null) {
            List<WeatherDailyModel.WeatherDailyInfo> dateLists = daily.getWeathers();
            // Caps the list at five entries: seven days give indices 0 to 4, which is one header
            // line plus four rows.
            if (dateLists.size() > 5) {
                dateLists = daily.getWeathers().subList(0, 5);
            }

            // Old rows are cleared first, otherwise each update would append a new set under the
            // previous one.
            remoteViews.removeAllViews(R.id.linearLayout);

            int min = 0;
            int max = 0;
            for (int i = 0; i < dateLists.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo dailyModel = dateLists.get(i);
                //如果是第天数据是当天，显示在顶上
                if (i == 0) {
                    // Same unit rule as the current temperature. The format puts max first, so a
                    // max of 25.9 and a min of 14.2 read 25°/14°.
                    if (config.getTemperatureUnit()==0){
                        min = (int) dailyModel.getTempMin();
                        max = (int) dailyModel.getTempMax();

                        remoteViews.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH,
                                        "%d°/%d°", max, min));
                    }else {
                        min = (int) dailyModel.getTempMinFah();
                        max = (int) dailyModel.getTempMaxFah();
                        remoteViews.setTextViewText(R.id.max_min,
                                String.format(Locale.ENGLISH,
                                        "%d°/%d°", max, min));
                    }


                } else {
                    // 加载日文本
                    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.item);
                    // 加载当前最高和最低温度, 摄氏或者华氏
                    if (config.getTemperatureUnit()==0){
                        min = (int) dailyModel.getTempMin();
                        max = (int) dailyModel.getTempMax();
                        rv.setTextViewText(R.id.item_temp,
                                String.format(Locale.ENGLISH,
                                        "%d°/%d°", max, min));
                    }else {
                        min = (int) dailyModel.getTempMinFah();
                        max = (int) dailyModel.getTempMaxFah();
                        rv.setTextViewText(R.id.item_temp,
                                String.format(Locale.ENGLISH,
                                        "%d°/%d°", max, min));
                    }


                    // The weekday label comes from the day's dt value, formatted by DateUtil.
                    rv.setTextViewText(R.id.item_week, DateUtil.formatWeekday(dailyModel.getDt()));

                    // 加载气象图案
                    rv.setImageViewResource(R.id.item_weather, getWeatherIconRes(dailyModel.getWeatherIconID()));

                    // Each row is built from R.layout.item and appended in list order.
                    remoteViews.addView(R.id.linearLayout, rv);
                }

            }

        }

        // A partial update for every instance, keeping the background, button and click set above.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widget), remoteViews);
    }

    /**
     * 根据天气图案编码给定对应的Res Id
     */
    public int getWeatherIconRes(int iconCodeId) {
        // Maps the data's icon code to a drawable. Any code not listed here, such as 0 or 20,
        // falls back to the clear-sky icon.
        int icoRes = R.mipmap.clear;
        switch (iconCodeId) {
            case 1:
                icoRes = R.mipmap.nt_clear;
                break;
            //昼间多云
            case 2:
                icoRes = R.mipmap.fewclouds;
                break;
            //夜间多云
            case 3:
                icoRes = R.mipmap.nt_fewclouds;
                break;
            //昼间局部多云
            case 4:
                icoRes = R.mipmap.scatteredclouds;
                break;
            //夜间局部多云
            case 5:
                icoRes = R.mipmap.nt_scatteredclouds;
                break;
            //阴
            case 6:
                icoRes = R.mipmap.brokenclouds;
                break;
            // Codes 6 and 7 share the broken-clouds icon, and 8 and 9 share fog.
            case 7:
                icoRes = R.mipmap.brokenclouds;
                break;
            //昼间雾
            case 8:
                icoRes = R.mipmap.fog;
                break;
            //夜间雾
            case 9:
                icoRes = R.mipmap.fog;
                break;
            //霾
            case 10:
                icoRes = R.mipmap.hazy;
                break;

            // Codes 11 to 14 and 19 use rain, 15, 17 and 18 use snow, and 16 is the thunderstorm
            // icon.
            case 11:
                icoRes = R.mipmap.rain;
                break;
            case 12:
                icoRes = R.mipmap.rain;
                break;
            case 13:
                icoRes = R.mipmap.rain;
                break;
            case 14:
                icoRes = R.mipmap.rain;
                break;
            //雪
            case 15:
                icoRes = R.mipmap.snow;
                break;
            //雷雨
            case 16:
                icoRes = R.mipmap.tstorms;
                break;
            case 17:
                icoRes = R.mipmap.snow;
                break;
            case 18:
                icoRes = R.mipmap.snow;
                break;
            case 19:
                icoRes = R.mipmap.rain;
                break;
        }

        return icoRes;
    }

    //启动天气主Activity
    public void launchMainApp(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
            // with SINGLE_TOP brings an existing instance forward instead of stacking a new one. A
            // missing launch intent or a failed start is printed and swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the logo on the corner button and makes a tap on it send CLICK_WIDGET to
     * WeatherClientService; this is the state used when the main app is absent.
     */
    public void showLogoButton(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // Every PendingIntent in this class uses request code 0. Different actions keep them
            // apart, while calls with the same action reuse one and FLAG_UPDATE_CURRENT refreshes
            // its extras.
            updateViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                    .setAction("com.weather.widget.cattle.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widget), updateViews);
    }

    /**
     * Puts the settings icon and the CLICK_SETTING action on the corner button; this is the state
     * used when the main app is present.
     */
    public void showSettingButton(Context context) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        updateViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        updateViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.cattle.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widget), updateViews);
        EventLogger.log("点击设置按钮");

    }

    /**
     * Binds a tap anywhere on relativeLayout to CLICK_WIDGET for the state without the main app.
     */
    public void bindDefaultClick(Context context) {
        EventLogger.log("点击widget跳到googleplay");
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        try {
            updateViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                    .setAction("com.weather.widget.cattle.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }


        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widget), updateViews);
    }

    /**
     * Binds the same CLICK_WIDGET service PendingIntent as bindDefaultClick, so the two states
     * differ here only in the line that gets logged.
     */
    public void bindMainAppClick(Context context) {
        EventLogger.log("点击widget进入主天气app");
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        updateViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0, new Intent(context, WeatherClientService.class)
                .setAction("com.weather.widget.cattle.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName widget = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(widget), updateViews);
    }
    /**
     * Sets up the button states and tap targets for updateWidget. The corner button and the body
     * tap are sent at once as separate partial updates by the helpers. The skin and refresh
     * bindings are set on the views passed in and go out with updateWidget's final update.
     */
    private void bindClickIntents(Context context, RemoteViews remoteViews) {
        // 天气主APP不可用时
        if (!AppStateUtil.isMainAppAvailable(context)) {
            // Main app absent: logo button; present: settings button.
            showLogoButton(context);
        } else {
            showSettingButton(context);
        }

        if (!AppStateUtil.isMainAppAvailable(context)) {
            // Main app absent: default body tap; present: main-app tap.
            bindDefaultClick(context);
        } else {
            bindMainAppClick(context);
        }

        // 切换皮肤的按钮
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.cattle.CLICK_SKIN");
        // A tap on the skin button sends CLICK_SKIN to the service; in onReceive, a broadcast with
        // that action reloads the background.
        remoteViews.setOnClickPendingIntent(R.id.iv_skin,
                PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        // 刷新按钮
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.cattle.CLICK_REFRESH");
        // Refresh taps go to the service as CLICK_REFRESH; in onReceive, a broadcast with that
        // action shows the spinner and restarts the refresh cycle.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh,
                PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

    }

}
