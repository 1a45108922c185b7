package com.fenbevan.tv.auth;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.fenbevan.api.EtvRestClient;
import com.fenbevan.api.domain.Dealer;
import com.fenbevan.api.volley.AccessTokenRequest;
import com.fenbevan.api.volley.DeviceCodeRequest;
import com.fenbevan.tv.Constants;
import com.fenbevan.tv.R;
import com.fenbevan.tv.util.DeviceUtils;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * Sign-in with a device code: shows the user code to enter on the dealer's site and polls for
 * tokens until the code is activated.
 */
public class ByDeviceCodeActivity extends RoboActivity {

    /** Time between two token polls, in ms. */
    private static final int POLL_INTERVAL = 5000;

    @Inject
    RequestQueue requestQueue;

    @InjectView(R.id.multicoloredText)
    TextView multicoloredText;

    @InjectView(R.id.txtStatus)
    TextView txtStatus;

    @InjectView(R.id.txtDeviceCode)
    TextView txtDeviceCode;

    @InjectView(R.id.btnGetNewCode)
    Button btnGetNewCode;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable pollTask = this::pollToken;

    private String deviceCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.by_device_code);

        Dealer dealer = getIntent().getParcelableExtra("dealer");
        // The dealer's instructions and contacts, each in its own colour.
        multicoloredText.setText(new SpannableStringBuilder()
                .append(dealer.auth_screen_text1, new ForegroundColorSpan(Color.WHITE), 0).append("\n")
                .append(dealer.auth_screen_text2, new ForegroundColorSpan(Color.YELLOW), 0).append("\n")
                .append(dealer.contact_screen_text, new ForegroundColorSpan(Color.LTGRAY), 0));
        btnGetNewCode.setOnClickListener(view -> requestDeviceCode());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first code is asked for here, so a request cancelled by onPause is sent again.
        if (deviceCode == null) {
            requestDeviceCode();
        } else {
            handler.postDelayed(pollTask, POLL_INTERVAL);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPolling();
    }

    /**
     * Drops the pending poll and cancels the requests in flight, whose replies would schedule the
     * next one.
     */
    private void stopPolling() {
        handler.removeCallbacks(pollTask);
        requestQueue.cancelAll(this);
    }

    private void requestDeviceCode() {
        stopPolling();
        txtStatus.setText(R.string.device_code_requesting);

        Map<String, String> params = new HashMap<String, String>();
        params.put("device_id", DeviceUtils.deviceId(this));
        params.put("scope", Constants.getScopeString());
        DeviceCodeRequest request = new DeviceCodeRequest(EtvRestClient.getApiUrl(this) + "oauth/device_code.json", params,
                codes -> {
                    deviceCode = codes.get("device_code");
                    txtDeviceCode.setText(codes.get("user_code"));
                    txtStatus.setText(R.string.device_code_waiting);
                    handler.postDelayed(pollTask, POLL_INTERVAL);
                },
                (failed, error) -> txtStatus.setText(R.string.device_code_error));
        request.setTag(this);
        requestQueue.add(request);
    }

    private void pollToken() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "device_code");
        params.put("code", deviceCode);
        params.put("device_id", DeviceUtils.deviceId(this));
        AccessTokenRequest request = new AccessTokenRequest(EtvRestClient.getApiUrl(this) + "oauth/token.json", params,
                tokens -> {
                    if (tokens.containsKey("access_token")) {
                        AuthActivity.signedIn(this, tokens.get("access_token"), tokens.get("refresh_token"));
                    } else if ("authorization_pending".equals(tokens.get("error"))) {
                        handler.postDelayed(pollTask, POLL_INTERVAL);
                    } else {
                        // Any other error ends this code; btnGetNewCode asks for another.
                        txtStatus.setText(R.string.device_code_expired);
                    }
                },
                (failed, error) -> {
                    // An unknown or used code gets an error status; only a failed connection is
                    // tried again at the next interval.
                    if (error.networkResponse != null) {
                        txtStatus.setText(R.string.device_code_expired);
                    } else {
                        handler.postDelayed(pollTask, POLL_INTERVAL);
                    }
                });
        request.setTag(this);
        requestQueue.add(request);
    }
}
