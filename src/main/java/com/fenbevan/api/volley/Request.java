/*
 * Base for the app's Volley requests: it holds the success and error listeners, a header map and a
 * parameter map, and leaves body parsing and copying to subclasses. For POST and PUT the
 * parameters are form-encoded into the body; for every other method they are appended to the URL
 * as a query string. parseNetworkResponse calls the subclass's parseJson and turns encoding or
 * JSON failures into a ParseError.
 */
package com.fenbevan.api.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class Request<T> extends com.android.volley.Request<T> {
	
	/** Charset for encoding request parameters. */
	private static final String PROTOCOL_CHARSET = "utf-8";
	
	/**
	 * Success listener.
	 */
	protected Response.Listener<T> mListener;
	
    /**
     * Called with the failing request as well as the error, unlike Volley's own ErrorListener,
     * which receives only the error.
     */
    protected ErrorListener mErrorListener;
	
	private Map<String, String> mHeaders = new HashMap<String, String>();
	
	private Map<String, String> mParams;
	
	public Request(int method, String url, Map<String, String> params,
			Response.Listener<T> listener, ErrorListener errorListener) {
		// Volley's error listener is passed as null; errors reach mErrorListener through
		// deliverError below instead.
		super(method, url, null);
		this.mListener = listener;
		this.mErrorListener = errorListener;
		this.mParams = params;
	}

	@Override
	protected void deliverResponse(T response) {
		if (this.mListener != null) {
			this.mListener.onResponse(response);
		}
	}
	
	@Override
	public void deliverError(VolleyError error) {
		if (this.mErrorListener != null) {
			this.mErrorListener.onErrorResponse(this, error);
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders != null ? mHeaders : super.getHeaders();
	}

	@Override
	public String getUrl() {
		String url = super.getUrl();
		if(sendInBody()) {
			return url;
		} else {
			// For example, url "/a?x=1" with params {k=v} gives "/a?x=1&k=v&"; with no params the
			// separator is still added, giving "/a?" or "/a?x=1&".
			return url + (url.contains("?") ? "&":"?") + urlencodedParams();
		}
	}
	
    /**
     * URL without the appended query string; copy implementations use it so the parameters are not
     * added twice.
     */
    public String getRawUrl() {
        return super.getUrl();
    }

	private String urlencodedParams() {
		if(mParams == null || mParams.isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : mParams.entrySet()) {
				// Each key and value is URL-encoded as UTF-8 and followed by "&", so a non-empty
				// result always ends in "&"; the order follows the map's iteration order.
				builder.append(URLEncoder.encode(entry.getKey(), PROTOCOL_CHARSET))
						.append("=")
						.append(URLEncoder.encode(entry.getValue(), PROTOCOL_CHARSET))
						.append("&");
			}
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Encoding not supported: " + PROTOCOL_CHARSET,
					uee);
		}
		return builder.toString();
	}
	
	@Override
	public byte[] getBody() throws AuthFailureError {
		if(!sendInBody()) {
			return null;
		}
		try {
			return urlencodedParams().getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean sendInBody() {
		return this.getMethod() == Method.POST || this.getMethod() == Method.PUT;
	}
	
	public void addHeader(String key, String value) {
		mHeaders.put((key), value);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Cache headers from the response are attached to the result; only
			// UnsupportedEncodingException and JSONException from parseJson are turned into errors
			// here.
			return Response.success(parseJson(response), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
	}
	
	protected abstract T parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException;
	
	@Override
	public Map<String, String> getParams() {
		return mParams;
	}
	
	public abstract Request<T> copy();
	
    /**
     * Callback interface for delivering error responses.
     */
    public interface ErrorListener {
        /**
         * Called with the failed request and the error it ended with.
         */
        public void onErrorResponse(Request<?> request, VolleyError error);
    }

}
