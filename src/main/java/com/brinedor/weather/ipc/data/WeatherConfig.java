/*
 * Carries the main app's temperature-unit setting across the process boundary as a Parcelable, and
 * into preferences as a Serializable; the parcel holds exactly one int.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 主app的用户设置：温度单位，0为摄氏，其他为华氏
 */
public class WeatherConfig implements Parcelable, Serializable {

    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with createFromParcel, which reads back this single int.
        dest.writeInt(temperatureUnit);
    }

    public static final Creator<WeatherConfig> CREATOR = new Creator<WeatherConfig>() {
        @Override
        public WeatherConfig createFromParcel(Parcel in) {
            return new WeatherConfig(in.readInt());
        }

        @Override
        public WeatherConfig[] newArray(int size) {
            return new WeatherConfig[size];
        }
    };
}
