/*
 * Robolectric tests that open MainActivity against the recording backend from stubserver.Backend,
 * feed it typed, spoken or tapped commands, and check the chat history, the requests the backend
 * recorded, text-to-speech calls and the intents that get started. The helpers here flatten
 * visible view text, filter recorded requests by path and read the chat messages. mainScreen, say,
 * speak, chat, prefs, started, open and until come from AppTest. Some tests change static fields
 * through reflection, the device model, connectivity or the choreographer before the screen opens,
 * so the order of those steps inside a test matters.
 */
package allview.allviewassistant;

import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.MainLoadingActivity;
import allview.allviewassistant.fragments.RightScreenFragment;
import allview.allviewassistant.services.AviService;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.VoiceManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and its conversation: J10 to J14, J16 to J18. */
public class MainScreenTest extends AppTest {

    /** The visible text under a view, one line per TextView. */
    private static String text(View view) {
        // A null view, or one that is INVISIBLE or GONE, adds nothing, and neither does anything
        // under it, so hidden widgets never satisfy a contains() check.
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        // Each TextView adds its text and then a newline, so a row with a title and two examples
        // reads "Vremea\nCum e vremea azi?\nVa ploua mâine în Cluj?\n", which is the shape the
        // weather-row check expects.
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            // Recurses depth first in child order, so the lines come out in layout order and
            // nested groups are flattened.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    /** The requests the backend got for a path, oldest first. */
    private static List<Backend.Request> sent(String path) {
        List<Backend.Request> out = new ArrayList<>();
        // Matches the path exactly, not by prefix, and keeps the order of Backend.requests(), so
        // index 0 is the first matching request.
        for (Backend.Request r : Backend.requests()) if (r.path.equals(path)) out.add(r);
        return out;
    }

    /**
     * Message strings of chat() in order, used for whole-history comparisons and as a readable
     * assertion message.
     */
    private static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (ChatMessage m : chat()) out.add(m.getMessage());
        return out;
    }

    private static String last() {
        // Throws on an empty chat, so callers first wait for the chat to reach the size they
        // expect.
        return chat().get(chat().size() - 1).getMessage();
    }

