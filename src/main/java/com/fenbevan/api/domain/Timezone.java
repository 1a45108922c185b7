/*
 * Holds a city's name in two forms, a time zone name, a publish flag and an integer UTC offset.
 * All are set in the constructor and read through getters.
 */
package com.fenbevan.api.domain;

public class Timezone {

    String cityName;
    String cityNameEn;
    String tzName;
    Boolean publish;
    int utcOffset;

    public Timezone(String cityName, String cityNameEn, String tzName, Boolean publish, int utcOffset) {
        this.cityName = cityName;
        this.cityNameEn = cityNameEn;
        this.tzName = tzName;
        this.publish = publish;
        this.utcOffset = utcOffset;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityNameEn() {
        return cityNameEn;
    }

    public String getTzName() {
        return tzName;
    }

    public Boolean getPublish() {
        return publish;
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    /**
     * Returns cityName rather than cityNameEn or tzName.
     */
    @Override
    public String toString() {
        return cityName;
    }
}
