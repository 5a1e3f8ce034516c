/*
 * Notified once a wallpaper name has been stored for its category.
 */
package allview.allviewassistant.util;

interface WallpaperListenerListener {
    void onFinished();
}
