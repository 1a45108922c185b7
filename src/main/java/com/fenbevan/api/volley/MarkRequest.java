/*
 * Posts a mark with its parameters form-encoded in the body and reads back a Mark holding the
 * "count" and "total" integers from the reply's "data" object.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.domain.Mark;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkRequest extends Request<Mark> {
    
    public MarkRequest(String url, Map<String, String> params,
            Response.Listener<Mark> listener, ErrorListener errorListener) {
        super(Method.POST, url, params, listener, errorListener);
    }

    @Override
    protected Mark parseJson(NetworkResponse response)
            throws UnsupportedEncodingException, JSONException {
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject result = new JSONObject(json);
        // Both numbers are required: a missing "data", "count" or "total", or a value that is not
        // numeric, throws JSONException and the error listener gets a ParseError instead of a
        // partial Mark.
        JSONObject resultJson = result.getJSONObject("data");
        Mark mark = new Mark();
        mark.setCount(resultJson.getInt("count"));
        mark.setTotal(resultJson.getInt("total"));
        return mark;
    }

    @Override
    public Request<Mark> copy() {
		return new MarkRequest(getRawUrl(), getParams(), mListener, mErrorListener);
	}
    
}
