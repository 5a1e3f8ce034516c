/*
 * Robolectric tests that drive the main screen with typed commands through AppTest.say and tap the
 * views of the resulting chat boxes and left-screen boxes. Each test then checks the shown
 * replies, the POST update bodies the Backend received, the JSON lists in the "avi" preferences,
 * and the alarms held by the shadow AlarmManager. Firing a scheduled alarm through the shadow
 * reaches the app's receivers only after manifestReceivers has registered them, so each test calls
 * it before any fireAlarm. Network answers arrive asynchronously, so every check waits through
 * until, with a 15 s limit.
 */
package allview.allviewassistant;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import allview.allviewassistant.activities.AlarmRingActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.ReminderActivity;
import allview.allviewassistant.broadcast.AlarmBroadcastReceiver;
import allview.allviewassistant.broadcast.ReminderBroadcastReceiver;
import allview.allviewassistant.fragments.LeftScreenFragment;
import allview.allviewassistant.skills.AlarmSkill;
import allview.allviewassistant.skills.ListSkill;
import allview.allviewassistant.skills.WeatherSkill;
import allview.allviewassistant.util.NetworkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarms (J21) and the reminder, to-do and shopping lists (J22). */
public class AlarmsAndListsTest extends AppTest {
    /**
     * Indexed by ISO day-of-week minus one (Monday at 0), as the test reads it with DAYS[next -
     * 1].
     */
    static final int[] DAYS = {R.id.luni, R.id.marti, R.id.miercuri, R.id.joi, R.id.vineri, R.id.sambata, R.id.duminica};

