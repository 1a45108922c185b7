/*
 * Fetches a single media item with a GET request, its parameters appended to the URL as a query
 * string, and builds it from the reply's "data" object through JsonParser.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.JsonParser;
import com.fenbevan.api.domain.Media;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaRequest extends Request<Media> {
    
    public MediaRequest(String url, Map<String, String> params, Response.Listener<Media> listener,
            ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected Media parseJson(NetworkResponse response)
            throws UnsupportedEncodingException, JSONException {
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject result = new JSONObject(json);
        // A missing or non-object "data" throws JSONException, which parseNetworkResponse reports
        // as a ParseError rather than a success.
        return JsonParser.parseMedia(result.getJSONObject("data"), true);
    }

	@Override
	public Request<Media> copy() {
		return new MediaRequest(getRawUrl(), getParams(), mListener, mErrorListener);
	}

}
