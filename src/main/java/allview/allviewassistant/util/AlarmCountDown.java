/*
 * Holds one pending alarm: a delayed task that opens the alarm ring screen with the alarm id after
 * the given number of milliseconds.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.activities.AlarmRingActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class AlarmCountDown {

    private static final AlarmCountDown ourInstance = new AlarmCountDown();

    public static AlarmCountDown getInstance() {
        return ourInstance;
    }

    String alarm_id;
    Context context;
    Handler handler;
    /**
     * Reads context and alarm_id when it fires, so it uses the values from the latest
     * startCountDown; NEW_TASK lets a non-activity context start the screen.
     */
    Runnable runnable =new Runnable() {

        @Override
        public void run() {
            Intent intent=new Intent(context,AlarmRingActivity.class);
            intent.putExtra("alarm_id",alarm_id);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    };

    private AlarmCountDown() {
    }

    public void startCountDown(long milis, Context context, String alarm_id){
        this.context=context;
        this.alarm_id=alarm_id;

        // Removing the earlier post keeps at most one alarm pending; the new Handler posts on the
        // calling thread's looper.
        if(handler!=null){
            handler.removeCallbacks(runnable);
        }
        handler=new Handler();
        handler.postDelayed(runnable, milis);
    }

    public void cancelCountDown(){
        if(handler!=null){
            handler.removeCallbacks(runnable);
        }
    }
}
