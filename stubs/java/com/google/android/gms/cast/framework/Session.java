// Stand-in for Google Cast framework (com.google.android.gms.cast.framework.Session,
// play-services-cast-framework): a connection to a receiver, started by SessionManager when a
// Cast route is selected and ended when it is unselected.
package com.google.android.gms.cast.framework;

public abstract class Session {

    private final String sessionId;
    private boolean connected;

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }
}
