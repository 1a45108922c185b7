/*
 * Drives a custom playback bar for a MediaPlayerControl, with time labels, a seek bar and a
 * play/pause button, all refreshed from the player. One Handler runs two self-rescheduling loops.
 * The progress loop refreshes the bar about once a second while the bar is shown and the player is
 * playing. The seek loop moves the bar every 30 ms while a seek key is held. onStartSeek and
 * onEndSeek must come in pairs: the bar moves freely during the seek, and only onEndSeek passes
 * the position to the player. setMediaPlayer must supply a player before anything is read from it.
 */
package com.fenbevan.tv.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbevan.tv.R;

public class MediaController extends RelativeLayout {
	private static final String TAG = MediaController.class.getName();
	private MediaPlayerControl player;
	private SeekBar mProgress;
	private TextView totalTime;
	private TextView currTime;
	private Button playPauseBtn;
	public static final int SEEKING_NONE = 0;
	public static final int SEEKING_FF = 1;
	public static final int SEEKING_REW = 2;
	/**
	 * Holds one of the SEEKING_ constants; while it is not SEEKING_NONE the progress loop stops
	 * and bar moves do not seek the player.
	 */
	private int mSeeking = SEEKING_NONE;
	/**
	 * Counts SEEK ticks since the current key seek began, capped at 100; getSeekIncrement picks
	 * the step size from it.
	 */
	private int seekNumber = 0;

	/**
	 * True between show() and hide(); it guards both so each acts only once per state change.
	 */
	private boolean mShowing = false;
	private boolean mDragging = false;
	private static final int SEEK = 3;
	private static final int SHOW_PROGRESS = 2;
	private static final int FADE_OUT = 1;

