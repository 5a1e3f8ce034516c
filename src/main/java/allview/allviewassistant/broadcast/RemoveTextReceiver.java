/*
 * Sets the lock-screen routine from the current hour. Hours 6 to 10 give MORNING and 11 to 19 give
 * LUNCH; 20 to 23 and 0 to 5 give NIGHT.
 */
package allview.allviewassistant.broadcast;

import allview.allviewassistant.util.DailyRoutineManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class RemoveTextReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Calendar c= Calendar.getInstance();
        // Both bounds are strict, so 5:59 gives hour 5 and NIGHT, and 6:00 gives MORNING; 11:00
        // falls to the next branch.
        if(c.get(Calendar.HOUR_OF_DAY)>5 && c.get(Calendar.HOUR_OF_DAY)<11){
            DailyRoutineManager.setLockScreen(DailyRoutineManager.MORNING);
        }else if(c.get(Calendar.HOUR_OF_DAY)>=11 && c.get(Calendar.HOUR_OF_DAY)<20){
            DailyRoutineManager.setLockScreen(DailyRoutineManager.LUNCH);
        }else{
            DailyRoutineManager.setLockScreen(DailyRoutineManager.NIGHT);
        }
    }
}
