/*
 * Drives the main chat screen with typed commands and checks, for each kind of reply box, which
 * texts its chat row shows and which activity or server command a tap or swipe produces. The box
 * helper locates the laid-out list row for the newest message of a type, and texts flattens its
 * visible text views into reading order. The tap helper empties the queue of started activities
 * before touching, so the intent it returns belongs to that tap. sent reads the requests recorded
 * by Backend to see which commands reached the server. reply injects raw box JSON through
 * VoiceManager, which lets edge cases with empty or missing fields be built without a typed
 * command.
 */
package allview.allviewassistant;

import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.SmsActivity;
import allview.allviewassistant.skills.StiriSkill;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.VoiceManager;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: every reply box type, from a typed command to what the box shows and what a tap does. */
public class ReplyBoxesTest extends AppTest {
    /** The row the chat list shows for the newest message of this type, once laid out. */
    static View box(MainActivity main, String type) {
        ListView list = main.findViewById(R.id.mainList);
        // One-element array because the lambda can only capture effectively final locals; it
        // stores the found row here so it can be returned after polling.
        View[] row = new View[1];
        assertTrue("no " + type + " shown", until(() -> {
            List<ChatMessage> shown = chat();
            // Scans back from the last chat message to the newest one of the wanted type; at ends
            // at -1 when none exists yet.
            int at = shown.size() - 1;
            while (at >= 0 && !shown.get(at).getType().equals(type)) at--;
            // A ListView only holds children for visible rows, so the child index is the adapter
            // position minus the first visible position; message 7 with row 5 first on screen is
            // child 2.
            int child = at - list.getFirstVisiblePosition();
            // Stays false, so until keeps polling, while no such message exists, or its row is
            // scrolled off or not yet laid out; the row is stored only after the bounds checks
            // pass.
            return at >= 0 && child >= 0 && child < list.getChildCount() && (row[0] = list.getChildAt(child)) != null;
        }));
        return row[0];
    }

