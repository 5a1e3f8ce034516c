/*
 * Shows the signed-in user's profile from the server and lets the user edit name, email, phone,
 * sex and birthday, browse up to five saved addresses, switch the theme, send feedback and delete
 * the account. onCreate loads personal data through getProfileInfo, which then starts
 * getAddresses, and onResume calls getAddresses again, so the list is reloaded whenever the screen
 * comes back from the address editor. Every request is a Volley call that adds a bearer token in
 * getHeaders and runs its callbacks on the main thread. The address reply is kept in mAddresses
 * and in SharedPreferences, and genericClick walks it in the same key order used to fill the rows.
 * The birthday is held in seconds in mBirthday and is sent back with the other fields by
 * updateOnServer whenever onStop finds any field filled.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.NetworkManager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Afiseaza datele utilizatorului, permite acestuia sa le modifice sau sa le stearga.
 * Data nasterii vine de la server in secunde, sau "null" atunci cand nu e setata.
 */
public class ProfilActivity extends AppCompatActivity {
    /**
     * Built from AppCompatActivity rather than this class, so log lines are tagged
     * "AppCompatActivity".
     */
    private static final String TAG = AppCompatActivity.class.getSimpleName();
    /**
     * Set to this in onCreate; showKeyboard and closeKeyboard read it, so they can only run after
     * onCreate.
     */
    Context context;
    /**
     * Feedback text field, bound in initialize; send reads its text when the request is built.
     */
    EditText mEditText;
    /**
     * Assigned only inside the personal-data reply. The date field's click handler reads this
     * field when the click happens, not when the handler is created, so assigning it after setting
     * the click listener still works.
     */
    private DatePickerDialog.OnDateSetListener mDateListener;
    /**
     * Most recent get_addresses reply. Each key is the text shown as a row title, and each value
     * is one address. It is replaced on every reply, including the one that onResume triggers.
     */
    private JSONObject mAddresses;

    /**
     * The birthday is kept in seconds. 0, the field's default, means not set, and updateOnServer
     * sends it as "null". A birthday loaded or picked is noted as "added_birthday" for the
     * horoscope switch.
     */
    private void setBirthday(long value) {
        this.mBirthday = value;
        // commit writes synchronously. Both callers run on the main thread, from a Volley reply or
        // from the date picker.
        getSharedPreferences("avi", MODE_PRIVATE).edit().putBoolean("added_birthday", true).commit();
    }

    /**
     * Seconds since the epoch, or 0 when no birthday has been loaded or picked.
     */
    private long getBirthday() {
        return this.mBirthday;
    }

