/*
 * Application subclass that exposes itself through a static accessor and forwards settings lookups
 * to WeatherDataManager.
 */
package com.brinedor.weather.widget;

import android.app.Application;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;

public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null until the framework calls onCreate, so static callers such as
        // NetworkStateUtil must not run earlier.
        instance = this;
    }

    /**
     * 主app最近一次交给widget的设置
     */
    public WeatherConfig getWeatherConfig() {
        // Reads preferences only and never asks the main app, so it returns null until a request
        // has saved a config.
        return WeatherDataManager.getInstance(this).getWeatherConfig();
    }
}
