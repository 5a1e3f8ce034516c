// Stand-in for Google Cast framework (com.google.android.gms.cast.framework.media.
// RemoteMediaClient, play-services-cast-framework): media control of a CastSession. load() keeps
// the media (getLoadedMedia, a test hook; getMediaInfo gives the last one) while the session is
// connected and tells the listeners.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoteMediaClient {

    private final CastSession session;
    private final List<Listener> listeners = new ArrayList<>();
    private final List<MediaInfo> loadedMedia = new ArrayList<>();
    private boolean playing;
    private long playPosition;

    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public synchronized void addListener(Listener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Returns nothing and finishes at once on the calling thread, unlike the real load, which
     * returns a PendingResult.
     */
    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        List<Listener> targets;
        synchronized (this) {
            if (!session.isConnected()) {
                return;
            }
            targets = new ArrayList<>(listeners);
        }
        for (Listener listener : targets) {
            listener.onSendingRemoteMediaRequest();
        }
        synchronized (this) {
            loadedMedia.add(mediaInfo);
            playing = autoplay;
            this.playPosition = playPosition;
        }
        for (Listener listener : targets) {
            listener.onStatusUpdated();
            listener.onMetadataUpdated();
        }
    }

    public synchronized MediaInfo getMediaInfo() {
        return loadedMedia.isEmpty() ? null : loadedMedia.get(loadedMedia.size() - 1);
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    /**
     * Never advances from the position given to load; the real client estimates it from playback
     * time.
     */
    public synchronized long getApproximateStreamPosition() {
        return playPosition;
    }

    /** Every media loaded through this client, oldest first (test hook). */
    public synchronized List<MediaInfo> getLoadedMedia() {
        return Collections.unmodifiableList(new ArrayList<>(loadedMedia));
    }

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }
}
