/*
 * A screen with one switch that stores the "call_initial" preference in the "avi" file as 1 or 0.
 * onCreate first writes a default of 1 when the key is missing, then sets the switch from the
 * stored value, and only after that attaches the listener, so the initial setChecked does not
 * trigger a write.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;

public class SettingsApelActivity extends AppCompatActivity {

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		MainActivity.setTheme(this);
		
		setContentView(R.layout.activity_apel_assistant);
		
		overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
		
		checkForNewSharedPreferences();
		
		if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		initializeSwitches();
		
		updateBackButtonForSelectedTheme(this.getApplicationContext());
	}
	
	private void updateBackButtonForSelectedTheme(Context context) {
		String theme_name = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
		if (theme_name.equalsIgnoreCase("white")) {
			((ImageView)findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
		}
	}
	
	private void checkForNewSharedPreferences() {
		// -1 is used as the missing-key marker, so only a device without a stored value gets the
		// default of 1; a stored 0 is kept.
		if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("call_initial", -1) == -1) {
			SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
	        editor.putInt("call_initial", 1);
	        editor.commit();
		}
	}
	
	private void initializeSwitches() {
		SwitchCompat switchButton0 = findViewById(R.id.switchButton0);
		if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("call_initial", 0) == 1)
			switchButton0.setChecked(true);
		else
			switchButton0.setChecked(false);
		
		switchButton0.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean switchOnOff)
			{
				// The new value flips the stored one, 0 becomes 1 and anything else becomes 0,
				// instead of reading switchOnOff, so it follows the switch only while the two
				// start in sync.
				int desiredValue = 0;
				if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("call_initial", 0) == 0)
					desiredValue = 1;
				
				SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
		        editor.putInt("call_initial", desiredValue);
		        editor.commit();
			}
		});
	}
	
	public void back(View view) {
		MainActivity.recordOnResume = false;
		finish();
		overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
	}
}
