/*
 * Sends a GET for the genre list and passes the top-level data array to
 * JsonParser.parseGenreArray, returning the list it builds. A missing or non-array data key throws
 * JSONException out of parseJson. copy rebuilds the request from the same URL, parameters and
 * listeners.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.JsonParser;
import com.fenbevan.api.domain.Genre;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GenreListRequest extends Request<List<Genre> > {

    public GenreListRequest(String url, Map<String, String> params,
                                 Response.Listener<List<Genre>> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<Genre> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        // The response bytes are decoded with the header-declared charset.
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject objRoot = new JSONObject(response_data);
        return JsonParser.parseGenreArray(objRoot.getJSONArray("data"));
    }

    @Override
    public Request<List<Genre>> copy() {
        return new GenreListRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
