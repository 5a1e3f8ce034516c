/*
 * Shows the terms screen, locked to the orientation stored under "device_portrait_landscape": 0
 * gives portrait and any other value gives landscape. When opened with scope "display" it hides
 * linearLayout1, the buttons bar. Otherwise da stores "terms" as "da" and opens LoginActivity in a
 * fresh task, and nu just closes the screen.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        int orientation= getSharedPreferences("avi", MODE_PRIVATE).getInt("device_portrait_landscape",0 );
        if ( orientation== 0) {
            //portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //landscape
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }


        //daca suntem pentru terms and conditions din setari nu trebuie sa apara butoanele de Da/Nu
        if(getIntent().getStringExtra("scope")!=null) {
            // Runs only when a "scope" extra was passed, because the null check above it guards
            // that case. Any scope other than "display" keeps the buttons.
            if (getIntent().getStringExtra("scope").equalsIgnoreCase("display")) {
                findViewById(R.id.linearLayout1).setVisibility(View.GONE);
            }
        }




    }

    public void da(View v){
        SharedPreferences settings = getSharedPreferences("avi", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("terms", "da");
        editor.commit();

        Intent i = new Intent(TermsActivity.this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK drops this screen and everything under it, so Back from
        // LoginActivity does not come back to the terms.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(i);

    }

    public void nu(View v){
        finish();
    }

}
