package com.fenbevan.api;

import com.fenbevan.api.domain.Dealer;

/**
 * What EtvRestClient does when the server refuses the access token: store new tokens, or send the
 * user to one of the sign-in screens.
 */
public interface OnUnauthenticatedHandler {

    void handle();

    void onNewTokens(String accessToken, String refreshToken);

    void onDeviceCodeAuthRequired(Dealer dealer);

    void onDealerAuthRequired(Dealer dealer);
}
