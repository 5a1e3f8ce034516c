/*
 * Drives the assistant's calling and messaging flows end to end under Robolectric. A fake contacts
 * provider returns fixed phone rows, and each test speaks a request on the main screen. It then
 * opens each activity the app starts in turn, answers that screen's voice prompt or taps it, and
 * checks the call, SMS or share intent that results. Started intents are collected into one shared
 * list that next() takes from and startedNow() only peeks at, so each check gets the earliest
 * matching start and leaves the rest for later checks. Results of child screens are passed to
 * their callers by hand with receiveResult, and the stub backend's request log shows what the app
 * asked to have voiced.
 */
package allview.allviewassistant;

import allview.allviewassistant.activities.ContactChooserActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.SimChooserActivity;
import allview.allviewassistant.activities.SmsActivity;
import allview.allviewassistant.activities.SmsAppChooserActivity;
import allview.allviewassistant.fragments.LeftScreenFragment;
import allview.allviewassistant.list_adapters.SuggestionsAdapter;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.VoiceManager;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 calling a contact, J20 writing an SMS or WhatsApp message. */
public class CallAndSmsTest extends AppTest {

    /** The phone's contacts (Android's contacts provider): one row per number. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows in the column order CONTACT_ID, DISPLAY_NAME, TYPE, NUMBER, HAS_PHONE_NUMBER. The
         * list is static so that the provider instance Robolectric creates and the tests see the
         * same rows, and it is cleared before each test so that rows added in one test do not
         * reach the next.
         */
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready; there is no storage to open.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only phone lookups get the contact rows. Any other contacts URI gets an empty cursor
            // with the asked columns, or a lone _id column when none were asked, so other queries
            // the app makes find nothing instead of failing.
            if (!uri.toString().startsWith(Phone.CONTENT_URI.toString())) {
                return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
            }
            // Selection, arguments and sort order are ignored and every row comes back on each
            // phone query, so narrowing by name and ordering are done by the app, which is what
            // the tests check.
            MatrixCursor c = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.TYPE, Phone.NUMBER, Phone.HAS_PHONE_NUMBER});
            for (Object[] row : ROWS) c.addRow(row);
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: inserts return no URI, and deletes and updates report zero
         * rows affected.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void contacts() {
        // The started list is static, so it must be emptied here; otherwise intents a previous
        // test left unconsumed would match this test's next() calls.
        started.clear();
        Contacts.ROWS.clear();
        // Three fixed contacts: two share a first name and have mobile numbers, and the third has
        // a home number. Some tests append more rows before the main screen opens.
        Contacts.ROWS.add(new Object[]{1, "Ion Popescu", Phone.TYPE_MOBILE, "0722111222", 1});
        Contacts.ROWS.add(new Object[]{2, "Ion Marin", Phone.TYPE_MOBILE, "0733444555", 1});
        Contacts.ROWS.add(new Object[]{3, "Maria Ionescu", Phone.TYPE_HOME, "0213334444", 1});
        // Registers the fake under the real contacts authority, so the app's ContactsContract
        // queries reach query() above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Activities started and not yet looked at, in the order Robolectric recorded them. */
    static final List<Intent> started = new ArrayList<>();

    /** The first activity started that fits and has not been looked at, waiting for it. */
    static Intent next(Predicate<Intent> fits) {
        // The one-element array lets the lambda passed to until() hand back the match it found.
        Intent[] found = new Intent[1];
        assertTrue("no such activity started", until(() -> (found[0] = startedNow(fits)) != null));
        // Removing the match means a second next() with the same predicate returns the following
        // start, as with the two call intents in the first test.
        started.remove(found[0]);
        return found[0];
    }

    static Intent startedNow(Predicate<Intent> fits) {
        // Drains every intent Robolectric has recorded so far into the shared list, because
        // getNextStartedActivity hands each one out only once. Only next() removes matches, so
        // this method can look without consuming.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) started.add(i);
        return started.stream().filter(fits).findFirst().orElse(null);
    }

    static Predicate<Intent> screen(Class<?> cls) {
        // Matches explicit intents for one activity class; implicit intents such as calls have no
        // component and never match.
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
    }

    /** Waits until the screen listens in this state (after its spoken prompt), then the recogniser hears the words. */
    static void hear(int state, String words) {
        // The state, isExpectingResults and a non-null countDownTimer are read reflectively from
        // the voice singleton and must all hold at once. Words spoken earlier would arrive while
        // the screen is not yet listening for them.
        VoiceManager vm = VoiceManager.getInstance();
        assertTrue("not listening in state " + state, until(() -> vm.getState() == state
                && (Boolean) field(vm, "isExpectingResults") && field(vm, "countDownTimer") != null));
        speak(words);
    }

    /** The texts of the list's rows, as shown. */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is built from the adapter with no recycled view, so rows are read
            // even if the ListView has not laid them out. textView1 holds the name, and trim()
            // drops surrounding spaces.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView1)).getText().toString().trim());
        }
        return names;
    }

    /** The suggestion on the main screen that shows this text. */
    static View suggestion(View v, String text) {
        // Depth-first search: a view counts only if its tag is a Suggestion and showing() finds
        // the text under it. Otherwise each child is searched in order and the first hit returned,
        // or null when nothing matches.
        if (v.getTag() instanceof SuggestionsAdapter.Suggestion && showing(v, text) != null) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = suggestion(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static boolean spoken(String text) {
        // The match is a substring of the voice request's query, so passing only the opening words
        // of a sentence is enough, as several tests do.
        return Backend.requests().stream().anyMatch(r -> r.path.equals("/generate_voice") && r.query.contains("text=" + text));
    }

    /** Android brings the main screen back when the screens above it have closed. */
    static void back(MainActivity main) {
        // Calling onResume by hand stands in for Android resuming the screen. The wait then
        // requires the voice singleton to be set up again with the main activity as its context
        // and no name listener left from a chooser, before the next say().
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        VoiceManager vm = VoiceManager.getInstance();
        assertTrue(until(() -> field(vm, "voiceNameListener") == null && field(vm, "context") == main && (Boolean) field(vm, "setup")));
    }

    @Test
    public void callsTheContactPickedByOrdinalOnTheSimSaidThenOffersItAgain() throws Exception {
        // Two active SIMs in slots 0 and 1 make the app open a SIM chooser before calling; the
        // test with no SIMs gets a call with no slot extra.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Orange").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Vodafone").buildSubscriptionInfo());
        MainActivity main = mainScreen();
        // The spoken name comes back in upper case in the chooser's title checked below.
        assertEquals("Apelez: Ion.", say(main, "Sună-l pe Ion"));
        Intent asked = next(screen(ContactChooserActivity.class));
        assertEquals("CALL", asked.getStringExtra("action"));
        ContactChooserActivity chooser = open(asked);
        assertEquals("Alege contactul pentru ION:", ((TextView) chooser.findViewById(R.id.textView)).getText().toString());
        // Only the two contacts sharing that first name are listed, in alphabetical order rather
        // than the provider's row order.
        assertEquals(List.of("Ion Marin", "Ion Popescu"), rows(chooser.findViewById(R.id.listView)));

        // The spoken ordinal picks the second row of that list, and that row's number is the one
        // dialled below.
        hear(13217, "al doilea");
        Intent simAsked = next(screen(SimChooserActivity.class));
        SimChooserActivity sim = open(simAsked);
        assertEquals("SIM 2 (Vodafone)", ((TextView) sim.findViewById(R.id.textView2)).getText().toString());
        // The checkbox is ticked before the spoken answer. Afterwards the chosen slot is found
        // stored as call_sim_position, and the later call from the suggestion gets the same slot
        // without a SIM answer.
        sim.findViewById(R.id.checkbox).performClick();
        hear(13217, "de pe SIM doi");
        assertTrue(until(sim::isFinishing));
        // The SIM chooser's result goes back to the contact chooser, which then starts the call.
        shadowOf(chooser).receiveResult(simAsked, shadowOf(sim).getResultCode(), shadowOf(sim).getResultIntent());

        Intent call = next(i -> Intent.ACTION_CALL.equals(i.getAction()));
        assertEquals("tel:0722111222", call.getDataString());
        // The slot extra is the zero-based slot index, so the second SIM is slot 1.
        assertEquals(1, call.getIntExtra("slot", -1));
        assertEquals(1, prefs().getInt("call_sim_position", -1));
        // The chat's last message becomes a CALL_BOX once the call is made, and the recent-call
        // store in prefs is keyed by the phone number.
        assertTrue(until(() -> chat().get(chat().size() - 1).getType().equals("CALL_BOX")));
        ChatMessage box = chat().get(chat().size() - 1);
        assertEquals("CALL_BOX", box.getType());
        assertEquals("Ion Popescu", box.getJsonObject().getString("name"));
        assertTrue(new JSONObject(prefs().getString("CALL_LIST", "{}")).has("0722111222"));
        // Scrolling to x 0 and releasing a touch there brings the left page into view, whose
        // fragment must then list the contact just called.
        main.horizontalScrollView.setScrolling(true);
        main.horizontalScrollView.scrollTo(0, 0);
        main.horizontalScrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(until(() -> showing(LeftScreenFragment.getInstance().getView(), "Ion Popescu") != null));

        // Back on the main screen "sună" offers the recent contact; tapping it calls at once on the SIM kept.
        back(main);
        // A bare verb with no name gets a question whose first suggestion is the recent contact.
        assertEquals("Pe cine vrei să suni?", say(main, "sună"));
        ChatMessage offer = chat().get(chat().size() - 1);
        assertEquals("Ion Popescu", offer.getJsonObject().getJSONArray("suggestions").getJSONObject(0).getString("text"));
        assertTrue(until(() -> suggestion(main.getWindow().getDecorView(), "Ion Popescu") != null));
        // Tapping the suggestion opens a contact chooser that, once created, starts the call on
        // the stored slot with no spoken pick.
        suggestion(main.getWindow().getDecorView(), "Ion Popescu").performClick();
        open(next(screen(ContactChooserActivity.class)));
        call = next(i -> Intent.ACTION_CALL.equals(i.getAction()));
        assertEquals("tel:0722111222", call.getDataString());
        assertEquals(1, call.getIntExtra("slot", -1));
    }

    @Test
    public void aNameSaidWithDiacriticsFindsTheContact() {
        // Only this added contact matches the name said, so opening the chooser dials its number
        // at once.
        Contacts.ROWS.add(new Object[]{4, "Ștefan Dumitru", Phone.TYPE_MOBILE, "0744555666", 1});
        MainActivity main = mainScreen();
        say(main, "Sună-l pe Ștefan");
        open(next(screen(ContactChooserActivity.class)));
        assertEquals("tel:0744555666", next(i -> Intent.ACTION_CALL.equals(i.getAction())).getDataString());
    }

    @Test
    public void noMatchIsSpokenAndTheNextNameSearchesAgainOrReplacesTheSearch() {
        MainActivity main = mainScreen();
        // The chooser opens even for a name no contact has, showing a not-found title and voicing
        // a prompt.
        say(main, "Sună pe Gigel");
        ContactChooserActivity chooser = open(next(screen(ContactChooserActivity.class)));
        assertEquals("Nu am găsit niciun contact pentru GIGEL. Te rog să repeți.", ((TextView) chooser.findViewById(R.id.textView)).getText().toString());
        assertTrue(until(() -> spoken("Nu am găsit contactul")));

        // A new name heard in the chooser starts a fresh chooser carrying that name and finishes
        // the old one.
        hear(13217, "Ion");
        Intent again = next(screen(ContactChooserActivity.class));
        assertEquals("Ion", again.getStringExtra("name"));
        assertTrue(chooser.isFinishing());
        chooser = open(again);
        assertEquals(2, ((ListView) chooser.findViewById(R.id.listView)).getCount());

        // A full command heard in the chooser replaces the search. The new list puts the exact
        // first-name match first and a close name after it, and the home number is shown with its
        // type label.
        hear(13217, "sună-o pe Maria");
        chooser = open(next(screen(ContactChooserActivity.class)));
        ListView list = chooser.findViewById(R.id.listView);
        assertEquals(List.of("Maria Ionescu", "Ion Marin"), rows(list));
        assertEquals("0213334444 Fix", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView2)).getText().toString());
        hear(13217, "primul");
        Intent call = next(i -> Intent.ACTION_CALL.equals(i.getAction()));
        assertEquals("tel:0213334444", call.getDataString());
        // No SIMs are set in this test, so the call carries no slot extra.
        assertFalse(call.hasExtra("slot"));
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void dictatesRewritesAndSendsAnSmsToTheContactTapped() {
        MainActivity main = mainScreen();
        // Asking without a name first prompts for the recipient, and the next utterance is taken
        // as the name.
        assertEquals("Cui vrei să îi scrii?", say(main, "Trimite un mesaj"));
        assertEquals("Scriu un mesaj către Ion.", say(main, "Ion"));
        Intent asked = next(screen(ContactChooserActivity.class));
        assertEquals("SMS", asked.getStringExtra("action"));
        assertNull(asked.getStringExtra("chosen_app"));  // "ask every time" (the default): SmsActivity asks when WhatsApp is there
        ContactChooserActivity chooser = open(asked);
        ListView list = chooser.findViewById(R.id.listView);
        // performItemClick needs the row view, built from the adapter as in rows(); position 1 is
        // the second listed contact.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);

        Intent write = next(screen(SmsActivity.class));
        assertEquals("0722111222", write.getStringExtra("phone"));
        SmsActivity sms = open(write);
        assertEquals("Ion Popescu", ((TextView) sms.findViewById(R.id.textView1)).getText().toString());
        EditText text = sms.findViewById(R.id.editText);
        // Dictation and commands are heard in two different states. The text box mirrors what was
        // dictated.
        hear(10003, "ajung la opt");
        assertTrue(until(() -> text.getText().toString().equals("ajung la opt")));
        // The rewrite command empties the text box and listening goes back to dictation.
        hear(10002, "rescrie");
        assertTrue(until(() -> text.getText().toString().isEmpty()));
        hear(10003, "ajung la nouă");
        // After the second dictation the app reads the message back before listening for a
        // command.
        assertTrue(until(() -> spoken("Mesajul pentru Ion Popescu este")));
        hear(10002, "trimite");

        // Sending hands the SMS MIME type, the address and the body to the system messaging app
        // through an ACTION_VIEW intent, and closes the screen.
        Intent sent = next(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("vnd.android-dir/mms-sms", sent.getType());
        assertEquals("0722111222", sent.getStringExtra("address"));
        assertEquals("ajung la nouă", sent.getStringExtra("sms_body"));
        assertTrue(sms.isFinishing());
    }

    @Test
    public void asksForTheAppAndTheSimThenOffersTheContactAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Orange").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Vodafone").buildSubscriptionInfo());
        // With a second messaging app installed and none chosen in advance, pressing send opens an
        // app chooser.
        install("com.whatsapp", "WhatsApp");
        MainActivity main = mainScreen();
        // The name and the message come in one utterance; the text after the colon becomes the
        // message.
        say(main, "Trimite un mesaj lui Popescu: vin acasă");
        open(next(screen(ContactChooserActivity.class)));
        SmsActivity sms = open(next(screen(SmsActivity.class)));
        hear(10002, "trimite");
        Intent appAsked = next(screen(SmsAppChooserActivity.class));
        SmsAppChooserActivity app = open(appAsked);
        // Picking plain SMS leads to the SIM chooser, since two SIMs are active. Both choosers'
        // results are handed back to the SMS screen in turn.
        showing(app.getWindow().getDecorView(), "SMS").performClick();
        shadowOf(sms).receiveResult(appAsked, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
        Intent simAsked = next(screen(SimChooserActivity.class));
        assertEquals("SMS", simAsked.getStringExtra("action"));
        SimChooserActivity sim = open(simAsked);
        // Tapping the second SIM's row sends the text through the SmsManager for subscription 2,
        // not through an intent.
        sim.findViewById(R.id.textView2).performClick();
        shadowOf(sms).receiveResult(simAsked, shadowOf(sim).getResultCode(), shadowOf(sim).getResultIntent());

        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).getLastSentTextMessageParams();
        assertEquals("0722111222", sent.getDestinationAddress());
        assertEquals("vin acasă", sent.getText());
        // The screen finishes only after the sent PendingIntent reports success.
        sent.getSentIntent().send(Activity.RESULT_OK);  // Android: the message went out
        assertTrue(until(sms::isFinishing));
        back(main);
        assertEquals("Cui vrei să îi scrii?", say(main, "trimite un mesaj"));
        // Sending also records the contact, so the next message prompt offers it first.
        assertEquals("Ion Popescu", chat().get(chat().size() - 1).getJsonObject().getJSONArray("suggestions").getJSONObject(0).getString("text"));
    }

    @Test
    public void whatsappOpensTheStoreWhenMissingSendsWhenInstalledAndCancelSendsNothing() {
        MainActivity main = mainScreen();
        // Naming the app in the utterance puts it in the chooser's extras along with the text.
        say(main, "Trimite un mesaj pe WhatsApp lui Popescu: vin acasă");
        Intent asked = next(screen(ContactChooserActivity.class));
        assertEquals("whatsapp", asked.getStringExtra("chosen_app"));
        assertEquals("vin acasă", asked.getStringExtra("text"));
        open(asked);
        // With the app's package not installed, the chooser starts a market link for it and still
        // opens the SMS screen with the text filled in.
        assertEquals("market://details?id=com.whatsapp", next(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        SmsActivity sms = open(next(screen(SmsActivity.class)));
        assertEquals("vin acasă", ((EditText) sms.findViewById(R.id.editText)).getText().toString());
        hear(10002, "anulează");
        assertTrue(until(sms::isFinishing));
        // After the cancel no further implicit intent was started; the market intent was already
        // taken by next().
        assertNull(startedNow(i -> i.getComponent() == null));

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Installing the package in Robolectric's package manager changes the outcome for the same
        // utterance.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        back(main);
        say(main, "Trimite un mesaj pe WhatsApp lui Popescu: vin acasă");
        open(next(screen(ContactChooserActivity.class)));
        sms = open(next(screen(SmsActivity.class)));
        hear(10002, "trimite");
        // ACTION_SEND is restricted to the app's package, addressed by a jid built from the number
        // plus a domain suffix, and carries the message as EXTRA_TEXT.
        Intent sent = next(i -> Intent.ACTION_SEND.equals(i.getAction()));
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("0722111222@s.whatsapp.net", sent.getStringExtra("jid"));
        assertEquals("vin acasă", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sms.isFinishing());
    }

    @Test
    public void aNameFindsOnlyTheContactsCloseToIt() {
        // Two extra names share letters with the name said, yet only the contact whose first name
        // is exactly that name is dialled.
        Contacts.ROWS.add(new Object[]{4, "Irina Dobre", Phone.TYPE_MOBILE, "0755000111", 1});
        Contacts.ROWS.add(new Object[]{5, "Ina Vasile", Phone.TYPE_MOBILE, "0755000222", 1});
        MainActivity main = mainScreen();
        say(main, "Sună-l pe Ina");
        open(next(screen(ContactChooserActivity.class)));
        assertEquals("tel:0755000222", next(i -> Intent.ACTION_CALL.equals(i.getAction())).getDataString());
    }

    @Test
    public void theLastOneSaidWhenNoContactWasFoundPicksNothing() {
        MainActivity main = mainScreen();
        say(main, "Sună pe Gigel");
        ContactChooserActivity chooser = open(next(screen(ContactChooserActivity.class)));
        // An ordinal with no contact listed picks nothing; the word goes on to the backend as
        // message options, as its request log shows.
        hear(13217, "ultimul");
        assertTrue(until(() -> Backend.requests().stream().anyMatch(r -> r.query != null && r.query.startsWith("message_options=ultimul&"))));
        // After the assistant button is tapped, a name heard starts a new search; no call is
        // started at any point.
        chooser.findViewById(R.id.allview_button).performClick();
        hear(13217, "Ion");
        assertEquals("Ion", next(screen(ContactChooserActivity.class)).getStringExtra("name"));
        assertNull(startedNow(i -> Intent.ACTION_CALL.equals(i.getAction())));
    }

    @Test
    public void aSimTakenOutBeforeTheChooserOpensCallsOnTheOtherAndListensNoMore() {
        SubscriptionManager sims = RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class);
        SubscriptionInfo orange = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Orange").buildSubscriptionInfo();
        shadowOf(sims).setActiveSubscriptionInfos(orange,
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Vodafone").buildSubscriptionInfo());
        MainActivity main = mainScreen();
        say(main, "Sună-l pe Popescu");
        ContactChooserActivity chooser = open(next(screen(ContactChooserActivity.class)));
        Intent simAsked = next(screen(SimChooserActivity.class));
        shadowOf(sims).setActiveSubscriptionInfos(orange);  // Android: the second SIM is taken out meanwhile
        // The SIM chooser was asked for while two SIMs were active but is created with one left.
        // It finishes at once, and its result gives slot 0.
        SimChooserActivity sim = open(simAsked);
        assertTrue(sim.isFinishing());
        shadowOf(chooser).receiveResult(simAsked, shadowOf(sim).getResultCode(), shadowOf(sim).getResultIntent());
        assertEquals(0, next(i -> Intent.ACTION_CALL.equals(i.getAction())).getIntExtra("slot", -1));
        // The SIM question is still voiced, but the recogniser never waits for an answer in the
        // state the contact chooser listened in, so until() must return false.
        assertTrue(until(() -> spoken("De pe ce SIM")));
        VoiceManager vm = VoiceManager.getInstance();
        assertFalse(until(() -> vm.getState() == 13217 && (Boolean) field(vm, "isExpectingResults")));
    }

    @Test
    public void aSwipeOnTheCallBoxScrollsAndATapCallsAgain() {
        Contacts.ROWS.add(new Object[]{4, "Ștefan Dumitru", Phone.TYPE_MOBILE, "0744555666", 1});
        MainActivity main = mainScreen();
        say(main, "Sună-l pe Ștefan");
        open(next(screen(ContactChooserActivity.class)));
        next(i -> Intent.ACTION_CALL.equals(i.getAction()));
        // Box and swipe helpers come from the reply-box tests. A drag across the box scrolls it
        // without calling, while a press with no movement acts as a tap and calls again.
        View box = ReplyBoxesTest.box(main, "CALL_BOX");
        ReplyBoxesTest.swipe(box, 10, 60, 62, 62);
        assertNull(startedNow(i -> Intent.ACTION_CALL.equals(i.getAction())));
        ReplyBoxesTest.swipe(box, 10, 10);
        assertEquals("tel:0744555666", next(i -> Intent.ACTION_CALL.equals(i.getAction())).getDataString());
    }
}
