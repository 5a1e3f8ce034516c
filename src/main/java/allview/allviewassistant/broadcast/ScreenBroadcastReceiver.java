package allview.allviewassistant.broadcast;

import allview.allviewassistant.util.DailyRoutineManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen-off broadcasts are ignored. Screen-on rotates the lock screen through the
 * DailyRoutineManager instance, and power-connected calls its powerConnected().
 */
public class ScreenBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction() is read without a null check, so every broadcast routed here must carry an
        // action.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // With no manager yet, the event is dropped. A NullPointerException thrown inside the
            // call is only logged, so the receiver does not crash.
            if (DailyRoutineManager.getInstance() != null) {
                try {
                    DailyRoutineManager.getInstance().rotateLockScreen();
                }
                catch(NullPointerException e){
                    e.printStackTrace();
                }
            }
        }
        // Checked separately from the screen branches, so the power event is handled whatever the
        // screen state.
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            if (DailyRoutineManager.getInstance() != null) {
                try {
                    DailyRoutineManager.getInstance().powerConnected();
                }
                catch(NullPointerException e){
                    e.printStackTrace();
                }
            }
        }
    }

}
