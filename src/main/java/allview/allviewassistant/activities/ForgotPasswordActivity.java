/*
 * Lets the user ask for a password-reset link for an email address, with an optional joystick
 * mode. In that mode the up, down, OK and back keys move a two-item selection between the email
 * field (0) and the reset button (1). The "avi" preferences set the orientation and whether
 * joystick mode is on, and each handler reads them again instead of caching them.
 * previousSelection is the shared state: changeFocus writes it, and dispatchKeyEvent and the text
 * watcher read it to pick the next step. reset() sends a POST and closes the screen only when the
 * reply is "ok".
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.NetworkManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * Selected item in joystick mode: 0 is the email field, 1 is the reset button.
     */
    int previousSelection;
    TextView resetButton;
    EditText emailField;
    LinearLayout mainLayout;
    /**
     * Application context, used for preferences, resources and the input method service.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_forgot_password);
        SharedPreferences sharedPref = getSharedPreferences("avi", Context.MODE_PRIVATE);
        // 0, which is also the default when the key is absent, means portrait; any other value
        // means landscape.
        if (sharedPref.getInt("device_portrait_landscape", 0) == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        emailField = findViewById(R.id.editText2);
        resetButton = findViewById(R.id.button3);
        context = getApplicationContext();

        mainLayout = findViewById(R.id.main_layout);

        previousSelection = 0;
        if (sharedPref.getInt("device_joystick_enabled", 0) == 1)
            changeFocus(0);
        handleTextChangedEvent();
    }

    /**
     * Swaps the selected and unselected drawables between the two controls and moves focus. Any
     * other index changes no view but is still stored in previousSelection.
     */
    void changeFocus(int poz) {

        if (poz == 0) {
            emailField.requestFocus();
            emailField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details_selected));
            resetButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_login));
        } else if (poz == 1) {
            resetButton.requestFocus();
            emailField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details));
            resetButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_signup_selected));
        }
        previousSelection = poz;
    }

    /**
     * The watcher is only attached if joystick mode is on when this runs. afterTextChanged checks
     * the flag again, because the stored value can change later.
     */
    public void handleTextChangedEvent() {
        SharedPreferences sharedPref = getSharedPreferences("avi", Context.MODE_PRIVATE);
        if (sharedPref.getInt("device_joystick_enabled", 0) == 1)
            emailField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    SharedPreferences sharedPref = getSharedPreferences("avi", Context.MODE_PRIVATE);
                    if (sharedPref.getInt("device_joystick_enabled", 0) == 1) {
                        // Acts when the text ends in a newline and is longer than one character.
                        // For example, "a@b\n" becomes "a@b" and the selection moves to the
                        // button. A lone "\n" has length 1 and is left as it is.
                        if (emailField.getText().toString().length() > 1 && (s.toString().charAt(s.length() - 1) == '\n')) {
                            // setText runs this watcher again on the shortened text. It does
                            // nothing more unless that text also ends in a newline.
                            emailField.setText(emailField.getText().toString().substring(0, emailField.getText().toString().length() - 1));
                            // Focus goes to the main layout first, taking it off the field before
                            // changeFocus hands it to the button.
                            mainLayout.requestFocus();
                            changeFocus(previousSelection + 1);
                            closeKeyboard();
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SharedPreferences sharedPref = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        if (sharedPref.getInt("device_joystick_enabled", 0) == 1) {
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_up)))) {
                if (previousSelection == 1) {
                    changeFocus(previousSelection - 1);
                    return true;
                }
            }
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_down)))) {
                if (previousSelection == 0) {
                    changeFocus(previousSelection + 1);
                    return true;
                }
            }
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_ok)))) {
                if (previousSelection == 0) {
                    showKeyboard();
                    return true;
                } else if (previousSelection == 1) {
                    // reset ignores its View argument, so null is passed.
                    reset(null);
                    return true;
                }
            }
            if ((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_back)))) {
                finish();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the toggle call with SHOW_FORCED; closeKeyboard uses the same toggle with
        // HIDE_IMPLICIT_ONLY.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void closeKeyboard() {

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }


    public void reset(View view) {
        RequestQueue queue = Volley.newRequestQueue(this);
        // The email is sent as a query parameter of a POST with no body, and the whole link is
        // then escaped with the shared allowed-character set.
        String link = NetworkManager.BASE_URL + "/api/password/email?email=" + emailField.getText().toString();
        link = Uri.encode(link, NetworkManager.ALLOWED_URI_CHARS);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, link,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The server answers with plain text. Only "ok", in any letter case,
                        // counts as success and closes the screen. Any other body is shown as it
                        // is in a toast, and the screen stays open.
                        if (response.equalsIgnoreCase("ok")) {
                            Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.link_de_resetare_trimis), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(ForgotPasswordActivity.this, response, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers timeouts and HTTP errors alike with one generic message.
                Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        });
        // Gives each attempt an initial timeout of 30000 ms, with Volley's default retry count and
        // backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }
}
