/*
 * Calls MainActivity.buildAlertMessageNoGPS() on any broadcast it receives, ignoring the intent.
 */
package allview.allviewassistant.broadcast;

import allview.allviewassistant.activities.MainActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnErrorBuildNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.buildAlertMessageNoGPS();
    }
}
