// Stand-in for Google Cast framework (com.google.android.gms.cast.framework.CastContext,
// play-services-cast-framework): the shared Cast state. It reads the app's OptionsProvider from
// the manifest meta-data com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME and
// watches the MediaRouter: when a route whose extras carry a CastDevice is selected, its
// SessionManager starts a CastSession with that device; when the route is unselected or removed,
// the session ends.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context context, CastOptions castOptions) {
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId()))
                .build();
        MediaRouter.getInstance(context).addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                // Selecting such a route connects a session at once, with no receiver launch
                // through Google Play services, unlike the real framework.
                CastDevice device = CastDevice.getFromBundle(route.getExtras());
                if (device != null) {
                    sessionManager.startSession(device);
                }
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                sessionManager.endCurrentSession();
            }
        }, 0);
    }

    /**
     * There is no main-thread check here, unlike the real method, which throws
     * IllegalStateException off the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            Context appContext = context.getApplicationContext();
            OptionsProvider provider = loadOptionsProvider(appContext);
            sharedInstance = new CastContext(appContext, provider.getCastOptions(appContext));
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    private static OptionsProvider loadOptionsProvider(Context context) {
        String className = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                className = metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Failed to read the manifest meta-data", e);
        }
        if (className == null) {
            throw new IllegalStateException("The OptionsProvider class must be named in the manifest meta-data " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
        }
        try {
            return Class.forName(className).asSubclass(OptionsProvider.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Failed to create the OptionsProvider " + className, e);
        }
    }
}
