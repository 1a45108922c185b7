/*
 * Sends a GET request, decodes the response body with the charset named in its headers, and reads
 * it as a JSON object. The "data" array is then handed to the shared JSON parser, which builds the
 * list of schedule items; copy() builds an equivalent request from the same raw URL, parameters
 * and listeners.
 */
package com.fenbevan.api.volley.v4;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.JsonParser;
import com.fenbevan.api.domain.v4.LiveScheduleItem;
import com.fenbevan.api.volley.Request;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveScheduleListRequest extends
		Request<List<LiveScheduleItem>> {

	public LiveScheduleListRequest(String url,
			Map<String, String> params,
			Response.Listener<List<LiveScheduleItem>> listener,
			Request.ErrorListener errorListener) {
		super(Method.GET, url, params, listener, errorListener);
	}

	@Override
	protected List<LiveScheduleItem> parseJson(
			NetworkResponse response) throws UnsupportedEncodingException,
			JSONException {
		String jsonString = new String(response.data,
				HttpHeaderParser.parseCharset(response.headers));
		JSONObject root = new JSONObject(jsonString);
		// getJSONArray throws JSONException when "data" is absent or is not an array, so such a
		// response fails to parse instead of producing an empty list.
		JSONArray list = root.getJSONArray("data");

		return JsonParser.parseLiveScheduleArrayV4(list);
	}

	@Override
	public com.fenbevan.api.volley.Request<List<LiveScheduleItem>> copy() {
		return new LiveScheduleListRequest(getRawUrl(), getParams(),
				this.mListener, this.mErrorListener);
	}

}
