/*
 * Posts the assistant's status-bar notifications: current weather for the device's city, a
 * church-calendar entry, a horoscope, to-do and shopping list counts, a news alert, and prompts to
 * move the ringer between silent and normal. The server-backed kinds build a GET URL on
 * NetworkManager.BASE_URL from a message, language, device and timezone, send it through Volley
 * with a Bearer token, and post a notification from the JSON reply. Every notification is built on
 * CHANNEL_ID, and buildChannel registers that channel right before each notify call. Apart from
 * the weather path, each posting path first calls destroyAllNotificationsAfterTimer, which moves a
 * single two-hour alarm forward, and closeAllNotifications cancels everything after a short delay.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.broadcast.CloseNotificationsBroadcastReceiver;
import allview.allviewassistant.skills.WeatherSkill;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsManager {
    /**
     * The values 333 to 340 serve as notification ids, PendingIntent request codes or both, so
     * keeping them distinct stops one kind from replacing another's notification or tap intent.
     */
    public static int SILENT_MODE_NOTIFICATION_ID = 333;
    public static int NORMAL_MODE_NOTIFICATION_ID = 334;
    public static int WEATHER = 335;
    public static int ORTHODOX_CALENDAR = 336;
    public static int HOROSCOP = 337;
    public static int LISTA_TODO = 338;
    public static int LISTA_SHOPPING = 339;
    public static int NEWS = 340;
    /**
     * Replaced on every buildChannel call and assigned only on API 26 and later, so it stays null
     * on older devices.
     */
    static NotificationChannel channel;

    /**
     * The channel every notification here is posted to; from API 26 one without it is dropped.
     */
    static final String CHANNEL_ID = "your_notification_id_4243";

    /**
     * Builds a fresh channel object on each call and registers it. Registering an id that already
     * exists keeps the importance the user chose for it.
     */
    static void buildChannel(){
        // NotificationChannel exists only from API 26; older devices skip registration, and
        // NotificationCompat ignores the channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            channel = new NotificationChannel(CHANNEL_ID, "your_notification_name_4243", NotificationManager.IMPORTANCE_HIGH);
            // On a secure lock screen a private notification is shown with its content hidden.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableLights(true);
            ((NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        }
    }


    /**
     * Resolves the city asynchronously, and the listener then hands it to the overload below.
     * Returns early while the app context is unavailable, because both the location manager and
     * the fallback string need it.
     */
    public static void sendWeatherNotification() {

        if (MyApplication.getAppContext() == null)  {
            return;
        }

        AviLocationManager aviLocationManager  = AviLocationManager.getInstance(MyApplication.getAppContext());
        aviLocationManager.setupLocationListener(new AviLocationListener() {

            @Override
            public void onCompletion(Location location, Address address) {

                // The token is checked when the location arrives, not when the lookup starts, so a
                // token cleared in the meantime still stops the post.
                if (NetworkManager.getToken(MyApplication.getAppContext()) != null) // mereu pt weather folosim locatiile returnate de Location Api
                    sendWeatherNotification(address.getLocality());
            }

            @Override
            public void onError() {

                // When location fails, the city falls back to the name stored in
                // R.string.nume_capitala.
                if (NetworkManager.getToken(MyApplication.getAppContext()) != null)
                    sendWeatherNotification(MyApplication.getAppContext().getResources().getString(R.string.nume_capitala));

            }
        });

    }


    /**
     * Asks WeatherSkill for the forecast and posts it when the JSON arrives. There is no token
     * check here, so callers that need one must check it themselves, as the no-argument overload
     * does.
     */
    public static void sendWeatherNotification(String city) {

        WeatherSkill weatherSkill = WeatherSkill.getInstance();
        weatherSkill.setupWeatherListener(city, new WeatherListener() {
            @Override
            public void onCompletion(JSONObject response) {

                try {

                    String cityName = response.getString("cityName");
                    // Only the exact spelling "Bucharest" is rewritten, and every other city name
                    // passes through unchanged.
                    cityName = cityName.replace("Bucharest","Bucuresti");
                    // Upper-cases the first character only, so "bucuresti" becomes "Bucuresti".
                    String capitalizedCityName = cityName.substring(0, 1).toUpperCase() + cityName.substring(1);
                    // The int cast truncates toward zero, so 21.7 gives 21 and -3.8 gives -3, not
                    // -4.
                    int forecastTemperature = (int) response.getJSONObject("currently").getDouble("temperature");
                    JSONObject data = response.getJSONObject("currently");
                    JSONObject summary = response.getJSONObject("hourly");
                    JSONObject tempMinMax = response.getJSONObject("daily");
                    // Low and high both come from the first entry of daily.data and truncate the
                    // same way as the current temperature.
                    int tempMin = (int) ((JSONObject) tempMinMax.getJSONArray("data").get(0)).getDouble("temperatureLow");
                    int tempMax = (int) ((JSONObject) tempMinMax.getJSONArray("data").get(0)).getDouble("temperatureHigh");

                    // codResult indexes both WeatherSkill.getWeatherImages() and the
                    // R.array.weather_array labels, so the two must keep the same order.
                    int codResult = WeatherSkill.getConditionCode(data);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext(), CHANNEL_ID);
                    // With label L, high 25, low 14 and hourly summary S, the text reads "L  •
                    // 25°/14°  •  S" and the title reads, for example, "21°C in Bucuresti".
                    // Because the notification is ongoing, the user cannot swipe it away, but
                    // auto-cancel still removes it on tap.
                    builder.setSmallIcon(WeatherSkill.getWeatherImages().get(codResult))
                            .setContentTitle(forecastTemperature + "°C in " + capitalizedCityName)
                            .setContentText(MyApplication.getAppContext().getResources().getStringArray(R.array.weather_array)[codResult] + "  •  " + tempMax + "°/" + tempMin + "°  •  " + summary.getString("summary"))
                            .setAutoCancel(true)
                            .setColor(0x0FF31668)
                            .setOngoing(true);

                    Intent intent = new Intent(MyApplication.getAppContext(), MainActivity.class);
                    intent.putExtra("source", "weather");
                    // CLEAR_TASK only takes effect together with NEW_TASK. Combined, they drop the
                    // existing task and start MainActivity anew with this intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // PendingIntent matching ignores extras, so this request code is what keeps
                    // the weather tap intent separate from the news, calendar and list ones.
                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
                    PendingIntent pendingIntent =
                            PendingIntent.getActivity(MyApplication.getAppContext(), WEATHER, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);

                    NotificationManager notificationManager = (NotificationManager)
                            MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    // The channel must exist before notify on API 26 and later, or the
                    // notification is dropped.
                    buildChannel();
                    // Posting again under this same fixed id replaces the previous weather
                    // notification instead of adding a second one.
                    notificationManager.notify(4243, builder.build());

                } catch (JSONException e) {
                    // A missing key or a wrong type ends here with only a stack trace, and nothing
                    // is posted.
                    e.printStackTrace();
                }

            }
        });

    }


    /**
     * Posts a fixed news alert without any server call, so its text is the same on every call.
     */
    static void postNewsNotification() {

        destroyAllNotificationsAfterTimer();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(MyApplication.getAppContext().getString(R.string.news) + " - " + "Exista stiri noi!")
                .setAutoCancel(true)
                .setColor(0x0FF31668);

        Intent intent = new Intent(MyApplication.getAppContext(), MainActivity.class);
        intent.putExtra("source", "news");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(MyApplication.getAppContext(), NEWS, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        buildChannel();
        // Reusing the NEWS id replaces any earlier news alert.
        mNotificationManager.notify(NEWS, builder.build());

    }

    static void getCalendarCrestinData(String message, String inputType) {

        destroyAllNotificationsAfterTimer();
        final Context context = MyApplication.getAppContext();

        // Each call creates and starts its own Volley queue rather than sharing one.
        RequestQueue queue = Volley.newRequestQueue(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        // Uses the "locale" value saved in the "avi" preferences, or the device language when none
        // is saved. A saved "romana" in any letter case is sent as "ro", and every other value is
        // sent unchanged.
        String language = sharedPreferences.getString("locale", Locale.getDefault().getLanguage());
        if (language.toLowerCase().equalsIgnoreCase("romana")) {
            language = "ro";
        }

        String model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;
        // The parameters are concatenated raw, without per-value encoding, and the single encode
        // step below covers the whole string.
        String url  = NetworkManager.BASE_URL + "api/send_message?message_options=" + message + "&language=" + language + "&open_app=0&state=0&manufacturer=" + manufacturer + "&model=" + model + "&timezone=" + TimeZone.getDefault().getID()  +  "&input_type=" + inputType;
        // Characters listed in NetworkManager.ALLOWED_URI_CHARS pass through as they are, and all
        // other characters are percent-encoded using UTF-8.
        String encodedString =  Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, encodedString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // The reply must carry a string "message"; without it,
                                // JSONException is logged and no notification appears.
                                String responseMessage = jsonObject.getString("message");

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext(), CHANNEL_ID);
                                builder.setSmallIcon(R.drawable.calendar_crestin)
                                        .setContentTitle(MyApplication.getAppContext().getString(R.string.titlu_box_crestin))
                                        .setContentText(responseMessage)
                                        .setAutoCancel(true)
                                        .setColor(0x0FF31668);

                                Intent intent = new Intent(MyApplication.getAppContext(), MainActivity.class);
                                intent.putExtra("source", "calendar-crestin");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PendingIntent pendingIntent =
                                        PendingIntent.getActivity(MyApplication.getAppContext(), ORTHODOX_CALENDAR, intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                builder.setContentIntent(pendingIntent);
                                NotificationManager mNotificationManager =
                                        (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                buildChannel();
                                // Reusing ORTHODOX_CALENDAR as the id replaces the previous
                                // calendar notification.
                                mNotificationManager.notify(ORTHODOX_CALENDAR, builder.build());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            // Network and HTTP errors are dropped silently, with no notification and no log.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token is read when Volley asks for headers, not when the request is built.
                headers.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                return headers;
            }
        };

        queue.add(stringRequest);
    }

    static void getHoroscopData(String message, final String inputType) {

        final Context context = MyApplication.getAppContext();
        destroyAllNotificationsAfterTimer();

        RequestQueue queue = Volley.newRequestQueue(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("locale", Locale.getDefault().getLanguage());
        if (language.toLowerCase().equalsIgnoreCase("romana")) {
            language = "ro";
        }

        String model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;
        String url  = NetworkManager.BASE_URL + "api/send_message?message_options=" + message + "&language=" + language + "&open_app=0&state=0&manufacturer=" + manufacturer + "&model=" + model + "&timezone=" + TimeZone.getDefault().getID()  +  "&input_type=" + inputType;
        String encodedString =  Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, encodedString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                // Replies without EXTRA_BOX post nothing at all.
                                if (jsonObject.has("EXTRA_BOX")) {
                                    JSONObject data = jsonObject.getJSONObject("EXTRA_BOX").getJSONObject("value");

                                    String forecast = "";
                                    // The body is filled only when both title and content are
                                    // present. A value holding content but no title shows the
                                    // title "Horoscop" with an empty body.
                                    if (data.has("title") && data.has("content")) {
                                        forecast = data.getString("content");
                                    }

                                    NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext(), CHANNEL_ID);
                                    builder.setSmallIcon(R.drawable.horoscop)
                                            .setContentText(forecast)
                                            .setAutoCancel(true)
                                            .setColor(0x0FF31668);

                                    if (!data.has("title")) {
                                        builder.setContentTitle("Horoscop");
                                    } else {
                                        // For example, a title T gives "Horoscop - T".
                                        builder.setContentTitle("Horoscop" + " - " + data.getString("title"));
                                    }

                                    Intent intent = new Intent(MyApplication.getAppContext(), MainActivity.class);
                                    intent.putExtra("source", "horoscop");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    PendingIntent pendingIntent =
                                            PendingIntent.getActivity(MyApplication.getAppContext(), HOROSCOP, intent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                    builder.setContentIntent(pendingIntent);
                                    NotificationManager mNotificationManager =
                                            (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    buildChannel();
                                    // HOROSCOP as the id means each new forecast replaces the
                                    // previous one.
                                    mNotificationManager.notify(HOROSCOP, builder.build());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                return headers;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Schedules CloseNotificationsBroadcastReceiver two hours from now. Each posting path calls
     * this first, so the deadline keeps moving forward.
     */
    public static void destroyAllNotificationsAfterTimer() {
        Context context = MyApplication.getAppContext();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, CloseNotificationsBroadcastReceiver.class);
        // With the same request code, the same intent and flags 0, this returns the existing
        // PendingIntent, and AlarmManager.set then replaces the earlier alarm instead of adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 234324277, alarmIntent, 0);
        // 120 * 60 * 1000 = 7,200,000 ms. ELAPSED_REALTIME_WAKEUP counts time spent asleep and
        // wakes the device, and from API 19 set() may deliver the alarm late.
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 120 * 60 * 1000, pendingIntent); // notificarile raman active timp de 120 minute
    }

    // typePosition: 2 => lista de TODO, 3 => lista de shopping
    public static void getListData(String message, final String inputType, final int typePosition) {

        // Only typePosition 2 (to-do) and 3 (shopping) produce a notification. Any other value
        // leaves listContent empty, so nothing is posted.
        final Context context = MyApplication.getAppContext();
        destroyAllNotificationsAfterTimer();

        RequestQueue queue = Volley.newRequestQueue(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        String language = sharedPreferences.getString("locale", Locale.getDefault().getLanguage());
        if (language.toLowerCase().equalsIgnoreCase("romana")) {
            language = "ro";
        }

        String model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;
        String url  = NetworkManager.BASE_URL + "api/send_message?message_options=" + message + "&language=" + language + "&open_app=0&state=0&manufacturer=" + manufacturer + "&model=" + model + "&timezone=" + TimeZone.getDefault().getID()  +  "&input_type=" + inputType;
        String encodedString =  Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, encodedString,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Either key lets parsing continue, but if only the other type's
                                // key is present, getString throws JSONException, which is logged
                                // and nothing is posted.
                                if (jsonObject.has("active_list") || jsonObject.has("active_TODO")) {
                                    String listContent = "";

                                    if (typePosition == 2) {
                                        // Stripping the brackets turns "[milk, bread, eggs]" into
                                        // "milk, bread, eggs".
                                        listContent = jsonObject.getString("active_TODO").replace("[","").replace("]","");
                                    } else if (typePosition == 3) {
                                        listContent = jsonObject.getString("active_list").replace("[","").replace("]","");
                                    }

                                    // An empty list "[]" becomes "" and posts nothing.
                                    if (listContent.length() > 0) {
                                        Intent intent = new Intent(MyApplication.getAppContext(), MainActivity.class);
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext(), CHANNEL_ID);
                                        builder.setAutoCancel(true)
                                                .setColor(0x0FF31668);

                                        if (typePosition == 2) {
                                            builder.setContentTitle(MyApplication.getAppContext().getString(R.string.todo))
                                                    .setSmallIcon(R.drawable.placeholder_cerc);

                                            // The item count is commas plus one: "milk, bread,
                                            // eggs" has 2 commas, giving 3 and the plural wording,
                                            // while "milk" has none, giving 1 and the singular
                                            // "element".
                                            if (listContent.length() - listContent.replace(",", "").length() != 0) {
                                                builder.setContentText("Lista dvs. de facut contine " + (listContent.length() - listContent.replace(",", "").length() + 1) + " elemente.");
                                            } else {
                                                builder.setContentText("Lista dvs. de facut contine " + (listContent.length() - listContent.replace(",", "").length() + 1) + " element.");
                                            }

                                            intent.putExtra("source", "subscribe_todo");
                                        } else if (typePosition == 3) {
                                            builder.setContentTitle(MyApplication.getAppContext().getString(R.string.shopping_list))
                                                    .setSmallIcon(R.drawable.placeholder_cerc);

                                            if (listContent.length() - listContent.replace(",", "").length() != 0) {
                                                builder.setContentText("Lista dvs. de cumparaturi contine " + (listContent.length() - listContent.replace(",", "").length() + 1) + " elemente.");
                                            } else {
                                                builder.setContentText("Lista dvs. de cumparaturi contine " + (listContent.length() - listContent.replace(",", "").length() + 1) + " element.");
                                            }

                                            intent.putExtra("source", "subscribe_shopping");
                                        }

                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


                                        // Set to the notification id for the chosen list type, so
                                        // to-do and shopping notifications replace only their own
                                        // kind.
                                        int position = 0;

                                        if (typePosition == 2) {
                                            PendingIntent pendingIntent =
                                                    PendingIntent.getActivity(MyApplication.getAppContext(), LISTA_TODO, intent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                            builder.setContentIntent(pendingIntent);
                                            position = LISTA_TODO;
                                        } else if (typePosition == 3) {
                                            PendingIntent pendingIntent =
                                                    PendingIntent.getActivity(MyApplication.getAppContext(), LISTA_SHOPPING, intent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                            builder.setContentIntent(pendingIntent);
                                            position = LISTA_SHOPPING;
                                        }

                                        NotificationManager mNotificationManager =
                                                (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                        buildChannel();
                                        mNotificationManager.notify(position, builder.build());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                return headers;
            }
        };

        queue.add(stringRequest);
    }

    /**
     * Asks the server which saint falls today, but only while a token exists.
     */
    public static void sendOrthodoxCalendarNotification() {

        if (NetworkManager.getToken(MyApplication.getAppContext()) != null)
            getCalendarCrestinData("ce sfant e azi","invisible");
    }

    public static void sendHoroscopNotification() {

        if (NetworkManager.getToken(MyApplication.getAppContext()) != null)
            getHoroscopData("arata horoscop","invisible");
    }

    public static void sendNewsNotification() {

        if (NetworkManager.getToken(MyApplication.getAppContext()) != null)
            postNewsNotification();
    }

    /**
     * Positions other than 2 and 3, and calls made without a token, do nothing.
     */
    public static void sendListNotification(int position) {

        if (NetworkManager.getToken(MyApplication.getAppContext()) != null) {

            if (position == 2) {
                getListData(MyApplication.getAppContext().getString(R.string.silent_notification_todo_list), "invisible", position);
            }

            if (position == 3) {
                getListData(MyApplication.getAppContext().getString(R.string.silent_notification_shopping_list), "invisible", position);
            }
        }
    }


    /**
     * Offers to turn on silent mode, but only while the ringer is normal. The timer is rescheduled
     * even when the method returns early.
     */
    public static void sendSilentModeNotification() {

        destroyAllNotificationsAfterTimer();
        AudioManager audioManager = (AudioManager) MyApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getRingerMode() == android.media.AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == android.media.AudioManager.RINGER_MODE_VIBRATE)
            return;

        // These broadcasts carry only an action and no target component, so whichever registered
        // receiver matches it handles the Yes and No buttons.
        Intent setSilent = new Intent("SET_SILENT_MODE");
        Intent dismissSilent = new Intent("DISMISS_SILENT_MODE");

        // Both pending intents share one request code but differ by action, so they do not
        // collide. FLAG_CANCEL_CURRENT invalidates the buttons on any older copy.
        PendingIntent setSilentAction =
                PendingIntent.getBroadcast(MyApplication.getAppContext(), SILENT_MODE_NOTIFICATION_ID,
                        setSilent, PendingIntent.FLAG_CANCEL_CURRENT );

        PendingIntent dismissSilentAction =
                PendingIntent.getBroadcast(MyApplication.getAppContext(), SILENT_MODE_NOTIFICATION_ID,
                        dismissSilent, PendingIntent.FLAG_CANCEL_CURRENT );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.night_clear)

                .setContentTitle(MyApplication.getAppContext().getString(R.string.vrei_sa_pui_pe_silentios))
                .addAction(R.drawable.check_mark, MyApplication.getAppContext().getString(R.string.da),setSilentAction)
                .addAction(R.drawable.cancel_x, MyApplication.getAppContext().getString(R.string.nu), dismissSilentAction)
                .setAutoCancel(true)
                .setColor(0x0FF31668);

        // Tapping the body does the same as pressing Yes.
        builder.setContentIntent(setSilentAction);
        NotificationManager mNotificationManager =
                (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        buildChannel();
        mNotificationManager.notify(SILENT_MODE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Offers to leave silent mode, only when the ringer is silent, because normal and vibrate both
     * return early.
     */
    public static void sendNormalModeNotification() {

        destroyAllNotificationsAfterTimer();
        AudioManager audioManager = (AudioManager) MyApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getRingerMode() == android.media.AudioManager.RINGER_MODE_NORMAL ||
                audioManager.getRingerMode() == android.media.AudioManager.RINGER_MODE_VIBRATE)
            return;

        Intent setNormal = new Intent("SET_NORMAL_MODE");
        Intent dismissNormal = new Intent("DISMISS_NORMAL_MODE");
        // The two actions differ, so these pending intents stay distinct whatever request codes
        // they use.
        PendingIntent setNormalAction =
                PendingIntent.getBroadcast(MyApplication.getAppContext(), SILENT_MODE_NOTIFICATION_ID,
                        setNormal, PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent dismissNormalAction =
                PendingIntent.getBroadcast(MyApplication.getAppContext(), NORMAL_MODE_NOTIFICATION_ID,
                        dismissNormal, PendingIntent.FLAG_CANCEL_CURRENT );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.getAppContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.sunny)
                .setContentTitle(MyApplication.getAppContext().getString(R.string.vrei_sa_dezactivezi_modul_silentios))
                .addAction(R.drawable.check_mark, MyApplication.getAppContext().getString(R.string.da),setNormalAction)
                .addAction(R.drawable.cancel_x, MyApplication.getAppContext().getString(R.string.nu), dismissNormalAction)
                .setAutoCancel(true)
                .setColor(0x0FF31668);

        builder.setContentIntent(setNormalAction);

        NotificationManager mNotificationManager =
                (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        buildChannel();
        mNotificationManager.notify(NORMAL_MODE_NOTIFICATION_ID, builder.build());
    }

    /**
     * Removes every notification of this app, including the ongoing weather one, 100 ms after the
     * call.
     */
    public static void closeAllNotifications() {

        final NotificationManager mNotifyMgr =
                (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // A Handler built with no arguments binds to the calling thread's Looper, so the caller
        // must be on a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                //  This method contains functionality that is delayed and will be run after the specified period.
                try {
                    // A SecurityException is logged instead of crashing the app.
                    mNotifyMgr.cancelAll();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

        }, 100);

    }
}
