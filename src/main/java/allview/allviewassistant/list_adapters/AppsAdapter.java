/*
 * Shows one row per installed app, with a collapsible panel of three switches: announce
 * notifications, read content and voice reply. The settings are kept in the "avi" preferences
 * under "lista_notificari" as a JSON object keyed by app name. Tapping the name opens the panel
 * and loads that app's stored state into the switches. Each switch listener reloads the stored
 * JSON, changes one InstalledApp and writes the object back through updatePreferences. The
 * switches form a chain: turning the first off clears and disables the other two, and the second
 * gates the third.
 */
package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;
import allview.allviewassistant.services.NotificationService;
import allview.allviewassistant.util.InstalledApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsAdapter extends ArrayAdapter<InstalledApp> {

    /**
     * Layout inflated only when no recycled row is passed in.
     */
    private int resourceLayout;
    private Context mContext;
    /**
     * Static, so all rows and adapter instances share these. Each listener reloads them before
     * use, so they hold whatever app was read last.
     */
    static JSONObject notificationsJson;
    static InstalledApp currentApp;

    public AppsAdapter(Context context, int resource, List<InstalledApp> items) {
        super(context, resource, items);
        this.resourceLayout = resource;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater;
            inflater = LayoutInflater.from(mContext);
            v = inflater.inflate(resourceLayout, null);
        }

        // When the item is null, the row is returned without any binding or listeners.
        final InstalledApp app = getItem(position);

        final ArrayList<String> specialAppList = NotificationService.getSpecialAppList();

        if (app != null) {
            final TextView appName = v.findViewById(R.id.app_name);
            final SwitchCompat sw0 = v.findViewById(R.id.switchButton0);
            final SwitchCompat sw1 = v.findViewById(R.id.switchButton1);
            final SwitchCompat sw2 = v.findViewById(R.id.switchButton2);
            final LinearLayout sw2Row = v.findViewById(R.id.ll2);
            final LinearLayout main_layout = v.findViewById(R.id.main_layout);

            // Only a "white" theme, in any case, turns the four labels black. Other themes leave
            // the colours as they are, including any set on a recycled row.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE);
            String theme = sharedPreferences.getString("theme_name", "");
            if (theme.equalsIgnoreCase("white")){
                ((TextView)v.findViewById(R.id.tv1)).setTextColor(Color.parseColor("#000000"));
                ((TextView)v.findViewById(R.id.tv2)).setTextColor(Color.parseColor("#000000"));
                ((TextView)v.findViewById(R.id.tv3)).setTextColor(Color.parseColor("#000000"));
                ((TextView)v.findViewById(R.id.app_name)).setTextColor(Color.parseColor("#000000"));
            }


            // Collapsed on every bind, so a reused row never opens with another app's panel
            // showing.
            main_layout.setVisibility(View.GONE);

            try {
                notificationsJson = new JSONObject(sharedPreferences.getString("lista_notificari", "{}"));
                // Each entry is stored as a string under the app name, so it is reparsed. If the
                // name is missing, the JSONException is printed and currentApp keeps an earlier
                // value.
                currentApp = new InstalledApp(new JSONObject(notificationsJson.getString(app.getAppName())));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (appName != null) {
                appName.setText(app.getAppName());
                appName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (main_layout.getVisibility() == View.VISIBLE)
                            main_layout.setVisibility(View.GONE);
                        else {

                            try {
                                SharedPreferences prefs = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE);
                                notificationsJson = new JSONObject(prefs.getString("lista_notificari", "{}"));
                                // The label text was set to the app name in getView, so this reads
                                // the same entry as app.getAppName().
                                currentApp = new InstalledApp(new JSONObject(notificationsJson.getString(appName.getText().toString())));

                                if (currentApp != null) {
                                    // setChecked fires the listeners set below whenever the state
                                    // changes, and those listeners also reload and save
                                    // preferences.
                                    if (sw0 != null) {
                                        sw0.setChecked(currentApp.getAnnounceNotifications());
                                    }

                                    if (sw1 != null) {
                                        sw1.setChecked(currentApp.getReadContent());
                                    }

                                    // Only packages in NotificationService's special list get the
                                    // third switch, shown and enabled again on a reused row. For
                                    // all others it is forced off, disabled and its row hidden.
                                    if (specialAppList.contains(app.getAppPackage())) {
                                        if (sw2 != null) {
                                            sw2.setChecked(currentApp.getVoiceReply());
                                            sw2.setEnabled(true);
                                            sw2Row.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        sw2.setChecked(false);
                                        sw2.setEnabled(false);
                                        sw2Row.setVisibility(View.GONE);
                                    }

                                }

                                // A disabled first switch locks both dependants. For special apps,
                                // an unchecked second switch also locks the third; for other apps
                                // the third is already disabled above.
                                if (!sw0.isChecked()) {
                                    sw1.setEnabled(false);
                                    sw2.setEnabled(false);
                                }

                                if (!sw1.isChecked()) {
                                    if (specialAppList.contains(app.getAppPackage())) {
                                        sw2.setEnabled(false);
                                    }
                                }

                            } catch (JSONException j) {
                                j.printStackTrace();
                            }
                            // Shown even if parsing failed, in which case the switches keep their
                            // earlier states.
                            main_layout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            sw0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // Reloaded on each change so the write starts from the latest stored object,
                    // not the copy read when the row was bound.
                    String objectJson = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("lista_notificari", "{}");

                    try {
                        notificationsJson = new JSONObject(objectJson);
                        currentApp = new InstalledApp(new JSONObject(notificationsJson.getString(app.getAppName())));
                    } catch (JSONException j) {
                        j.printStackTrace();
                    }

                    // Turning on enables read content but leaves it unchecked. If it was checked,
                    // this setChecked(false) fires its listener, which saves readContent false.
                    if (b) {
                        sw1.setChecked(false);
                        sw1.setEnabled(true);
                        if (currentApp != null) {
                            currentApp.setAnnounceNotifications(true);
                            updatePreferences(notificationsJson, currentApp);
                        }

                    } else {
                        // Turning off clears all three flags in a single write, matching the
                        // disabled switches.
                        sw1.setChecked(false);
                        sw1.setEnabled(false);
                        sw2.setChecked(false);
                        sw2.setEnabled(false);
                        if (currentApp != null) {
                            currentApp.setAnnounceNotifications(false);
                            currentApp.setReadContent(false);
                            currentApp.setVoiceReply(false);
                            updatePreferences(notificationsJson, currentApp);
                        }

                    }


                }
            });


            sw1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    String objectJson = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("lista_notificari", "{}");

                    try {
                        notificationsJson = new JSONObject(objectJson);
                        currentApp = new InstalledApp(new JSONObject(notificationsJson.getString(app.getAppName())));
                    } catch (JSONException j) {
                        j.printStackTrace();
                    }

                    // Checking read content enables the voice-reply switch but leaves it off until
                    // the user turns it on.
                    if (b) {
                        sw2.setChecked(false);
                        sw2.setEnabled(true);

                        currentApp.setReadContent(true);
                        updatePreferences(notificationsJson, currentApp);
                    } else {
                        // Unchecking read content also clears voice reply, so voice reply is never
                        // saved as on while read content is off.
                        sw2.setChecked(false);
                        sw2.setEnabled(false);
                        currentApp.setReadContent(false);
                        currentApp.setVoiceReply(false);
                        updatePreferences(notificationsJson, currentApp);
                    }

                }
            });

            sw2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    String objectJson = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("lista_notificari", "{}");

                    try {
                        notificationsJson = new JSONObject(objectJson);
                        currentApp = new InstalledApp(new JSONObject(notificationsJson.getString(app.getAppName())));
                    } catch (JSONException j) {
                        j.printStackTrace();
                    }

                    if (b) {

                        currentApp.setVoiceReply(true);
                        updatePreferences(notificationsJson, currentApp);
                    } else {
                        currentApp.setVoiceReply(false);
                        updatePreferences(notificationsJson, currentApp);

                    }

                }
            });


        }

        return v;
    }

    /**
     * Replaces this app's entry in the given object with currentApp and stores the whole object
     * again under "lista_notificari".
     */
    void updatePreferences(JSONObject jsonObject, InstalledApp currentApp) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        jsonObject.remove(currentApp.getAppName());

        try {
            // Android's JSONObject writes a non-JSON value as the quoted text of its toString().
            // That is why readers treat each entry as a string and parse it again.
            jsonObject.put(currentApp.getAppName(), currentApp);
            editor.putString("lista_notificari", jsonObject.toString());
            // commit writes synchronously before returning, so the next listener's reload sees
            // this change.
            editor.commit();
        } catch (JSONException j) {
            j.printStackTrace();
        }
    }

}
