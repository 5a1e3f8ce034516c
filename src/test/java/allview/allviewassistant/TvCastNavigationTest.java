/*
 * Drives the TV programme screen, the cast device picker and the navigation command end to end,
 * under a tall phone-sized configuration. A command is sent through the main screen with `say()`,
 * the intent it starts is taken with `startedScreen()` and handed to `show()`, which marks the
 * screen as top, runs its life cycle and idles the main looper. Views are found by their visible
 * text or content description and tapped through the nearest list row or clickable ancestor.
 * Speech is injected into the latest SpeechRecognizer, cast devices are added to MediaRouter, and
 * what reached a device is read from the current CastSession. Tests pause and resume controllers
 * by hand where one screen covers another.
 */
package allview.allviewassistant;

import allview.allviewassistant.activities.CastActivity;
import allview.allviewassistant.activities.CastRenameActivity;
import allview.allviewassistant.activities.ContactChooserActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.ProgramTvActivity;
import allview.allviewassistant.activities.ProgramTvActivityLandscape;
import allview.allviewassistant.broadcast.ReminderBroadcastReceiver;
import allview.allviewassistant.util.VoiceManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.youtube.player.YouTubePlayerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25 TV screen, J26 Cast, J27 navigation (on a phone-sized screen, where the TV screen's lists have room). */
@Config(qualifiers = "+w411dp-h891dp")
public class TvCastNavigationTest extends AppTest {

    /**
     * The application context used for system services and the shared CastContext.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void noDevices() {
        // The route list is static, so it is cleared before each test to keep devices from an
        // earlier test out of the pickers.
        MediaRouter.removeAllRoutes();
    }

    /** Lets the screen lay itself out and run what it posted for now. */
    private static void settle() {
        // Runs only the tasks due within the next 100 ms. Work posted with a longer delay stays
        // queued.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Starts the screen the intent names, on top of the task list, keeping its life cycle at hand. */
    private <T extends Activity> ActivityController<T> show(Class<T> screen, Intent intent) {
        // The screen is marked as top before it is built, so its create and resume already see
        // themselves in front.
        onTop(screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** The shown view whose text or description is the given one, or null. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the whole text exactly, or the content description, so a partial label never
        // matches. The search is depth-first in child order, the first hit wins, and hidden
        // subtrees are skipped.
        if ((view instanceof TextView && text.equals(((TextView) view).getText().toString())) || text.equals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps what shows the text (or the nearest tappable thing holding it), once it is shown. */
    private static void tap(Activity screen, String text) {
        // A one-element array lets the lambda handed to `until` pass the found view back out,
        // since a lambda can only capture effectively final locals.
        View[] view = new View[1];
        assertTrue("no " + text, until(() -> (view[0] = find(screen.getWindow().getDecorView(), text)) != null));
        // Walks up from the found view. A row inside an AdapterView is clicked through
        // `performItemClick` with its position, so the list's item listener fires even though the
        // row itself is not clickable. Otherwise the first clickable view, starting with the found
        // one, gets the click.
        for (View v = view[0]; ; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
                break;
            } else if (v.isClickable()) {
                v.performClick();
                break;
            }
        }
        // Lets whatever the click posted run before the caller checks the result.
        settle();
    }

    private static String text(Activity screen, int id) {
        // Assumes the id names a TextView or a subclass; any other view fails the cast.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static YouTubePlayerView.StandInPlayer player(Activity screen) {
        return ((YouTubePlayerView) screen.findViewById(R.id.player_youtube)).getPlayer();
    }

    /** Speaks to the microphone the screen listens on. */
    private static void speak(String words) {
        // Uses the recognizer created most recently, which is the one the screen that last started
        // listening holds.
        SpeechRecognizer mic = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        // The bundle is shaped like a real recognition result, with a single candidate phrase.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(words)));
        shadowOf(mic).triggerOnResults(results);
    }

    private static boolean asked(String path) {
        // Path and query are joined with "?", so a caller can match a fragment such as
        // "api/get_movie_info?elastic_id=c1-drumul" across both parts.
        return Backend.requests().stream().anyMatch(r -> (r.path + "?" + r.query).contains(path));
    }

    /** The first programme of the first row the TV screen is given (the one running now). */
    private static JSONObject featured(Intent tvScreen) throws JSONException {
        // Reads `results[0].results[0]` from the reply passed in the "js" extra, so it throws if
        // the first row has no results.
        return new JSONObject(tvScreen.getStringExtra("js")).getJSONArray("results").getJSONObject(0).getJSONArray("results").getJSONObject(0);
    }

    private CastSession session() {
        return CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession();
    }

    private static boolean sent(CastSession session, String videoId) {
        // A null session counts as nothing sent. Only a message whose text equals the video id
        // matches.
        return session != null && session.getSentMessages().stream().anyMatch(m -> m.message.equals(videoId));
    }

    @Test
    public void tvCommandShowsTheProgrammeAndItsActions() throws Exception {
        MainActivity main = mainScreen();
        say(main, "ce e la tv");
        Intent intent = startedScreen(ProgramTvActivity.class);
        assertEquals("ce e la tv", intent.getStringExtra("lastMessageText"));
        // The default passed here is true, so the check passes only when the extra is present and
        // false, because the command was typed through `say`.
        assertFalse(intent.getBooleanExtra("wasInputFromVoice", true));
        assertEquals(9, new JSONObject(intent.getStringExtra("js")).getJSONArray("results").length());
        JSONObject now = featured(intent);
        ProgramTvActivity tv = show(ProgramTvActivity.class, intent).get();

        // the programme running now is featured and plays
        assertEquals(now.getString("name"), text(tv, R.id.titlu));
        assertEquals("Pe " + now.getString("location") + " in acest moment ruleaza " + now.getString("name") + ".", text(tv, R.id.currentVideo));
        // Waits because the player loads and starts playing after the screen settles, not during
        // `setup()`.
        assertTrue(until(() -> now.optString("youtube_id").equals(player(tv).getVideoId()) && player(tv).isPlaying()));
        assertEquals("ce e la tv", text(tv, R.id.editTextNew));

        // a reminder for its start
        tap(tv, "Amintește-mi");
        String start = now.getString("time_start");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(tv.getString(R.string.reminder_added)));
        // In an ISO timestamp, characters 11 to 12 hold the hour and 14 to 15 the minutes.
        // `parseInt` drops a leading zero, so hour "08" with minutes "05" reads "8:05" in the
        // toast.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" la ora " + Integer.parseInt(start.substring(11, 13)) + ":" + start.substring(14, 16)));
        // Only the alarm whose saved intent targets ReminderBroadcastReceiver is taken, so other
        // scheduled alarms do not interfere.
        ShadowAlarmManager.ScheduledAlarm reminder = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ReminderBroadcastReceiver.class.getName()))
                .findFirst().orElse(null);
        assertNotNull(reminder);
        // The reminder is expected as an alarm-clock alarm whose trigger time is exactly
        // `time_start`, with its offset, converted to epoch milliseconds.
        assertEquals(ZonedDateTime.parse(now.getString("time_start")).toInstant().toEpochMilli(), reminder.getAlarmClockInfo().getTriggerTime());
        // The expected name keeps the two spaces after "Incepe" verbatim.
        assertEquals("Incepe  " + now.getString("name"), shadowOf(reminder.operation).getSavedIntent().getStringExtra("reminder_name"));

        // picking a film plays it; its information and the day's schedule load
        tap(tv, "Youtube - Drumul spre ...");
        assertEquals("yt-drumul", player(tv).getVideoId());
        assertEquals("Drumul spre casă", text(tv, R.id.titlu));
        tap(tv, "Informații");
        assertTrue(until(() -> text(tv, R.id.description).startsWith("Un tânăr se întoarce")));
        assertTrue(asked("api/get_movie_info?elastic_id=c1-drumul"));
        // The cast list is expected among the visible views once the information panel is open.
        assertNotNull(find(tv.getWindow().getDecorView(), "Maria Ionescu"));
        tap(tv, "Program");
        assertTrue(until(() -> find(tv.getWindow().getDecorView(), "Canal 1") != null));
        assertTrue(asked("api/get_tv_schedule"));

        // a command with another action closes the screen
        tap(tv, "Tastatură");
        ((EditText) tv.findViewById(R.id.editText)).setText("sună-l pe Andrei");
        // Typing a calling command on the TV screen must hand it on: the screen finishes and the
        // contact chooser receives the name.
        tap(tv, "Trimite");
        assertTrue(until(tv::isFinishing));
        assertEquals("Andrei", startedScreen(ContactChooserActivity.class).getStringExtra("name"));
    }

    @Test
    public void castSendsTheVideoToTheDeviceNamedByItsNickname() {
        // Routes are added before the command, so the picker the TV screen opens already lists
        // both devices.
        MediaRouter.addRoute("r-sufragerie", "Chromecast sufragerie", "Chromecast");
        MediaRouter.addRoute("r-dormitor", "Chromecast dormitor", "Chromecast");
        MainActivity main = mainScreen();
        say(main, "ce e la tv pe sufragerie");
        Intent intent = startedScreen(ProgramTvActivity.class);
        // The word after "pe" in the command is passed on as the target device.
        assertEquals("sufragerie", intent.getStringExtra("device"));
        ActivityController<ProgramTvActivity> tv = show(ProgramTvActivity.class, intent);

        // the device picker opens by itself, lists the devices by name; one gets a nickname
        ActivityController<CastActivity> picker = show(CastActivity.class, startedScreen(CastActivity.class));
        // The TV screen is paused by hand, as Android would do once the picker covers it.
        tv.pause();
        View first = ((ViewGroup) picker.get().findViewById(R.id.listView)).getChildAt(0);
        // The test expects the "dormitor" device in the first row even though it was added second.
        assertEquals("Chromecast dormitor", ((TextView) first.findViewById(R.id.textView1)).getText().toString());
        View second = ((ViewGroup) picker.get().findViewById(R.id.listView)).getChildAt(1);
        // The image on a row opens the rename screen for that row's device.
        second.findViewById(R.id.imageView).performClick();
        CastRenameActivity rename = Robolectric.buildActivity(CastRenameActivity.class, startedScreen(CastRenameActivity.class)).setup().get();
        assertEquals("Chromecast sufragerie", text(rename, R.id.nume));
        ((EditText) rename.findViewById(R.id.porecla)).setText("Sufragerie");
        tap(rename, "Salvează");
        assertTrue(rename.isFinishing());
        // Nicknames are stored as JSON keyed by route id, not by display name.
        assertEquals("{\"r-sufragerie\":\"Sufragerie\"}", prefs().getString("CAST_RENAMED", null));
        // Pausing and resuming the picker makes it rebuild its rows with the new nickname.
        picker.pause().resume();
        settle();
        assertNotNull(find(picker.get().getWindow().getDecorView(), "Sufragerie"));

        // the nickname, spoken, picks the device; back on the TV screen the video goes to it
        tap(picker.get(), "Vorbește");
        speak("sufragerie");
        assertTrue(until(picker.get()::isFinishing));
        // The TV screen is made top again before resuming, because it acts on the chosen device
        // when it resumes.
        onTop(ProgramTvActivity.class);
        tv.resume();
        assertTrue(until(() -> session() != null && "r-sufragerie".equals(session().getCastDevice().getDeviceId())));
        // The id is read only after the session exists, so it is the video that should be sent on
        // connect.
        String videoId = player(tv.get()).getVideoId();
        assertTrue(until(() -> sent(session(), videoId)));

        // a programme picked while casting is cued here and sent to the device
        tap(tv.get(), "Youtube - Drumul spre ...");
        assertEquals("yt-drumul", player(tv.get()).getVideoId());
        // While casting, the chosen programme is cued here without playing, and its id goes to the
        // device.
        assertFalse(player(tv.get()).isPlaying());
        assertTrue(sent(session(), "yt-drumul"));
    }

    @Test
    public void tvCommandOnTheTvScreenUpdatesItAndTvDevicesGetTheLandscapeScreen() throws Exception {
        MainActivity main = mainScreen();
        say(main, "ce e la tv");
        ProgramTvActivity tv = show(ProgramTvActivity.class, startedScreen(ProgramTvActivity.class)).get();
        // The session manager's private "registrations" list is read by name. The same list object
        // is kept, so its size can be compared after the update.
        List<?> sessionListeners = (List<?>) field(CastContext.getSharedInstance(app).getSessionManager(), "registrations");
        int listening = sessionListeners.size();
        tap(tv, "Tastatură");
        ((EditText) tv.findViewById(R.id.editText)).setText("program tv");
        tap(tv, "Trimite");
        assertTrue(until(() -> text(tv, R.id.editTextNew).equals("program tv")));
        assertFalse(tv.isFinishing());
        assertEquals(listening, sessionListeners.size());  // the update adds no second session listener
        // A new command of the same kind updates the open screen in place and starts no other
        // activity.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        main = mainScreen();
        // This stored value is expected to route the TV command to the landscape screen.
        prefs().edit().putInt("device_program_tv_v1_v2", 2).commit();
        say(main, "ce e la tv");
        Intent intent = startedScreen(ProgramTvActivityLandscape.class);
        ProgramTvActivityLandscape landscape = show(ProgramTvActivityLandscape.class, intent).get();
        assertEquals(featured(intent).getString("name"), text(landscape, R.id.titlu));
        assertTrue(until(() -> player(landscape).isPlaying()));
        tap(landscape, "Tastatură");
        ((EditText) landscape.findViewById(R.id.editText)).setText("ce sport e la tv");
        tap(landscape, "Trimite");
        assertTrue(until(() -> text(landscape, R.id.editTextNew).equals("ce sport e la tv")));
    }

    @Test
    public void castButtonPicksByTapOrOrdinalAndDisconnects() {
        MediaRouter.addRoute("r-sufragerie", "Chromecast sufragerie", "Chromecast");
        MediaRouter.addRoute("r-dormitor", "Chromecast dormitor", "Chromecast");
        ActivityController<ProgramTvActivity> tv = tvScreen();
        // The id is taken before casting, to check later that the same video is sent.
        String videoId = player(tv.get()).getVideoId();

        ActivityController<CastActivity> picker = picker(tv);
        tap(picker.get(), "Chromecast sufragerie");
        assertTrue(picker.get().isFinishing());
        onTop(ProgramTvActivity.class);
        tv.resume();
        // Device choice and delivery of the video are awaited together, since both happen after
        // the resume.
        assertTrue(until(() -> session() != null && "r-sufragerie".equals(session().getCastDevice().getDeviceId()) && sent(session(), videoId)));

        // Tapping the cast button while connected ends the session instead of opening the picker.
        tap(tv.get(), "Transmite pe televizor");
        assertTrue(until(() -> session() == null));

        picker = picker(tv);
        tap(picker.get(), "Vorbește");
        // "prima" picks the first listed device, which is "dormitor" in the order the picker
        // shows.
        speak("prima");
        assertTrue(until(picker.get()::isFinishing));
        onTop(ProgramTvActivity.class);
        tv.resume();
        assertTrue(until(() -> session() != null && "r-dormitor".equals(session().getCastDevice().getDeviceId()) && sent(session(), videoId)));
    }

    @Test
    public void navigationOpensTheChosenApp() {
        MainActivity main = mainScreen();
        say(main, "du-mă la Gara de Nord");  // Maps not installed: its store page
        // Without Maps installed, the command opens the Maps page in the store.
        assertEquals("market://details?id=com.google.android.apps.maps", startedIntent(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        install("com.google.android.apps.maps", "Maps");
        // `say` returns the reply text, checked here before the intent it started.
        assertEquals("Pornesc navigarea spre Brasov.", say(main, "du-ma la Brasov"));
        Intent maps = startedIntent(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("google.navigation:q=Brasov", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());

        prefs().edit().putString("navigation_app", "waze").commit();
        say(main, "navigate to Brasov");
        // With "waze" stored as the navigation app, the destination goes into a Waze link with
        // navigation turned on.
        assertEquals("https://waze.com/ul?q=Brasov&navigate=yes", startedIntent(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
    }

    @Test
    public void tvScreenOpenedAgainBuildsItsRowsWithItselfAndTakesARowWithoutResults() throws Exception {
        MainActivity main = mainScreen();
        say(main, "ce e la tv");
        Intent intent = startedScreen(ProgramTvActivity.class);
        // The first instance runs through its whole life cycle to destroy, so the second one is
        // built after it is gone.
        show(ProgramTvActivity.class, intent).pause().stop().destroy();
        // the same reply, but the series row comes without results
        JSONObject js = new JSONObject(intent.getStringExtra("js"));
        // Row index 2 loses its "results" key, so the screen must cope with a row that has no
        // list.
        js.getJSONArray("results").getJSONObject(2).remove("results");
        ProgramTvActivity tv = show(ProgramTvActivity.class, new Intent(intent).putExtra("js", js.toString())).get();
        ListView films = tv.findViewById(R.id.list2), series = tv.findViewById(R.id.list3);
        // Both lists are expected to show one row, the series list included.
        assertTrue(until(() -> films.getChildCount() == 1 && series.getChildCount() == 1));
        // Rows must belong to the new screen, not to the destroyed instance.
        assertEquals(tv, films.getChildAt(0).getContext());

        tap(tv, "Youtube - Drumul spre ...");
        tap(tv, "Informații");
        ListView actors = tv.findViewById(R.id.lista_actori);
        assertTrue(until(() -> actors.getChildCount() > 0));
        assertEquals(tv, actors.getChildAt(0).getContext());
        // Each actor row must build from a null convert view without returning null.
        for (int i = 0; i < actors.getAdapter().getCount(); i++) {
            assertNotNull(actors.getAdapter().getView(i, null, actors));
        }
    }

    /** Once the screen listens, speech ends with these words, and the reply to them arrives. */
    private static void heard(String words) {
        VoiceManager vm = VoiceManager.getInstance();
        // Waits until VoiceManager is listening, with its expectation flag set and its countdown
        // running, both read by field name.
        assertTrue(until(() -> (Boolean) field(vm, "isExpectingResults") && field(vm, "countDownTimer") != null));
        AppTest.speak(words);
        // The trailing "&" makes the match require exactly these words as the `message_options`
        // value.
        assertTrue(until(() -> asked("message_options=" + words + "&")));
        // `until` serves here only as a wait of about one second of wall-clock time, so the reply
        // can be handled before the test goes on.
        long end = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > end);
    }

    /** The TV screen the command "ce e la tv" opens from the main screen. */
    private ActivityController<ProgramTvActivity> tvScreen() {
        say(mainScreen(), "ce e la tv");
        return show(ProgramTvActivity.class, startedScreen(ProgramTvActivity.class));
    }

    /** The TV screen with the device picker opened by its cast button (the TV screen paused under it). */
    private ActivityController<CastActivity> picker(ActivityController<ProgramTvActivity> tv) {
        // The cast button is found by its description, and tapping it while not casting opens the
        // picker.
        tap(tv.get(), "Transmite pe televizor");
        ActivityController<CastActivity> picker = show(CastActivity.class, startedScreen(CastActivity.class));
        // Paused only after the picker is shown, matching the order Android uses.
        tv.pause();
        return picker;
    }

    @Test
    public void spokenOrdinalsPastTheListPickNoDevice() {
        ActivityController<ProgramTvActivity> tv = tvScreen();
        ActivityController<CastActivity> picker = picker(tv);
        tap(picker.get(), "Vorbește");
        // With no devices listed, "ultimul" picks nothing and the picker stays open.
        heard("ultimul");
        assertFalse(picker.get().isFinishing());

        MediaRouter.addRoute("r-sufragerie", "Chromecast sufragerie", "Chromecast");
        MediaRouter.addRoute("r-dormitor", "Chromecast dormitor", "Chromecast");
        picker.pause().resume();  // the prompt, then listening
        // With two devices, "a treia" is past the end of the list, so again nothing is picked.
        heard("a treia");
        assertFalse(picker.get().isFinishing());
        tap(picker.get(), "Vorbește");
        // "ultimul" now picks the last listed device, "sufragerie".
        heard("ultimul");
        assertTrue(until(picker.get()::isFinishing));
        onTop(ProgramTvActivity.class);
        tv.resume();
        assertTrue(until(() -> session() != null && "r-sufragerie".equals(session().getCastDevice().getDeviceId())));
    }

    @Test
    public void cancellingTheOnlyDeviceBeforeItIsPickedKeepsTheVideoHere() {
        MediaRouter.addRoute("r-sufragerie", "Chromecast sufragerie", "Chromecast");
        ActivityController<ProgramTvActivity> tv = tvScreen();
        ActivityController<CastActivity> picker = picker(tv);
        tap(picker.get(), "Anulează");
        assertTrue(picker.get().isFinishing());
        picker.pause();  // Android pauses the closing screen
        // Idles three seconds so that work posted with a delay after the cancel also runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        onTop(ProgramTvActivity.class);
        tv.resume();
        settle();
        // Cancelling before a pick leaves no session, so the video keeps playing on the phone.
        assertNull(session());
        // `picker()` fails inside `startedScreen` if the cast button no longer opens the picker.
        picker(tv);  // the cast button opens the picker again
    }

    @Test
    public void aProgrammePickedWhileTheDeviceIsAwayGoesToItOnceItIsBack() {
        MediaRouter.addRoute("r-sufragerie", "Chromecast sufragerie", "Chromecast");
        MediaRouter.addRoute("r-dormitor", "Chromecast dormitor", "Chromecast");
        ActivityController<ProgramTvActivity> tv = tvScreen();
        tap(picker(tv).get(), "Chromecast sufragerie");
        MediaRouter.removeRoute("r-sufragerie");  // the device leaves the network before the TV screen is back
        onTop(ProgramTvActivity.class);
        tv.resume();
        tap(tv.get(), "Youtube - Drumul spre ...");
        assertEquals("yt-drumul", player(tv.get()).getVideoId());
        // The chosen device is gone, so no session exists, yet the new programme is still cued
        // here.
        assertNull(session());

        MediaRouter.addRoute("r-sufragerie", "Chromecast sufragerie", "Chromecast");
        // After the device is back, a pause and resume lets the screen connect and send the
        // programme picked meanwhile.
        tv.pause().resume();
        assertTrue(until(() -> sent(session(), "yt-drumul")));
    }
}
