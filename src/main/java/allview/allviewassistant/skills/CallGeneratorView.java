/*
 * Renders one call_element row per entry of a JSON object of contacts keyed by id, showing each
 * entry's "name" and making its icon place a call. The constructor captures the keys, and
 * populateView appends rows to the parent without clearing it first. A click looks up the entry by
 * the key stored in the icon's tag and builds an ACTION_CALL intent for its "number". It stops
 * without calling if CALL_PHONE is not granted, adds SIM slot extras unless "call_sim_position" is
 * 2, and launches the intent from the application context.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.ContactChooserActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.util.MyApplication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class CallGeneratorView {

    private static final String TAG = "CallGeneratorView";
    LayoutInflater mInflater;
    Context mContext;
    JSONObject mItems;
    ArrayList<String> mKeys;

    public CallGeneratorView(Context context, JSONObject items) {

        mContext = context;
        mItems = items;
        mInflater = LayoutInflater.from(mContext);

        mKeys = new ArrayList<>();

        Iterator<String> iter = mItems.keys();
        while (iter.hasNext()) {
            mKeys.add(iter.next());
        }
    }

    /**
     * With the "white" theme the phone icon is swapped for its white variant; any other value,
     * including the empty default, keeps the icon from the layout.
     */
    void updateUiForSelectedTheme(View v) {

        SharedPreferences prefs = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE);
        String theme = prefs.getString("theme_name", "");

        if (theme.equalsIgnoreCase("white")) {
            ImageView iv = v.findViewById(R.id.imageView);
            iv.setImageResource(R.drawable.icon_telefon_white);
        }
    }

    /**
     * Existing children of parent are kept, so calling this twice on the same parent shows each
     * contact twice.
     */
    public void populateView(LinearLayout parent) {

        for (int i = 0; i < mKeys.size(); i++) {
            //Add an area (single row view) on which the list of items will be generated
            final View view = mInflater.inflate(R.layout.call_element, null);

            try {
                TextView textView = view.findViewById(R.id.textView1);
                textView.setText(mItems.getJSONObject(mKeys.get(i)).getString("name"));
                ImageView imageView = view.findViewById(R.id.imageView);

                // The key in the tag is what the click handler uses to find the contact, since the
                // listener does not capture the loop index.
                view.findViewById(R.id.imageView).setTag(mKeys.get(i));

                updateUiForSelectedTheme(view);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject item = mItems.getJSONObject((String) v.getTag());
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            // A new-task flag is needed because the intent is started from the
                            // application context rather than from an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("tel:" + item.getString("number")));

                            // Without the CALL_PHONE permission the click does nothing; the
                            // permission is not requested here.
                            if (ActivityCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }

                            // The same position value is put under every name in
                            // ContactChooserActivity.simSlotName; with position 2, no slot extras
                            // are added.
                            if (item.getInt("call_sim_position") != 2) {
                                for (String simSlot : ContactChooserActivity.simSlotName)
                                    intent.putExtra(simSlot, item.getInt("call_sim_position"));
                            }

                            MainActivity.recordOnResume = false;
                            MainActivity.notRecordOnResume =false;
                            (MyApplication.getAppContext()).startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            parent.addView(view);
        }
    }
}
