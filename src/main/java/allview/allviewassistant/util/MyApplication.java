package allview.allviewassistant.util;

import allview.allviewassistant.R;

import android.app.Application;
import android.content.Context;

/**
 * The application class named in the manifest. It keeps the application context for the static
 * helpers, reads the server address and tracks which activities are visible.
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Set here, before any activity, service or receiver of the process runs.
        NetworkManager.BASE_URL = getResources().getString(R.string.server_url);

        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
