// Stand-in for Google Cast framework (com.google.android.gms.cast.framework.media.
// CastMediaOptions, play-services-cast-framework): media notification and expanded controller
// settings. Not kept: this stand-in shows no media notification.
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {

    private CastMediaOptions() {
    }

    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public Builder setExpandedControllerActivityClassName(String className) {
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
