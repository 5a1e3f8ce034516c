/*
 * A settings sub-menu that opens the navigation or SMS settings screens. The navigation row is
 * shown only when the "device_active_skills" preference lists skill "3"; otherwise it is hidden
 * and a placeholder view is shown in its place. In joystick mode, right and OK open navigation,
 * back and left close the screen, and every key event is consumed.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsAppsActivity extends AppCompatActivity {
	
	LinearLayout navigareLayout;
	
	// joystick
	int previousSelection = 0;

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainActivity.setTheme(this);
		
		setContentView(R.layout.activity_settings_apps);
		
		overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
		
		updateUiForSelectedTheme();
		
		navigareLayout = findViewById(R.id.ll0);
		
		if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// The stored list is expected in bracketed form; for example "[1,3,5]" becomes "1,3,5" and
		// then ["1","3","5"], which contains "3". The string must have at least two characters for
		// the substring call.
		String active_skills = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("device_active_skills", "[]");
		active_skills = active_skills.substring(1, active_skills.length() - 1);
		// Pieces are compared exactly, so "[]" gives [""] and hides navigation, and a piece with a
		// space such as " 3" does not match "3".
		List<String> active_skills_list = new ArrayList<String>(Arrays.asList(active_skills.split(",")));
		
		if (!active_skills_list.contains("3")) {
			
			navigareLayout.setVisibility(View.GONE);
			findViewById(R.id.ll0Tv).setVisibility(View.GONE);
			findViewById(R.id.ll0invisible).setVisibility(View.VISIBLE);
		}
		else {
			
			previousSelection = 0;
			if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1)
				changeFocus(0);
		}
	}
	
	void updateUiForSelectedTheme() {
		String theme_name = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
		if (theme_name.equalsIgnoreCase("white")) {
			((ImageView)findViewById(R.id.forwardArrow)).setImageResource(R.drawable.forward_arrow_white);
			((ImageView)findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
		}
	}
	
	public void back(View view) {
		MainActivity.recordOnResume = false;
		finish();
		overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
	}
	
	public void navigare(View view) {
		Intent intent = new Intent(SettingsAppsActivity.this, SettingsAppsNavigareActivity.class);
		startActivity(intent);
	}
	
	public void sms(View view) {
		Intent intent = new Intent(SettingsAppsActivity.this, SettingsAppsSmsActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
	}
	
	/**
	 * Only one row can be highlighted here, so level is not used and the navigation row is marked
	 * whenever the index is 0.
	 */
	void changeFocus(int level) {
		if (previousSelection == 0)
			navigareLayout.setBackgroundColor(Color.parseColor("#6612489e"));
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {			
			
			// Right and OK both open navigation without checking whether the navigation row is
			// visible.
			if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_right))) {
				// right
				navigare(null);
			}
			
			if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_ok))) {
				// ok
				navigare(null);		
			}
			
			if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_back))) {
				// back
				back(null);
			}
			if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_left))) {
				// left
				back(null);
			}
		} else {
			// With the remote off, keys go on to Android (Back closes the screen).
			return super.dispatchKeyEvent(keyEvent);
		}
		return true;
	}
}
