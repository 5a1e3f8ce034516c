// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.YouTubePlayer):
// the player handed to OnInitializedListener. YouTubePlayerView.StandInPlayer implements it.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void loadVideo(String videoId, int timeMillis);

    void cueVideo(String videoId);

    void play();

    void setFullscreen(boolean fullscreen);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }
}
