/*
 * Fetches a list of live schedule items with a GET request and turns the reply into
 * LiveScheduleItem objects. The body is decoded with the charset named in the response headers and
 * parsed as a top-level JSON array, not an object, before JsonParser maps it. Any JSON failure
 * becomes a ParseError in the base Request class.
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

import org.json.JSONArray;
import org.json.JSONException;

public class LiveScheduleListRequestV2 extends Request<List<LiveScheduleItem>> {

    public LiveScheduleListRequestV2(String url, Map<String, String> params, Response.Listener<List<LiveScheduleItem>> listener,
        ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<LiveScheduleItem> parseJson(NetworkResponse response)
            throws UnsupportedEncodingException, JSONException {
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONArray jsonArray = new JSONArray(json);
        return JsonParser.parseLiveScheduleArrayV2(jsonArray);
    }

    @Override
    public Request<List<LiveScheduleItem>> copy() {
        // Rebuilds from the raw URL, because getUrl already carries the query string and passing
        // it would append the parameters a second time.
        return new LiveScheduleListRequestV2(getRawUrl(), getParams(), mListener, mErrorListener);
    }

}
