/*
 * Shows a settings screen of on/off switches for interaction and notification features, all stored
 * in the "avi" shared preferences. onCreate fills the switches from those preferences before
 * attaching listeners that write each change back, then hides rows the device or locale does not
 * support and prunes them from the row list. When a remote (joystick) is enabled, dispatchKeyEvent
 * moves a highlight over the remaining rows with changeFocus and toggles the highlighted row's
 * setting on OK. A personal-data request started from onCreate sets birthdayKnown, which decides
 * whether turning on the horoscope sends the user to MainActivity to enter a birth date.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.services.NotificationVisualService;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.NetworkManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SettingsInteractionsActivity extends AppCompatActivity {
    /**
     * Each switch is bound in assignSwitchCompat by view id, and the field names do not always
     * match the ids (floatingSwitch is switchButton3).
     */
    SwitchCompat vocalSwitch, lockScreenSwitch, floatingSwitch, orthodoxCalendarSwitch, horoscopSwitch, todoSwitch, shoppingSwitch, stiriSwitch;

    /**
     * Rows in on-screen order, indexed by previousSelection; after hideUnwantedSwitchCompat it
     * holds only the visible rows.
     */
    ArrayList<LinearLayout> linearLayoutList;
    ScrollView scroll;
    /**
     * Index into linearLayoutList of the highlighted row, kept within 0..size-1 by changeFocus.
     */
    int previousSelection;

    TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the chosen theme applies when the layout is inflated.
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_settings_interactions);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

        // A stored 0 (also the default when unset) locks the screen to portrait; any other value
        // locks it to landscape.
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0) == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        assignLinearLayout();
        assignSwitchCompat();
        scroll = findViewById(R.id.scroll);
        title = findViewById(R.id.title);
        // The switches are set from preferences before logicSwitchCompat attaches listeners, so
        // restoring state does not write preferences back or restart the floating service.
        checkSwitchCompat();
        logicSwitchCompat();
        // Must run after assignLinearLayout and before any changeFocus call, because it removes
        // hidden rows from the list that changeFocus indexes.
        hideUnwantedSwitchCompat();
        updateUiForSelectedTheme();

        previousSelection = 0;
        // The first visible row gets the highlight at once, but only when the remote is enabled;
        // otherwise no row is highlighted.
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1)
            changeFocus(0);

        // hasDate also stores into birthdayKnown itself, and its response listener sets the field
        // again when the reply arrives.
        birthdayKnown = hasDate();

    }


    void updateUiForSelectedTheme(){
        // The comparison ignores case, so "White" and "WHITE" also pick the white back icon; an
        // unset theme name reads as an empty string and keeps the layout's icon.
        if (getSharedPreferences("avi", MODE_PRIVATE).getString("theme_name", "").equalsIgnoreCase("white")) {
            ImageView imgView = findViewById(R.id.back_button);
            imgView.setImageResource(R.drawable.back_icon_white);
        }
    }

    /**
     * The order of the adds is the order used by index in hideUnwantedSwitchCompat and by the
     * remote's up and down moves.
     */
    public void assignLinearLayout() {
        linearLayoutList = new ArrayList<>();
        linearLayoutList.add(findViewById(R.id.elem_first));
        linearLayoutList.add(findViewById(R.id.elem_second));
        linearLayoutList.add(findViewById(R.id.elem_third));
        linearLayoutList.add(findViewById(R.id.elem_fourth));
        linearLayoutList.add(findViewById(R.id.elem_fifth));
        linearLayoutList.add(findViewById(R.id.elem_sixth));
        linearLayoutList.add(findViewById(R.id.elem_seventh));
        linearLayoutList.add(findViewById(R.id.elem_eight));
        linearLayoutList.add(findViewById(R.id.elem_ninth));
    }

    public void assignSwitchCompat(){
        vocalSwitch = findViewById(R.id.switchButton0);
        lockScreenSwitch = findViewById(R.id.switchButton1);
        floatingSwitch = findViewById(R.id.switchButton3);
        orthodoxCalendarSwitch = findViewById(R.id.switchButtonOrthodox);
        horoscopSwitch = findViewById(R.id.switchButtonHoroscop);
        todoSwitch = findViewById(R.id.switchButtonTodo);
        shoppingSwitch= findViewById(R.id.switchButtonShopping);
        stiriSwitch= findViewById(R.id.switchButtonStiri);
    }

    public void checkSwitchCompat(){
        // The defaults differ per key: voice activation starts off when unset, while the
        // lock-screen and floating settings start on.
        vocalSwitch.setChecked(getSharedPreferences("avi", Context.MODE_PRIVATE).getBoolean("vocal_activation", false));
        lockScreenSwitch.setChecked(getSharedPreferences("avi", Context.MODE_PRIVATE).getBoolean("ecran_blocat_interactiv", true));
        floatingSwitch.setChecked(getSharedPreferences("avi", Context.MODE_PRIVATE).getBoolean("floating_visible", true));

        // The calendar flag is an int with three states: 1 on, -1 off and 0 never set; only 1
        // shows the switch as on.
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("calendar_crestin_notificare", 0)==1) {
            orthodoxCalendarSwitch.setChecked(true);
        }
        else {
            orthodoxCalendarSwitch.setChecked(false);
        }

        // The horoscope switch shows on only when the flag is 1 and a birthday has been recorded
        // as added; a flag of 1 without a birthday still shows off.
        if (getSharedPreferences("avi",MODE_PRIVATE).getInt("horoscop_notificare",0)==1 && getSharedPreferences("avi", MODE_PRIVATE).getBoolean("added_birthday",false)) {
            horoscopSwitch.setChecked(true);
        }
        else
            horoscopSwitch.setChecked(false);

        // Both subscriptions default to on when the key has never been written.
        if (getSharedPreferences("avi", MODE_PRIVATE).getBoolean("subscribe_todo",true)) {
            todoSwitch.setChecked(true);
        }
        else{
            todoSwitch.setChecked(false);
        }
        if (getSharedPreferences("avi", MODE_PRIVATE).getBoolean("subscribe_shopping",true)){
            shoppingSwitch.setChecked(true);
        }
        else {
            shoppingSwitch.setChecked(false);
        }
        if (getSharedPreferences("avi",MODE_PRIVATE).getInt("stiri_notificare",0)==1){
            stiriSwitch.setChecked(true);
        }
        else{
            stiriSwitch.setChecked(false);
        }
    }

    public void logicSwitchCompat(){
        vocalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the value is on disk before the listener
                // returns.
                SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putBoolean("vocal_activation", isChecked);
                editor.commit();
            }
        });

        lockScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putBoolean("ecran_blocat_interactiv", isChecked);
                editor.commit();
            }
        });

        floatingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putBoolean("floating_visible", isChecked);
                editor.commit();
                // the service reads the switch when it is created: restarted to show, stopped to hide
                Intent floating = new Intent(getApplicationContext(), NotificationVisualService.class);
                // Stopping first and starting only when checked makes an on switch recreate the
                // service and an off switch leave it stopped.
                stopService(floating);
                if (isChecked) startService(floating);
            }
        });

        orthodoxCalendarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Off is stored as -1 rather than 0, so a user's explicit choice stays distinct
                // from the never-set state.
                SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                if (isChecked) {
                    editor.putInt("calendar_crestin_notificare", 1);
                } else {
                    editor.putInt("calendar_crestin_notificare", -1);
                }
                editor.commit();
            }
        });

        horoscopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While the flag is still 0 (never set), any change counts as turning the
                // horoscope on, whatever isChecked says; the birth-date prompt follows if no
                // birthday is known.
                if (getSharedPreferences("avi", MODE_PRIVATE).getInt("horoscop_notificare", 0) == 0) {
                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    editor.putInt("horoscop_notificare", 1);
                    editor.commit();
                    if (!birthdayKnown) {
                        // The 100 ms delay lets the current event finish before MainActivity
                        // starts with the "seteaza_data_nastere" source; CLEAR_TASK with NEW_TASK
                        // replaces the whole task, and finish closes this screen.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    Intent intent = new Intent(MyApplication.getAppContext(), MainActivity.class);
                                    intent.putExtra("source", "seteaza_data_nastere");
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                            }
                        }, 100L);
                    }

                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    // Once the flag has been set, the switch maps directly: on stores 1 and may
                    // prompt for a birth date, off stores -1.
                    if (isChecked) {
                        editor.putInt("horoscop_notificare", 1);
                        // The answer of the lookup started in onCreate decides.
                        if (!birthdayKnown) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        Intent intent = new Intent(MyApplication.getAppContext(), MainActivity.class);
                                        intent.putExtra("source", "seteaza_data_nastere");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        finish();
                                }
                            }, 100L);
                        }
                    } else {
                        editor.putInt("horoscop_notificare", -1);
                    }
                    editor.commit();
                }
            }
        });

        todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putBoolean("subscribe_todo", isChecked);
                editor.commit();
            }
        });

        shoppingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putBoolean("subscribe_shopping", isChecked);
                editor.commit();
            }
        });

        stiriSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same three-state scheme as the horoscope flag, without any prompt: the first
                // change from 0 always stores 1.
                if (getSharedPreferences("avi", MODE_PRIVATE).getInt("stiri_notificare", 0) == 0) {
                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    editor.putInt("stiri_notificare", 1);
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    if (isChecked) {
                        editor.putInt("stiri_notificare", 1);
                    } else {
                        editor.putInt("stiri_notificare", -1);
                    }
                    editor.commit();
                }
            }
        });

    }

    /**
     * Hides rows by locale and device capability, then drops every hidden row from
     * linearLayoutList so remote navigation skips them.
     */
    public void hideUnwantedSwitchCompat() {
        //calendar ortodox, horoscop
        if (!getApplicationContext().getSharedPreferences("avi",MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()).equalsIgnoreCase("ro")) {
            LinearLayout layoutHoroscop = findViewById(R.id.layout_horoscop);
            orthodoxCalendarSwitch.setVisibility(View.GONE);
            TextView separatorOrthodox = findViewById(R.id.layout_orthodox_calendar_separator);
            separatorOrthodox.setVisibility(View.GONE);
            layoutHoroscop.setVisibility(View.GONE);

            LinearLayout layoutOrtodox = findViewById(R.id.layout_orthodox_calendar);
            horoscopSwitch.setVisibility(View.GONE);
            TextView separatorHoroscop= findViewById(R.id.layout_horoscop_separator);
            separatorHoroscop.setVisibility(View.GONE);
            layoutOrtodox.setVisibility(View.GONE);
        }

        SharedPreferences settings=getSharedPreferences("avi",MODE_PRIVATE);
        // Each device flag defaults to 0 when unset, which hides its row, so a row shows only when
        // its flag has been set to a non-zero value.
        if(settings.getInt("device_whatsup_avi",0)==0){
            linearLayoutList.get(0).setVisibility(View.GONE);
        }
        if(settings.getInt("device_interactive_lockscreen",0)==0){
            linearLayoutList.get(1).setVisibility(View.GONE);
        }
        if(settings.getInt("device_floating_button",0)==0){
            linearLayoutList.get(2).setVisibility(View.GONE);
        }

        // The skills are stored as a bracketed comma list; for example "[23,29]" loses its
        // brackets to become "23,29" and splits into "23" and "29", so rows 3 and 4 stay visible
        // and rows 5 to 8 are hidden.
        String activeSkills = settings.getString("device_active_skills","[]");
        activeSkills = activeSkills.substring(1,activeSkills.length()-1);
        // With the default "[]" the stripped string is empty and split yields one empty entry, so
        // no skill matches and rows 3 to 8 are all hidden.
        ArrayList<String> deviceSkills=new ArrayList<>(Arrays.asList(activeSkills.split(",")));

        if(!deviceSkills.contains("23")){
            linearLayoutList.get(3).setVisibility(View.GONE);
        }
        if(!deviceSkills.contains("29")){
            linearLayoutList.get(4).setVisibility(View.GONE);
        }
        if(!deviceSkills.contains("28")){
            linearLayoutList.get(5).setVisibility(View.GONE);
        }
        if(!deviceSkills.contains("31")){
            linearLayoutList.get(6).setVisibility(View.GONE);
        }
        // One skill controls two rows, the seventh and eighth entries (indexes 7 and 8).
        if(!deviceSkills.contains("39")){
            linearLayoutList.get(7).setVisibility(View.GONE);
            linearLayoutList.get(8).setVisibility(View.GONE);
        }

        // Each pass removes the first hidden row and restarts, because removing inside the loop
        // shifts later indexes; it ends after a pass that finds no hidden row.
        boolean done=false;
        while(done==false){
            done=true;

            for(int i=0; i<linearLayoutList.size(); i++){
                if(linearLayoutList.get(i).getVisibility()==View.GONE){
                    linearLayoutList.remove(i);
                    done=false;
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same transition animation on the way out as on the way in.
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Re-reads the news flag every time the screen comes to the front, so a value changed
        // while another screen (such as the one opened by stiri) was in front is shown.
        SwitchCompat stiriSwitch= findViewById(R.id.switchButtonStiri);
        if (getSharedPreferences("avi",MODE_PRIVATE).getInt("stiri_notificare",0)==1){
            stiriSwitch.setChecked(true);
        }
        else{
            stiriSwitch.setChecked(false);
        }
    }

    public void back(View view) {
        // Sets MainActivity's static flag to false before closing; the Back button of the remote
        // also reaches this method.
        MainActivity.recordOnResume = false;
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
    /**
     * Also reached from the remote's OK on the row tagged "9", with a null view.
     */
    public void stiri(View view){
        Intent intent=new Intent(this, SettingsStiriActivity.class);
        startActivity(intent);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
            // The key codes come from string resources parsed as integers; only key releases
            // (ACTION_UP) act, so a press moves the highlight once rather than twice.
            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_down))) {
                changeFocus(1);
            }

            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_up))) {
                changeFocus(-1);
            }

            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_ok))) {
                // OK acts on the highlighted row by the string tag set on that row, not by its
                // index, so the handling stays correct after hidden rows are removed from the
                // list.
                if (linearLayoutList.get(previousSelection).getTag().toString().equalsIgnoreCase("1")) {
                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    // The preference is read here with the default false, while checkSwitchCompat
                    // uses other defaults for some keys; setChecked also fires the listener
                    // attached in logicSwitchCompat, which writes the same key.
                    if (getSharedPreferences("avi", Context.MODE_PRIVATE).getBoolean("vocal_activation", false)) {
                        editor.putBoolean("vocal_activation", false);
                        vocalSwitch.setChecked(false);
                    } else {
                        editor.putBoolean("vocal_activation", true);
                        vocalSwitch.setChecked(true);
                    }
                    editor.commit();
                }

                else if (linearLayoutList.get(previousSelection).getTag().toString().equalsIgnoreCase("2")) {
                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    if (getSharedPreferences("avi", Context.MODE_PRIVATE).getBoolean("ecran_blocat_interactiv", false)) {
                        editor.putBoolean("ecran_blocat_interactiv", false);
                        lockScreenSwitch.setChecked(false);
                    } else {
                        editor.putBoolean("ecran_blocat_interactiv", true);
                        lockScreenSwitch.setChecked(true);
                    }
                    editor.commit();
                }

                else if(linearLayoutList.get(previousSelection).getTag().toString().equalsIgnoreCase("3")) {
                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    // Toggling through setChecked also triggers the listener, so the floating
                    // service is stopped and, when turned on, started again.
                    if (getSharedPreferences("avi", Context.MODE_PRIVATE).getBoolean("floating_visible", false)) {
                        editor.putBoolean("floating_visible", false);
                        floatingSwitch.setChecked(false);
                    } else {
                        editor.putBoolean("floating_visible", true);
                        floatingSwitch.setChecked(true);
                    }
                    editor.commit();
                }

                else if(linearLayoutList.get(previousSelection).getTag().toString().equalsIgnoreCase("4")) {
                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("calendar_crestin_notificare", 0) == 1) {
                        editor.putInt("calendar_crestin_notificare", -1);
                        orthodoxCalendarSwitch.setChecked(false);
                    } else {
                        editor.putInt("calendar_crestin_notificare", 1);
                        orthodoxCalendarSwitch.setChecked(true);
                    }
                    editor.commit();
                }

                else if(linearLayoutList.get(previousSelection).getTag().toString().equalsIgnoreCase("5")){
                    // Mirrors the horoscope switch listener: from 0 it turns on and may prompt for
                    // a birth date; from 1 it turns off (-1), and from any other value it turns
                    // on.
                    int active=getSharedPreferences("avi",MODE_PRIVATE).getInt("horoscop_notificare",0);
                    if(active==0){
                        SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                        editor.putInt("horoscop_notificare",1);
                        horoscopSwitch.setChecked(true);
                        editor.commit();
                        if(!birthdayKnown) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        Intent intent = new Intent(MyApplication.getAppContext(), MainActivity.class);
                                        intent.putExtra("source", "seteaza_data_nastere");
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        finish();
                                }
                            }, 100L);
                        }

                    }
                    else{
                        SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                        if(active==1){
                            editor.putInt("horoscop_notificare",-1);
                            horoscopSwitch.setChecked(false);
                        }
                        else{
                            editor.putInt("horoscop_notificare",1);
                            horoscopSwitch.setChecked(true);
                        }
                        editor.commit();
                    }
                }

                else if(linearLayoutList.get(previousSelection).getTag().toString().equalsIgnoreCase("6")) {
                    SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    if(getSharedPreferences("avi",MODE_PRIVATE).getBoolean("subscribe_todo",false)) {
                        editor.putBoolean("subscribe_todo",false);
                        todoSwitch.setChecked(false);
                    }
                    else {
                        editor.putBoolean("subscribe_todo",true);
                        todoSwitch.setChecked(true);
                    }
                    editor.commit();
                }
                else if(linearLayoutList.get(previousSelection).getTag().toString().equalsIgnoreCase("7")) {
                    SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    if(getSharedPreferences("avi",MODE_PRIVATE).getBoolean("subscribe_shopping",false)) {
                        editor.putBoolean("subscribe_shopping",false);
                        shoppingSwitch.setChecked(false);
                    }
                    else {
                        editor.putBoolean("subscribe_shopping",true);
                        shoppingSwitch.setChecked(true);
                    }
                    editor.commit();
                }
                else if(linearLayoutList.get(previousSelection).getTag().toString().equalsIgnoreCase("8")){
                    SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    if(getSharedPreferences("avi",MODE_PRIVATE).getInt("stiri_notificare",0)==1){
                        editor.putInt("stiri_notificare",0);
                        stiriSwitch.setChecked(false);
                    }
                    else{
                        editor.putInt("stiri_notificare",1);
                        stiriSwitch.setChecked(true);
                    }
                    editor.commit();
                }
                else if(linearLayoutList.get(previousSelection).getTag().toString().equalsIgnoreCase("9")){
                    // Opens the news settings screen as if its row had been clicked.
                    stiri(null);
                }
            }

            if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_back))) {
                back(null);
            }
        } else {
            // With the remote off, keys go on to Android (Back closes the screen).
            return super.dispatchKeyEvent(event);
        }
        // Reached only in the remote-enabled branch, so all keys stay consumed there, including
        // ones that match no button.
        return true;
    }

    /**
     * val is +1 to move down or -1 to move up; the old row's highlight is cleared first, then the
     * new index is clamped, highlighted and scrolled into view.
     */
    void changeFocus(int val) {
        linearLayoutList.get(previousSelection).setBackgroundColor(Color.parseColor("#00000000"));
        previousSelection += val;

        // For example, with 4 visible rows and the highlight on index 3, a move down gives 4,
        // which is clamped back to 3; a move up from 0 stays at 0.
        if (previousSelection < 0) previousSelection = 0;
        if (previousSelection > linearLayoutList.size() - 1) previousSelection = linearLayoutList.size() - 1;

        // Uses a translucent highlight colour; the clear colour above is fully transparent, so a
        // row that loses focus shows the background behind it.
        linearLayoutList.get(previousSelection).setBackgroundColor(Color.parseColor("#6612489e"));
        focusOnView(scroll, linearLayoutList.get(previousSelection));

        // On the first row it scrolls to the title instead, so the header stays in view; this post
        // is queued after the row's and runs last.
        if (previousSelection == 0) focusOnView(scroll, title);
    }

    private final void focusOnView(final ScrollView scroll, final View currentSelection) {
        // Posting defers the scroll until after pending layout work, so getTop gives the row's
        // laid-out position even when called from onCreate.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scroll.smoothScrollTo(0, currentSelection.getTop());
            }
        });
    }

    /**
     * Set from the personal-data response; the horoscope handlers read it when they run to decide
     * whether to open the birth-date prompt.
     */
    boolean birthdayKnown;
    /**
     * Sends an authorised GET for the personal data and returns at once; the request runs
     * asynchronously on a new Volley queue, and its listener later marks the birthday as known.
     */
    boolean hasDate(){
        RequestQueue queue = Volley.newRequestQueue(this);
        final SettingsInteractionsActivity context=this;
        String url = NetworkManager.BASE_URL + "api/get_personal_data";
        // The whole URL is encoded, keeping the characters listed in ALLOWED_URI_CHARS unchanged.
        url= Uri.encode(url,NetworkManager.ALLOWED_URI_CHARS);

        // The field is reset before queuing, so a birthday counts as known only after this
        // request's response reports one.
        birthdayKnown = false;
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            JSONObject obiect;
                            try {
                                obiect = new JSONObject(response);
                                // A JSON null birthday comes back from getString as the text
                                // "null", so both a missing value and "null" leave the flag false;
                                // a missing key throws and is caught below.
                                if (obiect.getString("birthday") != null && !obiect.getString("birthday").equalsIgnoreCase("null")) {
                                    birthdayKnown = true;
                                    // A found birthday is also saved as added_birthday, which
                                    // checkSwitchCompat requires before it shows the horoscope
                                    // switch as on.
                                    getSharedPreferences("avi", MODE_PRIVATE).edit().putBoolean("added_birthday", true).commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read from NetworkManager each time Volley builds the request
                // headers, using this activity as the context.
                params.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                return params;
            }
        };
        queue.add(getRequest);

        // This returns the field as it stands right after queuing; the response, when it arrives,
        // updates the field directly.
        return birthdayKnown;
    }
}
