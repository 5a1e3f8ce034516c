/*
 * Shows a screen of eight command sections, each a box with a collapsible subtext and an arrow
 * image, plus a next button. On creation it applies the theme and the orientation from the "avi"
 * preferences, reads an introduction and all section headings aloud through the TTS instance, and
 * hides the boxes whose skills are absent from the stored active-skills list. Touch clicks go
 * through genericClick, which toggles one section and collapses the others. With the joystick
 * setting on, dispatchKeyEvent moves a selection index from 0 to 8 through changeFocus, where 8
 * marks the next button. Hiding or showing a section first cancels speech and media playback, and
 * next leaves for either the main screen or the loading screen.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.PlayMedia;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activitatea care prezinta comenzile disponibile si le anunta vocal.
 */
public class ComandsActivity extends AppCompatActivity {

    /**
     * The eight subtext and arrow pairs are addressed by index 0 to 7 in changeFocus, hideSubtexts
     * and genericClick; index n uses the (n+1)-th pair.
     */
    TextView firstSubtext;
    ImageView drop1;

    TextView secondSubtext;
    ImageView drop2;

    TextView thirdSubtext;
    ImageView drop3;

    TextView forthSubtext;
    ImageView drop4;

    TextView fifthSubtext;
    ImageView drop5;

    TextView sixthSubtext;
    ImageView drop6;

    TextView seventhSubtext;
    ImageView drop7;

    TextView eightSubtext;
    ImageView drop8;

    /**
     * Box n wraps section n; boxes 0, 2 and 7 may be set GONE in initialSetup, and changeFocus
     * steps over them when they are.
     */
    LinearLayout box0;
    LinearLayout box1;
    LinearLayout box2;
    LinearLayout box3;
    LinearLayout box4;
    LinearLayout box5;
    LinearLayout box6;
    LinearLayout box7;

    /**
     * Joystick index 8 marks this view as selected by swapping its background, since it has no
     * subtext of its own.
     */
    TextView next;

    /**
     * Application context, used by dispatchKeyEvent to read the joystick preference and the
     * key-code strings on every key event.
     */
    Context context;

    TTS tts;
    SharedPreferences sharedPreferences;

    /**
     * Current joystick selection: 0 to 7 for sections, 8 for the next button; changeFocus reads it
     * as the old index before overwriting it.
     */
    int previousSelection;
    ScrollView mainScroll;

