/*
 * Shows the about screen: a version label, an underlined terms link, and an orientation taken from
 * the device_portrait_landscape setting that LoaderActivity stores. termeni opens TermsActivity in
 * display mode, and the same custom animation plays on entry and on back.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_about);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
        // 0, also the default when the setting is unset, locks portrait; any other value locks
        // landscape.
        if(this.getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape",0)==0)
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        TextView textView = findViewById(R.id.textView1);
        // The version literal matches LoaderActivity.VERSION_NAME.
        textView.setText(getResources().getString(R.string.versiunea) + " " + "0.11.37");
        TextView terms = findViewById(R.id.textView2);
        SpannableString content = new SpannableString(getResources().getString(R.string.termeni_si_conditii));
        // Underlines the whole terms text so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        terms.setText(content);

    }

    /**
     * Opens TermsActivity with scope "display"; it is started without CLEAR_TASK, so back returns
     * here.
     */
    public void termeni(View view) {
        Intent intent = new Intent(this, TermsActivity.class);
        intent.putExtra("scope","display");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
}
