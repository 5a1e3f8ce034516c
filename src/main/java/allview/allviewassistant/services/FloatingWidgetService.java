package allview.allviewassistant.services;

import allview.allviewassistant.R;
import allview.allviewassistant.util.MyApplication;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Fereastra plutitoare (overlay) care arata notificarea citita de MediaPlayerService, cu
 * butoanele "opreste" si "amana". Butoanele trimit catre MediaPlayerService aceleasi actiuni ca
 * butoanele notificarii media (ACTION_PAUSE si ACTION_NEXT).
 */
public class FloatingWidgetService extends Service {

    private static FloatingWidgetService ourInstance;

    // fereastra si view-ul afisat; raman null cat timp nu se arata nimic
    private static WindowManager mWindowManager;
    private static View mFloatingWidgetView;

    /**
     * Nu intoarce niciodata null: fara serviciu pornit intoarce o instanta neatasata, folosita
     * doar pentru checkDrawOverlayPermission.
     */
    public static FloatingWidgetService getInstance() {
        if (ourInstance == null) {
            return new FloatingWidgetService();
        } else
            return ourInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ourInstance = this;
    }

    /**
     * Ca in NotificationVisualService, dar cu contextul aplicatiei, deoarece instanta poate fi
     * neatasata. Ecranul de permisiune se deschide doar dupa ce profile_initial_permission
     * depaseste 3.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean checkDrawOverlayPermission() {
        Context context = MyApplication.getAppContext();
        if (!Settings.canDrawOverlays(context)) {
            Log.v("App", "Requesting Permission" + Settings.canDrawOverlays(context));
            if (context.getSharedPreferences("avi", MODE_PRIVATE).getInt("profile_initial_permission", 0) > 3) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            return false;
        } else {
            Log.v("App", "We already have permission for it.");
            return true;
        }
    }

    /**
     * Arata (sau actualizeaza) fereastra cu aplicatia, titlul si textul notificarii.
     */
    public static void showSpokenNotification(final Context context, NewNotification newNotification) {
        if (mFloatingWidgetView == null) {
            mWindowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mFloatingWidgetView = inflater.inflate(R.layout.floating_widget_layout, null);

            int LAYOUT_FLAG;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP;

            mFloatingWidgetView.findViewById(R.id.floating_opreste).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMediaPlayerAction(context, MediaPlayerService.ACTION_PAUSE);
                }
            });
            mFloatingWidgetView.findViewById(R.id.floating_amana).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMediaPlayerAction(context, MediaPlayerService.ACTION_NEXT);
                }
            });

            mWindowManager.addView(mFloatingWidgetView, params);
        }

        // numele aplicatiei care a trimis notificarea; daca nu se gaseste ramane pachetul
        String appName = newNotification.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        try {
            appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(newNotification.getPackageName(), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView appTextView = mFloatingWidgetView.findViewById(R.id.floating_app);
        TextView titleTextView = mFloatingWidgetView.findViewById(R.id.floating_title);
        TextView textTextView = mFloatingWidgetView.findViewById(R.id.floating_text);
        appTextView.setText(appName);
        titleTextView.setText(newNotification.getTitle() != null ? newNotification.getTitle() : "");
        textTextView.setText(newNotification.getText() != null ? newNotification.getText() : "");
    }

    /**
     * Scoate fereastra. Daca nu e afisata, mWindowManager e null si apelantul prinde
     * NullPointerException.
     */
    public static void hideSpokenNotification(Context context) {
        mWindowManager.removeView(mFloatingWidgetView);
        mWindowManager = null;
        mFloatingWidgetView = null;
    }

    // citirea a fost oprita din notificarea media: fereastra nu mai ramane pe ecran
    public static void opreste() {
        removeWidget();
    }

    // citirea a fost amanata din notificarea media: fereastra nu mai ramane pe ecran
    public static void amana() {
        removeWidget();
    }

    private static void removeWidget() {
        if (mWindowManager != null && mFloatingWidgetView != null) {
            mWindowManager.removeView(mFloatingWidgetView);
        }
        mWindowManager = null;
        mFloatingWidgetView = null;
    }

    private static void sendMediaPlayerAction(Context context, String action) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeWidget();
        ourInstance = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