    /**
     * Metoda apelata la crearea activitatii si responsabila cu pregatirea interfetei in functie de tema si orientarea ecranului.
     * @param savedInstanceState ultima stare salvata a activitatii.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_comands);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
        // A stored 0, which is also the default when unset, gives portrait; any other value gives
        // landscape.
        int direction = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0);
        if (direction == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        context = getApplicationContext();
        // The TTS instance must be set before initialSetup runs, because initialSetup starts
        // speaking and may call changeFocus, which cancels and plays speech.
        tts = Tutorial1Activity.getTts();
        if (tts == null) {
            tts = TTS.getInstance();
        }
        initialSetup();
        updateUiForSelectedTheme();
    }

    /**
     * In aceasta metoda se initializeaza variabilele folosite in clasa.
     */
    void initialSetup() {
        firstSubtext = findViewById(R.id.firstSubtext);
        drop1 = findViewById(R.id.drop1);

        secondSubtext = findViewById(R.id.secondSubtext);
        drop2 = findViewById(R.id.drop2);

        thirdSubtext = findViewById(R.id.thirdSubtext);
        drop3 = findViewById(R.id.drop3);

        forthSubtext = findViewById(R.id.forthSubtext);
        drop4 = findViewById(R.id.drop4);

        fifthSubtext = findViewById(R.id.fifthSubtext);
        drop5= findViewById(R.id.drop5);

        sixthSubtext = findViewById(R.id.sixthSubtext);
        drop6 = findViewById(R.id.drop6);

        seventhSubtext = findViewById(R.id.seventhSubtext);
        drop7 = findViewById(R.id.drop7);

        eightSubtext = findViewById(R.id.eightSubtext);
        drop8 = findViewById(R.id.drop8);

        box0 = findViewById(R.id.box0);
        box1 = findViewById(R.id.box1);
        box2 = findViewById(R.id.box2);
        box3 = findViewById(R.id.box3);
        box4 = findViewById(R.id.box4);
        box5 = findViewById(R.id.box5);
        box6 = findViewById(R.id.box6);
        box7 = findViewById(R.id.box7);

        next = findViewById(R.id.next);

        mainScroll = findViewById(R.id.main_scroll);
        // Starts the list at its top so the first visible section is in view.
        mainScroll.smoothScrollTo(0, 0);

        // Speaks the whole introduction at once; the listener callbacks do nothing, so nothing
        // waits for the speech to finish.
        if(tts != null){
            tts.playText(buildString(), null, ComandsActivity.this, new TTSListener() {
                @Override
                public void onStart(String text) {

                }

                @Override
                public void onCompletion(String text) {

                }
            });
        }

        // The skills are stored as a bracketed, comma-separated list: "[1,3]" loses its brackets
        // and splits into "1" and "3". The default "[]" gives a single empty entry, so no skill
        // matches and boxes 0, 2 and 7 are all hidden. Matching below is exact, with no trimming
        // of entries.
        String activeSkillsText = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("device_active_skills", "[]");
        activeSkillsText = activeSkillsText.substring(1, activeSkillsText.length()-1);
        List<String> activeSkills = new ArrayList<String>(Arrays.asList(activeSkillsText.split(",")));
        previousSelection = 0;

        // Skill "1" controls box0, skill "21" box2 and skill "3" box7; the other boxes are always
        // shown.
        if (!activeSkills.contains("1")) {
            box0.setVisibility(View.GONE);
        }
        if (!activeSkills.contains("21")) {
            box2.setVisibility(View.GONE);
        }
        if (!activeSkills.contains("3")) {
            box7.setVisibility(View.GONE);
        }

        // Chooses the starting joystick index: 0 normally, 2 when box2 is hidden, and 1 when box1
        // is hidden, with the later check winning. From 2 with box2 hidden, changeFocus(2) takes
        // direction -1 and lands on 1.
        if (box2.getVisibility() == View.GONE) {
            previousSelection = 2;
        }
        if (box1.getVisibility() == View.GONE) {
            previousSelection = 1;
        }
        // The initial highlight and its spoken subtext happen only in joystick mode; touch users
        // start with every section collapsed.
        if(getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled",0) == 1) {
            changeFocus(previousSelection);
        }
    }

