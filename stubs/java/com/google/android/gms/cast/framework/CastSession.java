// Stand-in for Google Cast framework (com.google.android.gms.cast.framework.CastSession,
// play-services-cast-framework): the session with the Cast device of the selected route. It keeps
// every message sent while connected (getSentMessages, a test hook) and the media loaded through
// its RemoteMediaClient; receiveMessage (a test hook) plays the receiver answering on a namespace.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastSession extends Session {

    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient;
    private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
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

    public synchronized void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) throws IOException {
        if (namespace == null || namespace.isEmpty()) {
            throw new IllegalArgumentException("namespace cannot be null or empty");
        }
        if (callbacks == null) {
            messageCallbacks.remove(namespace);
        } else {
            messageCallbacks.put(namespace, callbacks);
        }
    }

    public synchronized void sendMessage(String namespace, String message) {
        if (isConnected()) {
            sentMessages.add(new SentMessage(namespace, message));
        }
    }

    /** Messages sent while the session was connected, oldest first (test hook). */
    public synchronized List<SentMessage> getSentMessages() {
        return Collections.unmodifiableList(new ArrayList<>(sentMessages));
    }

    /**
     * Plays the receiver sending a message on a namespace (test hook). Returns false when nothing
     * listens on it.
     */
    public boolean receiveMessage(String namespace, String message) {
        Cast.MessageReceivedCallback callback;
        synchronized (this) {
            callback = isConnected() ? messageCallbacks.get(namespace) : null;
        }
        if (callback == null) {
            return false;
        }
        callback.onMessageReceived(castDevice, namespace, message);
        return true;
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