    /** The texts a view shows, in order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Only the text view's own visibility is checked; a group's visibility is not, so a
        // visible text inside a hidden group would still be listed.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        // Depth-first over children in index order, which gives the layout's top-to-bottom reading
        // order for these boxes.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Taps the view (or, for boxes that read raw touches, touches it) and returns the activity that starts. */
    static Intent tap(View v, boolean touch) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Before this, the queue of started activities was drained, so whatever is started next
        // comes from this tap. For touch boxes a DOWN and an UP 50 ms apart at the same point (10,
        // 10) reach the view's touch handling as a tap with no movement.
        if (touch) {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        } else {
            // performClick returns true only when a click listener is attached, so the assertion
            // fails for a view that ignores clicks.
            assertTrue(v.performClick());
        }
        return started();
    }

    /** The commands the app sent, in order. */
    static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (Backend.Request r : Backend.requests()) {
            // Removes the leading message_options= name and everything from &language= to the end;
            // message_options=Papanași&language=ro becomes Papanași. Any other parameter in
            // between would stay in the result.
            if (r.path.equals("/api/send_message")) out.add(r.query.replaceAll("^message_options=|&language=.*$", ""));
        }
        return out;
    }

    static void waitForCommand(String command) {
        // Polls the request log and needs an exact match, so a command differing in case or
        // spacing never satisfies it.
        assertTrue("not sent: " + command, until(() -> sent().contains(command)));
    }

    @Test
    public void weather() {
        MainActivity main = mainScreen();
        // The reply only has to begin with the city phrase, since the rest carries the
        // temperature.
        assertTrue(say(main, "Cum e vremea în Cluj?").startsWith("În Cluj sunt "));
        List<String> shown = texts(box(main, "WEATHER_BOX"));
        assertEquals("Cluj", shown.get(0));
        // Accepts an optionally negative whole number followed by °C, such as -3°C or 21°C.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("-?\\d+°C")));
    }

    @Test
    public void search() {
        MainActivity main = mainScreen();
        assertEquals("Iată ce am găsit despre Castelul Bran.", say(main, "Caută Castelul Bran"));
        View box = box(main, "SEARCH_BOX");
        List<String> shown = texts(box);
        assertTrue(shown.toString(), shown.containsAll(List.of("Căutare", "Castelul Bran", "Sursa:ro.wikipedia.org")));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Castelul Bran se află lângă Brașov") && t.endsWith("monumente din țară.")));
        // touch is true because this box reacts to raw touches rather than to a click listener.
        Intent open = tap(box, true);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://ro.wikipedia.org/wiki/Castelul_Bran", open.getDataString());
    }

    @Test
    public void horoscopeOfTheUsersSign() {
        MainActivity main = mainScreen();
        // the app's own command; ana was born on 1 January 1990
        assertEquals("Iată horoscopul zilei pentru zodia Capricorn.", say(main, "arata horoscop"));
        View box = box(main, "HOROSCOPE_BOX");
        LocalDate today = LocalDate.now();
        List<String> shown = texts(box);
        // The header's month name comes from the string resource month_N for today's month, so in
        // month 3 it reads month_3; the expectation is rebuilt from today's date because the box
        // shows the current day.
        String month = main.getString(main.getResources().getIdentifier("month_" + today.getMonthValue(), "string", main.getPackageName()));
        assertEquals("Capricorn, " + today.getDayOfMonth() + " " + month, shown.get(0));
        // The second text must start with the love section and contain the career and health
        // sections after newlines; only their presence is checked, not their order after the
        // first.
        assertTrue(shown.get(1), shown.get(1).startsWith("Dragoste: ") && shown.get(1).contains("\nCarieră: ") && shown.get(1).contains("\nSănătate: "));
        // The tap goes to the view showing the source text, not to the whole box.
        Intent open = tap(showing(box, "eva.ro"), false);
        assertEquals("https://www.eva.ro/horoscop/", open.getDataString());
    }

    @Test
    public void christianCalendar() {
        MainActivity main = mainScreen();
        assertEquals("Sărbătoarea pe 6 decembrie: Sfântul Ierarh Nicolae.", say(main, "Ce sfânt e pe 6 decembrie?"));
        View box = box(main, "CALENDAR_BOX");
        List<String> shown = texts(box);
        assertEquals("Calendar creștin ortodox", shown.get(0));
        assertTrue(shown.toString(), shown.contains("Sfântul Ierarh Nicolae"));
        // Only the shape of the weekday line is checked: a capital letter (including Ș or Â),
        // lowercase letters, a comma and the day, because the weekday itself changes with the
        // year.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.matches("[A-ZȘÂ][a-zțîâă]+, 6 decembrie")));
        Intent open = tap(showing(box, "Sursa: ro.wikipedia.org"), false);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://ro.wikipedia.org/wiki/Nicolae_din_Myra", open.getDataString());
    }

    @Test
    public void nameDaysWithCallAndMessage() {
        MainActivity main = mainScreen();
        assertEquals("Își serbează onomastica pe 6 decembrie: Nicoleta Ionescu, Nicolae Stan.",
                say(main, "Cine își serbează onomastica pe 6 decembrie?"));
        View box = box(main, "ONOMASTIC_BOX");
        assertEquals(List.of("Calendar creștin ortodox", "Nicoleta Ionescu", "Nicolae Stan"), texts(box));
        // The SMS and call buttons sit beside the name in the same row, so the name view's parent
        // is the row that holds them.
        Intent sms = tap(((View) showing(box, "Nicoleta Ionescu").getParent()).findViewById(R.id.buttonSms), false);
        assertEquals(SmsActivity.class.getName(), sms.getComponent().getClassName());
        // The chosen messaging app, the phone number and the contact name all travel to the SMS
        // screen as extras.
        assertEquals("whatsapp", sms.getStringExtra("chosen_app"));
        assertEquals("0722000302", sms.getStringExtra("phone"));
        assertEquals("Nicoleta Ionescu", sms.getStringExtra("name"));
        // back from the SMS screen, the same button opens it again
        assertEquals("0722000302", tap(((View) showing(box, "Nicoleta Ionescu").getParent()).findViewById(R.id.buttonSms), false).getStringExtra("phone"));
        // The call button starts ACTION_CALL directly with a tel: URI for that contact's number.
        Intent call = tap(((View) showing(box, "Nicolae Stan").getParent()).findViewById(R.id.buttonCall), false);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0722000303", call.getDataString());
    }

    @Test
    public void youtube() {
        MainActivity main = mainScreen();
        assertEquals("Pornesc „Hora Unirii - cor și orchestră” pe YouTube.", say(main, "Pune Hora Unirii pe YouTube"));
        View box = box(main, "YOUTUBE_BOX");
        assertEquals(List.of("Youtube", "Hora Unirii - cor și orchestră", "Sursa: youtube.com"), texts(box));
        // A raw touch on the whole box and a click on the title both open the same vnd.youtube
        // URI.
        assertEquals("vnd.youtube:st1HoraUnr0", tap(box, true).getDataString());
        assertEquals("vnd.youtube:st1HoraUnr0", tap(showing(box, "Hora Unirii - cor și orchestră"), false).getDataString());
    }

    @Test
    public void restaurantsListTapOpensTheMenu() {
        MainActivity main = mainScreen();
        assertEquals("De la ce restaurant comanzi?", say(main, "Vreau să comand mâncare"));
        View box = box(main, "GENERIC_VERTICAL_BOX");
        assertEquals(List.of("Pizzeria Napoli", "Bistro Carpați", "Sushi Sakura"), texts(box));
        // Clicking a restaurant row sends its name as a command; waiting for that command ensures
        // the menu box is looked up only after the request went out.
        showing(box, "Sushi Sakura").performClick();
        waitForCommand("Sushi Sakura");
        // Each item shows title, description and price; the expected texts show a long description
        // cut to 30 characters plus "...", while a 32-character one is shown whole.
        assertEquals(List.of("California roll", "8 bucăți, cu surimi, avocado ș...", "30 lei", "Supă miso", "Tofu, alge wakame și ceapă verde", "12 lei"),
                texts(box(main, "MENU_ITEMS_BOX")));
    }

    @Test
    public void menuItemTapOrdersIt() {
        MainActivity main = mainScreen();
        assertEquals("Meniul Bistro Carpați. Alege un produs.", say(main, "Meniul de la Bistro Carpați"));
        View box = box(main, "MENU_ITEMS_BOX");
        assertEquals(List.of("Ciorbă de burtă", "Cu smântână, usturoi și ardei ...", "18 lei", "Sarmale cu mămăligă", "Sarmale în foi de varză, cu mă...",
                "32 lei", "Papanași", "Cu smântână și dulceață de afine", "19 lei"), texts(box));
        ((View) showing(box, "Papanași").getParent().getParent()).performClick();
        waitForCommand("Papanași");
        // Ordering sends the item name, and the confirmation box lists title, restaurant and
        // price.
        assertEquals(List.of("Papanași", "Bistro Carpați", "19 lei"), texts(box(main, "ITEM_LIST_BOX")));
    }

    @Test
    public void orderListDeletesAnItem() {
        MainActivity main = mainScreen();
        // Adds the first item; its reply is not checked, only its effect on the order total.
        say(main, "Pizza Margherita");
        // The total combines both items: 28 lei plus 16 lei gives 44 lei over 2 products.
        assertEquals("Am adăugat Tiramisu. Comanda ta: 2 produse, 44 lei.", say(main, "Tiramisu"));
        View box = box(main, "ITEM_LIST_BOX");
        assertEquals(List.of("Pizza Margherita", "Pizzeria Napoli", "28 lei", "Tiramisu", "Pizzeria Napoli", "16 lei"), texts(box));
        // The delete button lives in the item's row, reached as the title's grandparent.
        assertTrue(((View) showing(box, "Pizza Margherita").getParent().getParent()).findViewById(R.id.deleteItem).performClick());
        // Deleting the first row sends its 1-based position in the command.
        waitForCommand("Sterge produsul 1");
        // Polls the chat for the confirmation, whose total drops to 1 product and 16 lei.
        assertTrue(until(() -> chat().stream().anyMatch(m -> m.getMessage().equals("Am șters Pizza Margherita. Comanda ta: 1 produs, 16 lei."))));
        assertEquals(List.of("Tiramisu", "Pizzeria Napoli", "16 lei"), texts(box(main, "ITEM_LIST_BOX")));
    }

    @Test
    public void filmsOnTv() {
        MainActivity main = mainScreen();
        assertEquals("Filme la TV azi: 3.", say(main, "Ce filme sunt azi la TV?"));
        List<String> shown = texts(box(main, "CINEMAGIA"));
        // The first text is the box header and the last is the source line; programmes sit in
        // between.
        assertEquals(List.of("Program TV", "Sursa: cinemagia.ro"), List.of(shown.get(0), shown.get(shown.size() - 1)));
        // indexOf finds each channel heading, and its programmes follow it directly in the
        // flattened texts.
        int c1 = shown.indexOf("Canal 1"), c2 = shown.indexOf("Canal 2");
        // Each programme line is start and stop time joined by " - ", then two spaces, then the
        // title.
        assertEquals(List.of("13:00 - 18:00  Drumul spre casă", "20:00 - 22:00  Ultima vară"), shown.subList(c1 + 1, c1 + 3));
        assertEquals("22:00 - 06:00  Noaptea târzie", shown.get(c2 + 1));
    }

    @Test
    public void newsBoxTapStartsTheNews() {
        MainActivity main = mainScreen();
        assertEquals("Am 3 știri noi pentru tine. Apasă pe „Știri” ca să le asculți.", say(main, "Ce s-a mai întâmplat azi?"));
        View box = box(main, "STIRI_BOX");
        // The news box shows only its title until it is tapped.
        assertEquals(List.of("Știri"), texts(box));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // A click sends the start-news command, after which the news skill activity is expected to
        // be the next one started.
        box.performClick();
        waitForCommand("Porneste stiri");
        assertEquals(StiriSkill.class.getName(), started().getComponent().getClassName());
    }

    /** Touches the view along these x positions: down at the first, moves, up at the last. */
    static void swipe(View v, float... xs) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first x gets DOWN and the last gets UP, with MOVE for any between; two positions
            // give no move, and a single one sends only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart and share the gesture start time t, with y fixed at 10 so
            // only the horizontal distance changes.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 10, 0));
        }
    }

    /** The assistant's reply with this box, as the server sends it; returns the box as the chat list builds it. */
    static View reply(MainActivity main, String type, String value) throws Exception {
        // The size is taken before the message is added, so the wait below ends only once a new
        // message has appeared.
        int before = chat().size();
        // value is spliced in as raw JSON and type is placed between quotes unescaped, so both
        // must already form valid JSON.
        VoiceManager.getInstance().addMessage(new JSONObject("{\"EXTRA_BOX\": {\"type\": \"" + type + "\", \"value\": " + value + "}}"));
        assertTrue(until(() -> chat().size() > before));
        // Builds a fresh row through the adapter with no view to reuse, so the box is checked as
        // constructed, whether or not the list has laid it out.
        return MainActivity.getAdapter().getView(chat().size() - 1, null, main.findViewById(R.id.mainList));
    }

    @Test
    public void aSwipeOnASearchOrVideoBoxScrollsAndALaterTapStillOpensIt() {
        MainActivity main = mainScreen();
        say(main, "Caută Castelul Bran");
        View search = box(main, "SEARCH_BOX");
        // A 50-pixel drag from 10 to 60, then a small move and release at 62, forms a swipe rather
        // than a tap.
        swipe(search, 10, 60, 62, 62);
        // Nothing may start from the swipe; a later tap must still open the page, so the swipe
        // leaves the box able to react again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("https://ro.wikipedia.org/wiki/Castelul_Bran", tap(search, true).getDataString());
        say(main, "Pune Hora Unirii pe YouTube");
        View video = box(main, "YOUTUBE_BOX");
        // The video box gets a drag from 10 to 60 with a repeated final position, which must not
        // count as a tap either.
        swipe(video, 10, 60, 60);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("vnd.youtube:st1HoraUnr0", tap(video, true).getDataString());
    }

    @Test
    public void boxesWithAnEmptyOrMissingFieldShowTheRest() throws Exception {
        MainActivity main = mainScreen();
        // An empty suggestion still gets a row with empty text, and a lowercase first letter is
        // shown capitalized.
        assertEquals(List.of("", "Pizzeria Napoli"), texts(reply(main, "GENERIC_VERTICAL_BOX", "{\"vertical_suggestions\": [{\"text\": \"\"}, {\"text\": \"pizzeria Napoli\"}]}")));
        // The lowercase title is shown capitalized, and an empty extra field is kept as an empty
        // text so the price stays third.
        assertEquals(List.of("Papanași", "", "19 lei"), texts(reply(main, "ITEM_LIST_BOX", "{\"command_confirmation\": [{\"title\": \"papanași\", \"extra\": \"\", \"price\": \"19 lei\"}]}")));
        // %s takes each film's title; both timed entries share the same start and stop.
        String film = "{\"start\": \"2026-12-17T20:00:00+0200\", \"stop\": \"2026-12-17T22:00:00+0200\", \"title\": \"%s\"}";
        // The last two entries have a title but no start or stop.
        List<String> shown = texts(reply(main, "CINEMAGIA", "{\"movie_list\": [{\"stationName\": \"Canal 1\", \"_source\": " + String.format(film, "Ultima vară") + "}, "
                + "{\"stationName\": \"Canal 2\", \"_source\": " + String.format(film, "Noaptea") + "}, "
                + "{\"stationName\": \"Canal 1\", \"_source\": {\"title\": \"Fără oră\"}}, {\"stationName\": \"Canal 2\", \"_source\": {\"title\": \"Fără oră\"}}]}"));
        // The films with times must still show with their titles even though untimed entries
        // appear in the same list.
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.endsWith("  Ultima vară")) && shown.stream().anyMatch(t -> t.endsWith("  Noaptea")));

        // a source with no host shows no source line, and a tap on that line opens nothing
        assertTrue(texts(reply(main, "CALENDAR_BOX", "{\"url\": \"sfinti/nicolae\", \"title\": \"Sfântul Ierarh Nicolae\", \"date\": \"2026-12-06\"}"))
                .contains("Sfântul Ierarh Nicolae"));
        // A url with no host, such as a bare path, gives no source for the box.
        View calendar = reply(main, "CALENDAR_BOX", "{\"url\": \"calendar\", \"title\": \"Sfântul Ambrozie\", \"date\": \"2026-12-07\"}");
        assertTrue(texts(calendar).contains("Sfântul Ambrozie"));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Clicking the source view of such a box must start no activity, as the following
        // assertion checks.
        calendar.findViewById(R.id.sursa).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
