/*
 * Sends a POST and turns the JSON reply into a flat string map. Each of access_token,
 * refresh_token, error and error_description is copied only when present, so a caller tells
 * success from failure by which keys the map holds rather than by an exception. A body that is not
 * a JSON object still throws JSONException. copy rebuilds the request from the same URL, params
 * and listeners.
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

public class AccessTokenRequest extends Request< Map<String, String> > {

    public AccessTokenRequest(String url, Map<String, String> params,
                            Response.Listener<Map<String, String>> listener, Request.ErrorListener errorListener) {
        // Method.POST, like the other login-flow requests here; the list requests pass Method.GET.
        super(Method.POST, url, params, listener, errorListener);
    }

    @Override
    protected Map<String, String> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        // Decodes the body with the charset named in the response headers. Volley's
        // HttpHeaderParser falls back to ISO-8859-1 when no charset is given.
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject jObj = new JSONObject(response_data);
        Map<String, String> retMap = new HashMap<String, String>();
        // Absent keys are left out of the map. For example, {"error":"x"} yields a map with the
        // single entry error=x.
        if (jObj.has("access_token")) {
            retMap.put("access_token", jObj.getString("access_token"));
        }
        if (jObj.has("refresh_token")) {
            retMap.put("refresh_token", jObj.getString("refresh_token"));
        }
        if (jObj.has("error")) {
            retMap.put("error", jObj.getString("error"));
        }
        if (jObj.has("error_description")){
            retMap.put("error_description", jObj.getString("error_description"));
        }
        return retMap;
    }

    @Override
    public Request<Map<String, String>> copy() {
        // Creates a new instance of the same type from the raw URL, parameters and listener
        // fields. This class holds no parsed state, so nothing from an earlier response carries
        // over.
        return new AccessTokenRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }

}
