/*
 * Checks for app updates in the background: onCreate starts one worker thread that fetches a JSON
 * update description and removes downloaded APKs of other versions. When the description names a
 * version newer than the installed one, the thread saves that APK to internal storage and records
 * its version under "update_available". That preference is checked first on each run, so a newer
 * version that is already downloaded skips the network. Every path through the task ends in
 * stopSelf.
 */
package com.fenbevan.tv;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.fenbevan.tv.util.VersionUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.util.Ln;

public class AutoUpdateService extends Service {

	private static final boolean DEBUG = false;
	/**
	 * Group 1 captures the version, e.g. "fenbevan_3.35.apk" yields "3.35"; a version with a third
	 * part such as 3.35.1 does not match, so files named that way are never deleted.
	 */
	private static final Pattern filenamePattern = Pattern
			.compile("^fenbevan_([0-9]+\\.[0-9]+)\\.apk$");

	private SharedPreferences prefs;

	private class UpdateInfo {
		private String version;
		private String url;

		public UpdateInfo(String version, String url) {
			this.version = version;
			this.url = url;
		}

		public String getVersion() {
			return version;
		}

		public String getUrl() {
			return url;
		}
	}

	NotificationManager mNM;

	// Runnable that executes the update method.
	Runnable mTask = new Runnable() {
		public void run() {
			synchronized (this) {
				try {

					// Check if we got the version on last run
					String newVersion = prefs.getString("update_available",
							"0.0");
					PackageInfo pinfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);
					// The stored version defaults to "0.0"; if the installed version is older than
					// the one already downloaded, the APK is waiting and nothing is fetched.
					if (VersionUtils.isOlderThan(pinfo.versionName, newVersion)) {
						Ln.i("New version already downloaded");
						stopSelf();
						return;
					}

					UpdateInfo updateInfo = getUpdateInfo();
					// Runs before the version check, so files of every other version go even when
					// no update follows; after a failed fetch the fallback "0.0" is passed in like
					// a real version.
					deleteObsoleteFiles(updateInfo.getVersion());

					if (!VersionUtils.isOlderThan(pinfo.versionName,
							updateInfo.getVersion())) {
						Ln.i("No new version available. Current: %s. Update: %s",
								pinfo.versionName, updateInfo.getVersion());
						stopSelf();
						return;
					}

					URL url = new URL(updateInfo.getUrl());
					URLConnection conexion = url.openConnection();
					conexion.connect();

					// From Android 7 the APK stays private: the installer reads it through the
					// app's FileProvider (EtvActivity.onUpdate). Older installers take only
					// file: links, so there it must be readable.
					try (InputStream input = new BufferedInputStream(
							url.openStream());
						OutputStream output = openFileOutput("fenbevan_"
							+ updateInfo.getVersion() + ".apk", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
									? Context.MODE_PRIVATE : Context.MODE_WORLD_READABLE)) {

						// read may return fewer bytes than the buffer holds, so only count bytes
						// are written; -1 marks the end of the stream.
						byte data[] = new byte[1024];

						int count;
						while ((count = input.read(data)) != -1) {
							output.write(data, 0, count);
						}

						output.flush();
					}

					// The version is recorded only after the file is fully written; an exception
					// during the download skips this, so the next run downloads again.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("update_available", updateInfo.getVersion());
					editor.commit();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			stopSelf();
		}

		// Uses the "update_info_url" preference when set, otherwise the built-in URL, and joins
		// the body's lines without separators before parsing.
		private UpdateInfo getUpdateInfo() {
			HttpClient httpclient = new DefaultHttpClient();
			// Prepare a request object
			HttpGet httpget = new HttpGet(prefs.getString("update_info_url", Constants.UPDATE_INFO_URL));

			// Execute the request
			HttpResponse response;
			try {
				response = httpclient.execute(httpget);
				// Examine the response status
				int responseCode = response.getStatusLine().getStatusCode();
				if (responseCode == HttpStatus.SC_OK) {
					StringBuilder builder = new StringBuilder();
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					reader.close();
					String json = builder.toString();
					try {
						// A top-level value that is not an object throws ClassCastException, which
						// is not caught here but by the catch in run.
						JSONObject root = (JSONObject) new JSONTokener(json)
								.nextValue();
						if (root.getString("id").equals("com.fenbevan.android")) {
							return new UpdateInfo(
									root.getString("version"),
									root.getString("url"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Ln.e("Unable to get new version: %d",
							responseCode);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return new UpdateInfo("0.0", "");
		}

		private void deleteObsoleteFiles(final String version) {
			File[] toDelete = getFilesDir().listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					Matcher matcher = filenamePattern.matcher(filename);
					Ln.i(filename);
					if (matcher.find()) {
						Ln.i("Matched: %s, real: %s",
								matcher.group(1), version);
						return !matcher.group(1).equals(version);
					}
					return false;
				}
			});
			for (File file : toDelete) {
				file.delete();
			}
		}
	};

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Must be assigned before the thread starts, because the task reads prefs at once.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Start lengthy operation in a background thread
		new Thread(null, mTask, "AutoUpdateServiceThread").start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the process is killed the system recreates the service, and onCreate then starts a
		// fresh update run.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
}
