/*
 * Sends a GET for bookmark folders and hands the array found at data.folders to
 * JsonParser.parseBookmarkArray, returning the list it builds. A missing data object or folders
 * array throws JSONException out of parseJson. copy rebuilds the request from the same URL,
 * parameters and listeners.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.JsonParser;
import com.fenbevan.api.domain.BookmarkFolder;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkFoldersRequest extends Request<List<BookmarkFolder> > {

    public BookmarkFoldersRequest(String url, Map<String, String> params,
                                Response.Listener<List<BookmarkFolder> > listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected List<BookmarkFolder> parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        // The body is decoded with the charset taken from the response headers.
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject objRoot = new JSONObject(response_data);
        // Here the array is nested one level deeper than in the other list requests in this
        // package, which read "data" itself as the array.
        return JsonParser.parseBookmarkArray(objRoot.getJSONObject("data").getJSONArray("folders"));
    }

    @Override
    public Request<List<BookmarkFolder>> copy() {
        return new BookmarkFoldersRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
