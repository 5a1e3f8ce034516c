/*
 * Renders SMS contacts for the chat UI and keeps the recent-contact list behind them. The list
 * lives in the avi SharedPreferences under SMS_LIST as a JSON object keyed by phone number, each
 * value holding name, number, chosen_app and call_sim_position. addToList writes to that list and
 * refreshes the left screen, and getContactSuggestions reads it into a JSON array of names. One
 * generateView overload draws a single history entry that opens SmsActivity on a tap and hands
 * swipes to a horizontal scroll view. The other wraps a given object of entries in a collapsible
 * box filled by SmsGeneratorView.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.ContactChooserActivity;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.SmsActivity;
import allview.allviewassistant.fragments.LeftScreenFragment;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.CustomHorizontalScrollView;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.VoiceManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class SmsSkill {

    private static final String TAG = "SmsSkill";

    /**
     * Static method used for generating the sms history view of a chat message, showing the contact name
     *
     * @param context              the current context in which it is called
     * @param inflater             instance of LayoutInflater class
     * @param chatMessage          the chat ui message
     * @param horizontalScrollView the scroll view that receives horizontal swipes
     * @return the generated sms view
     */
    public static View generateView(final Context context, LayoutInflater inflater, ChatMessage chatMessage, final CustomHorizontalScrollView horizontalScrollView) {
        // A chat message without a JSON payload gets the blank_history layout; otherwise the
        // payload drives both the shown name and the tap action.
        View smsView;
        final JSONObject items = chatMessage.getJsonObject();
        if (items != null) {
            smsView = inflater.inflate(R.layout.sms_history, null);
            final TextView msgTextView = smsView.findViewById(R.id.textView1);
            final TextView nameTextView = smsView.findViewById(R.id.textView2);
            // The contact entry rides on the message text view's tag because the outer view's own
            // tag is used by the touch handler for the gesture's start X.
            msgTextView.setTag(items);
            ImageView imgView = smsView.findViewById(R.id.colorButtonCall);
            imgView.setImageResource(R.drawable.circle_call);
            // In this layout the themed icon is looked up as R.id.callButton, not R.id.imageView
            // as in SmsGeneratorView.
            updateUiForSelectedTheme(context, smsView);

            msgTextView.setText(context.getResources().getString(R.string.mesaj));
            try {
                nameTextView.setText(items.getString("name"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            smsView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The view's own tag holds the gesture's start X as a Float; the first event
                    // and each ACTION_DOWN only record it and do no action.
                    if (v.getTag() == null || event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setTag(event.getX());
                    } else {
                        // A move over 30 px counts as a swipe and goes to the scroll view, e.g. a
                        // press at x=100 and a move to x=135 is 35 apart. An infinite start X
                        // makes the rest of the gesture scroll too.
                        if (Math.abs(event.getX() - (Float) v.getTag()) > 30) {
                            horizontalScrollView.setScrolling(true);
                            horizontalScrollView.onTouchEvent(event);
                            v.setTag(Float.POSITIVE_INFINITY);
                        } else {

                            // Within 30 px only the release acts: a tap opens SmsActivity, while
                            // moves that stay inside the threshold do nothing.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                TextView textView1 = v.findViewById(R.id.textView1);
                                try {
                                    JSONObject obj = (JSONObject) textView1.getTag();
                                    Intent smsIntent = new Intent(context, SmsActivity.class);
                                    // Starting from the application context below needs
                                    // FLAG_ACTIVITY_NEW_TASK; the extras mirror SmsGeneratorView,
                                    // and a call_sim_position of 2 adds no SIM extra.
                                    smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    smsIntent.putExtra("chosen_app", obj.getString("chosen_app"));
                                    smsIntent.putExtra("phone", obj.getString("number"));
                                    smsIntent.putExtra("name", obj.getString("name"));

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
                                // Clearing the tag makes the next gesture begin by recording a
                                // fresh X, even if its first event is not ACTION_DOWN.
                                v.setTag(null);
                            }
                        }
                    }

                    // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture
                    // coming to this view, which the swipe check depends on.
                    return true;
                }

            });

        } else {
            smsView = inflater.inflate(R.layout.blank_history, null);
        }
        return smsView;
    }

    /**
     * Same theme rule as in SmsGeneratorView: only a stored theme_name of white, ignoring case,
     * swaps the image; an empty or missing value keeps the layout's icon.
     */
    static void updateUiForSelectedTheme(Context context, View v) {
        SharedPreferences pre = context.getSharedPreferences("avi", android.content.Context.MODE_PRIVATE);
        if (pre.getString("theme_name", "").equalsIgnoreCase("white")) {
            ((ImageView) v.findViewById(R.id.callButton)).setImageResource(R.drawable.icon_plic_white);
        }
    }

    /**
     * Builds a titled box with one SmsGeneratorView row per entry of itemsList, with the add icon
     * hidden and the box starting collapsed.
     */
    public static View generateView(Context context, JSONObject itemsList) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View smsGenericView = inflater.inflate(R.layout.generic_box, null);
        LinearLayout linearLayout = smsGenericView.findViewById(R.id.linearLayout);
        LinearLayout titleLinearLayout = smsGenericView.findViewById(R.id.titleLinearLayout);
        TextView title = smsGenericView.findViewById(R.id.textView);
        ImageView addImageView = smsGenericView.findViewById(R.id.add_image_view);

        ImageView iconImageView = smsGenericView.findViewById(R.id.imageView);
        iconImageView.setImageResource(R.drawable.circle_call);

        title.setText(context.getResources().getString(R.string.mesaj));
        addImageView.setVisibility(View.GONE);
        SmsGeneratorView smsGeneratorView = new SmsGeneratorView(context, itemsList);
        smsGeneratorView.populateView(linearLayout);

        // The same value 43 is passed again when the title click contracts the box.
        ListSkill.contract(smsGenericView, false, 43);

        titleLinearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (((TextView) v.findViewById(R.id.expandTextView)).getText().toString().equalsIgnoreCase("\u25B6")) {
                    View parent = (View) v.getParent();
                    ListSkill.expand(parent, true);
                    parent.findViewById(R.id.add_image_view).setVisibility(View.GONE);
                } else {
                    ListSkill.contract((View) v.getParent(), true, 43);
                }

            }
        });

        return smsGenericView;
    }

    /**
     * Builds the array text by hand, e.g. entries named A and B give [{"text" : "A"}, {"text" :
     * "B"}], with JSONObject.quote escaping each name.
     */
    public static String getContactSuggestions(Context context) {
        String suggestions = "[";
        SharedPreferences pre = context.getSharedPreferences("avi", android.content.Context.MODE_PRIVATE);

        try {
            // A missing list parses as an empty object, so the result is [].
            JSONObject obj = new JSONObject(pre.getString("SMS_LIST", "{}"));

            ArrayList<String> keys = new ArrayList<String>();
            Iterator<String> it = obj.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }

            for (int i = 0; i < keys.size(); i++) {
                if (i > 0)
                    suggestions += ", ";
                // An element is appended only after its name is read, so a JSONException on a
                // later entry still leaves a well-formed array of the earlier names, closed below.
                suggestions += "{\"text\" : " + JSONObject.quote(obj.getJSONObject(keys.get(i)).getString("name")) + "}";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        suggestions += "]";
        return suggestions;
    }

    /**
     * Saves a contact keyed by its number, so saving a number already listed replaces that entry
     * instead of adding a new one.
     */
    public static void addToList(Context context, JSONObject jsonObj) {
        SharedPreferences pre = context.getSharedPreferences("avi", android.content.Context.MODE_PRIVATE);
        try {
            JSONObject smsList = new JSONObject(pre.getString("SMS_LIST", "{}"));

            smsList.put(jsonObj.getString("number"), jsonObj);

            ArrayList<String> keys = new ArrayList<String>();
            Iterator<String> it = smsList.keys();
            while (it.hasNext()) {
                keys.add(it.next());
            }

            // keep at most five recent contacts, dropping the oldest one
            if (keys.size() > 5) {
                smsList.remove(keys.get(0));
            }

            SharedPreferences.Editor edit = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            edit.putString("SMS_LIST", smsList.toString());
            // commit writes synchronously on the calling thread before the left screen refresh
            // below.
            edit.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The refresh runs even when reading or saving the list failed; setShouldUpdateLeftScreen
        // is set only when a VoiceManager instance also exists.
        if (LeftScreenFragment.getInstance() != null) {
            LeftScreenFragment.getInstance().initialView();

            if (VoiceManager.getInstance() != null) {
                LeftScreenFragment.setShouldUpdateLeftScreen(true);
            }
        }

    }

}
