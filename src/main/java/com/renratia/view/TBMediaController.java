/*
 * Drives a play/pause button and a seek bar that are inflated into a parent view, and uses the
 * seek bar to move a VideoView's position. The seek bar stays disabled and its callbacks do
 * nothing until setVideoLengthMillis supplies the length and marks the video prepared. After that,
 * bar progress from 0 to SEEK_MAX maps linearly onto the length, and dragging pauses a playing
 * video and restarts it on release.
 */
package com.renratia.view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.renratia.R;

/**
 * Customized MediaController implementation.
 *
 */
public class TBMediaController {

    //---------------------------------------------------------------------
    // DECLARATIONS
    //---------------------------------------------------------------------
    private static final int SEEK_MAX = 1000;

    /**
     * Holds -1 until a length is supplied; the prepared flag keeps it out of any seek before then.
     */
    private long videoLengthMillis = -1;
    private boolean videoViewPrepared = false;

    /**
     * Set only when a drag paused a playing video, so releasing the bar restarts playback only in
     * that case.
     */
    private boolean shouldResumePlayer = false;

    private ImageButton mPausePlayButton;
    private SeekBar mSeekBar;
    private ViewGroup mContainer;
    private VideoView mVideoView;

    //---------------------------------------------------------------------
    // METHODS
    //---------------------------------------------------------------------
    public TBMediaController(final ViewGroup parent, final VideoView videoView, final Context context) {
        mVideoView = videoView;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService
            (Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with the parent as root attaches the layout to it and returns the parent, so
        // the view lookups below search the whole parent.
        mContainer = (ViewGroup) inflater.inflate(R.layout
            .mediacontroller_layout, parent);

        mPausePlayButton = mContainer.findViewById(R.id.mediacontroller_playpause);
        mSeekBar = mContainer.findViewById(R.id.mediacontroller_seekbar);

        init();
    }

    public void init() {
        mPausePlayButton.setImageResource(android.R.drawable.ic_media_play);

        mSeekBar.setMax(SEEK_MAX);
        mSeekBar.setProgress(0);
        mSeekBar.setOnSeekBarChangeListener(new TBOnSeekBarChangeListener());
        mSeekBar.setEnabled(false);
    }

    private void onDestroy() {
        videoViewPrepared = false;

        mVideoView.setOnPreparedListener(null);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            mVideoView.setOnInfoListener(null);
        }

        mSeekBar.setEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(null);

        mVideoView = null;
        mSeekBar = null;
        mPausePlayButton = null;
    }

    public void setVideoLengthMillis(long videoLengthMillis) {
        this.videoLengthMillis = videoLengthMillis;
        mSeekBar.setEnabled(true);
        videoViewPrepared = true;
    }

    private final class TBOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(!videoViewPrepared) {
                return;
            }

            // Maps progress onto milliseconds: a 120000 ms video at progress 250 seeks to 120000 *
            // 250 / 1000 = 30000 ms, and because the product is a long it cannot overflow before
            // the division.
            mVideoView.seekTo((int)(videoLengthMillis * progress / SEEK_MAX));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(!videoViewPrepared) {
                return;
            }

            if(mVideoView.isPlaying()) {
                mVideoView.pause();
                shouldResumePlayer = true;
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(!videoViewPrepared) {
                return;
            }

            if(shouldResumePlayer) {
                shouldResumePlayer = false;
                mVideoView.start();
            }
        }
    }
}
