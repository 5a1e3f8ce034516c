/*
 * Lets the user pick which SIM entry to use for calls and for SMS. The chosen position in the
 * sim_array resource is stored as "call_sim_position" and "sms_sim_position" in the "avi"
 * preferences. onCreate shows the current entries in two labels. Each click method opens a list
 * dialog whose listener commits the picked index and updates its label at once.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsDualSimActivity extends AppCompatActivity {

    /**
     * Kept as fields so the dialog listeners can update the labels after onCreate has returned.
     */
    TextView textView1, textView2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);

        this.setContentView(R.layout.activity_settings_dual_sim);
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);


        textView1 = this.findViewById(R.id.textView1);
        textView2 = this.findViewById(R.id.textView2);

        SharedPreferences sharedPreferences = this.getSharedPreferences("avi", Context.MODE_PRIVATE);

        // An unset value defaults to index 2, so sim_array needs at least three entries. A stored
        // index past the array's end throws ArrayIndexOutOfBoundsException.
        textView1.setText(this.getResources().getStringArray(R.array.sim_array)[sharedPreferences.getInt("call_sim_position", 2)]);
        textView2.setText(this.getResources().getStringArray(R.array.sim_array)[sharedPreferences.getInt("sms_sim_position", 2)]);

        updateUiForSelectedTheme();
    }

    void updateUiForSelectedTheme() {
        String theme_name = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
        if (theme_name.equalsIgnoreCase("white")) {
            ((ImageView)this.findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
        }
    }

    public void clickCall(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(this.getResources().getString(R.string.sim_apel_hint));
        // setItems shows the array as a tappable list. A tap closes the dialog and passes the
        // item's position as which, so stored values stay within the array.
        alert.setItems(this.getResources().getStringArray(R.array.sim_array), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item
                SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putInt("call_sim_position", which);
                // commit() writes synchronously before the label is updated.
                editor.commit();

                // SettingsDualSimActivity.this is needed here because plain this refers to the
                // anonymous listener. The earlier getSharedPreferences call resolves to the
                // activity implicitly.
                textView1.setText(SettingsDualSimActivity.this.getResources().getStringArray(R.array.sim_array)[which]);
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    public void clickSms(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(this.getResources().getString(R.string.sim_sms_hint));
        alert.setItems(this.getResources().getStringArray(R.array.sim_array), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putInt("sms_sim_position", which);
                editor.commit();

                // Updates the label directly, so the screen does not need to be recreated to show
                // the new SIM.
                textView2.setText(SettingsDualSimActivity.this.getResources().getStringArray(R.array.sim_array)[which]);
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    public void back(View view) {
        // Unlike onBackPressed, this explicit back also clears MainActivity.recordOnResume before
        // closing.
        MainActivity.recordOnResume = false;
        this.finish();
        this.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
}
