// Stand-in for Google Cast SDK (com.google.android.gms.cast.Cast, play-services-cast): only the
// callback for messages a receiver sends on a custom namespace.
package com.google.android.gms.cast;

public final class Cast {

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
