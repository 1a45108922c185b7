/*
 * Sends a POST and builds a DealerLoginResponse from the reply's code and an optional user.
 * Parsing is forgiving: a missing code gives an empty string, a user without id or username is
 * dropped to null, and missing tokens leave empty strings. Only a body that is not a JSON object
 * makes parseJson throw. The user parsing duplicates AuthInfoRequest, so a change to the user
 * format affects both.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.domain.DealerLoginResponse;
import com.fenbevan.api.domain.User;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLoginRequest extends Request<DealerLoginResponse> {
    public DeviceLoginRequest(String url, Map<String, String> params,
                           Response.Listener<DealerLoginResponse> listener, Request.ErrorListener errorListener) {
        super(Method.POST, url, params, listener, errorListener);
    }

    @Override
    protected DealerLoginResponse parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject jObj = new JSONObject(response_data);
        // Empty string is the default when "code" is absent or unreadable.
        String code = "";
        try {
            code = jObj.getString("code");
        } catch (Exception e) {
        }
        User user = null;
        // If "user" is absent, or present but not an object, user stays null and only the code is
        // returned.
        if (jObj.has("user")) {
            try {
                String accessToken = "";
                String refreshToken = "";
                JSONObject objUser = jObj.getJSONObject("user");
                String userId = objUser.getString("id");
                String userName = objUser.getString("username");
                // One try covers both tokens. When access_token is present but refresh_token is
                // not, the access token is kept and refreshToken stays empty. When access_token is
                // missing, refresh_token is not read at all.
                try {
                    accessToken = objUser.getString("access_token");
                    refreshToken = objUser.getString("refresh_token");
                } catch (Exception e) {
                }
                user = new User(userId, userName, accessToken, refreshToken);
            } catch (Exception e) {
            }
        }
        return new DealerLoginResponse(code, user);
    }

    @Override
    public Request<DealerLoginResponse> copy() {
        // Rebuilds the request from the same raw URL, parameters and listeners.
        return new DeviceLoginRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
