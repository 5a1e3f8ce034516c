/*
 * Runs the login screen: the user signs in with e-mail and password, with a Google account, or
 * with credentials handed back by the registration screen, and the server's token is stored before
 * moving on. onCreate calls checkLogin first, which jumps to passLogin when NetworkManager already
 * returns a token. Each network method builds its own Volley queue, and successful replies in
 * login and loginGmail end in passLogin, which stamps the login time and picks the next screen
 * from saved preferences. When "device_joystick_enabled" is 1, hardware up, down and OK keys move
 * a highlight over six controls numbered 0 to 5, tracked in previousSelection.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ComandManager;
import allview.allviewassistant.util.NetworkManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because googleSignin passes this activity to
 * enableAutoManage as the failure listener.
 */
public class LoginActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    EditText emailField, passwordField;
    TextView login, forgot, register;
    ScrollView mainScroll;
    LinearLayout activityLogin;
    View previousView;

    SharedPreferences sharedPreferences;
    /**
     * Request codes that onActivityResult uses to tell the sign-in result from the registration
     * result, so the two values must stay distinct.
     */
    int RC_SIGN_IN = 100;
    int REGISTER_IN = 101;
    GoogleSignInAccount acct;
    GoogleApiClient mGoogleApiClient;
    LinearLayout googleSignIn;
    /**
     * Sent as version_name to is_version_supported; only a reply of "ok", in any case, lets
     * checkVersionSupported go on to checkLogin.
     */
    String VERSION_NAME = "0.11.37";
    /**
     * Progress dialog created by checkPhoneModel and hidden in checkVersionSupported or onDestroy;
     * it stays null unless checkPhoneModel has run.
     */
    ProgressDialog dialog;
    Context context;
    /**
     * Set true when a newline ends password entry in joystick mode; initialSetup resets it to
     * false.
     */
    boolean shouldSkipOkButton;

    /**
     * previousSelection holds the index highlighted now (0 sign-in button, 1 e-mail, 2 password, 3
     * login, 4 forgot, 5 register); changeFocus reads it as the old item and then overwrites it
     * with the new one.
     */
    int currentSelection = 0, previousSelection = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_login);


        SharedPreferences sp = getSharedPreferences("avi", Context.MODE_PRIVATE);
        // A stored 0, or no stored value, keeps portrait; any other number forces landscape.
        if(sp.getInt("device_portrait_landscape", 0) == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        sharedPreferences = getSharedPreferences("avi", Context.MODE_PRIVATE);

        context = getApplicationContext();
        // checkLogin may start the next screen and finish this one, but finish does not return
        // from onCreate, so the setup below still runs in that case.
        checkLogin();

        googleSignin();

        // Must come before handleTextChangedEvent, which adds listeners to the fields that
        // initialSetup looks up.
        initialSetup();

        handleTextChangedEvent();

    }

    void initialSetup() {
        emailField = findViewById(R.id.editText1);
        passwordField = findViewById(R.id.editText2);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        login = findViewById(R.id.login);
        forgot = findViewById(R.id.forgot);
        register = findViewById(R.id.register);
        mainScroll = findViewById(R.id.main_scroll);
        activityLogin = findViewById(R.id.activity_login);

        googleSignIn = findViewById(R.id.sign_in_button);
        googleSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        shouldSkipOkButton = false;

        previousView = emailField;

        // In joystick mode the container takes focus so neither text field starts with it, and
        // changeFocus(0) highlights the sign-in button; since previousSelection starts at 0, that
        // call resets and then re-applies the same highlight.
        if(getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
            activityLogin.requestFocus();
            changeFocus(0);
            closeKeyboard();
        }
    }

    void setShouldSkipOkButton(boolean value) {
        shouldSkipOkButton = value;
    }

    boolean getShouldSkipOkButton() {
        return shouldSkipOkButton;
    }

    /**
     * Restores the normal look of the item at previousSelection, stores value, then highlights the
     * new item and scrolls it into view. Callers pass 0 to 5; any other value removes the old
     * highlight and highlights nothing. Example: pressing down at 2 calls changeFocus(3), which
     * resets the password box, hands focus to the container and highlights the login button.
     */
    void changeFocus(int value) {
        //remove focus from prev item
        if(previousSelection == 0) {
            googleSignIn.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_signup));
        }
        else if(previousSelection == 1) {
            emailField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details));
        } else if(previousSelection == 2) {
            passwordField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details));
            // Moving focus to the container takes it off the password field once the highlight
            // leaves it.
            activityLogin.requestFocus();
        } else if(previousSelection == 3) {
            login.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_signup));
        } else if(previousSelection == 4) {
            forgot.clearFocus();
            forgot.setBackgroundColor(Color.parseColor("#00000000"));
        } else if(previousSelection == 5) {
            register.clearFocus();
            register.setBackgroundColor(Color.parseColor("#00000000"));
        }

        //add focus to new item
        previousSelection = value;

        if(previousSelection == 0) {
            googleSignIn.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_signup_selected));
            // The sign-in button sits at the top, so the scroll returns to 0; the other items go
            // through focusOnView.
            mainScroll.smoothScrollTo(0, 0);
        }
        else if(previousSelection == 1) {
            emailField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details_selected));
            focusOnView(mainScroll, emailField);
        } else if(previousSelection == 2) {
            passwordField.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_details_selected));
            focusOnView(mainScroll, passwordField);
        } else if(previousSelection == 3) {
            login.requestFocus();
            login.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.box_login_signup_selected));
        } else if(previousSelection == 4) {
            forgot.setBackgroundColor(Color.parseColor("#6612489e"));
            focusOnView(mainScroll, forgot);
        } else if(previousSelection == 5) {
            register.setBackgroundColor(Color.parseColor("#6612489e"));
            focusOnView(mainScroll, register);
        }
    }

    /**
     * Attaches newline handling only in joystick mode; each listener checks the preference again
     * on every edit, so turning the setting off later stops the behaviour without removing
     * listeners.
     */
    public void handleTextChangedEvent() {
        if(getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {

            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
                        // When text longer than one character ends in a newline, the newline is
                        // cut and focus moves to the password field; for example "abc\n" becomes
                        // "abc". setText fires afterTextChanged again, but the new text no longer
                        // ends in a newline, so the second pass changes nothing. A lone newline is
                        // left as is because of the length check.
                        if(emailField.getText().toString().length() > 1 && s.toString().charAt(s.length()-1) == '\n') {
                            emailField.setText(emailField.getText().toString().substring(0, emailField.getText().toString().length()-1));
                            emailField.clearFocus();
                            passwordField.requestFocus();
                        }
                    }
                }

            });

            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
                        // Same newline rule as the e-mail field, but finishing the password closes
                        // the keyboard and sets shouldSkipOkButton instead of moving focus.
                        if(passwordField.getText().toString().length() > 1 && s.toString().charAt(s.length()-1) == '\n') {
                            passwordField.setText(passwordField.getText().toString().substring(0, passwordField.getText().toString().length()-1));
                            passwordField.clearFocus();
                            closeKeyboard();
                            setShouldSkipOkButton(true);
                        }
                    }
                }

            });

        }
    }

    /**
     * In joystick mode, intercepts key releases whose codes equal the numbers in the button_up,
     * button_down and button_ok string resources, which must parse as integers. Up works from 1 to
     * 5 and down from 0 to 4, so up at the top or down at the bottom falls through to default
     * handling, as do key presses and other keys. Example: at index 5 a down release is not
     * consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(context.getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_up))) {
                if(previousSelection >= 1 && previousSelection <= 5) {
                    changeFocus(previousSelection - 1);
                    return true;
                }
            }
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_down))) {
                if(previousSelection >= 0 && previousSelection <= 4) {
                    changeFocus(previousSelection + 1);
                    return true;
                }
            }
            if (event.getAction() == KeyEvent.ACTION_UP &&
                    event.getKeyCode() == Integer.parseInt(context.getResources().getString(R.string.button_ok))) {
                // The two fields get the keyboard and focus; the other indexes run the same
                // handlers as their buttons, which ignore their View argument, so null is passed.
                if(previousSelection == 1) {
                    showKeyboard();
                    emailField.requestFocus();
                    return true;
                } else if(previousSelection == 2) {
                    showKeyboard();
                    passwordField.requestFocus();
                    return true;
                } else if(previousSelection == 3) {
                    login(null);
                    return true;
                }
                else if(previousSelection == 4) {
                    forgot(null);
                    return true;
                }
                else if(previousSelection == 5) {
                    register(null);
                    return true;
                }
                else if(previousSelection == 0) {
                    signIn();
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Both keyboard helpers call toggleSoftInput, which flips the keyboard's current state rather
     * than setting it; they differ only in the flag passed.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Posts the scroll to this thread's message queue so it runs after the current event finishes;
     * the scroll offset becomes the view's bottom coordinate within its parent.
     */
    private final void focusOnView(final ScrollView scroll, final View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scroll.smoothScrollTo(0, view.getBottom());
            }
        });
    }

    /**
     * Shows a progress dialog and asks the server whether this manufacturer and model are
     * accepted. A reply of "0" shows a toast naming the device and language and closes the screen;
     * any other reply continues to checkVersionSupported, which hides the dialog. A network error
     * shows the connection-error text with "1" appended and also closes the screen.
     */
    public void checkPhoneModel() {
        final String phone_manufacturer = android.os.Build.MANUFACTURER;
        final String phone_model = android.os.Build.MODEL;
        dialog = ProgressDialog.show(this, "", getResources().getString(R.string.se_incarca), true);
        Drawable drawable = getResources().getDrawable(R.drawable.cerc_mov);
        dialog.setIndeterminateDrawable(drawable);
        dialog.show();
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Uri.encode percent-encodes the whole URL except letters, digits, a few unreserved marks
        // and the characters in ALLOWED_URI_CHARS, so spaces in a model name get escaped.
        StringRequest sr = new StringRequest(Request.Method.GET, Uri.encode(NetworkManager.BASE_URL + "/api/checkPhoneModel" + "?" + "manufacturer=" + phone_manufacturer + "&model=" + phone_model, NetworkManager.ALLOWED_URI_CHARS),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.equalsIgnoreCase("0")) {       //model neacceptat
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.model_not_suported) + " ( " + phone_manufacturer + ", " + phone_model + ", " + context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()) + ", " + "login" + " )", Toast.LENGTH_LONG).show();
                            finish();
                        } else {                  //model acceptat
                            checkVersionSupported();
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.connection_error) + "1", Toast.LENGTH_LONG).show();
                finish();
            }
        });
        requestQueue.add(sr);
    }

    /**
     * "ok" in any case hides the progress dialog and reruns checkLogin; any other reply opens
     * UpdateDialog, and cancelling or dismissing it closes this screen, as does a network error.
     */
    public void checkVersionSupported( ) {
        final String phone_manufacturer = android.os.Build.MANUFACTURER;
        final String phone_model = android.os.Build.MODEL;
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        StringRequest sr = new StringRequest(Request.Method.GET, NetworkManager.BASE_URL + "/api/is_version_supported" + "?" + "version_name=" + VERSION_NAME,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response.equalsIgnoreCase("ok")) {       //version supported
                            // Uses the dialog field that checkPhoneModel creates, so this expects
                            // checkPhoneModel to have run first; the local dialog below shadows
                            // the field.
                            LoginActivity.this.dialog.hide();
                            checkLogin();
                        } else {                  //version not supported, ask for an update
                            final UpdateDialog dialog = new UpdateDialog(LoginActivity.this);
                            dialog.show();
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog1) {
                                    finish();
                                }
                            });
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        }
                    }
                }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this, "Connection error", Toast.LENGTH_LONG).show();
                finish();
            }
        });
        requestQueue.add(sr);
    }

    /**
     * Goes to passLogin only when NetworkManager returns a non-null token; otherwise the form
     * simply stays.
     */
    public void checkLogin() {
        String auth_token = NetworkManager.getToken(LoginActivity.this);
        if (auth_token != null) {
            passLogin();
        }
    }

    /**
     * requestEmail makes the account e-mail available to handleSignInResult, and enableAutoManage
     * ties the client's connection to this activity's lifecycle and routes failures to
     * onConnectionFailed.
     */
    public void googleSignin() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    private void signIn() {
        // Needs mGoogleApiClient, which googleSignin builds in onCreate before any button or key
        // can reach this.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(this, "Connection failed", Toast.LENGTH_LONG).show();
    }

    /**
     * The sign-in result is handled whatever the resultCode, while a registration result is used
     * only on RESULT_OK, when its "email" and "password" extras go straight to login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if(requestCode == REGISTER_IN && resultCode == Activity.RESULT_OK) {
            login(data.getStringExtra("email"), data.getStringExtra("password"));
        }
    }

    /**
     * A failed sign-in is dropped silently. On success the account is kept in acct and the server
     * is asked about its e-mail; "ok" or "gmail", in any case, leads to loginGmail, and any other
     * reply shows "Email in use".
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in with Google, check whether the email can be used here
            acct = result.getSignInAccount();
            RequestQueue requestQueue = Volley.newRequestQueue(this);
            StringRequest sr = new StringRequest(Request.Method.GET, NetworkManager.BASE_URL + "/api/isEmailAvailable" + "?" + "email=" + acct.getEmail(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response.equalsIgnoreCase("ok") || response.equalsIgnoreCase("gmail")) {
                                //register
                                loginGmail();
                            } else {
                                Toast.makeText(LoginActivity.this, "Email in use", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    , new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                }
            });
            requestQueue.add(sr);
        }
    }

    /**
     * Reads acct, so it must run after handleSignInResult stored one. Sends e-mail, given and
     * family names through encodeParam plus the saved language; the reply must be JSON with a
     * "token" key, and a parse failure is only printed, leaving the user here with no message.
     */
    void loginGmail() {
        String lang = this.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());
        String first_name = acct.getGivenName();
        String last_name = acct.getFamilyName();
        String email = acct.getEmail();
        RequestQueue requestQueue = Volley.newRequestQueue(LoginActivity.this);
        String url = NetworkManager.BASE_URL + "api/register_gmail?email=" + encodeParam(email) + "&first_name=" + encodeParam(first_name) + "&name=" + encodeParam(last_name) + "&language=" + lang;

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    NetworkManager.setToken(LoginActivity.this, json.getString("token"));
                    passLogin();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        });
        requestQueue.add(sr);
    }

    public void forgot(View v) {
        startActivity(new Intent(this, ForgotPasswordActivity.class));
    }

    public void register(View v) {

        Intent i = new Intent(this, RegisterActivity.class);
        startActivityForResult(i, REGISTER_IN);
    }

    /**
     * Reads both fields at the moment of the call; v is not used, which is why dispatchKeyEvent
     * can pass null.
     */
    public void login(View v) {
        login(emailField.getText().toString(), passwordField.getText().toString());
    }

    /**
     * If the JSON reply has an "error" key, two known messages are swapped for localized strings
     * and any other text is shown as sent; otherwise the "token" value is stored and passLogin
     * runs. Example: {"error":"bad credentials"} matches ignoring case and shows
     * credentiale_invalide.
     */
    public void login(final String email, final String password) {
        // The e-mail and password go in the form body of a POST, not in the URL.
        String url = NetworkManager.BASE_URL + "api/login";
        RequestQueue requestQueue = Volley.newRequestQueue(LoginActivity.this);
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("error")) {
                        String error = json.getString("error");
                        if (error.equalsIgnoreCase("Verify email"))
                            error = getResources().getString(R.string.verifica_email);
                        else if (error.equalsIgnoreCase("Bad credentials"))
                            error = getResources().getString(R.string.credentiale_invalide);
                        Toast.makeText(LoginActivity.this, error, Toast.LENGTH_LONG).show();
                    } else {
                        NetworkManager.setToken(LoginActivity.this, json.getString("token"));
                        passLogin();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
            }
        }) {
            // Volley calls getParams for a POST and form-encodes the map as the body, using the
            // email and password captured from the call.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };
        requestQueue.add(sr);
    }

    // URL-encodes a query parameter value; null is passed through unchanged
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run; if it
            // did, the raw value is returned. Example: "a b@c" becomes "a+b%40c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Saves the login time with commit, which writes before returning, then picks the next screen:
     * no saved "tutorial" opens Tutorial1Activity, a "device_group_name" containing "smartphones"
     * in any case opens MainActivity, and anything else, including a missing group, opens
     * MainLoadingActivity. Each intent clears the task, so this screen is not left behind for
     * Back. Example: "Phone Smartphones" lowercases to a match.
     */
    public void passLogin() {
        SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        editor.putLong("lastLoginTimestamp", System.currentTimeMillis());
        editor.commit();

        if(sharedPreferences.getString("tutorial", null) == null) {
            Intent i = new Intent(this, Tutorial1Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
        } else {
            if(sharedPreferences.getString("device_group_name", "").toLowerCase().contains("smartphones")) {
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            }
            else {
                Intent i = new Intent(this, MainLoadingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        }
    }

    public void setupDefaultApps() {
        // Writes a navigation choice only when none is saved, so an existing choice is never
        // replaced; the stored value depends on what ComandManager.appInstalledOrNot returns.
        if(sharedPreferences.getString("navigation_app", null) == null) {
            SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            if(ComandManager.appInstalledOrNot("com.waze", this))
                editor.putString("navigation_app", "waze");
            else
                editor.putString("navigation_app", "maps");
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // dialog is null unless checkPhoneModel ran, hence the check before hiding it.
        if(dialog != null)
            dialog.hide();
        super.onDestroy();
    }
}
