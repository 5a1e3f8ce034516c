// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.
// YouTubePlayerView), which plays through the YouTube app. Here it is a FrameLayout usable in
// layouts; initialize() answers (posted to the main looper) onInitializationSuccess with this
// view's StandInPlayer, or onInitializationFailure(DEVELOPER_KEY_INVALID) for an empty key. The
// player keeps the video it was told to load or cue and whether it plays; tests read them through
// getPlayer() or by casting the YouTubePlayer to StandInPlayer. The view shows the video id as
// text in place of the picture.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final StandInPlayer player = new StandInPlayer();
    private final TextView screen;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        screen = new TextView(context);
        screen.setGravity(Gravity.CENTER);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (developerKey == null || developerKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
                }
            }
        });
    }

    /** The player this view hands out (test hook). */
    public StandInPlayer getPlayer() {
        return player;
    }

    public class StandInPlayer implements YouTubePlayer {

        private String videoId;
        private boolean playing;

        @Override
        public void loadVideo(String videoId, int timeMillis) {
            this.videoId = videoId;
            playing = true;
            show();
        }

        @Override
        public void cueVideo(String videoId) {
            this.videoId = videoId;
            playing = false;
            show();
        }

        @Override
        public void play() {
            if (videoId != null) {
                playing = true;
                show();
            }
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
        }

        public String getVideoId() {
            return videoId;
        }

        public boolean isPlaying() {
            return playing;
        }

        private void show() {
            screen.setText(videoId == null ? "" : (playing ? "\u25B6 " : "") + videoId);
        }
    }
}
