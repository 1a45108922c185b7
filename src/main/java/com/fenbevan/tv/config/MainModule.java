/*
 * Sets up dependency injection so the REST client and a Volley request queue are each created once
 * per Context.
 */
package com.fenbevan.tv.config;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.fenbevan.api.EtvRestClient;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import roboguice.inject.ContextSingleton;

public class MainModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(EtvRestClient.class).in(ContextSingleton.class);
    }

    @Provides
    @ContextSingleton
    public RequestQueue requestQueue(Context context) {
        // The ContextSingleton scope makes every injection within one Context share this queue, so
        // a second one is not built.
        return Volley.newRequestQueue(context);
    }
}
