/*
 * Sends a logout as a POST, so the parameters travel form-encoded in the body, and hands back only
 * the "code" string from the JSON object in the reply. A reply that is not a JSON object, or that
 * has no "code" key, makes the parse throw JSONException, which the base class reports as a
 * ParseError.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRequest extends Request<String> {

    public LogoutRequest(String url, Map<String, String> params, Response.Listener<String> listener,
            ErrorListener errorListener) {
        super(Method.POST, url, params, listener, errorListener);
    }

    @Override
    protected String parseJson(NetworkResponse response)
            throws UnsupportedEncodingException, JSONException {
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject result = new JSONObject(json);
        return result.getString("code");
    }

    @Override
    public Request<String> copy() {
        return new LogoutRequest(getRawUrl(), getParams(), mListener, mErrorListener);
    }
}
