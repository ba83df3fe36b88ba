/*
 * Base class for the widget tests. It installs a shadow AppWidgetManager that applies updates to
 * the hosted views, and keeps shadows of the widget and alarm managers. It also offers helpers to
 * install the main app, add a widget, go offline, send broadcasts and run started services.
 * startProcess runs before each test and clears state that a new process would not carry, while
 * preferences written during a test persist to its end.
 */
package com.brinedor.weather.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brinedor.temperature.weather.WeatherProvider;
import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The widget as its host shows it: one widget added, services run when they are started, the
 * main app's stand-in registered on demand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTestCase.ShadowWidgetManager.class)
public abstract class WidgetTestCase {

    static final String MAIN_APP = "com.brinedor.temperature.weather";
    static final String REQUEST = "com.weather.widget.cattleservice.REQUEST_WEATHER_DAT";

    /**
     * The widget as Android keeps it: a full update replaces its views (always recreated, below),
     * a partial one is applied over them. Robolectric 4.18.1 leaves both of these empty.
     */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Updating by provider gives every widget id of that provider the same views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                // Applies only the actions in views to the existing hosted view, so untouched
                // parts keep their state.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gives access to the hosted widget views through getViewFor.
     */
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * One service instance for the whole test, so its screen receiver stays registered between
     * runServices calls.
     */
    private WeatherClientService service;
    /**
     * Id of the last added widget; view and text read from it.
     */
    int widgetId;

    @Before
    public void startProcess() {
        // Each test is a new process: the manager's instance does not outlive it.
        ReflectionHelpers.setStaticField(WeatherDataManager.class, "instance", null);
        // Clears any weather file chosen by an earlier test.
        System.clearProperty("brinedor.weather.file");
        // Full updates then rebuild the views, the way Android replaces them.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** The main app installed and the widget added: the weather of stubs/weather.json is drawn. */
    void showWeather() {
        installMainApp();
        addWidget();
        // Drains the starts made by adding the widget, including the weather request.
        runServices();
    }

    int addWidget() {
        return widgetId = widgets.createWidget(WidgetProvider.class, R.layout.weather_widget);
    }

    <T extends View> T view(int id) {
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static int image(View root, int id) {
        // Returns the resource id the drawable was created from, so icons can be compared by
        // resource.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    void installMainApp() {
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        // Registers the main app's launcher activity so the package counts as installed and can be
        // launched.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Registers the main app's provider under the authority the manager calls.
        Robolectric.setupContentProvider(WeatherProvider.class, MAIN_APP + ".provider");
    }

    void disconnect() {
        // A null active network makes NetworkStateUtil report offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idles so that receivers run before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service start that was asked for, as Android would, and returns their actions. */
    List<String> runServices() {
        List<String> actions = new ArrayList<>();
        // Loops until the queue is empty, so starts made while a command runs are run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            if (service == null) {
                // Created on the first start, as Android would, and reused afterwards.
                service = Robolectric.buildService(WeatherClientService.class).create().get();
            }
            service.onStartCommand(intent, 0, 1);
            // Lets broadcasts sent by the command reach their receivers before the next start is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }
}
