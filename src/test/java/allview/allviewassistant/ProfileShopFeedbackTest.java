/*
 * Robolectric tests for the profile, address form, skills shop and feedback screens, checking both
 * the views and the user record that the test backend keeps for "Bearer token-ana", which ana()
 * reads back. loggedIn, screen and tap come from SettingsTest, and mainScreen, open, started,
 * until and text come from AppTest. The profile tests drive an ActivityController through
 * pause/stop and restart/start/resume, so data is saved on leaving and reloaded on return. One
 * test sets the default time zone, and restoreZone puts it back after every test.
 */
package allview.allviewassistant;

import allview.allviewassistant.activities.AddAddressActivity;
import allview.allviewassistant.activities.FeedbackActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.ProfilActivity;
import allview.allviewassistant.activities.SettingsActivity;
import allview.allviewassistant.activities.ShopActivity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Browser;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

import stubserver.Backend;

import static allview.allviewassistant.SettingsTest.loggedIn;
import static allview.allviewassistant.SettingsTest.screen;
import static allview.allviewassistant.SettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34 profile, J35 skills shop, J36 feedback and rating. */
public class ProfileShopFeedbackTest extends AppTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    static JsonObject ana() {
        // Returns null once the account is deleted, as the deletion test asserts.
        return Backend.user("Bearer token-ana");
    }

    @Test
    public void profileLoadsSavesBirthdayAndAddresses() {
        // UTC makes the birthday map to midnight UTC, which is what the epoch-second check
        // expects.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        loggedIn();
        ActivityController<ProfilActivity> controller = Robolectric.buildActivity(ProfilActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfilActivity.class)).setup();
        View p = controller.get().getWindow().getDecorView();
        // Waits until the birthday and the first address have both loaded, because they arrive
        // asynchronously.
        assertTrue(until(() -> text(p, R.id.dataNastere).length() > 0 && p.findViewById(R.id.firstAddress).getVisibility() == View.VISIBLE));
        assertEquals("Pop", text(p, R.id.numeUtilizator));
        assertEquals("Ana", text(p, R.id.prenumeUtilizator));
        assertEquals("ana.pop@example.com", text(p, R.id.email));
        assertEquals("0722000111", text(p, R.id.telefonUtilizator));
        assertEquals("Feminin", ((Spinner) p.findViewById(R.id.sexUtilizator)).getSelectedItem().toString());
        // Day without padding and a two-digit month: 1 January 1990 shows as "1-01-1990".
        assertEquals("1-01-1990", text(p, R.id.dataNastere));
        assertEquals("Acasă", text(p, R.id.firstAddressTitlu));
        // The address parts are joined with ", " in the order city, street, number and the
        // remaining fields, ending with the note.
        assertEquals("București, Strada Florilor, 10, B2, A, 3, 12, 12, lângă parc", text(p, R.id.firstAddress));

        p.findViewById(R.id.dataNastere).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May and the field shows "5-05-1991".
        picker.updateDate(1991, 4, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !picker.isShowing());
        assertEquals("5-05-1991", text(p, R.id.dataNastere));
        ((EditText) p.findViewById(R.id.telefonUtilizator)).setText("0733111222");

        // A new address: the profile screen goes to the background while it is typed.
        p.findViewById(R.id.button).performClick();
        // The add button opens the form with case "new"; editing an address passes "edit".
        Intent add = started();
        assertEquals("new", add.getStringExtra("case"));
        // Stopping the profile while the form is open is what makes the typed phone and the
        // birthday reach the backend.
        controller.pause().stop();
        AddAddressActivity form = open(add);
        saveWorkAddress(form);
        // Leaving the profile saved what was typed there.
        assertTrue(until(() -> ana().getAsJsonObject("personal").get("phone").getAsString().equals("0733111222")));
        // 5 May 1991 at 00:00 UTC in epoch seconds, matching the date picked above.
        assertEquals(LocalDate.of(1991, 5, 5).atStartOfDay(ZoneOffset.UTC).toEpochSecond(),
                ana().getAsJsonObject("personal").get("birthday").getAsLong());
        // Restarting and resuming reloads the profile, so the newly saved work address shows as
        // the second address.
        controller.restart().start().resume();
        assertTrue(until(() -> p.findViewById(R.id.secondAddress).getVisibility() == View.VISIBLE));
        assertEquals("Serviciu", text(p, R.id.secondAddressTitlu));
        assertEquals("Cluj-Napoca, Strada Memorandumului, 28", text(p, R.id.secondAddress));

        // Renaming the first address.
        p.findViewById(R.id.firstAddress).performClick();
        Intent edit = started();
        assertEquals("edit", edit.getStringExtra("case"));
        controller.pause().stop();
        form = open(edit);
        assertEquals("Strada Florilor", text(form.getWindow().getDecorView(), R.id.adresa_strada));
        ((EditText) form.findViewById(R.id.adresa_titlu)).setText("Casa părinților");
        form.findViewById(R.id.adresa_salveaza).performClick();
        assertTrue(until(form::isFinishing));
        controller.restart().start().resume();
        // After renaming, the renamed address shows second and "Serviciu" first, in the same order
        // as the backend's address keys.
        assertTrue(until(() -> text(p, R.id.secondAddressTitlu).equals("Casa părinților")));
        assertEquals("Serviciu", text(p, R.id.firstAddressTitlu));
        assertEquals("[Serviciu, Casa părinților]", ana().getAsJsonObject("addresses").keySet().toString());
    }

    /** Fills the address form with the work address and saves it. */
    static void saveWorkAddress(AddAddressActivity form) {
        ((EditText) form.findViewById(R.id.adresa_titlu)).setText("Serviciu");
        ((EditText) form.findViewById(R.id.adresa_oras)).setText("Cluj-Napoca");
        ((EditText) form.findViewById(R.id.adresa_strada)).setText("Strada Memorandumului");
        ((EditText) form.findViewById(R.id.adresa_numar_strada)).setText("28");
        // Saving must finish the form; callers rely on this before they return to the previous
        // screen.
        form.findViewById(R.id.adresa_salveaza).performClick();
        assertTrue(until(form::isFinishing));
    }

    @Test
    public void aSavedAddressIsReadBackAndLeavesTheShoppingList() {
        MainActivity main = mainScreen();
        // A snapshot of the shopping list, so the test can show that saving an address leaves it
        // unchanged.
        String shopping = Backend.list(ana(), "SHOPPING_LIST").toString();
        // From the main screen the path goes settings, then the ll0 row, then the add button, each
        // screen taken from the last started intent.
        main.findViewById(R.id.preferences_icon).performClick();
        open(started()).findViewById(R.id.ll0).performClick();
        open(started()).findViewById(R.id.button).performClick();
        AddAddressActivity form = open(started());
        saveWorkAddress(form);
        CallAndSmsTest.back(main);
        // Back on the main screen, a chat message confirms the saved address with its title and
        // parts.
        assertTrue(until(() -> chat().stream().anyMatch(m -> "Am salvat adresa Serviciu: Cluj-Napoca, Strada Memorandumului, 28.".equals(m.getMessage()))));
        assertEquals(shopping, Backend.list(ana(), "SHOPPING_LIST").toString());
    }

    @Test
    public void profileThemeCollectedDataAndAccountDeletion() {
        loggedIn();
        ProfilActivity profil = screen(ProfilActivity.class);
        View p = profil.getWindow().getDecorView();
        assertTrue(until(() -> text(p, R.id.email).length() > 0));

        tap(profil, "Datele colectate");
        Intent page = started();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The collected-data page opens in a browser intent whose headers carry the same bearer
        // token.
        assertTrue(page.getDataString(), page.getDataString().endsWith("/user/personal_data"));
        assertEquals("Bearer token-ana", page.getBundleExtra(Browser.EXTRA_HEADERS).getString("Authorization"));
        // With device_browser_enabled set to 0, the same tap shows the imposibil_device toast
        // instead of opening a page.
        prefs().edit().putInt("device_browser_enabled", 0).commit();
        tap(profil, "Datele colectate");
        assertEquals(profil.getString(R.string.imposibil_device), ShadowToast.getTextOfLatestToast());

        // Choosing a theme stores its name, restarts MainActivity with source "ProfilActivity" and
        // finishes the profile.
        p.findViewById(R.id.themeMint).performClick();
        assertEquals("Mint", prefs().getString("theme_name", null));
        Intent main = started();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ProfilActivity", main.getStringExtra("source"));
        assertTrue(profil.isFinishing());

        // Deleting the account logs out.
        profil = screen(ProfilActivity.class);
        View q = profil.getWindow().getDecorView();
        assertTrue(until(() -> text(q, R.id.email).length() > 0));
        tap(profil, "Șterge profilul");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the deletion leads to LoaderActivity, removes the user from the backend and
        // clears the token preference.
        assertEquals(LoaderActivity.class.getName(), next());
        assertNull(ana());
        assertFalse(prefs().contains("token"));
    }

    @Test
    public void shopListsSkillsAndTogglesOne() {
        loggedIn();
        ShopActivity shop = screen(ShopActivity.class);
        ListView list = shop.findViewById(R.id.listView);
        assertTrue(until(() -> list.getAdapter() != null));
        // Six skills are listed; "Vremea" starts installed and "Horoscop" does not.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Dezinstalează", text(row(list, "Vremea"), R.id.buy));
        assertEquals("Instalează", text(row(list, "Horoscop"), R.id.buy));

        // Each tap toggles the skill at the stand-in; the row (shown again after scrolling) follows.
        row(list, "Horoscop").findViewById(R.id.buyClick).performClick();
        assertTrue(until(() -> text(row(list, "Horoscop"), R.id.buy).equals("Dezinstalează")));
        // The user's skills array gains a fourth id on install and goes back to three on
        // uninstall.
        assertEquals("[1,2,3,4]", ana().getAsJsonArray("skills").toString());
        row(list, "Horoscop").findViewById(R.id.buyClick).performClick();
        assertTrue(until(() -> text(row(list, "Horoscop"), R.id.buy).equals("Instalează")));
        assertEquals("[1,2,3]", ana().getAsJsonArray("skills").toString());
    }

    static View row(ListView list, String text) {
        // populateItems builds the rows so findItemContainingText can search them, and calling it
        // on every lookup means the row shows the adapter's current state.
        shadowOf(list).populateItems();
        return shadowOf(list).findItemContainingText(text);
    }

    @Test
    public void ratingAndFeedbackReachTheServer() {
        mainScreen().findViewById(R.id.preferences_icon).performClick();
        SettingsActivity settings = open(startedScreen(SettingsActivity.class));
        tap(settings, "Notează aplicația");
        FeedbackActivity fb = open(startedScreen(FeedbackActivity.class));
        View f = fb.getWindow().getDecorView();
        // The third star stores a rating of 3, shows the thanks text and hides the stars.
        f.findViewById(R.id.imageView3).performClick();
        assertEquals(3, prefs().getInt("rating", -1));
        assertTrue(until(() -> f.findViewById(R.id.textView1).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, f.findViewById(R.id.linearLayout1).getVisibility());

        ((EditText) f.findViewById(R.id.editText1)).setText("Îmi place asistentul, mulțumesc!");
        // Sending shows textView2 at once; the backend then stores the feedback and the rating,
        // each as a string in an array.
        tap(fb, "Trimite");
        assertEquals(View.VISIBLE, f.findViewById(R.id.textView2).getVisibility());
        assertTrue(until(() -> ana().has("feedback")));
        assertEquals("[\"Îmi place asistentul, mulțumesc!\"]", ana().get("feedback").toString());
        assertEquals("[\"3\"]", ana().get("ratings").toString());

        // Already rated: the stars are not offered again.
        tap(settings, "Notează aplicația");
        // A stored rating keeps the stars hidden when the screen is opened again.
        fb = open(startedScreen(FeedbackActivity.class));
        assertEquals(View.GONE, fb.findViewById(R.id.linearLayout1).getVisibility());
    }

    @Test
    public void aNameWithABackslashAndQuotesIsSavedAsTyped() {
        loggedIn();
        ActivityController<ProfilActivity> controller = Robolectric.buildActivity(ProfilActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfilActivity.class)).setup();
        View p = controller.get().getWindow().getDecorView();
        assertTrue(until(() -> text(p, R.id.email).length() > 0));
        ((EditText) p.findViewById(R.id.prenumeUtilizator)).setText("Ana \\\"Ani\\\"");
        // The Java literal is Ana \"Ani\", with real backslashes and quotes; stopping the screen
        // must save it unchanged.
        controller.pause().stop();
        assertTrue(until(() -> ana().get("first_name").getAsString().equals("Ana \\\"Ani\\\"")));
    }
}
