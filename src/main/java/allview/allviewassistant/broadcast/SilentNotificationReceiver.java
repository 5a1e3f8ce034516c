/*
 * Switches the ringer to silent or normal from a notification action. Both mode notifications are
 * cancelled first, whichever action arrives. On Android M and later the ringer is changed only
 * when notification policy access is granted; without it, the settings screen for that access
 * opens instead.
 */
package allview.allviewassistant.broadcast;

import allview.allviewassistant.util.NotificationsManager;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

public class SilentNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,Intent intent) {

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Both ids are cancelled on each receive, so neither mode notification stays up after a
        // choice.
        mNotificationManager.cancel(NotificationsManager.SILENT_MODE_NOTIFICATION_ID);
        mNotificationManager.cancel(NotificationsManager.NORMAL_MODE_NOTIFICATION_ID);

        if (intent.getAction().equals("SET_SILENT_MODE")) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                // Changing the ringer into or out of silent on newer releases needs Do Not Disturb
                // access, so the grant is checked before calling setRingerMode.
                if (mNotificationManager.isNotificationPolicyAccessGranted()) {

                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
                else {
                    // Android M Or Over && Not Granted Permission
                    Intent accessSettings = new Intent( Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS );
                    // NEW_TASK is needed because the context is a receiver's, not an activity's.
                    accessSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity( accessSettings );
                }
            } else {
                // Below Android M the silent request only shows this toast and leaves the ringer
                // as it is.
                Toast.makeText(context, "Feature not supported on this device", Toast.LENGTH_LONG).show();
            }
        } else if (intent.getAction().equals("SET_NORMAL_MODE")) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Same grant check as the silent branch, this time before restoring the normal
                // ringer.
                if (mNotificationManager.isNotificationPolicyAccessGranted()) {
                    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                } else {
                    // Android M Or Over && Not Granted Permission
                    Intent accessSettings = new Intent( Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS );
                    accessSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity( accessSettings );
                }

            }
        }
    }
}
