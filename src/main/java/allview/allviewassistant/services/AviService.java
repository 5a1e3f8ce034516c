/*
 * Keeps the assistant running in the background and posts one shared notification that shows
 * either a foreground placeholder or the current weather. The first onStartCommand in a process
 * does one-time setup: it registers broadcast receivers, schedules a repeating weather alarm, goes
 * foreground, and asks AviLocationManager for an address whose locality drives the first weather
 * post. Static state (context, city, channel, the init flag and the call word lists) is shared
 * with the static helpers, which other components call without holding a service instance. A
 * call-notification path speaks a prompt, listens for a voice command, and fires the call
 * notification's matching accept or decline action. playAudio and serviceConnection start, bind
 * and signal MediaPlayerService.
 */
package allview.allviewassistant.services;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.broadcast.CloseNotificationsBroadcastReceiver;
import allview.allviewassistant.broadcast.OnErrorBuildNotification;
import allview.allviewassistant.broadcast.ScreenBroadcastReceiver;
import allview.allviewassistant.broadcast.SilentNotificationReceiver;
import allview.allviewassistant.broadcast.WeatherNotificationBroadcastReceiver;
import allview.allviewassistant.skills.ListSkill;
import allview.allviewassistant.skills.WeatherSkill;
import allview.allviewassistant.util.AviLocationListener;
import allview.allviewassistant.util.AviLocationManager;
import allview.allviewassistant.util.DateContact;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.NotificationsManager;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.VoiceNameListener;
import allview.allviewassistant.util.WeatherListener;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AviService extends Service {

    /**
     * Action of the broadcast playAudio sends when the player is already bound, in place of
     * starting and binding it again.
     */
    public static final String Broadcast_PLAY_NEW_AUDIO = "allview.allviewassistant.services.PlayNewAudio";
    /**
     * One id for the foreground, placeholder and weather notifications, so each new post replaces
     * the one shown before.
     */
    private static final int NOTIFICATION_ID = 4242;
    // value of Context.RECEIVER_NOT_EXPORTED (API 33)
    private static final int RECEIVER_FLAG_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;
    /**
     * Lowest SDK level (API 33) at which registerAppOnlyReceiver passes the not-exported flag.
     */
    private static final int SDK_RECEIVER_EXPORT_FLAGS = Build.VERSION_CODES.TIRAMISU;
    /**
     * Last locality from a location callback; it may be null, and sendWeatherNotification() then
     * falls back to the saved "last_known_location" preference.
     */
    private static String city;
    /**
     * Static, so it outlives a recreated service instance in the same process; onStartCommand runs
     * its setup only while this is false, and setAviServiceInitialised(false) lets the next start
     * run it again.
     */
    private static boolean aviServiceInitialised;
    /**
     * Receivers are kept in fields so onDestroy can pass the same instances to unregisterReceiver.
     */
    CloseNotificationsBroadcastReceiver closeNotificationsBroadcastReceiver;
    ScreenBroadcastReceiver screenBroadcastReceiver;
    SilentNotificationReceiver silentNotificationReceiver;
    /**
     * Set and cleared only by serviceConnection; playAudio reads it to choose between
     * start-and-bind and a broadcast.
     */
    boolean serviceBound = false;
    private MediaPlayerService player;

    /**
     * Assigned only by buildChannel, and only on API 26+, so it stays null on older devices.
     */
    static NotificationChannel channel;
    /**
     * Application context set on every onStartCommand; it stays null until the service has started
     * once, and the static weather helpers depend on it.
     */
    static Context context;
    /**
     * Both lists are rebuilt on each playCallNotification and compared with lowercased action
     * titles, e.g. a button titled "Answer" becomes "answer" and matches.
     */
    static ArrayList<String> listaAcceptaApel;
    static ArrayList<String> listaRespingeApel;
    public static void setAviServiceInitialised(boolean initialised) {
        aviServiceInitialised = initialised;
    }

    static void setCity(String city) {
        AviService.city = city;
    }

    /**
     * The screen-on, screen-off and power-connected receiver uses plain registerReceiver, while
     * the two receivers for this app's own action strings go through registerAppOnlyReceiver.
     */
    private void setupBroadcastReceivers() {
        IntentFilter filterScreenOn = new IntentFilter();
        filterScreenOn.addAction(Intent.ACTION_SCREEN_ON);
        filterScreenOn.addAction(Intent.ACTION_SCREEN_OFF);
        filterScreenOn.addAction(Intent.ACTION_POWER_CONNECTED);
        screenBroadcastReceiver = new ScreenBroadcastReceiver();
        registerReceiver(screenBroadcastReceiver, filterScreenOn);

        IntentFilter silentNotifications = new IntentFilter();
        silentNotifications.addAction("SET_SILENT_MODE");
        silentNotifications.addAction("SET_NORMAL_MODE");
        silentNotifications.addAction("DISMISS_SILENT_MODE");
        silentNotifications.addAction("DISMISS_NORMAL_MODE");
        silentNotificationReceiver = new SilentNotificationReceiver();
        registerAppOnlyReceiver(silentNotificationReceiver, silentNotifications);

        IntentFilter closeNotifications = new IntentFilter();
        closeNotifications.addAction("CLOSE_NOTIFICATIONS");
        closeNotificationsBroadcastReceiver = new CloseNotificationsBroadcastReceiver();
        registerAppOnlyReceiver(closeNotificationsBroadcastReceiver, closeNotifications);
    }

    /**
     * On API 33 and above the receiver is registered as not exported, so broadcasts from other
     * apps don't reach it; older versions take no flag.
     */
    private void registerAppOnlyReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= SDK_RECEIVER_EXPORT_FLAGS) {
            registerReceiver(receiver, filter, RECEIVER_FLAG_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Refreshed on every start, before the init check, so static helpers always see the latest
        // context even when setup is skipped.
        context = getApplicationContext();
        if (!aviServiceInitialised) {
            aviServiceInitialised = true;
            // Runs only on the first start with the flag false; a recreated instance with the flag
            // already true registers nothing, so its receiver fields stay null.
            setupBroadcastReceivers();

            // RTC doesn't wake the device; since the first trigger time is now, weatherIntent is
            // broadcast to WeatherNotificationBroadcastReceiver at once and then every three
            // hours.
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            Intent weatherIntent = new Intent(this, WeatherNotificationBroadcastReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324243, weatherIntent, 0);
            // Broadcast to OnErrorBuildNotification when the location lookup fails.
            Intent intentError = new Intent(this, OnErrorBuildNotification.class);

            // every 3 hours
            am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR * 3, pendingIntent);


            // Any exception from going foreground or from location setup is printed and dropped;
            // the init flag is already true, so a later start doesn't repeat this block.
            try {
                // no foreground notification on Android 8.0 / 8.1
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1) {
                    startForeground(NOTIFICATION_ID, getMyActivityNotification());
                }

                // On success the locality is cached and the first weather post is made under
                // NOTIFICATION_ID.
                AviLocationManager.getInstance(AviService.this).setupLocationListener(new AviLocationListener() {
                    @Override
                    public void onCompletion(Location location, Address address) {
                        setCity(address.getLocality());
                        sendWeatherNotification(address.getLocality(), NOTIFICATION_ID);
                    }

                    @Override
                    public void onError() {
                        AviService.this.getApplicationContext().sendBroadcast(intentError);

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // START_STICKY asks the system to recreate the service after it kills the process; the
        // static flag then starts false again in the new process.
        return START_STICKY;
    }

    /**
     * Passed to startForeground under NOTIFICATION_ID. Later weather posts use the same id and
     * channel and replace its content. Android rejects a foreground notification without a small
     * icon, or from API 26 without a registered channel.
     */
    private Notification getMyActivityNotification() {

        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, new Intent(this, AviService.class), 0);

        // On API 26+ the channel must be registered before the notification is built and posted,
        // or the foreground post is rejected.
        buildChannel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The channel id must match the one buildChannel creates, or API 26+ devices show nothing.
        return new NotificationCompat.Builder(this)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logo_round)
                .setChannelId("your_notification_id")
                .build();
    }

    /**
     * Creates a new channel object each call but never registers it; callers pass it to
     * createNotificationChannel, and registering an existing id again keeps the user's settings
     * for it.
     */
    static void buildChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("your_notification_id", "your_notification_name", NotificationManager.IMPORTANCE_HIGH);
            // VISIBILITY_PRIVATE hides the content on a secure lock screen and shows only the
            // app's basic entry.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableLights(true);
        }
    }

    /**
     * Posts a blank ongoing notification titled with app_name under NOTIFICATION_ID, replacing any
     * weather text shown; nothing is posted when MyApplication has no context.
     */
    public void showPlaceholderNotification() {
        buildChannel();
        NotificationCompat.Builder builder;
        // this is a placeholder
        if (MyApplication.getAppContext() != null) {
            builder = new NotificationCompat.Builder(MyApplication.getAppContext())
                    .setSmallIcon(R.drawable.logo_round)
                    .setContentTitle(MyApplication.getAppContext().getResources().getString(R.string.app_name))
                    .setContentText("")
                    .setAutoCancel(true)
                    .setColor(0x0FF31668)
                    .setOngoing(true);
        } else {
            builder = new NotificationCompat.Builder(MyApplication.getAppContext())
                    .setSmallIcon(R.drawable.logo_round)
                    .setContentTitle("AVI")
                    .setContentText("")
                    .setAutoCancel(true)
                    .setColor(0x0FF31668)
                    .setOngoing(true);
        }

        // add data and go to main activity
        if (MyApplication.getAppContext() != null) {
            Intent notificationIntent = new Intent(MyApplication.getAppContext(), MainActivity.class);
            // The weather post uses the same request code 0 and the same MainActivity target, so
            // both share one PendingIntent; FLAG_UPDATE_CURRENT makes whichever posts last set its
            // extras, and this post removes the "source" extra.
            PendingIntent contentIntent = PendingIntent.getActivity(MyApplication.getAppContext(),
                    0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            builder.setChannelId("your_notification_id");

            NotificationManager notificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channel != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            // Reuses NOTIFICATION_ID, so the foreground or weather notification is replaced, not
            // added to.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }


    /**
     * Waits six seconds on the main looper, then speaks and listens only when the notification is
     * a call and ServiceReceiver's last contact has both states true.
     */
    public static void playCallNotification(StatusBarNotification sbn) {
        listaAcceptaApel = new ArrayList<>();
        listaRespingeApel = new ArrayList<>();
        listaAcceptaApel.add("răspundeți");
        listaAcceptaApel.add("answer");
        listaRespingeApel.add("refuzați");
        listaRespingeApel.add("decline");
        listaRespingeApel.add("respinge");
        listaRespingeApel.add("respingere");
        listaRespingeApel.add("respingeți");
        listaRespingeApel.add("Respingeți");
        // A main-looper Handler lets this run from any thread, such as a notification listener
        // callback.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NotificationService.isCallNotification(sbn)) {
                    DateContact dateContact = ServiceReceiver.getUltimulContact();
                    // The stored contact is cleared before the check, so each contact triggers at
                    // most one prompt even if several call notifications arrive.
                    ServiceReceiver.setUltimulContact(null);
                    if (dateContact != null && dateContact.getInitialState() && dateContact.getSecondaryState()) {
                        playTextBothParts(sbn);

                    }
                }
            }
        }, 6000);

    }

    /**
     * Speaks the primire_apel_sec prompt, then on completion starts voice recording; the voice
     * action picks which of the call notification's buttons to press.
     */
    static void playTextBothParts(final StatusBarNotification sbn) {
        String textToSpeech;
        textToSpeech = MyApplication.getAppContext().getString(R.string.primire_apel_sec);

        TTS.getInstance().playText(textToSpeech, null, MyApplication.getAppContext(), new TTSListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onCompletion(String utteranceId) {
                VoiceManager voice = VoiceManager.getInstance();
                voice.setup(MyApplication.getAppContext(), new VoiceNameListener() {
                    @Override
                    public void onName(String name) {

                    }

                    @Override
                    public void onAction(String action, JSONObject extras) {
                        // Recording is cancelled first so no further voice results arrive while an
                        // action is being fired.
                        VoiceManager.getInstance().cancelRecording();
                        if (action.equalsIgnoreCase("ACCEPT_CALL")) {
                            // Notifications without actions skip the loop; every action whose
                            // lowercased title is in the list is sent, not just the first.
                            if (sbn.getNotification().actions != null && sbn.getNotification().actions.length > 0) {
                                for (Notification.Action act : sbn.getNotification().actions) {
                                    String text = act.title.toString();
                                    if (listaAcceptaApel.contains(text.toLowerCase())) {
                                        //we found the one we need
                                        try {
                                            // send throws CanceledException if the call app has
                                            // already cancelled the PendingIntent, for example
                                            // when the call has ended; it is only printed.
                                            act.actionIntent.send();
                                        } catch (PendingIntent.CanceledException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else if (action.equalsIgnoreCase("DENY_CALL")) {
                            if (sbn.getNotification().actions != null && sbn.getNotification().actions.length > 0) {
                                for (Notification.Action act : sbn.getNotification().actions) {
                                    String text = act.title.toString();
                                    if (listaRespingeApel.contains(text.toLowerCase())) {
                                        //we found the one we need
                                        try {
                                            act.actionIntent.send();
                                        } catch (PendingIntent.CanceledException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else if (action.equalsIgnoreCase("DEFAULT_ACTION_CALL")) {
                            //default action was picked
                        }
                    }

                    @Override
                    public void onBeginningOfSpeech() {

                    }

                    @Override
                    public void onEndOfSpeech() {

                    }

                    @Override
                    public int getOpenApp() {
                        return 1;
                    }
                });
                voice.startRecording(13229);
            }

        });
    }

    /**
     * Posts weather at once from the cached city or saved location, then after five seconds asks
     * for a fresh location and posts again for it, so the notification can update twice.
     */
    public static void sendWeatherNotification() {
        // Reminders are refreshed on every weather trigger, including each three-hour alarm.
        ListSkill.refreshNextReminder(MyApplication.getAppContext());
        AviLocationManager.getInstance(context).setupGoogleApiClient();

        // new Handler() binds to the calling thread's looper, so this method must be called on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AviLocationManager.getInstance(context).setUpdatesRequested(false);
                AviLocationManager.getInstance(context).setupLocationListener(new AviLocationListener() {
                    @Override
                    public void onCompletion(Location location, Address address) {
                        // setCity runs before the null check, so a null locality clears the cache
                        // and the saved "last_known_location" (default "Bucuresti") is used
                        // instead.
                        setCity(address.getLocality());
                        if (city != null) {
                            sendWeatherNotification(city, NOTIFICATION_ID);
                        } else {
                            sendWeatherNotification(context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("last_known_location", "Bucuresti"), NOTIFICATION_ID);
                        }
                    }

                    @Override
                    public void onError() { }
                });

            }
        }, 5000);

        // With no cached city and no context, as before the service's first start, the immediate
        // post is skipped.
        if (city != null) {
            sendWeatherNotification(city, NOTIFICATION_ID);
        } else if (context != null) {
            sendWeatherNotification(context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("last_known_location", "Bucuresti"), NOTIFICATION_ID);
        }
    }

    /**
     * Delegates to NotificationsManager.
     */
    public static void closeAllNotifications() {
        NotificationsManager.closeAllNotifications();
    }

    /**
     * Each registered listener, when WeatherSkill delivers JSON, builds a notification from
     * "cityName", "currently", "hourly" and the first "daily.data" entry, then posts it under
     * NOTIFICATION_ID.
     */
    public static void sendWeatherNotification(String location, final int id) {
        WeatherSkill.getInstance().setupWeatherListener(location, new WeatherListener() {
            @Override
            public void onCompletion(JSONObject weather) {
                try {
                    String cityName = weather.getString("cityName");
                    // "Bucharest" becomes "Bucuresti" and the first letter is upper-cased, so
                    // "iasi" gives "Iasi"; an empty name throws StringIndexOutOfBoundsException,
                    // which the JSONException catch doesn't handle.
                    cityName = cityName.replace("Bucharest", "Bucuresti");
                    cityName = cityName.substring(0, 1).toUpperCase() + cityName.substring(1);
                    Double currentTemp = weather.getJSONObject("currently").getDouble("temperature");
                    JSONObject currently = weather.getJSONObject("currently");
                    JSONObject hourly = weather.getJSONObject("hourly");
                    JSONObject daily = weather.getJSONObject("daily");
                    // Index 0 is the first daily entry; a missing key or empty array throws
                    // JSONException, which is printed, and nothing is posted.
                    Double tempMinDouble = ((JSONObject) daily.getJSONArray("data").get(0)).getDouble("temperatureLow");
                    Double tempMaxDouble = ((JSONObject) daily.getJSONArray("data").get(0)).getDouble("temperatureHigh");
                    // The code indexes both the icon list and the weather_array strings, so it
                    // must be in range for both.
                    int code = WeatherSkill.getConditionCode(currently);
                    // intValue truncates toward zero: 21.8 gives "21°C in Bucuresti", and -3.7
                    // gives -3. The text reads "<condition>  •  25°/14°  •  <summary>".
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext())
                            .setSmallIcon(WeatherSkill.getWeatherImages().get(code))
                            .setContentTitle(currentTemp.intValue() + "°C in " + cityName)
                            .setContentText(MyApplication.getAppContext().getResources().getStringArray(R.array.weather_array)[code] + "  •  " + tempMaxDouble.intValue() +"°/" +  tempMinDouble.intValue()+ "°" + "  •  " + hourly.getString("summary"))
                            .setAutoCancel(true)
                            .setColor(0x0FF31668)
                            .setOngoing(true);

                    // add data and go to main activity
                    final Intent notificationIntent = new Intent(MyApplication.getAppContext(), MainActivity.class);
                    // Marks this launch of MainActivity with source "weather"; the extra survives
                    // only until another post updates the shared PendingIntent.
                    notificationIntent.putExtra("source", "weather");
                    PendingIntent contentIntent = PendingIntent.getActivity(MyApplication.getAppContext(),
                            0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);

                    NotificationManager notificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    builder.setChannelId("your_notification_id");

                    //Create Channel (will only create it if not yet created)
                    if (channel == null) {
                        buildChannel();
                    }

                    //Check if build version is API 26 or greater and check if channel exists
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (channel != null) {
                            notificationManager.createNotificationChannel(channel);
                        }
                    }
                    // Posted under NOTIFICATION_ID rather than the passed id, so it replaces the
                    // foreground or placeholder notification.
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Registers a second listener for the same location; both post under NOTIFICATION_ID, so
        // whichever completes last is the one shown.
        WeatherSkill.getInstance().setupWeatherListener(location, new WeatherListener() {
            @Override
            public void onCompletion(JSONObject weather) {
                try {
                    String cityName = weather.getString("cityName");
                    cityName = cityName.replace("Bucharest", "Bucuresti");
                    // Same name handling as above: "Bucharest" becomes "Bucuresti" and the first
                    // letter is upper-cased.
                    cityName = cityName.substring(0, 1).toUpperCase() + cityName.substring(1);
                    Double currentTemp = weather.getJSONObject("currently").getDouble("temperature");
                    JSONObject currently = weather.getJSONObject("currently");
                    JSONObject hourly = weather.getJSONObject("hourly");
                    JSONObject daily = weather.getJSONObject("daily");
                    Double tempMinDouble = ((JSONObject) daily.getJSONArray("data").get(0)).getDouble("temperatureLow");
                    Double tempMaxDouble = ((JSONObject) daily.getJSONArray("data").get(0)).getDouble("temperatureHigh");
                    int code = WeatherSkill.getConditionCode(currently);
                    // Builds the title and text just as the first listener does, with temperatures
                    // truncated by intValue.
                    final NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext())
                            .setSmallIcon(WeatherSkill.getWeatherImages().get(code))
                            .setContentTitle(currentTemp.intValue() + "°C in " + cityName)
                            .setContentText(MyApplication.getAppContext().getResources().getStringArray(R.array.weather_array)[code] + "  •  " + tempMaxDouble.intValue() +"°/" +  tempMinDouble.intValue()+ "°" + "  •  " + hourly.getString("summary"))
                            .setAutoCancel(true)
                            .setColor(0x0FF31668)
                            .setOngoing(true);

                    // add data and go to main activity
                    final Intent notificationIntent = new Intent(MyApplication.getAppContext(), MainActivity.class);
                    notificationIntent.putExtra("source", "weather");
                    PendingIntent contentIntent = PendingIntent.getActivity(MyApplication.getAppContext(),
                            0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(contentIntent);
                    NotificationManager notificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    builder.setChannelId("your_notification_id");

                    //Create Channel (will only create it if not yet created)
                    if (channel == null) {
                        buildChannel();
                    }

                    //Check if build version is API 26 or greater and check if channel exists
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (channel != null) {
                            notificationManager.createNotificationChannel(channel);
                        }
                    }
                    // Replaces whatever the first listener posted under NOTIFICATION_ID.
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unregister failures are ignored; unregisterReceiver throws when given a receiver that was
     * never registered, as in an instance that skipped setup because the static flag was already
     * set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(screenBroadcastReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(silentNotificationReceiver);
        } catch (Exception e) {
        }

        try {
            // The player is unbound before it is told to stop itself, and only when a connection
            // was made.
            if (serviceBound) {
                unbindService(serviceConnection);
                //service is active
                player.stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts the player before binding so it keeps running after being unbound; once bound, a
     * broadcast asks the running player to play new audio.
     */
    public void playAudio(int audioIndex) {
        //Check if service is active
        if (!serviceBound) {
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent broadcastIntent = new Intent(Broadcast_PLAY_NEW_AUDIO);
            sendBroadcast(broadcastIntent);
        }
    }

    //Binding this Client to the AudioPlayer Service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The cast works only for MediaPlayerService's local binder in this process; keeping the
        // service instance lets onDestroy stop it.
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process dies unexpectedly, not on
            // unbindService, so playAudio then starts and binds again.
            serviceBound = false;
        }
    };
}
