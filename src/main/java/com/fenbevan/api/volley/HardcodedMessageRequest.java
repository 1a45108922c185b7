/*
 * Sends a GET for one message and builds a HardcodedMessage from data.id and data.message. Both
 * are required: a missing data object, an id that cannot be read as a long, or a missing message
 * throws JSONException out of parseJson. copy repeats the request with the same URL, parameters
 * and listeners.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.domain.HardcodedMessage;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HardcodedMessageRequest extends Request<HardcodedMessage> {

    public HardcodedMessageRequest(String url, Map<String, String> params,
                              Response.Listener<HardcodedMessage> listener, Request.ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected HardcodedMessage parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject objRoot = new JSONObject(response_data);
        JSONObject objData = objRoot.getJSONObject("data");
        // Read as a long, so ids beyond int range still parse.
        long id = objData.getLong("id");
        String text = objData.getString("message");
        return new HardcodedMessage(id, text);
    }

    @Override
    public Request<HardcodedMessage> copy() {
        return new HardcodedMessageRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
