/*
 * Shows one contact's name and number, speaks the current message text or a prompt to dictate one,
 * then listens through the shared VoiceManager so speech can fill, rewrite, send or cancel the
 * message. Intent extras name, phone, text, chosen_app and contact_id feed the screen; onName
 * fills an empty text box and onAction reacts to the send, rewrite and cancel commands. Sending
 * goes through sendMessage, which picks WhatsApp, the messaging app or an app chooser; with more
 * than one active SIM, onActivityResult sends the text directly through SmsManager. A broadcast
 * receiver then logs the sent message, and a half-second timer keeps checking until the spoken
 * prompt has ended and sending succeeded, then announces success and closes.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.skills.SmsSkill;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.ComandManager;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.VoiceNameListener;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsActivity extends AppCompatActivity {
    private static final String TAG = SmsActivity.class.getSimpleName();
    /**
     * Holds the message body; onName writes it only while it is empty, and every send path reads
     * it.
     */
    EditText editText;
    ImageView imageView;
    TextView textView1, textView2;
    SharedPreferences sharedPreferences;
    ImageView allview_button;
    ImageView allview_button_bg;
    ImageView allview_button_bg2;
    String phone_number;
    String chosen_app;
    /**
     * Last mode passed to startRecording, kept so a manual tap in record() restarts listening in
     * the same mode: 10002 after the message was read back, 10003 after the user was asked to
     * dictate.
     */
    int lastState;
    /**
     * Static copies of the recipient's capitalised name, number and chosen app, read by the
     * sent-message receiver to build its history entry; being static, they are shared by every
     * instance of this activity.
     */
    static private String numeDestinatar;
    static private String telefonDestinatar;
    static private String chosenApp;
    String numeContact;
    VoiceManager voiceManager;
    /**
     * Success poller started after a direct SIM send; see its onFinish below.
     */
    CountDownTimer confirmation;
    /**
     * Request codes that onActivityResult uses to tell the SIM chooser's result from the app
     * chooser's.
     */
    int SimChooserCode = 100;
    int AppChooserCode = 200;
    /**
     * Set when the spoken "sending" prompt of the direct SIM path ends.
     */
    boolean first_sound_finished = false;
    /**
     * Set by the sent receiver on RESULT_OK; together with first_sound_finished it lets the
     * confirmation timer finish.
     */
    boolean sms_sent = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_sms);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
        // Keeps the screen on while the activity waits for speech.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        sharedPreferences =  getSharedPreferences("avi", Context.MODE_PRIVATE);
        editText = findViewById(R.id.editText);
        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        allview_button = findViewById(R.id.allview_button);
        allview_button_bg = findViewById(R.id.allview_button_bg);
        allview_button_bg2 = findViewById(R.id.allview_button_bg2);

        chosen_app = getIntent().getStringExtra("chosen_app");
        phone_number = getIntent().getStringExtra("phone");
        String smsText = getIntent().getStringExtra("text");
        numeContact = getIntent().getStringExtra("name");
        // nameToUpper raises the first letter of each word before display.
        textView1.setText(nameToUpper(numeContact));
        textView2.setText(phone_number);
        
        numeDestinatar = nameToUpper(getIntent().getStringExtra("name"));
        telefonDestinatar = getIntent().getStringExtra("phone");
        chosenApp = getIntent().getStringExtra("chosen_app");

        // contact_id defaults to 0 when missing; openContactPhotoInputStream returns null when the
        // contact has no photo, which selects the bundled profile drawable below.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, getIntent().getIntExtra("contact_id",0));
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), contactUri);

        RoundedBitmapDrawable contactPhoto;
        if (input != null){
            contactPhoto = RoundedBitmapDrawableFactory.create(getResources(), input);
        }else{
            contactPhoto = RoundedBitmapDrawableFactory.create(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.profil));
        }
        // Corner radius is in pixels; 50 rounds the photo's corners.
        contactPhoto.setCornerRadius(50);
        contactPhoto.setAntiAlias(true);

        voiceManager = VoiceManager.getInstance();
        voiceManager.setup(this, new VoiceNameListener()
        {
            @Override
            public void onBeginningOfSpeech() {
                // Faster, wider pulse while the user is speaking.
                startFastAnimation();
            }

            @Override
            public void onEndOfSpeech() {
                // Stops both pulsing rings and swaps in static shapes once speech ends.
                allview_button_bg.clearAnimation();
                allview_button_bg2.clearAnimation();
                allview_button_bg.setImageResource(R.drawable.ic_anim_shape5);
                allview_button_bg2.setImageResource(R.drawable.ic_anim_shape6);
            }

            @Override
            public void onName(String name) {
                // Only an empty box accepts the dictated text, so after a first dictation later
                // name callbacks are ignored until RESCRIE clears it.
                if (editText.getText().toString().equalsIgnoreCase("")) {
                    try {
                        // Reads the dictated text back with the contact's name and asks to send or
                        // rewrite; the listener below restarts listening only when its callback
                        // argument is "no-completion".
                        TTS.getInstance().playText(getResources().getString(R.string.current_message) + " " + numeContact + " este: " + name + "." + getResources().getString(R.string.trimit_sau_rescriu).replace(".", ","), new JSONObject("{\"no-completion\":false}"), SmsActivity.this, new TTSListener() {
                            @Override
                            public void onStart(String s) {

                            }

                            @Override
                            public void onCompletion(String s) {

                                if (s.equalsIgnoreCase("no-completion")) {
                                    startAnimation();
                                    lastState = 10002;
                                    voiceManager.startRecording(lastState);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The text is set right after the read-back is queued, so a send command heard
                    // later uses it.
                    editText.setText(name);
                }
            }

            @Override
            public void onAction(String actionName, JSONObject data) {

                // Commands are matched ignoring case; the sending prompt is queued and sendMessage
                // runs right away without waiting for the prompt to end.
                if (actionName.equalsIgnoreCase("TRIMITE")) {
                    try {
                        TTS.getInstance().playText(getResources().getString(R.string.trimit_mesajul), new JSONObject("{\"no-completion\":false}"), SmsActivity.this, new TTSListener() {
                            @Override
                            public void onStart(String s) {

                            }

                            @Override
                            public void onCompletion(String s) {

                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendMessage(phone_number, editText.getText().toString());

                } else if (actionName.equalsIgnoreCase("RESCRIE")) {
                    // Clearing the box makes the next onName callback accept fresh dictation.
                    editText.setText("");
                    try {
                        TTS.getInstance().playText(getResources().getString(R.string.dicteaza_mesaj), new JSONObject("{\"no-completion\":false}"), SmsActivity.this, new TTSListener() {
                            @Override
                            public void onStart(String s) {

                            }

                            @Override
                            public void onCompletion(String s) {

                                if (s.equalsIgnoreCase("no-completion")) {
                                    startAnimation();
                                    lastState = 10003;
                                    voiceManager.startRecording(lastState);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (actionName.equalsIgnoreCase("cancel")) {
                    // Cancel closes the screen with the same transition used on entry.
                    finish();
                    overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
                }
            }

            @Override
            public int getOpenApp() {
                return 2;
            }
        });

        // Text passed in by the caller is read back for confirmation; with no text, or an empty
        // one, the user is asked to dictate and listening starts in mode 10003.
        if (smsText != null && !smsText.equalsIgnoreCase("")) {
            editText.setText(smsText);

            try {
                TTS.getInstance().playText(getResources().getString(R.string.current_message) + " "+ numeContact + " este: " + smsText + "."+ getResources().getString(R.string.trimit_sau_rescriu).replace(".", ","), new JSONObject("{\"no-completion\":false}"), SmsActivity.this, new TTSListener() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onCompletion(String s) {

                        if (s.equalsIgnoreCase("no-completion")) {
                            startAnimation();
                            lastState = 10002;
                            voiceManager.startRecording(lastState);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            try {
                TTS.getInstance().playText(getResources().getString(R.string.dicteaza_mesaj), new JSONObject("{\"no-completion\":false}"), SmsActivity.this, new TTSListener() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onCompletion(String s) {

                        if (s.equalsIgnoreCase("no-completion")) {
                            startAnimation();
                            lastState = 10003;
                            voiceManager.startRecording(lastState);
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A 500 ms single-step timer used as a poller: each onFinish either announces success or
        // starts it again. Example: if the prompt ends at 1.2 s and sending succeeds at 0.3 s, the
        // checks run at 0.5, 1.0 and 1.5 s, and the announcement starts at 1.5 s.
        confirmation = new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (first_sound_finished && sms_sent)
                {
                    TTS.getInstance().playText(getResources().getString(R.string.mesajul_a_fost_trimis), null, SmsActivity.this, new TTSListener() {
                        @Override
                        public void onStart(String s) {

                        }

                        @Override
                        public void onCompletion(String s) {

                            // Closes the activity only after the success announcement has finished
                            // speaking.
                            finish();
                            overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
                        }
                    });
                }
                else {
                    // Polling goes on until both flags are true or the receiver cancels the timer
                    // on a send error.
                    confirmation.start();
                }
            }
        };

        updateUiForSelectedTheme();
    }

    void updateUiForSelectedTheme() {
        SharedPreferences sharedPreferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
        String theme = sharedPreferences.getString("theme_name", "");
        // Only the "white" theme swaps the back icon; any other value, including the empty
        // default, keeps the layout's icon.
        if(theme.equalsIgnoreCase("white")) {
            ((ImageView) findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
        }
    }

    /**
     * Repeats the scale so a run lasts about two seconds longer than one pass: duration 1000 gives
     * 2000 / 1000 = 2 repeats, so three passes in all. A duration above 2000 gives zero repeats,
     * and duration must not be 0.
     */
    public void scaleView(View v, float startScale, float endScale, final long duration, Interpolator interpolator) {
        final int scaleCount = (int) (2000 / duration);

        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setRepeatCount(scaleCount);
        anim.setInterpolator(interpolator);
        anim.setDuration(duration);

        v.startAnimation(anim);

    }

    public void startAnimation() {

        // Either background ring missing skips the animation; the non-short-circuit operator still
        // evaluates both checks.
        if (allview_button_bg == null | allview_button_bg2 == null) return;

        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        // Listening pulse: both rings start at 0.6 but stop at 0.75 and 0.82, so the outer ring
        // shows beyond the inner one.
        scaleView(allview_button_bg, 0.6f, 0.75f, 1000, new OnListenInterpolator());

        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.6f, 0.82f, 1000, new OnListenInterpolator());
    }

        public void startFastAnimation() {

        if (allview_button_bg == null | allview_button_bg2 == null) return;
         allview_button_bg.setImageResource(R.drawable.circle_call_around);
            // Speaking pulse uses a larger range (0.7 to 0.92 and 1.0) than the listening pulse.
            scaleView(allview_button_bg, 0.7f, 0.92f, 1000, new OnSpeekInterpolator());

            allview_button_bg2.setImageResource(R.drawable.circle_call_around);
            scaleView(allview_button_bg2, 0.7f, 1.0f, 1000, new OnSpeekInterpolator());

    }

    /**
     * Spins the two rings in opposite directions, one turn per 800 ms and per 1200 ms, repeating
     * until clearAnimation is called on them, as onEndOfSpeech does.
     */
    public void recordAnimation() {

        RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(800);
        rotate.setRepeatCount(Animation.INFINITE);
        allview_button_bg.startAnimation(rotate);

        rotate = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(1200);
        rotate.setRepeatCount(Animation.INFINITE);
        allview_button_bg2.startAnimation(rotate);

        allview_button_bg.setImageResource(R.drawable.ic_anim_shape3);
        allview_button_bg2.setImageResource(R.drawable.ic_anim_shape4);
    }

    /**
     * Takes a View so the layout can bind it as a click handler; speech is cancelled first so the
     * spoken prompt does not overlap the recording.
     */
    public void record(View view) {
        TTS.getInstance().cancel();
        startAnimation();
        voiceManager.startRecording(lastState);
    }

    public void sendMessage(String num_tel, String text_sms) {
        // appChoice becomes 1 when chosen_app equals "whatsapp" ignoring case, -1 when no app was
        // chosen (ask every time), and 0 otherwise.
        int appChoice = 1;

        if (chosen_app != null && chosen_app.equalsIgnoreCase("whatsapp")) {
            appChoice = 1;
        } else if (chosen_app == null)
            appChoice = -1;
        else
            appChoice = 0;

        // The chooser appears only when WhatsApp is installed and no app came in the intent; with
        // no choice and no WhatsApp, appChoice -1 falls through to sendSMS.
        if (ComandManager.appInstalledOrNot("com.whatsapp", this) && appChoice == -1) {
            Intent intent = new Intent(SmsActivity.this,
                    SmsAppChooserActivity.class);
            startActivityForResult(intent, AppChooserCode);

        } else {


            // WhatsApp is used only if it is both chosen and installed. When it is chosen but not
            // installed, appChoice stays 1, so the SMS branch is skipped as well, nothing is sent and the
            // activity stays open.
            if (ComandManager.appInstalledOrNot("com.whatsapp", this) && appChoice == 1) {
                sendWhatsapp(num_tel, text_sms);
            } else {
                if (appChoice != 1)
                    sendSMS(num_tel, text_sms);
            }
        }
    }

    public void sendWhatsapp(String number, String text)  {
        // Leaves only the digits WhatsApp expects, e.g. "+1 555 0100" becomes "15550100"; other
        // characters such as dashes are kept.
        number = number.replace("+", "").replace(" ", "");  //you have to insert the phone number, only numbers no other char.

        Intent sendIntent = new Intent(Intent.ACTION_MAIN);
        sendIntent.putExtra("jid", number + "@s.whatsapp.net"); //phone number without "+" prefix
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // The action is replaced with ACTION_SEND and the package pins the intent to WhatsApp,
        // which receives the jid and text; the user completes the send there.
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setPackage("com.whatsapp");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

        // Closes right after the hand-off; nothing waits for WhatsApp's result.
        finish();
    }

    public void sendSMS(String num_t, String text) {
        // With two active SIMs the message goes out on the SIM chosen in the settings, or the one
        // SimChooserActivity is asked for (2), through onActivityResult's SimChooserCode branch.
        int count = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? ((SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE)).getActiveSubscriptionInfoCount() : 1;
        // A stored sms_sim_position of 2, also the default, means ask each time; any other stored
        // value is used as the SIM index.
        if (count > 1 && sharedPreferences.getInt("sms_sim_position", 2) == 2) {
            Intent simChooserIntent = new Intent(this, SimChooserActivity.class);
            simChooserIntent.putExtra("action", "SMS");
            startActivityForResult(simChooserIntent, SimChooserCode);
            return;
        } else if (count > 1) {
            // Reuses the chooser's result path by calling onActivityResult directly with RESULT_OK
            // and a synthesized intent that carries the stored index as sim_id.
            onActivityResult(SimChooserCode, RESULT_OK, new Intent().putExtra("sim_id", sharedPreferences.getInt("sms_sim_position", 2)));
            return;
        }

        // With one SIM, the messaging app opens with address and body filled in and the user sends
        // from there; if no app handles that type, an smsto: URI with ACTION_SENDTO is tried
        // instead.
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW);

            smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", num_t);
            smsIntent.putExtra("sms_body", text);
            startActivity(smsIntent);
        } catch (ActivityNotFoundException ex) {

            Uri uri = Uri.parse("smsto:" + num_t);
            Intent smsToIntent = new Intent(Intent.ACTION_SENDTO, uri);
            smsToIntent.putExtra("sms_body", text);
            startActivity(smsToIntent);

        }
        // Reached after either hand-off; the activity closes without waiting for the messaging
        // app.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
       // Results for other request codes, and OK results from either chooser, are handled; a
       // chooser that returns anything but RESULT_OK closes the activity.
       if (requestCode != SimChooserCode && requestCode != AppChooserCode || resultCode == RESULT_OK)
        {
            if (requestCode == SimChooserCode)
            {
                // The prompt's end sets first_sound_finished, one of the two conditions the
                // confirmation timer waits for.
                TTS.getInstance().playText(getResources().getString(R.string.trimit_mesajul), null, SmsActivity.this, new TTSListener() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onCompletion(String s) {
                        first_sound_finished = true;

                    }
                });

                try{
                    SubscriptionManager localSubscriptionManager = (SubscriptionManager)getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    // sim_id is a position in the active subscription list and is turned into that
                    // entry's subscription id; a missing extra means the first entry, and a bad
                    // index or any other failure lands in the catch below as a toast.
                    int newSimId = localSubscriptionManager.getActiveSubscriptionInfoList().get(data.getIntExtra("sim_id", 0)).getSubscriptionId();


                    SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(newSimId);
                    // The receiver is registered before sending so the sent broadcast for this
                    // message is caught.
                    PendingIntent sentPI = registerReceiver();
                    // Sends the box's current text straight from the chosen SIM without opening
                    // another app; only the sent intent is given, no delivery intent.
                    smsManager.sendTextMessage( phone_number, null, editText.getText().toString(), sentPI, null);
                    // Starts polling for both the prompt's end and the sent result.
                    confirmation.start();
                }catch(Exception e)
                {
                    Toast.makeText(getApplicationContext(), "error " + e.getMessage().toString(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    Log.e("ALLVIEW " + TAG, e.toString());
                }
            }
            else if (requestCode == AppChooserCode)
            {
                // Position 0 in the app chooser means SMS; any other position means WhatsApp.
                if (data.getIntExtra("sms_app_position", 0) == 0)
                {
                    sendSMS(phone_number, editText.getText().toString());
                }
                else
                {
                    sendWhatsapp(phone_number, editText.getText().toString());
                }
            }
        }
        else
        {
            finish();
        }
    }

    /**
     * Click handler for the send button; it uses the same routing as the voice command.
     */
    public void sendMessage(View view){
        sendMessage(phone_number, editText.getText().toString());
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    /**
     * Click handler that closes the screen without sending.
     */
    public void anulare(View view)
    {
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Raises the character at index 0 and the one after each space; the rest stay as given, so
     * "ana MARIA" becomes "Ana MARIA". A trailing space moves i past the end, and the bounds check
     * skips the substring work.
     */
    String nameToUpper(String name)
    {
        for (int i = 0; i < name.length(); i++)
        {
            if (name.charAt(i) == ' ' || i == 0)
            {
                if (name.charAt(i) == ' ' && i < name.length())
                    i++;
                if (i < name.length())
                {
                    String aux = name.substring(0, i);
                    aux += name.substring(i, i + 1).toUpperCase();
                    aux += name.substring(i + 1);
                    name = aux;
                }
            }
        }
        return name;
    }

    /**
     * Creates the broadcast PendingIntent handed to SmsManager for the "SMS_SENT" action and
     * registers a matching receiver that unregisters itself on its first broadcast, so each
     * registration handles one result.
     */
    public PendingIntent registerReceiver(){
        String SENT = "SMS_SENT";
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT), 0);

//---when the SMS has been sent---
        BroadcastReceiver sentReceiver= new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                unregisterReceiver(this);

                // getResultCode returns the result SmsManager set for the sent intent; codes not
                // listed below change nothing, so the timer keeps polling.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:


                        // Builds the history entry in single-quoted form, which org.json's parser
                        // accepts; only the name has backslashes and quotes escaped, and the
                        // number and app are inserted as they are, so a null app becomes the text
                        // null. sim_id is read from the broadcast intent, with 0 as the default.
                        String lastSMS = "{'action' : 'sms', 'name' : '" + numeDestinatar.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"") + "', 'number' : '" + telefonDestinatar + "', 'chosen_app' : '" + chosenApp + "', 'call_sim_position' : " + intent.getIntExtra("sim_id", 0) + " }";

                        // The same entry is posted to the shared VoiceManager as an "SMS_BOX" chat
                        // message and then passed to SmsSkill.addToList;
                        // MainActivity.recordOnResume is cleared in between.
                        ChatMessage chatMessage = new ChatMessage("", false, System.currentTimeMillis(), "SMS_BOX", false, lastSMS, "text");
                        VoiceManager voiceManager = VoiceManager.getInstance();
                        voiceManager.addExternalMessage(chatMessage);
                        MainActivity.recordOnResume = false;

                        try {
                            SmsSkill.addToList(SmsActivity.this, new JSONObject(lastSMS));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Lets the confirmation timer finish once the prompt has also ended.
                        sms_sent = true;


                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        // On each failure code the timer is cancelled, so no success is announced,
                        // the activity stays open and only a toast reports the failure.
                        confirmation.cancel();
                        Toast.makeText(getBaseContext(), "SMS failed",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        confirmation.cancel();
                        Toast.makeText(getBaseContext(), "No service",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        confirmation.cancel();
                        Toast.makeText(getBaseContext(), "SMS failed",
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        confirmation.cancel();
                        Toast.makeText(getBaseContext(), "Radio off",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        try {
             registerReceiver(sentReceiver, new IntentFilter(SENT));
        }catch(Error e){

        }
        // The caller passes this to sendTextMessage as its sent intent.
        return sentPI;
    }
}
