package com.fenbevan.api;

import roboguice.util.Ln;

/**
 * Result of an EtvRestClient call, delivered on the main thread. Errors arrive as the VolleyError
 * itself.
 */
public abstract class ApiCallback<T> {

    public abstract void onSuccess(T result);

    public void onFailure(Throwable t) {
        Ln.e(t);
    }
}
