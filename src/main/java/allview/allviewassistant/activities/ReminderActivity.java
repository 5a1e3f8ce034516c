/*
 * Runs a full-screen alarm that can show over the lock screen, displays the reminder name passed
 * in the intent, and asks ListSkill to refresh the next reminder. It loops the default alarm sound
 * on the alarm stream until stopAlarm runs, from the button or from onDestroy.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.skills.ListSkill;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;

public class ReminderActivity extends AppCompatActivity {
    MediaPlayer player;
    private static final String TAG ="ReminderActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_reminder);

        Window window = this.getWindow();
        // These flags keep the screen on, turn it on and show the activity above the keyguard.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        TextView textView = findViewById(R.id.textView);
        textView.setText(getIntent().getStringExtra("reminder_name"));

        ListSkill.refreshNextReminder(this);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        // The sound repeats until stopAlarm stops the player.
        player.setLooping(true);

        try {
            player.setDataSource(this, alarmSound);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Stops the alarm sound and closes the screen
    public void stopAlarm(View view) {
        try{
            player.pause();
            player.stop();
            player.release();
        }catch(IllegalStateException e){
            e.printStackTrace();
        }

        finish();
    }

    /**
     * After a button press the player is already released, so a second stopAlarm call can throw
     * IllegalStateException; the catch blocks absorb it.
     */
    @Override
    protected void onDestroy() {
        try {
            stopAlarm(null);
        } catch (Exception e) {
            Log.e("ALLVIEW " + TAG, e.toString());
        }

        super.onDestroy();
    }
}
