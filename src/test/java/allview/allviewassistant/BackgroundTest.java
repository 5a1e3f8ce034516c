/*
 * Robolectric tests that drive the app's background work through simulated Android events (posted
 * notifications, phone-state and screen broadcasts, scheduled alarms, location fixes) and check
 * what follows. Outcomes are read from the request log of the stub Backend (texts sent for
 * speech), from the shadow NotificationManager, from the shared preferences and from the window
 * manager's views. Services are never started by themselves: prepare registers a service's binder,
 * the app's own startService call is then awaited, and start replays that intent into create and
 * startCommand. So expectPlayer must come before the event that starts the player, and runPlayer
 * after it. freshProcess resets static state, audio and contacts before each test, and restoreZone
 * undoes the time zone that hourIs changes.
 */
package allview.allviewassistant;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.SpeechRecognizer;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.SettingsInteractionsActivity;
import allview.allviewassistant.activities.SmsActivity;
import allview.allviewassistant.broadcast.CloseNotificationsBroadcastReceiver;
import allview.allviewassistant.broadcast.RemoveTextReceiver;
import allview.allviewassistant.broadcast.StatisticsBroadcastReceiver;
import allview.allviewassistant.services.AviService;
import allview.allviewassistant.services.FloatingWidgetService;
import allview.allviewassistant.services.MediaPlayerService;
import allview.allviewassistant.services.NotificationService;
import allview.allviewassistant.services.NotificationVisualService;
import allview.allviewassistant.services.ServiceReceiver;
import allview.allviewassistant.util.AviLocationManager;
import allview.allviewassistant.util.DailyRoutineManager;
import allview.allviewassistant.util.VoiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background jobs: notifications read aloud, call announcements, the morning routine, statistics, clean-up. */
public class BackgroundTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("avi", Context.MODE_PRIVATE);
    final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final TimeZone zone = TimeZone.getDefault();
    /**
     * player holds the controller of the last MediaPlayerService passed to start, and tap delivers
     * service buttons to it; next holds one prepared by expectPlayer and waiting for runPlayer.
     */
    ServiceController<MediaPlayerService> player, next;

    /** A new process: the services' and receivers' static state starts empty, the phone rings loud. */
    @Before
    public void freshProcess() {
        // These static fields outlive a single test, so clearing them by reflection keeps an
        // instance, queue or listener from an earlier test from carrying into the next one.
        for (String f : new String[]{"newNotifications", "newNotificationsCanceled", "ourInstance"}) ReflectionHelpers.setStaticField(NotificationService.class, f, null);
        ReflectionHelpers.setStaticField(NotificationService.class, "serviceBound", false);
        for (String f : new String[]{"mediaPlayer", "ourInstance"}) ReflectionHelpers.setStaticField(MediaPlayerService.class, f, null);
        ReflectionHelpers.setStaticField(MediaPlayerService.class, "isNotificationShowing", false);
        for (String f : new String[]{"mWindowManager", "mFloatingWidgetView", "ourInstance"}) ReflectionHelpers.setStaticField(FloatingWidgetService.class, f, null);
        for (String f : new String[]{"contacteActive", "ultimulContact", "phoneStateListener"}) ReflectionHelpers.setStaticField(ServiceReceiver.class, f, null);
        // Zeroing lastCall means no call time from an earlier test counts against the first
        // ringing call here.
        ReflectionHelpers.setStaticField(ServiceReceiver.class, "lastCall", 0L);
        ReflectionHelpers.setStaticField(AviLocationManager.class, "ourInstance", null);
        AviService.setAviServiceInitialised(false);
        // Zen mode off, normal ringer, ring volume 6 and music volume 5 are the baseline the call
        // test compares with, for example the ring halved to 3 and later restored to 6.
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 6, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ShadowSettings.setCanDrawOverlays(true);
        // Each row is id, display name, phone type, number and a last flag; the table is cleared
        // first so rows added by a test do not pile up.
        CallAndSmsTest.Contacts.ROWS.clear();
        CallAndSmsTest.Contacts.ROWS.add(new Object[]{1, "Andrei Pop", Phone.TYPE_MOBILE, "0744555666", 1});
        CallAndSmsTest.Contacts.ROWS.add(new Object[]{2, "Maria Ionescu", Phone.TYPE_HOME, "0213334444", 1});
        // Registering the provider under the contacts authority makes the app's contact lookups by
        // number resolve against these rows.
        Robolectric.setupContentProvider(CallAndSmsTest.Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void restoreZone() {
        // hourIs replaces the default time zone, so it is put back to keep the shifted clock out
        // of later tests.
        TimeZone.setDefault(zone);
    }

    // ---- J37 notifications read aloud ----

    @Test
    public void readsAMessageAloudAndASpokenReplyOpensTheSmsScreen() {
        mainScreen();
        SpeechRecognizer mainMic = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        install("ro.example.banca", "Banca");
        // The first app is read aloud with its actions, the bank app without them; each value is
        // the quoted JSON string that app builds.
        prefs.edit().putString("lista_notificari", "{\"Messages\":" + app("Messages", true, true) + ",\"Banca\":" + app("Banca", true, false) + "}").commit();
        // The listener is created by hand, so the test calls onNotificationPosted on it directly
        // instead of going through the system.
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        // The player's binder must be registered before the post, because posting makes the app
        // start and bind the player.
        expectPlayer();
        Notification.Action reply = new Notification.Action.Builder(null, "Răspundeți", null).build();
        listener.onNotificationPosted(posted(7, "com.google.android.apps.messaging", "Andrei Pop", "Vii diseara?", reply));
        StatusBarNotification bank = posted(8, "ro.example.banca", "BT", "Plata primita", null);
        listener.onNotificationPosted(bank); // queued behind the message
        runPlayer();
        assertTrue(until(() -> spoken().stream().anyMatch(t -> t.startsWith("Mesaj de la Andrei Pop.") && t.contains("Vii diseara?")
                && t.endsWith("Spune răspunde, ignoră sau deschide."))));
        // The notification with id 4244 shows the message being read, with its sender as title and
        // its body as text.
        Notification media = shadowOf(notifications).getNotification(4244);
        assertEquals("Andrei Pop", media.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vii diseara?", media.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Andrei Pop", ((TextView) widget().findViewById(R.id.floating_title)).getText().toString());

        // when the reading ends the assistant listens for what to do with the message
        assertTrue(until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != mainMic && VoiceManager.getInstance().getState() == 13250
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null));
        // One second of looper time lets the new recognizer settle before the spoken answer is
        // delivered.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        speak("răspunde");
        Intent sms = startedScreen(SmsActivity.class);
        assertEquals("Andrei Pop", sms.getStringExtra("name"));
        // The phone number comes from the contacts table, matched by the sender's name in the
        // notification title.
        assertEquals("0744555666", sms.getStringExtra("phone"));
        assertEquals("sms", sms.getStringExtra("chosen_app"));
        // The request carries open_app=1 and the same state 13250 that the voice manager was in
        // when the answer came.
        assertTrue(Backend.requests().stream().anyMatch(r -> r.path.equals("/api/send_message") && r.query.contains("open_app=1&state=13250")));
        assertNull(shadowOf(notifications).getNotification(4244));

        // the queued notification is read when reading resumes, five minutes later
        ((ShadowNotificationListenerService) Shadow.extract(listener)).addActiveNotification(bank);
        expectPlayer();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        runPlayer();
        // The expected text is the app label, the title and the text joined by spaces, with no
        // prefix since this app has no actions.
        assertTrue(spoken().toString(), until(() -> spoken().contains("Banca BT Plata primita")));
    }

    @Test
    public void stopEndsTheReadingAndPostponeReadsItAgainFiveMinutesLater() {
        mainScreen();
        install("com.example.mail", "Mail");
        // Reading is enabled for Mail only, without actions, which leaves the notification buttons
        // as the only way to control it.
        readAloud("Mail", false);
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        expectPlayer();
        listener.onNotificationPosted(posted(1, "com.example.mail", "Ana", "Raportul de azi", null));
        listener.onNotificationPosted(posted(2, "com.example.mail", "Dan", "Sedinta la 10", null));
        runPlayer();
        assertTrue(until(() -> spoken().contains("Mail Ana Raportul de azi")));

        tap(4244, 0); // "pause": stops reading, the queued mail is dropped
        assertNull(shadowOf(notifications).getNotification(4244));
        assertNull(widget());
        // Three seconds are enough for the second mail to be read if it had still been queued, so
        // its absence shows it was dropped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(spoken().contains("Mail Dan Sedinta la 10"));

        // a mail that arrives later is read again
        StatusBarNotification later = posted(3, "com.example.mail", "Ioana", "Factura noua", null);
        expectPlayer();
        listener.onNotificationPosted(later);
        runPlayer();
        assertTrue(until(() -> spoken().contains("Mail Ioana Factura noua")));

        tap(4244, 1); // "next": postpones reading for five minutes
        assertNull(shadowOf(notifications).getNotification(4244));
        ((ShadowNotificationListenerService) Shadow.extract(listener)).addActiveNotification(later);
        // Keeping the count lets the check below require that the first text spoken after the
        // pause is exactly this mail.
        int before = spoken().size();
        expectPlayer();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        runPlayer();
        assertTrue(until(() -> spoken().size() > before && spoken().get(before).equals("Mail Ioana Factura noua")));
    }

    // ---- J38 incoming call ----

    @Test
    public void announcesTheCallerByContactNameAndRestoresTheVolumesAfterTheCall() throws InterruptedException {
        mainScreen();
        // The short number sits first in the table and is a suffix of the incoming number, so the
        // expected announcement shows the lookup skips it and finds the home number of the second
        // contact.
        CallAndSmsTest.Contacts.ROWS.add(0, new Object[]{3, "Taxi", Phone.TYPE_WORK, "4444", 1}); // a short service number
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The incoming number carries a country prefix and a space, unlike the stored 0213334444,
        // so it matches only after normalising.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+40 213334444");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(spoken().toString(), until(() -> spoken().contains("Te sună Maria Ionescu")));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING)); // lowered to half while speaking
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // raised to 80 %

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(until(() -> audio.getStreamVolume(AudioManager.STREAM_RING) == 6));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // back, at least half

        // a second call, a while later (one announcement per 10 s), is announced too
        Thread.sleep(10000);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0744555666");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(spoken().toString(), until(() -> spoken().contains("Te sună Andrei Pop")));
        // three broadcasts, one listener for the call states
        Iterable<?> listeners = ReflectionHelpers.callInstanceMethod(shadowOf(phone), "getListenersForFlags",
                ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE));
        int count = 0;
        for (Object l : listeners) count++;
        assertEquals(1, count);
    }

    // ---- J39 morning routine ----

    @Test
    public void morningScreenOnSetsTheWallpapersAndPostsTheDailyNotifications() {
        // Eight in the morning puts the screen-on event inside the morning routine's hours.
        hourIs(8);
        long now = System.currentTimeMillis();
        // All three daily notifications are enabled, and the last wallpaper change is set
        // 36,000,000 ms (ten hours) back so a new one is due.
        prefs.edit().putInt("calendar_crestin_notificare", 1).putInt("horoscop_notificare", 1).putInt("stiri_notificare", 1)
                .putLong("lastWallpaperTimestamp", now - 10 * 3600 * 1000).commit(); // last change last night
        MainActivity main = mainScreen();
        // One item said into the shopping list makes notification 339 report exactly one element.
        say(main, "adaugă lapte pe lista de cumpărături");
        run(AviService.class);
        // The ringer goes silent only after the service started, so the routine finds it silent
        // and posts the prompt with id 334.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Waits for the first wallpaper path to be saved and for all five daily notifications to
        // be posted.
        assertTrue(until(() -> prefs.getString("wallpaper_path_1", "").equals("1/wallpaper_1.png") && posted(336, 337, 339, 340, 334)));
        assertTrue(Backend.requests().stream().anyMatch(r -> r.path.equals("/api/getWallpaperFile") && r.query.equals("name=1/wallpaper_1.png")));
        assertTrue(title(337).startsWith("Horoscop - Capricorn, "));
        // on the channel the app registers, as Android 8 and later post only those
        for (int id : new int[]{336, 337, 339, 340, 334}) {
            assertNotNull(notifications.getNotificationChannel(String.valueOf(shadowOf(notifications).getNotification(id).getChannelId())));
        }
        assertEquals("Lista dvs. de cumparaturi contine 1 element.", text(339));
        assertEquals("Știri - Exista stiri noi!", title(340));
        assertNull(shadowOf(notifications).getNotification(338)); // the to-do list is empty
        assertEquals(app.getString(R.string.vrei_sa_dezactivezi_modul_silentios), title(334));

        // "Da" on the prompt turns the ringer back on
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        tap(334, 0);
        assertTrue(until(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL));
        assertNull(shadowOf(notifications).getNotification(334));

        // ten minutes later the text goes: the plain morning wallpaper is fetched
        fire(RemoveTextReceiver.class);
        assertTrue(until(() -> prefs.getString("wallpaper_path_0", "").equals("0/wallpaper_0.png")));
        // kept on the phone for the lock screen (ShadowWallpaperManager of 4.18.1 does not load on SDK 35, so the
        // lock screen itself is not read back)
        assertTrue(DailyRoutineManager.getOutputMediaFile("0/wallpaper_0.png").length() > 0);
        assertTrue(DailyRoutineManager.getOutputMediaFile("1/wallpaper_1.png").length() > 0);
    }

    // ---- J40 statistics ----

    @Test
    public void theDailyAlarmPostsTheAppsAndThoseWhoseNotificationsAreRead() {
        mainScreen();
        // Only the first app has reading turned on, so the body must list both names but only that
        // one as on.
        prefs.edit().putString("lista_notificari", "{\"Messages\":" + app("Messages", true, true)
                + ",\"WhatsApp\":" + app("WhatsApp", false, false) + "}").commit();
        long start = System.currentTimeMillis();
        // Firing the alarm while holding the Backend class lock must return within 5000 ms, so the
        // receiver cannot be waiting on the request.
        synchronized (Backend.class) { // the server is slow to answer: the app does not wait for it
            fire(StatisticsBroadcastReceiver.class);
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        // After the lock is released the request arrives, and it is then checked for method, token
        // and JSON body.
        assertTrue(until(() -> Backend.requests().stream().anyMatch(r -> r.path.equals("/api/log_active_apps"))));
        Backend.Request post = Backend.requests().stream().filter(r -> r.path.equals("/api/log_active_apps")).findFirst().get();
        assertEquals("POST", post.method);
        assertEquals("Bearer token-ana", post.authorization);
        assertEquals("{\"all_apps\":[\"Messages\",\"WhatsApp\"],\"notifications_on\":[\"Messages\"]}", post.body);
    }

    // ---- J41 clean-up and GPS ----

    @Test
    public void withLocationOffTheStartAsksForGpsAndChargingAtNightPromptsSilenceTheNotificationsCloseLater() {
        // Eleven at night is the hour at which plugging in the charger is expected to offer silent
        // mode.
        hourIs(23);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, starting the service shows the dialog asking to
        // turn location on.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        mainScreen();
        Notification running = shadowOf(run(AviService.class)).getLastForegroundNotification();
        // The foreground notification needs a small icon and a channel that exists, which the two
        // checks verify.
        assertNotNull(running.getSmallIcon()); // else Android rejects it
        assertNotNull(notifications.getNotificationChannel(running.getChannelId()));
        // Idling the main looper lets the service show the GPS dialog before it is read.
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog gps = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.gps_activeaza_locatia), shadowOf(gps).getMessage().toString());
        gps.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, startedAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS).getAction());
        // GPS on: a fix where no address is found, then one in Cluj, which ends the GPS updates
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on must leave exactly one update listener on that provider.
        assertEquals(1, shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.5);
        fix.setLongitude(29.9);
        // The first fix is at a point where the geocoder returns no address, so no locality is
        // saved and updates go on.
        shadowOf(location).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        Address cluj = new Address(new java.util.Locale("ro", "RO"));
        cluj.setLocality("Cluj-Napoca");
        // The geocoder is read from the location manager by reflection so its shadow returns the
        // city for the next lookup.
        shadowOf((Geocoder) field(AviLocationManager.getInstance(app), "geocoder")).setFromLocation(java.util.Collections.singletonList(cluj));
        fix.setLatitude(46.77);
        fix.setLongitude(23.59);
        shadowOf(location).simulateLocation(fix);
        assertTrue(until(() -> "Cluj-Napoca".equals(prefs.getString("last_known_location", null))));
        // Once a locality is saved the listener is removed, so no GPS updates remain.
        assertTrue(shadowOf(location).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // Plugging in the charger at this hour posts the prompt with id 333.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(until(() -> posted(333)));
        assertEquals(app.getString(R.string.vrei_sa_pui_pe_silentios), title(333));

        fire(CloseNotificationsBroadcastReceiver.class); // two hours later
        // After the close alarm, no notification is left, the running service's one included.
        assertTrue(until(() -> shadowOf(notifications).size() == 0));
    }

    // ---- J42 floating widget (LockScreenActivity is started by nothing) ----

    @Test
    public void theMainScreenStartsTheFloatingButtonAndItsSwitchStopsIt() {
        // floating_visible set to true lets the main screen start NotificationVisualService.
        prefs.edit().putBoolean("floating_visible", true).commit();
        mainScreen();
        ServiceController<NotificationVisualService> floating = prepare(NotificationVisualService.class);
        start(floating);
        // The view is read by reflection because the service keeps it in a field; it must be among
        // the window manager's views.
        View logo = (View) field(floating.get(), "mFloatingWidgetView");
        assertTrue(windows().contains(logo));

        SettingsInteractionsActivity sia = SettingsTest.screen(SettingsInteractionsActivity.class);
        sia.findViewById(R.id.switchButton3).performClick();
        // The switch asks Android to stop the service, so the test destroys the controller itself,
        // as Android would, and the view leaves the window manager.
        assertEquals(NotificationVisualService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        floating.destroy();
        assertFalse(windows().contains(logo));

        // turned on again without the overlay permission: the service asks for it
        ShadowSettings.setCanDrawOverlays(false);
        prefs.edit().putInt("profile_initial_permission", 4).commit();
        sia.findViewById(R.id.switchButton3).performClick();
        assertNull(field(run(NotificationVisualService.class), "mFloatingWidgetView"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, startedAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).getAction());
    }

    // ---- helpers ----

    /** What the stand-in was asked to speak (both TTS hosts), oldest first. */
    static List<String> spoken() {
        // Each /generate_voice request adds the part of its query after "text=" (five characters),
        // up to its end; for example "lang=ro&text=Salut" gives "Salut".
        List<String> texts = new ArrayList<>();
        for (Backend.Request r : Backend.requests()) {
            if (r.path.equals("/generate_voice")) texts.add(r.query.substring(r.query.indexOf("text=") + 5));
        }
        return texts;
    }

    /** Notification reading on for this app (from SettingsNotificationsActivity): read it, with or without its actions. */
    void readAloud(String appName, boolean actions) {
        // The whole list is replaced, so only this one app is enabled afterwards.
        prefs.edit().putString("lista_notificari", "{\"" + appName + "\":" + app(appName, true, actions) + "}").commit();
    }

    /**
     * The inner object is built as text and then quoted as a JSON string; b0 and b1 both take on
     * and b2 takes actions, so app("Mail", true, false) stores b0 and b1 as "true" and b2 as
     * "false".
     */
    static String app(String name, boolean on, boolean actions) {
        return org.json.JSONObject.quote("{\"appName\":\"" + name + "\",\"appPackage\":\"\",\"b0\":\"" + on + "\",\"b1\":\"" + on
                + "\",\"b2\":\"" + actions + "\",\"language\":\"0\"}");
    }

    /**
     * A notification on channel "c" for uid 10001 with no tag, posted now; the action, if given,
     * becomes its only button.
     */
    static StatusBarNotification posted(int id, String pkg, String title, String text, Notification.Action action) {
        Notification.Builder b = new Notification.Builder(RuntimeEnvironment.getApplication(), "c").setContentTitle(title).setContentText(text);
        if (action != null) b.addAction(action);
        return new StatusBarNotification(pkg, pkg, id, null, 10001, 0, 0, b.build(), Process.myUserHandle(), System.currentTimeMillis());
    }

    /** Android's part: creates and starts the service the app started. */
    <T extends Service> T run(Class<T> cls) {
        // The binder is registered first, then the test waits for the app's own start of this
        // service.
        return start(prepare(cls));
    }

    /** The service Android will create when the app starts it; the app's bindService gets its binder. */
    <T extends Service> ServiceController<T> prepare(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), controller.get().onBind(null));
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(ServiceController<T> controller) {
        // Waits for a started-service intent naming this class, keeping the last one found, then
        // clears the list so a later start of the same class waits for a new intent.
        Class<?> cls = controller.get().getClass();
        Intent[] intent = new Intent[1];
        assertTrue(cls.getSimpleName() + " not started", until(() -> {
            for (Intent i : shadowOf(app).getAllStartedServices()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) intent[0] = i;
            }
            return intent[0] != null;
        }));
        shadowOf(app).clearStartedServices();
        // The service is created with the app's own intent and given one startCommand with start
        // id 1.
        controller.withIntent(intent[0]).create().startCommand(0, 1);
        // Only the player is remembered, because tap needs it to deliver service buttons.
        if (cls == MediaPlayerService.class) player = (ServiceController<MediaPlayerService>) controller;
        return controller.get();
    }

    /** Android will create the player when the app starts it (bindService takes its binder at once). */
    void expectPlayer() {
        // Each call replaces next, so it must be followed by runPlayer before the next
        // expectPlayer.
        next = prepare(MediaPlayerService.class);
    }

    void runPlayer() {
        start(next);
    }

    /** Taps a button of a posted notification; a service button's intent goes to the running player, as Android does. */
    void tap(int id, int button) {
        // A service button's saved intent goes to the current player as start id 2; any other
        // PendingIntent is sent, and a canceled one fails the test.
        try {
            android.app.PendingIntent action = shadowOf(notifications).getNotification(id).actions[button].actionIntent;
            if (shadowOf(action).isServiceIntent()) player.withIntent(shadowOf(action).getSavedIntent()).startCommand(0, 2);
            else action.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        // One second of looper time lets the effects of the tap run before the caller checks them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Fires the scheduled alarm that targets this receiver. */
    void fire(Class<?> receiver) {
        // The first scheduled alarm whose saved intent names this receiver is sent once, without
        // waiting for its time, and the main looper is idled; no match fails the test.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())) {
                try {
                    a.operation.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }

    boolean posted(int... ids) {
        // True only when every id is posted; with no ids it is true.
        for (int id : ids) if (shadowOf(notifications).getNotification(id) == null) return false;
        return true;
    }

    String title(int id) {
        // String.valueOf turns a missing title into "null" instead of throwing.
        return String.valueOf(shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    String text(int id) {
        return String.valueOf(shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The local time is this hour now (the routine reads the clock through Calendar). */
    static void hourIs(int hour) {
        // The offset is the target time, hour and 30 minutes, minus the current UTC minute of the
        // day, folded into -720 to 719; at 06:10 UTC with hour 8, 510 - 370 = 140, so the zone is
        // GMT+02:20 and the local time 08:30.
        int minutes = Math.floorMod(hour * 60 + 30 - (int) (System.currentTimeMillis() / 60000 % (24 * 60)) + 720, 24 * 60) - 720;
        // The sign and the absolute hours and minutes make a custom GMT zone id such as GMT-05:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
    }

    static List<View> windows() {
        // Every view added through the window manager, the floating widget among them.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The floating widget being shown, or null. */
    static View widget() {
        // The widget is the window that holds the floating_title view.
        for (View v : windows()) if (v.findViewById(R.id.floating_title) != null) return v;
        return null;
    }

    static Intent startedAction(String action) {
        // The started intent whose action matches, such as a settings screen opened from a dialog
        // or a service.
        return startedIntent(i -> action.equals(i.getAction()));
    }

    // ---- J37 long notifications, and what is not read ----

    @Test
    public void aLongMessageIsReadWithItsSenderAndLaterOnlyWhatCanBeReadIsRead() {
        mainScreen();
        // The main screen's recognizer is kept so the wait below can tell it apart from the one
        // opened for the reply.
        SpeechRecognizer mainMic = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        install("com.example.mail", "Mail");
        prefs.edit().putString("lista_notificari", "{\"Messages\":" + app("Messages", true, true) + ",\"Mail\":" + app("Mail", true, false) + "}").commit();
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        expectPlayer();
        // The long body of the first message must still be read after its sender's name.
        listener.onNotificationPosted(posted(1, "com.google.android.apps.messaging", "Andrei Pop", "Am ajuns acasa si am vorbit cu mama despre sambata. "
                + "Vine si sora ta cu copiii, asa ca facem gratar in curte. Tu aduci salata si bauturile, eu ma ocup de carne.",
                new Notification.Action.Builder(null, "Răspundeți", null).build()));
        runPlayer();
        assertTrue(spoken().toString(), until(() -> spoken().stream().anyMatch(t -> t.startsWith("Mesaj de la Andrei Pop.") && t.contains("Am ajuns acasa"))));
        assertTrue(until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != mainMic && VoiceManager.getInstance().getState() == 13250
                && shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        speak("răspunde");
        startedScreen(SmsActivity.class);
        player.destroy(); // it stopped itself and was unbound, so Android destroys it

        // five minutes later: WhatsApp, which is not read aloud, a mail too long to be saved, WhatsApp again, a short mail
        ShadowNotificationListenerService active = Shadow.extract(listener);
        active.addActiveNotification(posted(2, "com.whatsapp", "Ion", "Salut", null));
        // The sentence of 26 characters repeated 12 times makes a body of 312 characters.
        active.addActiveNotification(posted(3, "com.example.mail", "Dan", "Sedinta de luni se amana. ".repeat(12), null));
        active.addActiveNotification(posted(5, "com.whatsapp", "Ion", "Ai ajuns?", null));
        active.addActiveNotification(posted(4, "com.example.mail", "Ioana", "Factura noua", null));
        expectPlayer();
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        runPlayer();
        // Only the short mail is read; the unlisted app and the long mail produce no text.
        assertTrue(spoken().toString(), until(() -> spoken().contains("Mail Ioana Factura noua")));
        // No notification must be read out as having an empty content.
        assertFalse(spoken().contains("Continutul notificarii este gol"));
    }
}