    @Test
    public void alarmIsSetEditedInItsBoxScheduledAndRings() throws Exception {
        MainActivity main = mainScreen();
        manifestReceivers();
        // Two hours ahead with seconds and nanos zeroed, so the spoken "HH:mm" names exactly this
        // instant and the trigger can be compared to it.
        LocalDateTime at = LocalDateTime.now().plusHours(2).withSecond(0).withNano(0);
        String hour = at.format(DateTimeFormatter.ofPattern("HH:mm"));
        // next is the following ISO day, wrapping Sunday back to Monday: day 7 gives 7 % 7 + 1 =
        // 1, and day 3 gives 4.
        int day = at.getDayOfWeek().getValue(), next = day % 7 + 1;
        assertEquals("Am pus alarma la " + hour + ".", say(main, "pune o alarma la " + hour));
        View box = lastBox(main);
        assertEquals(hour, text(box, R.id.textView1));
        // Compared in whole seconds, so sub-second differences in the trigger time do not fail the
        // check.
        assertEquals(millis(at) / 1000, scheduled(AlarmBroadcastReceiver.class).getTriggerAtMs() / 1000);

        tap(box.findViewById(R.id.repeta), "alarm");
        tap(box.findViewById(DAYS[next - 1]), "alarm");
        // Backend is reset before each test, so the first alarm created is expected under key "1".
        JSONObject alarm = synced("alarm_list").getJSONObject("1");
        assertTrue(alarm.getBoolean("recurence"));
        // The alarm's own day stays selected and the tapped following day is added to it.
        assertTrue(alarm.getJSONObject("recurence_array").getBoolean("" + day) && alarm.getJSONObject("recurence_array").getBoolean("" + next));
        tap(box.findViewById(R.id.nu_repeta), "alarm");
        // After repeat is turned off, switching off marks the alarm cancelled and leaves no alarm
        // for AlarmBroadcastReceiver.
        tap(box.findViewById(R.id.switchButton), "alarm");
        assertTrue(synced("alarm_list").getJSONObject("1").getBoolean("cancel"));
        assertNull(scheduled(AlarmBroadcastReceiver.class));
        tap(box.findViewById(R.id.switchButton), "alarm");
        assertFalse(synced("alarm_list").getJSONObject("1").getBoolean("recurence"));
        ScheduledAlarm armed = scheduled(AlarmBroadcastReceiver.class);
        // Switching back on re-arms the alarm for the same minute, with recurence still false.
        assertEquals(millis(at) / 1000, armed.getTriggerAtMs() / 1000);

        // Posts are counted before firing, so the wait below detects only the update sent by the
        // ringing.
        int posts = posts("alarm").size();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).fireAlarm(armed);
        Intent ring = startedActivity(AlarmRingActivity.class);
        assertEquals("1", ring.getStringExtra("alarm_id"));
        // open builds the activity from the intent and idles the main looper, so onCreate work
        // posted to it has run.
        AlarmRingActivity screen = open(ring);
        assertEquals(hour, text(screen.getWindow().getDecorView(), R.id.alarm_hour));
        MediaPlayer player = (MediaPlayer) field(screen, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // A ringing one-shot alarm posts an update that marks it cancelled and leaves nothing
        // scheduled.
        assertTrue(until(() -> posts("alarm").size() > posts));
        assertTrue(synced("alarm_list").getJSONObject("1").getBoolean("cancel"));
        assertNull(scheduled(AlarmBroadcastReceiver.class));
        // Stopping moves the player to END and finishes the screen.
        screen.findViewById(R.id.alarm_stop).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void listsAreFilledTickedAndTheReminderFires() throws Exception {
        MainActivity main = mainScreen();
        manifestReceivers();
        assertEquals("Am adăugat paine pe lista de cumpărături.", say(main, "adauga paine pe lista de cumparaturi"));
        View box = lastBox(main);
        assertEquals("paine", text(box, R.id.textView1));
        CheckBox tick = (CheckBox) box.findViewById(R.id.checkbox);
        assertFalse(tick.isChecked());
        tick.performClick();
        // Only the latest shopping post is checked, because earlier posts carry the items being
        // added; "done" is stored and sent as the string "true".
        assertTrue(until(() -> !posts("shopping").isEmpty() && posts("shopping").get(posts("shopping").size() - 1).contains("\"done\":\"true\"")));
        assertEquals("true", synced("SHOPPING_LIST").getJSONObject("1").getString("done"));
        say(main, "adauga lapte pe lista de cumparaturi");
        say(main, "adauga oua pe lista de cumparaturi");
        View shopping = leftBox(main, R.string.shopping_list);
        ViewGroup rows = shopping.findViewById(R.id.linearLayout);
        assertEquals(1, rows.getChildCount());  // folded: the first item not done
        shopping.findViewById(R.id.titleLinearLayout).performClick();
        assertEquals(2, rows.getChildCount());

        View add = leftBox(main, R.string.todo).findViewById(R.id.add_image_view);
        assertEquals(View.VISIBLE, add.getVisibility());
        // The add button makes the assistant ask a question; the request must carry that option
        // ended by '&', so a longer option value would not match.
        add.performClick();
        assertTrue(until(() -> chat().get(chat().size() - 1).getMessage().equals("Ce sarcină adaug?")));
        assertTrue(Backend.requests().stream().anyMatch(r -> r.path.equals("/api/send_message") && r.query.contains("message_options=adauga sarcina&")));
        assertEquals("Am adăugat spal masina pe lista de făcut.", say(main, "spal masina"));
        assertEquals("spal masina", text(lastBox(main), R.id.textView1));
        assertEquals("spal masina", synced("TODO_LIST").getJSONObject("1").getString("info"));

        // Tomorrow at 09:00 in the default zone, the same zone millis uses.
        LocalDateTime at = LocalDate.now().plusDays(1).atTime(9, 0);
        assertEquals("Îți amintesc mâine la 09:00: sun la banca.", say(main, "aminteste-mi maine la 9 sa sun la banca"));
        box = lastBox(main);
        assertEquals("sun la banca", text(box, R.id.textView1));
        assertTrue(text(box, R.id.textView2), text(box, R.id.textView2).endsWith(", ora 09:00"));
        JSONObject reminder = new JSONObject(prefs().getString("REMINDER_LIST", "{}")).getJSONObject("1");
        // The stored "date" is in epoch seconds, while the trigger below is compared in exact
        // milliseconds.
        assertEquals(millis(at) / 1000, reminder.getLong("date"));
        ScheduledAlarm due = scheduled(ReminderBroadcastReceiver.class);
        assertEquals(millis(at), due.getTriggerAtMs());
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).fireAlarm(due);
        // One-slot array, so the waiting lambda can hand the matching notification out.
        Notification[] shown = new Notification[1];
        assertTrue(until(() -> (shown[0] = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "sun la banca".equals(String.valueOf(shadowOf(n).getContentText()))).findFirst().orElse(null)) != null));
        assertNotNull(scheduled(ReminderBroadcastReceiver.class));  // the next reminder is armed again

