/*
 * Shows an update prompt whose single button opens this app's store listing. The button first
 * tries the market scheme and, when no activity can handle it, opens the web store page instead;
 * in both cases the dialog then dismisses itself.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Dialogul afisat cand versiunea aplicatiei nu mai este suportata: cere actualizarea si
 * deschide pagina aplicatiei din magazin.
 */
public class UpdateDialog extends Dialog {

    /**
     * The host activity supplies the package name and starts the store intents.
     */
    private Activity activity;

    public UpdateDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; it drops the default dialog title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update);

        Button update = findViewById(R.id.update_button);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    //no Play Store app, open the web page instead
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                // Reached after either store intent has been started, closing the prompt.
                dismiss();
            }
        });
    }
}
