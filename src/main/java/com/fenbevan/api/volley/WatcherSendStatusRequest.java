/*
 * Posts a watcher status with the parameters form-encoded in the body and returns the raw reply
 * text, decoded with the charset from the response headers, without parsing it as JSON.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;

public class WatcherSendStatusRequest extends Request<String> {

    public WatcherSendStatusRequest(String url, Map<String, String> params, Response.Listener listener,
            ErrorListener errorListener) {
        super(Method.POST, url, params, listener, errorListener);
    }

    @Override
    protected String parseJson(NetworkResponse response)
            throws UnsupportedEncodingException, JSONException {
        // Because nothing is parsed, an empty or non-JSON body still counts as a success.
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
    }

    @Override
    public Request<String> copy() {
        return new WatcherSendStatusRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }

}
