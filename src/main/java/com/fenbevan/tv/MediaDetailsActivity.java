/*
 * Shows the details of one media item whose id arrives in the launching intent, and lets the user
 * play it, resume it, bookmark it and rate it. onCreate reads the id, wires the buttons and asks
 * mClient for the Media, whose callback fills the views through displayContent and then asks for
 * the bookmark state. currentMedia is shared state: it is set only once the fetch succeeds, and
 * every button handler and onResume read it afterwards. Playback goes through launchVideo, which
 * requests a watch URL and shows a toast if that fails.
 */
package com.fenbevan.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ServerError;
import com.android.volley.toolbox.NetworkImageView;
import com.fenbevan.api.ApiCallback;
import com.fenbevan.api.AppCache;
import com.fenbevan.api.domain.File;
import com.fenbevan.api.domain.Mark;
import com.fenbevan.api.domain.Media;
import com.fenbevan.tv.dialogs.FivestarFragment;

import java.net.HttpURLConnection;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class MediaDetailsActivity extends EtvActivity implements FivestarFragment.FivestarListener {
    
    private static final String TAG = MediaDetailsActivity.class.getSimpleName();
    
    @InjectView(R.id.mediaDetailsTitle)
    TextView titleView;
    
    @InjectView(R.id.mediaWatchBtn)
    Button watchBtn;

    @InjectView(R.id.mediaPreviewBtn)
    Button previewBtn;
    
    @InjectView(R.id.mediaContinuousPlayBtn)
    Button continuousPlayBtn;
    
    @InjectView(R.id.resumeBtn)
    Button resumeBtn;
    
    @InjectView(R.id.mediaBookmarkBtn)
    Button mediaBookmarkBtn;

    @InjectView(R.id.mediaUnbookmarkBtn)
    Button mediaUnbookmarkBtn;

    @InjectView(R.id.mediaFivestarBtn)
    Button mediaFivestarBtn;
    
    @InjectView(R.id.mediaOtherServerBtn)
    Button otherServerBtn;

    @InjectView(R.id.mediaDetailsDesc)
    TextView descView;
    
    @InjectView(R.id.mediaDetailsInfo)
    TextView infoView;
    
    @InjectView(R.id.stars)
    View starsView;

    @InjectView(R.id.watchStatus)
    View watchStatusView;
    
    @InjectView(R.id.mediaDetailsThumb)
    NetworkImageView thumbView;
    
    @InjectView(R.id.buttonHelp)
    TextView buttonHelp;
    
    
    
    
    @InjectView(R.id.settingsBtn)
    Button settingsBtn;
    
    protected static final int DIALOG_FIVESTAR = 201;
    /**
     * Holds the last position computed by getMediaResumePosition, before it is checked against the
     * duration.
     */
    private int resumePosition = 0;
    
    
    /**
     * Read from the intent extras in parseIntent; setContent needs it, so parseIntent has to run
     * first.
     */
    protected Long mediaId;
    /**
     * Stays null until the asynchronous fetch in setContent succeeds; onResume checks for that,
     * while the click handlers assume it is already set.
     */
    protected Media currentMedia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The injected views are used only after the layout from getLayoutId has been set.
        setContentView(getLayoutId());
        // A scrolling movement method lets a long description scroll inside its own view; it is
        // turned non-clickable so it does not act like a button.
        descView.setMovementMethod(new ScrollingMovementMethod());
        descView.setClickable(false);
        descView.setLongClickable(false);
        descView.setVerticalScrollBarEnabled(true);
        
        

        // Puts the initial focus on the watch button, since a TV remote moves by focus.
        watchBtn.requestFocus();
        
        // The order matters: the id must be known before setContent fetches the media, and the
        // handlers are in place before the data arrives.
        parseIntent();
        setButtonHandlers();
        setContent();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the resume offset each time the screen returns, for example after playback,
        // so the resume button shows or hides to match the cached watch status.
        if (currentMedia != null) {
            int resumePosition = getMediaResumePosition(currentMedia);
            resumeBtn.setVisibility(resumePosition > 0 ? View.VISIBLE : View.GONE);
        }
    }

    protected void parseIntent() {
        Bundle bundle = getIntent().getExtras();
        
        // getLong returns 0 when the "mediaId" extra is missing, so a bare intent would ask for
        // media id 0.
        mediaId = bundle.getLong("mediaId");
    }
    
    protected void setContent() {
        // Only the success path is handled here; until it runs, the views keep their layout
        // defaults and currentMedia stays null.
        mClient.getMediaById(mediaId, new ApiCallback<Media>(){
            @Override
            public void onSuccess(Media media) {
                displayContent(media);
            }
        });
    }
    
    protected int getMediaResumePosition(Media media) {
        // A position in AppCache is preferred to the server's media.resume value.
        Integer stored = AppCache.getInstance().getWatchStatus(media.getId());
        resumePosition = stored != null ? stored : media.resume;
        Log.d(TAG, String.format("getMediaResumePosition: stored %s, set to %s",stored ,resumePosition));
        // The duration is multiplied by 60, so the minutes it holds are compared against seconds:
        // with a duration of 45 the limit is 2700, so a stored 1200 is returned, while 3000
        // becomes 0 and hides the resume button.
        return resumePosition < media.duration * 60 ? resumePosition : 0;
    }
    
    protected void displayContent(Media media) {
        // Container items cannot be played directly, so the watch, other-server and resume buttons
        // are hidden for them.
        if (media.type == Media.MediaType.Container) {
            watchBtn.setVisibility(View.GONE);
            otherServerBtn.setVisibility(View.GONE);
            resumeBtn .setVisibility(View.GONE);
        } else {
            watchBtn.setVisibility(View.VISIBLE);
            otherServerBtn.setVisibility(View.VISIBLE);
            descView.setNextFocusUpId(watchBtn.getId());
            int resumePosition = getMediaResumePosition(media);
            resumeBtn.setVisibility(resumePosition > 0 ? View.VISIBLE : View.GONE);
        }
        // Assigned before the bookmark request below, whose callback reads it.
        currentMedia = media;
        titleView.setText(media.name);
        descView.setText(media.description);
        // The star image is chosen by the rating total; see getStarResourceId.
        starsView.setBackgroundResource(getStarResourceId(media.mark.getTotal()));
        StringBuilder sb = new StringBuilder();
        sb.append("Рейтинг: " +media.rating)
        .append("  ")
        .append(media.duration + " мин.")
        .append("  ")
        .append(DateFormat.format("dd-MM-yyyy kk:mm", media.on_air))
        .append("  ")
        .append(media.channel.getName());
        
        // Resource 0 clears the background, so a status left over from an earlier item does not
        // stay when the new status is neither WATCHED nor STARTED.
        watchStatusView.setBackgroundResource(0);
        
        if (currentMedia.watchStatus.equals(Media.WatchStatus.WATCHED)) {
        	watchStatusView.setBackgroundResource(R.drawable.smotreli_small);
        } else if (currentMedia.watchStatus.equals(Media.WatchStatus.STARTED)) {
        	watchStatusView.setBackgroundResource(R.drawable.nachinali_prosmotr_small);
        }
        
        infoView.setText(sb.toString());
        Ln.i(media);
        if (currentMedia.getThumb()!=null) {
            thumbView.setImageUrl(currentMedia.getThumb(), mImageLoader);
        }
        
        // The bookmark state is fetched separately, so the bookmark buttons keep their layout
        // visibility until this answer arrives.
        mClient.isBookmarked(currentMedia.getId(), new ApiCallback<Boolean>(){
            @Override
            public void onSuccess(Boolean res) {
                onInBookmarks(res, currentMedia);
            }
        });
    }

    /**
     * Shows exactly one of the bookmark and unbookmark buttons; the media argument is not used
     * here.
     */
    protected void onInBookmarks(boolean res, Media media) {
        if (res) {
            mediaBookmarkBtn.setVisibility(View.GONE);
            mediaUnbookmarkBtn.setVisibility(View.VISIBLE);
        } else {
            mediaBookmarkBtn.setVisibility(View.VISIBLE);
            mediaUnbookmarkBtn.setVisibility(View.GONE);
        }
    }
    /**
     * Запустит воспроизведение видео. Какой именно адрес будет использован - зависит
     * от настроек и параметров.
     */
    protected void launchVideo(boolean preview, boolean otherServer) {
        launchVideo(preview, otherServer, 0);
    }

    protected void launchVideo(boolean preview, boolean otherServer, final int resume) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        
        // The preferred quality is stored as a string preference, and "800" is used when it has
        // not been set.
        int quality = Integer.valueOf(p.getString("preferred_vod_stream_quality", "800"));
        // currentMedia.getPreferredFile picks which file's format and bitrate go into the URL
        // request.
        File file = currentMedia.getPreferredFile(quality);
        // For mp4 files "hls" is sent as the transcode option, and an empty string for any other
        // format.
        String transcode = (file.getFormat().equals("mp4")) ? "hls" : "";
        // The resume offset is final so the callback can pass it on to the four-argument
        // launchVideo together with the media id.
        mClient.getWatchUrl(currentMedia.id, file.getFormat(), file.getBitrate(), transcode, preview, otherServer, new ApiCallback<String>(){
            @Override
            public void onSuccess(String videoUrl) {
                launchVideo(videoUrl, false, currentMedia.id.longValue(), resume);
            }

            @Override
            public void onFailure(Throwable t) {
                int error;
                // Only a ServerError that carries a response with status 400 gets its own message;
                // any other failure shows the generic message.
                if (t instanceof ServerError && ((ServerError)t).networkResponse != null && ((ServerError)t).networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    error = R.string.vod_stream_error_400;
                } else {
                    error = R.string.vod_stream_error_unknown;
                }
                Toast.makeText(MediaDetailsActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    protected int getStarResourceId(int total) {
        // Builds the drawable name from the total, so a total of 3 looks up "star_3_big";
        // getIdentifier returns 0 when no such drawable exists.
        return getResources().getIdentifier("drawable/star_" + total + "_big", null, getPackageName());
    }

    protected void setButtonHandlers() {
        watchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchVideo(false, false);
            }
        });

        previewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchVideo(true, false);
            }
        });
        
        otherServerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchVideo(false, true);
            }
        });
        
        resumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset is computed again at click time instead of being kept from when the
                // screen was drawn.
                int resumePosition = getMediaResumePosition(currentMedia);
                launchVideo(false, false, resumePosition);
            }
        });
        
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaDetailsActivity.this, FenbevanPreferencesActivity.class);
                startActivity(intent);
            }
        });

        mediaBookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClient.addToBookmarks(currentMedia.getId(), new ApiCallback<Boolean>(){
                    @Override
                    public void onSuccess(Boolean res) {
                        // Focus moves to the button that has just become visible, because the one
                        // clicked is now gone; onInBookmarks then sets the same visibility.
                        mediaBookmarkBtn.setVisibility(View.GONE);
                        mediaUnbookmarkBtn.setVisibility(View.VISIBLE);
                        mediaUnbookmarkBtn.requestFocus();
                        onInBookmarks(true, currentMedia);
                    }
                });
            }
        });

        mediaUnbookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClient.removeFromBookmarks(currentMedia.getId(), new ApiCallback<Boolean>(){
                    @Override
                    public void onSuccess(Boolean res) {
                        mediaBookmarkBtn.setVisibility(View.VISIBLE);
                        mediaUnbookmarkBtn.setVisibility(View.GONE);
                        mediaBookmarkBtn.requestFocus();
                        onInBookmarks(false, currentMedia);
                    }
                });
            }
        });

        // The dialog answers through onFivestar, which this activity implements.
        mediaFivestarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FivestarFragment fivestarFragment = new FivestarFragment();
                fivestarFragment.show(getSupportFragmentManager(), "fivestar");
            }
        });
        
        // Shows the focused button's tag as a help text
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Object tag = ((Button)v).getTag();
                    // A button with no tag shows empty help text instead of failing.
                    String text = tag != null ? tag.toString() : "";
                    buttonHelp.setText(text);
                } else {
                    buttonHelp.setText("");
                }
            } 
        };
        
        // The settings button gets no listener, so focusing it leaves the last help text as it
        // was.
        watchBtn.setOnFocusChangeListener(focusChangeListener);
        continuousPlayBtn.setOnFocusChangeListener(focusChangeListener);
        mediaBookmarkBtn.setOnFocusChangeListener(focusChangeListener);
        mediaUnbookmarkBtn.setOnFocusChangeListener(focusChangeListener);
        previewBtn.setOnFocusChangeListener(focusChangeListener);
        otherServerBtn.setOnFocusChangeListener(focusChangeListener);
        mediaFivestarBtn.setOnFocusChangeListener(focusChangeListener);
        resumeBtn.setOnFocusChangeListener(focusChangeListener);
    }

    @Override
    public void onFivestar(int vote) {
        // Votes of zero or less are ignored; on success the returned Mark replaces the cached one
        // and the stars are redrawn from it.
        if (vote > 0) {
            mClient.vote(currentMedia.id, vote, new ApiCallback<Mark>(){
                @Override
                public void onSuccess(Mark mark) {
                    currentMedia.mark = mark;
                    starsView.setBackgroundResource(getStarResourceId(mark.getTotal()));
                }
            });
        }
    }
    
    /**
     * Subclasses can override this to show the same screen with a different layout.
     */
    protected int getLayoutId() {
        return R.layout.mediadetails;
    }
}
