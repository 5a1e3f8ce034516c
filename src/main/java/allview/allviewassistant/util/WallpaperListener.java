/*
 * Handles a downloaded wallpaper image. It saves the bitmap under its cache name through
 * DailyRoutineManager and records that name in the "avi" preferences under "wallpaper_path_" plus
 * the category. For category 3, for example, the key is "wallpaper_path_3". It then calls
 * onFinished if a listener was given.
 */
package allview.allviewassistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.android.volley.Response;

class WallpaperListener implements Response.Listener{
    int wallpaper_category;
    WallpaperListenerListener wallpaperListenerListener;
    String image_cache_name;

    public WallpaperListener(int wallpaper_category,WallpaperListenerListener wallpaperListenerListener,String image_cache_name) {
        this.wallpaper_category = wallpaper_category;
        this.wallpaperListenerListener = wallpaperListenerListener;
        this.image_cache_name = image_cache_name;
    }

    @Override
    public void onResponse(Object response) {
        System.gc();
        // The response is cast to Bitmap, as produced by the ImageRequest that
        // WallpaperNameListener creates.
        DailyRoutineManager.getInstance().saveWallpaper(image_cache_name, (Bitmap)response);
        SharedPreferences sharedPreferences = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("wallpaper_path_" + wallpaper_category, image_cache_name);
        // commit writes synchronously, so the path is stored before onFinished runs.
        editor.commit();
        System.gc();

        if (wallpaperListenerListener != null) {
            wallpaperListenerListener.onFinished();
        }
    }
}
