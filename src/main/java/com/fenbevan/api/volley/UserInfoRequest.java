/*
 * Fetches the user's account details with a GET request and builds a UserInfo from the reply's
 * "data" object. Username, email, plan name, plan status and balance are required, so if any of
 * them is missing the whole request fails with a ParseError. The live recording limitation and the
 * dealer block are optional and fall back to null.
 */
package com.fenbevan.api.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fenbevan.api.domain.Dealer;
import com.fenbevan.api.domain.UserInfo;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRequest extends Request<UserInfo> {
    
    public UserInfoRequest(String url, Map<String, String> params, Response.Listener<UserInfo> listener,
            ErrorListener errorListener) {
        super(Method.GET, url, params, listener, errorListener);
    }

    @Override
    protected UserInfo parseJson(NetworkResponse response)
            throws UnsupportedEncodingException, JSONException {
        String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        JSONObject result = new JSONObject(json);
        JSONObject resultJson = result.getJSONObject("data");
        String username = resultJson.getString("username");
        String safeEmail = resultJson.getString("safe_email");
        String planName = resultJson.getString("plan_name");
        int planStatus = resultJson.getInt("plan_status");
        // getDouble also accepts an integer value, so a balance of 5 reads as 5.0.
        double balance = resultJson.getDouble("balance");
        // Stays null when the key is absent or the lookup throws for any other reason.
        String limitationLiveRecording = null;
        try {
            limitationLiveRecording = resultJson.getString("limitation_live_recording");
        } catch (Exception exception) {
        }
        Dealer dealer = null;
        // The dealer is built only when all six of its fields parse; a single missing or mistyped
        // field leaves dealer null rather than partly filled.
        if(resultJson.has("dealer")) {
            try {
                JSONObject dealerObject = resultJson.getJSONObject("dealer");
                String name = dealerObject.getString("name");
                String authScreenText1 = dealerObject.getString("auth_screen_text1");
                String authScreenText2 = dealerObject.getString("auth_screen_text2");
                String contactScreenText = dealerObject.getString("contact_screen_text");
                String type = dealerObject.getString("type");
                Integer id = dealerObject.getInt("id");
                dealer = new Dealer(name, authScreenText1, authScreenText2, contactScreenText, type, id);
            } catch (Exception exception) {

            }
        }

        return new UserInfo(username, safeEmail, planName, planStatus, balance, limitationLiveRecording, dealer);
    }

	@Override
	public Request<UserInfo> copy() {
        return new UserInfoRequest(getRawUrl(), getParams(), mListener, mErrorListener);
	}
}
