/*
 * Tests the path from a weather request through the main app's provider to the drawn widget. It
 * covers unit handling, behaviour without the main app, reuse of kept weather in a new process,
 * and the alarm and screen-on triggers. Each test drives the service by draining started intents
 * with runServices, then reads the result off the widget's views.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.brinedor.temperature.weather.WeatherProvider;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

public class WeatherFetchTest extends WidgetTestCase {

    @Test
    public void requestedWeatherIsDrawnInTheMainAppsUnit() throws Exception {
        showWeather();
        // Max and min are shown in Celsius because the stub data's temperatureUnit is 0.
        assertEquals("Lisbon", text(R.id.city));
        assertEquals("25°/14°", text(R.id.max_min));

        File oslo = File.createTempFile("weather", ".json");
        // Copies the stub with another city and unit 1, so the next request should draw Fahrenheit
        // values.
        Files.writeString(oslo.toPath(), Files.readString(new File("stubs/weather.json").toPath())
                .replace("Lisbon", "Oslo").replace("\"temperatureUnit\": 0", "\"temperatureUnit\": 1"));
        System.setProperty("brinedor.weather.file", oslo.getPath());
        WeatherClientService.sendAction(app, REQUEST);
        // Exactly one service start, the request itself, with no follow-up.
        assertEquals(Arrays.asList(REQUEST), runServices());
        assertEquals("Oslo", text(R.id.city));
        assertEquals("78°/57°", text(R.id.max_min));
    }

    @Test
    public void withoutTheMainAppNothingIsAskedOrBroadcast() {
        // The provider is registered but the package isn't, so isMainAppAvailable is false and
        // requestWeather returns before any call.
        Robolectric.setupContentProvider(WeatherProvider.class, MAIN_APP + ".provider");
        addWidget();
        runServices();
        assertEquals("", text(R.id.city));
        // No update broadcast means requestWeather produced no data.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.weather.widget.cattle.ACTION_UPDATE_WEATHER".equals(i.getAction())));
    }

    @Test
    public void updateInANewProcessDrawsTheKeptWeatherAndAsksAgain() {
        showWeather();
        // Drops the manager singleton but keeps preferences, as a new process would.
        startProcess();
        addWidget();
        // Drawn from preferences before any request has run.
        assertEquals("Lisbon", text(R.id.city));
        // The new widget also starts a request that runServices has not consumed yet.
        assertEquals(REQUEST, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void theAlarmAsksForWeatherOnlyOnlineWithAWidgetShown() {
        PeriodicRefreshReceiver.schedulePeriodicRefresh(app);
        runServices();
        // With no widget shown, the alarm's service start only forwards to
        // PeriodicRefreshReceiver, which starts nothing more.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(Arrays.asList(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION), runServices());

        addWidget();
        runServices();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // runServices also runs starts made during its own loop, so the request from the receiver
        // appears after the alarm action.
        assertEquals(Arrays.asList(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION, REQUEST), runServices());

        disconnect();
        // Offline, the receiver starts no request even with a widget shown.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(Arrays.asList(PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION), runServices());
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        showWeather();
        PeriodicRefreshReceiver.cancelPeriodicRefresh(app);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The screen receiver lives in the service that showWeather created; one request follows,
        // and the cancelled alarm is armed again.
        assertEquals(Arrays.asList(REQUEST), runServices());
        assertEquals(1, alarms.getScheduledAlarms().size());

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A second screen-on right away falls within ten minutes and starts nothing.
        assertEquals(Collections.emptyList(), runServices());

        // Ten minutes later: the last refresh's time is moved back, as the clock can't be moved here.
        PrefsUtil.putLong(app, "screen_on", PrefsUtil.getLong(app, "screen_on", 0) - 600000);
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(Arrays.asList(REQUEST), runServices());
    }

    @Test
    public void screenOnWithoutTheMainAppShowsTheRefreshSpinner() {
        addWidget();
        runServices();
        // The service created by runServices registered the screen receiver; without the main app,
        // the test expects the refresh action and a visible spinner instead of a request.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.weather.widget.cattle.CLICK_REFRESH".equals(i.getAction())));
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
    }
}
