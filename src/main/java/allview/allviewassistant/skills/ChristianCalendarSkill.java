/*
 * Renders a calendar answer from the message JSON into a box with a title, a name, a formatted
 * date and a clickable source link. generateView reads url, title and date, parses the date as
 * yyyy-MM-dd and hands its epoch milliseconds to getFormattedDate. getFormattedDate builds a
 * "weekday, day month" string from string resources. A JSONException or ParseException stops
 * filling at the failing step; the views not yet filled keep their layout defaults and the box is
 * still returned.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChristianCalendarSkill {
    private static final String TAG = "ChristianCalendarSkill";

    public static View generateView(final Context context, LayoutInflater inflater, ChatMessage chatMessage)
    {
        View calendarBox = inflater.inflate(R.layout.christian_calendar_box, null);
        JSONObject response = chatMessage.getJsonObject();

        try {
            String[] parts = response.getString("url").split("/");

            TextView titluBox = calendarBox.findViewById(R.id.titlu);
            TextView numeSfant = calendarBox.findViewById(R.id.nume_sfant);
            TextView textViewData = calendarBox.findViewById(R.id.data);
            TextView sursa = calendarBox.findViewById(R.id.sursa);

            // The source text and its tag are set only when the url has a host part (its third
            // slash-separated piece, as in "https://host/..."). The click handler opens whatever
            // the tag holds, and does nothing without one.
            if (parts.length > 2)
            {
                String sursaText = context.getString(R.string.source) + ": " + parts[2];
                sursa.setTag(response.getString("url"));
                sursa.setText(sursaText.replace("www.", ""));
            }
            titluBox.setText(context.getString(R.string.titlu_box_crestin));

            numeSfant.setText(response.getString("title"));

            String date = response.getString("date");
            // The pattern parses to local midnight in the device's default zone, which is the same
            // zone Calendar.getInstance uses below, so the shown day matches the given date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d = sdf.parse(date);

            textViewData.setText(getFormattedDate(context, d.getTime()));

            // The listener is attached only after the date parses, so a bad or missing date leaves
            // the source label without a click handler.
            sursa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() == null)
                        return;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse((String)v.getTag()));
                    context.startActivity(intent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendarBox;
    }

    /**
     * Builds "weekday, day month" from the resources day_1 (Monday) through day_7 (Sunday) and
     * month_1 through month_12. Example: a Tuesday the 5th of the third month gives day_2 + ", 5 "
     * + month_3. The day number has no leading zero.
     */
    static String getFormattedDate(Context context, long time)
    {
        String newStringDate = "";
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time + 40);

        // DAY_OF_WEEK takes exactly one of seven values and each has its own branch, so exactly
        // one day name is appended.
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
            newStringDate += context.getResources().getString(R.string.day_1);
        else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
            newStringDate += context.getResources().getString(R.string.day_2);
        else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
            newStringDate += context.getResources().getString(R.string.day_3);
        else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
            newStringDate += context.getResources().getString(R.string.day_4);
        else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
            newStringDate += context.getResources().getString(R.string.day_5);
        else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
            newStringDate += context.getResources().getString(R.string.day_6);
        else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            newStringDate += context.getResources().getString(R.string.day_7);

        newStringDate += ", " + c.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH counts from 0, so 0 maps to month_1 and 11 to month_12.
        if (c.get(Calendar.MONTH) == 0)
            newStringDate += " " + context.getResources().getString(R.string.month_1);
        else if (c.get(Calendar.MONTH) == 1)
            newStringDate += " " + context.getResources().getString(R.string.month_2);
        else if (c.get(Calendar.MONTH) == 2)
            newStringDate += " " + context.getResources().getString(R.string.month_3);
        else if (c.get(Calendar.MONTH) == 3)
            newStringDate += " " + context.getResources().getString(R.string.month_4);
        else if (c.get(Calendar.MONTH) == 4)
            newStringDate += " " + context.getResources().getString(R.string.month_5);
        else if (c.get(Calendar.MONTH) == 5)
            newStringDate += " " + context.getResources().getString(R.string.month_6);
        else if (c.get(Calendar.MONTH) == 6)
            newStringDate += " " + context.getResources().getString(R.string.month_7);
        else if (c.get(Calendar.MONTH) == 7)
            newStringDate += " " + context.getResources().getString(R.string.month_8);
        else if (c.get(Calendar.MONTH) == 8)
            newStringDate += " " + context.getResources().getString(R.string.month_9);
        else if (c.get(Calendar.MONTH) == 9)
            newStringDate += " " + context.getResources().getString(R.string.month_10);
        else if (c.get(Calendar.MONTH) == 10)
            newStringDate += " " + context.getResources().getString(R.string.month_11);
        else if (c.get(Calendar.MONTH) == 11)
            newStringDate += " " + context.getResources().getString(R.string.month_12);
        return newStringDate;
    }
}