    /**
     * Collapses the old selection, moves to the new index while stepping over hidden boxes, then
     * expands and scrolls to the result. Example: moving down from 6 to 7 with box7 hidden gives 7
     * + 1 = 8, the next button; moving up from 3 to 2 with box2 hidden gives 2 - 1 = 1.
     */
    void changeFocus(int selected){
        int direction;
        // Direction is +1 for a downward move and -1 otherwise, including a call with the same
        // index as the current one.
        if (previousSelection < selected) {
            direction = 1;
        } else {
            direction = -1;
        }

        // The old index is still in previousSelection here, so this branch collapses whatever was
        // expanded or highlighted before.
        if (previousSelection == 0) {
            hideSubtext(firstSubtext, drop1);
        } else if (previousSelection == 1) {
            hideSubtext(secondSubtext, drop2);
        } else if (previousSelection == 2) {
            hideSubtext(thirdSubtext, drop3);
        } else if (previousSelection == 3) {
            hideSubtext(forthSubtext, drop4);
        } else if (previousSelection == 4) {
            hideSubtext(fifthSubtext, drop5);
        } else if (previousSelection == 5) {
            hideSubtext(sixthSubtext, drop6);
        } else if (previousSelection == 6) {
            hideSubtext(seventhSubtext, drop7);
        } else if (previousSelection == 7) {
            hideSubtext(eightSubtext, drop8);
        } else if (previousSelection == 8) {
            next.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_bg));
        }
        // The skip checks run in the order 7, 2, 0 and each moves at most one step, so a landing
        // on a hidden box0 always becomes 1 whatever the direction.
        previousSelection = selected;
        if(previousSelection == 7 && box7.getVisibility() == View.GONE){
            previousSelection = previousSelection + direction;
        }
        if( previousSelection == 2 && box2.getVisibility() == View.GONE){
            previousSelection = previousSelection + direction;
        }
        if(previousSelection == 0 && box0.getVisibility() == View.GONE){
            if (box0.getVisibility() == View.GONE) {
                previousSelection = 1;
            } else {
                previousSelection = 0;
            }
        }

        // Expanding the new section also speaks its subtext through showSubtext; index 8 only
        // highlights the next button.
        if (previousSelection == 0) {
            showSubtext(firstSubtext, drop1);
            focusOnView(mainScroll, box0);
        } else if (previousSelection == 1) {
            showSubtext(secondSubtext, drop2);
            focusOnView(mainScroll, box1);
        } else if (previousSelection == 2) {
            showSubtext(thirdSubtext, drop3);
            focusOnView(mainScroll, box2);
        } else if (previousSelection == 3) {
            showSubtext(forthSubtext, drop4);
            focusOnView(mainScroll, box3);
        } else if (previousSelection == 4) {
            showSubtext(fifthSubtext, drop5);
            focusOnView(mainScroll, box4);
        } else if (previousSelection == 5) {
            showSubtext(sixthSubtext, drop6);
            focusOnView(mainScroll, box5);
        } else if (previousSelection == 6) {
            showSubtext(seventhSubtext, drop7);
            focusOnView(mainScroll, box6);
        } else if (previousSelection == 7) {
            showSubtext(eightSubtext, drop8);
            focusOnView(mainScroll, box7);
        } else if (previousSelection == 8) {
            next.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_bg_selected));
        }
    }

    /**
     * In joystick mode only key-up events act, and the key codes are parsed from string resources
     * as integers. Up works from indexes 1 to 8 and down from 0 to 7, so the selection stays
     * within 0 to 8. Every key event is consumed by returning true, so none reaches the views or
     * the default handling while the setting is on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(context.getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled",0) == 1) {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_up)))) {
                if (previousSelection >= 1 && previousSelection <= 8) {
                    changeFocus(previousSelection - 1);
                }
            }

            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_down)))) {
                if (previousSelection >= 0 && previousSelection <= 7) {
                    changeFocus(previousSelection + 1);
                }
            }
            // OK acts only when the next button is selected; on a section it does nothing.
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_ok))) && (previousSelection == 8))
                next(null);
        } else {
            // With the remote off, keys go on to Android (Back closes the screen).
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Posts the scroll to the current thread's message queue so it runs after the visibility
     * changes made in the same changeFocus call, reading the view's top position at that later
     * moment.
     */
    private final void focusOnView(final ScrollView scroll, final View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scroll.smoothScrollTo(0, view.getTop());
            }
        });
    }

    /**
     * Aceasta metoda este responsabila cu schimbarea imaginilor in functie de tema selectata.
     */
    void updateUiForSelectedTheme() {
        // Only the "white" and "mint" themes change images; any other name, including the empty
        // default, keeps the layout's images. White also swaps the eight section icons, while mint
        // only changes the arrows.
        String theme_name = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
        ImageView imageView;
        if (theme_name.equalsIgnoreCase("white")) {
                    ((ImageView) findViewById(R.id.drop1)).setImageResource(R.drawable.drop_down_white);
                    ((ImageView) findViewById(R.id.drop2)).setImageResource(R.drawable.drop_down_white);
                    ((ImageView) findViewById(R.id.drop3)).setImageResource(R.drawable.drop_down_white);
                    ((ImageView) findViewById(R.id.drop4)).setImageResource(R.drawable.drop_down_white);
                    ((ImageView) findViewById(R.id.drop5)).setImageResource(R.drawable.drop_down_white);
                    ((ImageView) findViewById(R.id.drop6)).setImageResource(R.drawable.drop_down_white);
                    ((ImageView) findViewById(R.id.drop7)).setImageResource(R.drawable.drop_down_white);
                    ((ImageView) findViewById(R.id.drop8)).setImageResource(R.drawable.drop_down_white);
                    imageView = findViewById(R.id.contact);
                    imageView.setImageResource(R.drawable.contact_white);
                    imageView = findViewById(R.id.mesaje);
                    imageView.setImageResource(R.drawable.mesaje_white);
                    imageView = findViewById(R.id.setari);
                    imageView.setImageResource(R.drawable.setari_white);
                    imageView = findViewById(R.id.noutati);
                    imageView.setImageResource(R.drawable.noutati_white);
                    imageView = findViewById(R.id.tv);
                    imageView.setImageResource(R.drawable.tv_white);
                    imageView = findViewById(R.id.meeting);
                    imageView.setImageResource(R.drawable.meeting_white);
                    imageView = findViewById(R.id.music);
                    imageView.setImageResource(R.drawable.music_white);
                    imageView = findViewById(R.id.maps);
                    imageView.setImageResource(R.drawable.maps_white);
                } else if (theme_name.equalsIgnoreCase("mint")) {
                    ((ImageView) findViewById(R.id.drop1)).setImageResource(R.drawable.drop_down_mint);
                    ((ImageView) findViewById(R.id.drop2)).setImageResource(R.drawable.drop_down_mint);
                    ((ImageView) findViewById(R.id.drop3)).setImageResource(R.drawable.drop_down_mint);
                    ((ImageView) findViewById(R.id.drop4)).setImageResource(R.drawable.drop_down_mint);
                    ((ImageView) findViewById(R.id.drop5)).setImageResource(R.drawable.drop_down_mint);
                    ((ImageView) findViewById(R.id.drop6)).setImageResource(R.drawable.drop_down_mint);
                    ((ImageView) findViewById(R.id.drop7)).setImageResource(R.drawable.drop_down_mint);
                    ((ImageView) findViewById(R.id.drop8)).setImageResource(R.drawable.drop_down_mint);
                }
    }

    /**
     * In aceasta metoda se realizeaza compozitia textului ce urmeaza sa fie anuntat folosind clasa TTS.
     * @return - textul construit
     */
    private String buildString(){
        // Joins an introduction and eight headings, each followed by a period so that the speech
        // pauses between them.
        StringBuilder spokenText = new StringBuilder();
        spokenText.append(getResources().getString(R.string.descopera)).append(".");
        spokenText.append(getResources().getString(R.string.apeleaza_contacte)).append(".");
        spokenText.append(getResources().getString(R.string.trimite_mesaje)).append(".");
        spokenText.append(getResources().getString(R.string.setari)).append(".");
        spokenText.append(getResources().getString(R.string.noutati)).append(".");
        spokenText.append(getResources().getString(R.string.tv)).append(".");
        spokenText.append(getResources().getString(R.string.meeting)).append(".");
        spokenText.append(getResources().getString(R.string.music)).append(".");
        spokenText.append(getResources().getString(R.string.maps)).append(".");

        return spokenText.toString();
    }

    /**
     * In momentul in care se apasa peste butonul de next, se afiseaza urmatoarea activitate in functie de setarea device_chat_tv.
     * @param view referinta la view-ul selectat
     */
    public void next(View view){
        // Speech and media are stopped before leaving so that nothing keeps playing over the next
        // screen.
        tts.cancel();
        PlayMedia.DestroyMediaPlayer();

        sharedPreferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
        // A stored 0, the default, opens MainActivity, and any other value opens
        // MainLoadingActivity; both use flags that clear the current task. Only the first branch
        // also turns off the transition animation and finishes this activity itself.
        if(getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_chat_tv", 0) == 0) {
            Intent newIntent = new Intent(this, MainActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(newIntent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            Intent newIntent = new Intent(this, MainLoadingActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(newIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Plays the same transition animation as on entry when the screen is closed with Back.
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_in,R.anim.transition_out);
    }

    /**
     * In aceasta metoda se opresc fisierul media declansat anterior precum si anuntarea textului, apoi se ascunde subtextul.
     */
    private void hideSubtext(TextView subtext, ImageView dropImage) {
        // Every collapse cancels speech and media, even for a section that is already hidden, so
        // hideSubtexts silences any ongoing announcement.
        tts.cancel();
        PlayMedia.DestroyMediaPlayer();

        subtext.setVisibility(View.GONE);
        String theme_name = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
        // The arrow returns to the down variant that matches the theme; unknown theme names use
        // the default down arrow.
        if(theme_name.equalsIgnoreCase("white"))
            dropImage.setImageResource(R.drawable.drop_down_white);
        else if(theme_name.equalsIgnoreCase("mint"))
            dropImage.setImageResource(R.drawable.drop_down_mint);
        else
            dropImage.setImageResource(R.drawable.drop_down);
    }

    /**
     * In aceasta metoda se afiseaza subtextul si se anunta printr-un apel al functiei TTS.
     * @param subtext reprezinta textul ce urmeaza a fi afisat sub titlu.
     */
    private void showSubtext(TextView subtext, ImageView dropImage) {
        // Cancels the previous announcement first so that only the newly shown subtext is spoken.
        tts.cancel();
        PlayMedia.DestroyMediaPlayer();

        subtext.setVisibility(View.VISIBLE);
        String theme_name = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
        if(theme_name.equalsIgnoreCase("white"))
            dropImage.setImageResource(R.drawable.drop_up_white);
        else if(theme_name.equalsIgnoreCase("mint"))
            dropImage.setImageResource(R.drawable.drop_up_mint);
        else
            dropImage.setImageResource(R.drawable.drop_up);
        // Speaks the subtext's displayed text; the listener callbacks are empty, so nothing
        // follows the end of the speech.
        tts.playText(subtext.getText().toString(), null, ComandsActivity.this, new TTSListener() {
            @Override
            public void onStart(String text) {

            }

            @Override
            public void onCompletion(String text) {

            }
        });
    }

    /**
     * Metoda ascunde toate subtextele, cu exceptia celui selectat.
     * @param selected reprezinta pozitia subtextului ce nu va fi ascuns.
     */
    public void hideSubtexts(int selected){
        // A selected value outside 0 to 7 collapses all eight sections.
        if (selected != 0)
            hideSubtext(firstSubtext, drop1);

        if (selected != 1)
            hideSubtext(secondSubtext, drop2);

        if (selected != 2)
            hideSubtext(thirdSubtext, drop3);

        if (selected != 3)
            hideSubtext(forthSubtext, drop4);

        if (selected != 4)
            hideSubtext(fifthSubtext, drop5);

        if (selected != 5)
            hideSubtext(sixthSubtext, drop6);

        if (selected != 6)
            hideSubtext(seventhSubtext, drop7);

        if (selected != 7)
            hideSubtext(eightSubtext, drop8);
    }

    /**
     * Afiseaza sau ascunde subtextul corespunzator pozitiei din tag-ul view-ului apasat.
     * @param view referinta la view-ul selectat.
     */
    public void genericClick(View view) {
        // The first pair is the fallback for a tag outside 0 to 7. The tag must hold an integer
        // string: a null tag throws NullPointerException and a non-numeric one
        // NumberFormatException.
        TextView selectedSubtext = firstSubtext;
        ImageView dropImage = drop1;
        String tag = view.getTag().toString();
        int position = Integer.parseInt(tag);

        // Collapses every other section first, which leaves the clicked section's visibility
        // untouched so it can decide the toggle below.
        hideSubtexts(position);

        if (position == 0){
            selectedSubtext = firstSubtext;
            dropImage = drop1;
        } else if (position == 1) {
            selectedSubtext = secondSubtext;
            dropImage = drop2;
        } else if (position == 2) {
            selectedSubtext = thirdSubtext;
            dropImage = drop3;
        } else if (position == 3) {
            selectedSubtext = forthSubtext;
            dropImage = drop4;
        } else if (position == 4) {
            selectedSubtext = fifthSubtext;
            dropImage = drop5;
        } else if (position == 5) {
            selectedSubtext = sixthSubtext;
            dropImage = drop6;
        } else if (position == 6) {
            selectedSubtext = seventhSubtext;
            dropImage = drop7;
        } else if (position == 7) {
            selectedSubtext = eightSubtext;
            dropImage = drop8;
        }

        // A visible section collapses and a hidden one expands and is spoken; previousSelection is
        // not updated, so touch and joystick selections are tracked separately.
        if (selectedSubtext.getVisibility() == View.VISIBLE){
            hideSubtext(selectedSubtext,dropImage);
        } else {
            showSubtext(selectedSubtext,dropImage);
        }
    }
}
