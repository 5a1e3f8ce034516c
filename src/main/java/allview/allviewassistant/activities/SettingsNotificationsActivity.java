/*
 * Controls whether notifications are read aloud, and when that is on, lists launchable installed
 * apps with their per-app settings. State lives in the "avi" preferences. "setari_notificari" is 1
 * for on and 0 for off, and is seeded to 1 if absent. "lista_notificari" is a JSON object keyed by
 * app label that holds each app's InstalledApp data. onCreate seeds the flag before
 * initializeSwitches reads it to show or hide the list; its listener asks for confirmation and
 * opens the system notification-listener settings. initializeListView merges newly found apps into
 * the stored JSON, rebuilds the entries from it, sorts them and gives them to AppsAdapter.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.list_adapters.AppsAdapter;
import allview.allviewassistant.util.InstalledApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsNotificationsActivity extends AppCompatActivity
{
    Context mContext;
    /**
     * Label and package of one launchable app; initializeListView collects these to choose which
     * stored entries appear in the list.
     */
    class AppDetails{
        String appName;
        String packageName;
        public AppDetails(String appName, String packageName) {
            this.appName = appName;
            this.packageName = packageName;
        }
        public String getAppName() {
            return appName;
        }
        public String getPackageName() {
            return packageName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MainActivity.setTheme(this);
        setContentView(R.layout.activity_notifications);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
        // Has to run before initializeSwitches, which reads the flag with a default of 0; seeding
        // 1 makes the first visit start with reading switched on.
        checkForNewSharedPreferences();
        if(getSharedPreferences("avi",Context.MODE_PRIVATE).getInt("device_portrait_landscape",0)==0)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Application context, used here only for the theme lookup.
        mContext = getApplicationContext();
        initializeSwitches();
        updateBackButtonForSelectedTheme(mContext);
    }

    private void updateBackButtonForSelectedTheme(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("avi",Context.MODE_PRIVATE);
        String theme_name = sharedPreferences.getString("theme_name","");

        if(theme_name.equalsIgnoreCase("white"))
        {
            ((ImageView)findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
        }
    }

    /**
     * Applies the white theme to any given view: black title and subtitle plus the white-theme
     * back icon; other themes leave the view unchanged.
     */
    static void updateUiForSelectedTheme(Context context, View view)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("avi",Context.MODE_PRIVATE);
        String theme_name = sharedPreferences.getString("theme_name","");

        if(theme_name.equalsIgnoreCase("white"))
        {
            ((TextView)view.findViewById(R.id.title)).setTextColor(Color.parseColor("#000000"));
            ((TextView)view.findViewById(R.id.subtitle)).setTextColor(Color.parseColor("#000000"));
            ((ImageView)view.findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
        }
    }

    private void checkForNewSharedPreferences()
    {
        // -1 means the key is absent; an existing value of 0 or 1 is left alone.
        if(getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("setari_notificari",-1) ==-1)
        {
            SharedPreferences preferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("setari_notificari", 1);
            editor.commit();
        }
    }

    private void initializeSwitches()
    {
        final SwitchCompat notificationsSwitch = findViewById(R.id.switchButton0);

        if(getSharedPreferences("avi",Context.MODE_PRIVATE).getInt("setari_notificari",0)==1)
        {
            notificationsSwitch.setChecked(true);
            // The list is filled only when the flag is already on at creation.
            initializeListView(findViewById(R.id.apps_list));
            findViewById(R.id.apps_list).setVisibility(View.VISIBLE);
        }
        else
        {
            notificationsSwitch.setChecked(false);
            findViewById(R.id.apps_list).setVisibility(View.GONE);
        }

        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                // Switching off hides the list and stores 0 at once; switching on stores nothing
                // until the dialog is answered.
                if(!isChecked)
                {
                    findViewById(R.id.apps_list).setVisibility(View.GONE);
                    editor.putInt("setari_notificari",0);
                    editor.commit();
                }
                if (isChecked)
                {
                    new AlertDialog.Builder(SettingsNotificationsActivity.this)
                            .setTitle("Citire notificări")
                            .setMessage("Vrei să activezi citirea notificărilor?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // Yes stores 1 and opens the system screen where listener access
                                // is granted.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                                    editor.putInt("setari_notificari",1);
                                    editor.commit();
                                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                    startActivity(intent);
                                }})
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                // No reverts the change; setChecked(false) fires this listener
                                // again with isChecked false, which repeats the hide and stores 0
                                // a second time.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    findViewById(R.id.apps_list).setVisibility(View.GONE);
                                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                                    editor.putInt("setari_notificari",0);
                                    editor.commit();
                                    notificationsSwitch.setChecked(false);
                                }}).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        });
    }

    void initializeListView(ListView lv)
    {
        InstalledApp installedApp;
        List<InstalledApp> applist = new ArrayList<>();
        ArrayList<AppDetails> list = new ArrayList<>();
        List<ApplicationInfo> packages;
        JSONObject jsonObj;
        AppsAdapter adapter;
        SharedPreferences preferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The "{}" default gives an empty object on first use.
        String jsonString = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("lista_notificari","{}");

        try
        {
            jsonObj = new JSONObject(jsonString);
            packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

            for(int i=0;i<packages.size();i++)
            {
                ApplicationInfo packageInfo = packages.get(i);
                String applicationName = packageInfo.loadLabel(getPackageManager()).toString();
                // A null launch intent means the app has no launcher entry; such apps are neither
                // listed nor added to the JSON.
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);

                // apps sharing a label are listed only once
                boolean alreadyListed = false;
                for(AppDetails details : list)
                {
                    if(details.getAppName().equals(applicationName))
                    {
                        alreadyListed = true;
                        break;
                    }
                }

                if(!alreadyListed && intent!=null){
                    list.add(new AppDetails(applicationName, packageInfo.packageName));
                }

                installedApp = new InstalledApp(applicationName,packageInfo.packageName,false,false,false,0);
                // Entries already stored keep their saved settings; only labels not yet present
                // get a fresh entry.
                if(!jsonObj.has(applicationName) && intent!=null)
                {
                    jsonObj.put(applicationName,installedApp);
                }
            }

            for(int i=0;i<list.size();i++)
            {
                // Every listed label has an entry, since both adds require a launch intent.
                // getString returns a fresh InstalledApp in its string form, so this parse depends
                // on that form being JSON text; a failure lands in the catch.
                applist.add(new InstalledApp(new JSONObject(jsonObj.getString(list.get(i).getAppName()))));
            }

            // List.sort exists only from API 24 (Android N), so older devices show the apps in the
            // order the package manager returns them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                applist.sort(new Comparator<InstalledApp>() {
                    @Override
                    public int compare(InstalledApp o1, InstalledApp o2)
                    {
                        // The four labels matched here, in any case, go ahead of all others. Among
                        // themselves, as the remaining labels, they sort in case-sensitive order.
                        boolean first1 = o1.getAppName().equalsIgnoreCase("whatsapp") || o1.getAppName().equalsIgnoreCase("calendar") || o1.getAppName().equalsIgnoreCase("allview avi") || o1.getAppName().equalsIgnoreCase("messages");
                        boolean first2 = o2.getAppName().equalsIgnoreCase("whatsapp") || o2.getAppName().equalsIgnoreCase("calendar") || o2.getAppName().equalsIgnoreCase("allview avi") || o2.getAppName().equalsIgnoreCase("messages");
                        // E.g. "Messages" against "Camera" gives -1, so Messages comes first;
                        // "WhatsApp" against "calendar" are both front labels and fall to
                        // compareTo, where the capital W sorts before the lowercase c.
                        if(first1 != first2)
                            return first1 ? -1 : 1;
                        else
                            return o1.getAppName().compareTo(o2.getAppName());
                    }
                });
            }

            // Saves the merged object so that apps found this time persist under their labels.
            editor.putString("lista_notificari",jsonObj.toString());
            editor.commit();

            adapter = new AppsAdapter(SettingsNotificationsActivity.this, R.layout.apps_element, applist);
            lv.setAdapter(adapter);
        }
        catch (JSONException e)
        {
            // On a JSON failure, nothing is saved and the list gets no adapter.
            e.printStackTrace();
        }
    }

    public void back(View v)
    {
        // Same closing path as the on-screen back button: clear the MainActivity flag, finish,
        // animate.
        MainActivity.recordOnResume = false;
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Gives the system Back key the same exit transition as the on-screen button.
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
}
