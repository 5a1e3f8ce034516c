/*
 * Asks which of two SIMs to use, by tapping or by voice, and returns the answer to the caller as
 * "sim_id" 0 or 1 with RESULT_OK, or returns RESULT_CANCELED. onCreate sets up the VoiceManager
 * callbacks, speaks a prompt through TTS and, when the prompt finishes, starts listening through
 * record. Spoken results go through onName to sim1 or sim2. If the remember checkbox is ticked,
 * the chosen index is also stored in the "avi" preferences under a call key or an SMS key picked
 * from the "action" extra.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.VoiceNameListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SimChooserActivity extends AppCompatActivity {

    CheckBox checkBox;
    ImageView allview_button;
    ImageView allview_button_bg, allview_button_bg2;
    SubscriptionManager subscriptionManager;
    /**
     * Holds the "action" extra: "CALL", in any case, selects the call key in sim1 and sim2, and
     * any other value selects the SMS key.
     */
    String action;
    VoiceManager voiceManager;
    private static boolean isPrepared = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setTheme(this);
        setContentView(R.layout.activity_sim_chooser);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
        // Keeps the screen on while the screen waits for a spoken answer.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        action=getIntent().getStringExtra("action");
        TextView sim1Label = findViewById(R.id.textView1);
        TextView sim2Label = findViewById(R.id.textView2);

        subscriptionManager = (SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE);

        allview_button = findViewById(R.id.allview_button);
        allview_button_bg = findViewById(R.id.allview_button_bg);
        allview_button_bg2 = findViewById(R.id.allview_button_bg2);
        checkBox = findViewById(R.id.checkbox);

        voiceManager = VoiceManager.getInstance();
        // Callbacks from VoiceManager: the start of speech switches to the faster animation, and
        // the end of speech stops both rings and restores their static images.
        voiceManager.setup(this, new VoiceNameListener() {
            @Override
            public void onBeginningOfSpeech() {
                startFastAnimation();
            }

            @Override
            public void onEndOfSpeech() {
                allview_button_bg.clearAnimation();
                allview_button_bg2.clearAnimation();
                allview_button_bg.setImageResource(R.drawable.ic_anim_shape5);
                allview_button_bg2.setImageResource(R.drawable.ic_anim_shape6);
            }

            @Override
            public void onName(String name) {
                // Matching works on lowercase text: first "1", "unu" or SIM 1's carrier name with
                // ".ro" removed, then the same for SIM 2 with "2" or "doi". SIM 1 wins when both
                // match, and nothing happens when neither does. A carrier "abc.ro" matches any
                // result containing "abc". The rewrite to "telekom" lets the recognised spelling
                // match a carrier name written with a k.
                name=name.replace("telecom","telekom");

                if(name.toLowerCase().contains("1")||name.toLowerCase().contains("unu")||name.toLowerCase().contains(
                        subscriptionManager.getActiveSubscriptionInfoList().get(0).getCarrierName().toString().toLowerCase().replace(".ro",""))) {sim1(null);}
                else if(name.toLowerCase().contains("2")||name.toLowerCase().contains("doi")||name.toLowerCase().contains(
                        subscriptionManager.getActiveSubscriptionInfoList().get(1).getCarrierName().toString().toLowerCase().replace(".ro","")))
                {sim2(null);}
            }

            @Override
            public void onAction(String action, JSONObject data) {
                // A "cancel" action ends the screen with RESULT_CANCELED and no sim_id.
                if (action.equalsIgnoreCase("cancel")){
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }

            @Override
            public int getOpenApp() {
                return 1;
            }
        });

        try {
            // Listening starts through record() only after the finished utterance id is
            // "no-completion", and only while the screen is still open.
            TTS.getInstance().playText(getResources().getString(R.string.de_pe_ce_sim), new JSONObject("{\"no-completion\":false}"), this, new TTSListener() {
                @Override
                public void onCompletion(String utteranceId) {
                    if (utteranceId.equalsIgnoreCase("no-completion") && !isFinishing()) {
                        record(null);
                    }
                }

                @Override
                public void onStart(String utteranceId) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }




        // With zero or one active SIM the answer is SIM 0 and the screen closes without asking,
        // although the prompt and voice setup above have already begun (no listening follows
        // the prompt then). Entry 1 of the
        // subscription list is read only in the else branch.
        if (subscriptionManager.getActiveSubscriptionInfoCount()<=1){
            // Same result shape as sim1, but without the closing transition or any preference
            // write.
            Intent intent=new Intent();
            intent.putExtra("sim_id",0);
            setResult(Activity.RESULT_OK,intent);
            finish();
        }
        else{
            sim1Label.setText("SIM 1 ("+subscriptionManager.getActiveSubscriptionInfoList().get(0).getCarrierName()+")");
            sim2Label.setText("SIM 2 ("+subscriptionManager.getActiveSubscriptionInfoList().get(1).getCarrierName()+")");
        }
    }

    /**
     * Scales v around its centre from startScale to endScale. The repeat count is 2000/duration,
     * so with 1000 ms it plays 1 + 2 = 3 times, about 3 s, and setFillAfter holds the end scale
     * afterwards. A duration over 2000 gives no repeats, and duration must not be zero.
     */
    public void scaleView(View v, float startScale, float endScale, long duration, Interpolator interpolator) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setRepeatCount((int) (2000 / duration));
        anim.setInterpolator(interpolator);
        anim.setDuration(duration);
        v.startAnimation(anim);
    }

    /**
     * Listening rings: both backgrounds use the same ring image and scale from 0.6, one to 0.75
     * and the other to 0.82, so the differing end scales give two offset rings.
     */
    public void startAnimation() {

        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.6f, 0.75f, 1000, new OnListenInterpolator());
        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.6f, 0.82f, 1000, new OnListenInterpolator());

    }

    /**
     * Speaking rings, started from onBeginningOfSpeech, use a larger range, 0.7 to 0.92 and 0.7 to
     * 1.0, with a different interpolator.
     */
    public void startFastAnimation() {

        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.7f, 0.92f, 1000, new OnSpeekInterpolator());
        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.7f, 1f, 1000, new OnSpeekInterpolator());

    }
    /**
     * Stops any prompt still playing before the rings and the recording start; it also serves as a
     * click handler, so view may be null.
     */
    public void record(View view) {
        TTS.getInstance().cancel();
        startAnimation();
        voiceManager.startRecording(13217);
    }
    /**
     * view is unused, which lets onName call this with null. When the checkbox is ticked the index
     * is saved first, and commit writes synchronously, so the value is stored before finish.
     */
    public void sim1(View view){
        if (checkBox.isChecked()){
            if(action.equalsIgnoreCase("CALL"))
            {
                SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putInt("call_sim_position",0);
                editor.commit();
            }else
            {
                SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putInt("sms_sim_position",0);
                editor.commit();
            }
        }
        Intent intent=new Intent();
        intent.putExtra("sim_id",0);
        setResult(Activity.RESULT_OK,intent);
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
    /**
     * Mirror of sim1 that stores and returns index 1.
     */
    public void sim2(View view){
        if (checkBox.isChecked()){
            if(action.equalsIgnoreCase("CALL"))
            {
                SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putInt("call_sim_position",1);
                editor.commit();
            }else
            {
                SharedPreferences.Editor editor=getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putInt("sms_sim_position",1);
                editor.commit();
            }
        }
        Intent intent=new Intent();
        intent.putExtra("sim_id",1);
        setResult(Activity.RESULT_OK,intent);
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
    /**
     * Lets a tap on the label text toggle the checkbox as well.
     */
    public void text_click(View view){
        checkBox.toggle();
    }
    /**
     * Cancel button: gives the same result as the voice "cancel" action, plus the closing
     * transition.
     */
    public void anulare(View view){
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
}
