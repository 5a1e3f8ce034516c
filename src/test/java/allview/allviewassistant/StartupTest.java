/*
 * Checks how LoaderActivity chooses the first screen from the reported device model, stored
 * preferences and backend replies, and how the language picker and terms screens store a choice
 * and move on. Each test builds activities with Robolectric and then inspects what they left
 * behind: the next started screen via `next()` or `started()`, the shared preferences via
 * `prefs()`, the latest toast, and the requests recorded by the stub backend.
 * `ShadowBuild.setModel` changes the model the app sees. Tests that walk several scenarios in one
 * method depend on the preferences written by their earlier steps.
 */
package allview.allviewassistant;

import allview.allviewassistant.activities.InitialLanguageActivity;
import allview.allviewassistant.activities.LoginActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.MainLoadingActivity;
import allview.allviewassistant.activities.TermsActivity;
import allview.allviewassistant.util.NetworkManager;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J1 start-up chain, J2 first language picker, J3 terms. */
public class StartupTest extends AppTest {

    @Test
    public void freshInstallChecksTheDeviceAndOpensTheTerms() {
        // `setup()` drives the activity through create, start and resume, so the loader runs its
        // start-up checks here.
        Robolectric.buildActivity(LoaderActivity.class).setup();
        assertEquals(TermsActivity.class.getName(), next());
        assertEquals("ro", prefs().getString("locale", null));
        // The skill list is compared as the exact stored string, so a change in order or spacing
        // fails the test.
        assertEquals("[7,27,28,31,1,2,3,23,29]", prefs().getString("device_active_skills", null));
        String paths = Backend.requests().toString();
        // The recorded request list is passed as the failure message, so a failing run shows which
        // calls were made.
        assertTrue(paths, paths.contains("checkPhoneModel") && paths.contains("is_version_supported") && paths.contains("get_device_settings"));
    }

    @Test
    public void storedStateChoosesTheNextScreen() {
        // The steps below build on each other: each one adds stored state and expects the next
        // screen to change accordingly.
        ShadowBuild.setModel("multilang");
        Robolectric.buildActivity(LoaderActivity.class).setup();
        assertEquals(InitialLanguageActivity.class.getName(), next());

        ShadowBuild.setModel("robolectric");
        // With the terms already accepted ("da"), the loader is expected to skip the terms screen
        // and go to login.
        prefs().edit().putString("terms", "da").commit();
        Robolectric.buildActivity(LoaderActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), next());

        NetworkManager.setToken(RuntimeEnvironment.getApplication(), "token-ana");
        // 4L * 24 * 3600 * 1000 is 345,600,000 ms (four days) computed as a long. With a token
        // present, a login this old still leads to LoginActivity.
        prefs().edit().putLong("lastLoginTimestamp", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
        Robolectric.buildActivity(LoaderActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), next());

        // The same token with a fresh login timestamp is expected to lead straight to
        // MainActivity.
        prefs().edit().putLong("lastLoginTimestamp", System.currentTimeMillis()).commit();
        Robolectric.buildActivity(LoaderActivity.class).setup();
        assertEquals(MainActivity.class.getName(), next());

