/*
 * Settings entry that logs the user out after a confirmation dialog. logout() reads the stored
 * access token. With no token it goes straight to local cleanup; otherwise it sends a logout
 * request with the device id and a bearer header on a one-off Volley queue. A success or a 404
 * runs onLogoutSuccess, which drops both OAuth tokens and restarts the app through its launch
 * intent. Any other error only shows a dialog and keeps the tokens.
 */
package com.fenbevan.tv.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenbevan.api.EtvRestClient;
import com.fenbevan.api.volley.LogoutRequest;
import com.fenbevan.api.volley.Request;
import com.fenbevan.tv.R;
import com.fenbevan.tv.util.DeviceUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class LogoutPreference extends Preference {

	public LogoutPreference(Context context) {
		super(context);
	}

	public LogoutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LogoutPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onClick() {
	    new AlertDialog.Builder(getContext())
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle(R.string.logout_warning_title)
	    .setMessage(R.string.logout_warning_text)
	    .setPositiveButton(R.string.logout_warning_yes, new DialogInterface.OnClickListener() {
	    
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	logout();
	        }
	    
	    })
	    .setNegativeButton(R.string.logout_warning_no, null)
	    .show();
	}

	/**
	 * Removes only the two OAuth tokens, so other settings survive. apply() updates the in-memory
	 * preferences at once and writes to disk in the background.
	 */
	private void onLogoutSuccess() {
		SharedPreferences.Editor editor = getEditor();
        editor.remove("oauth_access_token");
        editor.remove("oauth_refresh_token");
        editor.apply();

        // Relaunches the app's launcher activity; FLAG_ACTIVITY_CLEAR_TOP clears any activities
        // above it if it is already in the task.
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage( getContext().getPackageName() );
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(intent);
	}
	
	/**
	 * Informational only: the button's listener is empty, the tokens are kept and the user stays
	 * logged in.
	 */
	private void onLogoutError() {
        new AlertDialog.Builder(getContext())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.logout_warning_title)
        .setMessage(R.string.logout_error_text)
        .setPositiveButton(R.string.logout_warning_yes, new DialogInterface.OnClickListener() {
        
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .show();
	}
	
	
	private void logout() {
		Context context = getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString("oauth_access_token", null);
		
		// Without a token there is nothing to end on the server, so only the local cleanup runs.
		if(token == null) {
			onLogoutSuccess();
			return;
		}
		
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("device_type", "android");
		map.put("device_id", DeviceUtils.deviceId(context));
		
		LogoutRequest request = new LogoutRequest( EtvRestClient.getApiUrl(context) + "user/logout.json", map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				onLogoutSuccess();
			}
		}, new Request.ErrorListener() {
			@Override
			public void onErrorResponse(Request<?> request, VolleyError error) {
				// a 404 means the session is already gone on the server
				if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND){
					onLogoutSuccess();
				} else {
					// Also reached when there is no network response at all, such as a timeout or
					// a lost connection.
					onLogoutError();
				}
			}
		});
		request.addHeader("Authorization", "Bearer " + token);
		
		// This gives a 15 s timeout, one retry and a backoff multiplier of 1.0. Volley grows the
		// timeout by itself times the multiplier, so the single retry waits up to 30 s.
		request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
		
		// A fresh request queue is created on each logout and stopped once its request is done.
		final RequestQueue queue =  Volley.newRequestQueue(context);
		queue.addRequestFinishedListener(finished -> queue.stop());
		queue.add(request);
	}
}
