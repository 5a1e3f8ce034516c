/*
 * Builds the left-hand screen as a vertical list of cards, one per enabled skill, read from the
 * "avi" preferences. onCreateView inflates the container and a separate title view. initialView
 * then shows a loading text and, when the custom scroll view reports that the left screen is
 * showing, calls refreshView to rebuild the cards. The last created instance, two display flags
 * and the parsed reminder, to-do and shopping lists are held in static fields, so other code can
 * reach them without a reference to the fragment.
 */
package allview.allviewassistant.fragments;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.skills.AlarmSkill;
import allview.allviewassistant.skills.CallSkill;
import allview.allviewassistant.skills.ListSkill;
import allview.allviewassistant.skills.SmsSkill;
import allview.allviewassistant.util.CustomHorizontalScrollView;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeftScreenFragment extends Fragment {
    LinearLayout linearLayout;
    View title;
    /**
     * These hold the last parsed lists and are replaced on every populateLinearLayout. Each stays
     * null until its skill's card has been built once.
     */
    public static JSONObject sReminder  = null;
    public static JSONObject sTodo  = null;
    public static JSONObject sShopping  = null;
    /**
     * Set in onCreate, so it points at the most recently created fragment, or is null before any
     * exists.
     */
    static LeftScreenFragment instance = null;
    SharedPreferences sharedPreferences;
    private static boolean shouldUpdateLeftScreen  = false;


    private static boolean isInInitialView;


    public static LeftScreenFragment getInstance(){
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance =  this;
    }

    public static void setIsInInitialView(boolean isInInitialView1) {
        isInInitialView = isInInitialView1;
    }

    public static boolean getIsInInitialView() {
        return isInInitialView;
    }

    public static void setShouldUpdateLeftScreen(boolean shouldUpdateLeftScreen1){
        shouldUpdateLeftScreen = shouldUpdateLeftScreen1;
    }

    public static boolean getShouldUpdateLeftScreen(){
        return shouldUpdateLeftScreen;
    }


    /**
     * Requires onCreateView to have set linearLayout and title first, since both are used before
     * the context check.
     */
    public void initialView() {
        Context context = getContext();
        setIsInInitialView(true);
        // The title is a separate view that is removed with the rest and re-added first, so it
        // stays at the top.
        linearLayout.removeAllViews();
        linearLayout.addView(title);
        if (context != null){
            TextView textView = new TextView(context);
            textView.setText("Se incarca...");
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.colorFont, typedValue, true);
            textView.setTextColor(typedValue.data);

            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(0,100,0,0);
            textView.setLayoutParams(linearLayoutParams);
            linearLayout.addView(textView);

            // If the left screen is not showing, the loading text stays until another caller
            // invokes refreshView.
            if (CustomHorizontalScrollView.getIsInLeftScreen()) {
                refreshView();
            }
        }

    }

    public void refreshView(){
        setIsInInitialView(false);
        linearLayout.removeAllViews();
        linearLayout.addView(title);

        populateLinearLayout();

        // Each card, title included, forwards its touches to the main activity's horizontal scroll
        // view. Returning false leaves the event unconsumed, so the card's own handling still
        // runs.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            linearLayout.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MainActivity.mActivity != null) {
                        if (MainActivity.mActivity.horizontalScrollView != null) {
                            MainActivity.mActivity.horizontalScrollView.setScrolling(true);
                            MainActivity.mActivity.horizontalScrollView.onTouchEvent(event);
                        }
                    }
                    return false;
                }
            });
        }
    }


    public void populateLinearLayout(){
        sharedPreferences = getActivity().getSharedPreferences("avi", Context.MODE_PRIVATE);

        // The stored value looks like "[7,27,28]". The brackets are cut off and the rest is split
        // on commas into "7", "27" and "28". The default "[]" becomes one empty entry, which
        // matches no skill. Matching is by exact string, so an entry such as " 27" with a space
        // matches nothing.
        String device_active_skills_string = sharedPreferences.getString("device_active_skills", "[]");
        device_active_skills_string = device_active_skills_string.substring(1, device_active_skills_string.length()-1);
        final List<String> device_active_skills = new ArrayList<String>(Arrays.asList(device_active_skills_string.split(",")));

        // Cards are added in this fixed order whatever the stored order. A parse error stops the
        // remaining cards but keeps the ones already added.
        try {
            if (device_active_skills.contains("7")) {
                JSONObject alarm_object = new JSONObject(sharedPreferences.getString("alarm_list", "{}"));
                View view = AlarmSkill.generateView(getActivity(), alarm_object, true, true, true);
                linearLayout.addView(view);
            }
            if (device_active_skills.contains("27")) {
                // Finished items are purged from storage before the list is read, so both the card
                // and the static field hold only pending items.
                removeDoneTrue("REMINDER_LIST");
                sReminder = new JSONObject(sharedPreferences.getString("REMINDER_LIST", "{}"));
                View view = ListSkill.generateView(1, getActivity(), sReminder, true, true, true);
                linearLayout.addView(view);
            }
            if (device_active_skills.contains("28")) {
                removeDoneTrue("TODO_LIST");
                sTodo = new JSONObject(sharedPreferences.getString("TODO_LIST", "{}"));
                View view = ListSkill.generateView(2, getActivity(), sTodo, true, true, true);
                linearLayout.addView(view);
            }
            if (device_active_skills.contains("31")) {
                removeDoneTrue("SHOPPING_LIST");
                sShopping = new JSONObject(sharedPreferences.getString("SHOPPING_LIST", "{}"));
                View view = ListSkill.generateView(3, getActivity(), sShopping, true, true, true);
                linearLayout.addView(view);
            }
            if (device_active_skills.contains("1")) {
                JSONObject call_object = new JSONObject(sharedPreferences.getString("CALL_LIST", "{}"));
                View view = CallSkill.generateView(getActivity(), call_object);
                linearLayout.addView(view);
            }
            if (device_active_skills.contains("2")) {
                JSONObject sms_object = new JSONObject(sharedPreferences.getString("SMS_LIST", "{}"));
                View view = SmsSkill.generateView(getActivity(), sms_object);
                linearLayout.addView(view);
            }
        }catch (JSONException e){
            e.printStackTrace();
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the numbered entries "1", "2", … in turn, stopping at the first missing key, keeps
     * those whose "done" is "false" in any case, and saves them renumbered from 1. For example,
     * entries 1 (not done), 2 (done) and 3 (not done) are saved as "1" and "2". It reads through
     * the sharedPreferences field, so populateLinearLayout must set that field first. An entry
     * without "done" throws JSONException, and then nothing is written.
     */
    public void removeDoneTrue(String listName){
        JSONObject list_object;
        try {
            list_object = new JSONObject(sharedPreferences.getString(listName, "{}"));
            String json_string = "{", index = "" + 1;
            int k = 1, j = 1;
            while (list_object.has(index)) {
                JSONObject obj = list_object.getJSONObject(index);
                if (obj.getString("done").equalsIgnoreCase("false")){
                    String separator = "";
                    if (k > 1) {
                        separator = ",";
                    }
                    // The comma goes before every entry except the first, so the hand-built text
                    // stays valid JSON.
                    json_string += separator + "\"" + k + "\":" + obj.toString();
                    ++k;
                }
                index = "" + ++j;
            }
            json_string += "}";
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(listName, json_string);
            // commit writes synchronously, so the read that follows in populateLinearLayout sees
            // the purged list.
            editor.commit();
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_left_screen, container, false);
        linearLayout = view.findViewById(R.id.linearLayoutLeft);
        title = inflater.inflate(R.layout.left_view_title, container, false);
        initialView();
        return view;
    }

}
