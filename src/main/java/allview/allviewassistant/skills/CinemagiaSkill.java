/*
 * Builds a TV schedule box from the message's movie_list. Entries are grouped by stationName, and
 * each station gets a pill-styled header followed by one line per programme with start and stop as
 * HH:mm and the title. Grouping uses a HashMap, so stations come out in no defined order, while
 * programmes keep their array order within a station. formatToDate turns timestamps carrying a
 * numeric zone offset into local hour and minute.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.CustomHorizontalScrollView;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorInt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CinemagiaSkill {
    private static final String TAG = CinemagiaSkill.class.getSimpleName();

    public static View generateView(final Context context, LayoutInflater inflater, ChatMessage chatMessage, final CustomHorizontalScrollView horizontalScrollView) {
        View box = inflater.inflate(R.layout.cinemagia_box, null);
        LinearLayout generalLayout = box.findViewById(R.id.layoutElemente);

        JSONObject response = chatMessage.getJsonObject();
        Map<String, ArrayList<JSONObject> > program = new HashMap<>();
        try {
            TextView titluBox = box.findViewById(R.id.titlu);
            TextView sursaBox = box.findViewById(R.id.sursa);
            // The source and title labels are fixed strings here, not string resources, so they do
            // not follow the device language.
            sursaBox.setText("Sursa: cinemagia.ro");
            titluBox.setText("Program TV");

            // This catch takes only Error. A missing movie_list, stationName or _source throws
            // JSONException, which goes to the outer catch and skips all rendering, so the box
            // returns with no rows.
            try {
                JSONArray jsonArray = response.getJSONArray("movie_list");
                for(int i=0;i< jsonArray.length();i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String stationName = jsonObject.getString("stationName");
                    JSONObject jsonObjectSource = jsonObject.getJSONObject("_source");
                    ArrayList<JSONObject> currentList = new ArrayList<>();
                    // An existing station's list is taken out and put back with the new entry
                    // appended, which leaves the map with one key per station.
                    if (program.containsKey(stationName))
                    {
                        currentList = program.get(stationName);
                        program.remove(stationName);
                    }
                    currentList.add(jsonObjectSource);
                    program.put(stationName, currentList);

                }
            } catch (Error e) {
                Log.e(TAG, e.toString());
            }

            // The font color comes from the theme's colorFont attribute because these TextViews
            // are created in code and get no style from a layout.
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(R.attr.colorFont, typedValue, true);
            @ColorInt int fontColor = typedValue.data;

            for(Map.Entry<String, ArrayList<JSONObject> > entry: program.entrySet())
            {
                try {
                    ArrayList<JSONObject> content = entry.getValue();
                    TextView stationTextView = new TextView(context);
                    stationTextView.setTextColor(fontColor);

                    float scale = context.getResources().getDisplayMetrics().density;
                    // The added 0.5 rounds the dp-to-pixel conversion. Example: at density 2.0, 8
                    // dp is (int) 16.5 = 16 px and 34 dp is 68 px.
                    int dpAsPixels = (int) (8 * scale + 0.5f);

                    stationTextView.setText(entry.getKey().toString());
                    stationTextView.setBackgroundResource(R.drawable.suggestion_bg);
                    stationTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    stationTextView.setGravity(Gravity.CENTER);
                    int dpAsPixelsHeight = (int) (34 * scale + 0.5f);
                    stationTextView.setHeight(dpAsPixelsHeight);
                    stationTextView.setPadding(dpAsPixels, 0, dpAsPixels, 0);
                    stationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    generalLayout.addView(stationTextView);
                    for (int j = 0; j < content.size(); j++) {
                        TextView programmeTextView = new TextView(context);
                        programmeTextView.setTextColor(fontColor);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        // dpAsPixels is reused for the 5 dp top margin. This is safe because the
                        // header padding was already applied, and each station recomputes the 8 dp
                        // value.
                        dpAsPixels = (int) (5 * scale + 0.5f);
                        params.setMargins(0, dpAsPixels, 0, 0);
                        programmeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                        programmeTextView.setLayoutParams(params);
                        // If start, stop or title is missing, the JSONException is caught below
                        // and ends this station's remaining lines; its header and earlier lines
                        // stay in the layout.
                        programmeTextView.setText(formatToDate(content.get(j).getString("start")) + " - " + formatToDate(content.get(j).getString("stop")) + "  " + content.get(j).getString("title"));
                        generalLayout.addView(programmeTextView);
                    }
                } catch (Error | JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return box;
    }

    /**
     * The Z pattern accepts offsets written as +0200 or +0000. Example: a time part of
     * 09:05:00+0000 read on a device set to UTC gives "09:05". On a ParseException the result is
     * empty, so the line shows just " - " before the title.
     */
    private static String formatToDate(String date)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date convertedDate = new Date();
        String ora = "";
        try {
            convertedDate = simpleDateFormat.parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(convertedDate);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            // Padding is decided by digit count: 9 becomes "09" and 14 stays "14"; minutes are
            // handled the same way.
            if((hour + "").length() < 2)
                ora = "0" + hour + "";
            else ora = "" + hour;
            ora += ":";
            if((minute + "").length() < 2)
                ora += "0" + minute + "";
            else ora += "" + minute;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ora;
    }
}
