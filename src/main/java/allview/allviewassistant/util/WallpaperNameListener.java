/*
 * Handles the wallpaper name returned by the server, read as a String. If a local file with that
 * name exists, the name is stored under "wallpaper_path_" plus the category and onFinished is
 * called at once. Otherwise the image is requested by name, and WallpaperListener saves it, stores
 * the same key and calls onFinished after the download.
 */
package allview.allviewassistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.io.File;

class WallpaperNameListener implements Response.Listener {
    int wallpaper_category;
    WallpaperListenerListener wallpaperListenerListener;

    public WallpaperNameListener(int wallpaper_category, WallpaperListenerListener wallpaperListenerListener) {
        this.wallpaper_category = wallpaper_category;
        this.wallpaperListenerListener = wallpaperListenerListener;
    }

    @Override
    public void onResponse(Object response) {

        String url = NetworkManager.BASE_URL + "/api/getWallpaperFile?name=" + response;
        // The name is appended raw, then the whole URL is encoded, so any character outside
        // NetworkManager.ALLOWED_URI_CHARS is percent-encoded.
        url = Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);

        // A file already saved under this name is reused without downloading it again.
        File file = DailyRoutineManager.getOutputMediaFile((String) response);
        if (file != null && file.exists()) {
            SharedPreferences sharedPreferences = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("wallpaper_path_" + wallpaper_category, (String) response);
            editor.commit();

            if (wallpaperListenerListener != null) {
                wallpaperListenerListener.onFinished();
            }

        } else {
            RequestQueue queue = NetworkManager.getQueue(MyApplication.getAppContext());
            // The image is decoded to at most 1080×1920, on the queue of the name request. No
            // error listener is passed, so a failed download never calls onFinished.
            ImageRequest request = new ImageRequest(url, new WallpaperListener(wallpaper_category, wallpaperListenerListener, response.toString()), 1080, 1920, null, null);
            queue.add(request);
        }
    }
}
