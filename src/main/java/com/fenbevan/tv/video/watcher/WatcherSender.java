/*
 * Runs in the background to record a playback position for one media item. It first saves the
 * media id and position in the shared AppCache, then posts the pp value and position as a form to
 * the watcher's URL. The caller builds the task with every value it needs and then starts it;
 * doInBackground uses only those fields.
 */
package com.fenbevan.tv.video.watcher;

import android.os.AsyncTask;
import android.util.Log;

import com.fenbevan.api.AppCache;
import com.fenbevan.api.domain.Watcher;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

public class WatcherSender extends AsyncTask<Integer, Void, Void> {

    // Media identity
    private long media;
    /**
     * Sent to the server as the pp_name form field.
     */
    private String pp;
    // Identity of client media is being watched on
    private String client_id;
    // Video watch position sec
    private int sec;

    private Watcher watcher;

    private static final String TAG = WatcherSender.class.getSimpleName();


    /**
     * Task that stores the current video position locally and posts it to the watcher
     */
    public WatcherSender(Watcher watcher, String pp, String client_id, long media, int sec) {
        this.watcher = watcher;
        this.pp = pp;
        this.client_id = client_id;
        this.media = media;
        this.sec = sec;
    }


    @Override
    protected Void doInBackground(Integer... values) {
        try {

            // The local cache is written before any network work, so the position is stored even
            // when the POST below fails.
            AppCache.getInstance().setWatchStatus(media, sec);

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

            HttpClient httpClient = new DefaultHttpClient(params);
            // Each run builds its own client and targets whatever URL the watcher returns at this
            // moment.
            HttpPost httpPost = new HttpPost(this.watcher.getUrl());

            // The capacity of 2 matches the two form fields added below.
            List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);

            BasicNameValuePair site = new BasicNameValuePair("pp_name", this.pp);
            postParams.add(site);

            BasicNameValuePair second = new BasicNameValuePair("sec", String.valueOf(this.sec));
            postParams.add(second);

            // The body is form-urlencoded, so pp "abc" and sec 95 are sent as pp_name=abc&sec=95.
            httpPost.setEntity(new UrlEncodedFormEntity(postParams));

            Log.d(TAG, "doInBackground: " + postParams);
            HttpResponse response = httpClient.execute(httpPost);
            Log.d(TAG, response.getStatusLine().toString());
            httpClient.getConnectionManager().shutdown();
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
