/*
 * Builds the on-screen rows for a JSON object of alarms keyed by id, where each alarm is read for
 * "hour", "cancel", "recurence" and a "recurence_array" object with keys "1" to "7". The
 * constructor captures the keys once, and populateView inflates one alarm_element row per key and
 * colors it from the alarm's state. In active mode it also attaches listeners that change the
 * shared mAlarms object in place and pass the edited alarm to updateAlarm. updateAlarm repaints
 * the row through updateAlarmDesign, then updates the last chat message through VoiceManager and
 * merges the alarm into the "alarm_list" preference before handing it to AlarmSkill.
 * populateViewWarning shows an empty-list message in place of the rows.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.VoiceManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class AlarmView {

    private static final String TAG = "AlarmView";
    private Context mContext;
    private LayoutInflater mInflater;
    private JSONObject mAlarms;
    /**
     * Controls whether rows are clickable and get listeners, whether populateView shows every row,
     * and whether updateAlarm goes on to persist edits.
     */
    private boolean mIsActive;
    /**
     * Read only by the loop in populateView: when false and the view is inactive, only the first
     * row is shown.
     */
    private boolean mWasGeneratedInLeftFragment;
    /**
     * Alarm keys captured in the constructor in the JSON object's iteration order; row i and its
     * listeners use mKeys.get(i), and keys added to mAlarms later are not picked up.
     */
    private ArrayList<String> mKeys;

    /**
     * Copies the keys out of the iterator so populateView can index rows by position and tag views
     * with the matching key.
     */
    AlarmView(int position, Context context, JSONObject mAlarms, boolean isActive, boolean mWasGeneratedInLeftFragment) {

        this.mContext = context;
        this.mIsActive = isActive;
        this.mInflater = LayoutInflater.from(mContext);
        this.mAlarms = mAlarms;
        this.mWasGeneratedInLeftFragment  = mWasGeneratedInLeftFragment;

        mKeys = new ArrayList<String>();
        Iterator<String> iter = mAlarms.keys();

        while (iter.hasNext()) {
            mKeys.add(iter.next());
        }
    }

    void populateViewWarning(LinearLayout parent)
    {
        // Clears any existing rows so the warning replaces them rather than being appended.
        parent.removeAllViews();

        View view = mInflater.inflate(R.layout.warning_element, null);
        TextView textView = view.findViewById(R.id.textView1);
        textView.setText(R.string.alarme_lista_goala);
        parent.addView(view);
    }

    /**
     * The isActive parameter is separate from mIsActive: when it is true the loop stops after the
     * first row. With three alarms, mWasGeneratedInLeftFragment false and mIsActive false, only
     * the first row is added; with mIsActive true and isActive false, all three are added.
     */
    @SuppressLint("ResourceType")
    void populateView(LinearLayout parent, boolean isActive) {

        parent.removeAllViews();
        for (int i = 0; i < mKeys.size(); i++) {
            final View view = mInflater.inflate(R.layout.alarm_element, null);

            try {
                // Any JSONException from here on, such as a missing key, skips the rest of this
                // row's setup, including its listeners, but the row is still added at the end of
                // the loop with its layout defaults.
                final JSONObject alarm = mAlarms.getJSONObject(mKeys.get(i));

                final LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
                final LinearLayout mainLayout = view.findViewById(R.id.mainLayout);
                final LinearLayout expandedLayout = view.findViewById(R.id.expandedLayout);
                final TextView textView1 = view.findViewById(R.id.textView1);
                final TextView textView2 = view.findViewById(R.id.textView2);
                final ArrayList<TextView> days = new ArrayList<>();
                days.add(view.findViewById(R.id.luni));
                days.add(view.findViewById(R.id.marti));
                days.add(view.findViewById(R.id.miercuri));
                days.add(view.findViewById(R.id.joi));
                days.add(view.findViewById(R.id.vineri));
                days.add(view.findViewById(R.id.sambata));
                days.add(view.findViewById(R.id.duminica));
                final TextView repeat = view.findViewById(R.id.repeta);
                final TextView repeatNo = view.findViewById(R.id.nu_repeta);

                // A lone alarm starts expanded; with more than one, the day and repeat controls
                // stay hidden until the row is clicked.
                if (mKeys.size() == 1) {
                    expandedLayout.setVisibility(View.VISIBLE);
                }

                // The repeat option gets the highlight color only if the alarm is enabled and
                // recurring, and the no-repeat option only if it is enabled and not recurring; a
                // cancelled alarm mutes both.
                if (!alarm.getBoolean("cancel") && alarm.getBoolean("recurence"))
                {
                    repeat.setTextColor(Color.parseColor("#7DD508"));
                }
                else
                    repeat.setTextColor(Color.parseColor("#c8c9c9"));

                if (!alarm.getBoolean("cancel") && !alarm.getBoolean("recurence"))
                {
                    repeatNo.setTextColor(Color.parseColor("#7DD508"));
                }
                else
                    repeatNo.setTextColor(Color.parseColor("#c8c9c9"));

                final SwitchCompat switchCompat = view.findViewById(R.id.switchButton);

                textView1.setText(alarm.getString("hour"));
                switchCompat.setClickable(mIsActive);
                // The key on the switch lets its listener find this alarm in mAlarms.
                switchCompat.setTag(mKeys.get(i));

                // The switch state is set here, before its listener is attached further down, so
                // building the row does not call updateAlarm.
                if (alarm.getBoolean("cancel"))
                {
                    switchCompat.setChecked(false);
                    textView1.setTextColor(Color.parseColor("#c8c9c9"));
                    textView2.setTextColor(Color.parseColor("#c8c9c9"));
                }
                else
                    {
                        switchCompat.setChecked(true);
                        TypedValue typedValue = new TypedValue();
                        // Resolves the theme's colorFont attribute, with references followed, and
                        // uses its data as the enabled text color.
                        mContext.getTheme().resolveAttribute(R.attr.colorFont, typedValue, true);
                        int color = typedValue.data;

                        textView1.setTextColor(color);
                        textView2.setTextColor(color);
                    }

                // JSON day keys run from "1" to "7" while the list runs from 0 to 6, so key "3"
                // colors days.get(2), the miercuri view. A missing day key throws here and leaves
                // the row without listeners.
                for (int j = 1; j <= 7; j++)
                {
                    if (alarm.getJSONObject("recurence_array").getBoolean(j+""))
                    {
                        days.get(j-1).setTextColor(Color.parseColor("#7DD508"));
                        // These "on"/"off" tags remain only in inactive mode; in active mode each
                        // day's tag is replaced with the alarm key below.
                        days.get(j-1).setTag("on");
                    }
                    else
                    {
                        days.get(j-1).setTextColor(Color.parseColor("#c8c9c9"));
                        days.get(j-1).setTag("off");
                    }
                }

                // Odd-indexed rows get a translucent background, so the list alternates: rows 1, 3
                // and 5 are tinted.
                if (i % 2 == 1)
                    linearLayout.setBackgroundColor(Color.parseColor("#28FFFFFF"));

                if (mIsActive) {
                    // Storing expandedLayout as the tag lets the click handler toggle it from the
                    // clicked view alone.
                    mainLayout.setTag(expandedLayout);
                    mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LinearLayout linearLayout = (LinearLayout) v.getTag();

                            if (linearLayout.getVisibility() == View.VISIBLE) {
                                linearLayout.setVisibility(View.GONE);
                            } else
                                linearLayout.setVisibility(View.VISIBLE);

                        }
                    });

                    switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            try {
                                // Unchecking sets "cancel" to true and checking sets it to false,
                                // then updateAlarm repaints and persists the change.
                                JSONObject alarm = mAlarms.getJSONObject(compoundButton.getTag().toString());
                                alarm.put("cancel", !isChecked);
                                updateAlarm(view, compoundButton.getTag().toString(), alarm);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    repeat.setTag(mKeys.get(i));
                    repeat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The guard reads the alarm object fetched when the row was built.
                                // The switch listener edits the object it looks up in mAlarms
                                // under the same key, so once an alarm is switched off, clicks on
                                // repeat, no-repeat and the days are ignored.
                                if (!alarm.getBoolean("cancel")) {
                                    JSONObject alarm = mAlarms.getJSONObject(v.getTag().toString());
                                    alarm.put("recurence", true);
                                    updateAlarm(view, v.getTag().toString(), alarm);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    repeatNo.setTag(mKeys.get(i));
                    repeatNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!alarm.getBoolean("cancel")) {
                                    JSONObject alarm = mAlarms.getJSONObject(v.getTag().toString());
                                    alarm.put("recurence", false);
                                    updateAlarm(view, v.getTag().toString(), alarm);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    // Each day view gets the alarm key as its tag and a listener that flips its
                    // own day key, here "1"; for example, a true value becomes false and
                    // updateAlarm then repaints that day with the muted color.
                    days.get(0).setTag(mKeys.get(i));
                    days.get(0).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!alarm.getBoolean("cancel")) {
                                    JSONObject alarm = mAlarms.getJSONObject(v.getTag().toString());
                                    JSONObject days = alarm.getJSONObject("recurence_array");
                                    days.put("1", !days.getBoolean("1"));
                                    // Storing the day object back under "recurence_array" keeps
                                    // the alarm's structure the same before it is handed to
                                    // updateAlarm.
                                    alarm.put("recurence_array", days);
                                    updateAlarm(view, v.getTag().toString(), alarm);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    days.get(1).setTag(mKeys.get(i));
                    days.get(1).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!alarm.getBoolean("cancel")) {
                                    JSONObject alarm = mAlarms.getJSONObject(v.getTag().toString());
                                    JSONObject days = alarm.getJSONObject("recurence_array");
                                    days.put("2", !days.getBoolean("2"));
                                    alarm.put("recurence_array", days);
                                    updateAlarm(view, v.getTag().toString(), alarm);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    days.get(2).setTag(mKeys.get(i));
                    days.get(2).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!alarm.getBoolean("cancel")) {
                                    JSONObject alarm = mAlarms.getJSONObject(v.getTag().toString());
                                    JSONObject days = alarm.getJSONObject("recurence_array");
                                    days.put("3", !days.getBoolean("3"));
                                    alarm.put("recurence_array", days);
                                    updateAlarm(view, v.getTag().toString(), alarm);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    days.get(3).setTag(mKeys.get(i));
                    days.get(3).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!alarm.getBoolean("cancel")) {
                                    JSONObject alarm = mAlarms.getJSONObject(v.getTag().toString());
                                    JSONObject days = alarm.getJSONObject("recurence_array");
                                    days.put("4", !days.getBoolean("4"));
                                    alarm.put("recurence_array", days);
                                    updateAlarm(view, v.getTag().toString(), alarm);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    days.get(4).setTag(mKeys.get(i));
                    days.get(4).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!alarm.getBoolean("cancel")) {
                                    JSONObject alarm = mAlarms.getJSONObject(v.getTag().toString());
                                    JSONObject days = alarm.getJSONObject("recurence_array");
                                    days.put("5", !days.getBoolean("5"));
                                    alarm.put("recurence_array", days);
                                    updateAlarm(view, v.getTag().toString(), alarm);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    days.get(5).setTag(mKeys.get(i));
                    days.get(5).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!alarm.getBoolean("cancel")) {
                                    JSONObject alarm = mAlarms.getJSONObject(v.getTag().toString());
                                    JSONObject days = alarm.getJSONObject("recurence_array");
                                    days.put("6", !days.getBoolean("6"));
                                    alarm.put("recurence_array", days);
                                    updateAlarm(view, v.getTag().toString(), alarm);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The last day view flips key "7", matching the list index 6 used for
                    // coloring.
                    days.get(6).setTag(mKeys.get(i));
                    days.get(6).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (!alarm.getBoolean("cancel")) {
                                    JSONObject alarm = mAlarms.getJSONObject(v.getTag().toString());
                                    JSONObject days = alarm.getJSONObject("recurence_array");
                                    days.put("7", !days.getBoolean("7"));
                                    alarm.put("recurence_array", days);
                                    updateAlarm(view, v.getTag().toString(), alarm);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The row is added even when its JSON could not be read, so every key still produces a
            // row until a break below.
            parent.addView(view);

            if (!mWasGeneratedInLeftFragment && !mIsActive)
                break;
            if (isActive)
                break;
        }
    }

    /**
     * Recolors an existing row from the alarm's current state. It leaves the hour text, the switch
     * and the tags alone, and matches the coloring rules used in populateView.
     */
    private void updateAlarmDesign(View view, JSONObject alarm)
    {
        final TextView textView1 = view.findViewById(R.id.textView1);
        final TextView textView2 = view.findViewById(R.id.textView2);
        final ArrayList<TextView> days = new ArrayList<>();
        days.add(view.findViewById(R.id.luni));
        days.add(view.findViewById(R.id.marti));
        days.add(view.findViewById(R.id.miercuri));
        days.add(view.findViewById(R.id.joi));
        days.add(view.findViewById(R.id.vineri));
        days.add(view.findViewById(R.id.sambata));
        days.add(view.findViewById(R.id.duminica));
        final TextView repeat = view.findViewById(R.id.repeta);
        final TextView repeatNo = view.findViewById(R.id.nu_repeta);


        try {
        for (int j = 1; j <= 7; j++) {
            // A missing "recurence_array" or day key throws before the cancel and repeat colors
            // are updated, leaving those views as they were.
            if (alarm.getJSONObject("recurence_array").getBoolean(j + "")) {
                days.get(j - 1).setTextColor(Color.parseColor("#7DD508"));
            } else
                days.get(j - 1).setTextColor(Color.parseColor("#c8c9c9"));
        }

            // A cancelled alarm mutes both repeat options, whatever its "recurence" value.
            if (alarm.getBoolean("cancel")) {
                textView1.setTextColor(Color.parseColor("#c8c9c9"));
                textView2.setTextColor(Color.parseColor("#c8c9c9"));
                repeat.setTextColor(Color.parseColor("#c8c9c9"));
                repeatNo.setTextColor(Color.parseColor("#c8c9c9"));
            } else {
                TypedValue typedValue = new TypedValue();
                mContext.getTheme().resolveAttribute(R.attr.colorFont, typedValue, true);
                int color = typedValue.data;

                textView1.setTextColor(color);
                textView2.setTextColor(color);
                if (alarm.getBoolean("recurence")) {
                    repeat.setTextColor(Color.parseColor("#7DD508"));
                    repeatNo.setTextColor(Color.parseColor("#c8c9c9"));
                } else {
                    repeatNo.setTextColor(Color.parseColor("#7DD508"));
                    repeat.setTextColor(Color.parseColor("#c8c9c9"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Repaints first in every case; only in active mode does it then write the edited alarm back
     * to mAlarms, the chat message and stored preferences.
     */
    private void updateAlarm(View view, String key, JSONObject alarm)
    {
        SharedPreferences prefs = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE);

        updateAlarmDesign(view, alarm);

        if (!mIsActive)
            return;

        try {
            mAlarms.put(key, alarm);
            // The whole mAlarms object is serialized into the replacement "ALARM_BOX" message, so
            // the chat entry matches the edited set.
            VoiceManager.getInstance().updateLastMessageWithoutRefresh(new ChatMessage("", false, System.currentTimeMillis(), "ALARM_BOX", false, mAlarms.toString(), "text"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A separate try block keeps a failure in the chat update from skipping persistence.
        try {
            // The stored list defaults to "{}", so an empty preference gives an empty object. Only
            // this key is overwritten, and other stored alarms are kept before the list is saved
            // and sent to AlarmSkill.updateRemoteAlarm.
            JSONObject alarms = new JSONObject(prefs.getString("alarm_list", "{}"));
            alarms.put(key, alarm);
            AlarmSkill.saveList(mContext, alarms);
            AlarmSkill.updateRemoteAlarm(mContext, alarms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
