/*
 * Asks AviService to send the weather notification on every broadcast it receives, ignoring the
 * intent.
 */
package allview.allviewassistant.broadcast;

import allview.allviewassistant.services.AviService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeatherNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AviService.sendWeatherNotification();
    }

}
