/*
 * Drives the assistant's weather and news features end to end under Robolectric, checking the
 * requests the app makes as recorded by stubserver.Backend. The weather tests steer the shadow
 * LocationManager and Geocoder and start AviService by hand from the intent the main screen asks
 * for. They then check the stored city, the notification with id 4242, its three-hour alarm and
 * the weather boxes added to the chat. The news tests speak a command and open the recorded news
 * screen through news(), which holds the feed AsyncTasks until then. They then check the listed
 * titles, the feed and voice requests, and the player. freshPhone() and normalThreads() undo the
 * static state a test leaves behind.
 */
package allview.allviewassistant;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.SettingsInteractionsActivity;
import allview.allviewassistant.activities.SettingsStiriActivity;
import allview.allviewassistant.broadcast.WeatherNotificationBroadcastReceiver;
import allview.allviewassistant.services.AviService;
import allview.allviewassistant.skills.StiriSkill;
import allview.allviewassistant.util.AviLocationManager;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.PlayMedia;
import allview.allviewassistant.util.rssfeed.RSSFeedMessage;
import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 weather (box, location to city, 3-hourly notification, weather now) and J24 news. */
public class WeatherAndNewsTest extends AppTest {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The same "avi" preferences file the tests seed before a screen opens and read afterwards,
     * e.g. last_known_location, topicuri and publicatii.
     */
    SharedPreferences prefs = app.getSharedPreferences("avi", Context.MODE_PRIVATE);
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The app keeps its location manager and service state in statics; each test is a fresh phone. */
    @Before
    @After
    public void freshPhone() throws Exception {
        // Nulling the singleton makes the next getInstance build a new manager, with a new
        // Geocoder whose shadow holds no answer from an earlier test.
        Field instance = AviLocationManager.class.getDeclaredField("ourInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Running as both @Before and @After means a test that fails midway still leaves these
        // statics cleared for the next one.
        AviService.setAviServiceInitialised(false);
        Field city = AviService.class.getDeclaredField("city");
        city.setAccessible(true);
        city.set(null, null);
    }

    @After
    public void normalThreads() {
        // Undoes the executor that news() installs, so AsyncTasks of a later test are not queued
        // in a list no one flushes.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Android's part: the Geocoder the app's location manager holds names this locality. */
    void geocoderFinds(String locality) throws Exception {
        // getInstance(app) creates the manager if none exists yet, so this should run once the app
        // has asked for it; otherwise the answer lands on an instance the app does not hold.
        Field field = AviLocationManager.class.getDeclaredField("geocoder");
        field.setAccessible(true);
        Address address = new Address(new Locale("ro", "RO"));
        address.setLocality(locality);
        // Every reverse lookup on this Geocoder now returns this one address, whatever coordinates
        // are asked.
        shadowOf((Geocoder) field.get(AviLocationManager.getInstance(app))).setFromLocation(Collections.singletonList(address));
    }

    /** The city of the newest weather box after the first `after` chat messages, as the box shows it. */
    String weatherBoxCity(MainActivity main, int after) {
        List<ChatMessage> shown = chat();
        // Scans from the newest message down to index `after`, so with before = 5 and eight
        // messages only indexes 7, 6 and 5 are looked at, and boxes older than the command are
        // ignored.
        for (int i = shown.size() - 1; i >= after; i--) {
            if ("WEATHER_BOX".equals(shown.get(i).getType())) {
                // Builds the row afresh (null convertView) from the adapter rather than reading an
                // on-screen child, so a box scrolled out of view is still found.
                View box = MainActivity.getAdapter().getView(i, null, (ViewGroup) main.findViewById(R.id.mainList));
                return ((TextView) box.findViewById(R.id.textView1)).getText().toString();
            }
        }
        return null;
    }

    /** until(), with the clock moving 200 ms more per step, for the app's 5 and 10 s waits. */
    static boolean later(BooleanSupplier condition) {
        return until(() -> {
            // At 200 ms a step, the app's 5 s delay is passed after 25 checks and its 10 s one
            // after 50.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    String weatherNotificationTitle() {
        // Null when nothing has been posted under the weather id, or after cancelAll(); callers
        // poll until it appears.
        Notification n = shadowOf(notifications).getNotification(4242);
        CharSequence title = n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE);
        return title == null ? null : title.toString();
    }

    List<String> forecastsAsked() {
        // Kept in request order, so an index taken before an action points at the first forecast
        // that action caused.
        return Backend.requests().stream().filter(r -> r.path.endsWith("get_forecast")).map(r -> r.query).collect(Collectors.toList());
    }

    @Test
    public void weatherOfTheCityThePhoneIsIn() throws Exception {
        // With GPS off and only the network provider on, the app's updates must register on
        // NETWORK_PROVIDER, which the next wait checks before a fix is simulated.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Robolectric registers no receiver of the manifest (the build names no manifest file to it)
        app.registerReceiver(new WeatherNotificationBroadcastReceiver(), new IntentFilter());
        MainActivity main = mainScreen();
        assertTrue(until(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty()));
        geocoderFinds("Cluj-Napoca");
        // 5 s after opening, the main screen starts the background service
        assertTrue(later(() -> shadowOf(app).peekNextStartedService() != null));
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for the requested start.
        Robolectric.buildService(AviService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(46.77);
        fix.setLongitude(23.59);
        // The coordinates don't decide the city: the Geocoder set by geocoderFinds answers
        // "Cluj-Napoca" for any point.
        shadowOf(locationManager).simulateLocation(fix);
        assertTrue(until(() -> "Cluj-Napoca".equals(prefs.getString("last_known_location", null))));
        // String.valueOf turns a missing title into "null", which fails the pattern instead of
        // throwing; "-3°C in Cluj-Napoca" and "21°C in Cluj-Napoca" both match.
        assertTrue(until(() -> String.valueOf(weatherNotificationTitle()).matches("-?\\d+°C in Cluj-Napoca")));
        // the fix ends the network updates
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        // Only weather boxes added after this count, so the box must come from this command.
        int before = chat().size();
        assertEquals("Caut vremea pentru locul în care te afli.", say(main, "cum e vremea"));
        assertTrue(later(() -> weatherBoxCity(main, before) != null));
        assertEquals("Cluj-Napoca", weatherBoxCity(main, before));

        // every 3 hours the alarm has the service post the weather of the stored city again
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Picks the alarm whose PendingIntent targets the receiver class; get() throws if none was
        // scheduled, which fails the test.
        ShadowAlarmManager.ScheduledAlarm weatherAlarm = alarms.getScheduledAlarms().stream().filter(a -> WeatherNotificationBroadcastReceiver.class.getName()
                .equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();
        // 3 × 3600 × 1000 = 10,800,000 ms, three hours.
        assertEquals(3 * 3600 * 1000, weatherAlarm.interval);
        // Clearing the earlier notification makes the wait below see only the one the alarm
        // causes.
        notifications.cancelAll();
        int asked = forecastsAsked().size();
        alarms.fireAlarm(weatherAlarm);
        assertTrue(until(() -> weatherNotificationTitle() != null));
        assertTrue(weatherNotificationTitle().endsWith("°C in Cluj-Napoca"));
        // The forecast made by the alarm is the first one after `asked` and must name the city
        // stored in the preferences.
        assertEquals("cityName=Cluj-Napoca", forecastsAsked().get(asked));

        // tapping it opens the main screen with the weather now
        shadowOf(notifications).getNotification(4242).contentIntent.send();
        Intent tapped = started();
        assertEquals("weather", tapped.getStringExtra("source"));
        // A new main screen opened with the tapped intent; after = 0 searches its whole chat.
        MainActivity again = open(tapped);
        assertTrue(later(() -> weatherBoxCity(again, 0) != null));
        assertEquals("Cluj-Napoca", weatherBoxCity(again, 0));
    }

    @Test
    public void withoutLocationTheWeatherIsOfBucuresti() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = mainScreen();
        // no provider: after 10 s without a fix the app settles for the capital
        assertTrue(later(() -> "Bucuresti".equals(prefs.getString("last_known_location", null))));
        int before = chat().size();
        say(main, "cum e vremea");
        assertTrue(later(() -> weatherBoxCity(main, before) != null));
        assertEquals("Bucuresti", weatherBoxCity(main, before));
        // The whole test makes exactly one forecast request.
        assertEquals(Collections.singletonList("cityName=Bucuresti"), forecastsAsked());
    }

    /** Says a news command; the news screen opens before the feeds answer, as on a phone (Robolectric
     * only records the start, so the feed tasks wait until the test has opened it). */
    StiriSkill news(MainActivity main, String command) {
        List<Runnable> held = new ArrayList<>();
        // A single thread runs the released tasks one at a time in the order they were submitted;
        // it is a daemon so a leftover thread does not keep the JVM running.
        Executor serial = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "AsyncTask");
            t.setDaemon(true);
            return t;
        });
        // A one-element array because the executor lambda can only capture effectively final
        // variables.
        boolean[] holding = {true};
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Adding and flushing share this lock, so a task submitted during the flush waits and
            // runs after the held ones, never before them.
            synchronized (held) {
                if (holding[0]) held.add(task);
                else serial.execute(task);
            }
        });
        say(main, command);
        // Only once the news screen exists are the feed tasks let go, so their results reach an
        // open screen.
        StiriSkill stiri = open(started());
        synchronized (held) {
            holding[0] = false;
            held.forEach(serial::execute);
        }
        return stiri;
    }

    List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Items are read from the adapter in its order, which for the news list is newest first.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((RSSFeedMessage) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    long feedsAsked() {
        // Counts every feed request since the test began, so the asserted totals grow across calls
        // within one test.
        return Backend.requests().stream().filter(r -> r.path.startsWith("/news/rss")).count();
    }

    List<String> spoken() {
        // The greedy .* strips everything up to the last "&text=", so "lang=ro&text=Salut" gives
        // "Salut".
        return Backend.requests().stream().filter(r -> r.path.equals("/generate_voice")).map(r -> r.query.replaceFirst(".*&text=", ""))
                .collect(Collectors.toList());
    }

    @Test
    public void newsOfTheChosenTopicsAndSources() throws Exception {
        MainActivity main = mainScreen();
        SettingsInteractionsActivity interactions = Robolectric.buildActivity(SettingsInteractionsActivity.class).setup().get();
        // This settings screen only serves to start the news preferences, caught and opened on the
        // next line.
        interactions.findViewById(R.id.elem_ninth).performClick();
        android.app.Activity settings = open(started());
        settings.findViewById(R.id.doiB).performClick();    // Internațional
        settings.findViewById(R.id.sapteB).performClick();  // Sport
        settings.findViewById(R.id.treiA).performClick();   // Digi24
        settings.findViewById(R.id.cinciA).performClick();  // Ziare
        // A second click turns the source back off; optBoolean below is false whether the key ends
        // up false or absent.
        settings.findViewById(R.id.cinciA).performClick();  // Ziare off again
        ((SwitchCompat) settings.findViewById(R.id.switchButton1)).performClick();
        // The switch stores 1 under stiri_notificare.
        assertEquals(1, prefs.getInt("stiri_notificare", 0));
        JSONObject topics = new JSONObject(prefs.getString("topicuri", "{}")), sources = new JSONObject(prefs.getString("publicatii", "{}"));
        assertTrue(topics.getBoolean("doi") && topics.getBoolean("sapte") && sources.getBoolean("trei") && !sources.optBoolean("cinci"));
        settings.findViewById(R.id.back_button).performClick();
        assertTrue(settings.isFinishing());

        StiriSkill stiri = news(main, "porneste stiri");
        ListView list = stiri.findViewById(R.id.listView);
        assertTrue(until(() -> list.getAdapter() != null));
        // Digi24 articles of the two topics only, newest first (Ziare's world article left out)
        assertEquals(java.util.Arrays.asList("Naționala de fotbal câștigă meciul amical", "Summit internațional despre climă la Geneva"), titles(list));
        // the intro, then each title, read aloud
        assertTrue(until(() -> spoken().contains("Summit internațional despre climă la Geneva")));
        List<String> spoken = spoken();
        assertTrue(spoken.indexOf("Acestea sunt principalele ştiri de astăzi") < spoken.indexOf("Naționala de fotbal câștigă meciul amical"));
        assertTrue(spoken.indexOf("Naționala de fotbal câștigă meciul amical") < spoken.indexOf("Summit internațional despre climă la Geneva"));
        // The title view keeps the last article's title, shortened with "...".
        assertEquals("Summit internațional despre climă la ...", ((TextView) stiri.findViewById(R.id.title)).getText().toString());

        // playPause then toggles the shared player off and back on.
        assertTrue(until(() -> PlayMedia.getMediaPlayer().isPlaying()));
        stiri.findViewById(R.id.playPause).performClick();
        assertFalse(PlayMedia.getMediaPlayer().isPlaying());
        stiri.findViewById(R.id.playPause).performClick();
        assertTrue(PlayMedia.getMediaPlayer().isPlaying());

        // Row 0 is the newest article, the football one, so its link must lead to Digi24.
        list.getChildAt(0).performClick();
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://www.digi24.ro/"));
        stiri.findViewById(R.id.backStiri).performClick();
        assertTrue(stiri.isFinishing());
    }

    @Test
    public void newsOfASubjectASectionOrOfNothing() {
        // commit() writes synchronously, so the main screen sees Digi24 as the only source.
        prefs.edit().putString("publicatii", "{\"trei\":true}").commit();  // Digi24 only
        MainActivity main = mainScreen();
        StiriSkill stiri = news(main, "stiri despre ploi");
        ListView list = stiri.findViewById(R.id.listView);
        assertTrue(until(() -> list.getAdapter() != null));
        // every topic searched, of the chosen sources
        assertEquals(Collections.singletonList("Cod galben de ploi în jumătate din țară"), titles(list));
        assertEquals(9, feedsAsked());
        stiri.findViewById(R.id.backStiri).performClick();

        // a Google News section is read whole, whatever the sources chosen
        StiriSkill sport = news(main, "stiri de sport");
        ListView sports = sport.findViewById(R.id.listView);
        assertTrue(until(() -> sports.getAdapter() != null));
        assertEquals(java.util.Arrays.asList("Naționala de fotbal câștigă meciul amical", "Tenis: o româncă ajunge în sferturile turneului"), titles(sports));
        assertTrue(spoken().contains("Acestea sunt principalele ştiri de astăzi despre sport"));
        // One request more than the 9 before: the section is read from a single feed.
        assertEquals(10, feedsAsked());
        sport.findViewById(R.id.backStiri).performClick();

        StiriSkill none = news(main, "stiri despre vulcani");
        ListView empty = none.findViewById(R.id.listView);
        assertTrue(until(() -> empty.getAdapter() != null));
        assertEquals(0, empty.getAdapter().getCount());
        // 10 + 9: the empty subject search again asks the 9 feeds of the chosen sources.
        assertEquals(19, feedsAsked());
        assertTrue(spoken().contains("Nu am gasit stiri despre vulcani"));
        assertTrue(((TextView) none.findViewById(R.id.placeholderText)).getText().toString().startsWith("Nu exista articole recente"));
        none.findViewById(R.id.backStiri).performClick();
        // After the empty result the main screen offers a suggestion leading to the news
        // preferences, which the tap must open.
        assertTrue(until(() -> CallAndSmsTest.suggestion(main.getWindow().getDecorView(), "Preferințe știri") != null));
        CallAndSmsTest.suggestion(main.getWindow().getDecorView(), "Preferințe știri").performClick();
        startedScreen(SettingsStiriActivity.class);
    }

    @Test
    public void anArticleOfAMonthAgoShowsItsAgeInHours() {
        MainActivity main = mainScreen();
        StiriSkill stiri = news(main, "stiri de stiinta");
        ListView list = stiri.findViewById(R.id.listView);
        // Waiting for two laid-out rows makes getChildAt(1) safe to read.
        assertTrue(until(() -> list.getAdapter() != null && list.getChildCount() == 2));
        String source = ((TextView) list.getChildAt(1).findViewById(R.id.source)).getText().toString();
        // A month is 30 × 24 = 720 hours, and the age stays in hours instead of becoming days; the
        // text is the failure message.
        assertTrue(source, source.endsWith(" - Acum 720h"));
    }

    @Test
    public void newsWhoseIntroCannotBeSpokenAreStillShown() {
        MainActivity main = mainScreen();
        // the intro's sound file is named after the subject, and "/" makes it unwritable
        StiriSkill stiri = news(main, "stiri despre AC/DC");
        ListView list = stiri.findViewById(R.id.listView);
        assertTrue(until(() -> list.getAdapter() != null));
        // The failed intro does not stop the screen from filling its list and placeholder.
        assertTrue(((TextView) stiri.findViewById(R.id.placeholderText)).getText().toString().startsWith("Nu exista articole recente"));
    }

    @Test
    public void theThreeHourlyWeatherOfAProcessWithoutTheMainScreenOrLocationPermission() {
        // Stands for a process woken by the alarm with no main screen open.
        MainActivity.mActivity = null;
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs.edit().putInt("profile_initial_permission", 4).commit();
        // Calls the receiver directly with an empty intent, as the alarm would deliver it.
        new WeatherNotificationBroadcastReceiver().onReceive(app, new Intent());
        String asked = app.getString(R.string.location_permission_required);
        assertTrue(later(() -> asked.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
    }
}
