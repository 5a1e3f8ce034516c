/*
 * A settings menu screen that opens with a circular reveal, lists rows that each open another
 * screen or action, and lets a joystick or remote drive it when the "device_joystick_enabled"
 * preference is 1. Preferences in the "avi" file decide orientation, white-theme icons, which rows
 * are shown and whether this activity consumes key events. In joystick mode, previousSelection
 * holds the highlighted row index from 0 to 6: changeFocus moves it past hidden rows, and
 * dispatchKeyEvent maps it to the matching click handler on OK. The static logout and
 * removeSharedPreferences are public so other activities can end the session the same way.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.LoaderActivity;
import allview.allviewassistant.R;
import allview.allviewassistant.services.AviService;
import allview.allviewassistant.util.MyLifecycleHandler;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.VoiceManager;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {

	LinearLayout profileLayout;
	LinearLayout languageLayout;
	LinearLayout assistantLayout;
	LinearLayout faqLayout;
	LinearLayout feedbackLayout;
	LinearLayout termsLayout;
	LinearLayout logoutLayout;
	
	LinearLayout titleLayout;
	
	ScrollView scrollView;
	
	TextView firstLabel;
	TextView thirdLabel;
	TextView fourthLabel;
	
	// joystick
		int previousSelection;
	
	// circular reveal
	FrameLayout rootLayout;
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		MainActivity.setTheme(this);
		
		overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
		
		setContentView(R.layout.activity_settings);
		
		if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		((TextView)findViewById(R.id.textView1)).setText(getResources().getString(R.string.versiunea) + " 0.11.37");
		
		rootLayout =findViewById(R.id.root_layout);

	    // The reveal plays only on a fresh start, not when the activity is recreated from saved
	    // state, for example after a configuration change.
	    if(savedInstanceState == null){
	        // The root stays hidden until the first layout pass, because before layout its width
	        // and height are zero and the reveal geometry cannot be computed.
	        rootLayout.setVisibility(FrameLayout.INVISIBLE);

	        ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
	        if (viewTreeObserver.isAlive()) {
	            viewTreeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                circularRevealActivity();
	                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	                	// The listener removes itself after the first call so the reveal plays
	                	// once; before Jelly Bean only the older removal method exists.
	                	rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	                } else {
	                	rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	                }
	            }
	        });
	        }
	    }
	    
	    updateUiForSelectedTheme();
	    
	    initialiseLayout();
	    
	    // Starting at 0 and calling changeFocus(0) highlights the profile row without scrolling.
	    previousSelection = 0;
		if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1)
			changeFocus(0);
		
	}
	
	void initialiseLayout() {
		profileLayout = findViewById(R.id.ll0);
		languageLayout = findViewById(R.id.ll1);
		assistantLayout = findViewById(R.id.ll2);
		faqLayout = findViewById(R.id.ll3);
		feedbackLayout = findViewById(R.id.ll4);
		termsLayout = findViewById(R.id.ll5);
		logoutLayout = findViewById(R.id.ll6);
		
		firstLabel = findViewById(R.id.tv1);
		thirdLabel = findViewById(R.id.tv3);
		fourthLabel = findViewById(R.id.tv4);
		
		titleLayout = findViewById(R.id.title);
		
		scrollView = findViewById(R.id.scrollView);
		
		// When the browser flag is 0, the language, FAQ and feedback rows and their labels are
		// removed from layout; changeFocus checks these GONE states to skip them.
		if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_browser_enabled", 0) == 0) {
			languageLayout.setVisibility(View.GONE);
			faqLayout.setVisibility(View.GONE);
			feedbackLayout.setVisibility(View.GONE);
			firstLabel.setVisibility(View.GONE);
			thirdLabel.setVisibility(View.GONE);
			fourthLabel.setVisibility(View.GONE);
		}
		
	}
	
	void updateUiForSelectedTheme() {
		String theme_name = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
		if (theme_name.equalsIgnoreCase("white")) {
			((ImageView) findViewById(R.id.forwardArrow1)).setImageResource(R.drawable.forward_arrow_white);
			((ImageView) findViewById(R.id.forwardArrow2)).setImageResource(R.drawable.forward_arrow_white);
			((ImageView) findViewById(R.id.forwardArrow3)).setImageResource(R.drawable.forward_arrow_white);
			((ImageView) findViewById(R.id.forwardArrow4)).setImageResource(R.drawable.forward_arrow_white);
			((ImageView) findViewById(R.id.forwardArrow5)).setImageResource(R.drawable.forward_arrow_white);
			((ImageView) findViewById(R.id.forwardArrow6)).setImageResource(R.drawable.forward_arrow_white);
			((ImageView) findViewById(R.id.back_button)).setImageResource(R.drawable.back_icon_white);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void circularRevealActivity() {

	    // The reveal centre is 32dp in from the right edge and 50dp down; for example, a
	    // 1080px-wide root at density 3 gives cx = 1080 - 96 = 984 and cy = 150.
	    int cx = rootLayout.getWidth() - (int)(32 * getResources().getDisplayMetrics().density);
	    int cy = (int)(50 * getResources().getDisplayMetrics().density);

	    // The larger side of the root is used as the end radius, which is always enough for a
	    // circle centred near the top-right corner to reach the farthest corner.
	    float finalRadius = Math.max(rootLayout.getWidth(), rootLayout.getHeight());

	    // The circle grows from a 25px radius to finalRadius over 300 ms, accelerating toward the
	    // end.
	    Animator circularReveal = ViewAnimationUtils.createCircularReveal(
	            rootLayout,
	            cx,
	            cy,
	            25,
	            finalRadius);

	    circularReveal.setDuration(300);
	    circularReveal.setInterpolator(new AccelerateInterpolator());

	    rootLayout.setVisibility(FrameLayout.VISIBLE);       

	    circularReveal.start();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void exit() {

	    int cx = rootLayout.getWidth() - (int)(32 * getResources().getDisplayMetrics().density);
	    int cy = (int)(50 * getResources().getDisplayMetrics().density);


	    float finalRadius = Math.max(rootLayout.getWidth(), rootLayout.getHeight());


	    // Same centre as the opening reveal, but the circle shrinks from the full radius to 0 over
	    // 200 ms.
	    Animator circularReveal = ViewAnimationUtils.createCircularReveal(
	            rootLayout,
	            cx,
	            cy,
	            finalRadius,
	            0);

	    circularReveal.setDuration(200);

	    rootLayout.setVisibility(FrameLayout.VISIBLE);       

	    circularReveal.start();
	}
	
	public void limba(View view) {
		Intent intent = new Intent(this, SettingsLimbaActivity.class);
		startActivity(intent);
	}
	
	public void logout(View view) {
		logout(this);
	}

	/**
	 * The order is: clear the in-memory login flag and token, start the loader as a new task that
	 * clears the back stack, finish the caller, then wipe preferences, cancel every notification
	 * and stop the background service.
	 */
	public static void logout(Activity activity) {
		MyLifecycleHandler.passed_login = false;
		NetworkManager.setToken(activity, null);
		Intent intent = new Intent(activity, LoaderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
        activity.overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
		removeSharedPreferences(activity);
		NotificationManager nMgr = (NotificationManager) activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
		activity.stopService(new Intent(activity.getBaseContext(), AviService.class));
		AviService.setAviServiceInitialised(false);
	}

	public static void removeSharedPreferences(Activity activity) {
		Context context = activity.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE); // 0 for private mode
        // Committing the change
        sharedPreferences.edit().clear().commit();
        VoiceManager.getInstance().clearMessageHistory();
	}
	
	public void asistent(View view) {
		Intent intent = new Intent(this, SettingsAssistantActivity.class);
		startActivity(intent);		
	}
	
	public void feedback(View view) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support@assistant.example" }); 
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.mail_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.mail_text));
		startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}
	
	public void notare(View view) {
		startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
	}
	
	public void profil(View view) {
		Intent intent = new Intent(SettingsActivity.this, ProfilActivity.class);
		startActivity(intent);
	}
	
	public void termeni(View view) {
		Intent intent = new Intent(SettingsActivity.this, TermsActivity.class);
		// The "scope" extra set to "display" is read by the terms screen.
		intent.putExtra("scope", "display");
		startActivity(intent);
	}
	
	public void faq(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.faq_url)));
		startActivity(intent);
	}
	
	public void despre(View view) {
		Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Back from settings clears this static MainActivity flag before the close animation.
		MainActivity.recordOnResume = false;
		exit();
		overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
	}
	
	public void back(View view) {
		MainActivity.recordOnResume = false;
		exit();
		finish();
		overridePendingTransition(R.anim.do_not_move, R.anim.do_not_move);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
			// Key codes for the remote are stored as numeric strings in resources and parsed on
			// each event; a resource that is not a number would throw NumberFormatException.
			if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_down))) {
				// down
				changeFocus(1);
			}
			if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_up))) {
				// up
				changeFocus(-1);
			}
			
			// OK opens whatever row previousSelection points at; logout is cast to View to select
			// the instance overload rather than the static Activity one.
			if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_ok))) {
				// ok				
				if (previousSelection == 0)
					profil(null);
				else if (previousSelection == 1)
					limba(null);
				else if (previousSelection == 2)
					asistent(null);
				else if (previousSelection == 3)
					faq(null);
				else if (previousSelection == 4)
					feedback(null);
				else if (previousSelection == 5)
					termeni(null);
				else if (previousSelection == 6)
					logout((View) null);
			}
			
			if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_back))) {
				// back
				back(null);
			}
		} else {
			// With the remote off, keys go on to Android (Back closes the screen).
			return super.dispatchKeyEvent(keyEvent);
		}
		// In joystick mode every key event is consumed, including ACTION_DOWN and unmapped keys,
		// so none reaches the default handling.
		return true;
	}
	
	void selectGoodEntry(int previousValue, int goodValue)
	{
	}
	
	void changeFocus(int level) {
		
		// First clear the current row's highlight to transparent before moving.
		if (previousSelection == 0)
			profileLayout.setBackgroundColor(Color.parseColor("#00000000"));
		else if (previousSelection == 1)
			languageLayout.setBackgroundColor(Color.parseColor("#00000000"));
		else if (previousSelection == 2)
			assistantLayout.setBackgroundColor(Color.parseColor("#00000000"));
		else if (previousSelection == 3)
			faqLayout.setBackgroundColor(Color.parseColor("#00000000"));
		else if (previousSelection == 4)
			feedbackLayout.setBackgroundColor(Color.parseColor("#00000000"));
		else if (previousSelection == 5)
			termsLayout.setBackgroundColor(Color.parseColor("#00000000"));
		else if (previousSelection == 6)
			logoutLayout.setBackgroundColor(Color.parseColor("#00000000"));
		
		// Move by level (-1 up, +1 down, 0 stay) and clamp to the range 0..6.
		previousSelection = previousSelection + level;
		
		if (previousSelection < 0) {
			previousSelection = 0;
		}
		if (previousSelection > 6) {
			previousSelection = 6;
		}	
		
		// Each check below steps once more in the same direction when the new index lands on a
		// hidden row. The row-3 check runs again after the row-4 check so that moving up from 5
		// with both hidden goes 5 → 4 → 3 → 2. Moving down from 2 goes 3 → 4 → 5, and from 0 it
		// goes 1 → 2.
		if (previousSelection == 1 && languageLayout.getVisibility() == View.GONE) {
			previousSelection = previousSelection + level;
			if (previousSelection < 0)
				previousSelection = 0;
			if (previousSelection > 6)
				previousSelection = 6;			
		}
		
		if (previousSelection == 3 && faqLayout.getVisibility() == View.GONE) {
			previousSelection = previousSelection + level;
			if (previousSelection < 0)
				previousSelection = 0;
			if (previousSelection > 6)
				previousSelection = 6;			
		}
		
		if (previousSelection == 4 && feedbackLayout.getVisibility() == View.GONE) {
			previousSelection = previousSelection + level;
			if (previousSelection < 0)
				previousSelection = 0;
			if (previousSelection > 6)
				previousSelection = 6;			
		}
		
		if (previousSelection == 3 && faqLayout.getVisibility() == View.GONE) {			
			previousSelection = previousSelection + level;
			if (previousSelection < 0)
				previousSelection = 0;
			if (previousSelection > 6)
				previousSelection = 6;			
		}
		
		// level 0 is the initial highlight from onCreate: it always marks the profile row and does
		// not scroll.
		if (level == 0) {
			profileLayout.setBackgroundColor(Color.parseColor("#6612489e"));
		}
		else {
			if (previousSelection == 0) {
				profileLayout.setBackgroundColor(Color.parseColor("#6612489e"));
				// Selecting the first row scrolls to the title layout rather than the row, so the
				// header comes back into view.
				focusOnView(scrollView, titleLayout);
			}
			else if (previousSelection == 1) {
				languageLayout.setBackgroundColor(Color.parseColor("#6612489e"));
				focusOnView(scrollView, languageLayout);
			}
			else if (previousSelection == 2) {
				assistantLayout.setBackgroundColor(Color.parseColor("#6612489e"));
				focusOnView(scrollView, assistantLayout);
			}
			else if (previousSelection == 3) {
				faqLayout.setBackgroundColor(Color.parseColor("#6612489e"));
				focusOnView(scrollView, faqLayout);
			}
			else if (previousSelection == 4) {
				feedbackLayout.setBackgroundColor(Color.parseColor("#6612489e"));
				focusOnView(scrollView, feedbackLayout);
			}
			else if (previousSelection == 5) {
				termsLayout.setBackgroundColor(Color.parseColor("#6612489e"));
				focusOnView(scrollView, termsLayout);
			}
			else if (previousSelection == 6) {
				logoutLayout.setBackgroundColor(Color.parseColor("#6612489e"));	
				focusOnView(scrollView, logoutLayout);
			}
		}
	}
	
	private final void focusOnView(final ScrollView scroll,final View view){
	    // The scroll is posted to the UI thread's queue so it runs after the current background
	    // change and layout work instead of during it; the target is the view's top offset within
	    // its parent.
	    new Handler().post(new Runnable() {
	        @Override
	        public void run() {
	            scroll.smoothScrollTo(0, view.getTop());
	        }
	    });
	}
	
}
