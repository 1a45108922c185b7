package com.fenbevan.api;

import com.android.volley.VolleyError;

/**
 * Told when EtvRestClient starts working with no request in flight, when none is left, and of
 * every request error.
 */
public interface BusyListener {

    void onBusy();

    void onIdle();

    void onVolleyError(VolleyError volleyError);
}
