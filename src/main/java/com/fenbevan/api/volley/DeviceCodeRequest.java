/*
 * Sends a POST and pulls device_code and user_code from the reply into a two-entry map. Unlike
 * AccessTokenRequest, both keys are required: a reply missing either throws JSONException instead
 * of returning a partial map, so a reply carrying only error fields fails parsing. copy rebuilds
 * the request from the same URL, params and listeners.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCodeRequest extends Request< Map<String, String> > {

    public DeviceCodeRequest(String url, Map<String, String> params,
                              Response.Listener<Map<String, String>> listener, Request.ErrorListener errorListener) {
        super(Method.POST, url, params,listener, errorListener);
    }

    @Override
    protected Map<String, String> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject jObj = new JSONObject(response_data);
        Map<String, String> retMap = new HashMap<String, String>();
        // Both keys are read before the method returns, so the caller gets either a complete map
        // or an exception, never a half-filled map.
        retMap.put("device_code", jObj.getString("device_code"));
        retMap.put("user_code", jObj.getString("user_code"));
        return retMap;
    }

    @Override
    public Request< Map<String, String>> copy() {
        // A fresh request built with the same raw URL, parameters and listeners.
        return new DeviceCodeRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
