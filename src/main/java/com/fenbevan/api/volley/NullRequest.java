/*
 * Sends a request with a caller-chosen HTTP method and ignores the response body, so the success
 * listener always receives null.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;

public class NullRequest extends Request<Object>{

    public NullRequest(int method, String url, Map<String, String> params, Response.Listener<Object> listener, ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    @Override
    public Request<Object> copy() {
        // Keeps the original method, unlike the other request types, which fix their method in the
        // constructor.
        return new NullRequest(getMethod(), getRawUrl(), getParams(), mListener, mErrorListener);
    }

    @Override
    protected Object parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        return null;
    }
}
