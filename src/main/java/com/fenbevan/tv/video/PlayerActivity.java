/*
 * Plays one video full screen from an Intent, using the URI, content type, id, resume time in
 * seconds, watcher settings and media id. onResume builds a VideoPlayer with a renderer builder
 * chosen by content type and links it to the layout's MediaController. onPause and onDestroy
 * release it, keeping the position for the next build. D-pad left and right run a key seek through
 * the controller, from key-down to key-up, and the system UI hides itself 5 s after interaction.
 * While the player reports ready and playWhenReady, a repeating task sends the position in seconds
 * through WatcherSender, and one final report goes out when the player is released.
 */
package com.fenbevan.tv.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.fenbevan.api.domain.Watcher;
import com.fenbevan.tv.EtvActivity;
import com.fenbevan.tv.R;
import com.fenbevan.tv.video.live.schedule.BitmapLRUCache;
import com.fenbevan.tv.video.player.DefaultRendererBuilder;
import com.fenbevan.tv.video.player.HlsRendererBuilder;
import com.fenbevan.tv.video.player.VideoPlayer;
import com.fenbevan.tv.video.util.SystemUiHider;
import com.fenbevan.tv.video.watcher.WatcherSender;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.VideoSurfaceView;
import com.google.android.exoplayer.metadata.TxxxMetadata;
import com.google.android.exoplayer.text.CaptionStyleCompat;

import java.net.URL;
import java.util.Map;

