// Stand-in for Google Cast framework (com.google.android.gms.cast.framework.SessionManager,
// play-services-cast-framework): holds the current Cast session and tells the registered
// listeners (added and removed by the app) when CastContext starts one (a Cast route was
// selected) or ends it (unselected).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {

    private final List<Registration> registrations = new ArrayList<>();
    private CastSession currentSession;

    SessionManager() {
    }

    public synchronized CastSession getCurrentCastSession() {
        return currentSession;
    }

    public synchronized <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener == null) {
            throw new IllegalArgumentException("SessionManagerListener can't be null");
        }
        registrations.add(new Registration(listener, sessionClass));
    }

    public synchronized <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            if (registrations.get(i).listener == listener && registrations.get(i).sessionClass == sessionClass) {
                registrations.remove(i);
            }
        }
    }

    /**
     * Starting never fails here: listeners get onSessionStarting then onSessionStarted on the
     * caller's thread, and the start-failed, resume and suspend callbacks are never sent, unlike
     * the real framework.
     */
    void startSession(CastDevice device) {
        endCurrentSession();
        final CastSession session = new CastSession(device, UUID.randomUUID().toString());
        dispatch(session, new Event() {
            @Override
            public void deliver(SessionManagerListener<Session> listener) {
                listener.onSessionStarting(session);
            }
        });
        synchronized (this) {
            session.setConnected(true);
            currentSession = session;
        }
        dispatch(session, new Event() {
            @Override
            public void deliver(SessionManagerListener<Session> listener) {
                listener.onSessionStarted(session, session.getSessionId());
            }
        });
    }

    void endCurrentSession() {
        final CastSession session;
        synchronized (this) {
            session = currentSession;
        }
        if (session == null) {
            return;
        }
        dispatch(session, new Event() {
            @Override
            public void deliver(SessionManagerListener<Session> listener) {
                listener.onSessionEnding(session);
            }
        });
        synchronized (this) {
            session.setConnected(false);
            currentSession = null;
        }
        dispatch(session, new Event() {
            @Override
            public void deliver(SessionManagerListener<Session> listener) {
                // The error is always 0 here; the real framework passes why the session ended.
                listener.onSessionEnded(session, 0);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Session session, Event event) {
        List<Registration> targets;
        synchronized (this) {
            targets = new ArrayList<>(registrations);
        }
        for (Registration registration : targets) {
            if (registration.sessionClass == null || registration.sessionClass.isInstance(session)) {
                event.deliver((SessionManagerListener<Session>) registration.listener);
            }
        }
    }

    private interface Event {
        void deliver(SessionManagerListener<Session> listener);
    }

    private static final class Registration {
        final SessionManagerListener<? extends Session> listener;
        final Class<? extends Session> sessionClass;

        Registration(SessionManagerListener<? extends Session> listener, Class<? extends Session> sessionClass) {
            this.listener = listener;
            this.sessionClass = sessionClass;
        }
    }
}