    long mBirthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any theme it applies is already in place when the layout
        // is inflated.
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_profil);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
        // Keeps the keyboard closed when the screen opens, even though it has several edit fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // orientarea se ia din preferinte
        if (getSharedPreferences("avi", MODE_PRIVATE).getInt("device_portrait_landscape", 0) == 0) {
            // A stored value of 0, which is also the default when the key is missing, gives
            // portrait. Any other value gives landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        context = this;

        // finishChangingTheme stores "Default", "Mint" or "White". Matching ignores case, and an
        // empty or unknown name highlights the default circle, just as "default" does.
        String selected_theme = getSharedPreferences("avi", MODE_PRIVATE).getString("theme_name", "");
        if (selected_theme.equalsIgnoreCase("default")) {ImageView circle = findViewById(R.id.themeDefault); circle.setImageResource(R.drawable.circle_default_active);}
        else {
            if (selected_theme.equalsIgnoreCase("mint")) {ImageView circle = findViewById(R.id.themeMint); circle.setImageResource(R.drawable.circle_mint_active);}
            else {
                if (selected_theme.equalsIgnoreCase("white")) {ImageView circle = findViewById(R.id.themeWhite); circle.setImageResource(R.drawable.circle_white_active);}
                else {ImageView circle = findViewById(R.id.themeDefault); circle.setImageResource(R.drawable.circle_default_active);}
            }
        }

        // Both the personal-data and the address requests are asynchronous, so the fields fill in
        // later. On first launch onResume requests the addresses a second time.
        getProfileInfo();

        updateUiForSelectedTheme();

        // changeFocus starts from row 0, column 0.
        previousSelection = 0;
        previousSelectionHorizontal = 0;
        // Must run before rows is built, because the list stores the current ll0..ll2 references.
        // Without it the list would hold nulls.
        initialize();

        // List position is the vertical index that changeFocus uses: 0 is ll0, 1 is ll1 and 2 is
        // ll2.
        rows = new ArrayList<>();
        rows.add(ll0);
        rows.add(ll1);
        rows.add(ll2);

        Button button = findViewById(R.id.button);
        Button button2 = findViewById(R.id.button2);
        Button button3 = findViewById(R.id.button3);

        getSharedPreferences("avi", MODE_PRIVATE).getInt("device_joystick_enabled", 0);

        // Swaps between the bold and the normal suggestion background as focus comes and goes.
        // button2 and button3 get the same listener below.
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    v.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                } else {
                    v.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg));
                }
            }
        });

        button2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    v.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                } else {
                    v.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg));
                }
            }
        });

        button3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    v.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg_bold));
                } else {
                    v.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.suggestion_bg));
                }
            }
        });

        // Focused theme circles get a translucent tint and unfocused ones get a transparent
        // colour. The two ARGB strings share the same colour bytes and differ only in alpha (0x66
        // against 0x00). changeFocus uses the same pair.
        findViewById(R.id.themeDefault).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {view.setBackgroundColor(Color.parseColor("#6612489e"));}
                else {view.setBackgroundColor(Color.parseColor("#0012489e"));}
            }
        });
        findViewById(R.id.themeMint).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {view.setBackgroundColor(Color.parseColor("#6612489e"));}
                else {view.setBackgroundColor(Color.parseColor("#0012489e"));}
            }
        });
        findViewById(R.id.themeWhite).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {view.setBackgroundColor(Color.parseColor("#6612489e"));}
                else {view.setBackgroundColor(Color.parseColor("#0012489e"));}
            }
        });
    }

    LinearLayout llTitle;
    /**
     * Only the white theme changes anything here, by swapping in the white back icon. Other themes
     * keep the icon from the layout.
     */
    void updateUiForSelectedTheme() {
        SharedPreferences sharedpref = getSharedPreferences("avi", MODE_PRIVATE);
        String selected_theme = sharedpref.getString("theme_name", "");
        if (selected_theme.equalsIgnoreCase("white")) {
            ImageView backButton = findViewById(R.id.back_button);
            backButton.setImageResource(R.drawable.back_icon_white);
        }
    }

    LinearLayout ll0;
    LinearLayout ll1;
    LinearLayout ll2;
    /**
     * Row index into rows used by changeFocus. A value of 3 or more means no row is highlighted.
     */
    int previousSelection;
    /**
     * Column index inside the current row, capped at 1 while a row is selected.
     */
    int previousSelectionHorizontal;
    ArrayList<LinearLayout> rows;
    /**
     * Binds the views used elsewhere. onCreate calls it before building rows.
     */
    public void initialize() {
        ll0 = findViewById(R.id.ll0);
        ll1 = findViewById(R.id.ll1);
        ll2 = findViewById(R.id.ll2);
        llTitle = findViewById(R.id.llTitle);
        mEditText = findViewById(R.id.feedbackText);
    }

    /**
     * Fills the profile fields from api/get_personal_data and wires the birthday picker. Both
     * steps happen only when the reply arrives.
     */
    private void getProfileInfo() {
        // A new request queue is created on each call, as in every other request method here.
        RequestQueue queue = Volley.newRequestQueue(this);

        // The two-argument Uri.encode leaves the characters in NetworkManager.ALLOWED_URI_CHARS as
        // they are and percent-encodes all others in the whole URL.
        final String url =  Uri.encode(NetworkManager.BASE_URL + "api/get_personal_data", NetworkManager.ALLOWED_URI_CHARS);
        final int method = Request.Method.GET;
        final Context context = this;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        // Unparsable JSON, or a missing key (getString throws JSONException),
                        // jumps to the catch below. Any step after the failure is skipped,
                        // including the date click listener and mDateListener.
                        JSONObject jsonResponse = new JSONObject(response);
                        EditText numeUtilizator = findViewById(R.id.numeUtilizator);
                        EditText prenumeUtilizator = findViewById(R.id.prenumeUtilizator);
                        EditText emailUtilizator = findViewById(R.id.email);
                        EditText telefonUtilizator = findViewById(R.id.telefonUtilizator);
                        EditText dataNastere = findViewById(R.id.dataNastere);
                        Spinner sexUtilizator = findViewById(R.id.sexUtilizator);

                        // The spinner gets its entries only when this reply arrives, so positions
                        // follow R.array.select_sex.
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(ProfilActivity.this, R.array.select_sex, R.layout.sex_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        sexUtilizator.setAdapter(adapter);

                        // getString returns the text "null" for a JSON null, and the check skips
                        // it, so the field keeps its layout text.
                        if (jsonResponse.getString("last_name") != null && ! jsonResponse.getString("last_name").equalsIgnoreCase("null")) {numeUtilizator.setText(jsonResponse.getString("last_name"));}
                        if (jsonResponse.getString("first_name") != null && ! jsonResponse.getString("first_name").equalsIgnoreCase("null")) {prenumeUtilizator.setText(jsonResponse.getString("first_name"));}
                        if (jsonResponse.getString("email") != null && ! jsonResponse.getString("email").equalsIgnoreCase("null")) {emailUtilizator.setText(jsonResponse.getString("email"));}
                        if (jsonResponse.getString("phone") != null && ! jsonResponse.getString("phone").equalsIgnoreCase("null")) {telefonUtilizator.setText(jsonResponse.getString("phone"));}
                        if (jsonResponse.getString("sex") != null && ! jsonResponse.getString("sex").equalsIgnoreCase("null")) {
                            Spinner spinner = findViewById(R.id.sexUtilizator);
                            String spinnerValues[] = getResources().getStringArray(R.array.select_sex);
                            // Matching ignores case. If several entries match, the last one wins.
                            // If none matches, the spinner keeps its current selection.
                            for(int i = 0; i < spinnerValues.length; i++){
                                if (jsonResponse.getString("sex").equalsIgnoreCase(spinnerValues[i])) {spinner.setSelection(i);}
                            }
                        }
                        if (jsonResponse.getString("birthday") != null && ! jsonResponse.getString("birthday").equalsIgnoreCase("null")) {
                            // The server sends seconds. The value is multiplied by 1000 because
                            // Calendar works in milliseconds.
                            setBirthday(Long.parseLong(jsonResponse.getString("birthday")));
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(getBirthday() * 1000L);
                            // The text is built as day-month-year, with the day unpadded and the
                            // month padded to two digits. In UTC, 637200000 gives 12-03-1990.
                            // Calendar uses the device time zone, so a zone west of UTC would show
                            // 11-03-1990.
                            String dataNastereString = "" + calendar.get(Calendar.DAY_OF_MONTH);
                            int birthMonth = calendar.get(Calendar.MONTH);
                            // Calendar.MONTH is zero-based, so March arrives as 2 and is shown as
                            // 03.
                            birthMonth = birthMonth + 1;
                            if (birthMonth < 10) {dataNastereString = dataNastereString + "-" + "0" + birthMonth + "-" + calendar.get(Calendar.YEAR);}
                            else {dataNastereString = dataNastereString + "-" + birthMonth + "-" + calendar.get(Calendar.YEAR);}
                            dataNastere.setText(dataNastereString);
                        }

                        // The picker always opens on today's date, not on the stored birthday.
                        dataNastere.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Calendar cal = Calendar.getInstance();
                                int year = cal.get(Calendar.YEAR);
                                int month = cal.get(Calendar.MONTH);
                                int day = cal.get(Calendar.DAY_OF_MONTH);

                                DatePickerDialog dialog = new DatePickerDialog(
                                        ProfilActivity.this,
                                        android.R.style.Theme,
                                        mDateListener,
                                        year,month,day);
                                try {
                                    // If getWindow() yields null, the catch below logs it and the
                                    // dialog is not shown.
                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                    dialog.show();
                                } catch (NullPointerException e) {
                                    Log.e(TAG, e.toString());
                                }
                            }
                        });
                        mDateListener = new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int day) {
                                // DatePicker months are zero-based, so one is added before
                                // formatting, the same as when loading.
                                month = month + 1;
                                String dateString = day + "";
                                if (month < 10) {dateString = dateString + "-" + "0" + month + "-" + year;}
                                else {dateString = dateString + "-" + month + "-" + year;}
                                try {
                                    // The pattern also accepts the unpadded day, so "5-03-1990"
                                    // parses. Parsing uses the device time zone, which gives local
                                    // midnight. In UTC, 12 March 1990 becomes 637200000000 ms,
                                    // stored as 637200000 s.
                                    Long tsLong = new SimpleDateFormat("dd-MM-yyyy").parse(dateString).getTime();
                                    // Changes only the field and mBirthday. The server receives
                                    // the date later, from updateOnServer in onStop.
                                    saveDate(dateString, tsLong / 1000);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            // Errors are ignored, and the fields keep whatever the layout gave them.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                // Volley calls getHeaders when it sends the request, so the token is read at send
                // time, not when the request is built.
                headers.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                return headers;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);

        // ADRESA / ADRESE
        getAddresses();
    }

    /**
     * Reloads the address rows from api/get_addresses. It is called from getProfileInfo and again
     * on every onResume.
     */
    public void getAddresses() {
        RequestQueue queue = Volley.newRequestQueue(this);

        final String url =  NetworkManager.BASE_URL + "api/get_addresses";
        final int method = Request.Method.GET;

        // All five rows are hidden before the request goes out. A reply then shows only as many
        // rows as it has keys, and on error they all stay hidden.
        findViewById(R.id.firstAddress).setVisibility(View.GONE);
        findViewById(R.id.firstAddressTitlu).setVisibility(View.GONE);
        findViewById(R.id.secondAddress).setVisibility(View.GONE);
        findViewById(R.id.secondAddressTitlu).setVisibility(View.GONE);
        findViewById(R.id.thirdAddress).setVisibility(View.GONE);
        findViewById(R.id.thirdAddressTitlu).setVisibility(View.GONE);
        findViewById(R.id.forthAddress).setVisibility(View.GONE);
        findViewById(R.id.forthAddressTitlu).setVisibility(View.GONE);
        findViewById(R.id.fifthAddress).setVisibility(View.GONE);
        findViewById(R.id.fifthAddressTitlu).setVisibility(View.GONE);

        final Context context = this;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Number of keys in the reply, counted one by one through the iterator.
                int adrese = 0;
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        mAddresses = jsonObject;

                        // Replaces the stored list with the raw reply text under LISTA_ADRESE.
                        SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
                        editor.putString("LISTA_ADRESE", mAddresses.toString());
                        editor.commit();

                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            adrese ++;
                            iter.next();
                        }

                        // cel mult 5 adrese, nu se mai pot adauga altele
                        if (adrese > 4) {
                            // INVISIBLE keeps the button's space in the layout, so the rows do not
                            // shift.
                            Button button = findViewById(R.id.button);
                            button.setVisibility(View.INVISIBLE);
                        }

                        if (adrese == 0 && mAddresses.toString().length() > 2) {adrese = 1;}

                        // Rows open in order. For example, with three keys rows one to three are
                        // shown and rows four and five stay hidden.
                        if (adrese > 0) {
                            TextView firstAddress = findViewById(R.id.firstAddress);
                            TextView firstAddressTitlu = findViewById(R.id.firstAddressTitlu);
                            firstAddress.setVisibility(View.VISIBLE);
                            firstAddressTitlu.setVisibility(View.VISIBLE);
                            TextView secondAddress = null;
                            TextView secondAddressTitlu = null;
                            if (adrese > 1) {
                                secondAddress = findViewById(R.id.secondAddress);
                                secondAddressTitlu = findViewById(R.id.secondAddressTitlu);
                                secondAddress.setVisibility(View.VISIBLE);
                                secondAddressTitlu.setVisibility(View.VISIBLE);
                            }
                            TextView thirdAddress = null;
                            TextView thirdAddressTitlu = null;
                            if (adrese > 2) {
                                thirdAddress = findViewById(R.id.thirdAddress);
                                thirdAddressTitlu = findViewById(R.id.thirdAddressTitlu);
                                thirdAddress.setVisibility(View.VISIBLE);
                                thirdAddressTitlu.setVisibility(View.VISIBLE);
                            }
                            TextView forthAddress = null;
                            TextView forthAddressTitlu = null;
                            if (adrese > 3) {
                                forthAddress = findViewById(R.id.forthAddress);
                                forthAddressTitlu = findViewById(R.id.forthAddressTitlu);
                                forthAddress.setVisibility(View.VISIBLE);
                                forthAddressTitlu.setVisibility(View.VISIBLE);
                            }
                            TextView fifthAddress = null;
                            TextView fifthAddressTitlu = null;
                            if (adrese > 4) {
                                fifthAddress = findViewById(R.id.fifthAddress);
                                fifthAddressTitlu = findViewById(R.id.fifthAddressTitlu);
                                fifthAddress.setVisibility(View.VISIBLE);
                                fifthAddressTitlu.setVisibility(View.VISIBLE);
                            }

                            // Addresses map to rows by the key order of the JSON object.
                            // genericClick walks mAddresses in the same order, so row i
                            // opens key i. Keys past the fifth are not shown, and a row's views
                            // are only used when its index is below the key count.
                            Iterator<String> keysIterator = jsonObject.keys();
                            int indice = 0;
                            while (keysIterator.hasNext()) {
                                String key = keysIterator.next();
                                // Each value is parsed again from its string form. A value that is
                                // not a JSON object throws, and the catch below leaves that row
                                // and all later rows with the text they already had.
                                JSONObject oneAddress = new JSONObject(jsonObject.get(key).toString());

                                if (indice == 0) {
                                    firstAddressTitlu.setText(key);
                                    firstAddress.setText(getAddressFromJson(oneAddress));
                                } else {
                                if (indice == 1) {
                                    secondAddressTitlu.setText(key);
                                    secondAddress.setText(getAddressFromJson(oneAddress));
                                } else {
                                if (indice == 2) {
                                    thirdAddressTitlu.setText(key);
                                    thirdAddress.setText(getAddressFromJson(oneAddress));
                                } else {
                                if (indice == 3) {
                                    forthAddressTitlu.setText(key);
                                    forthAddress.setText(getAddressFromJson(oneAddress));
                                } else {
                                if (indice == 4) {
                                    fifthAddressTitlu.setText(key);
                                    fifthAddress.setText(getAddressFromJson(oneAddress));
                                }}}}}
                                indice ++;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                return headers;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Always starts with oras, strada and numar_strada, then adds each optional part only when its
     * value is not "null". For example,
     * {"oras":"A","strada":"B","numar_strada":"3","nume_bloc":"C4"} with the other optional keys
     * set to null gives "A, B, 3, C4". JSONObject.get throws on a missing key. If one of the first
     * three is missing the result is null; if an optional key is missing, the text built up to
     * that point is returned.
     */
    private String getAddressFromJson(JSONObject json) {
        String adresaText = null;
        try {
            adresaText = json.get("oras") + ", " + json.get("strada") + ", " + json.get("numar_strada");

            if (json.get("nume_bloc") != null && ! json.get("nume_bloc").toString().equalsIgnoreCase("null")) {adresaText = adresaText + ", " + json.get("nume_bloc");}
            if (json.get("scara") != null && ! json.get("scara").toString().equalsIgnoreCase("null")) {adresaText = adresaText + ", " + json.get("scara");}
            if (json.get("etaj") != null && ! json.get("etaj").toString().equalsIgnoreCase("null")) {adresaText = adresaText + ", " + json.get("etaj");}
            if (json.get("apartament") != null && ! json.get("apartament").toString().equalsIgnoreCase("null")) {adresaText = adresaText + ", " + json.get("apartament");}
            if (json.get("interfon") != null && ! json.get("interfon").toString().equalsIgnoreCase("null")) {adresaText = adresaText + ", " + json.get("interfon");}
            if (json.get("punct_de_referinta") != null && ! json.get("punct_de_referinta").toString().equalsIgnoreCase("null")) {adresaText = adresaText + ", " + json.get("punct_de_referinta");}
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return adresaText;
    }

    /**
     * This requires getAddresses to have stored mAddresses already. If indice is at or
     * past the key count, the editor still opens in "edit" mode but without "titlu" or "info".
     */
    public void genericClick(int indice) {
        Intent intent = new Intent(this, AddAddressActivity.class);
        intent.putExtra("case", "edit");

        // Walks keys in the same iterator order that getAddresses used to fill the rows, so row
        // position and key position match.
        Iterator<String> iter = mAddresses.keys();
        int indexIter = 0;
        while (iter.hasNext()) {
            // The matching key is taken by next() inside the branch, so indexIter counts the keys
            // already skipped. For example, indice 2 skips two keys and reads the third.
            if (indice == indexIter) {
                String key = iter.next();
                intent.putExtra("titlu", key);
                try {intent.putExtra("info", mAddresses.get(key).toString());} catch (JSONException e) {e.printStackTrace();}
                break;
            }
            indexIter ++;
            iter.next();
        }

        // Opens the editor whether or not a key was found.
        startActivity(intent);
    }

    /**
     * The five row handlers map row positions to genericClick indexes 0 to 4.
     */
    public void firstClick(View v) {
        genericClick(0);

    }

    public void secondClick(View v) {
        genericClick(1);
    }

    public void thirdClick(View v) {
        genericClick(2);
    }

    public void forthClick(View v) {
        genericClick(3);
    }

    public void fifthClick(View v) {
        genericClick(4);
    }

    /**
     * The name is stored capitalised, and onCreate compares it ignoring case. It takes effect
     * because MainActivity is started again below.
     */
    public void finishChangingTheme(String theme_name) {
        SharedPreferences.Editor editor = getSharedPreferences("avi", MODE_PRIVATE).edit();
        editor.putString("theme_name", theme_name);
        editor.commit();
        Intent i = new Intent(ProfilActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
        // MainActivity starts fresh and everything shown afterwards is created again.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("source", "ProfilActivity");
        i.putExtra("recenter", "recenter");
        startActivity(i);
        // This activity is finished right away, so its onStop still runs and may send the profile
        // update.
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    /**
     * Each theme handler saves its own name through finishChangingTheme, which ends this activity.
     */
    public void setThemeDefault(View view) {
        setTheme(R.style.Default);
        finishChangingTheme("Default");
    }

    public void setThemeMint(View view) {
        setTheme(R.style.Mint);
        finishChangingTheme("Mint");
    }

    public void setThemeWhite(View view) {
        setTheme(R.style.Mint);
        finishChangingTheme("White");
    }

    /**
     * Sets MainActivity.recordOnResume to false before finishing, unlike anulare, which only
     * finishes.
     */
    public void back(View view) {
        MainActivity.recordOnResume = false;
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }


    /**
     * Opens the address editor in "new" mode with no titlu or info extras. On return, onResume
     * reloads the list.
     */
    public void addAddress(View view) {
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
        Intent intent = new Intent(this, AddAddressActivity.class);
        intent.putExtra("case", "new");
        startActivity(intent);
    }


    /**
     * The feedback text is appended raw to the query string, and then the whole URL passes through
     * Uri.encode. Both the reply and any error are ignored, and the text field is not cleared.
     */
    public void send(View view) {
        RequestQueue queue = Volley.newRequestQueue(this);

        final String url =  Uri.encode(NetworkManager.BASE_URL + "api/record_feedback?text=" + mEditText.getText().toString(), NetworkManager.ALLOWED_URI_CHARS);
        final int method = Request.Method.GET;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + NetworkManager.getToken(ProfilActivity.this));
                return headers;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Shows the picked date and stores its seconds. Nothing is sent to the server here.
     */
    private void saveDate(String text, long timestamp) {
        EditText dataNastere = findViewById(R.id.dataNastere);
        dataNastere.setText(text);
        setBirthday(timestamp);
    }

    /**
     * Returns true when any text field is non-empty or the spinner has a selection. Once the
     * profile reply has set the spinner adapter there is always a selected item, so from then on
     * this returns true on every call. With all fields empty and no adapter it returns false, and
     * onStop sends nothing.
     */
    private boolean checkIfModified() {
        TextView numeUtilizator = findViewById(R.id.numeUtilizator);
        TextView prenumeUtilizator = findViewById(R.id.prenumeUtilizator);
        TextView emailUtilizator = findViewById(R.id.email);
        TextView telefonUtilizator = findViewById(R.id.telefonUtilizator);
        Spinner sexUtilizator = findViewById(R.id.sexUtilizator);
        return ((numeUtilizator.getText() != null && numeUtilizator.getText().length() != 0) ||
                (prenumeUtilizator.getText() != null && prenumeUtilizator.getText().length() != 0) ||
                (emailUtilizator.getText() != null && emailUtilizator.getText().length() != 0) ||
                (telefonUtilizator.getText() != null && telefonUtilizator.getText().length() != 0) ||
                sexUtilizator.getSelectedItem() != null);
    }

    /**
     * Posts the current field values to api/update_personal_data, wrapped in {"updateJSON":
     * {...}}.
     */
    private void updateOnServer() {
        RequestQueue queue = Volley.newRequestQueue(this);

        // Encoded the same way as the personal-data URL.
        final String url =  Uri.encode(NetworkManager.BASE_URL + "api/update_personal_data", NetworkManager.ALLOWED_URI_CHARS);

        final Context context = this;

        TextView numeUtilizator = findViewById(R.id.numeUtilizator);
        TextView prenumeUtilizator = findViewById(R.id.prenumeUtilizator);
        TextView emailUtilizator = findViewById(R.id.email);
        TextView telefonUtilizator = findViewById(R.id.telefonUtilizator);
        Spinner sexUtilizator = findViewById(R.id.sexUtilizator);

        // If the inner text fails to parse, the catch below leaves this object empty and the
        // request goes out as "{}".
        JSONObject jsonBody = new JSONObject();
        try {
            // The body is built by concatenation, the typed texts quoted by JSONObject.quote, and
            // every value is sent as a JSON string.
            // A birthday of 0 means unset and goes out as "null", the same text getProfileInfo
            // treats as empty. For example, 637200000 goes out as "637200000". A sex value of one
            // character or less is also sent as "null".
            String updateJson = "{" +
                    "\"first_name\": " + JSONObject.quote(prenumeUtilizator.getText().toString()) + "," +
                    "\"last_name\": " + JSONObject.quote(numeUtilizator.getText().toString()) + "," +
                    "\"email\": " + JSONObject.quote(emailUtilizator.getText().toString()) + "," +
                    "\"phone\": " + JSONObject.quote(telefonUtilizator.getText().toString()) + "," +
                    "\"birthday\": \"" + ((getBirthday() != 0L) ? getBirthday() + "\"," : "null\",") +
                    "\"sex\": \"" + ((sexUtilizator.getSelectedItem() != null && sexUtilizator.getSelectedItem().toString().length() > 1) ? (sexUtilizator.getSelectedItem().toString() + "\"") : "null\"") +
                    "}";

            jsonBody.put("updateJSON", new JSONObject(updateJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // se scot caracterele de escape adaugate de toString() inaintea lui "/"
        final String mRequestBody = jsonBody.toString().replace("\\/", "/");
        JsonObjectRequest jsonObjectRequest = null;
        // Request a JSON response from the provided URL.
        try {
            // The reply and errors are ignored, since this runs from onStop.
            jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(mRequestBody), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {}
            }, new Response.ErrorListener() {
                @Override
            public void onErrorResponse(VolleyError error) {}
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                    return headers;
                }
            };
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue.add(jsonObjectRequest);
    }

    // muta evidentierea intre randurile ll0..ll2 si coloanele lor
    void changeFocus(int deltaVertical, int deltaHorizontal) {

        // A previous index of 3 or more means no row child is highlighted, so there is nothing to
        // clear.
        if (! (previousSelection >= 3)) {
            LinearLayout childRow = rows.get(previousSelection);
            View childRowChild = childRow.getChildAt(previousSelectionHorizontal);
            childRowChild.setBackgroundColor(Color.parseColor("#0012489e"));
        }
        // Deltas are added as given. Only the column is limited below.
        previousSelection += deltaVertical;
        previousSelectionHorizontal += deltaHorizontal;
        // While inside the rows the column is capped at 1, so each row works as two columns. For
        // example, column 1 plus a delta of 1 gives 2, which is set back to 1.
        if (previousSelection < 3) {
            if (previousSelectionHorizontal > 1) {previousSelectionHorizontal = 1;}
        }
        if (! (previousSelection >= 3)) {
            LinearLayout childRow = rows.get(previousSelection);
            View childRowChild = childRow.getChildAt(previousSelectionHorizontal);
            childRowChild.setBackgroundColor(Color.parseColor("#6612489e"));
        }
    }

    /**
     * toggleSoftInput switches the keyboard's current state. It uses context, so it needs onCreate
     * to have run first.
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * toggleSoftInput with HIDE_IMPLICIT_ONLY. It also reads context, which onCreate sets.
     */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    /**
     * Posting to the current thread's looper delays the scroll until after pending layout, when
     * child.getBottom() holds the laid-out position.
     */
    private final void focusOnView(final ScrollView scroll, final View child){
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scroll.smoothScrollTo(0, child.getBottom());
            }
        });
    }

    public void collectedData(View view) {
        // Only a stored value of 1 enables the browser. The default 0, or any other value, shows
        // the toast instead.
        boolean browserEnabled = getSharedPreferences("avi", MODE_PRIVATE).getInt("device_browser_enabled", 0) == 1;
        if (browserEnabled) {
            Uri uri = Uri.parse(NetworkManager.BASE_URL + "/user/personal_data");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            Bundle headers = new Bundle();
            headers.putString("Authorization", "Bearer " + NetworkManager.getToken(this));
            // Browser.EXTRA_HEADERS passes the bearer header to a browser that honours that extra.
            intent.putExtra(Browser.EXTRA_HEADERS, headers);
            startActivity(intent);
        } else {
            Toast.makeText(this, getResources().getString(R.string.imposibil_device), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the OK button deletes. Cancel, and dismissing the dialog, do nothing.
     */
    public void deleteProfile(View view) {
        AlertDialog ad = new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.esti_sigur_stergere))
                .setTitle("Warning")
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doDeleteProfile();
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                )
                .create();
        ad.show();
    }

    private void doDeleteProfile() {
        EditText email = findViewById(R.id.email);

        // The server gets the MD5 hex of the email field's current text, not the email itself.
        final String url =  Uri.encode(NetworkManager.BASE_URL + "api/delete_profile?email=" + md5(email.getText().toString()) , NetworkManager.ALLOWED_URI_CHARS);
        final int method = Request.Method.GET;

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Logs out only after a successful reply. On error the user stays signed in, with
                // no message.
                SettingsActivity.logout(ProfilActivity.this);
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + NetworkManager.getToken(ProfilActivity.this));
                return headers;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Each byte is masked with 0xFF so negative bytes become 0 to 255 before hex conversion, and
     * single digits are padded. For example, byte -1 becomes "ff" and byte 10 becomes "0a". The
     * result is 32 lowercase hex characters, or "" if MD5 is unavailable. getBytes uses the
     * platform default charset.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the rows every time the screen returns to the front, so changes made in
        // AddAddressActivity appear here.
        getAddresses();
    }

    /**
     * Finishes without discarding edits. onStop still runs and uploads the fields if
     * checkIfModified returns true.
     */
    public void anulare(View view) {
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs on every stop: when leaving the screen, when opening the address editor or the
        // browser, or when the screen turns off. Each of these uploads the current fields.
        if (checkIfModified()) {
            updateOnServer();
        }
    }
}
