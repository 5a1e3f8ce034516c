/*
 * Covers the settings screens: each row opens its screen, logout clears stored data, a language
 * choice reloads device settings and restarts the main screen, switches write preferences, app
 * choices store a value or open the store for a missing app, SIM pickers store a position, and the
 * notification list keeps per-app switches. loggedIn seeds shared preferences with a token, locale
 * and device flags that decide which rows are offered. The local tap helper finds the visible text
 * by depth-first search in find, which skips hidden subtrees, then climbs to the nearest ancestor
 * with a click listener. launchable registers apps with the package manager shadow so the
 * notification screen has launcher entries to list.
 */
package allview.allviewassistant;

import allview.allviewassistant.activities.AboutActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.ProfilActivity;
import allview.allviewassistant.activities.SettingsActivity;
import allview.allviewassistant.activities.SettingsAppsActivity;
import allview.allviewassistant.activities.SettingsAppsNavigareActivity;
import allview.allviewassistant.activities.SettingsAppsSmsActivity;
import allview.allviewassistant.activities.SettingsApelActivity;
import allview.allviewassistant.activities.SettingsAssistantActivity;
import allview.allviewassistant.activities.SettingsDualSimActivity;
import allview.allviewassistant.activities.SettingsInteractionsActivity;
import allview.allviewassistant.activities.SettingsLimbaActivity;
import allview.allviewassistant.activities.SettingsNotificationsActivity;
import allview.allviewassistant.activities.SettingsStiriActivity;
import allview.allviewassistant.activities.TermsActivity;
import allview.allviewassistant.util.InstalledApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonNull;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28 settings menu and logout, J29 language, J30 switches, J31 app choices, J32 SIM and calls, J33 notifications. */
public class SettingsTest extends AppTest {

    /** Logged in as Ana, Romanian, with the device settings of the stand-in's phone. */
    static void loggedIn() {
        // commit writes synchronously, so the values are in place before the screen under test
        // reads them.
        prefs().edit().putString("token", "token-ana").putString("locale", "ro").putInt("device_browser_enabled", 1)
                .putString("device_active_skills", "[1,2,3,23,28,29,31,39]").putInt("device_whatsup_avi", 1)
                .putInt("device_interactive_lockscreen", 1).putInt("device_floating_button", 1).commit();
    }

