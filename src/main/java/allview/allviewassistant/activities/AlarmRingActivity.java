package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.skills.AlarmSkill;

import android.content.Context;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Ecranul care suna alarma primita prin extra "alarm_id" (AlarmBroadcastReceiver,
 * AlarmCountDown). Arata ora alarmei din "alarm_list" si reda sunetul implicit de alarma in
 * bucla pana la oprire. O alarma care nu se repeta este anulata, iar urmatoarea alarma este
 * programata.
 */
public class AlarmRingActivity extends AppCompatActivity {
    MediaPlayer player;
    private static final String TAG = "AlarmRingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_alarm_ring);

        Window window = this.getWindow();
        // Ca la ReminderActivity: alarma trezeste ecranul si apare peste ecranul blocat.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        String alarmId = getIntent().getStringExtra("alarm_id");

        // ora alarmei, "HH:mm", din lista salvata
        TextView textView = findViewById(R.id.alarm_hour);
        try {
            JSONObject alarmList = new JSONObject(getSharedPreferences("avi", Context.MODE_PRIVATE).getString("alarm_list", "{}"));
            textView.setText(alarmList.getJSONObject(alarmId).getString("hour"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Alarma a sunat: una care nu se repeta se anuleaza. refreshNextAlarm muta o alarma
        // recurenta la urmatoarea zi a ei.
        AlarmSkill.cancelAlarmIfNotRecurrent(this, alarmId);
        AlarmSkill.refreshNextAlarm(this);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setLooping(true);

        // Daca sunetul nu se poate incarca, ecranul ramane afisat fara sunet.
        try {
            player.setDataSource(this, alarmSound);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Opreste sunetul alarmei si inchide ecranul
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

    @Override
    protected void onDestroy() {
        try {
            stopAlarm(null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        super.onDestroy();
    }
}
