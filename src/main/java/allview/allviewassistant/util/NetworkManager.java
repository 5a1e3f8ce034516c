package allview.allviewassistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Server address, the allow-list used with Uri.encode and the stored login token.
 */
public class NetworkManager {

    /**
     * Root of the server, ending with "/". Filled from the string resource server_url in
     * MyApplication.onCreate.
     */
    public static String BASE_URL;

    /**
     * Characters Uri.encode leaves as they are, so a whole URL keeps its scheme, path and query
     * separators while spaces, diacritics and '+' (which a query reads as a space) get
     * percent-encoded.
     */
    public static String ALLOWED_URI_CHARS = "@#&=*-_.,:!?()/~'%";

    private static RequestQueue sQueue;

    /**
     * The one request queue that the syncs, forecasts, commands, suggestions and wallpapers share,
     * started on first use.
     */
    public static RequestQueue getQueue(Context context) {
        if (sQueue == null)
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        return sQueue;
    }

    /**
     * Returns null when nobody is logged in.
     */
    public static String getToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        return sharedPreferences.getString("token", null);
    }

    /**
     * A null token removes the stored one (logout).
     */
    public static void setToken(Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        if (token == null) {
            editor.remove("token");
        } else {
            editor.putString("token", token);
        }
        editor.commit();
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
