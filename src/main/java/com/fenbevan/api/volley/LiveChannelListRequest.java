/*
 * Sends a GET for live channels and passes the top-level data array to
 * JsonParser.parseLiveChannelArray, returning the list it builds. If data is missing or not an
 * array, parseJson throws JSONException. copy rebuilds the request from the same URL, parameters
 * and listeners.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.JsonParser;
import com.fenbevan.api.domain.LiveChannel;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveChannelListRequest extends Request<List<LiveChannel> > {

    public LiveChannelListRequest(String url, Map<String, String> params,
                           Response.Listener<List<LiveChannel>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<LiveChannel> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject objRoot = new JSONObject(response_data);
        // Contrast LiveChannelListRequestV2, which reads the same data key but hands it to
        // parseLiveChannelArrayV2.
        return JsonParser.parseLiveChannelArray(objRoot.getJSONArray("data"));
    }

    @Override
    public Request<List<LiveChannel>> copy() {
        return new LiveChannelListRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
