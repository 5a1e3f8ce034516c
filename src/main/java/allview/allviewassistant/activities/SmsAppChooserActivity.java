/*
 * Lets the user pick SMS or WhatsApp by touch or by voice. The pick is returned as the
 * "sms_app_position" extra, 0 for SMS and 1 for WhatsApp, with RESULT_OK; anulare or a spoken
 * "cancel" action returns RESULT_CANCELED instead. onCreate registers a VoiceNameListener with the
 * shared VoiceManager and plays a prompt through TTS. The prompt's completion callback calls
 * record(), which spins the two background images and starts recording. A recognized name or a
 * button click ends in sms() or whatsapp(), which also save the pick to the "avi" preferences when
 * the checkbox is ticked.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.VoiceNameListener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsAppChooserActivity extends AppCompatActivity{
    VoiceManager voiceManager;
    SubscriptionManager subscriptionManager;
    ImageView allview_button;
    ImageView allview_button_bg;
    ImageView allview_button_bg2;
    CheckBox checkBox;
    private static boolean isPrepared=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_sms_app_chooser);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

        // Keeps the display awake while this screen is visible, so it does not sleep while waiting
        // for a spoken answer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

        allview_button = findViewById(R.id.allview_button);
        allview_button_bg = findViewById(R.id.allview_button_bg);
        allview_button_bg2 = findViewById(R.id.allview_button_bg2);
        checkBox = findViewById(R.id.checkbox);
        voiceManager=VoiceManager.getInstance();

        voiceManager.setup(SmsAppChooserActivity.this, new VoiceNameListener() {
            @Override
            public void onName(String name) {
                // The SMS words are checked before "whats", so a lowercased name holding both,
                // such as "sms or whatsapp", picks SMS. The null view is never read by sms() or
                // whatsapp().
                if (name.toLowerCase().contains("sms") || name.toLowerCase().contains("message") || name.toLowerCase().contains("mesaj")) {
                    sms(null);
                } else if (name.toLowerCase().contains("whats")) {
                    whatsapp(null);
                }
            }

            @Override
            public void onAction(String action, JSONObject data) {
                // The match ignores case, and every other action is ignored.
                if (action.equalsIgnoreCase("cancel")){
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            @Override
            public void onBeginningOfSpeech() {

            }

            @Override
            public void onEndOfSpeech() {
                // Stops the spins started by record() and swaps both rings back to their idle
                // shapes.
                allview_button_bg.clearAnimation();
                allview_button_bg2.clearAnimation();
                allview_button_bg.setImageResource(R.drawable.ic_anim_shape5);
                allview_button_bg2.setImageResource(R.drawable.ic_anim_shape6);
            }

            @Override
            public int getOpenApp() {
                // Returns 1, the same value record() passes to startRecording.
                return 1;
            }
        });

        try {
            TTS.getInstance().playText(getResources().getString(R.string.ce_aplicatie_sa_folosesc),
                    new JSONObject("{\"no-completion\":false}"),
                    SmsAppChooserActivity.this, new TTSListener() {
                @Override
                public void onCompletion(String utteranceID){
                    // Recording starts only when the finished utterance id is "no-completion";
                    // completions with any other id leave the screen waiting for a tap.
                    if(utteranceID.equalsIgnoreCase("no-completion")) {
                        record(null);
                    }
                }

                @Override
                public void onStart(String utteranceID){

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void record(View view){
        // Pivots at half the width and height of the view, so it spins around its centre. The
        // linear interpolator keeps the speed constant, so each 800 ms turn runs into the next
        // without easing.
        RotateAnimation rotate1 = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
        rotate1.setInterpolator(new LinearInterpolator());
        rotate1.setDuration(800);
        rotate1.setRepeatCount(Animation.INFINITE);
        allview_button_bg.startAnimation(rotate1);
        allview_button_bg.setImageResource(R.drawable.ic_anim_shape3);
        allview_button_bg2.setImageResource(R.drawable.ic_anim_shape4);

        // The second ring turns the other way and takes 1200 ms per turn, so the two rings drift
        // against each other.
        RotateAnimation rotate2 = new RotateAnimation(0, -360, RotateAnimation.RELATIVE_TO_SELF, .5f, RotateAnimation.RELATIVE_TO_SELF, .5f);
        rotate2.setInterpolator(new LinearInterpolator());
        rotate2.setDuration(1200);
        rotate2.setRepeatCount(Animation.INFINITE);
        allview_button_bg2.startAnimation(rotate2);

        // Recognized names and actions arrive through the listener registered in onCreate.
        voiceManager.startRecording(1);
    }
    public void sms(View v) {
        // When the box is unticked, the pick applies to this one result and the stored preference
        // is left as it was.
        if(checkBox.isChecked()) {
            SharedPreferences settings = getSharedPreferences("avi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("sms_app_position", 0);
            // commit() writes synchronously, so the value is stored before the activity finishes.
            editor.commit();
        }
        Intent returnIntent = new Intent();
        // The extra is always set, whether or not the pick was saved.
        returnIntent.putExtra("sms_app_position",0);
        setResult(RESULT_OK,returnIntent);
        finish();
        // Runs after finish() so that closing uses the same transition animations as opening.
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
    public void whatsapp(View v) {
        if(checkBox.isChecked()) {
            SharedPreferences settings = getSharedPreferences("avi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("sms_app_position", 1);
            editor.commit();
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("sms_app_position",1);
        setResult(RESULT_OK,returnIntent);
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
    public void text_click(View v){
        // Lets a tap on the label toggle the checkbox as if the box itself were tapped.
        checkBox.toggle();
    }
    public void anulare(View view){
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
}
