// Stand-in for Google Cast framework (com.google.android.gms.cast.framework.media.
// NotificationOptions, play-services-cast-framework): the activity a media notification opens.
// Not kept: this stand-in shows no media notification.
package com.google.android.gms.cast.framework.media;

public class NotificationOptions {

    private NotificationOptions() {
    }

    public static class Builder {
        private final NotificationOptions options = new NotificationOptions();

        public Builder setTargetActivityClassName(String className) {
            return this;
        }

        public NotificationOptions build() {
            return options;
        }
    }
}
