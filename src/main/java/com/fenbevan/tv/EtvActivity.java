/*
 * Base for the app's screens. It configures the injected REST client with stored OAuth tokens,
 * device details and an unauthentication handler, and shares an image loader built on the injected
 * request queue. Client setup runs in onCreate and again in every onResume, and onResume also
 * offers an update when the stored available version is newer than the installed one. Video
 * launches choose between the in-app player (started for a result), a built-in video activity, or
 * an external app that handles video, based on preferences and on whether the device is Google TV.
 * The client calls back into the busy, idle and error methods here, which show or remove a loading
 * dialog and show toasts.
 */
package com.fenbevan.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fenbevan.api.BusyListener;
import com.fenbevan.api.EtvRestClient;
import com.fenbevan.api.OnUnauthenticatedHandler;
import com.fenbevan.api.domain.Dealer;
import com.fenbevan.api.domain.LiveChannel;
import com.fenbevan.tv.auth.AuthActivity;
import com.fenbevan.tv.auth.ByDealerCodeActivity;
import com.fenbevan.tv.auth.ByDeviceCodeActivity;
import com.fenbevan.tv.dialogs.LoadingFragment;
import com.fenbevan.tv.dialogs.UpdateFragment;
import com.fenbevan.tv.image.BitmapLRUCache;
import com.fenbevan.tv.util.DeviceUtils;
import com.fenbevan.tv.util.VersionUtils;
import com.fenbevan.tv.video.PlayerActivity;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;

import roboguice.activity.RoboFragmentActivity;
import roboguice.util.Ln;

public abstract class EtvActivity extends RoboFragmentActivity implements UpdateFragment.UpdateListener, BusyListener {
	
	/**
	 * Shared client set up in setupEtvClient; subclasses call it directly.
	 */
	@Inject
	protected EtvRestClient mClient;
	
	protected SharedPreferences prefs;
	
	protected ImageLoader mImageLoader;
	
	/**
	 * Dialog ids for onCreateDialog; only DIALOG_WHATS_NEW builds a dialog.
	 */
	public static final int DIALOG_WHATS_NEW = 100;
	public static final int DIALOG_BUSY = 101;
	public static final int DIALOG_UPDATE = 102;

	/**
	 * Request codes for startActivityForResult; subclasses match PLAYER_REQUEST_CALL and
	 * MEDIA_DETAILS_REQUEST_CALL in onActivityResult.
	 */
	static int SEARCH_REQUEST_CALL = 1;
	static int PLAYER_REQUEST_CALL = 2;
	static int MEDIA_DETAILS_REQUEST_CALL = 3;

    @Inject
    protected RequestQueue requestQueue;

    /**
     * Set from the platform feature flag in onCreate. It makes the client ask for MP4 only and
     * selects the built-in video activity.
     */
    protected boolean isGoogleTV = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// With false, defaults from the preferences XML are applied only once, not over values
		// already saved.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		
		// The client setup reads prefs, so it follows loading them.
		setupEtvClient();
		
		mImageLoader = new ImageLoader(requestQueue, new BitmapLRUCache(this));

        isGoogleTV = getPackageManager().hasSystemFeature("com.google.android.tv");

