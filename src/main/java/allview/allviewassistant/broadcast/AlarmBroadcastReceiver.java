/*
 * Turns an alarm broadcast into a launch of AlarmRingActivity, passing on the broadcast's
 * "alarm_id" extra unchanged.
 */
package allview.allviewassistant.broadcast;

import allview.allviewassistant.activities.AlarmRingActivity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent ringAlarm = new Intent(context, AlarmRingActivity.class);
        ringAlarm.putExtra("alarm_id",intent.getStringExtra("alarm_id"));
        // A receiver's context is not an activity, so NEW_TASK is needed to start one from here.
        ringAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(ringAlarm);
    }
}
