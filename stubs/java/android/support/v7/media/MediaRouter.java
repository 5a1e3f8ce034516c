// Stand-in for the support library's mediarouter-v7 (android.support.v7.media.MediaRouter),
// which is not served: media route discovery and selection. There is no network discovery here:
// there are no routes until a test or run plays a device with the static addRoute(...) hooks
// (removeRoute / removeAllRoutes take them away). Registered callbacks hear onRouteAdded,
// onRouteRemoved, onRouteSelected and onRouteUnselected, posted to the main looper. The Cast
// stand-in (CastContext) listens here and starts a Cast session when a route whose extras carry
// a CastDevice is selected.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouter {

    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int UNSELECT_REASON_UNKNOWN = 0;
    public static final int UNSELECT_REASON_DISCONNECTED = 1;

    private static final MediaRouter router = new MediaRouter();

    private final List<Callback> callbacks = new ArrayList<>();
    private final List<RouteInfo> routes = new ArrayList<>();
    private RouteInfo selectedRoute;

    private MediaRouter() {
    }

    public static MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        return router;
    }

    /**
     * Holds only the routes added through the hooks below; the support library's list always
     * includes a default route, which this stub never has.
     */
    public synchronized List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(new ArrayList<>(routes));
    }

    /**
     * The selector and flags are only checked, never used, so every callback hears of every route
     * and no discovery starts; in the support library the selector filters the events a callback
     * gets, and CALLBACK_FLAG_REQUEST_DISCOVERY starts a scan.
     */
    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (selector == null || callback == null) {
            throw new IllegalArgumentException("selector and callback must not be null");
        }
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void selectRoute(final RouteInfo route) {
        if (route == null) {
            throw new IllegalArgumentException("route must not be null");
        }
        synchronized (this) {
            if (route == selectedRoute || !routes.contains(route)) {
                return;
            }
        }
        unselect(UNSELECT_REASON_UNKNOWN);
        synchronized (this) {
            selectedRoute = route;
        }
        dispatch(new Event() {
            @Override
            public void deliver(Callback callback) {
                callback.onRouteSelected(MediaRouter.this, route);
            }
        });
    }

    /**
     * This leaves no route selected at all; the support library instead falls back to selecting
     * its default route.
     */
    public void unselect(int reason) {
        final RouteInfo route;
        synchronized (this) {
            route = selectedRoute;
            selectedRoute = null;
        }
        if (route != null) {
            dispatch(new Event() {
                @Override
                public void deliver(Callback callback) {
                    callback.onRouteUnselected(MediaRouter.this, route);
                }
            });
        }
    }

    /** Plays a Cast device appearing on the network (test/run hook). */
    public static RouteInfo addRoute(String id, String name, String description) {
        Bundle extras = new Bundle();
        new CastDevice(id, name).putInBundle(extras);
        return addRoute(id, name, description, extras);
    }

    /** Plays a media route appearing with the given extras (test/run hook). */
    public static RouteInfo addRoute(String id, String name, String description, Bundle extras) {
        final RouteInfo route = new RouteInfo(id, name, description, extras);
        synchronized (router) {
            for (RouteInfo existing : router.routes) {
                if (existing.id.equals(id)) {
                    throw new IllegalArgumentException("A route with id " + id + " exists already");
                }
            }
            router.routes.add(route);
        }
        router.dispatch(new Event() {
            @Override
            public void deliver(Callback callback) {
                callback.onRouteAdded(router, route);
            }
        });
        return route;
    }

    /** Plays a device leaving the network; a selected route is unselected first (hook). */
    public static boolean removeRoute(String id) {
        RouteInfo found = null;
        synchronized (router) {
            for (RouteInfo route : router.routes) {
                if (route.id.equals(id)) {
                    found = route;
                }
            }
        }
        if (found == null) {
            return false;
        }
        boolean selected;
        synchronized (router) {
            selected = found == router.selectedRoute;
        }
        if (selected) {
            router.unselect(UNSELECT_REASON_DISCONNECTED);
        }
        synchronized (router) {
            router.routes.remove(found);
        }
        final RouteInfo removed = found;
        router.dispatch(new Event() {
            @Override
            public void deliver(Callback callback) {
                callback.onRouteRemoved(router, removed);
            }
        });
        return true;
    }

    /** Removes every route, as removeRoute does (test hook). */
    public static void removeAllRoutes() {
        for (RouteInfo route : router.getRoutes()) {
            removeRoute(route.id);
        }
    }

    private void dispatch(final Event event) {
        final List<Callback> targets;
        synchronized (this) {
            targets = new ArrayList<>(callbacks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : targets) {
                    event.deliver(callback);
                }
            }
        });
    }

    private interface Event {
        void deliver(Callback callback);
    }

    public static final class RouteInfo {
        private final String id;
        private final String name;
        private final String description;
        private final Bundle extras;

        RouteInfo(String id, String name, String description, Bundle extras) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.extras = extras;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Bundle getExtras() {
            return extras;
        }

        @Override
        public String toString() {
            return "RouteInfo{id=" + id + ", name=" + name + "}";
        }
    }

    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
