/*
 * Runs a sign-up form: it collects first name, last name, email and a password entered twice,
 * checks them on the device, asks the server whether the email is free, then posts the
 * registration and hands email and password back to the caller as the activity result. When the
 * "device_joystick_enabled" preference is 1, a key-driven mode replaces touch. dispatchKeyEvent
 * moves a highlight through the five fields and the continue button via changeFocus, and text
 * watchers jump to the next field when a newline is typed. previousSelection is the state these
 * paths share. register() is only reached from the success response of register(View).
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.NetworkManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    /**
     * The five inputs take indexes 0 to 4 in this order in changeFocus and in the text watcher
     * chain.
     */
    EditText firstNameField,lastNameField,emailField,passwordField,passwordConfirmationField;
    /**
     * Index 5 in the highlight order; pressing OK while it is highlighted calls register(null).
     */
    TextView cont;
    LinearLayout mainLayout;
    /**
     * Scrolled by focusOnView so that the highlighted field comes into view.
     */
    ScrollView mainScroll;

    /**
     * Index of the highlighted control: 0 to 4 are firstNameField to passwordConfirmationField, and 5 is cont. Any other value
     * highlights nothing.
     */
    int previousSelection;
    /**
     * The application context, used for preferences, resources and the input method service
     * outside onCreate.
     */
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_register);

        // A stored 0, or no stored value, gives portrait; any other value gives landscape.
        SharedPreferences prefs=getSharedPreferences("avi", Context.MODE_PRIVATE);
        int orientation = prefs.getInt("device_portrait_landscape",0);
        if (orientation == 0) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        firstNameField = findViewById(R.id.editText0);
        lastNameField = findViewById(R.id.editText1);
        emailField = findViewById(R.id.editText2);
        passwordField = findViewById(R.id.editText3);
        passwordConfirmationField = findViewById(R.id.editText4);

        cont = findViewById(R.id.cont);
        mainLayout = findViewById(R.id.main_layout);

        mainScroll = findViewById(R.id.activity_register);

        context = getApplicationContext();

        // Starts at 0 to match the highlight given to firstNameField just below in joystick mode.
        previousSelection = 0;

        SharedPreferences prefs1 = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        int useJoystick = prefs1.getInt("device_joystick_enabled", 0);

        // Joystick mode needs the flag to be exactly 1; a missing key reads as 0.
        if (useJoystick == 1) {
            firstNameField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details_selected));
            firstNameField.requestFocus();

            focusOnView(mainScroll,firstNameField);
        }

        // The watchers are attached only if joystick mode is on at this moment, so turning it on
        // later has no effect until the activity is created again.
        handleTextChangedEvent();
    }

    /**
     * Clears the highlight at the old index, stores current, then highlights and scrolls to the
     * new one. Example: previousSelection 2 and current 3 resets emailField and selects
     * passwordField. Index 5 uses button drawables and does not scroll. Values outside 0 to 5
     * clear and highlight nothing. Keyboard focus is not moved here; callers do that themselves.
     */
    void changeFocus(int current) {
        if (previousSelection == 0) {
            firstNameField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details));
        } else if (previousSelection == 1) {
            lastNameField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details));
        } else if (previousSelection == 2) {
            emailField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details));
        } else if (previousSelection == 3) {
            passwordField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details));
        } else if (previousSelection == 4) {
            passwordConfirmationField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details));
        } else if (previousSelection == 5) {
            cont.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_login));
        }

        // The old index must be read for the reset above before it is overwritten here.
        previousSelection = current;

        if (previousSelection == 0) {
            firstNameField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details_selected));

            focusOnView(mainScroll,firstNameField);
        } else if (previousSelection == 1) {
            lastNameField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details_selected));

            focusOnView(mainScroll,lastNameField);
        } else if (previousSelection == 2) {
            emailField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details_selected));

            focusOnView(mainScroll,emailField);
        } else if (previousSelection == 3) {
            passwordField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details_selected));

            focusOnView(mainScroll,passwordField);
        } else if (previousSelection == 4) {
            passwordConfirmationField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details_selected));

            focusOnView(mainScroll,passwordConfirmationField);
        } else if (previousSelection == 5) {
            cont.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_signup_selected));
        }
    }

    /**
     * Posts the scroll to a Handler on the calling thread's looper, so it runs in a later message
     * and not inside the current call. view.getTop() is the view's offset within its own parent.
     */
    private final void focusOnView(final ScrollView scroll, final View view)
    {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                scroll.smoothScrollTo(0, view.getTop());
            }
        });
    }

    /**
     * In joystick mode, chains the fields 0 to 1 to 2 to 3 to 4 on a typed newline. The last field
     * closes the keyboard instead of moving on.
     */
    public void handleTextChangedEvent()
    {
        SharedPreferences prefs1 = getSharedPreferences("avi",
                Context.MODE_PRIVATE);

        int useJoystick = prefs1.getInt("device_joystick_enabled", 0);

        if (useJoystick == 1) {
            firstNameField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    SharedPreferences prefs = getSharedPreferences("avi",
                            Context.MODE_PRIVATE);

                    int useJoystick = prefs.getInt("device_joystick_enabled", 0);

                    // The preference is read again on every edit, so turning the flag off stops
                    // the jumps. Length above 1 means a lone newline in an empty field does not
                    // advance. Example: "Ana\n" becomes "Ana" and the highlight moves to index 1.
                    // The setText call fires this watcher again, but "Ana" does not end in a
                    // newline, so nothing more happens.
                    if (useJoystick == 1 && firstNameField.getText().toString().length() > 1 && s.toString().charAt(s.length() - 1) == '\n') {
                        firstNameField.setText(firstNameField.getText().toString().substring(0, firstNameField.getText().toString().length() - 1));

                        changeFocus(1);

                        // changeFocus only swaps backgrounds; requestFocus sends the next typed
                        // characters to the new field.
                        lastNameField.requestFocus();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            lastNameField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    SharedPreferences prefs = getSharedPreferences("avi",
                            Context.MODE_PRIVATE);

                    int useJoystick = prefs.getInt("device_joystick_enabled", 0);

                    if (useJoystick == 1 && lastNameField.getText().toString().length() > 1 && s.toString().charAt(s.length() - 1) == '\n') {
                        lastNameField.setText(lastNameField.getText().toString().substring(0, lastNameField.getText().toString().length() - 1));

                        changeFocus(2);

                        emailField.requestFocus();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            emailField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    SharedPreferences prefs = getSharedPreferences("avi",
                            Context.MODE_PRIVATE);

                    int useJoystick = prefs.getInt("device_joystick_enabled", 0);

                    if (useJoystick == 1 && emailField.getText().toString().length() > 1 && s.toString().charAt(s.length() - 1) == '\n') {
                        emailField.setText(emailField.getText().toString().substring(0, emailField.getText().toString().length() - 1));

                        changeFocus(3);

                        passwordField.requestFocus();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            passwordField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    SharedPreferences prefs = getSharedPreferences("avi",
                            Context.MODE_PRIVATE);

                    int useJoystick = prefs.getInt("device_joystick_enabled", 0);

                    if (useJoystick == 1 && passwordField.getText().toString().length() > 1 && s.toString().charAt(s.length() - 1) == '\n') {
                        passwordField.setText(passwordField.getText().toString().substring(0, passwordField.getText().toString().length() - 1));

                        changeFocus(4);

                        passwordConfirmationField.requestFocus();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            passwordConfirmationField.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    SharedPreferences prefs = getSharedPreferences("avi",
                            Context.MODE_PRIVATE);

                    int useJoystick = prefs.getInt("device_joystick_enabled", 0);

                    if (useJoystick == 1 && passwordConfirmationField.getText().toString().length() > 1 && s.toString().charAt(s.length() - 1) == '\n') {
                        passwordConfirmationField.setText(passwordConfirmationField.getText().toString().substring(0, passwordConfirmationField.getText().toString().length() - 1));

                        // There is no next field, so focus goes to the layout and closeKeyboard
                        // toggles the soft keyboard. changeFocus is not called, so the index stays
                        // at 4.
                        mainLayout.requestFocus();

                        closeKeyboard();
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        }
    }

    /**
     * Only ACTION_UP events are handled, and returning true consumes them. Key codes come from
     * string resources parsed with Integer.parseInt, which throws NumberFormatException if a value
     * is not numeric. Key-down events and unhandled cases go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        SharedPreferences prefs = context.getSharedPreferences("avi",
                Context.MODE_PRIVATE);
        int useJoystick = prefs.getInt("device_joystick_enabled", 0);

        if (useJoystick != 1) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_up))) {
            // Up at index 0 is not consumed and falls through to the default dispatch.
            if (previousSelection > 0) {
                changeFocus(previousSelection - 1);

                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_down))) {
            // Down at index 5 likewise falls through, so the highlight never passes the button.
            if (previousSelection < 5) {
                changeFocus(previousSelection + 1);

                return true;
            }
        }

        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_ok))) {
            // OK on a text field is not consumed, so the field still gets its normal key handling.
            if (previousSelection == 5) {
                register(null);

                return true;
            }
        }

        // Back closes the screen from any index without setting a result, so the caller receives
        // RESULT_CANCELED.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_back))) {
            finish();

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * toggleSoftInput flips the keyboard's current state; SHOW_FORCED applies only when it shows.
     */
    public void showKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void closeKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // This is also a toggle, so whether the keyboard hides depends on whether it is showing
        // now.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Validation stops at the first failed check and shows its message. The view argument is never
     * read, so the key path passes null.
     */
    public void register(View v)
    {
        // Only an empty string matches here; a name made only of spaces passes.
        if (firstNameField.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(this, getResources().getString(R.string.prenume_obligatoriu), Toast.LENGTH_LONG).show();

            return;
        }

        if (lastNameField.getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(this, getResources().getString(R.string.nume_obligatoriu), Toast.LENGTH_LONG).show();

            return;
        }

        // Match is checked before length, so only passwordField needs the length test: equal strings have
        // equal length.
        if (!passwordField.getText().toString().equals(passwordConfirmationField.getText().toString())) {
            Toast.makeText(this, getResources().getString(R.string.parolele_nu_se_potrivesc), Toast.LENGTH_LONG).show();

            return;
        }

        // "12345" is rejected and "123456" passes.
        if (passwordField.getText().toString().length() < 6) {
            Toast.makeText(this, getResources().getString(R.string.parola_prea_scurta), Toast.LENGTH_LONG).show();

            return;
        }

        if (!emailField.getText().toString().contains("@")) {
            Toast.makeText(this, getResources().getString(R.string.adresa_de_email_invalida), Toast.LENGTH_LONG).show();

            return;
        }

        String[] emailParts = emailField.getText().toString().split("@");
        if (emailParts.length < 2 || !emailParts[1].contains(".")) {
            Toast.makeText(this, getResources().getString(R.string.adresa_de_email_invalida), Toast.LENGTH_LONG).show();

            return;
        }

        // A new request queue is created on every call.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Uri.encode escapes characters such as "@" and "+" so the address reaches the server
        // unchanged.
        String url = NetworkManager.BASE_URL + "/api/isEmailAvailable?email=" + Uri.encode(emailField.getText().toString());

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Only the body "ok", in any case, continues to registration; any other body
                    // shows the email-in-use message. Transport or HTTP errors show the connection
                    // message.
                    if (response.equalsIgnoreCase("ok")) {
                        register();
                    } else {
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.email_folosit), Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }
            }
        );

        queue.add(stringRequest);
    }

    /**
     * Reads the fields again when the request is sent, so edits made while the availability check
     * was pending are included.
     */
    public void register()
    {
        RequestQueue queue = Volley.newRequestQueue(this);

        SharedPreferences prefs = getSharedPreferences("avi",
                Context.MODE_PRIVATE);
        // Falls back to the device's language code, for example "en", when no locale is stored.
        String locale = prefs.getString("locale", Locale.getDefault().getLanguage());

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("first_name", firstNameField.getText().toString());
            jsonBody.put("name", lastNameField.getText().toString());
            jsonBody.put("email", emailField.getText().toString());
            jsonBody.put("password", passwordField.getText().toString());
            jsonBody.put("password_confirmation", passwordConfirmationField.getText().toString());
            jsonBody.put("language", locale);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        final String requestBody = jsonBody.toString();
        String url = NetworkManager.BASE_URL + "/register";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The caller receives the typed email and password together with RESULT_OK, and
                // this screen closes.
                Intent intent = new Intent();
                intent.putExtra("email",emailField.getText().toString());
                intent.putExtra("password",passwordField.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The screen stays open on failure, so the user can try again.
                Toast.makeText(RegisterActivity.this,"Registration error",Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is encoded as UTF-8 to match the charset declared in
                    // getBodyContentType.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            // Replaces the body with the status code text, for example "201", so onResponse never
            // sees the server's body. A null response gives "".
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String responseString = "";
                if (response != null) {
                    responseString = String.valueOf(response.statusCode);
                }
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        queue.add(stringRequest);
    }
}
