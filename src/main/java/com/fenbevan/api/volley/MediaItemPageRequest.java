/*
 * Fetches one page of media with a GET request and returns an ItemPage whose pagination comes from
 * data.pagination and whose items come from the array under data at mediaKey. The shorter
 * constructor fixes that key to "media" and delegates to the full one, so replies that name the
 * array differently can reuse the same parsing.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.JsonParser;
import com.fenbevan.api.domain.ItemPage;
import com.fenbevan.api.domain.Media;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItemPageRequest extends Request<ItemPage<Media>> {
	
	/**
	 * Name of the array inside "data" that holds the items; copy passes it on so the copied
	 * request parses its reply the same way.
	 */
	private String mediaKey;
	
	public MediaItemPageRequest(String url, Map<String, String> params,
			Response.Listener<ItemPage<Media>> listener, ErrorListener errorListener) {
		this(url, params,"media", listener, errorListener);
	}

	public MediaItemPageRequest(String url, Map<String, String> params, String mediaKey, Response.Listener<ItemPage<Media>> listener, ErrorListener errorListener) {
		super(Method.GET, url, params, listener, errorListener);
		this.mediaKey = mediaKey;
	}


    @Override
    protected ItemPage<Media> parseJson(NetworkResponse response) throws UnsupportedEncodingException,
            JSONException {
		String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		JSONObject result = new JSONObject(json);
		ItemPage<Media> page = JsonParser.parsePagination(result.getJSONObject("data").getJSONObject("pagination"));
		page.setItems(JsonParser.parseMediaArray(result.getJSONObject("data").getJSONArray(mediaKey)));
    	return page;
    }

    @Override
	public Request<ItemPage<Media>> copy() {
		return new MediaItemPageRequest(this.getRawUrl(), this.getParams(), mediaKey, mListener, mErrorListener);
	}


}
