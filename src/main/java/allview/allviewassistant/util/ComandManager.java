package allview.allviewassistant.util;

import allview.allviewassistant.activities.ContactChooserActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.ProgramTvActivity;
import allview.allviewassistant.activities.ProgramTvActivityLandscape;
import allview.allviewassistant.activities.SettingsStiriActivity;
import allview.allviewassistant.fragments.LeftScreenFragment;
import allview.allviewassistant.skills.AlarmSkill;
import allview.allviewassistant.skills.ListSkill;
import allview.allviewassistant.skills.StiriSkill;
import allview.allviewassistant.skills.WeatherSkill;
import allview.allviewassistant.util.rssfeed.RSSFeed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Runs the action named by a server reply ("action"), e.g. calls, messages, alarms, lists, news,
 * TV, navigation. The reply keys each action reads are listed at the action.
 */
public class ComandManager {

    public static void runCommand(Context context, JSONObject jsonObject) {
        try {
            if (!jsonObject.has("action"))
                return;
            String action = jsonObject.getString("action");
            SharedPreferences sharedPreferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE);

            // "name": the contact to look for
            if (action.equalsIgnoreCase("CALL")) {
                Intent intent = new Intent(context, ContactChooserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", jsonObject.getString("name"));
                intent.putExtra("action", "CALL");
                context.startActivity(intent);
            }
            // "name", optional "text" (the dictated message) and "chosen_app" (sms / whatsapp);
            // without "chosen_app" the app chosen in the settings is used, none when it is
            // "ask every time" (-1): SmsActivity then asks
            else if (action.equalsIgnoreCase("SMS")) {
                Intent intent = new Intent(context, ContactChooserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("name", jsonObject.getString("name"));
                intent.putExtra("action", "SMS");
                if (jsonObject.has("text"))
                    intent.putExtra("text", jsonObject.getString("text"));
                if (jsonObject.has("chosen_app"))
                    intent.putExtra("chosen_app", jsonObject.getString("chosen_app"));
                else if (sharedPreferences.getInt("sms_app_position", -1) == 1)
                    intent.putExtra("chosen_app", "whatsapp");
                else if (sharedPreferences.getInt("sms_app_position", -1) == 0)
                    intent.putExtra("chosen_app", "sms");
                context.startActivity(intent);
            }
            // EXTRA_BOX.value: the whole alarm list
            else if (action.equalsIgnoreCase("ALARM")) {
                AlarmSkill.updateAlarmList(context, jsonObject.getJSONObject("EXTRA_BOX").getJSONObject("value"));
            }
            // EXTRA_BOX.value: the whole list
            else if (action.equalsIgnoreCase("REMINDER")) {
                ListSkill.saveListWithoutRefresh(1, context, jsonObject.getJSONObject("EXTRA_BOX").getJSONObject("value"));
                LeftScreenFragment.setShouldUpdateLeftScreen(true);
            } else if (action.equalsIgnoreCase("TODO")) {
                ListSkill.saveListWithoutRefresh(2, context, jsonObject.getJSONObject("EXTRA_BOX").getJSONObject("value"));
                LeftScreenFragment.setShouldUpdateLeftScreen(true);
            } else if (action.equalsIgnoreCase("SHOPPING")) {
                ListSkill.saveListWithoutRefresh(3, context, jsonObject.getJSONObject("EXTRA_BOX").getJSONObject("value"));
                LeftScreenFragment.setShouldUpdateLeftScreen(true);
            }
            // the weather where the device is; AviLocationManager calls showWeatherFullscreen
            else if (action.equalsIgnoreCase("SHOW-WEATHER-NOW")) {
                AviLocationManager.getInstance(context).startLocationUpdatesNoLocation();
            }
            // optional "subiect": a news section (business, sport...) or a word to look for in
            // the titles; empty means the topics chosen in the settings
            else if (action.equalsIgnoreCase("NEWS")) {
                String subiect = jsonObject.optString("subiect", "");
                Intent intent = new Intent(context, StiriSkill.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("subiect", subiect);
                context.startActivity(intent);

                if (subiect.equalsIgnoreCase("business") || subiect.equalsIgnoreCase("entertainment")
                        || subiect.equalsIgnoreCase("health") || subiect.equalsIgnoreCase("local")
                        || subiect.equalsIgnoreCase("science") || subiect.equalsIgnoreCase("sport")
                        || subiect.equalsIgnoreCase("technology") || subiect.equalsIgnoreCase("world"))
                    new RSSFeed(context, subiect, true);
                else
                    new RSSFeed(context, subiect);
            }
            // the news topics and sources ("Preferințe știri")
            else if (action.equalsIgnoreCase("NEWS_SETTINGS")) {
                Intent intent = new Intent(context, SettingsStiriActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // "results": the TV rows, optional "device": the Cast device to play on
            else if (action.equalsIgnoreCase("TV")) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                String topActivity = "";
                if (taskInfo.size() > 0)
                    topActivity = taskInfo.get(0).topActivity.getShortClassName();

                // an open TV screen shows the new rows itself
                // (the landscape screen is a ProgramTvActivity too, so getInstance() is it)
                if (topActivity.endsWith("ProgramTvActivity") || topActivity.endsWith("ProgramTvActivityLandscape")) {
                    ProgramTvActivity.setMainJsn(jsonObject);
                } else {
                    Intent intent;
                    if (sharedPreferences.getInt("device_program_tv_v1_v2", 1) == 2)
                        intent = new Intent(context, ProgramTvActivityLandscape.class);
                    else
                        intent = new Intent(context, ProgramTvActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("js", jsonObject.toString());
                    intent.putExtra("lastMessageText", MainActivity.lastMessageText);
                    intent.putExtra("wasInputFromVoice", MainActivity.wasInputFromVoice);
                    if (jsonObject.has("device"))
                        intent.putExtra("device", jsonObject.getString("device"));
                    context.startActivity(intent);
                }
            }
            // "destination": where to go, with the app chosen in the settings (maps or waze)
            else if (action.equalsIgnoreCase("NAVIGATE")) {
                String destination = jsonObject.getString("destination");
                Intent intent;
                if (sharedPreferences.getString("navigation_app", "maps").equalsIgnoreCase("waze")) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?q=" + Uri.encode(destination) + "&navigate=yes"));
                } else if (!appInstalledOrNot("com.google.android.apps.maps", context)) {
                    // Maps missing: its store page, as OPEN_APP does
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(destination)));
                    intent.setPackage("com.google.android.apps.maps");
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            // "package": the app to open; the store page when it is not installed
            else if (action.equalsIgnoreCase("OPEN_APP")) {
                String packageName = jsonObject.getString("package");
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null)
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the forecast of the city and shows it as a weather box in the chat,
     * spoken when the locale gives a text for it.
     */
    public static void showWeatherFullscreen(String city) {
        WeatherSkill.getInstance().setupWeatherListener(city, new WeatherListener() {
            @Override
            public void onCompletion(JSONObject jsonObject) {
                String text = WeatherSkill.getTextToVocalise(MyApplication.getAppContext(), jsonObject);
                try {
                    if (text.length() > 0)
                        jsonObject.put("text_to_vocalise", text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VoiceManager.getInstance().addExternalMessage(new ChatMessage("", false, System.currentTimeMillis(), "WEATHER_BOX", false, jsonObject.toString(), "text"));
            }
        });
    }

    public static boolean appInstalledOrNot(String uri, Context context) {
        return ContactChooserActivity.appInstalledOrNot(uri, context);
    }
}
