package allview.allviewassistant.activities;

import allview.allviewassistant.R;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * Ecranul de start pentru dispozitivele de tip TV (device_chat_tv diferit de 0). Arata un ecran
 * de incarcare si apoi deschide ecranul principal, MainActivity.
 */
public class MainLoadingActivity extends AppCompatActivity {

    // cat ramane afisat ecranul de incarcare, in milisecunde
    private static final int LOADING_DELAY = 2000;

    private Handler handler;
    private Runnable openMain = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(MainLoadingActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_main_loading);
        // orientarea se ia din preferinte, ca pe celelalte ecrane
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0) == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        handler = new Handler();
        handler.postDelayed(openMain, LOADING_DELAY);
    }

    @Override
    protected void onDestroy() {
        // iesirea cu Back inainte de termen nu mai deschide ecranul principal
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
