/*
 * Builds one row per entry of a JSON object whose values hold a contact's name, number, chosen_app
 * and call_sim_position, and adds the rows to a given LinearLayout. The constructor records the
 * object's keys in iteration order. populateView walks those keys, shows each name and stores the
 * key as the row icon's tag. Tapping an icon looks that key up again in the same object and starts
 * SmsActivity with the entry's fields as extras.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.ContactChooserActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.SmsActivity;
import allview.allviewassistant.util.MyApplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class SmsGeneratorView {

    private static final String TAG = "SmsGeneratorView";

    LayoutInflater mInflater;
    Context mContext;
    JSONObject mItems;
    ArrayList<String> mKeys;

    /**
     * Constructor which initializes context and gets data from a json object
     *
     * @param context the current context
     * @param items the json object with data
     */
    public SmsGeneratorView(Context context, JSONObject items) {
        mContext = context;
        mItems = items;
        mInflater = LayoutInflater.from(context);
        // Keys are copied once here, so keys added to items later get no row, while each click
        // still reads the live entry through mItems.
        mKeys = new ArrayList<String>();
        Iterator<String> it = items.keys();

        while (it.hasNext()) {
            mKeys.add(it.next());
        }
    }

    /**
     * Swaps the row icon only when the stored theme_name equals white, ignoring case; a missing
     * preference reads as an empty string and leaves the layout's own icon.
     */
    static void updateUiForSelectedTheme(Context context, View view) {
        SharedPreferences pre = context.getSharedPreferences("avi", android.content.Context.MODE_PRIVATE);
        if (pre.getString("theme_name", "").equalsIgnoreCase("white")) {
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.icon_plic_white);
        }
    }

    /**
     * Populates the main layout view with the sms items elements
     *
     * @param smsLayout the main layout view
     */
    public void populateView(LinearLayout smsLayout) {
        for (int i = 0; i < mKeys.size(); i++) {
            View smsView = mInflater.inflate(R.layout.sms_element, null);

            try {
                ((TextView) smsView.findViewById(R.id.textView1)).setText(mItems.getJSONObject(mKeys.get(i)).getString("name"));
                // The tag carries the entry key to the click handler, so the listener needs no
                // loop index and looks the entry up by key when clicked.
                smsView.findViewById(R.id.imageView).setTag(mKeys.get(i));
                updateUiForSelectedTheme(mContext, smsView);

                smsView.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject obj = mItems.getJSONObject((String) v.getTag());
                            Intent smsIntent = new Intent(mContext, SmsActivity.class);
                            // The intent is started from the application context rather than an
                            // Activity, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                            smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            smsIntent.putExtra("chosen_app", obj.getString("chosen_app"));
                            smsIntent.putExtra("phone", obj.getString("number"));
                            smsIntent.putExtra("name", obj.getString("name"));

                            // A call_sim_position of 2 adds no SIM extra; any other value, e.g. 0,
                            // is put under every name in ContactChooserActivity.simSlotName.
                            if (obj.getInt("call_sim_position") != 2) {
                                for (String simSlot : ContactChooserActivity.simSlotName) {
                                    smsIntent.putExtra(simSlot, obj.getInt("call_sim_position"));
                                }
                            }
                            MainActivity.recordOnResume = false;
                            MainActivity.notRecordOnResume = false;
                            MyApplication.getAppContext().startActivity(smsIntent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // This runs outside the try, so an entry without a name still yields a row, but
            // without the name text, theme icon or click listener.
            smsLayout.addView(smsView);
        }


    }


}