    @Test
    public void opensWithLeftWidgetsChatAndCommandList() {
        MainActivity main = mainScreen();
        ListView commands = main.findViewById(R.id.listaEcranDreapta);
        // The command list must reach exactly ten entries, and the weather row sits at adapter
        // position 2.
        assertTrue(until(() -> commands.getAdapter() != null && commands.getAdapter().getCount() == 10));
        String weather = text(commands.getAdapter().getView(2, null, commands));
        assertTrue(weather, weather.contains("Vremea\nCum e vremea azi?\nVa ploua mâine în Cluj?"));

        // Scrolling is enabled and the scroller is moved to x = 0, then an ACTION_UP event is sent
        // so it settles on the left panel before that panel's text is checked.
        main.horizontalScrollView.setScrolling(true);
        main.horizontalScrollView.scrollTo(0, 0);
        main.horizontalScrollView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        View left = main.findViewById(R.id.linearLayoutLeft);
        assertTrue(until(() -> text(left).contains(main.getString(R.string.shopping_list))));

        // A one-element array so the polling lambda can keep its result across calls; every poll
        // drains all started services, and one start of AviService is enough to set it.
        boolean[] service = {false};
        assertTrue(until(() -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                service[0] |= i.getComponent().getClassName().equals(AviService.class.getName());
            }
            return service[0];
        }));

        // The keyboard icon swaps the speak view for the typing view; the send button is expected
        // only while the field holds text, so the field is cleared before the small button
        // switches back to speaking.
        main.findViewById(R.id.keyboard).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_type).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.view_speak).getVisibility());
        ((EditText) main.findViewById(R.id.editText)).setText("x");
        assertEquals(View.VISIBLE, main.findViewById(R.id.send_button).getVisibility());
        ((EditText) main.findViewById(R.id.editText)).setText("");
        main.findViewById(R.id.allview_button_small).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_speak).getVisibility());
    }

    @Test
    public void typedCommandIsAnsweredSpokenAndKeptAcrossRestart() {
        MainActivity main = mainScreen();
        // The request query must open with the message, language, open_app and state parameters in
        // that order and must mark the input as text; the Authorization header carries the bearer
        // token.
        assertEquals("Salut, Ana! Cu ce te pot ajuta?", say(main, "Salut"));
        Backend.Request request = sent("/api/send_message").get(0);
        assertTrue(request.query, request.query.startsWith("message_options=Salut&language=ro&open_app=0&state=0&")
                && request.query.contains("&input_type=text&"));
        assertEquals("Bearer token-ana", request.authorization);
        assertTrue(until(() -> text(main.findViewById(R.id.mainList)).contains("Salut, Ana! Cu ce te pot ajuta?")));
        // One Romanian reply gives two generate_voice requests, and the second ends with "Cu ce te
        // pot ajuta", without its question mark.
        assertTrue(until(() -> sent("/generate_voice").size() == 2));
        assertTrue(sent("/generate_voice").get(1).query.endsWith("text=Cu ce te pot ajuta"));

        // The locale is changed before the second opening, so the Romanian history still shows
        // while the new reply is English. That reply goes to the device TextToSpeech engine:
        // generate_voice stays at two requests, and speech happens only once onInit is delivered
        // by hand.
        prefs().edit().putString("locale", "en").commit();
        MainActivity again = mainScreen();
        assertTrue(until(() -> text(again.findViewById(R.id.mainList)).contains("Salut, Ana! Cu ce te pot ajuta?")));
        assertEquals("Hello, Ana! How can I help?", say(again, "Hello"));
        assertTrue(until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello, Ana! How can I help?", engine.getLastSpokenText());
        assertEquals(2, sent("/generate_voice").size());
        // The English reply is persisted in the message_history preference as well as shown.
        assertTrue(prefs().getString("message_history", "").contains("Hello, Ana! How can I help?"));
    }

    @Test
    public void spokenCommandIsMaskedShownAndSentWithItsAlternatives() {
        MainActivity main = mainScreen();
        // Three recognition alternatives are given. Only the first is masked, both in the bubble
        // and in the query, and they are sent joined by '|' in their original order with the input
        // marked as voice.
        speak("ce idiot esti", "cine esti", "ce idiot e");
        assertTrue(until(() -> chat().size() == 2));
        assertEquals("ce ***** esti", chat().get(0).getMessage());
        assertTrue(last(), last().startsWith("Sunt asistentul tău vocal"));
        Backend.Request request = sent("/api/send_message").get(0);
        assertTrue(request.query, request.query.startsWith("message_options=ce ***** esti|cine esti|ce idiot e&")
                && request.query.contains("&input_type=voice&"));
        // The bubble shows the masked text with a capital first letter, while the chat entry keeps
        // it in lower case.
        assertTrue(until(() -> text(main.findViewById(R.id.mainList)).contains("Ce ***** esti")));

        // Tapping the mic and idling the main looper for a second lets listening start before the
        // second utterance, which brings the chat to four messages.
        main.findViewById(R.id.allview_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        speak("multumesc");
        assertTrue(until(() -> chat().size() == 4));
        assertEquals("Cu plăcere!", last());
    }

    @Test
    public void hotWordStartsListening() {
        // Hot-word activation is switched on before the screen opens. until keeps calling hear
        // with the hot phrase until it returns true, and then the next utterance is taken as a
        // command.
        prefs().edit().putBoolean("vocal_activation", true).commit();
        MainActivity main = mainScreen();
        speak("multumesc");
        assertTrue(until(() -> chat().size() == 2));
        assertTrue(until(() -> edu.cmu.pocketsphinx.SpeechRecognizer.hear("whats up avi")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        speak("cine esti");
        assertTrue(until(() -> chat().size() == 4));
        assertTrue(last(), last().startsWith("Sunt asistentul tău vocal"));

        // turned off in the settings while it listens: the next tap on the mic stops it
        assertTrue(until(() -> edu.cmu.pocketsphinx.SpeechRecognizer.hear("nimic")));
        // The preference is switched off while the recognizer listens, so after the mic tap hear
        // must return false at once, without waiting.
        prefs().edit().putBoolean("vocal_activation", false).commit();
        main.findViewById(R.id.allview_button).performClick();
        assertFalse(edu.cmu.pocketsphinx.SpeechRecognizer.hear("nimic"));
    }

    @Test
    public void suggestionsSendTheirTextOrOpenTheirUrl() {
        // The first opening fills suggestions_cache; the second opening is expected to show cached
        // suggestions such as "Pune o alarmă la 7".
        mainScreen();
        assertTrue(until(() -> prefs().getString("suggestions_cache", "").contains("Cum e vremea azi?")));
        MainActivity main = mainScreen();
        assertTrue(until(() -> text(main.findViewById(R.id.suggestionList)).contains("Pune o alarmă la 7")));

        // An unrecognised command makes the list offer "Caută pe web", which opens a web search
        // whose q parameter is the command exactly as said.
        say(main, "abracadabra");
        assertTrue(until(() -> text(main.findViewById(R.id.suggestionList)).contains("Caută pe web")));
        tap(main, "Caută pe web");
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.google.com/search?q=abracadabra", web.getDataString());

        // The first suggestion row is read from its textView child; tapping it sends that text as
        // input_type=suggestion, and it becomes the third chat entry, at index 2.
        String first = ((TextView) ((RecyclerView) main.findViewById(R.id.suggestionList)).getChildAt(0).findViewById(R.id.textView)).getText().toString();
        tap(main, first);
        assertTrue(until(() -> sent("/api/send_message").size() == 2));
        assertTrue(sent("/api/send_message").get(1).query.startsWith("message_options=" + first + "&"));
        assertTrue(sent("/api/send_message").get(1).query.contains("&input_type=suggestion&"));
        assertTrue(until(() -> chat().size() > 2));
        assertEquals(texts().toString(), first, chat().get(2).getMessage());
    }

    /**
     * Only rows currently attached to the RecyclerView are searched, and the first row whose
     * visible text contains the label is clicked; if none matches, an AssertionError names the
     * label.
     */
    private static void tap(MainActivity main, String suggestion) {
        RecyclerView row = main.findViewById(R.id.suggestionList);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (text(row.getChildAt(i)).contains(suggestion)) {
                row.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no suggestion " + suggestion);
    }

    /** The cancel circle of the newest bubble, once it shows. */
    private static View cancelCircle(MainActivity main) {
        ListView list = main.findViewById(R.id.mainList);
        View[] circle = new View[1];
        assertTrue(until(() -> {
            // The newest message's adapter position minus the first visible position gives its
            // child index; the row is null until it is laid out, so the lookup is retried until
            // the circle is actually shown.
            View row = list.getChildAt(chat().size() - 1 - list.getFirstVisiblePosition());
            circle[0] = row == null ? null : row.findViewById(R.id.cancel_circle);
            return circle[0] != null && circle[0].isShown();
        }));
        return circle[0];
    }

    @Test
    public void delayedCommandRunsAfterItsDelayUnlessCancelled() {
        MainActivity main = mainScreen();
        // Android's part: frames follow the clock. Unpaused, Robolectric moves the clock one frame
        // on for each frame asked, and the turning circle asks for frames for a whole turn (the delay).
        ShadowChoreographer.setPaused(true);
        // The reply's JSON carries the delay of 3000 ms that the circle's turn follows.
        assertEquals("Deschid WhatsApp.", say(main, "deschide WhatsApp peste 3 secunde"));
        assertEquals(3000, chat().get(1).getJsonObject().optInt("delay"));
        cancelCircle(main);
        // The app's market details link is the started activity. Six more seconds bring no further
        // activity, so the delayed command opens it only once.
        assertEquals("market://details?id=com.whatsapp", started().getDataString());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The second run taps the circle before the delay ends, and six seconds later nothing has
        // been started.
        say(main, "deschide WhatsApp peste 3 secunde");
        cancelCircle(main).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void offlineShowsTheWifiButtonAndNotice() {
        // The current NetworkInfo is kept so it can be restored; a null active network puts the
        // device offline.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // a fresh process, with four messages stored by an earlier run
        ArrayList<ChatMessage> stored = new ArrayList<>();
        // stored.size() % 2 == 0 alternates the flag, so it is true for the first and third
        // messages and false for the second and fourth.
        for (String t : new String[]{"Salut", "Salut, Ana!", "Ce faci?", "Bine."}) stored.add(new ChatMessage(t, stored.size() % 2 == 0, 1, "CHAT", false, null, "text"));
        prefs().edit().putString("message_history", new Gson().toJson(stored)).commit();
        // Emptying the in-memory history makes the screen rebuild the chat from the
        // message_history preference.
        ReflectionHelpers.setStaticField(VoiceManager.class, "messageHistory", new ArrayList<ChatMessage>());
        MainActivity main = mainScreen();
        View wifi = main.findViewById(R.id.button1);
        assertTrue(until(() -> wifi.getVisibility() == View.VISIBLE));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String notice = main.getString(R.string.nu_am_conexiune_la_internet);
        // The offline notice is appended after the four stored messages and saved together with
        // them.
        assertEquals(Arrays.asList("Salut", "Salut, Ana!", "Ce faci?", "Bine.", notice), texts());
        String kept = prefs().getString("message_history", "");
        assertTrue(kept, kept.contains("\"Ce faci?\"") && kept.contains(notice));
        wifi.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());

        // Restoring the network and broadcasting CONNECTIVITY_ACTION is expected to hide the wifi
        // button again.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(until(() -> wifi.getVisibility() == View.GONE));
    }

    @Test
    public void tvDeviceStartsOnTheLoadingScreen() {
        // The model name is set before LoaderActivity starts. Accepted terms, a fresh login
        // timestamp and a saved token mean it goes straight to the loading screen, which is locked
        // to landscape and then hands over to MainActivity and finishes.
        ShadowBuild.setModel("tv-box");
        prefs().edit().putString("terms", "da").putLong("lastLoginTimestamp", System.currentTimeMillis()).commit();
        NetworkManager.setToken(RuntimeEnvironment.getApplication(), "token-ana");
        Robolectric.buildActivity(LoaderActivity.class).setup();
        MainLoadingActivity loading = open(started());
        // The expected value has a trailing newline because text() adds one per TextView.
        assertEquals(loading.getString(R.string.main_loading_text) + "\n", text(loading.findViewById(R.id.main_loading_text)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, loading.getRequestedOrientation());
        Intent next = started();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void commandListLoadsOnAPhoneWhoseModelNameHasSpaces() {
        ShadowBuild.setModel("Viva H1001 LTE");
        // a fresh process: no command list fetched by an earlier run
        ReflectionHelpers.setStaticField(RightScreenFragment.class, "jsonResponse", null);
        // With the static command-list cache and its timestamp reset, both suggestion endpoints
        // are requested, each with the model name carrying its raw spaces in the recorded query.
        ReflectionHelpers.setStaticField(RightScreenFragment.class, "timeResponse", 0L);
        MainActivity main = mainScreen();
        ListView commands = main.findViewById(R.id.listaEcranDreapta);
        assertTrue(until(() -> commands.getAdapter() != null && commands.getAdapter().getCount() > 0));
        assertTrue(Backend.requests().stream().anyMatch(r -> r.path.endsWith("get_detailed_suggestions") && r.query.contains("&model=Viva H1001 LTE")));
        assertTrue(until(() -> Backend.requests().stream().anyMatch(r -> r.path.endsWith("get_suggestions") && r.query.contains("&model=Viva H1001 LTE"))));
    }

    @Test
    public void theBackKeyClosesTheMainScreen() {
        MainActivity main = mainScreen();
        // Both the down and the up event are sent, so a handler that reacts on either one is
        // exercised.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aCommandWithAnAmpersandOrALongLinkIsSentWholeAndSpoken() {
        MainActivity main = mainScreen();
        String link = "exemplu.ro/o-poveste-lunga-cu-o-pisica-portocalie-care-a-plecat-intr-o-dimineata-si-s-a-intors-dupa-trei-saptamani-cu-un-prieten-nou-si-cu-o-coada-stufoasa";
        // A long link with no spaces is not understood. Its reply is spoken in pieces of at most
        // 140 characters, the link piece cut off mid-word.
        assertTrue(say(main, link).startsWith("Nu am înțeles „exemplu.ro/o-poveste"));
        // spoken in pieces of at most 140 characters, the link cut where it has no space
        assertTrue(until(() -> sent("/generate_voice").stream().anyMatch(r -> r.query.endsWith("text=roo-poveste-lunga-cu-o-pisica-portocalie-care-a-plecat-intr-o-dimineata-si-s-a-intors-dupa-trei-saptamani-cu-un-prieten-nou-si-cu-o-coada-st"))));
        assertTrue(until(() -> sent("/generate_voice").stream().anyMatch(r -> r.query.endsWith("text=Încearcă una dintre sugestii"))));

        // The ampersand stays inside the quoted command, so the text was neither cut nor split at
        // '&'.
        assertEquals("Nu am înțeles „Tom & Jerry”. Încearcă una dintre sugestii.", say(main, "Tom & Jerry"));
    }

    @Test
    public void eachEnglishReplyIsSpokenAndEndedOnItsOwnEngine() {
        prefs().edit().putString("locale", "en").commit();
        MainActivity main = mainScreen();
        // Each English reply is expected to create a new TextToSpeech instance, found by comparing
        // the last instance with the one seen before the command.
        TextToSpeech[] engines = new TextToSpeech[2];
        for (int i = 0; i < 2; i++) {
            TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
            assertEquals("Hello, Ana! How can I help?", say(main, "Hello"));
            assertTrue(until(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != before));
            engines[i] = ShadowTextToSpeech.getLastTextToSpeechInstance();
        }
        // the first engine gets ready only after the second reply came
        shadowOf(engines[0]).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(engines[1]).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hello, Ana! How can I help?", shadowOf(engines[0]).getLastSpokenText());
        // Ending the utterance on the first engine shuts down only that engine; the second stays
        // open.
        shadowOf(engines[0]).getUtteranceProgressListener().onDone("UniqueID*333");
        assertTrue(shadowOf(engines[0]).isShutdown());
        assertFalse(shadowOf(engines[1]).isShutdown());
    }
}
