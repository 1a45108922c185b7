/*
 * Fetches, with a GET request, a reply whose "data" object carries a "url" field, and hands that
 * string to the listener.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlRequest extends Request<String> {

	public UrlRequest(String url, Map<String, String> params,
            Response.Listener<String> listener, ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
        
    }
	
    @Override
    protected String parseJson(NetworkResponse response)
            throws UnsupportedEncodingException, JSONException {
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject result = new JSONObject(json);
        // Both "data" and "url" are required; if either is missing, the lookup throws
        // JSONException and the listener receives a ParseError.
        JSONObject resultJson = result.getJSONObject("data");
        return resultJson.getString("url");
    }

    @Override
	public Request<String> copy() {
		return new UrlRequest(getRawUrl(), getParams(),  mListener, mErrorListener);
	}
}
