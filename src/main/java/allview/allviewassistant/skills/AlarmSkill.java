/*
 * Renders the alarm card for the assistant's left screen and keeps the alarm list as a JSON
 * object, keyed by alarm id, in the "avi" preferences under "alarm_list". Each entry is read for
 * "cancel", "recurence", an "hour" string "HH:MM" and a "recurence_array" of day flags "1" to "7".
 * saveList is the common write path: it stores the list, calls refreshNextAlarm, which asks
 * getFirstAlarm for the earliest upcoming time and sets or cancels the system alarm clock, then
 * redraws the left screen. cancelAlarmIfNotRecurrent saves through saveList and then uploads
 * through updateRemoteAlarm, which records in "NEED_TO_UPDATE_NO_INTERNET" whether the upload
 * failed.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.broadcast.AlarmBroadcastReceiver;
import allview.allviewassistant.fragments.LeftScreenFragment;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.VoiceManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSkill {

    private static final String TAG = "AlarmSkill";
    /**
     * The two request codes keep the broadcast and the activity PendingIntents apart; each call to
     * refreshNextAlarm reuses the same code, so FLAG_UPDATE_CURRENT returns the same token and a
     * new schedule or a cancel replaces the earlier one.
     */
    private static int ALARM_REQUEST_CODE = 734;
    private static int ALARM_REQUEST_CODE_EDIT = 735;

    /**
     * Only the "white" theme swaps the add icon; any other theme name, including a missing one,
     * keeps the layout's default image.
     */
    static void updateUiForSelectedTheme(Context context, ImageView addImageView) {

        SharedPreferences prefs = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        String themeName = prefs.getString("theme_name", "");
        if(themeName.equalsIgnoreCase("white")) {
            addImageView.setImageResource(R.drawable.add_list_white);
        }
    }

    public static View generateView(Context context, final JSONObject finalJsonObject, boolean expandAdapterView, boolean showAddButton, boolean showFullPreview) {

        // Get a reference for the views.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View inflatedNode = layoutInflater.inflate(R.layout.generic_box, null);
        final LinearLayout linearLayout = inflatedNode.findViewById(R.id.linearLayout);
        final LinearLayout titleLinearLayout = inflatedNode.findViewById(R.id.titleLinearLayout);
        final TextView titleTextView = inflatedNode.findViewById(R.id.textView);
        final ImageView iconImageView = inflatedNode.findViewById(R.id.imageView);
        final ImageView addImageView = inflatedNode.findViewById(R.id.add_image_view);
        final TextView expandTextView = inflatedNode.findViewById(R.id.expandTextView);
        iconImageView.setImageResource(R.drawable.circle_alarme);

        updateUiForSelectedTheme(context, addImageView);
        titleTextView.setText(context.getResources().getString(R.string.alarma));

        final AlarmView alarmAdapter = new AlarmView(6, context, finalJsonObject, expandAdapterView, showFullPreview);
        boolean showAdd = showAddButton;

        // An empty JSONObject prints as "{}", so a list with no alarms shows a warning instead of
        // rows.
        if(finalJsonObject.toString().equals("{}")) {

            // An empty list always offers the add button in full preview
            if(showFullPreview) {
                showAdd = true;
            }
            alarmAdapter.populateViewWarning(linearLayout);
            // Made visible here, but the showAdd check below can still hide it with GONE.
            addImageView.setVisibility(View.VISIBLE);

        }

        else {
            // The flag is true exactly when the arrow below starts as ▶, which matches the click
            // handler: it passes true when collapsing and false when expanding.
            alarmAdapter.populateView(linearLayout, expandAdapterView == false || showFullPreview == true);
        }

        if(expandAdapterView && !showFullPreview) {
            expandTextView.setText("▲");
        }
        else {
            expandTextView.setText("▶");
        }

        if(showAdd) {
            addImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    VoiceManager.getInstance().invisibleCommand(MyApplication.getAppContext().getResources().getString(R.string.adauga_alarma));
                }
            });
        }

        else {
            addImageView.setVisibility(View.GONE);
        }

        // The toggle is attached only to a collapsible card with alarms; the arrow text itself
        // holds the expanded or collapsed state.
        if(expandAdapterView && !finalJsonObject.toString().equals("{}"))
            titleLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TextView expandTextView = v.findViewById(R.id.expandTextView);
                    if(expandTextView.getText().toString().equalsIgnoreCase("▶")) {
                        addImageView.setVisibility(View.VISIBLE);
                        expandTextView.setText("▲");
                        // Same emptiness test as "{}": any non-empty object prints longer than two
                        // characters.
                        if(finalJsonObject.toString().length() > 2)
                            alarmAdapter.populateView(linearLayout, false);
                    }
                    else {
                        addImageView.setVisibility(View.GONE);
                        expandTextView.setText("▶");
                        if(finalJsonObject.toString().length() > 2)
                            alarmAdapter.populateView(linearLayout, true);
                    }
                }
            });

        return inflatedNode;
    }

    public static void updateAlarmList(Context context, JSONObject updateJsonObject) {

        // "{}" has length 2 and passes, so an empty list is still saved and clears the scheduled
        // alarm.
        if(updateJsonObject.toString().length() < 2)
            return;

        saveList(context, updateJsonObject);
    }

    public static void refreshNextAlarm(Context context) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        FirstAlarm firstAlarm = AlarmSkill.getFirstAlarm(context);
        // With no pending alarm the id is the empty string, and the intent is used only to cancel.
        intent.putExtra("alarm_id", firstAlarm.alarm_id);
        PendingIntent amPending = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager amAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent amIntent = new Intent(context, MainActivity.class);
        PendingIntent amViewPendingIntent = PendingIntent.getActivity(context, ALARM_REQUEST_CODE_EDIT, amIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // -1 is getFirstAlarm's signal that nothing is due, whether the list is empty, every alarm
        // is cancelled or parsing failed.
        if(firstAlarm.timestamp != -1) {
            // AlarmClockInfo lets the system show the next alarm time, and its show intent opens
            // MainActivity.
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(firstAlarm.timestamp, amViewPendingIntent);
            amAlarmManager.setAlarmClock(alarmClockInfo, amPending);
        }
        else {
            amAlarmManager.cancel(amPending);
        }

    }

    /**
     * For every non-cancelled alarm and every enabled day, builds that day's occurrence in the
     * current week, pushes it a week later if it is not at least 20 seconds ahead, and keeps the
     * smallest time and its key.
     */
    public static FirstAlarm getFirstAlarm(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        long timestamp = Long.MAX_VALUE;
        String alarm_id = "";
        try {
            JSONObject updateJsonObject = new JSONObject(prefs.getString("alarm_list", "{}"));
            Iterator<String> keys = updateJsonObject.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                JSONObject alarmJson = updateJsonObject.getJSONObject(key);
                if(alarmJson.getBoolean("cancel")) {
                    continue;
                }
                for(int day = 1; day <= 7; day++) {
                    if (alarmJson.getJSONObject("recurence_array").getBoolean("" + day)) {
                        Calendar calendar = Calendar.getInstance();
                        // day 1..7 is Monday..Sunday; Calendar uses Sunday = 1
                        calendar.set(Calendar.DAY_OF_WEEK, day % 7 + 1);
                        // A non-numeric hour or minute throws NumberFormatException, which the
                        // JSONException handler below does not catch.
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(alarmJson.getString("hour").split(":")[0]));
                        calendar.set(Calendar.MINUTE, Integer.parseInt(alarmJson.getString("hour").split(":")[1]));
                        calendar.set(Calendar.SECOND, 0);

                        // Example: at Tuesday 08:00:10 a Tuesday 08:00 alarm moves to next
                        // Tuesday, so an alarm that has just fired is not set again for the same
                        // minute; a day already passed this week moves forward the same way.
                        if(calendar.getTimeInMillis() < System.currentTimeMillis() + 20000) {
                            calendar.add(Calendar.DAY_OF_YEAR, 7);
                        }

                        if (calendar.getTimeInMillis() < timestamp) {
                            timestamp = calendar.getTimeInMillis();
                            alarm_id = key;
                        }

                    }
                }
            }
            // MAX_VALUE left unchanged means no live alarm has any enabled day.
            if(timestamp == Long.MAX_VALUE) {
                timestamp = -1;
            }
        } catch (JSONException ex) {
            timestamp = -1;
            ex.printStackTrace();
        }

        return new FirstAlarm(timestamp, alarm_id);
    }

    /**
     * An unknown alarmId makes getJSONObject throw, and the handler leaves both the stored and
     * remote lists unchanged.
     */
    public static void cancelAlarmIfNotRecurrent(Context context, String alarmId) {
        SharedPreferences prefs = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        try {
            JSONObject updateJsonObject = new JSONObject(prefs.getString("alarm_list", "{}"));
            JSONObject alarmJson = updateJsonObject.getJSONObject(alarmId);
            // Recurring alarms stay active, because getFirstAlarm moves them to their next week's
            // occurrence.
            if(alarmJson.getBoolean("recurence")) {
                return;
            }
            alarmJson.put("cancel", true);
            updateJsonObject.put(alarmId, alarmJson);
            // Saving first reschedules the next alarm locally even if the upload below fails.
            saveList(context, updateJsonObject);
            updateRemoteAlarm(context, updateJsonObject);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * commit writes synchronously, so the getFirstAlarm call made through refreshNextAlarm reads
     * the list just stored.
     */
    public static void saveList(Context context, JSONObject updateJsonObject) {
        SharedPreferences.Editor editor = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        editor.putString("alarm_list", updateJsonObject.toString());
        editor.commit();

        refreshNextAlarm(context);

        // The left screen is redrawn when the fragment exists and either the update flag is false
        // or it is not showing its initial view; the flag is then set to true.
        if(LeftScreenFragment.getShouldUpdateLeftScreen() == false && LeftScreenFragment.getInstance() != null) {
            LeftScreenFragment.getInstance().initialView();
        }

        if(!LeftScreenFragment.getIsInInitialView() && LeftScreenFragment.getInstance() != null) {
            LeftScreenFragment.getInstance().initialView();
        }

        LeftScreenFragment.setShouldUpdateLeftScreen(true);
    }

    public static void updateRemoteAlarm(final Context context, JSONObject updateJsonObject) {

        String url = NetworkManager.BASE_URL + "/api/alarm/update";
        RequestQueue requestQueue = NetworkManager.getQueue(context);
        // Characters in ALLOWED_URI_CHARS are left as they are and the rest are percent-encoded.
        final String finalUrl = Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);
        JsonObjectRequest jsObjRequest = null;
        SharedPreferences.Editor editor = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        editor.putString("alarm_list", updateJsonObject.toString());
        editor.commit();
        // The server receives the whole list wrapped under the "updateJSON" key, not just the
        // changed alarm.
        String toSend = "{ \"updateJSON\":" + updateJsonObject.toString() + "}";

        try {
            jsObjRequest = new JsonObjectRequest(Request.Method.POST, finalUrl, new JSONObject(toSend), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    // A successful response clears the pending-upload flag.
                    editor.putBoolean("NEED_TO_UPDATE_NO_INTERNET", false);
                    editor.commit();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                    // Any network or server error leaves the flag set, marking the list as still
                    // to be uploaded.
                    editor.putBoolean("NEED_TO_UPDATE_NO_INTERNET", true);
                    editor.commit();
                }
            }) {
                /** Passing some request headers* */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // getHeaders runs when Volley sends the request, so the token is read at that
                    // moment.
                    params.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                    return params;
                }
            };
        } catch (JSONException ex) {
            ex.printStackTrace();

            // A body that fails to parse is also marked as still to be uploaded.
            SharedPreferences.Editor errorEditor = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            errorEditor.putBoolean("NEED_TO_UPDATE_NO_INTERNET", true);
            errorEditor.commit();
        }

        requestQueue.add(jsObjRequest);

    }

}
