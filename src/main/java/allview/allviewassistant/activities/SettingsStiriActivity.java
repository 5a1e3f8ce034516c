/*
 * Runs a settings screen with an on/off switch and two grids of selectable tiles: fifteen tiles
 * stored under the "publicatii" preference and nine under "topicuri". Each grid's choices are kept
 * as one JSON object string inside the private "avi" preference file. That object maps number-word
 * keys such as "unu" or "zece" to booleans. onCreate first fixes orientation and the switch state,
 * then drawBackgrounds paints the tiles from the stored JSON through updatePreferences and
 * updateTV, and setupFocusChangedListener wires a click and a focus listener on every tile. A
 * click reads the JSON, flips one key, repaints the tile and commits the whole string back, while
 * a focus change only rereads it to pick a background. Every handler rereads the stored string
 * when it fires, so the preference file is the shared state between them.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields. Tile choices, the switch value, orientation, joystick mode and theme name
 * are all read from the "avi" file at the moment they are needed, so a value committed by any code
 * sharing that file shows up the next time a handler or onCreate reads it.
 */
public class SettingsStiriActivity extends AppCompatActivity {

    /**
     * Sets up in a fixed order: theme before the layout is inflated, then orientation, then the
     * switch. Painting and listener wiring come last because both call findViewById on views from
     * activity_stiri. Apart from passing it to super, savedInstanceState is not read, so after
     * recreation the tiles are rebuilt from the preference file alone.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so any theme it applies to this activity is already in
        // place when the layout's views are inflated.
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_stiri);
        // Uses the same enter and exit animation pair as onBackPressed and back, so opening and
        // leaving the screen animate alike.
        overridePendingTransition(R.anim.transition_in,R.anim.transition_out);

        // Orientation is locked rather than following the sensor. A stored 0, which is also the
        // result when the key was never written, gives portrait; any other value, such as 1 or -1,
        // gives landscape.
        if (getSharedPreferences("avi",MODE_PRIVATE).getInt("device_portrait_landscape",0) == 0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Looked up only after setContentView, because findViewById finds nothing before a layout
        // is set. This line must stay below that call.
        final SwitchCompat switchNotificari = findViewById(R.id.switchButton1);
        // The switch mirrors an int, not a boolean: 1 means on, -1 means off, and 0 means the key
        // has never been written. Only an exact 1 starts checked, so a fresh install and an
        // explicit off both open unchecked.
        if (getSharedPreferences("avi",MODE_PRIVATE).getInt("stiri_notificare",0) == 1) {
            switchNotificari.setChecked(true);
        }
        else {
            switchNotificari.setChecked(false);
        }
        // Attached only after setChecked, so setting the initial state above does not fire
        // onCheckedChanged and cause a write while the screen is opening.
        switchNotificari.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A stored 0 marks the very first change. From an unchecked start the only
                // possible flip is to checked, so this branch writes 1 without looking at
                // isChecked. Trace: on a fresh install the stored value is 0 and the switch shows
                // off; the user turns it on and the stored value becomes 1. Every later flip takes
                // the else branch.
                if(getSharedPreferences("avi",MODE_PRIVATE).getInt("stiri_notificare",0) == 0){
                    // Initializare stiri_notificare
                    SharedPreferences.Editor editor = getSharedPreferences("avi",MODE_PRIVATE).edit();
                    editor.putInt("stiri_notificare",1);
                    // commit writes synchronously and returns once the value is stored, so the
                    // next read of "stiri_notificare", here or in onCreate, already sees 1.
                    editor.commit();
                } else {
                    // After the first change the stored value follows the switch exactly. Checked
                    // writes 1 and unchecked writes -1, never 0, so 0 keeps meaning the switch was
                    // never touched.
                    SharedPreferences.Editor editor = getSharedPreferences("avi",MODE_PRIVATE).edit();
                    if (isChecked) {
                        editor.putInt("stiri_notificare",1);
                    }
                    else {
                        editor.putInt("stiri_notificare",-1);
                    }
                    // One commit serves both outcomes, since the editor holds only the single
                    // putInt chosen just above.
                    editor.commit();
                }
            }
        });

        // Paints every tile from the stored JSON once, before any listener exists, so the first
        // frame already reflects saved choices. Later changes are painted by the click handlers
        // themselves.
        drawBackgrounds();
        // Swaps in the white back icon when the white theme is stored; with any other or missing
        // theme name, the icon from the layout stays.
        updateUiForSelectedTheme();
        // Installs the click and focus listeners last, after the tiles already carry their stored
        // look.
        setupFocusChangedListener();
    }

    /**
     * Installs twenty-four click listeners and twenty-four focus listeners, one of each per tile:
     * fifteen A tiles for "publicatii" and nine B tiles for "topicuri". Every listener parses the
     * stored JSON again each time it fires. Click and focus handlers on the same tile therefore
     * judge from the latest committed string, not from a copy taken when this method ran.
     */
    public void setupFocusChangedListener() {
        // Captured once and shared by all handlers below. Writes go through
        // getSharedPreferences("avi", MODE_PRIVATE) again, which names the same store, so reads here see
        // those commits.
        final SharedPreferences sharedPreferences = getSharedPreferences("avi",MODE_PRIVATE);

        // With joystick mode at 0, which is also the default when the key is missing, all
        // twenty-four tiles stop being focusable in touch mode. A tap then fires the click
        // listener at once instead of first only moving focus to the tile. With any other value
        // the views keep whatever touch-mode focus setting the layout gave them.
        if (getSharedPreferences("avi", MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 0) {
            findViewById(R.id.unuA).setFocusableInTouchMode(false);
            findViewById(R.id.doiA).setFocusableInTouchMode(false);
            findViewById(R.id.treiA).setFocusableInTouchMode(false);
            findViewById(R.id.patruA).setFocusableInTouchMode(false);
            findViewById(R.id.cinciA).setFocusableInTouchMode(false);
            findViewById(R.id.saseA).setFocusableInTouchMode(false);
            findViewById(R.id.sapteA).setFocusableInTouchMode(false);
            findViewById(R.id.optA).setFocusableInTouchMode(false);
            findViewById(R.id.nouaA).setFocusableInTouchMode(false);
            findViewById(R.id.zeceA).setFocusableInTouchMode(false);
            findViewById(R.id.unsprezeceA).setFocusableInTouchMode(false);
            findViewById(R.id.doisprezeceA).setFocusableInTouchMode(false);
            findViewById(R.id.treisprezeceA).setFocusableInTouchMode(false);
            findViewById(R.id.paisprezeceA).setFocusableInTouchMode(false);
            findViewById(R.id.cincisprezeceA).setFocusableInTouchMode(false);
            // The nine B tiles get the same treatment. The B grid ends at nouaB, which matches the
            // nine "topicuri" entries painted by drawBackgrounds.
            findViewById(R.id.unuB).setFocusableInTouchMode(false);
            findViewById(R.id.doiB).setFocusableInTouchMode(false);
            findViewById(R.id.treiB).setFocusableInTouchMode(false);
            findViewById(R.id.patruB).setFocusableInTouchMode(false);
            findViewById(R.id.cinciB).setFocusableInTouchMode(false);
            findViewById(R.id.saseB).setFocusableInTouchMode(false);
            findViewById(R.id.sapteB).setFocusableInTouchMode(false);
            findViewById(R.id.optB).setFocusableInTouchMode(false);
            findViewById(R.id.nouaB).setFocusableInTouchMode(false);
        }

        /**
         *  Setup preferences for first tab
         * */

        findViewById(R.id.unuA).setOnClickListener(new View.OnClickListener() {
            // Tile unuA toggles key "unu" in the "publicatii" JSON. Every A click handler below
            // has this same shape with its own key and view: read both stored strings, parse them,
            // flip one key, repaint with updateTV, and commit the whole object.
            @Override
            public void onClick(View view) {
                // A missing preference yields "{}", an empty object, so the first click on a fresh
                // install adds the first entry instead of failing to parse.
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.unuA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    // Both strings are parsed before anything changes. If either stored value is
                    // not valid JSON, the handler jumps straight to the catch with no repaint and
                    // no write.
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    // There are three cases. An absent key becomes true, a value reading "true" in
                    // any case becomes false, and anything else becomes true. Trace from "{}": the
                    // first click stores {"unu":true} and paints bold, the second stores
                    // {"unu":false} and paints gray, and the third returns to true through the
                    // last branch.
                    if (!publicatiiJSON.has("unu")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("unu", true);
                    } else if (publicatiiJSON.getString("unu").equalsIgnoreCase("true")) {
                        // On Android, getString hands back a stored boolean as the text "true" or
                        // "false". That is what lets the case-insensitive comparison above
                        // recognise values written by put(key, boolean).
                        updateTV(tv, false);
                        publicatiiJSON.put("unu", false);
                    } else {
                        // Reached for a stored false or any other text that is not "true". Either
                        // way the tile becomes selected, so a value such as "no" is treated as off
                        // before the click.
                        updateTV(tv, true);
                        publicatiiJSON.put("unu", true);
                    }

                    // The full object is written back as one string, so keys other than "unu" are
                    // kept exactly as parsed and only this one entry changes per click.
                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    // The commit is synchronous, so this tile's focus listener, which rereads the
                    // same key, sees the new value as soon as focus moves.
                    editor.commit();
                } catch (JSONException e) {
                    // A parse failure is only printed. The tile keeps its previous look and the
                    // stored string is left as it was.
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.doiA).setOnClickListener(new View.OnClickListener() {
            // Same toggle for key "doi". Trace: with {"unu":true} stored, a click finds no "doi",
            // paints doiA bold and commits an object holding both "unu":true and "doi":true, with
            // "unu" untouched.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.doiA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("doi")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("doi", true);
                    } else if (publicatiiJSON.getString("doi").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("doi", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("doi", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.treiA).setOnClickListener(new View.OnClickListener() {
            // Key "trei". Trace: with {"trei":"TRUE"} stored, equalsIgnoreCase matches, so the
            // tile turns gray and the text value is replaced by the boolean false.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.treiA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("trei")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("trei", true);
                    } else if (publicatiiJSON.getString("trei").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("trei", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("trei", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.patruA).setOnClickListener(new View.OnClickListener() {
            // Key "patru". A stored {"patru":false} reads as the text "false", fails the "true"
            // test and falls to the last branch, which turns the tile bold and stores true.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.patruA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("patru")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("patru", true);
                    } else if (publicatiiJSON.getString("patru").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("patru", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("patru", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.cinciA).setOnClickListener(new View.OnClickListener() {
            // Key "cinci". The view is found again by id inside the handler and assigned to a
            // TextView, so cinciA must be a TextView in the layout; the same holds for every tile
            // handled here.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.cinciA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("cinci")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("cinci", true);
                    } else if (publicatiiJSON.getString("cinci").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("cinci", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("cinci", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.saseA).setOnClickListener(new View.OnClickListener() {
            // Key "sase". Repeated clicks cycle only between true and false. Once a click has
            // stored the key, no click removes it again, so the absent state is never restored
            // from this screen.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.saseA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("sase")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("sase", true);
                    } else if (publicatiiJSON.getString("sase").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("sase", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("sase", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.sapteA).setOnClickListener(new View.OnClickListener() {
            // Key "sapte". Click listeners run on the main thread, so each read, change and commit
            // cycle finishes before the next click is handled, and a second click always sees the
            // first one's value.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.sapteA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("sapte")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("sapte", true);
                    } else if (publicatiiJSON.getString("sapte").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("sapte", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("sapte", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.optA).setOnClickListener(new View.OnClickListener() {
            // Key "opt". Trace: with {"opt":true,"noua":false} stored, a click flips "opt" to
            // false and paints optA gray, and "noua" is written back unchanged.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.optA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("opt")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("opt", true);
                    } else if (publicatiiJSON.getString("opt").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("opt", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("opt", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.nouaA).setOnClickListener(new View.OnClickListener() {
            // Key "noua", the last A key that also has a B counterpart. "noua" inside "topicuri"
            // is a separate entry, toggled only by nouaB.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.nouaA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("noua")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("noua", true);
                    } else if (publicatiiJSON.getString("noua").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("noua", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("noua", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.zeceA).setOnClickListener(new View.OnClickListener() {
            // Key "zece", the first key that exists only in the A grid. There is no zeceB, and
            // updatePreferences maps index 9 to a view only for "publicatii".
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.zeceA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("zece")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("zece", true);
                    } else if (publicatiiJSON.getString("zece").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("zece", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("zece", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.unsprezeceA).setOnClickListener(new View.OnClickListener() {
            // Key "unsprezece". The key strings here must match those in updatePreferences
            // exactly, because drawBackgrounds uses that method to repaint this tile the next time
            // the screen opens.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.unsprezeceA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("unsprezece")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("unsprezece", true);
                    } else if (publicatiiJSON.getString("unsprezece").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("unsprezece", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("unsprezece", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.doisprezeceA).setOnClickListener(new View.OnClickListener() {
            // Key "doisprezece". Same three-way toggle, committing the whole "publicatii" object
            // after the single change.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.doisprezeceA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("doisprezece")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("doisprezece", true);
                    } else if (publicatiiJSON.getString("doisprezece").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("doisprezece", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("doisprezece", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.treisprezeceA).setOnClickListener(new View.OnClickListener() {
            // Key "treisprezece". A tile whose key is absent has never been clicked, so on first
            // paint it kept the layout's own background; this click makes it bold.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.treisprezeceA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("treisprezece")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("treisprezece", true);
                    } else if (publicatiiJSON.getString("treisprezece").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("treisprezece", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("treisprezece", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.paisprezeceA).setOnClickListener(new View.OnClickListener() {
            // Key "paisprezece". Trace: a stored "{}" and a missing preference both parse to an
            // empty object, so the first click commits {"paisprezece":true}.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.paisprezeceA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("paisprezece")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("paisprezece", true);
                    } else if (publicatiiJSON.getString("paisprezece").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("paisprezece", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("paisprezece", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.cincisprezeceA).setOnClickListener(new View.OnClickListener() {
            // Key "cincisprezece", the fifteenth and last A tile, matching the loop bound of
            // fifteen in drawBackgrounds.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.cincisprezeceA);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!publicatiiJSON.has("cincisprezece")) {
                        updateTV(tv, true);
                        publicatiiJSON.put("cincisprezece", true);
                    } else if (publicatiiJSON.getString("cincisprezece").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        publicatiiJSON.put("cincisprezece", false);
                    } else {
                        updateTV(tv, true);
                        publicatiiJSON.put("cincisprezece", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("publicatii", publicatiiJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        /**
         *  Setup preferences for second tab
         * */

        findViewById(R.id.unuB).setOnClickListener(new View.OnClickListener() {
            // Tile unuB toggles key "unu" in the "topicuri" JSON with the same three-way rule as
            // the A tiles. The "unu" entry under "publicatii" is separate and is not touched.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.unuB);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    // Trace on "topicuri": "{}" becomes {"unu":true} with the tile bold, then
                    // {"unu":false} with the tile gray, then true again.
                    if (!topicuriJSON.has("unu")) {
                        updateTV(tv, true);
                        topicuriJSON.put("unu", true);
                    } else if (topicuriJSON.getString("unu").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        topicuriJSON.put("unu", false);
                    } else {
                        updateTV(tv, true);
                        topicuriJSON.put("unu", true);
                    }

                    // Writes under "topicuri", the same preference drawBackgrounds reads when it
                    // paints the nine B tiles.
                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("topicuri", topicuriJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.doiB).setOnClickListener(new View.OnClickListener() {
            // Key "doi" in "topicuri". Trace: with {"unu":true} stored, a click adds "doi":true,
            // paints doiB bold and keeps "unu" as it was.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.doiB);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!topicuriJSON.has("doi")) {
                        updateTV(tv, true);
                        topicuriJSON.put("doi", true);
                    } else if (topicuriJSON.getString("doi").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        topicuriJSON.put("doi", false);
                    } else {
                        updateTV(tv, true);
                        topicuriJSON.put("doi", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("topicuri", topicuriJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.treiB).setOnClickListener(new View.OnClickListener() {
            // Key "trei" in "topicuri". A stored text "True" counts as selected because the
            // comparison ignores case, so the click turns it into the boolean false.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.treiB);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!topicuriJSON.has("trei")) {
                        updateTV(tv, true);
                        topicuriJSON.put("trei", true);
                    } else if (topicuriJSON.getString("trei").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        topicuriJSON.put("trei", false);
                    } else {
                        updateTV(tv, true);
                        topicuriJSON.put("trei", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("topicuri", topicuriJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.patruB).setOnClickListener(new View.OnClickListener() {
            // Key "patru" in "topicuri". If either stored string is not valid JSON, the catch
            // leaves the tile and the file unchanged, so further clicks change nothing until a
            // valid string is stored.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.patruB);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!topicuriJSON.has("patru")) {
                        updateTV(tv, true);
                        topicuriJSON.put("patru", true);
                    } else if (topicuriJSON.getString("patru").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        topicuriJSON.put("patru", false);
                    } else {
                        updateTV(tv, true);
                        topicuriJSON.put("patru", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("topicuri", topicuriJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.cinciB).setOnClickListener(new View.OnClickListener() {
            // Key "cinci" in "topicuri". The repaint and the commit happen in the same handler
            // call, so the tile's look and the stored value change together.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.cinciB);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!topicuriJSON.has("cinci")) {
                        updateTV(tv, true);
                        topicuriJSON.put("cinci", true);
                    } else if (topicuriJSON.getString("cinci").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        topicuriJSON.put("cinci", false);
                    } else {
                        updateTV(tv, true);
                        topicuriJSON.put("cinci", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("topicuri", topicuriJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.saseB).setOnClickListener(new View.OnClickListener() {
            // Key "sase" in "topicuri". Trace: with {"sase":false} stored, the value is not
            // "true", so the last branch stores true and paints the tile bold.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.saseB);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!topicuriJSON.has("sase")) {
                        updateTV(tv, true);
                        topicuriJSON.put("sase", true);
                    } else if (topicuriJSON.getString("sase").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        topicuriJSON.put("sase", false);
                    } else {
                        updateTV(tv, true);
                        topicuriJSON.put("sase", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("topicuri", topicuriJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.sapteB).setOnClickListener(new View.OnClickListener() {
            // Key "sapte" in "topicuri", following the same rule: absent or not "true" becomes
            // true, "true" becomes false.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.sapteB);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!topicuriJSON.has("sapte")) {
                        updateTV(tv, true);
                        topicuriJSON.put("sapte", true);
                    } else if (topicuriJSON.getString("sapte").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        topicuriJSON.put("sapte", false);
                    } else {
                        updateTV(tv, true);
                        topicuriJSON.put("sapte", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("topicuri", topicuriJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.optB).setOnClickListener(new View.OnClickListener() {
            // Key "opt" in "topicuri". Only this entry changes, and every other topic key is
            // written back as parsed.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.optB);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!topicuriJSON.has("opt")) {
                        updateTV(tv, true);
                        topicuriJSON.put("opt", true);
                    } else if (topicuriJSON.getString("opt").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        topicuriJSON.put("opt", false);
                    } else {
                        updateTV(tv, true);
                        topicuriJSON.put("opt", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("topicuri", topicuriJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.nouaB).setOnClickListener(new View.OnClickListener() {
            // Key "noua", the ninth and last B tile, matching the loop bound of nine in
            // drawBackgrounds.
            @Override
            public void onClick(View view) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                TextView tv = findViewById(R.id.nouaB);
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (!topicuriJSON.has("noua")) {
                        updateTV(tv, true);
                        topicuriJSON.put("noua", true);
                    } else if (topicuriJSON.getString("noua").equalsIgnoreCase("true")) {
                        updateTV(tv, false);
                        topicuriJSON.put("noua", false);
                    } else {
                        updateTV(tv, true);
                        topicuriJSON.put("noua", true);
                    }

                    SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                    editor.putString("topicuri", topicuriJSON.toString());
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        findViewById(R.id.unuA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Focus handler for unuA. It recomputes the background from the stored "publicatii"
            // JSON each time focus enters or leaves the tile. It changes only the background,
            // never the typeface, so the bold or plain text set by updateTV stays as it was.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    // Gaining focus always shows the selected background, whatever the stored
                    // value. On losing focus, any present value other than "false" (ignoring case)
                    // gives the bold background, and an absent or false value gives white. Trace:
                    // {"unu":true} gives bold; {"unu":false} or {} gives white.
                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("unu") && !publicatiiJSON.getString("unu").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        // On blur a deselected or never-chosen tile gets the white background,
                        // whereas a click that deselects it paints gray through updateTV.
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.doiA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "doi". The rule here is the mirror of the click toggle: the click treats only
            // "true" as selected, while this treats anything except "false" as selected. For the
            // true and false values the handlers write, both give the same answer.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("doi") && !publicatiiJSON.getString("doi").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.treiA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "trei". The drawable is fetched through the application context on every focus
            // event rather than being kept from an earlier one.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("trei") && !publicatiiJSON.getString("trei").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.patruA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "patru". A malformed stored string sends the handler to the catch, leaving
            // whatever background the tile had before.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("patru") && !publicatiiJSON.getString("patru").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.cinciA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "cinci". A click while the tile holds focus repaints it through updateTV,
            // replacing the selected background; the next blur recomputes the background from the
            // committed value.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("cinci") && !publicatiiJSON.getString("cinci").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.saseA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "sase", with the same three-way choice: focused, stored as selected, or
            // otherwise.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("sase") && !publicatiiJSON.getString("sase").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.sapteA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "sapte". Trace: with {"sapte":true} stored, moving focus away paints bold;
            // moving focus back paints the selected background again.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("sapte") && !publicatiiJSON.getString("sapte").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.optA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "opt". Only "publicatii" decides the look here; a "topicuri" entry named "opt"
            // has no effect on optA.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("opt") && !publicatiiJSON.getString("opt").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.nouaA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "noua". Reading happens at focus time, so a click that committed false just
            // before blur gives white here.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("noua") && !publicatiiJSON.getString("noua").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.zeceA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "zece", one of the six A-only tiles. Its focus rule is identical to the tiles
            // that have a B twin.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("zece") && !publicatiiJSON.getString("zece").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.unsprezeceA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "unsprezece". An absent key counts as not selected, so on blur an untouched tile
            // turns white even if the layout drew it otherwise.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("unsprezece") && !publicatiiJSON.getString("unsprezece").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.doisprezeceA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "doisprezece", following the same rule, with the JSON reparsed on every focus
            // change.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("doisprezece") && !publicatiiJSON.getString("doisprezece").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.treisprezeceA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "treisprezece". Trace: with {"treisprezece":"TRUE"} stored, the text is not
            // "false", so blur gives bold.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("treisprezece") && !publicatiiJSON.getString("treisprezece").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.paisprezeceA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "paisprezece". The focused look takes priority over any stored value, so
            // selection state is visible only when the tile is not focused.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("paisprezece") && !publicatiiJSON.getString("paisprezece").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.cincisprezeceA).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "cincisprezece", the last A tile wired for focus, completing the fifteen.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (publicatiiJSON.has("cincisprezece") && !publicatiiJSON.getString("cincisprezece").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        /**
         *  Setup preferences for second tab
         * */

        findViewById(R.id.unuB).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Focus handler for unuB. It uses the same rules as the A tiles but judges from
            // "topicuri", so unuA and unuB can look different for the same key word.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (topicuriJSON.has("unu") && !topicuriJSON.getString("unu").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.doiB).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "doi" in "topicuri". Trace: with {"doi":false} stored, blur gives white; after a
            // click stores true, the next blur gives bold.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (topicuriJSON.has("doi") && !topicuriJSON.getString("doi").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.treiB).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "trei" in "topicuri". Gaining focus shows the selected background whatever is
            // stored.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (topicuriJSON.has("trei") && !topicuriJSON.getString("trei").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.patruB).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "patru" in "topicuri". If either stored string fails to parse, the background is
            // left unchanged.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (topicuriJSON.has("patru") && !topicuriJSON.getString("patru").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.cinciB).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "cinci" in "topicuri". Any present value except "false", ignoring case, gives
            // bold on blur.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (topicuriJSON.has("cinci") && !topicuriJSON.getString("cinci").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.saseB).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "sase" in "topicuri". Only the background changes; the typeface set by the last
            // updateTV call remains.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (topicuriJSON.has("sase") && !topicuriJSON.getString("sase").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.sapteB).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "sapte" in "topicuri", with the same three-way choice as the other tiles.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (topicuriJSON.has("sapte") && !topicuriJSON.getString("sapte").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.optB).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "opt" in "topicuri". An absent key gives white on blur.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (topicuriJSON.has("opt") && !topicuriJSON.getString("opt").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.nouaB).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Key "noua" in "topicuri", the ninth and last B focus handler.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String publicatiiString = sharedPreferences.getString("publicatii", "{}");
                String topicuriString = sharedPreferences.getString("topicuri", "{}");
                JSONObject publicatiiJSON = null;
                JSONObject topicuriJSON = null;
                try {
                    publicatiiJSON = new JSONObject(publicatiiString);
                    topicuriJSON = new JSONObject(topicuriString);

                    if (hasFocus) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_selected));
                    } else if (topicuriJSON.has("noua") && !topicuriJSON.getString("noua").equalsIgnoreCase("false")) {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                    } else {
                        view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_white));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /*
    * Set UI colors according to selected theme
    * */
    void updateUiForSelectedTheme() {
        // The default "" matches no theme, so when no theme name is stored the back button keeps
        // the icon from the layout.
        String theme = getSharedPreferences("avi", MODE_PRIVATE).getString("theme_name", "");
        // Only "white", compared ignoring case, swaps the icon. There is no branch for other names
        // and nothing here sets the icon back.
        if (theme.equalsIgnoreCase("white")) {
            ((ImageView) findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
        }
    }

    /* Desenam cate 'backgrounducri' avem de afisat in cele 2 preference-uri */
    public void drawBackgrounds(){

        // Indices 0 to 14 cover every A tile, and updatePreferences maps each one to a key word
        // and a view. Passing false makes it paint only: nothing is written, and keys not yet
        // stored leave their tile untouched.
        for(int i = 0; i < 15; i++){
            updatePreferences(i,"publicatii", false);
        }

        // Only indices 0 to 8 for "topicuri", because updatePreferences finds a B view only for
        // those. A higher index would leave the view null, and the paint-only path skips a null
        // view.
        for(int i = 0; i < 9; i++){
            updatePreferences(i,"topicuri", false);
        }
    }

    /**
     * Plays the shared transition after the default back handling has finished the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_in,R.anim.transition_out);
    }

    /**
     * Back button handler. It clears MainActivity.recordOnResume, a static flag on MainActivity,
     * before finishing, so the false set here stays visible to code that reads it after this
     * screen closes.
     */
    public void back(View view){
        MainActivity.recordOnResume = false;
        // overridePendingTransition comes right after finish so that it applies to this closing
        // animation.
        finish();
        overridePendingTransition(R.anim.transition_in,R.anim.transition_out);
    }

    /**
     * Starts another instance of this same activity on top of the current one. The new instance
     * reads the same preference file, so it shows the same choices.
     */
    public void stiri(View view){
        startActivity(new Intent(SettingsStiriActivity.this,SettingsStiriActivity.class));
    }

    /**
     * Returns the stored JSON string for a preference key, or "{}" when the value cannot be an
     * object. The default is the device language code, for example "en", which neither starts with
     * "{" nor ends with "}", so a missing key also ends up as "{}".
     */
    public String getInfo(String preference){

        // Reads through the application context; the name "avi" with MODE_PRIVATE names the same
        // file the activity's own getSharedPreferences calls use.
        String info  = getApplicationContext().getSharedPreferences("avi",MODE_PRIVATE).getString(preference, Locale.getDefault().getLanguage());
        if(info!=null){
            // The fallback applies only when both ends fail. A value that only starts with "{" or
            // only ends with "}" is returned unchanged, and if it is not valid JSON the caller's
            // new JSONObject throws into its catch. Trace: "{\"unu\":true}" passes through; "en"
            // becomes "{}".
            if(!info.startsWith("{")&&!info.endsWith("}")){
                return "{}";
            }else return info;
        }else{
            return "{}";
        }
    }

    /**
     * Paints a tile's selected state. True gives the bold background and bold typeface; false
     * gives the gray background and the default typeface. Both properties are always set together,
     * so a tile never keeps half of an earlier state.
     */
    public void updateTV(TextView tv, boolean selected){
        if(selected){
            tv.setBackgroundResource(R.drawable.suggestion_bg_bold);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        } else{
            tv.setBackgroundResource(R.drawable.suggestion_bg_gray);
            tv.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Maps an index and a preference name to a JSON key and a tile, then either toggles and saves
     * (onClick true) or only paints (onClick false). Indices 0 to 8 have a tile in both grids and
     * 9 to 14 only in "publicatii". Any other index leaves the key as "" and the view null. Any
     * preference name other than "publicatii", compared ignoring case, selects the B tiles.
     */
    public void updatePreferences(int varianta, String preference, boolean onClick){
        // Stays "" when no index branch matches, that is, for an index outside 0 to 14.
        String key = "";
        // getInfo has already replaced a missing value, or one without brace ends, with "{}".
        String preferencesJson = getInfo(preference);
        TextView tv = null;

        try {
            // A string that passed getInfo's check but is still not valid JSON throws here, and
            // the whole call ends in the catch with no paint and no write.
            JSONObject jsonWithPreferences = new JSONObject(preferencesJson);

            if(varianta == 0){
                // Index 0 is "unu". These key words must stay identical to the ones the listeners
                // in setupFocusChangedListener read and write, since both paths share the same
                // JSON.
                key = "unu";

                /*
                 Determinam ce textView editam, A  = publicatii
                                                B  = topicuri
                 */

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.unuA);
                else tv = findViewById(R.id.unuB);
            }
            else if(varianta == 1){
                // Index 1 maps to "doi"; the A or B tile is chosen by the preference name just
                // below.
                key = "doi";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.doiA);
                else tv = findViewById(R.id.doiB);
            }
            else if(varianta == 2){
                // Index 2 maps to "trei" in either grid.
                key = "trei";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.treiA);
                else tv = findViewById(R.id.treiB);
            }
            else if(varianta == 3){
                // Index 3 maps to "patru" in either grid.
                key = "patru";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.patruA);
                else tv = findViewById(R.id.patruB);
            }
            else if(varianta == 4){
                // Index 4 maps to "cinci" in either grid.
                key = "cinci";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.cinciA);
                else tv = findViewById(R.id.cinciB);

            }
            else if(varianta == 5){
                // Index 5 maps to "sase" in either grid.
                key = "sase";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.saseA);
                else tv = findViewById(R.id.saseB);
            }
            else if(varianta == 6){
                // Index 6 maps to "sapte" in either grid.
                key = "sapte";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.sapteA);
                else tv = findViewById(R.id.sapteB);
            }
            else if(varianta == 7){
                // Index 7 maps to "opt" in either grid.
                key = "opt";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.optA);
                else tv = findViewById(R.id.optB);
            }
            else if(varianta == 8){
                // Index 8 maps to "noua", the last index with a B tile.
                key = "noua";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.nouaA);
                else tv = findViewById(R.id.nouaB);
            }
            else if(varianta == 9){
                // From index 9 on, only the A grid has tiles. For "topicuri" the key is still set
                // but tv stays null.
                key = "zece";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.zeceA);
            }
            else if(varianta == 10){
                // Index 10 maps to "unsprezece", A grid only.
                key = "unsprezece";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.unsprezeceA);
            }
            else if(varianta == 11){
                // Index 11 maps to "doisprezece", A grid only.
                key = "doisprezece";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.doisprezeceA);
            }
            else if(varianta == 12){
                // Index 12 maps to "treisprezece", A grid only.
                key = "treisprezece";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.treisprezeceA);
            }
            else if(varianta == 13){
                // Index 13 maps to "paisprezece", A grid only.
                key = "paisprezece";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.paisprezeceA);
            }
            else if(varianta == 14){
                // Index 14 maps to "cincisprezece", the highest index handled.
                key = "cincisprezece";

                if(preference.equalsIgnoreCase("publicatii"))
                    tv = findViewById(R.id.cincisprezeceA);
            }

            // Toggle path, using the same three-way rule as the click listeners: a value reading
            // "true" becomes false, anything else becomes true, and a missing key becomes true.
            if(onClick){
                if (jsonWithPreferences.has(key)) {
                    boolean selected;

                    // Trace: stored true is read as "true", so selected is false and the tile
                    // turns gray; stored false is read as "false", so selected is true and the
                    // tile turns bold.
                    if(jsonWithPreferences.getString(key).equalsIgnoreCase("true"))
                        selected = false;
                    else selected = true;

                    // Replaces the old value, whatever its type, with a boolean, so after one
                    // toggle the key always holds true or false.
                    jsonWithPreferences.put(key, selected);

                    // The null check lets an index without a tile still update the stored JSON.
                    if(tv!=null)
                        updateTV(tv, selected);
                } else {
                    // First selection of a key: it is stored as true and the tile is painted bold.
                    jsonWithPreferences.put(key, true);
                    updateTV(tv, true);
                }
                // Commits the whole object under the same preference name it was read from,
                // keeping every other key as parsed.
                SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                editor.putString(preference,jsonWithPreferences.toString());
                editor.commit();
            }
            else{
                // Paint-only path. An absent key leaves the tile as the layout drew it; a present
                // key paints bold only for "true" in any case, and gray for anything else. Trace:
                // {"doi":false} gives a gray doiA, and {} leaves it untouched.
                if(jsonWithPreferences.has(key)) {
                    boolean status = jsonWithPreferences.getString(key).equalsIgnoreCase("true");
                    if(tv!=null)
                        updateTV(tv, status);
                }
            }

        } catch (JSONException e) {
            // Parse failures are printed and otherwise ignored, so the tile and the stored value
            // stay as they were.
            e.printStackTrace();
        }
    }

    /**
     * Toggles "unu" in "publicatii" through updatePreferences with index 0. The View parameter
     * fits the form Android uses for methods named in a layout's onClick attribute; the view
     * passed in is not read, and the tile is found again by id.
     */
    public void unuA(View view){
        updatePreferences(0,"publicatii", true);
    }

    /**
     * Index 1: toggles "doi" in "publicatii" and repaints doiA.
     */
    public void doiA(View view){
        updatePreferences(1,"publicatii", true);
    }

    /**
     * Index 2: toggles "trei" in "publicatii" and repaints treiA.
     */
    public void treiA(View view){
        updatePreferences(2,"publicatii", true);
    }

    /**
     * Index 3: toggles "patru" in "publicatii" and repaints patruA.
     */
    public void patruA(View view){
        updatePreferences(3,"publicatii", true);
    }

    /**
     * Index 4: toggles "cinci" in "publicatii" and repaints cinciA.
     */
    public void cinciA(View view){
        updatePreferences(4,"publicatii", true);
    }

    /**
     * Index 5: toggles "sase" in "publicatii" and repaints saseA.
     */
    public void saseA(View view){
        updatePreferences(5,"publicatii", true);
    }

    /**
     * Index 6: toggles "sapte" in "publicatii" and repaints sapteA.
     */
    public void sapteA(View view){
        updatePreferences(6,"publicatii", true);
    }

    /**
     * Index 7: toggles "opt" in "publicatii" and repaints optA.
     */
    public void optA(View view){
        updatePreferences(7,"publicatii", true);
    }

    /**
     * Index 8: toggles "noua" in "publicatii" and repaints nouaA.
     */
    public void nouaA(View view){
        updatePreferences(8,"publicatii", true);
    }

    /**
     * Index 9: toggles "zece", the first index that has no B tile.
     */
    public void zeceA(View view){
        updatePreferences(9,"publicatii", true);
    }

    /**
     * Index 10: toggles "unsprezece" in "publicatii".
     */
    public void unsprezeceA(View view){
        updatePreferences(10,"publicatii", true);
    }

    /**
     * Index 11: toggles "doisprezece" in "publicatii".
     */
    public void doisprezeceA(View view){
        updatePreferences(11,"publicatii", true);
    }

    /**
     * Index 12: toggles "treisprezece" in "publicatii".
     */
    public void treisprezeceA(View view){
        updatePreferences(12,"publicatii", true);
    }

    /**
     * Index 13: toggles "paisprezece" in "publicatii".
     */
    public void paisprezeceA(View view){
        updatePreferences(13,"publicatii", true);
    }

    /**
     * Index 14: toggles "cincisprezece", the last A tile.
     */
    public void cincisprezeceA(View view){
        updatePreferences(14,"publicatii", true);
    }

    /**
     * Index 0 with "topicuri": toggles "unu" in the B grid and repaints unuB, leaving "publicatii"
     * untouched.
     */
    public void unuB(View view){
        updatePreferences(0,"topicuri", true);
    }

    /**
     * Index 1 with "topicuri": toggles "doi" and repaints doiB.
     */
    public void doiB(View view){
        updatePreferences(1,"topicuri", true);
    }

    /**
     * Index 2 with "topicuri": toggles "trei" and repaints treiB.
     */
    public void treiB(View view){
        updatePreferences(2,"topicuri", true);
    }

    /**
     * Index 3 with "topicuri": toggles "patru" and repaints patruB.
     */
    public void patruB(View view){
        updatePreferences(3,"topicuri", true);
    }

    /**
     * Index 4 with "topicuri": toggles "cinci" and repaints cinciB.
     */
    public void cinciB(View view){
        updatePreferences(4,"topicuri", true);
    }

    /**
     * Index 5 with "topicuri": toggles "sase" and repaints saseB.
     */
    public void saseB(View view){
        updatePreferences(5,"topicuri", true);
    }

    /**
     * Index 6 with "topicuri": toggles "sapte" and repaints sapteB.
     */
    public void sapteB(View view){
        updatePreferences(6,"topicuri", true);
    }

    /**
     * Index 7 with "topicuri": toggles "opt" and repaints optB.
     */
    public void optB(View view){
        updatePreferences(7,"topicuri", true);
    }

    /**
     * Index 8 with "topicuri": toggles "noua", the highest index that has a B tile.
     */
    public void nouaB(View view){
        updatePreferences(8,"topicuri", true);
    }
}
