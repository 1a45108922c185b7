package com.fenbevan.tv.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.fenbevan.api.EtvRestClient;
import com.fenbevan.api.domain.Dealer;
import com.fenbevan.api.volley.AuthInfoRequest;
import com.fenbevan.tv.DorrilioActivity;
import com.fenbevan.tv.EtvActivity;
import com.fenbevan.tv.R;
import com.fenbevan.tv.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Sign-in start. Shows the dealer's texts and goes on to the sign-in screen of the dealer's type.
 * Without a "dealer" extra it asks the server first; a device already bound to a user goes
 * straight to the main screen.
 */
public class AuthActivity extends EtvActivity {

    @InjectView(R.id.msg1)
    TextView msg1;

    @InjectView(R.id.msg2)
    TextView msg2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth);

        Dealer dealer = getIntent().getParcelableExtra("dealer");
        if (dealer != null) {
            showDealer(dealer);
            return;
        }
        requestAuthInfo();
    }

    /**
     * Asks the server for this device's user or dealer. After an error "Далее" asks again.
     */
    private void requestAuthInfo() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("device_id", DeviceUtils.deviceId(this));
        params.put("device_type", "android");
        requestQueue.add(new AuthInfoRequest(EtvRestClient.getApiUrl(this) + "auth/info.json", params,
                authInfo -> {
                    // The parser leaves the token "" when the user carries none.
                    if (authInfo.user != null && !authInfo.user.accessToken.isEmpty()) {
                        signedIn(this, authInfo.user.accessToken, authInfo.user.refreshToken);
                    } else if (authInfo.dealer != null) {
                        showDealer(authInfo.dealer);
                    } else {
                        showError();
                    }
                },
                (request, error) -> showError()));
    }

    private void showError() {
        msg1.setText(R.string.auth_info_error);
        findViewById(R.id.btnContinue).setOnClickListener(view -> requestAuthInfo());
    }

    private void showDealer(Dealer dealer) {
        msg1.setText(dealer.auth_screen_text1);
        msg2.setText(dealer.auth_screen_text2);
        findViewById(R.id.btnContinue).setOnClickListener(view -> {
            Class<?> next = "dealer".equals(dealer.type) ? ByDealerCodeActivity.class : ByDeviceCodeActivity.class;
            startActivity(new Intent(this, next).putExtra("dealer", dealer));
        });
    }

    /**
     * Stores the tokens where EtvActivity reads them and opens the main screen in a new task, so
     * Back cannot return to the sign-in screens.
     */
    static void signedIn(Activity activity, String accessToken, String refreshToken) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("oauth_access_token", accessToken)
                .putString("oauth_refresh_token", refreshToken)
                .apply();

        Intent intent = new Intent(activity, DorrilioActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
