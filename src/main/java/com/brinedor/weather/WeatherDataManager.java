/*
 * Fetches the current weather and the user's settings from the main app through a content-provider
 * call, and keeps the last answer in the widget's shared preferences so another process can draw
 * it without asking again. requestWeather checks that the main app is installed and calls the
 * provider. It then hands each non-null part to keep, which Java-serializes it and stores it as
 * Base64 text under a fixed key; the getters read the same keys back through restore. Every
 * failure is logged and turned into null, and what was kept before stays in place.
 */
package com.brinedor.weather;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.util.AppStateUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.PrefsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 向天气主app获取天气，并把最近一次的天气和设置保存在本地，新进程也能显示
 */
public class WeatherDataManager {

    /**
     * Content URI the call is sent to; the provider method name and the bundle keys read below
     * must match what the main app answers with.
     */
    private static final Uri MAIN_APP_PROVIDER = Uri.parse("content://com.brinedor.temperature.weather.provider");
    /**
     * Set once by getInstance and held for the whole process; a new process starts with null and
     * reads the kept weather back from preferences.
     */
    private static WeatherDataManager instance;

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    public static synchronized WeatherDataManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton does not
            // hold on to a service or activity.
            instance = new WeatherDataManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 向主app请求天气并保存；主app不可用或没有应答时返回null，保存的天气不变
     */
    public WeatherSetModel requestWeather() {
        // Returns before any call, so nothing is saved and the caller broadcasts nothing.
        if (!AppStateUtil.isMainAppAvailable(context)) {
            return null;
        }
        Bundle answer;
        try {
            answer = context.getContentResolver().call(MAIN_APP_PROVIDER, "getWeatherData", null, null);
        } catch (Exception e) {
            EventLogger.log("获取天气失败 " + e);
            return null;
        }
        if (answer == null) {
            return null;
        }
        // Without the app's class loader, getParcelable could not find the CREATOR of these
        // classes when the bundle is unmarshalled.
        answer.setClassLoader(WeatherSetModel.class.getClassLoader());
        WeatherSetModel data = answer.getParcelable("INTENT_KEY_DATA");
        WeatherConfig config = answer.getParcelable("INTENT_KEY_CONFIG");
        // Each part is saved only when present, so an answer that lacks the weather keeps the
        // weather saved earlier.
        if (data != null) {
            keep("KEY_WEATHER_DATA", data);
        }
        if (config != null) {
            keep("KEY_WEATHER_CONFIG", config);
        }
        return data;
    }

    public WeatherSetModel getWeatherSetModel() {
        return (WeatherSetModel) restore("KEY_WEATHER_DATA");
    }

    public WeatherConfig getWeatherConfig() {
        return (WeatherConfig) restore("KEY_WEATHER_CONFIG");
    }

    private void keep(String key, Serializable value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Everything reachable from value must be Serializable; otherwise writeObject throws, the
        // error is logged, and the old stored string stays.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (Exception e) {
            EventLogger.log("保存天气失败 " + e);
            return;
        }
        // NO_WRAP keeps the text on one line; restore decodes with the same flag.
        PrefsUtil.putString(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    private Object restore(String key) {
        String kept = PrefsUtil.getString(context, key, null);
        if (kept == null) {
            return null;
        }
        // A malformed string makes Base64.decode throw IllegalArgumentException, and an
        // incompatible class makes readObject throw; both end in the catch below.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(kept, Base64.NO_WRAP)))) {
            return in.readObject();
        } catch (Exception e) {
            EventLogger.log("读取天气失败 " + e);
            return null;
        }
    }
}
