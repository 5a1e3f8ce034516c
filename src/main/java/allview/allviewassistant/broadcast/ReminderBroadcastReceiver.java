/*
 * Each receive builds the notification, makes sure the high-importance reminder channel exists on
 * Android O and later, posts it, and then has ListSkill refresh the next reminder. The channel
 * object is built once and cached in a static field for later receives.
 */
package allview.allviewassistant.broadcast;

import allview.allviewassistant.activities.ReminderActivity;
import allview.allviewassistant.skills.ListSkill;
import allview.allviewassistant.skills.WeatherSkill;
import allview.allviewassistant.util.MyApplication;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts one reminder notification whose text comes from "reminder_name"; a tap opens
 * ReminderActivity with it. NOTIFICATION_ID is fixed, so a new reminder replaces one that is still
 * showing. The next reminder is then scheduled.
 */
public class ReminderBroadcastReceiver extends BroadcastReceiver {
  public static final String CHANNEL_ID_1 = "channelReminderId";
    public static final String CHANNEL_NAME_1 = "channelReminderName";
  private static final int NOTIFICATION_ID = 10919;

  /**
   * Stays null below Android O, where buildChannel creates nothing.
   */
  static NotificationChannel channel;


    //pentru canalele din Android O
    @Override
    public void onReceive(Context context, Intent intent) {
        // The small icon below is the first entry of WeatherSkill.getWeatherImages(), so the skill
        // is checked first.
        WeatherSkill.checkInstance();

    Intent show = new Intent(context, ReminderActivity.class);
    show.putExtra("reminder_name", intent.getStringExtra("reminder_name"));
    show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // The builder is tied to the application context, while the PendingIntent uses the receiver's
    // context.
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MyApplication.getAppContext())
      .setSmallIcon(WeatherSkill.getWeatherImages().get(0))
      .setContentTitle("Reminder")
      .setContentText(intent.getStringExtra("reminder_name"))
      .setAutoCancel(true)
      .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, show, PendingIntent.FLAG_UPDATE_CURRENT))
      .setColor(0x0FF31668);

    NotificationManager mNotificationManager =
        (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Set on every version; NotificationCompat ignores the channel id below Android O.
        mBuilder.setChannelId(CHANNEL_ID_1);
        if (channel == null) {
            buildChannel();
        }
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            if (channel != null) {
                // Creating a channel whose id already exists does not make a second one, so this
                // is repeated on each receive.
                mNotificationManager.createNotificationChannel(channel);
            }
        }


        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        // Runs after the notification is posted.
        ListSkill.refreshNextReminder(context);
    }

    static void buildChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(CHANNEL_ID_1, CHANNEL_NAME_1, NotificationManager.IMPORTANCE_HIGH);
            // On the lock screen the notification shows without its contents.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableLights(true);
        }
    }


}