    static <T extends Activity> T screen(Class<T> cls) {
        return open(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Taps the visible view showing this text (or the clickable row holding it), as a finger would. */
    static void tap(Activity activity, String text) {
        // Searches from the decor view, so the whole window including any toolbar is covered.
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // Text views usually have no listener of their own, so the walk climbs to the first
        // ancestor with one; if none has, the top view reached is clicked and nothing happens.
        v.performClick();
    }

    static View find(View view, String text) {
        // Any hidden view, GONE or INVISIBLE, hides its whole subtree, which lets tests assert
        // that a row is not offered.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the displayed characters exactly and case-sensitively against the
        // text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsRowsOpenTheirScreensAndLogoutClearsEverything() {
        loggedIn();
        SettingsActivity settings = screen(SettingsActivity.class);
        assertEquals("Versiunea 0.11.37", ((TextView) settings.findViewById(R.id.textView1)).getText().toString());
        tap(settings, "Profil");
        // Rows that open a screen are checked by the class name of the activity started next.
        assertEquals(ProfilActivity.class.getName(), next());
        tap(settings, "Limbă");
        assertEquals(SettingsLimbaActivity.class.getName(), next());
        tap(settings, "Asistent");
        assertEquals(SettingsAssistantActivity.class.getName(), next());
        tap(settings, "Întrebări frecvente");
        assertEquals(settings.getString(R.string.faq_url), started().getDataString());
        tap(settings, "Trimite o părere");
        // Feedback starts a wrapper whose EXTRA_INTENT extra holds the actual ACTION_SEND intent,
        // as a chooser does.
        assertEquals(Intent.ACTION_SEND, ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        tap(settings, "Termeni și condiții");
        Intent terms = started();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen is opened with scope display, distinct from any other scope the same
        // activity may serve.
        assertEquals("display", terms.getStringExtra("scope"));
        tap(settings, "Despre");
        assertEquals(AboutActivity.class.getName(), next());

        tap(settings, "Deconectare");
        Intent loader = started();
        assertEquals(LoaderActivity.class.getName(), loader.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the task the loader starts in, so earlier screens are
        // not kept beneath it.
        assertTrue((loader.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        // Token, locale and a device flag are checked as samples; none of them may remain after
        // logout.
        assertFalse(prefs().contains("token") || prefs().contains("locale") || prefs().contains("device_browser_enabled"));

        // Without a browser on the device, language, FAQ and feedback are not offered.
        prefs().edit().putInt("device_browser_enabled", 0).commit();
        settings = screen(SettingsActivity.class);
        // With the browser flag at 0 these rows are hidden, while the assistant row stays.
        assertNull(find(settings.getWindow().getDecorView(), "Limbă"));
        assertNull(find(settings.getWindow().getDecorView(), "Întrebări frecvente"));
        assertNotNull(find(settings.getWindow().getDecorView(), "Asistent"));
    }

    @Test
    public void backOnAPhoneLeavesLanguageThenSettings() {
        mainScreen().findViewById(R.id.preferences_icon).performClick();
        // The settings icon on the main screen must start the settings activity, which is then
        // opened for real.
        SettingsActivity settings = open(startedScreen(SettingsActivity.class));
        tap(settings, "Limbă");
        SettingsLimbaActivity limba = open(startedScreen(SettingsLimbaActivity.class));
        for (Activity screen : new Activity[]{limba, settings}) {
            // Activity's default back handling acts on the key-up after a tracked key-down, so
            // both events are sent; the language screen is left first, then settings.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void languageChoiceRefreshesDeviceSettingsAndRestartsTheMainScreen() {
        loggedIn();
        SettingsLimbaActivity limba = screen(SettingsLimbaActivity.class);
        // The row of the current language, Romanian here, is shown in bold.
        assertEquals(Typeface.BOLD, ((TextView) limba.findViewById(R.id.textView1)).getTypeface().getStyle());
        tap(limba, "English");
        // The new locale is stored at once, before the main screen restarts.
        assertEquals("en", prefs().getString("locale", null));
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(limba.isFinishing());
        // device_id only appears after the device-settings request completes asynchronously, so
        // the test polls for it.
        assertTrue(until(() -> prefs().contains("device_id")));
        assertTrue(Backend.requests().toString(), Backend.requests().toString().contains("/api/get_device_settings?manufacturer="));
        // The reload request carries the newly chosen language.
        assertTrue(Backend.requests().toString().contains("language=en"));
    }

    @Test
    public void switchesStoreTheirPreferencesAndRowsFollowTheDevice() {
        loggedIn();
        // Dual SIM on and phone calls off decide which rows the assistant hub shows.
        prefs().edit().putInt("device_dual_sim", 1).putInt("is_phonecall_enabled", 0).putInt("is_notifications_enabled", 1).commit();
        SettingsAssistantActivity hub = screen(SettingsAssistantActivity.class);
        assertNotNull(find(hub.getWindow().getDecorView(), "Dual SIM"));
        // The call announcement row is hidden because is_phonecall_enabled is 0.
        assertNull(find(hub.getWindow().getDecorView(), "Anunțarea apelurilor"));
        tap(hub, "Interacțiuni");
        SettingsInteractionsActivity sia = open(started());

        // Voice activation starts off and the to-do subscription starts on when no preference is
        // stored.
        SwitchCompat vocal = sia.findViewById(R.id.switchButton0), todo = sia.findViewById(R.id.switchButtonTodo);
        assertFalse(vocal.isChecked());
        assertTrue(todo.isChecked());
        vocal.performClick();
        todo.performClick();
        sia.findViewById(R.id.switchButtonOrthodox).performClick();
        sia.findViewById(R.id.switchButtonStiri).performClick();
        // Each single click flips its switch; voice activation and to-do are stored as booleans,
        // the calendar and news notifications as int 1.
        assertTrue(prefs().getBoolean("vocal_activation", false));
        assertFalse(prefs().getBoolean("subscribe_todo", true));
        assertEquals(1, prefs().getInt("calendar_crestin_notificare", 0));
        assertEquals(1, prefs().getInt("stiri_notificare", 0));
        tap(sia, "Preferințe știri");
        assertEquals(SettingsStiriActivity.class.getName(), next());

        // Ana has no birthday yet: turning the horoscope on sends her to set one.
        Backend.user("Bearer token-ana").getAsJsonObject("personal").add("birthday", JsonNull.INSTANCE);
        // Reopened so the screen reads the user whose birthday was just cleared.
        sia = screen(SettingsInteractionsActivity.class);
        sia.findViewById(R.id.switchButtonHoroscop).performClick();
        // The switch stores 1 even without a birthday, then redirects.
        assertEquals(1, prefs().getInt("horoscop_notificare", 0));
        // Lets 100 ms of main-looper time pass so the delayed start of the main screen runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The source extra tells the main screen to ask for the birthday.
        assertEquals("seteaza_data_nastere", main.getStringExtra("source"));

        // In English, and on a device without these skills, the rows are hidden.
        prefs().edit().putString("locale", "en").putString("device_active_skills", "[1,23]").putInt("device_floating_button", 0).commit();
        // Reopened under the English locale, the reduced skill list and the floating button off,
        // so the row visibility is recomputed.
        sia = screen(SettingsInteractionsActivity.class);
        assertEquals(View.GONE, sia.findViewById(R.id.layout_horoscop).getVisibility());
        assertEquals(View.GONE, sia.findViewById(R.id.elem_third).getVisibility());
        assertEquals(View.GONE, sia.findViewById(R.id.elem_sixth).getVisibility());
        // The first row stays visible under these settings while the others listed are hidden.
        assertEquals(View.VISIBLE, sia.findViewById(R.id.elem_first).getVisibility());
    }

    @Test
    public void birthdayToldToTheAssistantLetsTheHoroscopeBeTurnedBackOn() throws Exception {
        // Sent to the main screen to set a birthday, Ana tells it to the assistant.
        Backend.user("Bearer token-ana").getAsJsonObject("personal").add("birthday", JsonNull.INSTANCE);
        MainActivity main = mainScreen();
        // The birthday question and the spoken date are sent through the assistant, which records
        // the birthday for the user.
        assertEquals("Care este data ta de naștere?", say(main, "setează data de naștere"));
        assertEquals("Am notat data ta de naștere: 5 mai 1991.", say(main, "5 mai 1991"));

        loggedIn();
        // -1 marks the horoscope notification as off before the screen is opened.
        prefs().edit().putInt("horoscop_notificare", -1).commit();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        SettingsInteractionsActivity sia = screen(SettingsInteractionsActivity.class);
        // Reads the private birthdayKnown field by reflection and polls until it is true, so the
        // switch is clicked only after the screen has learned the birthday.
        java.lang.reflect.Field date = SettingsInteractionsActivity.class.getDeclaredField("birthdayKnown");
        date.setAccessible(true);
        assertTrue("birthday known", until(() -> {
            try {
                return date.getBoolean(sia);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }));
        sia.findViewById(R.id.switchButtonHoroscop).performClick();
        assertEquals(1, prefs().getInt("horoscop_notificare", 0));
        // Idles the main looper for a second so any delayed redirect would have been posted by
        // now.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Drains every started activity; none may be the birthday redirect.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(i.toString(), "seteaza_data_nastere".equals(i.getStringExtra("source")));
        }
        // The settings screen stays open because no redirect happened.
        assertFalse(sia.isFinishing());
        // reopened, the screen shows it on
        assertTrue(((SwitchCompat) screen(SettingsInteractionsActivity.class).findViewById(R.id.switchButtonHoroscop)).isChecked());
    }

    @Test
    public void appChoicesAreStoredAndAMissingAppOpensTheStore() {
        loggedIn();
        SettingsAppsActivity apps = screen(SettingsAppsActivity.class);
        tap(apps, "Aplicația de navigare");
        SettingsAppsNavigareActivity nav = open(started());
        // The navigation app is not installed, so the tap opens its store page and stores no
        // choice.
        tap(nav, "Waze");
        assertEquals("market://details?id=com.waze", started().getDataString());
        assertFalse(prefs().contains("navigation_app"));
        // Choosing the maps app stores maps and restarts the main screen with this screen's name
        // as source.
        tap(nav, "Google Maps");
        assertEquals("maps", prefs().getString("navigation_app", null));
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("SettingsAppsNavigareActivity", main.getStringExtra("source"));

        tap(apps, "Aplicația pentru mesaje");
        SettingsAppsSmsActivity sms = open(started());
        // The first tap finds the messaging app missing and opens the store; after install the
        // same tap stores position 1 and goes to the main screen.
        tap(sms, "WhatsApp");
        assertEquals("market://details?id=com.whatsapp", started().getDataString());
        install("com.whatsapp", "WhatsApp");
        tap(sms, "WhatsApp");
        assertEquals(1, prefs().getInt("sms_app_position", -1));
        assertEquals(MainActivity.class.getName(), next());

        // Without the navigation skill only the messages row is offered.
        prefs().edit().putString("device_active_skills", "[1,2]").commit();
        // With a skill list lacking the navigation skill, the navigation row is not offered.
        apps = screen(SettingsAppsActivity.class);
        assertNull(find(apps.getWindow().getDecorView(), "Aplicația de navigare"));
    }

    @Test
    public void simChoicesAndCallAnnouncementAreStored() {
        loggedIn();
        SettingsDualSimActivity dual = screen(SettingsDualSimActivity.class);
        TextView call = dual.findViewById(R.id.textView1);
        // With no stored choice the call SIM reads as ask each time.
        assertEquals("Întreabă de fiecare dată", call.getText().toString());
        tap(dual, "SIM pentru apeluri");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item index 1 is the second SIM: it is stored as 1 and shown as SIM 2. The default 2
        // passed to getInt differs from both positions, so a missing value would fail.
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, prefs().getInt("call_sim_position", 2));
        assertEquals("SIM 2", call.getText().toString());
        tap(dual, "SIM pentru mesaje");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Item 0 of the message SIM picker stores position 0.
        assertEquals(0, prefs().getInt("sms_sim_position", 2));

        SettingsApelActivity apel = screen(SettingsApelActivity.class);
        SwitchCompat announce = apel.findViewById(R.id.switchButton0);
        // The call announcement switch starts on, and each click toggles call_initial between 0
        // and 1.
        assertTrue(announce.isChecked());
        announce.performClick();
        assertEquals(0, prefs().getInt("call_initial", -1));
        announce.performClick();
        assertEquals(1, prefs().getInt("call_initial", -1));
    }

    @Test
    public void notificationScreenListsLaunchableAppsWithTheirSwitches() throws Exception {
        loggedIn();
        // Apps are registered before the screen opens so the list includes them.
        launchable("com.whatsapp", "WhatsApp");
        launchable("ro.example.banca", "Banca");
        SettingsNotificationsActivity sna = screen(SettingsNotificationsActivity.class);
        ListView list = sna.findViewById(R.id.apps_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // populateItems lays out the rows so their child views can be read.
        shadowOf(list).populateItems();
        assertEquals("WhatsApp", ((TextView) list.getChildAt(0).findViewById(R.id.app_name)).getText().toString());
        // The stored list is a JSON object keyed by app name, written as the screen builds the
        // list.
        JSONObject stored = new JSONObject(prefs().getString("lista_notificari", "{}"));
        assertTrue(stored.has("WhatsApp") && stored.has("Banca"));

        View row = (View) find(list, "Banca").getParent();
        // Tapping the app name expands its row to show the switches.
        row.findViewById(R.id.app_name).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.main_layout).getVisibility());
        row.findViewById(R.id.switchButton0).performClick();
        row.findViewById(R.id.switchButton1).performClick();
        // Each app's entry is itself a JSON string, so it is parsed a second time; switch states
        // are stored as the strings "true" or "false".
        JSONObject banca = new JSONObject(new JSONObject(prefs().getString("lista_notificari", "{}")).getString("Banca"));
        assertEquals("true", banca.getString("b0"));
        assertEquals("true", banca.getString("b1"));

        // Turning reading off hides the list.
        ((SwitchCompat) sna.findViewById(R.id.switchButton0)).performClick();
        // The master switch stores 0 and hides the whole app list.
        assertEquals(0, prefs().getInt("setari_notificari", -1));
        assertEquals(View.GONE, list.getVisibility());
    }

    static void launchable(String pkg, String label) {
        // install alone is not enough; the app also needs an activity answering the launcher
        // intent to count as launchable.
        install(pkg, label);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The activity is added first because the shadow package manager refuses an intent filter
        // for an unregistered component.
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            pm.addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            // The checked exception is turned into a test failure so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void backLeavesSwitchAndAppScreensAndTheRemoteReachesWaze() {
        loggedIn();
        for (Class<?> cls : new Class<?>[]{SettingsInteractionsActivity.class, SettingsAppsActivity.class, SettingsAppsNavigareActivity.class}) {
            // Each screen is opened and must finish on the back key.
            Activity shown = open(new Intent(RuntimeEnvironment.getApplication(), cls));
            key(shown, KeyEvent.KEYCODE_BACK);
            assertTrue(cls.getSimpleName(), shown.isFinishing());
        }
        // With the remote on, down then OK picks the second row.
        prefs().edit().putInt("device_joystick_enabled", 1).commit();
        // The navigation app is installed so choosing it stores the choice instead of opening the
        // store.
        install("com.waze", "Waze");
        SettingsAppsNavigareActivity nav = screen(SettingsAppsNavigareActivity.class);
        key(nav, KeyEvent.KEYCODE_DPAD_DOWN);
        key(nav, KeyEvent.KEYCODE_DPAD_CENTER);
        // Down then OK on the remote selects the second row, which stores waze.
        assertEquals("waze", prefs().getString("navigation_app", null));
    }

    @Test
    public void preferredAppsLeadTheNotificationListInNameOrder() {
        loggedIn();
        launchable("com.google.android.calendar", "Calendar");
        launchable("ro.example.banca", "Banca");
        launchable("com.whatsapp", "WhatsApp");
        ListView list = screen(SettingsNotificationsActivity.class).findViewById(R.id.apps_list);
        StringBuilder rows = new StringBuilder();
        // Reads adapter items directly, so no layout is needed to see the order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.append(((InstalledApp) list.getAdapter().getItem(i)).getAppName()).append(';');
        // Apps were registered in the order Calendar, Banca, WhatsApp, yet Calendar and WhatsApp
        // must come first, so these apps lead the list ahead of the rest.
        assertTrue(rows.toString(), rows.toString().startsWith("Calendar;WhatsApp;"));
    }

    /** Presses and releases a key on the screen, as a phone's key or a remote would. */
    static void key(Activity screen, int code) {
        // Both down and up are sent because screens may act on either event.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void aNotificationRowReusedForASpecialAppShowsItsThirdSwitch() {
        loggedIn();
        launchable("com.whatsapp", "WhatsApp");
        launchable("ro.example.banca", "Banca");
        ListView list = screen(SettingsNotificationsActivity.class).findViewById(R.id.apps_list);
        shadowOf(list).populateItems();
        View whatsapp = (View) find(list, "WhatsApp").getParent();
        whatsapp.findViewById(R.id.app_name).performClick();
        // Expanding the row and switching the first two switches on is what unlocks the third.
        whatsapp.findViewById(R.id.switchButton0).performClick();
        whatsapp.findViewById(R.id.switchButton1).performClick();
        View banca = (View) find(list, "Banca").getParent();
        banca.findViewById(R.id.app_name).performClick();
        // The third switch block is hidden for an ordinary app.
        assertEquals(View.GONE, banca.findViewById(R.id.ll2).getVisibility());

        // Banca's row taken again for WhatsApp, as the list does when scrolled
        View reused = list.getAdapter().getView(0, banca, list);
        // The adapter reuses Banca's row for position 0, the first app; after expanding, the third
        // switch block must show again and be enabled, so reuse must reset what the previous app
        // left.
        reused.findViewById(R.id.app_name).performClick();
        assertEquals(View.VISIBLE, reused.findViewById(R.id.ll2).getVisibility());
        assertTrue(reused.findViewById(R.id.switchButton2).isEnabled());
    }

    @Test
    public void anAppWhoseNameHasQuotesKeepsItsSwitch() throws Exception {
        loggedIn();
        // The app name contains double quotes, which must survive being used as a JSON key.
        launchable("ro.example.ziar", "Ziarul \"Azi\"");
        SettingsNotificationsActivity sna = screen(SettingsNotificationsActivity.class);
        ListView list = sna.findViewById(R.id.apps_list);
        shadowOf(list).populateItems();
        View row = (View) find(list, "Ziarul \"Azi\"").getParent();
        row.findViewById(R.id.app_name).performClick();
        row.findViewById(R.id.switchButton0).performClick();
        // The entry is found under the quoted name and its appName field keeps the quotes intact.
        JSONObject ziar = new JSONObject(new JSONObject(prefs().getString("lista_notificari", "{}")).getString("Ziarul \"Azi\""));
        assertEquals("Ziarul \"Azi\"", ziar.getString("appName"));
        assertEquals("true", ziar.getString("b0"));
    }
}
