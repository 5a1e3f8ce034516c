/*
 * Builds a vertical list view from the "vertical_suggestions" array in a chat message's JSON, one
 * row per entry showing its "text". When clickable is set, tapping a row sends that text as a
 * voice command without showing it.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.VoiceManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerticalListSkill {

    private static final String TAG = VerticalListSkill.class.getSimpleName();

    /**
     * Returns null when the array is missing or not an array, because the outer catch is reached
     * before anything is inflated; a malformed entry is skipped by the inner catch and the other
     * rows are still added.
     */
    public static View generateView(Context context, boolean clickable, ChatMessage message) {
        JSONObject object = message.getJsonObject();
        JSONArray jsonArray;
        View listView = null;
        try {
            jsonArray = object.getJSONArray("vertical_suggestions");
            LayoutInflater inflater = LayoutInflater.from(context);
            listView = inflater.inflate(R.layout.generic_vertical_box, null);
            LinearLayout mainVerticalBox = listView.findViewById(R.id.genericVerticalBox);
            for (int i=0; i<jsonArray.length();i++) {
                try {
                    View singleItem = inflater.inflate(R.layout.generic_vertical_element, null);

                    final JSONObject json_data = jsonArray.getJSONObject(i);

                    TextView txt = singleItem.findViewById(R.id.textView1);
                    // Only the first letter is capitalised for display, e.g. "pizza roma" shows as
                    // "Pizza roma"; empty text shows a blank row.
                    txt.setText(json_data.getString("text").isEmpty() ? "" : json_data.getString("text").substring(0,1).toUpperCase() + json_data.getString("text").substring(1));
                    if (clickable){
                        // The tap sends the original text, not the capitalised display form.
                        final String numeRestaurant = json_data.getString("text");
                        txt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VoiceManager.getInstance().invisibleCommand(numeRestaurant);
                            }
                        });
                    }
                    mainVerticalBox.addView(singleItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listView;
    }
}
