/*
 * Tests how the widget draws an update broadcast and maps icon codes. It also checks how the
 * periodic alarm is armed and disarmed as widgets are added and removed.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WidgetDrawTest extends WidgetTestCase {

    @Test
    public void weatherArrivesDrawsTodayAndAtMostFourForecastRows() {
        showWeather();
        List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
        // Six days, one day apart in seconds: lows 10 to 15, highs 20.9 to 25.9; day 1 has code 16
        // and the rest have 15.
        for (int i = 0; i < 6; i++) {
            // Thursday 2025-12-18 at noon UTC, then the days after it.
            days.add(new WeatherDailyModel.WeatherDailyInfo(1766059200L + i * 86400, 10 + i, 20.9 + i, i == 1 ? 16 : 15));
        }
        WeatherSetModel data = new WeatherSetModel(new WeatherModel("Porto", "Thunderstorm", 16, -3.6),
                new WeatherDailyModel(days));
        // Sent straight to the widget, as the service does after a successful request.
        broadcast(new Intent("com.weather.widget.cattle.ACTION_UPDATE_WEATHER").putExtra("INTENT_KEY_DATA", (Parcelable) data));

        assertEquals("Porto", text(R.id.city));
        assertEquals("Thunderstorm", text(R.id.weather_des));
        assertEquals(R.mipmap.tstorms, image(view(R.id.relativeLayout), R.id.icon_weather));
        // The current temperature is drawn as a bitmap, so only its presence is checked.
        assertNotNull(((ImageView) view(R.id.temp)).getDrawable());
        // Today's entry: 20.9 and 10 show as 20° and 10°, cut off rather than rounded.
        assertEquals("20°/10°", text(R.id.max_min));
        ViewGroup rows = view(R.id.linearLayout);
        // Today's entry heads the widget and the following days fill rows; only four rows are
        // drawn, so the sixth day is dropped.
        assertEquals(4, rows.getChildCount());
        View friday = rows.getChildAt(0);
        assertEquals("Fri", ((TextView) friday.findViewById(R.id.item_week)).getText().toString());
        assertEquals(R.mipmap.tstorms, image(friday, R.id.item_weather));
        // Day 1: 21.9 and 11 are shown as 21°/11°.
        assertEquals("21°/11°", ((TextView) friday.findViewById(R.id.item_temp)).getText().toString());
        // Row 3 is day 4, whose code 15 maps to snow.
        assertEquals(R.mipmap.snow, image(rows.getChildAt(3), R.id.item_weather));
    }

    @Test
    public void iconCodesShareIconsAndUnknownCodesShowClear() {
        WidgetProvider provider = new WidgetProvider();
        // The first value of each row is the icon resource and the rest are the codes mapped to
        // it; -1 and 20 fall back to clear, like code 0.
        int[][] groups = {
                {R.mipmap.clear, 0, 20, -1}, {R.mipmap.nt_clear, 1}, {R.mipmap.fewclouds, 2},
                {R.mipmap.nt_fewclouds, 3}, {R.mipmap.scatteredclouds, 4}, {R.mipmap.nt_scatteredclouds, 5},
                {R.mipmap.brokenclouds, 6, 7}, {R.mipmap.fog, 8, 9}, {R.mipmap.hazy, 10},
                {R.mipmap.rain, 11, 12, 13, 14, 19}, {R.mipmap.snow, 15, 17, 18}, {R.mipmap.tstorms, 16}};
        for (int[] group : groups) {
            for (int i = 1; i < group.length; i++) {
                assertEquals("code " + group[i], group[0], provider.getWeatherIconRes(group[i]));
            }
        }
    }

    @Test
    public void addingTheWidgetArmsTheAlarmAndAsksForWeatherOnlyOnline() {
        addWidget();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Thirty minutes in milliseconds.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        // The alarm's PendingIntent starts WeatherClientService directly with the periodic action.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, fired.getAction());
        assertEquals(WeatherClientService.class.getName(), fired.getComponent().getClassName());
        assertEquals(REQUEST, runServices().get(0));

    }

    @Test
    public void addingTheWidgetOfflineNeitherArmsTheAlarmNorAsks() {
        disconnect();
        addWidget();
        // Offline, adding a widget neither arms the alarm nor starts the service.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(Collections.emptyList(), runServices());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndCancelsTheAlarm() {
        addWidget();
        // Called directly, because removing the last widget is signalled by this broadcast.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(WeatherClientService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
