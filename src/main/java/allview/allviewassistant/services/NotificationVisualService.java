/*
 * Shows a floating view inflated from floating_widget_layout2 over other apps for as long as the
 * service lives. It appears only when the "floating_visible" preference is true and, on Android M
 * and later, overlay permission is already granted. onCreate makes that decision and adds the
 * view; onDestroy removes it.
 */
package allview.allviewassistant.services;

import allview.allviewassistant.R;
import allview.allviewassistant.util.MyApplication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class NotificationVisualService extends Service {

    private WindowManager mWindowManager;
    View mFloatingWidgetView;
    boolean shouldShow = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Defaults to false, so with no stored preference nothing is shown.
        shouldShow = getSharedPreferences("avi", MODE_PRIVATE).getBoolean("floating_visible",shouldShow);
        if (shouldShow){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later the permission check can also open the settings screen, but it
                // still returns false, so nothing is shown during this onCreate.
                shouldShow = checkDrawOverlayPermission();
            }
        }
        if (shouldShow){
            //Inflate the floating view layout we created
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFloatingWidgetView = inflater.inflate(R.layout.floating_widget_layout2, null);

            int LAYOUT_FLAG;
            // Before O the legacy TYPE_PHONE window type is used; from O on, overlays must use
            // TYPE_APPLICATION_OVERLAY.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, and the window wraps
            // its content.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            //Add the view to the window
            mWindowManager.addView(mFloatingWidgetView, params);
        }
    }
    /**
     * Returns whether overlays are allowed; when they are not, it opens the overlay settings only
     * once profile_initial_permission exceeds 3, a count this method never changes.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean checkDrawOverlayPermission() {
        /** check if we already  have permission to draw over other apps */
        if (!Settings.canDrawOverlays(MyApplication.getAppContext())) {
            /** if not construct intent to request permission */
            Log.v("App","Requesting Permission" + Settings.canDrawOverlays(MyApplication.getAppContext()));
            if (getSharedPreferences("avi", MODE_PRIVATE).getInt("profile_initial_permission", 0) > 3){
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

            }
            return false;
        } else {
            Log.v("App","We already have permission for it.");
            return true;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // the floating view exists only when it was shown
        if (mFloatingWidgetView != null) {
            mWindowManager.removeView(mFloatingWidgetView);
        }
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
