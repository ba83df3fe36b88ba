/*
 * Tests the widget's buttons and its reaction to packages being installed or removed. It covers
 * the refresh spinner and its timeout, cycling background pictures, opening the main app or its
 * store page, and swapping the settings icon. Clicks are performed on the views the host shows,
 * then runServices drains the started service intents so the service's actions take effect before
 * the assertions.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.weather.widget.receiver.InstallationReceiver;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

public class WidgetClickTest extends WidgetTestCase {

    /** Robolectric drops the manifest filter's data scheme, so the receiver is called as Android calls it. */
    void packageChanged(String action, String packageName) {
        // The data URI carries the package name that the receiver compares with the main app's.
        new InstallationReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + packageName)));
        // Idles the main looper so broadcasts and work posted by the receiver finish before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshShowsTheSpinnerAsksForWeatherAndBringsTheIconBack() throws Exception {
        showWeather();
        // The main app has no new weather: the widget keeps what it shows.
        System.setProperty("brinedor.weather.file", "absent.json");
        view(R.id.iv_refresh).performClick();
        assertTrue(runServices().contains(REQUEST));
        // The refresh icon hides while the spinner shows.
        assertEquals(View.INVISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        assertEquals("Lisbon", text(R.id.city));
        // Real time passes; by 5.5 s the spinner is gone and the icon is back.
        Thread.sleep(5500);
        assertEquals(View.VISIBLE, view(R.id.iv_refresh).getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertEquals("Lisbon", text(R.id.city));
    }

    @Test
    public void skinShowsTheNextPictureScaledDownAndWrapsRound() throws Exception {
        showWeather();
        view(R.id.iv_skin).performClick();
        runServices();
        // No pictures yet, so chooseNextBackground returns early and no background is set.
        assertNull(((ImageView) view(R.id.widget_background)).getDrawable());

        File pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Each entry is a file name followed by its width, and the height is half the width, so
        // a.png is 40x20 and b.png is 80x40.
        for (String name : new String[] {"a.png:40", "b.png:80"}) {
            int width = Integer.parseInt(name.substring(6));
            try (FileOutputStream out = new FileOutputStream(new File(pictures, name.substring(0, 5)))) {
                Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        StringBuilder shown = new StringBuilder();
        // Three taps walk a.png, b.png, then wrap to a.png, each shown at half size.
        for (int tap = 0; tap < 3; tap++) {
            view(R.id.iv_skin).performClick();
            runServices();
            Bitmap background = ((BitmapDrawable) ((ImageView) view(R.id.widget_background)).getDrawable()).getBitmap();
            shown.append(background.getWidth()).append('x').append(background.getHeight()).append(' ');
        }
        assertEquals("20x10 40x20 20x10 ", shown.toString());
    }

    @Test
    public void tapOpensTheMainAppOrItsStorePage() {
        showWeather();
        // With the main app installed, both the body and the settings button start its launcher
        // activity.
        for (int id : new int[] {R.id.relativeLayout, R.id.iv_setting}) {
            view(id).performClick();
            runServices();
            assertEquals(MAIN_APP + ".MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        shadowOf(app.getPackageManager()).removePackage(MAIN_APP);
        // Removing the package alone is not seen by the widget, so the receiver is told as Android
        // would tell it.
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, MAIN_APP);
        // Both taps now open the store page instead.
        for (int id : new int[] {R.id.relativeLayout, R.id.iv_setting}) {
            view(id).performClick();
            runServices();
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=" + MAIN_APP, store.getDataString());
        }
    }

    @Test
    public void installingAndRemovingTheMainAppSwapsTheButton() {
        addWidget();
        runServices();
        // Adds the launcher activity and the provider; the widget learns of them only through
        // packageChanged.
        installMainApp();
        packageChanged(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        // Adding the main app turns the settings button into the settings icon, opens the app and
        // requests weather.
        assertEquals(R.mipmap.icon_settings, image(widgets.getViewFor(widgetId), R.id.iv_setting));
        assertEquals(MAIN_APP + ".MainActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(runServices().contains(REQUEST));

        // Removing another package changes nothing.
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");
        assertEquals(R.mipmap.icon_settings, image(widgets.getViewFor(widgetId), R.id.iv_setting));
        packageChanged(Intent.ACTION_PACKAGE_REMOVED, MAIN_APP);
        // Removing the main app brings the logo back but keeps the weather already drawn.
        assertEquals(R.mipmap.weather_logo, image(widgets.getViewFor(widgetId), R.id.iv_setting));
        assertEquals("Lisbon", text(R.id.city));
        packageChanged(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        assertEquals(R.mipmap.weather_logo, image(widgets.getViewFor(widgetId), R.id.iv_setting));
        // Installing another package starts no activity and no service.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Collections.emptyList(), runServices());

        installMainApp();
        packageChanged(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        // After reinstalling, the kept city is still shown.
        assertEquals("Lisbon", text(R.id.city));
    }
}
