/*
 * First-run language picker offering ro, pl and en. Picking one commits "locale" to the "avi"
 * preferences, queues a request for this device's settings, and restarts the app into
 * LoaderActivity as a new task. The response fills many "device_" keys, including the orientation
 * and joystick flags that other screens read. LoaderActivity is launched right after the request
 * is queued, so those values may not be stored yet when it starts. In joystick mode,
 * dispatchKeyEvent moves a highlight over the three options in the order ro, pl, en.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.LoaderActivity;
import allview.allviewassistant.R;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.NetworkManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialLanguageActivity extends AppCompatActivity {

    /**
     * The three option views. dispatchKeyEvent compares them by identity against
     * getCurrentFocus().
     */
    View ro, pl, en;
    /**
     * The view highlighted last in joystick mode, whose background changeFocus resets.
     */
    View previousView;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_initial_language);
        context = getApplicationContext();

        SharedPreferences sharedPref = getSharedPreferences("avi", Context.MODE_PRIVATE);
        if (sharedPref.getInt("device_portrait_landscape", 0) == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        ro = findViewById(R.id.ro);
        pl = findViewById(R.id.pl);
        en = findViewById(R.id.en);
        // Focusable in touch mode as well, so requestFocus in changeFocus can take effect.
        ro.setFocusable(true);
        ro.setFocusableInTouchMode(true);
        pl.setFocusable(true);
        pl.setFocusableInTouchMode(true);
        en.setFocusable(true);
        en.setFocusableInTouchMode(true);

        // ro is selected first. previousView is assigned after the call, because changeFocus only
        // updates the tracked view when one is already set.
        if (sharedPref.getInt("device_joystick_enabled", 0) == 1) {
            changeFocus(ro);
            previousView = ro;
        }
    }


    /**
     * ro, pl and en differ only in the code they store. commit() writes synchronously, so
     * checkDeviceType reads the new locale.
     */
    public void ro(View v) {
        SharedPreferences sharedPref = getSharedPreferences("avi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("locale", "ro");
        editor.commit();

        checkDeviceType();

        Intent intent = new Intent(this, LoaderActivity.class);
        // NEW_TASK together with CLEAR_TASK removes this activity and the rest of the task, so
        // Back does not return to the picker.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    public void pl(View v) {
        SharedPreferences sharedPref = getSharedPreferences("avi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("locale", "pl");
        editor.commit();

        checkDeviceType();

        Intent intent = new Intent(this, LoaderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    public void en(View v) {
        SharedPreferences sharedPref = getSharedPreferences("avi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("locale", "en");
        editor.commit();

        checkDeviceType();

        Intent intent = new Intent(this, LoaderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }



    private void checkDeviceType() {
        final String locale;
        SharedPreferences sharedPref = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
        // The system language is only a fallback; each picker commits "locale" before calling this
        // method.
        locale = sharedPref.getString("locale", Locale.getDefault().getLanguage());
        RequestQueue queue = Volley.newRequestQueue(this);
        String language;
        // A stored value of "romana" is mapped to "ro"; every other value is sent as it is.
        if (locale.toLowerCase().equalsIgnoreCase("romana")) {
            language = "ro";
        } else {
            language = locale;
        }
        // Build.MANUFACTURER and Build.MODEL are inserted unescaped, and the whole link is encoded
        // on the next line.
        String link = NetworkManager.BASE_URL + "api/get_device_settings?" + "manufacturer=" + Build.MANUFACTURER
                + "&model=" + Build.MODEL
                + "&language=" + language;
        link = Uri.encode(link, NetworkManager.ALLOWED_URI_CHARS);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject jObjDevice = null;
                        try {
                            // Expects a JSON object whose numeric fields are strings parsed with
                            // parseInt. A missing required key or a non-numeric value throws
                            // before commit, so nothing from that response is stored.
                            // portrait_landscape and program_tv_v1_v2 are optional; when absent,
                            // earlier stored values stay.
                            jObjDevice = new JSONObject(response);
                            SharedPreferences sharedPref = getSharedPreferences("avi", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("device_id", Integer.parseInt(jObjDevice.getString("id")));
                            editor.putString("device_group_name", jObjDevice.getString("group_name"));
                            editor.putInt("device_chat_tv", Integer.parseInt(jObjDevice.getString("chat_tv")));
                            editor.putInt("device_market", Integer.parseInt(jObjDevice.getString("market")));
                            if(jObjDevice.has("portrait_landscape"))
                                editor.putInt("device_portrait_landscape", Integer.parseInt(jObjDevice.getString("portrait_landscape")));
                            if (jObjDevice.has("program_tv_v1_v2"))
                                editor.putInt("device_program_tv_v1_v2", Integer.parseInt(jObjDevice.getString("program_tv_v1_v2")));
                            editor.putInt("device_floating_button", Integer.parseInt(jObjDevice.getString("floating_button")));
                            editor.putInt("device_interactive_lockscreen",Integer.parseInt(jObjDevice.getString("interactive_lockscreen")));
                            editor.putInt("device_whatsup_avi", Integer.parseInt(jObjDevice.getString("whatsup_avi")));
                            editor.putString("device_active_skills", jObjDevice.getString("active_skills"));
                            editor.putInt("device_language_selection_enabled", Integer.parseInt(jObjDevice.getString("language_selection_enabled")));
                            editor.putInt("device_joystick_enabled", Integer.parseInt(jObjDevice.getString("joystick_enabled")));
                            editor.putInt("device_browser_enabled", Integer.parseInt(jObjDevice.getString("browser_enabled")));
                            editor.putInt("device_dual_sim", Integer.parseInt(jObjDevice.getString("dual_sim")));
                            editor.commit();
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Failures are ignored, and previously stored device settings stay unchanged.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }
        );
        queue.add(stringRequest);
    }

    /**
     * In joystick mode every key event here is consumed, including Back. With it off, keys go on
     * to Android.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SharedPreferences sharedPref = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        if (sharedPref.getInt("device_joystick_enabled", 0) == 1) {
            // Up moves en to pl and pl to ro; on ro it does nothing. Down mirrors this from ro to
            // pl to en.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_up)))) {
                if (getCurrentFocus() == pl) changeFocus(ro);
                else if (getCurrentFocus() == en) changeFocus(pl);
            }
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_down)))) {
                if (getCurrentFocus() == ro) changeFocus(pl);
                else if (getCurrentFocus() == pl) changeFocus(en);
            }
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_ok)))) {
                // The three checks run one after another against the current focus, and the
                // handler for the focused option starts LoaderActivity.
                if (getCurrentFocus() == ro)
                    ro(null);
                if (getCurrentFocus() == pl)
                    pl(null);
                if (getCurrentFocus() == en)
                    en(null);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    void changeFocus(View view) {
        if (previousView != null) {
            // When previousView is set, its background is reset to "#00000000" and it then points
            // to the new view. When it is null, nothing is tracked.
            previousView.setBackgroundColor(Color.parseColor("#00000000"));
            previousView = view;
        }
        view.requestFocus();
        // The focused option gets the "#6612489e" highlight background.
        view.setBackgroundColor(Color.parseColor("#6612489e"));

    }
}
