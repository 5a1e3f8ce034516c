/*
 * Builds the collapsible box that shows a reminder, to-do or shopping list. It also saves lists to
 * the "avi" shared preferences, schedules the next reminder alarm and posts list updates to a
 * server. generateView inflates the box, hands item drawing to ListGeneratorView and wires the add
 * icon and the title row; expand and contract later resize that same box. saveListWithoutRefresh
 * writes a list and, for reminders, calls refreshNextReminder, which asks getFirstReminder for the
 * earliest pending reminder and then sets or cancels a single alarm. The static
 * sWasGeneratedInLeftFragmentStatic is shared state: each generateView call overwrites it, and
 * expand and every click handler read it.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.broadcast.ReminderBroadcastReceiver;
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ListSkill
{
    /**
     * Both scheduling and cancelling use this request code with the same receiver intent and
     * FLAG_UPDATE_CURRENT, so they address one PendingIntent. Each setAlarmClock call therefore
     * replaces the previous reminder alarm rather than adding another.
     */
    public static int REMINDER_REQUEST_CODE = 724;
    /**
     * Request code of the activity PendingIntent that the system alarm clock uses to open
     * MainActivity.
     */
    public static int REMINDER_REQUEST_CODE_EDIT = 725;

    private static final String TAG = "ListSkill";

    /**
     * Holds the value from the most recent generateView call only, so the click listeners of boxes
     * built earlier, and expand(), see that latest value rather than the one their own box was
     * built with.
     */
    private static boolean sWasGeneratedInLeftFragmentStatic = true;

    /**
     * Only the "white" theme changes anything; any other value, or the "" default when no theme is
     * saved, keeps the icon from the layout.
     */
    static void updateUiForSelectedTheme(Context context, ImageView addImageView)
    {
        SharedPreferences pref = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        String theme_name = pref.getString("theme_name", "");

        if(theme_name.equalsIgnoreCase("white"))
            addImageView.setImageResource(R.drawable.add_list_white);
    }

    /**
     * listType 1 is reminders, 2 is to-do and 3 is shopping. Any other value leaves the title text
     * unset, attaches no click listeners and skips both branches below, yet the box is still
     * returned.
     */
    public static View generateView(int listType, Context context, JSONObject listJson, boolean expanded,
                                    boolean addButton, boolean wasGeneratedInLeftFragment)
    {
        sWasGeneratedInLeftFragmentStatic = wasGeneratedInLeftFragment;

        View listBox = LayoutInflater.from(context).inflate(R.layout.generic_box, null);

        final LinearLayout linearLayout = listBox.findViewById(R.id.linearLayout);

        LinearLayout titleLinearLayout = listBox.findViewById(R.id.titleLinearLayout);

        TextView textView = listBox.findViewById(R.id.textView);

        final ImageView addImageView = listBox.findViewById(R.id.add_image_view);

        updateUiForSelectedTheme(context, addImageView);

        // memento
        if (listType == 1)
        {
            // Each list type stores its number as text in the add icon's tag.
            addImageView.setTag("1");
            textView.setText(context.getResources().getString(R.string.reminder));
            ((ImageView) listBox.findViewById(R.id.imageView)).setImageResource(R.drawable.circle_memento);
        }
        // todo
        else if (listType == 2)
        {
            addImageView.setTag("2");
            textView.setText(context.getResources().getString(R.string.todo));
            ((ImageView) listBox.findViewById(R.id.imageView)).setImageResource(R.drawable.circle_memento);
        }
        // shopping
        else if (listType == 3)
        {
            addImageView.setTag("3");
            textView.setText(context.getResources().getString(R.string.shopping_list));
            ((ImageView) listBox.findViewById(R.id.imageView)).setImageResource(R.drawable.circle_shopping);
        }

        final JSONObject finalJsonObject = listJson;

        // Inside the click handlers below, populateView receives true together with the collapsed
        // arrow ▶ and false together with the expanded arrow ▲.
        final ListGeneratorView listGeneratorView = new ListGeneratorView(listType, context, listJson, expanded, wasGeneratedInLeftFragment);

        // This first draw stands when the box is expanded outside the left fragment; the branches
        // below redraw it in every other case.
        listGeneratorView.populateView(linearLayout, false);

        // "{}" is how an empty JSONObject serializes. An empty list, or an explicit addButton
        // request, makes the add icon post the matching add command string to VoiceManager;
        // otherwise the icon is hidden here, although later branches can show it again.
        if(listJson.toString().equals("{}") || addButton == true)
        {
            if (listType == 1)
            {
                addImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        VoiceManager.getInstance().invisibleCommand(MyApplication.getAppContext().getResources().getString(R.string.adauga_memento));
                    }
                });
            }
            else if (listType == 2)
            {
                addImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        VoiceManager.getInstance().invisibleCommand(MyApplication.getAppContext().getResources().getString(R.string.adauga_todo));
                    }
                });
            }
            else if (listType == 3)
            {
                addImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        VoiceManager.getInstance().invisibleCommand(MyApplication.getAppContext().getResources().getString(R.string.adauga_comparaturi));
                    }
                });
            }
        }
        else
        {
            // Not final: the joystick branch and the empty-list branch further down may set it
            // back to VISIBLE.
            addImageView.setVisibility(View.GONE);
        }

        // count the items that are not done yet
        int count = 0;
        // Counts occurrences of the literal text "done":"false" in the compact serialized JSON, so
        // only done values stored as the string "false" are matched. For
        // {"a":{"done":"false"},"b":{"done":"true"}} the count is 1.
        int lastIndex = 0;
        while(lastIndex != -1)
        {
            // The 14 added after a hit is the length of the matched text including its quotes, so
            // the next search starts just past it.
            lastIndex = listJson.toString().indexOf("\"done\":\"false\"", lastIndex);

            if(lastIndex != -1)
            {
                count++;
                // skip past the matched "done":"false" text
                lastIndex += 14;
            }
        }

        // Reminders with pending items pick one of three paths: expanded outside the left fragment
        // only shows ▲; otherwise joystick mode off redraws with true; joystick mode on redraws
        // with false and shows the add icon.
        if(listType == 1)
        {
            // memento
            if (count > 0)
            {
                if (!sWasGeneratedInLeftFragmentStatic && expanded)
                {
                    ((TextView)listBox.findViewById(R.id.expandTextView)).setText("\u25b2");
                }
                else if(context.getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) != 1)
                    listGeneratorView.populateView(linearLayout, true);
                else
                {
                    listGeneratorView.populateView(linearLayout, false);
                    addImageView.setVisibility(View.VISIBLE);
                }

                // Equivalent to expanded || left fragment. A collapsed box outside the left
                // fragment therefore gets no title listener and cannot be toggled by tapping.
                if ((expanded && !sWasGeneratedInLeftFragmentStatic) || sWasGeneratedInLeftFragmentStatic)
                {
                    titleLinearLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // view is the title row, so expandTextView must be a descendant of
                            // titleLinearLayout for this lookup to find it.
                            TextView expandTextView = view.findViewById(R.id.expandTextView);

                            if (expandTextView.getText().toString().equalsIgnoreCase("\u25b6"))
                            {
                                if(sWasGeneratedInLeftFragmentStatic)
                                    addImageView.setVisibility(View.VISIBLE);

                                expandTextView.setText("\u25b2");

                                // A length of 2 is exactly "{}", so an empty list is not redrawn.
                                if (finalJsonObject.toString().length() > 2)
                                    listGeneratorView.populateView(linearLayout, false);
                            }
                            else
                            {
                                addImageView.setVisibility(View.GONE);

                                expandTextView.setText("\u25b6");

                                if (finalJsonObject.toString().length() > 2)
                                    listGeneratorView.populateView(linearLayout, true);
                            }
                        }
                    });
                }

                // Outside the left fragment this hides the add icon again, even after the joystick
                // branch made it visible.
                if(!sWasGeneratedInLeftFragmentStatic)
                    addImageView.setVisibility(View.GONE);
            }
            else
            {
                // With no pending reminders, a warning view is drawn instead of the items, and the
                // add icon is shown only in the left fragment.
                if (sWasGeneratedInLeftFragmentStatic)
                    addImageView.setVisibility(View.VISIBLE);

                listGeneratorView.populateViewWarning(linearLayout, false);
            }
        }
        // todo & shopping
        else if(listType == 2 || listType == 3)
        {
            // Mirrors the reminder branch, except the length check also requires the serialized
            // list to be longer than "{}".
            if (listJson.toString().length() > 2 && count > 0)
            {
                if (!sWasGeneratedInLeftFragmentStatic && expanded)
                {
                    ((TextView)listBox.findViewById(R.id.expandTextView)).setText("\u25b2");
                }
                else if(context.getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) != 1)
                    listGeneratorView.populateView(linearLayout, true);
                else
                {
                    listGeneratorView.populateView(linearLayout, false);
                    addImageView.setVisibility(View.VISIBLE);
                }

                if ((expanded && !sWasGeneratedInLeftFragmentStatic) || sWasGeneratedInLeftFragmentStatic)
                {
                    titleLinearLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            TextView expandTextView = view.findViewById(R.id.expandTextView);

                            if (expandTextView.getText().toString().equalsIgnoreCase("\u25b6"))
                            {
                                if(sWasGeneratedInLeftFragmentStatic)
                                    addImageView.setVisibility(View.VISIBLE);

                                expandTextView.setText("\u25b2");

                                if (finalJsonObject.toString().length() > 2)
                                    listGeneratorView.populateView(linearLayout, false);
                            }
                            else
                            {
                                addImageView.setVisibility(View.GONE);

                                expandTextView.setText("\u25b6");

                                if (finalJsonObject.toString().length() > 2)
                                    listGeneratorView.populateView(linearLayout, true);
                            }
                        }
                    });


                }

                if(!sWasGeneratedInLeftFragmentStatic)
                    addImageView.setVisibility(View.GONE);
            }
            else
            {
                if (sWasGeneratedInLeftFragmentStatic)
                    addImageView.setVisibility(View.VISIBLE);

                listGeneratorView.populateViewWarning(linearLayout, false);
            }
        }

        return listBox;
    }

    public static void contract(View globalView, boolean isMemento, float height)
    {
        contract(globalView, height);
    }

    /**
     * height is in dp. For example, 100 dp at density 2.0 gives 200 px. The cast requires the
     * container's parent to be a LinearLayout, because the layout params come from that parent.
     */
    public static void contract(View globalView, float height)
    {
        TextView expandTextView = globalView.findViewById(R.id.expandTextView);
        expandTextView.setText("\u25b6");

        LinearLayout linearLayout = globalView.findViewById(R.id.linearLayout);
        ImageView addImageView = globalView.findViewById(R.id.add_image_view);

        // A container with no children keeps its current height.
        if(linearLayout.getChildCount() > 0)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();

            // height is given in dp and converted to pixels
            params.height = (int)(height * MyApplication.getAppContext().getResources().getDisplayMetrics().density);
            linearLayout.setLayoutParams(params);
        }

        addImageView.setVisibility(View.GONE);
    }

    public static void expand(View globalView, boolean isMemento)
    {
        expand(globalView);
    }

    /**
     * Undoes contract: shows ▲ and lets the list take its natural height. The add icon is shown
     * only when the most recent generateView call was made for the left fragment.
     */
    public static void expand(View globalView)
    {
        TextView expandTextView = globalView.findViewById(R.id.expandTextView);
        expandTextView.setText("\u25b2");

        LinearLayout linearLayout = globalView.findViewById(R.id.linearLayout);
        ImageView addImageView = globalView.findViewById(R.id.add_image_view);

        if(linearLayout.getChildCount() > 0)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();

            // change the height to WRAP_CONTENT
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            linearLayout.setLayoutParams(params);
        }

        if(sWasGeneratedInLeftFragmentStatic)
            addImageView.setVisibility(View.VISIBLE);
    }

    /**
     * A timestamp of -1 from getFirstReminder means no eligible reminder, and the alarm is
     * cancelled. Otherwise the broadcast carries the reminder's info text (default "Reminder")
     * under "reminder_name", and the alarm fires at the returned epoch milliseconds.
     */
    public static void refreshNextReminder(Context context)
    {
        System.out.println("refresh next reminder");

        FirstAlarm firstAlarm = getFirstReminder(context);

        Intent reminderIntent = new Intent(context, ReminderBroadcastReceiver.class);
        reminderIntent.putExtra("reminder_name", firstAlarm.alarm_id);

        PendingIntent reminderPendingIntent = PendingIntent.getBroadcast(context,ListSkill.REMINDER_REQUEST_CODE, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        if(firstAlarm.timestamp != -1)
        {
            Intent showReminderIntent = new Intent(context, MainActivity.class);

            PendingIntent showReminderPendingIntent = PendingIntent.getActivity(context, ListSkill.REMINDER_REQUEST_CODE_EDIT, showReminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Scheduled as an alarm clock; its show intent opens MainActivity.
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(firstAlarm.timestamp, showReminderPendingIntent), reminderPendingIntent);
        }
        else
        {
            alarmManager.cancel(reminderPendingIntent);
        }
    }

    /**
     * REMINDER_LIST maps ids to objects with "done", "date" in epoch seconds and "info". The
     * earliest reminder that is not done and lies in the future is chosen. The strict > keeps the
     * first one found in key order when dates tie.
     */
    public static FirstAlarm getFirstReminder(Context context)
    {
        String alarmId = "Reminder";
        long firstAlarmDate = -1;

        try
        {
            SharedPreferences pref = context.getSharedPreferences("avi", Context.MODE_PRIVATE);

            JSONObject reminderListJson = new JSONObject(pref.getString("REMINDER_LIST", "{}"));

            long smallestTs = Long.MAX_VALUE;

            String id;
            JSONObject currentMemento;

            Iterator<String> iter = reminderListJson.keys();
            while (iter.hasNext())
            {
                id = iter.next();

                currentMemento = reminderListJson.getJSONObject(id);

                // Now in seconds plus a 60 s margin, so reminders due within the next minute are
                // skipped. With now = 1000 s, a date of 1050 is skipped and a date of 1070
                // qualifies.
                long currentTime = System.currentTimeMillis() / 1000 + 60;

                if (!currentMemento.getBoolean("done") && smallestTs > currentMemento.getLong("date") && currentTime < currentMemento.getLong("date") && currentTime + 24 * 60 * 60 * 1000 > currentMemento.getLong("date"))
                {
                    smallestTs = currentMemento.getLong("date");
                    alarmId = currentMemento.getString("info");
                }
            }

            // Converts seconds to the milliseconds AlarmManager expects: 1070 s becomes 1,070,000
            // ms.
            if(smallestTs != Long.MAX_VALUE)
                firstAlarmDate = smallestTs * 1000;
        }
        catch(JSONException e){
            // Any missing or malformed field aborts the scan before firstAlarmDate is assigned, so
            // the result then has timestamp -1.
            e.printStackTrace();
        } catch(NullPointerException e){
            e.printStackTrace();
        }

        return new FirstAlarm(firstAlarmDate, alarmId);
    }

    public static void saveListWithoutRefresh(int listType, Context context, JSONObject listJsonObject)
    {
        SharedPreferences pref = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        String listName = "";

        if(listType == 5)
            listName = "SMS_LIST";
        else if(listType == 4)
            listName = "CALL_LIST";
        else if(listType == 3)
            listName = "SHOPPING_LIST";
        else if(listType == 2)
            listName = "TODO_LIST";
        else if(listType == 1)
            listName = "REMINDER_LIST";

        editor.putString(listName, listJsonObject.toString());
        // commit() writes synchronously, so refreshNextReminder below already reads the new
        // REMINDER_LIST.
        editor.commit();

        if(listType == 1)
            refreshNextReminder(context);
    }
    /**
     * Posts {"updateJSON": <list>} to BASE_URL + controller with a bearer token, using the shared
     * request queue. NEED_TO_UPDATE_NO_INTERNET ends false after a success and true after
     * any error.
     */
    public static void updateRemoteListSkill(final Context context, JSONObject listJsonObject, String controller)
    {
        RequestQueue queue = NetworkManager.getQueue(context);

        String updateUrl = NetworkManager.BASE_URL + controller;
        // Characters listed in ALLOWED_URI_CHARS are left unescaped; every other character is
        // percent-encoded.
        String encodedURL = Uri.encode(updateUrl, NetworkManager.ALLOWED_URI_CHARS);

        // The body is built as text and then parsed back into a JSONObject. If parsing fails, the
        // catch block records that an update is still pending.
        String requestBody =
                "{ \"updateJSON\":"
                        + listJsonObject.toString()
                        + "}";

        JsonObjectRequest jsonRequest = null;

        try
        {
            jsonRequest = new JsonObjectRequest(Request.Method.POST, encodedURL, new JSONObject(requestBody), new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    // save that we have no update to do (we have internet)
                    SharedPreferences pref = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("NEED_TO_UPDATE_NO_INTERNET", false);
                    editor.commit();
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    SharedPreferences pref = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("NEED_TO_UPDATE_NO_INTERNET", true);
                    editor.commit();
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The token is read each time Volley asks for headers, which happens when the
                    // request is sent, not when it is built.
                    params.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                    return params;
                }
            };
        }
        catch (JSONException e)
        {
            e.printStackTrace();

            SharedPreferences pref = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("NEED_TO_UPDATE_NO_INTERNET", true);
            editor.commit();
        }

        queue.add(jsonRequest);
    }
}
