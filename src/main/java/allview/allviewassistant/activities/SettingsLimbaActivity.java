/*
 * Lets the user pick Romanian, Polish or English for the app, by tapping a row or with
 * remote-control keys, and applies the choice. Picking a language stores it under "locale" in the
 * "avi" preferences and updates the resource configuration. It then starts a background request
 * for device settings in that language, restarts MainActivity in a fresh task, finishes this
 * screen and finally sends a weather notification. When "device_joystick_enabled" is 1,
 * dispatchKeyEvent takes every key: up and down go to changeFocus, which moves a highlighted row
 * index kept in previousSelection, and OK runs the same handlers as a tap.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.services.AviService;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.NetworkManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLimbaActivity extends AppCompatActivity
{
    /**
     * Row containers for the three languages; changeFocus paints their backgrounds to show the
     * remote-control highlight.
     */
    LinearLayout romanaLayout;
    LinearLayout polonezaLayout;
    LinearLayout englezaLayout;
    /**
     * Highlighted row in joystick mode: 0 Romanian, 1 Polish, 2 English; changeFocus keeps it
     * within 0..2.
     */
    int previousSelection;
    TextView textView1;
    TextView textView2;
    TextView textView3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setTheme(this);
        setContentView(R.layout.activity_settings_limba);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
        // Orientation follows the server-provided preference: 0 or missing means portrait, any
        // other value landscape.
        if(getSharedPreferences("avi",Context.MODE_PRIVATE).getInt("device_portrait_landscape",0)==0)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // With nothing saved this falls back to the system language, so on a German device "de"
        // matches none of the branches below and no row is bold.
        String langChoosen = getSharedPreferences("avi",Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());

        TextView romanaText = findViewById(R.id.textView1);
        TextView polonezaText = findViewById(R.id.textView2);
        TextView englezaText = findViewById(R.id.textView3);
        romanaLayout = findViewById(R.id.ll0);
        polonezaLayout = findViewById(R.id.ll1);
        englezaLayout = findViewById(R.id.ll2);

        // The current language is shown in bold; the match ignores case.
        if(langChoosen.equalsIgnoreCase("ro"))
        {
            romanaText.setTypeface(null,Typeface.BOLD);
        }
        else if(langChoosen.equalsIgnoreCase("pl"))
        {
            polonezaText.setTypeface(null,Typeface.BOLD);
        }
        else if(langChoosen.equalsIgnoreCase("en"))
        {
            englezaText.setTypeface(null,Typeface.BOLD);
        }

        updateUiForSelectedTheme();
        // In joystick mode the first row starts highlighted: with previousSelection at 0,
        // changeFocus(0) clears row 0 and paints it again.
        if(getSharedPreferences("avi",Context.MODE_PRIVATE).getInt("device_joystick_enabled",0)==1)
        {
            previousSelection = 0;
            changeFocus(0);
        }
    }

    /**
     * Only the "white" theme changes anything, swapping the arrows and back icon to their
     * white-theme drawables; any other name, including the empty default, keeps the layout's
     * images.
     */
    void updateUiForSelectedTheme()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("avi",Context.MODE_PRIVATE);
        String theme_name = sharedPreferences.getString("theme_name","");

        if(theme_name.equalsIgnoreCase("white"))
        {
            ((ImageView)findViewById(R.id.forwardArrow1)).setImageResource(R.drawable.forward_arrow_white);
            ((ImageView)findViewById(R.id.forwardArrow2)).setImageResource(R.drawable.forward_arrow_white);
            ((ImageView)findViewById(R.id.forwardArrow3)).setImageResource(R.drawable.forward_arrow_white);
            ((ImageView)findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
        }
    }

    public void back(View v)
    {
        // Clears the static MainActivity flag before closing, and plays the same transition used
        // on entry.
        MainActivity.recordOnResume = false;
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    /**
     * The View argument is never read, which is why dispatchKeyEvent can call these handlers with
     * null.
     */
    public void romana(View v)
    {
        setLocale("ro");
        // Runs after setLocale has already started MainActivity and finished this screen.
        AviService.sendWeatherNotification();
    }

    public void engleza(View v)
    {
        setLocale("en");
        AviService.sendWeatherNotification();
    }

    public void poloneza(View v)
    {
        setLocale("pl");
        AviService.sendWeatherNotification();
    }

    public void setLocale(String lang) {
        SharedPreferences preferences = getSharedPreferences("avi",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String languageCode;

        // "romana" in any case becomes "ro"; any other value is stored as given, e.g. "Romana"
        // gives "ro" and "pl" stays "pl".
        if(lang.toLowerCase().equalsIgnoreCase("romana"))
            languageCode = "ro";
        else
            languageCode = lang;

        editor.putString("locale", languageCode);
        // commit writes synchronously, so checkDeviceType, which reads "locale" back from the same
        // preferences file, sees the new value.
        editor.commit();
        Locale locale = new Locale(languageCode);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // Changing the configuration's locale and pushing it into the resources makes string
        // lookups use the chosen language.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);

        // The request is asynchronous; its response can arrive after this activity has finished,
        // and its callback still writes the preferences.
        checkDeviceType();

        Intent refresh = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK drops the existing back stack, so every screen is
        // rebuilt under the new language.
        refresh.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(refresh);
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
    /**
     * Asks the server for this device's settings by manufacturer, model and language and stores
     * the reply in the "avi" preferences; any failure leaves the stored values as they were.
     */
    private void checkDeviceType()
    {
        String language = MyApplication.getAppContext().getSharedPreferences("avi",Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());
        RequestQueue queue = Volley.newRequestQueue(this);
        String url;

        // Same normalisation as setLocale, in case an older "romana" value is stored.
        if(language.toLowerCase().equalsIgnoreCase("romana"))
            language = "ro";

        url = NetworkManager.BASE_URL + "api/get_device_settings?manufacturer=" + Build.MANUFACTURER + "&model=" + Build.MODEL +"&language=" + language;
        // Percent-encodes every character outside NetworkManager.ALLOWED_URI_CHARS, such as a
        // space in the model name, while keeping the characters listed there.
        url = Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);

        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);
                            SharedPreferences preferences = getSharedPreferences("avi",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();

                            // Values arrive as strings and are parsed to int; a missing key or a
                            // non-numeric value throws before commit, so nothing from that
                            // response is saved.
                            editor.putInt("device_id",Integer.parseInt(jsonObject.getString("id")));
                            editor.putString("device_group_name",jsonObject.getString("group_name"));
                            editor.putInt("device_chat_tv",Integer.parseInt(jsonObject.getString("chat_tv")));
                            editor.putInt("device_market",Integer.parseInt(jsonObject.getString("market")));

                            // Only these two keys are optional; when one is absent, the previously
                            // stored value is kept.
                            if(jsonObject.has("portrait_landscape"))
                                editor.putInt("device_portrait_landscape",Integer.parseInt(jsonObject.getString("portrait_landscape")));
                            if(jsonObject.has("program_tv_v1_v2"))
                                editor.putInt("device_program_tv_v1_v2",Integer.parseInt(jsonObject.getString("program_tv_v1_v2")));
                            editor.putInt("device_floating_button",Integer.parseInt(jsonObject.getString("floating_button")));
                            editor.putInt("device_interactive_lockscreen",Integer.parseInt(jsonObject.getString("interactive_lockscreen")));
                            editor.putInt("device_whatsup_avi",Integer.parseInt(jsonObject.getString("whatsup_avi")));
                            editor.putString("device_active_skills",jsonObject.getString("active_skills"));
                            editor.putInt("device_language_selection_enabled",Integer.parseInt(jsonObject.getString("language_selection_enabled")));
                            editor.putInt("device_joystick_enabled",Integer.parseInt(jsonObject.getString("joystick_enabled")));
                            editor.putInt("device_browser_enabled",Integer.parseInt(jsonObject.getString("browser_enabled")));
                            editor.putInt("device_dual_sim",Integer.parseInt(jsonObject.getString("dual_sim")));

                            editor.commit();

                        } catch (JSONException | NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    // Network and server errors are dropped without a message, leaving the earlier
                    // settings in place.
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {

                    }
                }
        );
        queue.add(request);
    }

    /**
     * In joystick mode every key event is consumed; with it off, keys go on to Android. Key
     * codes come from string resources and must parse as integers.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(getSharedPreferences("avi",Context.MODE_PRIVATE).getInt("device_joystick_enabled",0)==1) {
            // Only key-up acts, so one press moves one step; the key-down is still consumed by the
            // final return true.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_down))) {
                changeFocus(1);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_up))) {
                changeFocus(-1);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_ok))) {
                // OK picks the highlighted row by index, and the index order is Romanian, Polish,
                // English.
                if (previousSelection == 0)
                    romana(null);
                else if (previousSelection == 1)
                    poloneza(null);
                else if (previousSelection == 2)
                    engleza(null);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_back))) {
                back(null);
            }
        } else {
            // With the remote off, keys go on to Android (Back closes the screen).
            return super.dispatchKeyEvent(event);
        }
        // Reached for every key in joystick mode, so none of them reach the default handling.
        return true;
    }

    /**
     * Clears the current row, adds value, clamps to 0..2 and paints the new row; e.g. at 2 with
     * value 1 the index becomes 3, is clamped back to 2, and row 2 is repainted; value 0 always
     * paints row 0.
     */
    void changeFocus(int value)
    {
        if(previousSelection==0)
            romanaLayout.setBackgroundColor(Color.parseColor("#00000000"));
        else if(previousSelection==1)
            polonezaLayout.setBackgroundColor(Color.parseColor("#00000000"));
        else if(previousSelection==2)
            englezaLayout.setBackgroundColor(Color.parseColor("#00000000"));

        previousSelection+=value;

        if(previousSelection<0) previousSelection=0;
        if(previousSelection>2) previousSelection=2;

        if(value==0)
            romanaLayout.setBackgroundColor(Color.parseColor("#6612489e"));
        else if(previousSelection==0)
            romanaLayout.setBackgroundColor(Color.parseColor("#6612489e"));
        else if(previousSelection==1)
            polonezaLayout.setBackgroundColor(Color.parseColor("#6612489e"));
        else if(previousSelection==2)
            englezaLayout.setBackgroundColor(Color.parseColor("#6612489e"));
    }
}