        // Sending the notification's content intent starts ReminderActivity, which the test then
        // opens.
        shown[0].contentIntent.send();
        ReminderActivity ringing = open(startedActivity(ReminderActivity.class));
        assertEquals("sun la banca", text(ringing.getWindow().getDecorView(), R.id.textView));
        MediaPlayer player = (MediaPlayer) field(ringing, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    /** Alarms and reminders usually go off in a fresh process: no main screen, left screen or weather
     * skill made yet. A ringing one-shot alarm is cancelled and synced, a daily one stays armed. */
    @Test
    public void alarmsAndRemindersGoOffWithoutTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager.setToken(app, "token-ana");
        manifestReceivers();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Clears these static fields by reflection, so the receivers run as in a process where
        // none of them was built.
        for (Object[] f : new Object[][]{{LeftScreenFragment.class, "instance"}, {WeatherSkill.class, "sOurInstance"}, {WeatherSkill.class, "sWeatherImages"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        LeftScreenFragment.setIsInInitialView(false);
        // One hour ahead, in epoch seconds, as the reminder "date" field holds it.
        long date = System.currentTimeMillis() / 1000 + 3600;
        ListSkill.saveListWithoutRefresh(1, app, new JSONObject("{\"1\":{\"info\":\"ia pastilele\",\"date\":" + date + ",\"done\":\"false\"}}"));
        // Saving the list must have armed a reminder alarm; scheduled returning null here would
        // fail at fireAlarm.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(scheduled(ReminderBroadcastReceiver.class));
        assertTrue(until(() -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "ia pastilele".equals(String.valueOf(shadowOf(n).getContentText())))));

        // once rings first and daily an hour later; the loop expects scheduled to return the
        // one-shot alarm first and, after it has rung, the daily one.
        LocalDateTime once = LocalDateTime.now().plusHours(1).withSecond(0).withNano(0), daily = once.plusHours(1);
        AlarmSkill.updateAlarmList(app, new JSONObject("{\"1\":" + alarm(once, false) + ",\"2\":" + alarm(daily, true) + "}"));

        for (String id : new String[]{"1", "2"}) {
            ScheduledAlarm due = scheduled(AlarmBroadcastReceiver.class);
            assertEquals(millis(id.equals("1") ? once : daily) / 1000, due.getTriggerAtMs() / 1000);
            shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(due);
            open(startedActivity(AlarmRingActivity.class));
        }
        // Only the one-shot alarm's cancellation is posted; the daily ring adds no post, which the
        // second size check confirms.
        assertTrue(until(() -> posts("alarm").size() == 1));
        JSONObject synced = new JSONObject(posts("alarm").get(0)).getJSONObject("updateJSON");
        assertTrue(synced.getJSONObject("1").getBoolean("cancel"));
        assertEquals(1, posts("alarm").size());
        assertFalse(new JSONObject(prefs().getString("alarm_list", "{}")).getJSONObject("2").getBoolean("cancel"));
        // The daily alarm stays uncancelled in preferences and is still armed for the same time.
        assertEquals(millis(daily) / 1000, scheduled(AlarmBroadcastReceiver.class).getTriggerAtMs() / 1000);
    }

    static String alarm(LocalDateTime at, boolean daily) {
        StringBuilder days = new StringBuilder();
        // Days "1".."7" are all true for a daily alarm, otherwise only at's ISO day: a Wednesday
        // one-shot gives "3":true and false for the rest.
        for (int d = 1; d <= 7; d++) days.append(d == 1 ? "" : ",").append('"').append(d).append("\":").append(daily || d == at.getDayOfWeek().getValue());
        return "{\"hour\":\"" + at.format(DateTimeFormatter.ofPattern("HH:mm")) + "\",\"cancel\":false,\"recurence\":" + daily + ",\"recurence_array\":{" + days + "}}";
    }

    /** Android's part: it hands broadcasts to the receivers the manifest declares, which Robolectric,
     * given only the resource APK, does not register by itself. */
    static void manifestReceivers() {
        // Both filters are empty, and the tests fire alarms only after this registration.
        RuntimeEnvironment.getApplication().registerReceiver(new AlarmBroadcastReceiver(), new IntentFilter());
        RuntimeEnvironment.getApplication().registerReceiver(new ReminderBroadcastReceiver(), new IntentFilter());
    }

    static long millis(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The row the chat shows for its last message, built as the chat list builds it. */
    static View lastBox(MainActivity main) {
        // Passing a null convertView makes the adapter build a fresh row for the last chat index.
        return MainActivity.getAdapter().getView(chat().size() - 1, null, (ViewGroup) main.findViewById(R.id.mainList));
    }

    /** Swipes to the left screen, as the user does, and returns its box with this title once drawn. */
    static View leftBox(MainActivity main, int title) {
        // Scrolling to x 0 and ending with ACTION_UP lets the scroll view settle on the left page
        // as after a real swipe.
        main.horizontalScrollView.setScrolling(true);
        main.horizontalScrollView.scrollTo(0, 0);
        long t = SystemClock.uptimeMillis();
        main.horizontalScrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        ViewGroup left = (ViewGroup) LeftScreenFragment.getInstance().getView().findViewById(R.id.linearLayoutLeft);
        View[] box = new View[1];
        assertTrue(until(() -> {
            for (int i = 0; i < left.getChildCount(); i++) {
                TextView name = left.getChildAt(i).findViewById(R.id.textView);
                // A box matches when its textView shows the title string; with several matches the
                // last child wins.
                if (name != null && name.getText().toString().equals(main.getString(title))) box[0] = left.getChildAt(i);
            }
            return box[0] != null;
        }));
        return box[0];
    }

    /** Bodies of the POST api/<kind>/update requests the stand-in received, oldest first. */
    static List<String> posts(String kind) {
        // Paths are compared ignoring case: posts("alarm") matches "/api/alarm/update", and
        // "shopping" matches the same path in any case.
        return Backend.requests().stream().filter(r -> r.method.equals("POST") && r.path.equalsIgnoreCase("/api/" + kind + "/update"))
                .map(r -> r.body).collect(Collectors.toList());
    }

    /** Taps a view and waits for the update it posts. */
    static void tap(View view, String kind) {
        // Counting before the click means only posts sent by this tap satisfy the wait; the call
        // fails if none arrives within 15 s.
        int before = posts(kind).size();
        view.performClick();
        assertTrue(until(() -> posts(kind).size() > before));
    }

    /** The list as the app stores it, after checking that the stand-in holds the same list. */
    static JSONObject synced(String name) throws Exception {
        String[] stored = new String[1];
        // Waits until the stored JSON text equals Backend's list for that bearer user character
        // for character, and names the list in a failure.
        assertTrue(name, until(() -> (stored[0] = prefs().getString(name, "{}")).equals(Backend.list(Backend.user("Bearer token-ana"), name).toString())));
        return new JSONObject(stored[0]);
    }

    /** The alarm scheduled for this receiver, or null. */
    static ScheduledAlarm scheduled(Class<?> receiver) {
        for (ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Returns the first scheduled alarm whose saved intent targets the receiver's class;
            // alarms for other receivers are skipped.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        }
        return null;
    }

    /** The next activity of this class the app started, skipping others. */
    static Intent startedActivity(Class<?> cls) {
        Intent[] found = new Intent[1];
        assertTrue(until(() -> {
            // Each pass drains every started intent, dropping other classes, and a later match of
            // the class replaces an earlier one.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        }));
        return found[0];
    }
}
