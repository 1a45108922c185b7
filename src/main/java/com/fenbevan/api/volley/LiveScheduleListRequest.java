/*
 * Sends a GET for a schedule and passes the top-level data array to
 * JsonParser.parseLiveScheduleArray, which yields LiveScheduleItem values. Those items sort by
 * start time through their compareTo. A missing or non-array data key throws JSONException out of
 * parseJson. copy rebuilds the request from the same URL, parameters and listeners.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.JsonParser;
import com.fenbevan.api.domain.LiveScheduleItem;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveScheduleListRequest extends Request<List<LiveScheduleItem> > {

    public LiveScheduleListRequest(String url, Map<String, String> params,
                                Response.Listener<List<LiveScheduleItem>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<LiveScheduleItem> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject objRoot = new JSONObject(response_data);

        // The list comes back in whatever order the parser produces; nothing here sorts it.
        return JsonParser.parseLiveScheduleArray(objRoot.getJSONArray("data"));
    }

    @Override
    public Request<List<LiveScheduleItem>> copy() {
        return new LiveScheduleListRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }

}