        if (isGoogleTV){
            this.mClient.setMp4only(true);
        }
	}
	
	private void setupEtvClient() {
		// Both tokens are null before the first login and are passed to the client as stored.
		String accessToken = prefs.getString("oauth_access_token", null);
		String refreshToken = prefs.getString("oauth_refresh_token", null);

		mClient.setAccessToken(accessToken);
		mClient.setRefreshToken(refreshToken);
		mClient.setAppVersion(DeviceUtils.appVersion(getBaseContext()));
		mClient.setDeviceId(DeviceUtils.deviceId(getBaseContext()));
		mClient.setSdkVersion(DeviceUtils.sdkVersion());
		
		// The client calls this handler. When authentication is lost it clears the task, opens a
		// login screen and finishes this one.
		OnUnauthenticatedHandler handler = new OnUnauthenticatedHandler() {
			
			@Override
			public void handle() {

                // Exceptions from starting the login screen are caught and dropped here.
                try {
                    Intent intent = new Intent(EtvActivity.this, AuthActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } catch (Exception e){
                }
			}
			
			@Override
			public void onNewTokens(String accessToken, String refreshToken) {
				// Tokens from a refresh are saved, so the setup that runs on every onResume reads
				// the new ones.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("oauth_access_token", accessToken);
				editor.putString("oauth_refresh_token", refreshToken);
				editor.apply();
				
			}

            // The dealer is passed to the device-code or dealer-code login screen; NEW_TASK with
            // CLEAR_TASK empties the back stack.
            @Override
            public void onDeviceCodeAuthRequired(Dealer dealer) {
                Intent intent = new Intent(EtvActivity.this, ByDeviceCodeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("dealer",dealer);
                startActivity(intent);
                finish();
            }

            @Override
            public void onDealerAuthRequired(Dealer dealer) {
                Intent intent = new Intent(EtvActivity.this, ByDealerCodeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("dealer",dealer);
                startActivity(intent);
                finish();
            }
        };

		mClient.setOnUnauthHandler(handler);
		mClient.setBusyListener(this);
		mClient.setRequestQueue(requestQueue);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// Other ids return null. The OK handler is empty, because the button dismisses the dialog
		// by itself.
		switch(id) {
		case DIALOG_WHATS_NEW:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.whats_new_in_release)
			.setCancelable(false)
			.setTitle(R.string.whats_new_title)
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			dialog = builder.create();
		}
		
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeated on resume so that tokens saved while another screen ran are used.
		setupEtvClient();
		
		if (this.needUpdate()) {
			UpdateFragment frag = new UpdateFragment();
			frag.show(getSupportFragmentManager(), "update");
		}
	}

    protected void launchLiveVideo(String uri, LiveChannel channel) {
        // use_internal_player defaults to true on KitKat and later. When it is set, the player is
        // started for a result with PLAYER_REQUEST_CALL.
        boolean useExoPlayer = prefs.getBoolean("use_internal_player", android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        boolean isAndroidTV = prefs.getBoolean("is_tv", false);

        if (useExoPlayer) {
            startActivityForResult(new Intent(this, LivePlayerActivity.class)
                    .setData(Uri.parse(uri))
                    .putExtra("content_type", 3)
                    .putExtra("live", true)
                    .putExtra("resume", 0)
                    .putExtra("media_id", 0)
                    .putExtra("watcher", Constants.watcher)
                    .putExtra("live_channel", channel),
                    PLAYER_REQUEST_CALL);
        }else if (isGoogleTV || isAndroidTV) {
            Ln.i("Using internal player");

            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("videoUrl", uri);
            intent.putExtra("live", true);
            startActivity(intent);

        } else {
            Ln.i("Using external player");

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            Uri streamUrl = Uri.parse(uri);
            myIntent.setDataAndType(streamUrl, "video/*");

            PackageManager packageManager = this.getPackageManager();
            // queryIntentActivities lists the apps able to play the stream. When there are none a
            // toast is shown, because startActivity would throw ActivityNotFoundException.
            List<ResolveInfo> list = packageManager.queryIntentActivities(myIntent, 0);

            if (list.isEmpty()){
                Toast toast = Toast.makeText(this, R.string.no_suitable_video_player, Toast.LENGTH_LONG);
                toast.show();
            }else{
                startActivity(myIntent);
            }
        }
    }

    /**
     * Works like launchLiveVideo, but passes the item id and resume position to the player. Only
     * the in-app player branch returns a result, which the continuous play of subclasses depends
     * on. uri must not be null, since indexOf is called on it.
     */
    protected void launchVideo(String uri, boolean isLive, long mediaId, int resumePos ) {

        Ln.i(uri);
        Ln.i(uri.indexOf("mms"));
        Ln.i(uri.indexOf(".wmv"));

        boolean useExoPlayer = prefs.getBoolean("use_internal_player", android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
        boolean isAndroidTV = prefs.getBoolean("is_tv", false);

        Ln.i(" >>>          SDK: %s", android.os.Build.VERSION.SDK_INT);
        Ln.i(" >>> useExoPlayer: %s", useExoPlayer);

        if (useExoPlayer) {
            Ln.i("Using Exo Player");
            startActivityForResult(new Intent(this, PlayerActivity.class)
                    .setData(Uri.parse(uri))
                    .putExtra("content_type", 3)
                    .putExtra("live", isLive)
                    .putExtra("resume", resumePos)
                    .putExtra("media_id", mediaId)
                    .putExtra("watcher", Constants.watcher),
                    PLAYER_REQUEST_CALL);

        }else if (isGoogleTV || isAndroidTV) {
            Ln.i("Using internal player");

            Intent intent = new Intent(this, VideoActivity.class);
            intent.putExtra("videoUrl", uri);
            intent.putExtra("live", isLive);
            startActivity(intent);

        } else {
            Ln.i("Using external player");

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            Uri streamUrl = Uri.parse(uri);
            myIntent.setDataAndType(streamUrl, "video/*");

            PackageManager packageManager = this.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(myIntent, 0);

            if (list.isEmpty()){
                Toast toast = Toast.makeText(this, R.string.no_suitable_video_player, Toast.LENGTH_LONG);
                toast.show();
            }else{
                startActivity(myIntent);
            }
        }
    }

	protected boolean needUpdate() {
		boolean proceed = false;
		
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

			String versionName = info.versionName;
			// With no stored update the installed version is compared against 0.0. Any exception
			// leaves the answer false.
			String availableVersionName = prefs.getString("update_available", "0.0");
			
			Ln.i("Cur version: %s. Avail update: %s", versionName, availableVersionName);
			proceed = VersionUtils.isOlderThan(versionName, availableVersionName);
		} catch (Exception e){
			
		}
		
		return proceed;
	}

	public ImageLoader getImageLoader() {

		return mImageLoader;
	}

	@Override
	public void onUpdate() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String update = prefs.getString("update_available", "0.0");
		Ln.i("file://" + getFilesDir().getPath() + "fenbevan_" + update + ".apk");
		// The APK name is built from the stored available version under the app's files directory.
		Uri apk = Uri.parse("file://" + getFilesDir().getPath() + "/fenbevan_" + update + ".apk");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The APK is private there (AutoUpdateService): the installer reads it through this link.
			apk = FileProvider.getUriForFile(this, getPackageName() + ".updates", new File(apk.getPath()));
		}
		intent.setDataAndType(apk,
				"application/vnd.android.package-archive");
		// The read grant lets the installer open the content URI; NEW_TASK starts it as its own
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	@Override
	public void onBusy() {
		Ln.i(">>> OnBusy");

		// Each busy event shows a new loading dialog tagged busy_fragment.
		new LoadingFragment().show(getSupportFragmentManager(), "busy_fragment");
	}

	@Override
	public void onIdle() {
		Ln.i(">>> OnIdle");
		// Removes only the fragment found under that tag, if one is present.
		DialogFragment fragment = (DialogFragment)getSupportFragmentManager().findFragmentByTag("busy_fragment");
		
		if (fragment != null){
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}

    @Override
    public void onVolleyError(VolleyError volleyError) {

        // Only missing connections are reported; other Volley errors are ignored here.
        if (volleyError instanceof NoConnectionError){
            Toast toast = Toast.makeText(EtvActivity.this, R.string.no_network_error_description, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    public String getCurrentTimeZone() {
        // Moscow time when no zone is stored
        return prefs.getString("live_tz_name", "Europe/Moscow");
    }
}
