/*
 * Chooses and applies lock-screen wallpapers by time of day from files stored per category.
 * Category ints 0 to 4 serve as the server's category_id and as the suffix of the wallpaper_path_
 * prefs key that names a stored file. setLockScreen applies that file and then requests a new
 * download for the same category. rotateLockScreen and powerConnected throttle changes with
 * timestamps in the "avi" prefs; the text variants also arm an alarm that fires RemoveTextReceiver
 * ten minutes later.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.broadcast.RemoveTextReceiver;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class DailyRoutineManager {
    /**
     * Category codes; outside the ro locale setLockScreen maps the two _WITH_TEXT codes to MORNING
     * and NIGHT.
     */
    public static int MORNING = 0;

    public static int MORNING_WITH_TEXT = 1;
    public static int LUNCH = 2;
    public static int NIGHT = 3;
    public static int NIGHT_WITH_TEXT = 4;


    Drawable oldDrawable;
    CountDownTimer timer;

    private static DailyRoutineManager ourInstance;

    public static DailyRoutineManager getInstance() {
        if(ourInstance == null){
            ourInstance = new DailyRoutineManager();
        }
        return ourInstance;
    }

    private DailyRoutineManager() {

    }

    /**
     * Downloads run only while the MORNING path is still empty and write permission for external
     * storage is granted, since files are stored there by getOutputMediaFile.
     */
    public void initialiseWallpapers(){
        if(MyApplication.getAppContext() == null){
            return;
        }
        SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
        //find the first lockscreen if is empty
        if(prefs.getString("wallpaper_path_" + MORNING, "").equalsIgnoreCase("")){
            // if the permission is granted download all locs
            if (ContextCompat.checkSelfPermission(MyApplication.getAppContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                downloadAllWallpapers();
            }
        }
    }


    /**
     * Runs the five requests one after another in the order 1, 0, 2, 4, 3, each started from the
     * previous listener's onFinished. The error listener in downloadWallpaper never calls the
     * listener, so a request that fails stops the rest of the chain.
     */
    void downloadAllWallpapers(){
        downloadWallpaper(MORNING_WITH_TEXT, new WallpaperListenerListener() {
            @Override
            public void onFinished() {
                downloadWallpaper(MORNING, new WallpaperListenerListener() {
                    @Override
                    public void onFinished() {
                        downloadWallpaper(LUNCH, new WallpaperListenerListener() {
                            @Override
                            public void onFinished() {
                                downloadWallpaper(NIGHT_WITH_TEXT, new WallpaperListenerListener() {
                                    @Override
                                    public void onFinished() {
                                        downloadWallpaper(NIGHT, null);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The app's one request queue serves every call and the image downloads that follow. category is sent as category_id, and the listener may be null.
     */
    public static void downloadWallpaper(final int category, final WallpaperListenerListener wallpaperListenerListener){
        String url = NetworkManager.BASE_URL + "/api/getRandomWallpaperName?category_id=" + category;
        RequestQueue queue = NetworkManager.getQueue(MyApplication.getAppContext());

        // A failed request is dropped silently and the listener is not told.
        StringRequest postRequest = new StringRequest(Request.Method.GET, url, new WallpaperNameListener(category, wallpaperListenerListener), new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                    }
                }
        );
        queue.add(postRequest);
    }

    /**
     * Sets the night text wallpaper at most once per ten minutes and only at hours above 21 or
     * below 2, that is 22:00 to 01:59. Example: plugging in at 23:10 after a change at 23:05 does
     * nothing. Writing lastWallpaperTimestamp too makes rotateLockScreen wait its own 15 minutes
     * before replacing it.
     */
    public void powerConnected(){
        long millis = System.currentTimeMillis();
        SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);

        long lastWallpaperTimestamp = prefs.getLong("lastSleepWallpaperTimestamp",0);
        Calendar c = Calendar.getInstance();
        if(millis > (lastWallpaperTimestamp + 10*60*1000) && (c.get(Calendar.HOUR_OF_DAY) > 21 || c.get(Calendar.HOUR_OF_DAY) < 2)){
            NotificationsManager.sendSilentModeNotification();
            setLockScreen(NIGHT_WITH_TEXT);
            setRemoveTextAlarm();
            SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            editor.putLong("lastSleepWallpaperTimestamp", millis);
            editor.putLong("lastWallpaperTimestamp", millis);
            editor.commit();
        }
    }

    /**
     * Does nothing until 15 minutes have passed since lastWallpaperTimestamp.
     */
    public void rotateLockScreen() {
        long millis = System.currentTimeMillis();
        SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);

        long lastWallpaperTimestamp = prefs.getLong("lastWallpaperTimestamp", 0);
        String language = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());

        if(millis > (lastWallpaperTimestamp + 15*60*1000)) {

            Calendar currentTimeCalendar = Calendar.getInstance();
            Calendar lastWallpaperCalendar = Calendar.getInstance();
            lastWallpaperCalendar.setTimeInMillis(lastWallpaperTimestamp);

            // The text path needs three things: the last change was at hours 0 to 4 or 13 to 23,
            // it was over an hour ago, and now is hours 6 to 10. Example: last change 22:30, now
            // 07:00 gives the morning text wallpaper and the morning notifications; last change
            // 06:20, now 07:00 falls to the else branch and gives MORNING.
            if (((lastWallpaperCalendar.get(Calendar.HOUR_OF_DAY) < 5 || lastWallpaperCalendar.get(Calendar.HOUR_OF_DAY) > 12) && millis > (lastWallpaperTimestamp + 60*60*1000)) && (currentTimeCalendar.get(Calendar.HOUR_OF_DAY) > 5 && currentTimeCalendar.get(Calendar.HOUR_OF_DAY) < 11)) {
                setLockScreen(MORNING_WITH_TEXT);
                setRemoveTextAlarm();
                // These three notifications need their pref set to 1 and the ro locale.
                if (prefs.getInt("calendar_crestin_notificare", 0) == 1 && MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()).equalsIgnoreCase("ro")) {
                    NotificationsManager.sendOrthodoxCalendarNotification();
                }
                if (prefs.getInt("horoscop_notificare", 0) == 1 && MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()).equalsIgnoreCase("ro")) {
                    NotificationsManager.sendHoroscopNotification();
                }
                if (prefs.getInt("stiri_notificare", 0) == 1 && MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()).equalsIgnoreCase("ro")) {
                    NotificationsManager.sendNewsNotification();
                }

                // Both list notifications default to on when the key is absent.
                if (prefs.getBoolean("subscribe_todo", true)) {
                    NotificationsManager.sendListNotification(2);

                }
                if (prefs.getBoolean("subscribe_shopping", true)) {
                    NotificationsManager.sendListNotification(3);
                }
                prefs.getBoolean("notificari_vreme", true);

                // Unlike the check above, this one does not look at the locale.
                if(prefs.contains("stiri_notificare") && prefs.getInt("stiri_notificare",0) == 1){
                    NotificationsManager.sendNewsNotification();
                }
                NotificationsManager.sendNormalModeNotification();

            } else {
                // Hours 6 to 10 give MORNING, 12 to 19 LUNCH, and every other hour (0 to 5, 11, 20
                // to 23) NIGHT.
                if (currentTimeCalendar.get(Calendar.HOUR_OF_DAY) > 5 && currentTimeCalendar.get(Calendar.HOUR_OF_DAY) < 11) {
                    setLockScreen(MORNING);
                } else if (currentTimeCalendar.get(Calendar.HOUR_OF_DAY) > 11 && currentTimeCalendar.get(Calendar.HOUR_OF_DAY) < 20) {
                    setLockScreen(LUNCH);
                }else{
                    setLockScreen(NIGHT);
                }
            }
            // Stamped whichever branch ran, restarting the 15-minute wait.
            SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            editor.putLong("lastWallpaperTimestamp", millis);
            editor.commit();
        }
    }

    /**
     * The locale mapping comes first, so the prefs key and the follow-up download both use the
     * mapped category. When ecran_blocat_interactiv is off (it defaults to on), nothing is applied
     * or downloaded. A stored file is applied only on Android N and later, to the lock screen
     * alone through FLAG_LOCK. Once the setting check passes, a download for the category is
     * requested whether or not a file existed.
     */
    public static void setLockScreen(int lockType){
        String language = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());
        if(!language.equalsIgnoreCase("ro")){
            if(lockType == MORNING_WITH_TEXT){
                lockType = MORNING;
            }else if (lockType == NIGHT_WITH_TEXT){
                lockType = NIGHT;
            }
        }
        SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("ecran_blocat_interactiv", true)){
            return;
        }
        String wallpaperPath = prefs.getString("wallpaper_path_" + lockType, "");
        if (!wallpaperPath.equalsIgnoreCase("")) {
            File imgFile = DailyRoutineManager.getOutputMediaFile(wallpaperPath);
            try {
                final FileInputStream fis = new FileInputStream(imgFile);
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    try {
                       final WallpaperManager wallpaperManager = WallpaperManager.getInstance(MyApplication.getAppContext());
                        wallpaperManager.setStream(fis, null, true, WallpaperManager.FLAG_LOCK);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        downloadWallpaper(lockType, null);
    }

    /**
     * Writes the bitmap as PNG, which is lossless, so the quality value 90 is ignored. A null
     * target file or an I/O error is only logged.
     */
    public void saveWallpaper(String path, Bitmap bitmap) {
        File pictureFile = getOutputMediaFile(path);
        if (pictureFile == null) {
            Log.d("saveFile",
                    "Error creating media file, check storage permissions: ");
            return;
        }
        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("saveFile", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("saveFile", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Resolves path under <external storage>/Android/data/<package>/Files, creating that folder
     * and the first segment of path as a directory; returns null only when the Files folder cannot
     * be created. Example: path "1/a.png" creates Files/1 and returns Files/1/a.png.
     */
    public static File getOutputMediaFile(String path){
        String CUSTOM_FOLDER_NAME = "Files";
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory() +
                "/Android/data/"
                + MyApplication.getAppContext().getPackageName()
                + "/" + CUSTOM_FOLDER_NAME);
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        File f = new File(mediaStorageDir.getPath() + File.separator + path.split("/")[0]);
        f.mkdirs();

        return new File(mediaStorageDir.getPath() + File.separator + path);
    }

    /**
     * Fires RemoveTextReceiver ten minutes ahead on the elapsed-time clock, waking the device. The
     * same request code and intent give the same PendingIntent, so a new call replaces an alarm
     * that is still pending rather than adding a second.
     */
    public static void setRemoveTextAlarm(){
        AlarmManager alarmManager = (AlarmManager) MyApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(MyApplication.getAppContext(), RemoveTextReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getAppContext(),111,
                intent,0);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+10*60*1000, pendingIntent);
    }
}
