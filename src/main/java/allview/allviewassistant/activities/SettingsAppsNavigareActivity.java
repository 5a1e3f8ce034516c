/*
 * Lets the user choose between two navigation apps, Google Maps and Waze, and saves the choice as
 * "navigation_app" in the "avi" preferences. The saved value bolds the matching row when the
 * screen opens. A choice is written with commit() and then MainActivity is restarted in a cleared
 * task. When joystick mode is on, dispatchKeyEvent takes every key. It moves a highlight through
 * changeFocus and acts on the highlighted row. Both methods share previousSelection, and ll0 and
 * ll1 must be looked up before the first changeFocus call.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ComandManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsAppsNavigareActivity extends AppCompatActivity {

    /**
     * The two selectable rows. Index 0 of previousSelection is the Maps row and index 1 is the
     * Waze row.
     */
    LinearLayout ll0, ll1;
    /**
     * Index of the highlighted row. changeFocus keeps it in 0..1, and dispatchKeyEvent reads it to
     * choose between maps() and waze().
     */
    int previousSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);

        this.setContentView(R.layout.activity_settings_apps_navigare);
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

        // A stored 0, or no value at all, gives portrait. Any other number gives landscape.
        int device_portrait_landscape = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0);
        if(device_portrait_landscape == 0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The empty default means equalsIgnoreCase never gets null. When the value is unset or
        // unknown, neither row is bolded.
        String navigationApp = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("navigation_app", "");
        TextView textView1 = this.findViewById(R.id.textView1);
        TextView textView2 = this.findViewById(R.id.textView2);
        if (navigationApp.equalsIgnoreCase("maps")) textView1.setTypeface(null, Typeface.BOLD);
        else if (navigationApp.equalsIgnoreCase("waze")) textView2.setTypeface(null, Typeface.BOLD);

        updateUiForSelectedTheme();

        // These lookups must stay before changeFocus(0) below, because changeFocus paints the rows
        // directly.
        ll0 = findViewById(R.id.ll0);
        ll1 = findViewById(R.id.ll1);

        previousSelection = 0;
        int device_joystick_enabled = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0);
        if (device_joystick_enabled == 1) {
            // A direction of 0 does not move the selection. It only paints row 0 as highlighted,
            // so focus shows before the first key press.
            changeFocus(0);
        }
    }

    void updateUiForSelectedTheme() {
        String theme_name = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
        if (theme_name.equalsIgnoreCase("white")) {
            ((ImageView)this.findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
        }
    }

    public void back(View view) {
        // Only this explicit back clears MainActivity.recordOnResume. The system back in
        // onBackPressed leaves it unchanged.
        MainActivity.recordOnResume = false;
        this.finish();
        // Called after finish(), so the closing transition uses the same animations as the opening
        // one.
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    public void maps(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        editor.putString("navigation_app", "maps");
        // commit() writes synchronously, so the new value is stored before MainActivity starts and
        // reads preferences.
        editor.commit();

        Intent newIntent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing task, so MainActivity starts as its only
        // activity.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The SMS settings screen sends no such extra, so MainActivity can tell which screen
        // restarted it.
        newIntent.putExtra("source", "SettingsAppsNavigareActivity");
        this.startActivity(newIntent);
        finish();
    }

    public void waze(View view) {
        // The preference is saved only when Waze is installed. Otherwise the store opens, the
        // setting stays unchanged and this screen stays open.
        if(ComandManager.appInstalledOrNot("com.waze", this)) {
            SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            editor.putString("navigation_app", "waze");
            editor.commit();

            Intent newIntent = new Intent(this, MainActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            newIntent.putExtra("source", "SettingsAppsNavigareActivity");
            this.startActivity(newIntent);
            finish();
        }
        else {
            try {
                // The market: URI needs a store app to handle it. If none is present, the catch
                // falls back to the web page for the same package.
                Intent intent_waze = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                startActivity(intent_waze);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.waze")));
            }
        }
    }

    /**
     * Clears the old row, moves by direction, clamps to 0..1, then paints the new row. Example: at
     * 1 with direction +1 the index becomes 2, is clamped back to 1, and row 1 is repainted.
     */
    void changeFocus(int direction) {
        if (previousSelection == 0) ll0.setBackgroundColor(Color.parseColor("#0012489e"));
        else if (previousSelection == 1) ll1.setBackgroundColor(Color.parseColor("#0012489e"));
        previousSelection += direction;
        if (previousSelection < 0) previousSelection = 0;
        if (previousSelection > 1) previousSelection = 1;

        if (previousSelection == 0) ll0.setBackgroundColor(Color.parseColor("#6612489e"));
        else if (previousSelection == 1) ll1.setBackgroundColor(Color.parseColor("#6612489e"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The flag is read on every event, so turning joystick mode on or off takes effect without
        // recreating the screen.
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
            // Key codes are read from string resources and parsed on every event, so a non-numeric
            // value throws NumberFormatException. Up and down move the highlight; right and OK both
            // activate the highlighted row.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_up))) {
                changeFocus(-1);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_down))) {
                changeFocus(1);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_right))) {
                // The right key acts exactly like OK.
                if (previousSelection == 0) maps(null);
                else if (previousSelection == 1) waze(null);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_ok))) {
                if (previousSelection == 0) maps(null);
                else if (previousSelection == 1) waze(null);
            }
            // Both the back key code and the left key code close the screen.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_back))) {
                back(null);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_left))) {
                back(null);
            }
        } else {
            // With the remote off, keys go on to Android (Back closes the screen).
            return super.dispatchKeyEvent(event);
        }
        // In joystick mode every event is consumed, including ACTION_DOWN and unmatched keys, so
        // the system never handles them itself.
        return true;
    }
}
