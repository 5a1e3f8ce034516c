/*
 * Builds the two chat views for a call request and keeps the recently called contacts as JSON in
 * the "avi" preferences under CALL_LIST. The chat-history row reads name, number and
 * call_sim_position from the message JSON. It places an ACTION_CALL intent when a touch ends
 * without a horizontal drag, and hands drags to the surrounding scroll view. The second
 * generateView fills a collapsible box through CallGeneratorView and ListSkill's expand and
 * contract. addToList stores a call keyed by its number and then refreshes the left screen, and
 * getContactSuggestions turns the stored names into a JSON array string.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.ContactChooserActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.fragments.LeftScreenFragment;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.CustomHorizontalScrollView;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.VoiceManager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CallSkill {

    private static final String TAG = ChristianCalendarSkill.class.getSimpleName();

    /**
     * Only a theme_name equal to "white", in any letter case, swaps the call button icon; any
     * other theme, or none stored, leaves the icon set by the layout.
     */
    static void updateUiForSelectedTheme(Context context, View view) {
        SharedPreferences preferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        String themeName = preferences.getString("theme_name", "");

        if (themeName.equalsIgnoreCase("white")) {
            ((ImageView) view.findViewById(R.id.callButton)).setImageResource(R.drawable.icon_telefon_white);
        }
    }

    public static View generateView(final Context context, LayoutInflater inflater, ChatMessage chatMessage, final CustomHorizontalScrollView horizontalScrollView) {
        final JSONObject message = chatMessage.getJsonObject();
        final View view = inflater.inflate(R.layout.chat_history, null);
        final TextView textView1 = view.findViewById(R.id.textView1);
        TextView textView2 = view.findViewById(R.id.textView2);
        // The message JSON rides on textView1's tag so the touch handler can read the number at
        // ACTION_UP, while the row's own tag holds gesture state; the two tags must stay on these
        // two different views.
        textView1.setTag(message);
        ((ImageView)view.findViewById(R.id.colorButtonCall)).setImageResource(R.drawable.circle_call);
        updateUiForSelectedTheme(context,view);
        if (context != null) {
            textView1.setText(context.getResources().getString(R.string.apel));
        }
        if (message != null) {
            try {
                // A message without "name" leaves textView2 empty; the JSONException is only
                // logged and the row is still returned.
                textView2.setText(message.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The row view's own tag holds the gesture start X, taken again at each ACTION_DOWN. A move
        // of more than 30 px is passed on as a horizontal scroll, and the rest of that gesture
        // scrolls too (an infinite start X); otherwise ACTION_UP places the call.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A null tag also starts a gesture, which covers the first event ever seen and the
                // first event after a completed tap has cleared the tag.
                if (v.getTag() == null || event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setTag(event.getX());
                } else if (Math.abs(event.getX() - ((Float) v.getTag())) > 30) {
                    horizontalScrollView.setScrolling(true);
                    horizontalScrollView.onTouchEvent(event);

                    v.setTag(Float.POSITIVE_INFINITY);
                }
                else {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        TextView textView = v.findViewById(R.id.textView1);
                        try {
                            // If the tagged JSON has no "number", getString throws before any
                            // intent is started; the exception is logged and the tag is still
                            // cleared below.
                            JSONObject call = (JSONObject) textView.getTag();
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            callIntent.setData(Uri.parse("tel:" + call.getString("number")));

                            // Without CALL_PHONE this returns false and does not clear the tag; the
                            // next gesture's ACTION_DOWN takes a new start X.
                            if (ActivityCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                return false;
                            }

                            // A call_sim_position of 2 adds no SIM extras; any other value is put
                            // under every key listed in ContactChooserActivity.simSlotName.
                            if (call.getInt("call_sim_position") != 2) {
                                for (String k : ContactChooserActivity.simSlotName) {
                                    callIntent.putExtra(k, call.getInt("call_sim_position"));
                                }
                            }
                            MainActivity.recordOnResume = false;
                            MainActivity.notRecordOnResume = false;
                            // The call is started from the application context, not an activity,
                            // which is why FLAG_ACTIVITY_NEW_TASK was set on the intent.
                            MyApplication.getAppContext().startActivity(callIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Clearing the tag makes the next event start a fresh gesture even if no
                        // ACTION_DOWN arrives first.
                        v.setTag(null);
                    }
                }
                // Returning true consumes every event, including scrolled ones, so the row alone
                // decides between tapping and dragging.
                return true;
            }
        });
        return view;
    }

    /**
     * Builds the expandable call box. The add button is hidden both here and after each expand,
     * and the box starts contracted until its title row is clicked.
     */
    public static View generateView(Context context, JSONObject call) {
        View view = LayoutInflater.from(context).inflate(R.layout.generic_box, null);
        LinearLayout genericBox = view.findViewById(R.id.linearLayout);
        LinearLayout titleLinearLayout = view.findViewById(R.id.titleLinearLayout);
        TextView title = view.findViewById(R.id.textView);
        ImageView addButton = view.findViewById(R.id.add_image_view);
        ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.circle_call);
        title.setText(context.getResources().getString(R.string.apel));
        addButton.setVisibility(View.GONE);

        CallGeneratorView callGeneratorView = new CallGeneratorView(context, call);
        callGeneratorView.populateView(genericBox);
        ListSkill.contract(view, false, 43);
        titleLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView expandTextView = v.findViewById(R.id.expandTextView);
                String text = expandTextView.getText().toString();
                // The arrow text tells the current state: "▶" means contracted, so the click
                // expands; any other text contracts. The parent of the title row is the view
                // passed to ListSkill.
                if (text.equalsIgnoreCase("▶")) {
                    View parent = (View) v.getParent();
                    ListSkill.expand(parent, true);
                    ImageView addButton = parent.findViewById(R.id.add_image_view);
                    addButton.setVisibility(View.GONE);
                } else {
                    ListSkill.contract((View) v.getParent(), true, 43);
                }
            }
        });
        return view;
    }

    /**
     * Builds the suggestion string by concatenation. Example: two stored entries named Ana and Dan
     * give [{"text" : "Ana"}, {"text" : "Dan"}], and an empty list gives []. If an entry lacks
     * "name", the entries added so far are kept and the string is still closed with "]".
     */
    public static String getContactSuggestions(Context context) {
        String suggestions = "[";
        SharedPreferences preferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        try {
            JSONObject allCallList = new JSONObject(preferences.getString("CALL_LIST", "{}"));
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iter = allCallList.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                keys.add(key);
            }
            // The comma goes before every entry but the first, so no trailing separator appears.
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    suggestions += ", ";
                }
                suggestions += "{\"text\" : \"" + allCallList.getJSONObject(keys.get(i)).getString("name") + "\"}";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return suggestions += "]";
    }

    /**
     * A null call, or one without "number", throws before anything is written, so the stored list
     * stays unchanged; the left-screen refresh at the end runs either way.
     */
    public static void addToList(Context context, JSONObject call) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
            JSONObject allCallList = new JSONObject(sharedPreferences.getString("CALL_LIST", "{}"));

            // Keying by number means calling a stored number again replaces its entry instead of
            // adding a second one.
            allCallList.put(call.getString("number"), call);

            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iter = allCallList.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                keys.add(key);
            }

            // At most one key is removed, the first the iterator returns. A list already at five
            // stays at five after a new number, and a replaced number leaves the count unchanged.
            if (keys.size() > 5) {
                allCallList.remove(keys.get(0));
            }

            SharedPreferences.Editor editor = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            editor.putString("CALL_LIST", allCallList.toString());
            // commit writes synchronously, so the store is updated before the left screen is
            // rebuilt below.
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The rebuild runs only while a LeftScreenFragment instance exists, and the update flag is
        // set only when a VoiceManager instance also exists.
        if (LeftScreenFragment.getInstance() != null) {
            LeftScreenFragment.getInstance().initialView();
            if (VoiceManager.getInstance() != null)
                LeftScreenFragment.setShouldUpdateLeftScreen(true);
        }
    }
}
