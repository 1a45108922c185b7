/*
 * Sends a POST and builds an AuthInfo from the reply's code, an optional dealer object and an
 * optional user object. Parsing is lenient: a missing code becomes an empty string, and a missing
 * or mistyped field inside dealer or user leaves that part null instead of failing. Only a body
 * that is not a JSON object makes parseJson throw. The user branch matches DeviceLoginRequest, so
 * a change to the user format affects both.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.domain.AuthInfo;
import com.fenbevan.api.domain.Dealer;
import com.fenbevan.api.domain.User;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthInfoRequest extends Request<AuthInfo> {
    public AuthInfoRequest(String url, Map<String, String> params,
                          Response.Listener<AuthInfo> listener, Request.ErrorListener errorListener) {
        super(Method.POST, url, params, listener, errorListener);
    }

    @Override
    protected AuthInfo parseJson(NetworkResponse response) throws UnsupportedEncodingException, JSONException {
        String response_data = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject jObj = new JSONObject(response_data);
        // The code defaults to an empty string when "code" is absent or unreadable, so AuthInfo
        // never receives null here.
        String code = "";
        try {
            code = jObj.getString("code");
        } catch (Exception e) {
        }
        Dealer dealer = null;
        User user = null;
        // A dealer is built only when all six fields read. A single bad field, such as a
        // non-numeric "id", drops the whole dealer to null.
        if (jObj.has("dealer")) {
            try {
                JSONObject objDealer = jObj.getJSONObject("dealer");
                String dealerName = objDealer.getString("name");
                String msg1 = objDealer.getString("auth_screen_text1");
                String msg2 = objDealer.getString("auth_screen_text2");
                String contactMessage = objDealer.getString("contact_screen_text");
                String dealerType = objDealer.getString("type");
                Integer dealerId = objDealer.getInt("id");
                dealer = new Dealer(dealerName, msg1, msg2, contactMessage, dealerType, dealerId);
            } catch (Exception e) {
            }
        }
        if (jObj.has("user")) {
            try {
                // The tokens default to empty strings, so a user object without tokens still
                // yields a User.
                String accessToken = "";
                String refreshToken = "";
                JSONObject objUser = jObj.getJSONObject("user");
                // id and username are required. If either is missing, the outer catch leaves user
                // null.
                String userId = objUser.getString("id");
                String userName = objUser.getString("username");
                // Both tokens share one try. If access_token reads but refresh_token is missing,
                // the access token is kept and the refresh token stays empty. If access_token is
                // missing, refresh_token is never read.
                try {
                    accessToken = objUser.getString("access_token");
                    refreshToken = objUser.getString("refresh_token");
                } catch (Exception e) {
                }
                user = new User(userId, userName, accessToken, refreshToken);
            } catch (Exception e) {
            }
        }
        return new AuthInfo(code, dealer, user);
    }

    @Override
    public Request<AuthInfo> copy() {
        // Rebuilds the request from the same raw URL, parameters and listeners.
        return new AuthInfoRequest(getRawUrl(), getParams(), this.mListener,this.mErrorListener);
    }
}
