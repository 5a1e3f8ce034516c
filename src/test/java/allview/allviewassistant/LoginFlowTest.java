/*
 * Exercises the sign-up and sign-in screens under Robolectric against the stub backend. Each test
 * opens a screen, fills its fields and taps buttons, then checks the next screen started, the
 * latest toast, the stored token and preferences, and the requests the backend logged. Preferences
 * written before each test stand for what the start-up screens would have saved, and the media
 * player shadow makes every downloaded spoken piece playable. tap() idles the main looper so
 * posted work runs before the checks, and replies that arrive later are waited for with until().
 * Google sign-in is simulated by building an account and passing it back through a parcel.
 */
package allview.allviewassistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import allview.allviewassistant.activities.AboutActivity;
import allview.allviewassistant.activities.ComandsActivity;
import allview.allviewassistant.activities.ForgotPasswordActivity;
import allview.allviewassistant.activities.LoginActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.MainLoadingActivity;
import allview.allviewassistant.activities.RegisterActivity;
import allview.allviewassistant.activities.TermsActivity;
import allview.allviewassistant.activities.Tutorial1Activity;
import allview.allviewassistant.util.NetworkManager;
import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 to J9: login, Google sign-in, registration, password reset, tutorial and commands tour, about. */
public class LoginFlowTest extends AppTest {

