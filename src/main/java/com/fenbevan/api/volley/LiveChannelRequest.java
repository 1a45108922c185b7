/*
 * Sends a GET for a single live channel and passes the data object, not an array, to
 * JsonParser.parseLiveChannel. If data is missing or is not an object, getJSONObject throws
 * JSONException out of parseJson. copy rebuilds the request from the same URL, parameters and
 * listeners.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.JsonParser;
import com.fenbevan.api.domain.LiveChannel;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveChannelRequest extends Request<LiveChannel> {

    public LiveChannelRequest(String url, Map<String, String> params,
                          Response.Listener<LiveChannel> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected LiveChannel parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject objRoot = new JSONObject(response_data);
        // Reading data as an object means a reply that wraps the channel in an array would fail
        // here.
        return JsonParser.parseLiveChannel(objRoot.getJSONObject("data"));
    }

    @Override
    public Request<LiveChannel> copy() {
        return new LiveChannelRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
