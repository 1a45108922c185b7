/*
 * Sends a GET and builds a DeviceSettings from data.timezones and data.watcher. Unlike the login
 * requests, parsing is strict: every timezone entry and every watcher field must be present and of
 * the right type. Otherwise the whole parse throws JSONException and no partial settings are
 * returned. The Watcher built here is the Parcelable settings holder from the domain package.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.domain.DeviceSettings;
import com.fenbevan.api.domain.Timezone;
import com.fenbevan.api.domain.Watcher;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSettingsRequest extends Request<DeviceSettings> {

    public DeviceSettingsRequest(String url, Map<String, String> params,
                                Response.Listener<DeviceSettings> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected DeviceSettings parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject objRoot = new JSONObject(response_data);
        JSONObject objData = objRoot.getJSONObject("data");
        JSONArray arrayTimezone = objData.getJSONArray("timezones");
        // Timezones keep the order of the JSON array. An empty array yields an empty list, not
        // null.
        List<Timezone> timezoneList = new ArrayList<Timezone>();
        for (int i = 0; i < arrayTimezone.length(); i++) {
            JSONObject objTimezone = arrayTimezone.getJSONObject(i);
            // Each entry needs all five keys. A single entry missing, say, utc_offset aborts the
            // whole parse, not just that timezone.
            Timezone timezone = new Timezone(objTimezone.getString("city_name"),
                    objTimezone.getString("city_name_en"),
                    objTimezone.getString("tz_name"),
                    objTimezone.getBoolean("publish"),
                    objTimezone.getInt("utc_offset"));
            timezoneList.add(timezone);
        }
        JSONObject objWatcher = objData.getJSONObject("watcher");
        // Arguments follow the constructor order: enabled, post_timeout, post_interval, url.
        // Because both timings are int, swapping them would compile and silently exchange timeout
        // and interval.
        Watcher watcher = new Watcher(objWatcher.getBoolean("enabled"),
                objWatcher.getInt("post_timeout"),
                objWatcher.getInt("post_interval"),
                objWatcher.getString("url"));
        return new DeviceSettings(timezoneList, watcher);
    }

    @Override
    public Request<DeviceSettings> copy() {
        // Rebuilds the request from the same raw URL, parameters and listeners.
        return new DeviceSettingsRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
