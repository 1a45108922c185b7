/*
 * Sends a GET for live channels like LiveChannelListRequest, differing only in passing data to
 * JsonParser.parseLiveChannelArrayV2, so any difference in the result comes from that parser. A
 * missing or non-array data key throws JSONException out of parseJson. copy rebuilds the request
 * from the same URL, parameters and listeners.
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

public class LiveChannelListRequestV2 extends Request<List<LiveChannel> > {

    public LiveChannelListRequestV2(String url, Map<String, String> params,
                                  Response.Listener<List<LiveChannel>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<LiveChannel> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject objRoot = new JSONObject(response_data);
        // Still expects data to be a top-level array; only the element parsing is delegated
        // differently.
        return JsonParser.parseLiveChannelArrayV2(objRoot.getJSONArray("data"));
    }

    @Override
    public Request<List<LiveChannel>> copy() {
        return new LiveChannelListRequestV2(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
