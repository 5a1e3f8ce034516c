/*
 * Two playback states, playing or paused, with no other data.
 */
package allview.allviewassistant.util;

public enum PlaybackStatus {
    PLAYING,
    PAUSED,
}