public class PlayerActivity extends EtvActivity implements SurfaceHolder.Callback,
    View.OnClickListener, VideoPlayer.Listener, VideoPlayer.TextListener, VideoPlayer.Id3MetadataListener {

  public static final String CONTENT_ID_EXTRA = "content_id";
  public static final String CONTENT_TYPE_EXTRA = "content_type";

  /**
   * Comes from the "watcher" extra and may be absent; watcherStart checks it before scheduling
   * anything.
   */
  private Watcher watcher;
  private Handler watcherUpdateHandler = new Handler();
  private long mMediaId;
  private static final String TAG = "PlayerActivity";
  /**
   * Copies of the last values given to onStateChanged, read by updateWatcherMethod to decide
   * whether to send.
   */
  private int mplaybackState = ExoPlayer.STATE_IDLE;
  protected boolean mPlayWhenReady = false;
  /**
   * The last whole second sent, so a paused or stalled position is not sent twice.
   */
  private int lastSentPosition = 0;



  @Override
  public ImageLoader getImageLoader() {
    return mImageLoader;
  }

  /**
   * Always reschedules itself every getPostInterval() seconds (for example 30 gives 30,000 ms) and
   * sends only when playing and the second has changed.
   */
  private Runnable updateWatcherMethod = new Runnable() {
    @Override
    public void run() {
      if (mplaybackState == ExoPlayer.STATE_READY && mPlayWhenReady) {
        // The cast applies to the millisecond position before dividing, so 125,400 ms becomes
        // second 125.
        int position = (int)player.getCurrentPosition() / 1000;
        if (position != lastSentPosition) {
          (new WatcherSender(watcher, mPpName, mUserId, mMediaId, position)).execute();
          lastSentPosition = position;
        }
      }
      watcherUpdateHandler.postDelayed(this, watcher.getPostInterval() * 1000);
    }
  };

  public void watcherStart() {
    if (watcher == null || !watcher.isEnabled()) {
      Log.d(TAG, "watcherStart: watcher is disabled or no config provided, skipping");
      return;
    }

    Log.d(TAG, "watcherStart: started!");
    // onStateChanged calls this on each ready-and-playing report, so removing first keeps a single
    // loop instead of stacking copies.
    watcherUpdateHandler.removeCallbacks(updateWatcherMethod);
    watcherUpdateHandler.postDelayed(updateWatcherMethod, watcher.getPostInterval() * 1000);
  }

  public void watcherStop() {
    Log.d(TAG, "watcherStop: stopped!");
    watcherUpdateHandler.removeCallbacks(updateWatcherMethod);
  }

  private static final int HIDER_FLAGS = 6;

  private static final boolean TOGGLE_ON_CLICK = true;

  private SystemUiHider mSystemUiHider;


  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_RIGHT:
      case KeyEvent.KEYCODE_DPAD_LEFT:
          mSystemUiHider.show();
          delayedHide(AUTO_HIDE_DELAY_MILLIS);
          // Key-up ends the seek started in onKeyDown, which applies the bar position to the
          // player, and re-arms the 5 s hide.
          mediaController.onEndSeek();
          return true;
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      case KeyEvent.KEYCODE_MEDIA_PLAY:
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
        mediaController.playPause();
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        mSystemUiHider.show();
        delayedHide(AUTO_HIDE_DELAY_MILLIS);
        return true;

    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        // seek forward
        mSystemUiHider.show();
        // A pending hide is cancelled while the key is held, so the controls stay on screen until
        // key-up re-arms the timer.
        mHideHandler.removeCallbacks(mHideRunnable);
        mediaController.onStartSeek(MediaController.SEEKING_FF);
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // backward seek
        mSystemUiHider.show();
        mHideHandler.removeCallbacks(mHideRunnable);
        mediaController.onStartSeek(MediaController.SEEKING_REW);
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Touch listener to use for in-layout UI controls to delay hiding the
   * system UI. This is to prevent the jarring behavior of controls going away
   * while interacting with activity UI.
   */
  View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      delayedHide(AUTO_HIDE_DELAY_MILLIS);
      // Returning false lets the touch still reach the controller's own views, such as the seek
      // bar and button.
      return false;
    }
  };

  Handler mHideHandler = new Handler();
  Runnable mHideRunnable = new Runnable() {
    @Override
    public void run() {
      mSystemUiHider.hide();
    }
  };

  /**
   * Schedules a call to hide() in [delayMillis] milliseconds, canceling any
   * previously scheduled calls.
   */
  private void delayedHide(int delayMillis) {
    mHideHandler.removeCallbacks(mHideRunnable);
    mHideHandler.postDelayed(mHideRunnable, delayMillis);
  }

  private static final boolean AUTO_HIDE = true;

  /**
   * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after
   * user interaction before hiding the system UI.
   */
  private static final int AUTO_HIDE_DELAY_MILLIS = 5000;

  /**
   * The data URI of the Intent; onCreate needs it to be present because its string form is parsed.
   */
  private Uri contentUri;
  /**
   * The value 3 selects HLS in getRendererBuilder; any other value, including the default 2, uses
   * the default builder.
   */
  private int contentType;
  private String contentId;
  /**
   * Seconds from the "resume" extra, converted to milliseconds and used once in preparePlayer.
   */
  private int resumePosition;

  private VideoSurfaceView surfaceView;

  protected VideoPlayer player;
  /**
   * Set when a new player is built and cleared after prepare(), so one player is never prepared
   * twice.
   */
  private boolean playerNeedsPrepare;

  /**
   * Milliseconds saved by releasePlayer and sought to when the next player is built; 0 before any
   * release.
   */
  private long playerPosition;

  private EventLogger eventLogger;
  private View bufferingIndicator;

  protected MediaController mediaController;

  protected ImageLoader mImageLoader;

  /**
   * Set by parseUrl: the full URL, its "u" parameter, and that same token again in mPpName, with
   * mUserId taken from it.
   */
  protected String mCurrentUrl;
  protected String mCurrentToken;
  private String mPpName;
  private String mUserId;

  // Activity lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mtvl_video_activity);

    final View contentView = findViewById(R.id.mtvl_video_root);
    {
      bufferingIndicator = findViewById(R.id.bufferingIndicator);
    }

    mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
    mSystemUiHider.setup();
    mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
      // Cached values.
      int mControlsHeight;
      int mShortAnimTime;

      @Override
      @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
      public void onVisibilityChange(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
          if (mControlsHeight == 0) {
            // Measured only while still 0, so a controller of height 0 is measured again on each
            // call.
            mControlsHeight = mediaController != null ? mediaController.getHeight() : 0;
          }
          if (mShortAnimTime == 0) {
            mShortAnimTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
          }
        }

        // Puts the playback bar into the same state as the system UI; each show also re-arms the
        // auto-hide.
        showControls(visible);

        if (visible && AUTO_HIDE) {
          // Schedule a hide().
          delayedHide(AUTO_HIDE_DELAY_MILLIS);
        }
      }
    });

    // Set up the user interaction to manually show or hide the system UI.
    contentView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // This runs before toggle() flips the system UI, so it sees the visibility from before the
        // click.
        if(PlayerActivity.this.mediaController != null) {
          if(mSystemUiHider.isVisible()) {
            showControls();
          }else {
            showControls(false);
          }
        }
        mSystemUiHider.toggle();
      }
    });

    Intent intent = getIntent();
    contentUri = intent.getData();
    contentType = intent.getIntExtra(CONTENT_TYPE_EXTRA, 2);
    contentId = intent.getStringExtra(CONTENT_ID_EXTRA);
    resumePosition = intent.getIntExtra("resume", 0);

    this.watcher = intent.getParcelableExtra("watcher");
    this.mMediaId = intent.getLongExtra("media_id", 0);

    this.mCurrentUrl = contentUri.toString();
    // Must run before any watcher report, since it fills mPpName and mUserId, which WatcherSender
    // receives.
    this.parseUrl(this.mCurrentUrl);

    mediaController = (MediaController) findViewById(R.id.mtvl_media_controller);
    // Touching the bar pushes back the hiding of the system UI.
    mediaController.setOnTouchListener(mDelayHideTouchListener);

    surfaceView = (VideoSurfaceView) findViewById(R.id.surface_view);
    surfaceView.getHolder().addCallback(this);

    mImageLoader = new ImageLoader(requestQueue, new BitmapLRUCache(this));

    DemoUtil.setDefaultCookieManager();

  }

  /**
   * Reads the "u" query parameter as the current token; the user id is its
   * third "_"-separated part.
   * @param url
   */
  protected void parseUrl(String url) {
    Map<String, String> mapParams = null;

    try {
      mapParams = Utils.splitQuery(new URL(url));
    } catch (Exception e) {}

    this.mCurrentToken = mapParams.get("u");

    // For example, a URL with u=ab_cd_42 gives a token and mPpName of "ab_cd_42" and a user id of
    // "42"; a token with fewer than three parts makes this index throw.
    String[] splited = this.mCurrentToken.split("_");
    this.mPpName = this.mCurrentToken;
    this.mUserId = splited[2];

  }

  @Override
  public String getCurrentTimeZone() {
    // Falls back to the named zone when the preference has not been set.
    return prefs.getString("live_tz_name", "Europe/Moscow");
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Trigger the initial hide() shortly after the activity has been
    // created, to briefly hint to the user that UI controls
    // are available.
    delayedHide(100);
  }

  @Override
  public void onResume() {
    super.onResume();
    // onPause releases the player, so after a pause this builds a new one, which seeks back to
    // playerPosition.
    if (player == null) {
      preparePlayer();
    } else {
      player.setBackgrounded(false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    releasePlayer();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releasePlayer();
  }

  // OnClickListener methods

  @Override
  public void onClick(View view) {
  }

  // Internal methods

  private VideoPlayer.RendererBuilder getRendererBuilder() {
    String userAgent = DemoUtil.getUserAgent(this);
    switch (contentType) {
      case 3:
        // HLS gets the URL as a string plus the content id; the default builder takes the Uri.
        return new HlsRendererBuilder(userAgent, mCurrentUrl, contentId);
      default:
        return new DefaultRendererBuilder(this, contentUri, null);
    }
  }

  protected void preparePlayer() {
    boolean playerWasNull = false;
    if (player == null) {
      playerWasNull = true;
      player = new VideoPlayer(getRendererBuilder());
      player.addListener(this);
      player.setTextListener(this);
      player.setMetadataListener(this);
      // Returns to the position saved by the last release; on the first build this is 0.
      player.seekTo(playerPosition);
      playerNeedsPrepare = true;
      eventLogger = new EventLogger();
      eventLogger.startSession();
      player.addListener(eventLogger);
      player.setInfoListener(eventLogger);
      player.setInternalErrorListener(eventLogger);
    }
    // A positive resume position from the intent is applied on the first prepare only; later
    // prepares return to the playerPosition saved by releasePlayer().
    if (resumePosition > 0 ) {
      player.seekTo(resumePosition * 1000);
      resumePosition = 0;
    }
    if (playerNeedsPrepare) {
      player.prepare();
      playerNeedsPrepare = false;
    }
    // The surface may not exist yet; surfaceCreated passes it to the player again once it does.
    player.setSurface(surfaceView.getHolder().getSurface());
    player.setPlayWhenReady(true);
    if (playerWasNull) {
      // The controller is linked only to a newly built player, since an existing one is already
      // linked.
      prepareMediaController();
    }
  }

  private void prepareMediaController() {
    mediaController.setMediaPlayer(player.getPlayerControl());
  }

  private void releasePlayer() {
    // Stopped first so the periodic task cannot send while the player is being released.
    watcherStop();
    if (player != null) {
      // Saved for the next preparePlayer; when positive it is also reported once, as whole
      // seconds.
      playerPosition = player.getCurrentPosition();
      if (playerPosition > 0) {
        (new WatcherSender(watcher, mPpName, mUserId, mMediaId, (int) (playerPosition / 1000))).execute();
      }
      player.release();
      player = null;
      // Detaching makes the controller's progress loop stop on its next tick, and its buttons do
      // nothing.
      mediaController.setMediaPlayer(null);
      eventLogger.endSession();
      eventLogger = null;
    }
    mHideHandler.removeCallbacks(mHideRunnable);
  }

  // Player.Listener implementation

  @Override
  @SuppressLint("SwitchIntDef")
  public void onStateChanged(boolean playWhenReady, int playbackState) {
    String text = "playWhenReady=" + playWhenReady + ", playbackState=";
    switch(playbackState) {
      case ExoPlayer.STATE_BUFFERING:
        text += "buffering";
        bufferingIndicator.setVisibility(View.VISIBLE);
        break;
      // Playback end returns RESULT_OK with the final state in the "state" extra and closes the
      // activity.
      case ExoPlayer.STATE_ENDED:
        text += "ended";
        bufferingIndicator.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.putExtra("state", playbackState);
        setResult(RESULT_OK, intent);
        finish();
        break;
      case ExoPlayer.STATE_IDLE:
        text += "idle";
        bufferingIndicator.setVisibility(View.GONE);
        break;
      case ExoPlayer.STATE_PREPARING:
        text += "preparing";
        bufferingIndicator.setVisibility(View.VISIBLE);
        break;
      case ExoPlayer.STATE_READY:
        text += "ready";
        bufferingIndicator.setVisibility(View.GONE);
        break;
      default:
        text += "unknown";
        bufferingIndicator.setVisibility(View.GONE);
        break;
    }
    Log.i("PlayerActivity", text);

    // Stored after logging so updateWatcherMethod checks the newest state; buffering does not stop
    // the watcher, it only skips sends.
    this.mplaybackState = playbackState;
    this.mPlayWhenReady = playWhenReady;

    if (this.mPlayWhenReady && this.mplaybackState == ExoPlayer.STATE_READY)
      watcherStart();
  }

  @Override
  public void onError(Exception e) {
    String errorString = "Ошибка воспроизведения";
    Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    finish();
  }

  @Override
  public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
    // The ratio is the displayed width over height: 720 by 576 with pixel ratio 16/15 gives 768 /
    // 576 = 1.333; a height of 0 gives 1.
    surfaceView.setVideoWidthHeightRatio(
        height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
  }

  // User controls

  private void showControls() {
    showControls(true);
  }

  protected void showControls(boolean visible) {
    Log.i("PlayerActivity", "Show controls: " + visible);
    if (visible) {
      mediaController.show();
    } else {
      mediaController.hide();
    }
  }

  // VideoPlayer.TextListener implementation

  @Override
  public void onText(String text) {
  }

  // ID3Metadata.Listener

  @Override
  public void onId3Metadata(Map<String, Object> metadata) {
    for (int i = 0; i < metadata.size(); i++) {
      if (metadata.containsKey("TXXX")) {
        // The "TXXX" value is cast to TxxxMetadata only to log its description and value.
        TxxxMetadata txxxMetadata = (TxxxMetadata) metadata.get("TXXX");
        Log.i("PlayerActivity", String.format("ID3 TimedMetadata: description=%s, value=%s",
            txxxMetadata.description, txxxMetadata.value));
      }
    }
  }

  // SurfaceHolder.Callback implementation

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (player != null) {
      player.setSurface(holder.getSurface());
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Do nothing.
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (player != null) {
      player.blockingClearSurface();
    }
  }

  @SuppressLint("NewApi")
  private float getUserCaptionFontScaleV19() {
    // CaptioningManager is an API 19 service; SuppressLint only silences the lint NewApi check.
    CaptioningManager captioningManager =
        (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
    return captioningManager.getFontScale();
  }

  @SuppressLint("NewApi")
  private CaptionStyleCompat getUserCaptionStyleV19() {
    CaptioningManager captioningManager =
        (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
    return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
  }

}
