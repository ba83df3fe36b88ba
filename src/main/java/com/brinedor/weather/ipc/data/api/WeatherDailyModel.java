/*
 * Holds the daily forecast as a list of day entries. Each entry has its time, its low and high in
 * Celsius, an icon code, and derived Fahrenheit values. Every class here is Serializable so it can
 * travel inside WeatherSetModel's parcel and its saved form.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * 逐日天气预报，第一天为今天
 */
public class WeatherDailyModel implements Serializable {

    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    /**
     * One forecast day; all values are fixed at construction.
     */
    public static class WeatherDailyInfo implements Serializable {

        /**
         * Unix time in seconds.
         */
        private final long dt;
        private final double tempMin;
        private final double tempMax;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMin, double tempMax, int weatherIconID) {
            this.dt = dt;
            this.tempMin = tempMin;
            this.tempMax = tempMax;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMinFah() {
            // Computed in double, so no integer division: a low of 10 gives 10 * 9 / 5 + 32 =
            // 50.0.
            return tempMin * 9 / 5 + 32;
        }

        public double getTempMaxFah() {
            // Same formula as the low: a high of 20.9 gives 69.62.
            return tempMax * 9 / 5 + 32;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
