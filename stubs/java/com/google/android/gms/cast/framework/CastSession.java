// Stand-in for Google Cast framework (com.google.android.gms.cast.framework.CastSession,
// play-services-cast-framework): the session with the Cast device of the selected route. It keeps
// every message sent while connected (getSentMessages, a test hook).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CastSession extends Session {

    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient;
    private final List<SentMessage> sentMessages = new ArrayList<>();

    CastSession(CastDevice castDevice, String sessionId) {
        super(sessionId);
        this.castDevice = castDevice;
        this.remoteMediaClient = new RemoteMediaClient(this);
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    /**
     * The callback is never stored or called in this stub, unlike the real session, which passes
     * it the receiver's messages.
     */
    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) throws IOException {
        if (namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException("namespace cannot be null or empty");
        }
    }

    /**
     * Only records the message and returns nothing; the real method returns a PendingResult.
     */
    public synchronized void sendMessage(String namespace, String message) {
        if (isConnected()) {
            sentMessages.add(new SentMessage(namespace, message));
        }
    }

    /** Messages sent while the session was connected, oldest first (test hook). */
    public synchronized List<SentMessage> getSentMessages() {
        return Collections.unmodifiableList(new ArrayList<>(sentMessages));
    }

    public static final class SentMessage {
        public final String namespace;
        public final String message;

        SentMessage(String namespace, String message) {
            this.namespace = namespace;
            this.message = message;
        }

        @Override
        public String toString() {
            return namespace + ": " + message;
        }
    }
}
