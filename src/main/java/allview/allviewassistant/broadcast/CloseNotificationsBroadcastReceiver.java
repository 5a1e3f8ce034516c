/*
 * Closes every notification through AviService.closeAllNotifications(), whatever the broadcast's
 * action or extras.
 */
package allview.allviewassistant.broadcast;

import allview.allviewassistant.services.AviService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CloseNotificationsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AviService.closeAllNotifications();
    }
}
