package allview.allviewassistant;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.list_adapters.MainHistoryAdapter;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.VoiceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend stand-in runs, and the main looper is driven by hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() {
        Backend.start();
        Backend.reset();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive from other threads);
     * the looper's clock moves on with real time, so delayed posts run as on a device. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** The next activity the app started, waiting for it. */
    public static Intent started() {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The class name of the next activity the app started, waiting for it. */
    public static String next() {
        return started().getComponent().getClassName();
    }

    /** The next intent the app starts that the test accepts (others started meanwhile are skipped). */
    public static Intent startedIntent(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        assertTrue("not started", until(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && wanted.test(next)) {
                found[0] = next;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    public static Intent startedScreen(Class<?> screen) {
        return startedIntent(i -> i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()));
    }

    /** The app's preferences ("avi"). */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("avi", Context.MODE_PRIVATE);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view among v's descendants that shows exactly this text. */
    public static View showing(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = showing(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A private field of the app's object. */
    public static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Android's part: an installed app with this package and label. */
    public static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Plays Android's running-task list with the given screen on top. */
    public static void onTop(Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Opens the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The main screen of ana's logged-in phone (token-ana, terms accepted, tutorial done, locale
     * "ro" unless set before), opened through LoaderActivity, which stores the device settings.
     * Android's part: every permission the app asks for granted, MainActivity on top of the task
     * list, MediaPlayer playing any file for 1 s. Returns once the screen listens on its mic.
     */
    public static MainActivity mainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = prefs();
        prefs.edit().putString("locale", prefs.getString("locale", "ro")).putString("terms", "da").putString("tutorial", "done")
                .putInt("profile_initial_permission", 3).putLong("lastLoginTimestamp", System.currentTimeMillis()).commit();
        NetworkManager.setToken(app, "token-ana");
        // a fresh process: no screen of an earlier test left in the VoiceManager singleton
        VoiceManager.getInstance().setContext(app);
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        onTop(MainActivity.class);
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Robolectric.buildActivity(LoaderActivity.class).setup();
        MainActivity main = open(started());
        if (!until(() -> {
            SpeechRecognizer mic = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            return mic != null && mic != before && shadowOf(mic).getLastRecognizerIntent() != null;
        })) {
            throw new AssertionError("the main screen did not start listening");
        }
        return main;
    }

    /** The chat messages the main screen shows, oldest first. */
    public static List<ChatMessage> chat() {
        MainHistoryAdapter adapter = MainActivity.getAdapter();
        List<ChatMessage> shown = new ArrayList<>();
        for (int i = 0; adapter.getItem(i) != null; i++) {
            shown.add((ChatMessage) adapter.getItem(i));
        }
        return shown;
    }

    /** Types a command on the main screen, sends it, and returns the assistant's first reply shown
     * after it (its text; "" for a box). */
    public static String say(MainActivity main, String text) {
        int before = chat().size();
        main.findViewById(R.id.keyboard).performClick();
        ((EditText) main.findViewById(R.id.editText)).setText(text);
        main.findViewById(R.id.send_button).performClick();
        long users = chat().stream().filter(ChatMessage::is_from_user).count();
        if (!until(() -> chat().stream().filter(ChatMessage::is_from_user).count() > users)) {
            throw new AssertionError("not shown: " + text);
        }
        String[] reply = new String[1];
        if (!until(() -> {
            for (ChatMessage m : chat().subList(before, chat().size())) {
                if (!m.is_from_user() && m.getType().equals("CHAT") && reply[0] == null) reply[0] = m.getMessage();
            }
            return reply[0] != null;
        })) {
            throw new AssertionError("no reply to " + text);
        }
        return reply[0];
    }

    /** Plays the microphone of the listening screen: speech ends and the recogniser gives these
     * results (best first), as Android's recogniser does. */
    public static void speak(String... results) {
        SpeechRecognizer mic = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(mic).triggerOnEndOfSpeech();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(results)));
        shadowOf(mic).triggerOnResults(bundle);
    }
}
