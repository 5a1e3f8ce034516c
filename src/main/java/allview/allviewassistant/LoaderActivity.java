/*
 * Runs the startup checks before any other screen: it asks the server whether this device model is
 * supported, then whether VERSION_NAME is supported, then fetches the device's settings into the
 * "avi" preferences, and finally picks the next activity. Each step is a Volley GET whose success
 * callback starts the next one, so the calls run strictly in that order, and every failure shows a
 * toast and finishes the activity. The progress dialog is shown in checkPhoneModel and hidden once
 * the version check passes. callLogic reads preferences that checkDeviceType has just written.
 */
package allview.allviewassistant;

import allview.allviewassistant.activities.ContactChooserActivity;
import allview.allviewassistant.activities.InitialLanguageActivity;
import allview.allviewassistant.activities.LoginActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.MainLoadingActivity;
import allview.allviewassistant.activities.TermsActivity;
import allview.allviewassistant.util.NetworkManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.splunk.mint.Mint;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoaderActivity extends AppCompatActivity {
    /**
     * Application context, set in onCreate and used by the callbacks to read the stored locale for
     * the error toasts.
     */
    Context context;
    /**
     * Shown by checkPhoneModel and hidden only once the version check answers "ok".
     */
    ProgressDialog dialog;
    /**
     * Sent to the server's version check; AboutActivity displays the same string as a literal, so
     * both must change together.
     */
    String VERSION_NAME = "0.11.37";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_loader);
        System.gc();
        Mint.setApplicationEnvironment("Staging");
        // The crash-reporting session is started before checkPhoneModel begins the startup chain.
        Mint.initAndStartSession(this.getApplication(), "YOUR_MINT_API_KEY");
        context = this.getApplicationContext();
        // Starts the chain; everything after this runs in Volley callbacks.
        checkPhoneModel();
    }

    /**
     * Step one: a reply of exactly "0" (case ignored) means the model is unsupported and the
     * activity finishes; any other body, even an empty one, moves on to checkVersionSupported, and
     * a network or HTTP error also finishes.
     */
    public void checkPhoneModel() {
        final String manufacturer = android.os.Build.MANUFACTURER;
        final String model = android.os.Build.MODEL;

        // Indeterminate dialog with a custom spinner drawable; it stays up through the next
        // request too.
        dialog = ProgressDialog.show(LoaderActivity.this, "", getResources().getString(R.string.se_incarca), true);
        Drawable drawable = this.getResources().getDrawable(R.drawable.cerc_mov);
        dialog.setIndeterminateDrawable(drawable);
        dialog.show();

        String uri = NetworkManager.BASE_URL+"/api/checkPhoneModel?manufacturer=" + manufacturer + "&model=" + model;
        // The whole URL, base included, is encoded, with NetworkManager.ALLOWED_URI_CHARS naming
        // the characters left as they are, so spaces or other characters in the manufacturer or
        // model are escaped.
        uri = Uri.encode(uri, NetworkManager.ALLOWED_URI_CHARS);

        // Each check builds its own new request queue.
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equalsIgnoreCase("0")) {
                    // The toast shows manufacturer, model and the stored locale, falling back to
                    // the system language when none is stored.
                    Toast.makeText(LoaderActivity.this, getResources().getString(R.string.model_not_suported) + " ( " + manufacturer + ", " + model + ", " + context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()) + " )", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    checkVersionSupported();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoaderActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                finish();
            }
        });

        queue.add(stringRequest);
    }

    /**
     * Step two: only a body equal to "ok", ignoring case, continues; anything else, including an
     * empty body, shows the unsupported-model toast and finishes.
     */
    public void checkVersionSupported() {
        final String manufacturer = android.os.Build.MANUFACTURER;
        final String model = android.os.Build.MODEL;
        String uri = NetworkManager.BASE_URL + "/api/is_version_supported?version_name=" + VERSION_NAME;
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equalsIgnoreCase("ok")) {
                    // The dialog is hidden before the settings request, so no spinner shows while
                    // device settings load.
                    dialog.hide();
                    checkDeviceType();
                } else {
                    Toast.makeText(LoaderActivity.this, getResources().getString(R.string.model_not_suported) + " ( " + manufacturer + ", " + model + ", " + context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()) + " )", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoaderActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                finish();
            }
        });

        queue.add(stringRequest);
    }


    /**
     * Chooses the next screen from stored preferences, checked in this order: language picker,
     * terms, contact chooser, login, then the main screen. Each target starts with NEW_TASK and
     * CLEAR_TASK, which clear the existing task, this activity included, so back cannot return
     * here.
     */
    void callLogic() {
        SharedPreferences preferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
        String lang = preferences.getString("locale", null);
        // device_language_selection_enabled is written by checkDeviceType just before this runs;
        // with no stored locale and the flag at 1 the user picks a language first.
        if (lang == null && getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_language_selection_enabled", 0) == 1) {
            Intent intent = new Intent(LoaderActivity.this, InitialLanguageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // A stored locale that differs from the current default is applied to the default
            // Locale and to the resources, so the next screens load strings in that language.
            if (lang != null && !lang.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                Configuration config = getBaseContext().getResources().getConfiguration();
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
            preferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
            String terms = preferences.getString("terms", null);

            long current = System.currentTimeMillis();
            // A missing timestamp reads as 0, which is always more than three days ago and so
            // forces login.
            long lastLoginTimestamp = preferences.getLong("lastLoginTimestamp", 0);
            // No stored terms value means terms have not been accepted; the locale defaults to
            // "ro" if none is set yet, before TermsActivity opens.
            if (terms == null) {
                String storedLocale = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", null);
                if (storedLocale == null) {
                    SharedPreferences sharedPreferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("locale", "ro");
                    // commit writes synchronously, so the locale is stored before TermsActivity
                    // starts.
                    editor.commit();
                }
                Intent intent = new Intent(LoaderActivity.this, TermsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                // An "activity" extra of "contactchooser" forwards the name and action extras to
                // ContactChooserActivity and skips the login check.
                String activityExtra = getIntent().getStringExtra("activity");
                if (activityExtra != null && activityExtra.equalsIgnoreCase("contactchooser")) {
                    Intent intent = new Intent(LoaderActivity.this, ContactChooserActivity.class);
                    intent.putExtra("name", getIntent().getStringExtra("name"));
                    intent.putExtra("action", getIntent().getStringExtra("action"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    String auth = NetworkManager.getToken(this);
                    // the login is only valid for three days
                    if (auth == null || current > lastLoginTimestamp + 3 * 24 * 3600 * 1000) {
                        // Example: a login at 1,000,000 ms stays valid while current is at most
                        // 1,000,000 + 259,200,000 ms; the product 3*24*3600*1000 = 259,200,000
                        // fits in an int.
                        Intent intent = new Intent(LoaderActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // device_chat_tv of 0, also the default when unset, opens MainActivity;
                        // any other value goes through MainLoadingActivity.
                        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_chat_tv", 0) == 0) {
                            Intent intent = new Intent(LoaderActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(LoaderActivity.this, MainLoadingActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                }
                // Suppresses the transition animation; only the branch with accepted terms does
                // this.
                overridePendingTransition(0, 0);
            }
        }
    }


    /**
     * Step three: fetches the device's feature flags for this manufacturer, model and language,
     * stores them in "avi", then calls callLogic. The fallback "ro" is used only when context is
     * null; otherwise the stored locale or the system language is sent.
     */
    private void checkDeviceType() {
        String lang = "ro";
        if (context != null) {
            lang = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());
        }
        RequestQueue queue = Volley.newRequestQueue(LoaderActivity.this);
        // A stored value of "romana", in any letter case, is sent as "ro".
        if(lang.toLowerCase().equalsIgnoreCase("romana")){
            lang="ro";
        }
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Uri.encode(NetworkManager.BASE_URL + "api/get_device_settings?manufacturer=" + android.os.Build.MANUFACTURER + "&model=" + android.os.Build.MODEL + "&language="+lang, NetworkManager.ALLOWED_URI_CHARS), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    SharedPreferences preferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // Values arrive as JSON strings and are parsed to ints; a missing key or a
                    // non-numeric value throws and ends in the catch below.
                    editor.putInt("device_id", Integer.parseInt(jsonObject.getString("id")));
                    editor.putString("device_group_name", jsonObject.getString("group_name"));
                    editor.putInt("device_chat_tv", Integer.parseInt(jsonObject.getString("chat_tv")));
                    editor.putInt("device_market", Integer.parseInt(jsonObject.getString("market")));
                    // Only portrait_landscape and program_tv_v1_v2 are optional; when absent, any
                    // earlier stored values stay.
                    if(jsonObject.has("portrait_landscape"))
                        editor.putInt("device_portrait_landscape", Integer.parseInt(jsonObject.getString("portrait_landscape")));
                    if(jsonObject.has("program_tv_v1_v2"))
                        editor.putInt("device_program_tv_v1_v2", Integer.parseInt(jsonObject.getString("program_tv_v1_v2")));
                    editor.putInt("device_floating_button", Integer.parseInt(jsonObject.getString("floating_button")));
                    editor.putInt("device_interactive_lockscreen", Integer.parseInt(jsonObject.getString("interactive_lockscreen")));
                    editor.putInt("device_whatsup_avi", Integer.parseInt(jsonObject.getString("whatsup_avi")));
                    editor.putString("device_active_skills",jsonObject.getString("active_skills"));
                    editor.putInt("device_language_selection_enabled",Integer.parseInt(jsonObject.getString("language_selection_enabled")));
                    editor.putInt("device_joystick_enabled",Integer.parseInt(jsonObject.getString("joystick_enabled")));
                    editor.putInt("device_browser_enabled",Integer.parseInt(jsonObject.getString("browser_enabled")));
                    editor.putInt("device_dual_sim", Integer.parseInt(jsonObject.getString("dual_sim")));
                    editor.putInt("is_phonecall_enabled", Integer.parseInt(jsonObject.getString("is_phonecall_enabled")));
                    editor.putInt("is_notifications_enabled", Integer.parseInt(jsonObject.getString("is_notifications_enabled")));
                    // Committed synchronously before callLogic, which reads device_chat_tv and
                    // device_language_selection_enabled from these preferences.
                    editor.commit();
                    callLogic();


                } catch (JSONException | NumberFormatException e) {
                    // A reply that is not the settings object is reported as the error below is.
                    e.printStackTrace();
                    Toast.makeText(LoaderActivity.this, getResources().getString(R.string.model_not_suported) + " ( " + Build.MANUFACTURER + ", " + Build.MODEL + ", " + context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()) + " )", Toast.LENGTH_LONG).show();
                    finish();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network error here is reported as an unsupported model rather than as a
                // connection error.
                Toast.makeText(LoaderActivity.this, getResources().getString(R.string.model_not_suported) + " ( " + Build.MANUFACTURER + ", " + Build.MODEL + ", " + context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()) + " )", Toast.LENGTH_LONG).show();
                finish();
            }
        });

        queue.add(stringRequest);
    }
}
