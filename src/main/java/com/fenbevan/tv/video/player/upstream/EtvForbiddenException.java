/*
 * Defines an IOException that carries an integer reason code; TOKEN_EXPIRED, value 0, is the only
 * code defined here.
 */
package com.fenbevan.tv.video.player.upstream;

import java.io.IOException;

public final class EtvForbiddenException extends IOException {

    public static final int TOKEN_EXPIRED = 0;

    public final int reason;

    public EtvForbiddenException(int reason) {
        this.reason = reason;
    }

}
