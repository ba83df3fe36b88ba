/*
 * Stand-in for the main weather app (com.brinedor.temperature.weather), another program that the
 * widget asks for its weather. It answers getWeatherData with the weather and settings read from the
 * JSON weather file named by the system property "brinedor.weather.file" (stubs/weather.json when
 * unset). Compiled for the tests only.
 */
package com.brinedor.temperature.weather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class WeatherProvider extends ContentProvider {

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getWeatherData".equals(method)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(
                    System.getProperty("brinedor.weather.file", "stubs/weather.json"))), StandardCharsets.UTF_8));
            JSONObject now = json.getJSONObject("weather");
            JSONArray daily = json.getJSONArray("daily");
            List<WeatherDailyModel.WeatherDailyInfo> days = new ArrayList<>();
            for (int i = 0; i < daily.length(); i++) {
                JSONObject day = daily.getJSONObject(i);
                days.add(new WeatherDailyModel.WeatherDailyInfo(day.getLong("dt"), day.getDouble("tempMin"),
                        day.getDouble("tempMax"), day.getInt("weatherIconID")));
            }
            Bundle answer = new Bundle();
            answer.putParcelable("INTENT_KEY_DATA", new WeatherSetModel(new WeatherModel(now.getString("city"),
                    now.getString("weatherDesc"), now.getInt("weatherIconID"), now.getDouble("currentTemp")),
                    new WeatherDailyModel(days)));
            answer.putParcelable("INTENT_KEY_CONFIG", new WeatherConfig(json.getInt("temperatureUnit")));
            return answer;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