        // The token and fresh timestamp are still stored, so only the model decides that this case
        // goes to MainLoadingActivity.
        ShadowBuild.setModel("tv-box");
        Robolectric.buildActivity(LoaderActivity.class).setup();
        assertEquals(MainLoadingActivity.class.getName(), next());
    }

    @Test
    public void aModelWithSpacesGetsItsSettingsThroughThePickerToTheTerms() {
        ShadowBuild.setModel("Viva H1001 LTE");
        Robolectric.buildActivity(LoaderActivity.class).setup();
        // `startedScreen` hands back the picker's intent, so the picker runs as the loader
        // launched it rather than as a bare activity.
        InitialLanguageActivity picker = open(startedScreen(InitialLanguageActivity.class));
        picker.findViewById(R.id.en).performClick();
        open(started());
        assertEquals(TermsActivity.class.getName(), next());
        // The device id stored from the settings reply for this model is expected to be 4. The
        // check that follows matches the model followed by "&", so a model cut off at its first
        // space would not count.
        assertEquals(4, prefs().getInt("device_id", 0));
        // the loader twice and the picker once, each with the whole model
        assertTrue(until(() -> Backend.requests().stream().filter(r -> r.path.endsWith("get_device_settings")
                && r.query.contains("model=Viva H1001 LTE&")).count() == 3));
    }

    @Test
    public void refusesAnUnknownModelAnOldVersionAndAnUnreachableServer() {
        // The expected text is read from resources, and matched with `startsWith`, so the toast
        // may carry more after the message.
        String model = RuntimeEnvironment.getApplication().getString(R.string.model_not_suported);
        ShadowBuild.setModel("necunoscut");
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        assertTrue(until(loader::isFinishing));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(model));

        ShadowBuild.setModel("robolectric");
        ActivityController<LoaderActivity> old = Robolectric.buildActivity(LoaderActivity.class);
        // VERSION_NAME is changed after the controller is built but before `setup()`, so the
        // loader's start-up already sees the old version. Setting it after `setup()` would be too
        // late.
        old.get().VERSION_NAME = "0.9.0";
        old.setup();
        assertTrue(until(old.get()::isFinishing));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(model));

        // Nothing listens on port 1 of localhost, so the connection is refused and the loader is
        // expected to show the connection error toast.
        NetworkManager.BASE_URL = "http://localhost:1/";
        loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        assertTrue(until(loader::isFinishing));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languagePickerStoresTheLanguageAndRestartsTheChain() {
        InitialLanguageActivity picker = Robolectric.buildActivity(InitialLanguageActivity.class).setup().get();
        picker.findViewById(R.id.en).performClick();
        assertEquals("en", prefs().getString("locale", null));
        assertEquals(LoaderActivity.class.getName(), next());
        // The restarted loader's request must carry the chosen language, proving the stored locale
        // is read again.
        assertTrue(until(() -> Backend.requests().toString().contains("language=en")));
    }

    @Test
    public void termsAcceptDeclineAndReadOnly() {
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        ViewGroup buttons = terms.findViewById(R.id.linearLayout1);
        // The test depends on the child order inside linearLayout1: index 1 declines, which
        // finishes the screen without storing "terms".
        buttons.getChildAt(1).performClick();
        assertTrue(terms.isFinishing());
        assertEquals(null, prefs().getString("terms", null));

        terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        ((ViewGroup) terms.findViewById(R.id.linearLayout1)).getChildAt(0).performClick();
        // Index 0 accepts, storing "da" and opening the login screen.
        assertEquals("da", prefs().getString("terms", null));
        assertEquals(LoginActivity.class.getName(), next());

        // With scope "display" the terms are shown read-only, so the accept and decline buttons
        // are expected to be GONE.
        Intent display = new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class).putExtra("scope", "display");
        terms = Robolectric.buildActivity(TermsActivity.class, display).setup().get();
        assertEquals(View.GONE, terms.findViewById(R.id.linearLayout1).getVisibility());
    }

    @Test
    public void aSettingsReplyWithAnEmptyNumberEndsTheStartWithANotice() {
        // For this model the settings reply carries an empty number, and the chain must end with
        // the unsupported-model notice instead of storing a device id.
        ShadowBuild.setModel("beta");
        InitialLanguageActivity picker = Robolectric.buildActivity(InitialLanguageActivity.class).setup().get();
        picker.findViewById(R.id.en).performClick();
        LoaderActivity loader = open(started());
        assertTrue(until(loader::isFinishing));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(RuntimeEnvironment.getApplication().getString(R.string.model_not_suported)));
        assertFalse(prefs().contains("device_id"));
    }

    @Test
    public void backOnAPhoneLeavesTheLanguagePicker() {
        InitialLanguageActivity picker = Robolectric.buildActivity(InitialLanguageActivity.class).setup().get();
        // Sends a BACK key through SettingsTest's helper and expects the picker to finish instead
        // of staying open.
        SettingsTest.key(picker, KeyEvent.KEYCODE_BACK);
        assertTrue(picker.isFinishing());
    }
}
