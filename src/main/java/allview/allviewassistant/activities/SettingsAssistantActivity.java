/*
 * Main assistant settings menu with five rows, each of which opens a sub-settings screen without
 * closing this one. Preference flags decide the layout on open: ll2 and tv2 are hidden unless dual
 * SIM is on, ll3 and tv3 unless phone calls are enabled, and ll4 and tv4 unless notifications are
 * enabled. When joystick mode is on, up and down move a highlight over the first three rows
 * through changeFocus and the shared previousSelection. OK opens the highlighted row's screen.
 * Keys it does not recognise pass on to the system.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsAssistantActivity extends AppCompatActivity {

    /**
     * Rows of the menu. ll0..ll2 can take the joystick highlight; ll3 and ll4 can only be reached
     * by touch.
     */
    LinearLayout ll0, ll1, ll2, ll3, ll4;
    /**
     * Labels that are hidden together with rows ll2, ll3 and ll4.
     */
    TextView tv2, tv3, tv4;
    /**
     * Index of the highlighted row among ll0..ll2. dispatchKeyEvent maps 0 to interactiuni, 1 to
     * aplicatii and 2 to dual_sim.
     */
    int previousSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);

        this.setContentView(R.layout.activity_settings_assistant);
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

        int device_portrait_landscape = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0);
        if(device_portrait_landscape == 0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        ll0 = findViewById(R.id.ll0);
        ll1 = findViewById(R.id.ll1);
        ll2 = findViewById(R.id.ll2);
        ll3 = findViewById(R.id.ll3);
        ll4 = findViewById(R.id.ll4);

        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tv4 = findViewById(R.id.tv4);


        // GONE removes the row from the layout, so the rows below move up. Every flag defaults to
        // 0, so rows stay hidden until their flag is set.
        int device_dual_sim = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_dual_sim", 0);
        if (device_dual_sim == 0) {
            ll2.setVisibility(View.GONE);
            tv2.setVisibility(View.GONE);
        }

        int is_phonecall_enabled = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("is_phonecall_enabled", 0);
        if (is_phonecall_enabled == 0) {
            ll3.setVisibility(View.GONE);
            tv3.setVisibility(View.GONE);
        }

        int is_notifications_enabled = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("is_notifications_enabled", 0);
        if (is_notifications_enabled == 0) {
            ll4.setVisibility(View.GONE);
            tv4.setVisibility(View.GONE);
        }

        updateUiForSelectedTheme();

        previousSelection = 0;
        int device_joystick_enabled = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0);
        if (device_joystick_enabled == 1) {
            // A direction of 0 only paints the first visible row among ll0..ll2. The index itself
            // stays 0.
            changeFocus(0);
        }
    }

    void updateUiForSelectedTheme() {
        String theme_name = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
        if (theme_name.equalsIgnoreCase("white")) {
            ((ImageView)this.findViewById(R.id.forwardArrow1)).setImageResource(R.drawable.forward_arrow_white);
            ((ImageView)this.findViewById(R.id.forwardArrow2)).setImageResource(R.drawable.forward_arrow_white);
            ((ImageView)this.findViewById(R.id.forwardArrow3)).setImageResource(R.drawable.forward_arrow_white);
            ((ImageView)this.findViewById(R.id.forwardArrow4)).setImageResource(R.drawable.forward_arrow_white);
            ((ImageView)this.findViewById(R.id.forwardArrow5)).setImageResource(R.drawable.forward_arrow_white);
            ((ImageView)this.findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
        }
    }

    public void dual_sim(View view) {
        // Sub-screens are started without finish(), so their back returns to this menu.
        startActivity(new Intent(this, SettingsDualSimActivity.class));
    }

    public void interactiuni(View view) {
        startActivity(new Intent(this, SettingsInteractionsActivity.class));
    }
    public void aplicatii(View view) {
        startActivity(new Intent(this, SettingsAppsActivity.class));
    }

    public void apel(View view) {
        startActivity(new Intent(this, SettingsApelActivity.class));
    }

    public void notificari(View view) {
        startActivity(new Intent(this, SettingsNotificationsActivity.class));
    }

    public void back(View view) {
        MainActivity.recordOnResume = false;
        this.finish();
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each matched key returns true, which consumes it. Anything else, including ACTION_DOWN
        // events, falls through to super below.
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {

            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_down))) {
                changeFocus(1);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_up))) {
                changeFocus(-1);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_ok))) {
                // Only indices 0..2 exist, so the phone-call and notification rows have no key
                // action.
                if (previousSelection == 0) interactiuni(null);
                else if (previousSelection == 1) aplicatii(null);
                else if (previousSelection == 2) dual_sim(null);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_back))) {
                back(null);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    void changeFocus(int direction) {
        // Clears the old row's highlight first, then moves by direction and clamps the index to
        // 0..2.
        if (previousSelection == 0) ll0.setBackgroundColor(Color.parseColor("#00000000"));
        else if (previousSelection == 1) ll1.setBackgroundColor(Color.parseColor("#00000000"));
        else if (previousSelection == 2) ll2.setBackgroundColor(Color.parseColor("#00000000"));
        previousSelection += direction;
        if (previousSelection < 0) previousSelection = 0;
        if (previousSelection > 2) previousSelection = 2;
        // If the dual SIM row is hidden, index 2 drops back to 1. Example: at 1 with direction +1
        // and ll2 GONE, the index goes 1 → 2 → 1, so the highlight stays on ll1.
        if(previousSelection == 2) {
            if(ll2.getVisibility() == View.GONE) {
                previousSelection = 1;
            }
        }

        // The initial call paints the first visible row in order ll0, ll1, ll2.
        if(direction == 0) {
            if (ll0.getVisibility() == View.VISIBLE) ll0.setBackgroundColor(Color.parseColor("#6612489e"));
            else if (ll1.getVisibility() == View.VISIBLE) ll1.setBackgroundColor(Color.parseColor("#6612489e"));
            else if (ll2.getVisibility() == View.VISIBLE) ll2.setBackgroundColor(Color.parseColor("#6612489e"));
        } else {
            // Each branch paints the target row if it is visible, or else the next visible row in
            // the listed order. Only the painted row changes; previousSelection keeps the clamped
            // value.
            if (previousSelection == 0) {
                if (ll0.getVisibility() == View.VISIBLE) ll0.setBackgroundColor(Color.parseColor("#6612489e"));
                else if (ll1.getVisibility() == View.VISIBLE) ll1.setBackgroundColor(Color.parseColor("#6612489e"));
                else if (ll2.getVisibility() == View.VISIBLE) ll2.setBackgroundColor(Color.parseColor("#6612489e"));
            } else if (previousSelection == 1) {
                if(direction == -1) { //sus
                    if (ll1.getVisibility() == View.VISIBLE) ll1.setBackgroundColor(Color.parseColor("#6612489e"));
                    else if (ll0.getVisibility() == View.VISIBLE) ll0.setBackgroundColor(Color.parseColor("#6612489e"));
                    else if (ll2.getVisibility() == View.VISIBLE) ll2.setBackgroundColor(Color.parseColor("#6612489e"));
                } else if(direction == 1) { //jos
                    if (ll1.getVisibility() == View.VISIBLE) ll1.setBackgroundColor(Color.parseColor("#6612489e"));
                    else if (ll2.getVisibility() == View.VISIBLE) ll2.setBackgroundColor(Color.parseColor("#6612489e"));
                    else if (ll0.getVisibility() == View.VISIBLE) ll0.setBackgroundColor(Color.parseColor("#6612489e"));
                }
            } else if (previousSelection == 2) {
                if (ll2.getVisibility() == View.VISIBLE) ll2.setBackgroundColor(Color.parseColor("#6612489e"));
                else if (ll1.getVisibility() == View.VISIBLE) ll1.setBackgroundColor(Color.parseColor("#6612489e"));
                else if (ll0.getVisibility() == View.VISIBLE) ll0.setBackgroundColor(Color.parseColor("#6612489e"));
            }
        }

    }
}
