/*
 * Plays the first tutorial text by speech, with the screen locked to the stored orientation, and
 * moves on to ComandsActivity when next is tapped or the joystick's OK key is released. The TTS
 * singleton is kept in a static field so getTts() can hand it to other code. next() cancels the
 * speech and destroys the media player before it starts the next screen.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.PlayMedia;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class Tutorial1Activity extends AppCompatActivity {
    TextView next;
    Context context;
    static TTS tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);

        setContentView(R.layout.activity_tutorial1);

        int orientation= getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape",0 );
        if ( orientation== 0) {
            //portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //landscape
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }


        next = findViewById(R.id.next);

        //joystick
        context = getApplicationContext();

        tts=TTS.getInstance();
        try {
            // Joins three strings into one utterance: tutorial1, a space, tutorial2, ". ", then
            // tutorial3. Both callbacks are empty, so nothing happens automatically when the
            // speech ends.
            tts.playText(getResources().getString(R.string.tutorial1) + " " + getResources().getString(R.string.tutorial2) + ". " + getResources().getString(R.string.tutorial3),
                    new JSONObject("{\"no-completion\":false}"),
                    getApplicationContext(), new TTSListener() {
                        @Override
                        public void onCompletion(String utteranceID) {

                        }

                        @Override
                        public void onStart(String utteranceID){

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void next(View v) {
        // Speech and media are stopped first so they do not carry on over ComandsActivity.
        tts.cancel();
        PlayMedia.DestroyMediaPlayer();
        Intent i = new Intent(Tutorial1Activity.this, ComandsActivity.class);
        startActivity(i);
    }

    public static TTS getTts() {
        return tts;
    }


    //joystick
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With the joystick enabled every key event returns true, and releasing the key whose
        // code is in R.string.button_ok advances. That string must parse as an int. With it off,
        // keys go on to Android (Back closes the screen).
        if(context.getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled",0) == 1) {
            // Key-down events fall through to return true without acting, so holding the key does
            // not repeat the advance.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                int ok_button= Integer.parseInt(context.getResources().getString(R.string.button_ok));
                if (event.getKeyCode() == ok_button ) {
                    // next never reads its view argument, so null is passed.
                    next(null);

                }
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

}
