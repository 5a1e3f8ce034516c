/*
 * Edits the label stored for one Cast route id. onCreate reads the id, name and current porecla
 * from the intent extras and shows them. salveaza rewrites the CAST_RENAMED JSON object in the avi
 * preferences, setting the entry for the id to the typed text or removing it when the text is
 * empty, then closes the screen. The cast chooser reads the same key when it rebuilds its list on
 * resume.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.VoiceManager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CastRenameActivity extends AppCompatActivity {
    String id, name, porecla;
    TextView textViewNume;
    EditText editTextPorecla;
    VoiceManager voiceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setTheme(this);
        setContentView(R.layout.activity_cast_rename);

        textViewNume = findViewById(R.id.nume);
        editTextPorecla = findViewById(R.id.porecla);

        Bundle extras = getIntent().getExtras();
        // Without extras the fields stay null and the views keep the text from the layout.
        if (extras != null) {
            name = (String) extras.get("name");
            id = (String) extras.get("id");
            porecla = (String) extras.get("porecla");

            editTextPorecla.setText(porecla);
            textViewNume.setText(name);
        }
    }

    /**
     * An empty box deletes the entry, so the chooser falls back to the route name. Non-empty text
     * replaces any earlier label for this id while the entries for other ids are kept.
     */
    public void salveaza(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("avi", MODE_PRIVATE);
        try {
            if (editTextPorecla.getText().length() >= 1) {
                JSONObject castRenamed = new JSONObject(sharedPreferences.getString("CAST_RENAMED", "{}"));
                if (castRenamed.has(id)) {
                    castRenamed.remove(id);
                }

                castRenamed.put(id, editTextPorecla.getText());
                SharedPreferences pref = getSharedPreferences("avi", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("CAST_RENAMED", castRenamed.toString());
                // commit writes synchronously, so the value is stored before the screen finishes
                // and the chooser reloads.
                editor.commit();
            } else {
                JSONObject castRenamed = new JSONObject(sharedPreferences.getString("CAST_RENAMED", "{}"));
                if (castRenamed.has(id)) {
                    castRenamed.remove(id);
                }

                SharedPreferences pref = getSharedPreferences("avi", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("CAST_RENAMED", castRenamed.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            // When the stored JSON cannot be parsed, nothing is written and the screen still
            // closes.
            e.printStackTrace();
        }
        back(view);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    public void back(View view) {
        MainActivity.recordOnResume = false;
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    /**
     * Closes without saving; unlike back, it leaves MainActivity.recordOnResume unchanged.
     */
    public void anulare(View view) {
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
}