	/**
	 * Created with no Looper argument, so it posts to the Looper of the thread that builds the
	 * view, where every loop below runs.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos;
			switch (msg.what) {
			case SHOW_PROGRESS:
				// The progress loop ends itself when the bar is hidden, dragged, key-seeking or
				// paused. show(), onStopTrackingTouch(), onEndSeek(), setMediaPlayer() and
				// playPause() start it again.
				if (player == null || mDragging || mSeeking != SEEKING_NONE
						|| !mShowing || !player.isPlaying()) {
					return;
				}
				pos = setProgress();
				Log.i(TAG, "SHOW_PROGRESS");
				msg = obtainMessage(SHOW_PROGRESS);
				// Aligns the next refresh with the next whole second of playback: at pos 12,340
				// the delay is 1000 - 340 = 660 ms, so the label changes near 13,000.
				sendMessageDelayed(msg, 1000 - (pos % 1000));
				break;

			case FADE_OUT:
				hide();
				break;

			case SEEK:
				if (player == null || mSeeking == SEEKING_NONE) {
					return;
				}
				// The cap holds the step at its largest size and keeps the counter from growing
				// while the key stays down.
				if (seekNumber < 100)
					seekNumber++;
				adjustProgressBar();
				msg = obtainMessage(SEEK);
				// With one tick every 30 ms, the step grows to 10 s after about 0.6 s of holding
				// and to 30 s after about 3 s.
				sendMessageDelayed(msg, 30);
				break;
			}
		}
	};

	public MediaController(Context context) {
		super(context);
		init();
	}

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MediaController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.mtvl_media_controller, this);

		currTime = (TextView) findViewById(R.id.currTime);
		totalTime = (TextView) findViewById(R.id.totalTime);
		mProgress = (SeekBar) findViewById(R.id.progressBar);
		playPauseBtn = (Button) findViewById(R.id.playPauseButton);

		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDragging = false;
				// Restarts the progress loop, which stopped itself while mDragging was true.
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mDragging = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (player != null) {
					// The labels follow the bar whether it moves from a refresh, a drag or a key
					// seek.
					MediaController.this.updateTime(progress,
							player.getDuration());

					if (fromUser) {
						// A touch drag during a key seek does not seek; the key-seek position is
						// applied in onEndSeek.
						if (mSeeking == SEEKING_NONE)
							player.seekTo(progress);
					}
				}
			}
		});

		playPauseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPause();
			}
		});

		// The initial visibility comes from the layout. hide() does nothing here because mShowing
		// starts false, and show() only starts the loop, which stops at once while there is no
		// player.
		if (this.getVisibility() == View.VISIBLE) {
			show();
		} else {
			hide();
		}

	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		if (player == null)
			return;
		
		// With a null player the method returned above, leaving the button as it was.
		this.playPauseBtn.setEnabled(true);

		if (this.player.isPlaying())
			playPauseBtn.setBackgroundResource(R.drawable.ic_action_pause);
		else
			playPauseBtn.setBackgroundResource(R.drawable.ic_action_play);
		// A loop that ended while there was no player starts again for a bar already shown.
		mHandler.removeMessages(SHOW_PROGRESS);
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	public void show() {
		if (mShowing) {
			return;
		}
		mShowing = true;
		setProgress();
		this.setVisibility(View.VISIBLE);
		playPauseBtn.requestFocus();
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	public void hide() {
		if (mShowing) {
			mShowing = false;
			setVisibility(View.GONE);
			mHandler.removeMessages(SHOW_PROGRESS);
		}
	}

	public void onStartSeek(int direction) {
		// Key auto-repeat calls this again while the key is held; the guard stops a second SEEK
		// chain. A direction other than FF or REW starts nothing.
		if (mSeeking != SEEKING_NONE)
			return;
		
		Log.i(TAG, "onStartSeek");
		
		if (direction == SEEKING_FF) {
			mSeeking = SEEKING_FF;
			mHandler.sendEmptyMessage(SEEK);
		} else if (direction == SEEKING_REW) {
			mSeeking = SEEKING_REW;
			mHandler.sendEmptyMessage(SEEK);
		}
	}

	public void onEndSeek() {
		Log.i(TAG, "onEndSeek");
		// Resetting the counter makes the next seek start again at the 1 s step.
		seekNumber = 0;
		mSeeking = SEEKING_NONE;
		if (player != null)
			player.seekTo(mProgress.getProgress());
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	public void onError() {
		playPauseBtn.setEnabled(false);
	}

	private int setProgress() {
		// Returns 0 when there is nothing to read, including during a drag, so a refresh never
		// overwrites the bar under the user's finger.
		if (player == null || mDragging) {
			return 0;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		if (mProgress != null) {
			// When the duration is unknown (0 or less), the bar keeps its old max and position,
			// but the buffer mark and time labels are still set.
			if (duration > 0) {
				mProgress.setMax(duration);
				mProgress.setProgress(position);
			}
			int percent = player.getBufferPercentage();
			// Converts buffer percent to milliseconds on the bar's scale: 40 percent of 600,000
			// gives 240,000.
			mProgress.setSecondaryProgress(percent * duration / 100);
			updateTime(position, duration);
		}
		return position;
	}
	
	/**
	 * Updates time texts.
	 */
	private void updateTime(int position, int duration) {
		if (totalTime != null)
			totalTime.setText(stringForTime(duration));
		if (currTime != null)
			currTime.setText(stringForTime(position));
	}

	/**
	 * For example, 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05"; hours appear only
	 * when at least one full hour is present.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		} else {
			return String.format("%02d:%02d", minutes, seconds);
		}
	}

	public void playPause() {
		if (player == null) {
			return;
		}
		// The button icon always shows the action the next press will perform.
		if (player.isPlaying()) {
			player.pause();
			playPauseBtn.setBackgroundResource(R.drawable.ic_action_play);
		} else {
			player.start();
			playPauseBtn.setBackgroundResource(R.drawable.ic_action_pause);
			// The loop ended while paused.
			mHandler.removeMessages(SHOW_PROGRESS);
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}

	private void adjustProgressBar() {
		if (player == null)
			return;
		
		int duration = player.getDuration();
		int pos = mProgress.getProgress();
		
		if (mSeeking == SEEKING_FF) {
			pos += getSeekIncrement();
			
		} else if (mSeeking == SEEKING_REW) {
			pos -= getSeekIncrement();
		}
		
		// Clamps to the media range: rewinding 1000 from 500 gives -500, stored as 0.
		if (pos <= 0) pos = 0;
		if (pos > duration) pos = duration;
		
		mProgress.setProgress(pos);
	}

	/**
	 * Seek step grows the longer the seek key is held.
	 */
	private int getSeekIncrement() {
		// Thresholds are checked from the top, so 100 ticks or more gives 30 s, 21 to 99 gives 10
		// s, and anything lower gives 1 s.
		if (seekNumber >= 100) {
			return 30000;
		}else if (seekNumber > 20) {
			return 10000;
		} else {
			return 1000;
		}
	}

}