    /**
     * The Robolectric application and its avi preferences file, which the tests both seed and read
     * back.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("avi", Context.MODE_PRIVATE);

    /**
     * commit() writes synchronously, so the values are readable before the first screen opens.
     */
    @Before
    public void device() {
        // What the start-up chain (J1, J2) stored for a smartphone with Romanian picked.
        prefs.edit().putString("locale", "ro").putString("device_group_name", "smartphones").putInt("device_chat_tv", 0)
                .putString("device_active_skills", "[7,27,28,31,1,2,3,23,29]").putString("terms", "da").commit();
        // Android's part: every spoken piece the app downloads is playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @Test
    public void emailLogin() {
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        type(login, R.id.editText1, "ana.pop@example.com");
        type(login, R.id.editText2, "parola123");
        tap(login, R.id.login);

        // A first login with no tutorial flag stored goes to the first tutorial screen.
        assertEquals(Tutorial1Activity.class.getName(), next());
        // The stored token is accepted by the stub backend, which maps it back to the account's
        // e-mail.
        assertEquals("ana.pop@example.com", Backend.user("Bearer " + NetworkManager.getToken(app)).get("email").getAsString());
        // The login time is stored in milliseconds and must fall within the last minute.
        assertTrue(System.currentTimeMillis() - prefs.getLong("lastLoginTimestamp", 0) < 60000);
        assertTrue(login.isFinishing());
        // the password travels in the POST body, not in the URL
        Backend.Request sent = Backend.requests().stream().filter(r -> r.path.equals("/api/login")).findFirst().get();
        assertEquals("POST", sent.method);
        assertNull(sent.query);
        assertTrue(sent.body, sent.body.contains("password=parola123"));
    }

    @Test
    public void googleSignIn() throws Exception {
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        signInWithGoogle(login, "maria.ionescu@gmail.com");

        assertEquals(Tutorial1Activity.class.getName(), next());
        assertEquals("maria.ionescu@gmail.com", Backend.user("Bearer " + NetworkManager.getToken(app)).get("email").getAsString());
        // The app first checks that the e-mail is free, then registers it with the account's given
        // and family names and the chosen language.
        String requests = Backend.requests().toString();
        assertTrue(requests, requests.contains("/api/isEmailAvailable?email=maria.ionescu@gmail.com"));
        assertTrue(requests, requests.contains("/api/register_gmail?email=maria.ionescu@gmail.com&first_name=Maria&name=Ionescu&language=ro"));
    }

    @Test
    public void registerAndLogIn() {
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        tap(login, R.id.register);
        // The register intent is kept so that the form's result can be routed back to the login
        // screen.
        Intent form = started();
        RegisterActivity register = open(form);
        fill(register, "Mihai", "Stan", "mihai.stan@example.com", "secret77", "secret77");
        tap(register, R.id.cont);
        // The form closes once the backend replies; its result, passed back to login, logs in and
        // moves on.
        assertTrue(until(register::isFinishing));

        shadowOf(login).receiveResult(form, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(Tutorial1Activity.class.getName(), next());
        assertEquals("mihai.stan@example.com", Backend.user("Bearer " + NetworkManager.getToken(app)).get("email").getAsString());
        String requests = Backend.requests().toString();
        // The registration body is compared as exact JSON text, so the field names and their order
        // both matter.
        assertTrue(requests, requests.contains("POST /register {\"first_name\":\"Mihai\",\"name\":\"Stan\",\"email\":\"mihai.stan@example.com\","
                + "\"password\":\"secret77\",\"password_confirmation\":\"secret77\",\"language\":\"ro\"}"));
    }

    @Test
    public void registerChecksInOrder() {
        RegisterActivity register = open(new Intent(app, RegisterActivity.class));
        // Each row breaks exactly one rule, with the expected toast as its sixth entry. An e-mail
        // is refused both when it lacks the at sign and when there is no dot after it.
        String[][] cases = {
                {"", "Stan", "a@b.ro", "secret77", "secret77", app.getString(R.string.prenume_obligatoriu)},
                {"Mihai", "", "a@b.ro", "secret77", "secret77", app.getString(R.string.nume_obligatoriu)},
                {"Mihai", "Stan", "a@b.ro", "secret77", "secret78", app.getString(R.string.parolele_nu_se_potrivesc)},
                {"Mihai", "Stan", "a@b.ro", "scurt", "scurt", app.getString(R.string.parola_prea_scurta)},
                {"Mihai", "Stan", "mihai.example.com", "secret77", "secret77", app.getString(R.string.adresa_de_email_invalida)},
                {"Mihai", "Stan", "mihai@example", "secret77", "secret77", app.getString(R.string.adresa_de_email_invalida)},
        };
        for (String[] c : cases) {
            fill(register, c[0], c[1], c[2], c[3], c[4]);
            tap(register, R.id.cont);
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
        }
        // All six forms are refused on the device, so no request reaches the backend.
        assertTrue(Backend.requests().isEmpty());

        // A valid form whose e-mail matches an existing account except for letter case is refused
        // after the availability check and never reaches /register.
        fill(register, "Ana", "Pop", "Ana.Pop@example.com", "altaparola", "altaparola");
        tap(register, R.id.cont);
        assertTrue(until(() -> app.getString(R.string.email_folosit).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(register.isFinishing());
        assertFalse(Backend.requests().toString().contains("/register"));
    }

    @Test
    public void loginErrorReplies() throws Exception {
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        type(login, R.id.editText1, "ana.pop@example.com");
        type(login, R.id.editText2, "gresita");
        tap(login, R.id.login);
        // A wrong password and an account whose e-mail is not yet verified each give their own
        // toast.
        assertTrue(until(() -> app.getString(R.string.credentiale_invalide).equals(ShadowToast.getTextOfLatestToast())));

        type(login, R.id.editText1, "ion.nou@example.com");
        type(login, R.id.editText2, "parola456");
        tap(login, R.id.login);
        assertTrue(until(() -> app.getString(R.string.verifica_email).equals(ShadowToast.getTextOfLatestToast())));

        // A Google account whose e-mail already has a password account here.
        signInWithGoogle(login, "ana.pop@example.com");
        assertTrue(until(() -> "Email in use".equals(ShadowToast.getTextOfLatestToast())));
        // The app stops at the availability check and never registers the Google account.
        assertFalse(Backend.requests().toString().contains("register_gmail"));

        // None of the three failures stores a token, closes the screen or starts another activity.
        assertNull(NetworkManager.getToken(app));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startScreenFollowsDevice() {
        // With the tutorial marked done, a phone login goes straight to the main screen.
        prefs.edit().putString("tutorial", "done").commit();
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        type(login, R.id.editText1, "ana.pop@example.com");
        type(login, R.id.editText2, "parola123");
        tap(login, R.id.login);
        assertEquals(MainActivity.class.getName(), next());

        // A TV box: a stored token passes the login screen straight to its start screen.
        prefs.edit().putString("device_group_name", "televizor").commit();
        open(new Intent(app, LoginActivity.class));
        assertEquals(MainLoadingActivity.class.getName(), next());

        // On a TV with device_chat_tv set to 1, finishing the commands tour leads to the loading
        // screen; with 0 on a phone it leads to the main screen.
        prefs.edit().putInt("device_chat_tv", 1).commit();
        tap(open(new Intent(app, ComandsActivity.class)), R.id.next);
        assertEquals(MainLoadingActivity.class.getName(), next());
    }

    @Test
    public void forgotPassword() {
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        tap(login, R.id.forgot);
        ForgotPasswordActivity forgot = open(started());

        type(forgot, R.id.editText2, "nimeni@example.com");
        tap(forgot, R.id.button3);
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast() != null));
        // The reply for an unknown address is compared as literal text rather than as a string
        // resource, and the screen stays open.
        assertEquals("Nu există niciun cont cu această adresă de e-mail.", ShadowToast.getTextOfLatestToast());
        assertFalse(forgot.isFinishing());

        // An address containing a plus sign is sent as a POST with the e-mail in its query string;
        // success closes the screen.
        type(forgot, R.id.editText2, "ioana+asistent@example.ro");
        tap(forgot, R.id.button3);
        assertTrue(until(() -> app.getString(R.string.link_de_resetare_trimis).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(forgot.isFinishing());
        assertTrue(Backend.requests().toString().contains("POST /api/password/email?email=ioana+asistent@example.ro"));
    }

    @Test
    public void tutorialAndCommandsTour() {
        Tutorial1Activity tutorial = open(new Intent(app, Tutorial1Activity.class));
        // Spoken prompts are checked through the voice requests sent to the backend, not through
        // audio output.
        assertTrue(until(() -> spoken().contains("Sunt asistentul tău")));
        tap(tutorial, R.id.next);
        ComandsActivity tour = open(started());
        assertTrue(until(() -> spoken().contains(app.getString(R.string.descopera))));

        TextView news = tour.findViewById(R.id.forthSubtext);
        tap(tour, R.id.box3);
        assertEquals(View.VISIBLE, news.getVisibility());
        // Opening a box voices its text. The second piece after splitting on punctuation must
        // appear among the voice requests; for a text "A. B." that piece is "B".
        assertTrue(until(() -> spoken().contains(news.getText().toString().split("[;.!?:]")[1].trim())));
        // A second tap on the same box hides the text again.
        tap(tour, R.id.box3);
        assertEquals(View.GONE, news.getVisibility());

        tap(tour, R.id.next);
        assertEquals(MainActivity.class.getName(), next());
    }

    @Test
    public void englishStartShowsEnglishTextAndTheSpokenTutorialLeadsToTheTour() {
        // In English the tutorial is spoken through TextToSpeech, and the test calls the engine's
        // init listener itself.
        prefs.edit().putString("locale", "en").commit();
        // The loader screen is the entry point, and its start leads to login.
        Robolectric.buildActivity(LoaderActivity.class).setup();
        LoginActivity login = open(started());
        assertEquals("Log in", ((TextView) login.findViewById(R.id.login)).getText().toString());
        type(login, R.id.editText1, "ana.pop@example.com");
        type(login, R.id.editText2, "parola123");
        tap(login, R.id.login);
        Tutorial1Activity tutorial = open(started());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Android's part: the speech engine is ready
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Speech is checked once the engine has been shut down, after the tutorial has spoken its
        // text.
        assertTrue(until(() -> shadowOf(tts).isShutdown()));
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("Hi! I am your assistant."));
        tap(tutorial, R.id.next);
        assertEquals(ComandsActivity.class.getName(), next());
    }

    @Test
    public void about() {
        AboutActivity about = open(new Intent(app, AboutActivity.class));
        assertEquals(app.getString(R.string.versiunea) + " 0.11.37", ((TextView) about.findViewById(R.id.textView1)).getText().toString());
        tap(about, R.id.textView2);
        Intent terms = started();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        TermsActivity shown = open(terms);
        // Opened from the about screen, the terms screen hides linearLayout1.
        assertEquals(View.GONE, shown.findViewById(R.id.linearLayout1).getVisibility());
    }

    @Test
    public void anUnreachableServerIsToldOnLoginRegistrationAndPasswordReset() {
        // Port 1 on localhost refuses connections, so each screen must show the connection-error
        // toast.
        NetworkManager.BASE_URL = "http://localhost:1/";
        String error = app.getString(R.string.connection_error);
        LoginActivity login = open(new Intent(app, LoginActivity.class));
        type(login, R.id.editText1, "ana.pop@example.com");
        type(login, R.id.editText2, "parola123");
        tap(login, R.id.login);
        assertTrue(until(() -> error.equals(ShadowToast.getTextOfLatestToast())));

        // Resetting the toast record keeps the previous screen's toast from satisfying the next
        // wait.
        ShadowToast.reset();
        RegisterActivity register = open(new Intent(app, RegisterActivity.class));
        fill(register, "Mihai", "Stan", "mihai.stan@example.com", "secret77", "secret77");
        tap(register, R.id.cont);
        assertTrue(until(() -> error.equals(ShadowToast.getTextOfLatestToast())));

        ShadowToast.reset();
        ForgotPasswordActivity forgot = open(new Intent(app, ForgotPasswordActivity.class));
        type(forgot, R.id.editText2, "ana.pop@example.com");
        tap(forgot, R.id.button3);
        assertTrue(until(() -> error.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void backOnAPhoneLeavesTheTutorialAndTheTour() {
        // On a phone, which is the group stored before each test, the back key must finish both
        // onboarding screens.
        for (Class<?> screen : new Class<?>[]{Tutorial1Activity.class, ComandsActivity.class}) {
            Activity shown = open(new Intent(app, screen));
            SettingsTest.key(shown, KeyEvent.KEYCODE_BACK);
            assertTrue(screen.getSimpleName(), shown.isFinishing());
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void tap(Activity a, int id) {
        // performClick returns false when the view has no click listener, so the assertion catches
        // an unwired button; idling then runs work the click posted.
        assertTrue(a.findViewById(id).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void fill(Activity a, String... values) {
        // Values are taken by position: first name, surname, e-mail, password, confirmation. Fewer
        // than five values throw ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.editText0, R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4};
        for (int i = 0; i < ids.length; i++) type(a, ids[i], values[i]);
    }

    /** The texts sent to the speech renderer so far. */
    private static String spoken() {
        // One query per line, so a search for text without a line break matches within a single
        // request.
        StringBuilder s = new StringBuilder();
        for (Backend.Request r : Backend.requests()) if (r.path.equals("/generate_voice")) s.append(r.query).append('\n');
        return s.toString();
    }

    /** Taps the Google button and answers as the sign-in service would: the chosen account, parcelled across processes. */
    private void signInWithGoogle(LoginActivity login, String email) throws Exception {
        // The Google button must start the sign-in hub activity of the Play services library.
        tap(login, R.id.sign_in_button);
        Intent signIn = started();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        // The account is built from a JSON string through zaa, with expirationTime set to the
        // current time in seconds plus 3600, one hour ahead.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1077\",\"email\":\"" + email + "\",\"givenName\":\"Maria\","
                + "\"familyName\":\"Ionescu\",\"displayName\":\"Maria Ionescu\",\"obfuscatedIdentifier\":\"x1077\",\"expirationTime\":\""
                + (System.currentTimeMillis() / 1000 + 3600) + "\",\"grantedScopes\":[\"email\",\"profile\"]}");
        // The result arrives as RESULT_OK with the account stored under the googleSignInAccount
        // extra.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, acrossProcesses(new Intent().putExtra("googleSignInAccount", account)));
    }

    private static Intent acrossProcesses(Intent intent) {
        // Writing the intent to a parcel and reading it back mimics a cross-process hand-off, so
        // the app gets an account rebuilt from the parcel.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // The extras class loader is set so the account class can be found when the app reads the
        // extras from the copy.
        copy.setExtrasClassLoader(GoogleSignInAccount.class.getClassLoader());
        return copy;
    }
}
