/*
 * Shows the phone contacts whose names loosely match a spoken name, and lets the user pick one by
 * tapping or by saying an ordinal, then either places a call or hands off to SmsActivity. onCreate
 * reads the intent extras and builds the list through getContactList. That method filters and
 * scores each phone row with checkName, which matches word by word using a same-first-letter rule
 * and Levenshtein distance, and it merges rows that share a formatted name. With no match or
 * several matches the activity speaks a prompt and listens again; with exactly one match it acts
 * at once. A newly spoken name relaunches this activity with its own intent plus old_search and
 * attempt_no_2, so the search state travels in intent extras. call() may go through
 * SimChooserActivity, and the chosen_name and chosen_number fields carry the target across that
 * round trip to onActivityResult.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.skills.CallSkill;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.MyContact;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.VoiceNameListener;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taps and spoken ordinals both end in onItemClick; the voice path calls it directly with null
 * views, so that method may rely only on the position argument.
 */
public class ContactChooserActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    String TAG = "ContactChooserActivity";
    ListView listView;
    ImageView allview_button;
    ImageView allview_button_bg, allview_button_bg2;
    TextView infoTextView;
    VoiceManager voiceManager;

    /**
     * The adapter wraps this list, so positions passed to onItemClick index straight into it.
     */
    ArrayList<MyContact> contacts;
    ContactAdapter adapter;

    /**
     * Used to build the relaunch search in onName. It is blanked after the header text is set when
     * there are zero or one matches.
     */
    String search_text;
    String action, sms_text, chosen_app;
    /**
     * Filled by call() so that the TTS completion callback and onActivityResult can still reach
     * the target after an asynchronous step.
     */
    String chosen_name = "", chosen_number = "";
    /**
     * Request code that onActivityResult uses to recognise the reply from SimChooserActivity.
     */
    int SimChooserCode = 111;
    int MY_PERMISSIONS_REQUEST = 222;

    SharedPreferences sharedPreferences;

    /**
     * When true, checkName needs a whole-string match ignoring case instead of the fuzzy per-word
     * match.
     */
    boolean attempt_no_2 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);

        MainActivity.recordOnResume = false;

        setContentView(R.layout.activity_contact_chooser);
        // The self-relaunch in onName sets cancel_animation, so the entry transition only plays
        // when the activity is first opened.
        if (!getIntent().getBooleanExtra("cancel_animation", false))
            overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

        // Keeps the screen on while the activity waits for the user to speak or tap.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        listView = findViewById(R.id.listView);
        infoTextView = findViewById(R.id.textView);
        listView.setOnItemClickListener(this);

        search_text = getIntent().getStringExtra("name");
        action = getIntent().getStringExtra("action");
        chosen_app = getIntent().getStringExtra("chosen_app");
        attempt_no_2 =  getIntent().getBooleanExtra("attempt_no_2", false);
        sms_text = getIntent().getStringExtra("text");

        MainActivity.recordOnResume = false;

        // If the messaging app named by this package was asked for and is not installed, the store
        // listing opens instead. When no market handler exists, the web listing is used.
        if (chosen_app != null && !appInstalledOrNot("com.whatsapp", getApplicationContext()) && action.equalsIgnoreCase("sms") && chosen_app.equalsIgnoreCase("whatsapp")){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                //no Play Store app, open the web page instead
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp"));
                startActivity(intent);
            }
            finish();
        }

        sharedPreferences = getSharedPreferences("avi", MODE_PRIVATE);

        // Search with the text as received; on a relaunch from onName this may be the old search
        // plus the newly heard word.
        contacts = getContactList(search_text, this, attempt_no_2);

        // Fallback for a refinement that found nobody. For example, if "ana" found two rows and
        // the user then said "maria", the relaunch searches "ana maria"; with no hits it searches
        // the saved old_search "ana" again, so the earlier list comes back.
        if (contacts.size() == 0 && getIntent().getStringExtra("old_search") != null && !getIntent().getStringExtra("old_search").equalsIgnoreCase("")){
            search_text = getIntent().getStringExtra("old_search");
            contacts = getContactList(search_text, this, attempt_no_2);
        }

        adapter = new ContactAdapter(contacts, ContactChooserActivity.this);
        listView.setAdapter(adapter);

        allview_button = findViewById(R.id.allview_button);
        allview_button_bg = findViewById(R.id.allview_button_bg);
        allview_button_bg2 = findViewById(R.id.allview_button_bg2);

        voiceManager = VoiceManager.getInstance();
        // The listener callbacks drive the ring animations, close on cancel, and turn a heard name
        // into either a row choice or a relaunch.
        voiceManager.setup(this, new VoiceNameListener() {
            // Holds the last action reported before the name arrives, so onName can tell whether
            // to replace the search or extend it.
            String mAction = null;

            @Override
            public void onBeginningOfSpeech() {
                startFastAnimation();
            }

            @Override
            public void onAction(String action, JSONObject json) {
                mAction = action;

                if (action.equalsIgnoreCase("cancel")){
                    finish();
                    overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
                }
            }

            @Override
            public void onName(String s) {
                final String name = s;

                // A spoken ordinal picks a row directly. 1..6 map to index 0..5, and -1 ("last")
                // maps to count-1 (no row in an empty list). 0 means no ordinal was heard, so the
                // speech is treated as a name.
                int index = nameToPosition(name);
                if (index != 0){
                    if (index > 0){
                        try {
                            // Any exception from this selection is ignored, so a failed pick
                            // leaves the activity open.
                            onItemClick(null, null, index - 1, 0);
                        }
                        catch (Exception e){
                        }
                    }
                    else if (adapter.getCount() > 0) {
                        onItemClick(null, null, index + adapter.getCount(), 0);
                    }
                    return;
                }
                // Reuses this activity's own intent, so action, chosen_app and text carry over
                // into the relaunch unchanged.
                Intent intent = getIntent();
                intent.putExtra("cancel_animation", true);

                // With no action, the heard name refines the current search. A repeat of the same
                // name switches to exact matching; a name that already contains the search is used
                // as it is; any other name is appended. For example, search "ion" plus heard
                // "popescu" gives "ion popescu".
                if (mAction == null) {
                    // old_search is saved only when the current search found something, which is
                    // what makes the fallback in onCreate possible.
                    if (contacts.size() > 0)
                        intent.putExtra("old_search", search_text.toLowerCase());

                    if (name.toLowerCase().equalsIgnoreCase(search_text.toString())) {
                        intent.putExtra("attempt_no_2", true);
                        s = name;
                    }
                    else if (name.toLowerCase().contains(search_text.toLowerCase())) { //the new name already contains the old search
                        s = name;
                        intent.putExtra("attempt_no_2", false);
                    }
                    else {
                        s = search_text + " " + name;
                        intent.putExtra("attempt_no_2", false);
                    }
                }
                else if (mAction.equalsIgnoreCase("NAME_OVERWRITE")) {
                    s = name;
                    intent.putExtra("attempt_no_2", false);
                }

                // Combined with finish() and startActivity(), this replaces the current instance
                // with a fresh one that reads the new extras in onCreate.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("name",  s);
                finish();
                startActivity(intent);
            }

            @Override
            public void onEndOfSpeech() {
                // When speech ends, both rings stop pulsing and go back to their static shapes.
                allview_button_bg.clearAnimation();
                allview_button_bg2.clearAnimation();
                allview_button_bg.setImageResource(R.drawable.ic_anim_shape5);
                allview_button_bg2.setImageResource(R.drawable.ic_anim_shape6);
            }

            @Override
            public int getOpenApp() {
                if (action.equalsIgnoreCase("CALL"))
                    return 1;
                return 2;
            }
        });

        // No match: speak the not-found prompt, then start listening again. The listener acts only
        // when the completion tag equals no-completion.
        if (contacts.size() == 0) {
            try {
                TTS.getInstance().playText(getResources().getString(R.string.nu_am_gasit_contact), new JSONObject("{\"no-completion\":false}"), this, new TTSListener() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onCompletion(String s) {
                        if (s.equalsIgnoreCase("no-completion")) {
                            // The recording state follows the action: 10001 for SMS, 13217 for
                            // CALL and 13219 otherwise. record() uses the same mapping.
                            if (action.equalsIgnoreCase("SMS"))
                                recordState(10001);

                            else if (action.equalsIgnoreCase("CALL"))
                                recordState(13217);

                            else
                                recordState(13219);
                        }
                    }
                });
            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }
        else if (contacts.size() > 1){
            if (getIntent().getStringExtra("old_search") != null && !getIntent().getStringExtra("old_search").equalsIgnoreCase("")) {
                try {
                    TTS.getInstance().playText(getResources().getString(R.string.la_cine_te_referi), new JSONObject("{\"no-completion\":false}"), this, new TTSListener() {
                        @Override
                        public void onStart(String s) {

                        }

                        @Override
                        public void onCompletion(String s) {
                            if (s.equalsIgnoreCase("no-completion")) {
                                if (action.equalsIgnoreCase("SMS"))
                                    recordState(10001);

                                else if (action.equalsIgnoreCase("CALL"))
                                    recordState(13217);

                                else
                                    recordState(13219);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    TTS.getInstance().playText(getResources().getString(R.string.la_cine_te_referi), new JSONObject("{\"no-completion\":false}"), this, new TTSListener() {
                        @Override
                        public void onStart(String s) {

                        }

                        @Override
                        public void onCompletion(String s) {
                            if (s.equalsIgnoreCase("no-completion")) {
                                if (action.equalsIgnoreCase("SMS"))
                                    recordState(10001);

                                else if (action.equalsIgnoreCase("CALL"))
                                    recordState(13217);

                                else
                                    recordState(13219);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // A single match acts at once. It takes the first stored number and strips the <b>
        // highlight tags that checkName added to the name.
        if (contacts.size() == 1 && action.equalsIgnoreCase("CALL")){
            String number = ((MyContact) adapter.getItem(0)).phones.get(0);
            String name = ((MyContact) adapter.getItem(0)).name.replace("<b>", "").replace("</b>", "");
            if (number == null)
                return;
            call(name, number);
        }
        else if (contacts.size() == 1 && action.equalsIgnoreCase("SMS")){
            String number = ((MyContact) adapter.getItem(0)).phones.get(0);
            String name = ((MyContact) adapter.getItem(0)).name.replace("<b>", "").replace("</b>", "");

            Intent intent = new Intent(this, SmsActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("phone", number);
            intent.putExtra("chosen_app", chosen_app);
            if (sms_text != null)
                intent.putExtra("text", sms_text);
            intent.putExtra("contact_id", ((MyContact) adapter.getItem(0)).id);
            startActivity(intent);

            finish();
        }

        // Header for the list case; the two branches below overwrite it for zero or one match.
        infoTextView.setText(getResources().getString(R.string.alege_care) + " " + search_text.toUpperCase() + ":");

        if (contacts.size() == 0){
            infoTextView.setText(getResources().getString(R.string.nu_am_gasit_niciun) + " " + search_text.toUpperCase() + ". " + getResources().getString(R.string.repeta_te_rog));
            // Blanking the search means the next heard name replaces it rather than extending it.
            // In onName, name.contains("") is true, so s becomes the heard name and attempt_no_2
            // is false.
            search_text = "";
        }
        else if (contacts.size() == 1){
            infoTextView.setText(getResources().getString(R.string.apelez));
            search_text = "";
        }

    }

    /**
     * Reports whether the package manager knows the given package name; NameNotFoundException is
     * turned into false.
     */
    public static boolean appInstalledOrNot(String uri, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns an empty list when READ_CONTACTS is not granted or the cursor is null or empty. Each
     * phone row is handled on its own and gets a type suffix on its display name, so one person's
     * home and work numbers become separate entries. Rows that produce the same formatted name are
     * merged through the name-to-index map.
     */
    public static ArrayList<MyContact> getContactList(String search_text, Context context, boolean attempt_no_2) {
        ArrayList<MyContact> result = new ArrayList<>();
        Map<String, Integer> contacts = new HashMap<>();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            if ((cursor != null ? cursor.getCount() : 0) > 0) {

                while (cursor != null && cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    // Mobile numbers keep the plain display name; home, work and all other types
                    // get a suffix from the fix, servici or secundar resource string before
                    // matching. This lets the spoken search include that word.
                    switch (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: //fix
                            name += " " + context.getResources().getString(R.string.fix);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: //mobil
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: //servici
                            name += " " + context.getResources().getString(R.string.servici);
                            break;
                        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: //secundar
                        // TYPE_OTHER and every type not listed above share the secundar suffix.
                        default:
                            name += " " + context.getResources().getString(R.string.secundar);
                            break;
                    }

                    CheckResponse response;
                    // A null response means at least one search word matched nothing in this row's
                    // name.
                    if ((response = checkName(search_text, name, attempt_no_2)) != null){
                        if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) > 0) {

                            String formated_name = response.formated_name;
                            String phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            ArrayList<String> phones = new ArrayList<>();
                            ArrayList<Integer> phone_types = new ArrayList<>();

                            phones.add(phoneNo);
                            phone_types.add(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));

                            // On a merge only the number is appended; the first row's contact id
                            // and distance stay on the entry.
                            if (contacts.containsKey(formated_name)){
                                result.get(contacts.get(formated_name)).phones.add(phoneNo);
                            }
                            else {
                                result.add(new MyContact(formated_name, phones, cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)), response.distance));
                                // Stores the entry's position in result, so later rows with the
                                // same formatted name can find it.
                                contacts.put(formated_name, result.size() - 1);
                            }
                        }
                    }
                }
            }
            // The cursor is closed even when it held no rows.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Accents are removed from the contact name only. In the fuzzy path every search word must
     * match some name word that starts with the same character and is less than half the search
     * word's length away. For example, "jon" against "john": distance 1 is below 1.5 and both
     * start with j, so it matches; "ion" fails on the first letter.
     */
    public static CheckResponse checkName(String chosen_name, String name, boolean attempt_no_2) {
        name = removeAccents(name);
        if (attempt_no_2) {
            if (chosen_name.equalsIgnoreCase(name))
                return new CheckResponse(name, 0);
            else
                return null;
        }

        chosen_name = chosen_name.toLowerCase();
        name = name.toLowerCase();
        String[] chosen_name_components = chosen_name.split(" ");
        String[] name_components = name.split(" ");

        // Sum over search words of the smallest qualifying distance for each; a lower total means
        // a closer match and is stored on MyContact.
        int distance = 0;

        for (int i = 0; i < chosen_name_components.length; i++) {
            boolean exists = false;
            int max_distance = 999;
            for (int j = 0; j < name_components.length; j++) {
                int component_distance = levenshteinDistance(chosen_name_components[i], name_components[j]);


                if (component_distance < chosen_name_components[i].length() * 0.5 && (chosen_name_components[i].charAt(0) == name_components[j].charAt(0))){
                    exists = true;
                    // replace wraps every occurrence of the word. A word matched by more than one
                    // search word is wrapped again, which the collapsing below undoes.
                    name = name.replace(name_components[j], "<b>" + name_components[j] + "</b>");
                    max_distance = Math.min(max_distance, levenshteinDistance(chosen_name_components[i], name_components[j]));
                }
            }

            distance += max_distance;
            if (!exists)
                return null;
        }
        // Each replace call merges adjacent doubled opening tags, and it is applied three times;
        // the next line does the same for closing tags.
        name = name.replace("<b><b>", "<b>").replace("<b><b>", "<b>").replace("<b><b>", "<b>");
        name = name.replace("</b></b>", "</b>").replace("</b></b>", "</b>").replace("</b></b>", "</b>");

        // capitalize the first letter of every word, skipping a leading <b> tag
        for (int i = 0;i < name.length(); i++){
            // Trace for "<b>ana</b> pop": at i=0 the '<' moves i to 3 and 'a' becomes 'A'; at the
            // space (i=10) i moves to 11 and 'p' becomes 'P', giving "<b>Ana</b> Pop".
            if (name.charAt(i) == ' ' || i == 0){
                if (name.charAt(i) == ' ' && i < name.length())
                    i++;

                if (name.charAt(i) == '<')
                    i += 3;

                if (i < name.length()){
                    name = name.substring(0, i) + name.substring(i, i+1).toUpperCase() + name.substring(i + 1);
                }
            }
        }

        return new CheckResponse(name, distance);
    }

    /**
     * Pulses a view around its centre between two scales; fillAfter keeps the final scale once the
     * animation ends.
     */
    public void scaleView(View v, float startScale, float endScale, long duration, Interpolator mInterpolator) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation

        // The repeat count is 2000/duration with integer division, so duration must be positive.
        // With 1000 ms it repeats twice, giving three plays of about one second each.
        anim.setRepeatCount((int)(2000/duration));
        anim.setInterpolator(mInterpolator);
        anim.setDuration(duration);
        v.startAnimation(anim);
    }

    /**
     * Listening pulse: both rings use the same shape, but the second grows larger so the two stay
     * visibly apart.
     */
    public void startAnimation(){
        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.6f, 0.75f, 1000, new OnListenInterpolator());

        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.6f, 0.82f, 1000, new OnListenInterpolator());
    }

    /**
     * Larger pulse while the user is talking, started from onBeginningOfSpeech.
     */
    public void startFastAnimation(){
        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.7f, 0.92f, 1000, new OnSpeekInterpolator());

        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.7f, 1f, 1000, new OnSpeekInterpolator());

    }

    /**
     * Cancels any prompt still playing so it does not overlap the microphone, then listens in the
     * given state.
     */
    public void recordState(int state){
        TTS.getInstance().cancel();
        startAnimation();
        voiceManager.startRecording(state);
    }

    /**
     * The View argument is not read. Recording starts in the state that matches the action, as in
     * the TTS callbacks.
     */
    public void record(View v){
        TTS.getInstance().cancel();

        startAnimation();

        if (action.equalsIgnoreCase("SMS"))
            voiceManager.startRecording(10001);

        else if (action.equalsIgnoreCase("CALL"))
            voiceManager.startRecording(13217);

        else
            voiceManager.startRecording(13219);
    }

    /**
     * Resets the voice manager's state to 0 before closing with the usual transition.
     */
    public void anulare(View v){
        voiceManager.setState(0);
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }


    /**
     * The static rings on MainActivity are reset here as well, because a choice ends listening for
     * this flow.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        MainActivity.recordOnResume = false;

        MainActivity.allview_button_bg_static.clearAnimation();
        MainActivity.allview_button_bg2_static.clearAnimation();
        MainActivity.allview_button_bg_static.setImageResource(R.drawable.ic_anim_shape5);
        MainActivity.allview_button_bg2_static.setImageResource(R.drawable.ic_anim_shape6);

        // Only the first number of a merged entry is used; a null number ends the method without
        // doing anything.
        String number = ((MyContact) adapter.getItem(i)).phones.get(0);
        String name = ((MyContact) adapter.getItem(i)).name.replace("<b>", "").replace("</b>", "");

        if (number == null)
            return;

        if (action.equalsIgnoreCase("CALL")) {
            call(name, number);
        }
        else if (action.equalsIgnoreCase("SMS")){
            Intent intent = new Intent(this, SmsActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("phone", number);
            intent.putExtra("chosen_app", chosen_app);
            if (sms_text != null)
                intent.putExtra("text", sms_text);
            intent.putExtra("contact_id", ((MyContact) adapter.getItem(i)).id);
            startActivity(intent);

            finish();
        }

    }



    /**
     * Counts active SIMs on API 22 and above and assumes 1 on older versions. With several SIMs
     * and no saved choice it asks SimChooserActivity; otherwise it speaks a prompt and dials once
     * that prompt finishes.
     */
    public void call(final String chosen_name, final String chosen_number){
        this.chosen_number = chosen_number;
        this.chosen_name = chosen_name;

        SubscriptionManager mSubscriptionManager = (SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE);
        int count = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            count = mSubscriptionManager.getActiveSubscriptionInfoCount();

        // Stored value 2 is also the default, so it stands for "no saved SIM" both here and when
        // the extras are filled below.
        if (count > 1 && sharedPreferences.getInt("call_sim_position", 2) == 2) {
            Intent simChooserIntent = new Intent(this, SimChooserActivity.class);
            simChooserIntent.putExtra("action", "CALL");
            startActivityForResult(simChooserIntent, SimChooserCode);
        } else {

            TTS.getInstance().playText(getResources().getString(R.string.apelez), null, this, new TTSListener() {
                @Override
                public void onStart(String s) {

                }

                @Override
                public void onCompletion(String s) {
                    // ACTION_CALL dials without user confirmation and needs CALL_PHONE. If the
                    // permission is missing, it is requested and no call is placed in this pass.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + ContactChooserActivity.this.chosen_number));

                    if (ActivityCompat.checkSelfPermission(ContactChooserActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(ContactChooserActivity.this, new String[]{Manifest.permission.CALL_PHONE},
                                MY_PERMISSIONS_REQUEST);
                        return;
                    }

                    // A saved SIM index is written under every key in simSlotName, so whichever of
                    // these keys the dialer reads will see it.
                    if (sharedPreferences.getInt("call_sim_position", 2) != 2) {
                        for (String key : simSlotName) {
                            intent.putExtra(key, sharedPreferences.getInt("call_sim_position", 2));
                        }
                    }

                    startActivity(intent);

                    // Builds a single-quoted object that org.json accepts. Backslashes and quotes
                    // in the name are escaped so that the text parses. The same text becomes a
                    // CALL_BOX chat message and a call-list entry.
                    String text = "{'action' : 'call', 'name' : '" + ContactChooserActivity.this.chosen_name.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"") + "', 'number' : '" + ContactChooserActivity.this.chosen_number + "', 'call_sim_position' : " + sharedPreferences.getInt("call_sim_position", 2) + " }";
                    VoiceManager.getInstance().addExternalMessage(new ChatMessage("", false, System.currentTimeMillis(),
                            "CALL_BOX", false, text, "text"));

                    MainActivity.recordOnResume = false;

                    try {
                        CallSkill.addToList(ContactChooserActivity.this, new JSONObject(text));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    MainActivity.notRecordOnResume = false;
                    finish();
                }
            });
        }
    }

    /**
     * Results with other request codes fall through without any effect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK from the SIM chooser, such as a cancel, simply closes
        // this screen.
        if (requestCode == SimChooserCode && resultCode != RESULT_OK)
            finish();

        else if (requestCode == SimChooserCode && action.equalsIgnoreCase("CALL")) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + chosen_number));

            if (ActivityCompat.checkSelfPermission(ContactChooserActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ContactChooserActivity.this, new String[]{Manifest.permission.CALL_PHONE},
                        MY_PERMISSIONS_REQUEST);
                return;
            }

            // The SIM picked in the chooser comes back as sim_id, defaulting to 0, and is written
            // under every slot key just as in call().
            for (String key : simSlotName) {
                intent.putExtra(key, data.getIntExtra("sim_id", 0));
            }
            startActivity(intent);

            // Same record as in call(), but call_sim_position holds the SIM picked in this round
            // rather than the stored preference.
            String text = "{'action' : 'call', 'name' : '" + chosen_name.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"") + "', 'number' : '" + chosen_number + "', 'call_sim_position' : " + data.getIntExtra("sim_id", 0) + " }";
            VoiceManager.getInstance().addExternalMessage(new ChatMessage("", false, System.currentTimeMillis(),
                    "CALL_BOX", false, text, "text"));

            MainActivity.recordOnResume = false;

            try {
                CallSkill.addToList(this, new JSONObject(text));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * Intent extra keys that carry a SIM slot on different dialers; both dial paths fill every one
     * of them with the same value.
     */
    public final static String[] simSlotName = {
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
    };

    /**
     * Edit distance using two rolling rows of length lhs+1, so the extra memory is linear and the
     * time is lhs times rhs. Example: "jon" to "john" is 1 (one insertion); an empty string
     * against "abc" gives 3.
     */
    public static int levenshteinDistance (String lhs, String rhs) {
        int len0 = lhs.length() + 1;
        int len1 = rhs.length() + 1;

        // the array of distances
        int[] cost = new int[len0];
        int[] newcost = new int[len0];

        // initial cost of skipping prefix in lhs
        for (int i = 0; i < len0; i++) cost[i] = i;

        // dynamically computing the array of distances

        // transformation cost for each letter in rhs
        for (int j = 1; j < len1; j++) {
            // initial cost of skipping prefix in rhs
            newcost[0] = j;

            // transformation cost for each letter in lhs
            for(int i = 1; i < len0; i++) {
                // matching current letters in both strings
                int match = (lhs.charAt(i - 1) == rhs.charAt(j - 1)) ? 0 : 1;

                // computing cost for each transformation
                int cost_replace = cost[i - 1] + match;
                int cost_insert  = cost[i] + 1;
                int cost_delete  = newcost[i - 1] + 1;

                // keep minimum cost
                newcost[i] = Math.min(Math.min(cost_insert, cost_delete), cost_replace);
            }

            // swap cost/newcost arrays
            int[] swap = cost; cost = newcost; newcost = swap;
        }

        // the distance is the cost for transforming all letters in both strings
        return cost[len0 - 1];
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaves with the same transition pair used on entry and on cancel.
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Scans the words in order and returns on the first ordinal word found, so "the second one"
     * gives 2. Only whole words match, ignoring case, and there are words for positions one to six
     * plus "last".
     */
    int nameToPosition(String s){
        String[] components = s.split(" ");

        for (int i = 0; i < components.length; i++) {
            if (components[i].equalsIgnoreCase("prima") || components[i].equalsIgnoreCase("primul") || components[i].equalsIgnoreCase("first"))
                return 1;

            else if (components[i].equalsIgnoreCase("doua") || components[i].equalsIgnoreCase("doilea") || components[i].equalsIgnoreCase("second"))
                return 2;

            else if (components[i].equalsIgnoreCase("treia") || components[i].equalsIgnoreCase("trilea") || components[i].equalsIgnoreCase("third"))
                return 3;

            else if (components[i].equalsIgnoreCase("patra") || components[i].equalsIgnoreCase("patrulea"))
                return 4;

            else if (components[i].equalsIgnoreCase("cincea") || components[i].equalsIgnoreCase("cincilea"))
                return 5;

            else if (components[i].equalsIgnoreCase("sasea") || components[i].equalsIgnoreCase("saselea"))
                return 6;

            else if (components[i].equalsIgnoreCase("ultima") || components[i].equalsIgnoreCase("ultimul") || components[i].equalsIgnoreCase("last"))
                return -1;
        }

        // 0 means no ordinal was heard; onName then treats the words as a name.
        return 0;
    }

    /**
     * Maps the accented letters listed below to plain letters. Uppercase forms also become
     * lowercase letters, which checkName tolerates because it lowercases or compares ignoring case
     * afterwards.
     */
    public static String removeAccents(String s){
        s = s.replace("\u0103", "a");
        s = s.replace("\u00ee", "i");
        s = s.replace("\u015f", "s");
        s = s.replace("\u0219", "s");
        s = s.replace("\u021b", "t");
        s = s.replace("\u00e2", "a");

        s = s.replace("\u0102", "a");
        s = s.replace("\u00ce", "i");
        s = s.replace("\u0218", "s");
        s = s.replace("\u021a", "t");
        s = s.replace("\u00c2", "a");

        return s;
    }
}
