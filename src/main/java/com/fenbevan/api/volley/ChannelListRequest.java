/*
 * Sends a GET for the channel list and passes the top-level data array to
 * JsonParser.parseChannelArray, returning whatever list that builds. If data is absent or not an
 * array, getJSONArray throws JSONException and the exception leaves parseJson. copy makes a new
 * request with the same URL, parameters and listeners.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.JsonParser;
import com.fenbevan.api.domain.Channel;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListRequest extends Request<List<Channel> > {

    public ChannelListRequest(String url, Map<String, String> params,
                         Response.Listener<List<Channel>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<Channel> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        // The bytes are turned into text using the charset named in the response headers.
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject objRoot = new JSONObject(response_data);
        return JsonParser.parseChannelArray(objRoot.getJSONArray("data"));
    }

    @Override
    public Request<List<Channel>> copy() {
        return new ChannelListRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
