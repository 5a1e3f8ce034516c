// Stand-in for the YouTube Android Player API (com.google.android.youtube.player.
// YouTubeBaseActivity), which needs the YouTube app on the device. Here it is a plain Activity
// that hosts YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
