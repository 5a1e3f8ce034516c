/*
 * Lets the user choose how messages are handled: ask each time (-1), SMS (0) or WhatsApp (1). The
 * choice is saved as "sms_app_position" in the "avi" preferences, and the current one is bolded on
 * open. Each choice is committed and then MainActivity is restarted in a cleared task, with no
 * "source" extra. This screen has no orientation setting and no joystick key handling.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ComandManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class SettingsAppsSmsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);

        this.setContentView(R.layout.activity_settings_apps_sms);
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

        // The default is -1 when nothing is saved, so the first row is bold. A stored value
        // outside -1..1 bolds no row.
        int sms_app_position = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("sms_app_position", -1);

        TextView textView1 = this.findViewById(R.id.textView1);
        TextView textView2 = this.findViewById(R.id.textView2);
        TextView textView3 = this.findViewById(R.id.textView3);

        if (sms_app_position == -1) textView1.setTypeface(null, Typeface.BOLD);
        else if (sms_app_position == 0) textView2.setTypeface(null, Typeface.BOLD);
        else if (sms_app_position == 1) textView3.setTypeface(null, Typeface.BOLD);
    }

    public void intreaba(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        editor.putInt("sms_app_position", -1);
        // commit() stores the value synchronously before the restarted MainActivity can read it.
        editor.commit();

        Intent newIntent = new Intent(this, MainActivity.class);
        // Clears the whole task, so MainActivity becomes its only activity. finish() also ends
        // this screen.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(newIntent);
        finish();
    }

    public void sms(View view) {
        SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        editor.putInt("sms_app_position", 0);
        editor.commit();

        Intent newIntent = new Intent(this, MainActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(newIntent);
        finish();
    }

    public void whatsapp(View view) {
        // When WhatsApp is missing, the preference is left unchanged and the store page opens
        // instead. The web URL is used if no app handles the market: link.
        if(ComandManager.appInstalledOrNot("com.whatsapp", this)) {
            SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            editor.putInt("sms_app_position", 1);
            editor.commit();

            Intent newIntent = new Intent(this, MainActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(newIntent);
            finish();
        }
        else {
            try {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp"));
                startActivity(storeIntent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.whatsapp")));
            }
        }
    }

    public void back(View view) {
        // Only this explicit back clears the flag. The system back key uses the default behaviour,
        // because onBackPressed is not overridden here.
        MainActivity.recordOnResume = false;
        this.finish();
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
}
