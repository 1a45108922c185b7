/*
 * Sign-in screen for dealer-type accounts: it shows the texts of the dealer passed as the "dealer"
 * extra, and each press of btnLogin posts the dealer id, the entered code and the device id to
 * auth/dealer_login.json. A reply whose user has a non-empty access token goes to
 * AuthActivity.signedIn, which stores the tokens and opens the main screen in a new task. Every
 * other reply or failure only sets txtError, so the user can correct the code and press again.
 */
package com.fenbevan.tv.auth;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.fenbevan.api.EtvRestClient;
import com.fenbevan.api.domain.Dealer;
import com.fenbevan.api.volley.DeviceLoginRequest;
import com.fenbevan.tv.R;
import com.fenbevan.tv.util.DeviceUtils;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import roboguice.activity.RoboActivity;

/**
 * Sign-in with a code the dealer gave. A wrong code shows an error and the screen stays.
 */
public class ByDealerCodeActivity extends RoboActivity {

    @Inject
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.by_dealer_code);

        // The extra is read without a null check, so this screen must be started with a "dealer"
        // Parcelable, as AuthActivity does.
        final Dealer dealer = getIntent().getParcelableExtra("dealer");
        final EditText edtDealerCode = (EditText) findViewById(R.id.edtDealerCode);
        final TextView txtError = (TextView) findViewById(R.id.txtError);
        ((TextView) findViewById(R.id.txtDealerInfo)).setText(dealer.auth_screen_text1 + "\n"
                + dealer.auth_screen_text2 + "\n" + dealer.contact_screen_text);

        findViewById(R.id.btnLogin).setOnClickListener(view -> {
            // Clears the last message so that an old error does not stay on screen while the new
            // request runs.
            txtError.setText("");

            Map<String, String> params = new HashMap<String, String>();
            params.put("dealer_id", String.valueOf(dealer.id));
            params.put("code", edtDealerCode.getText().toString());
            params.put("device_id", DeviceUtils.deviceId(this));
            requestQueue.add(new DeviceLoginRequest(EtvRestClient.getApiUrl(this) + "auth/dealer_login.json", params,
                    response -> {
                        // A wrong code comes back without a user.
                        if (response.user != null && !response.user.accessToken.isEmpty()) {
                            AuthActivity.signedIn(this, response.user.accessToken, response.user.refreshToken);
                        } else {
                            // Reached both when the reply carries no user and when the user's
                            // access token is empty.
                            txtError.setText(R.string.dealer_code_invalid);
                        }
                    },
                    (failed, error) -> txtError.setText(R.string.dealer_login_error)));
        });
    }
}
