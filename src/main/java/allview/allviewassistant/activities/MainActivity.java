/*
 * Runs the assistant's main screen: three screen-wide columns in one horizontal scroll (left
 * lists, center chat, right list), a chat history fed by the VoiceManager singleton, and voice,
 * typed and hardware-key input. onCreate wires the views, the adapter and the connectivity
 * receiver, and schedules the services. Each onResume reloads the history, attaches the
 * VoiceManager listener, then either records or starts the hot-word recognizer, as static flags
 * decide. Assistant replies are spoken through TTS and appended after a short delay. In joystick
 * mode, dispatchKeyEvent moves a focus cursor held in previousSelection and
 * previousVerticalSelection.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.broadcast.StatisticsBroadcastReceiver;
import allview.allviewassistant.fragments.InputFragment;
import allview.allviewassistant.fragments.LeftScreenFragment;
import allview.allviewassistant.fragments.WaitingFragment;
import allview.allviewassistant.fragments.WaitingSoundFragment;
import allview.allviewassistant.list_adapters.MainHistoryAdapter;
import allview.allviewassistant.services.AviService;
import allview.allviewassistant.services.NotificationVisualService;
import allview.allviewassistant.services.ServiceReceiver;
import allview.allviewassistant.util.AviLocationListener;
import allview.allviewassistant.util.AviLocationManager;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.ComandManager;
import allview.allviewassistant.util.CustomHorizontalScrollView;
import allview.allviewassistant.util.HotWordRecognizer;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.MyLifecycleHandler;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.NetworkStateReceiver;
import allview.allviewassistant.util.PlayMedia;
import allview.allviewassistant.util.RecordManager;
import allview.allviewassistant.util.SuggestionManager;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.VoiceManagerListener;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clasa MainActivity
 * Activitatea principala a aplicatiei
 */
public class MainActivity extends AppCompatActivity
        implements InputFragment.OnInputFragmentInteractionListener
{
    // TAG pentru debug
    private static final String TAG = "MainActivity";

    // codul de request pentru permisiunile aplicatiei
    int MY_PERMISSIONS_REQUEST = 222;

    // codul pentru permisiunile de a desena peste alte aplicatii
    int DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE = 223;

    // este true daca activitatea este vizibila
    public static boolean isVisible = true;

    // ultimul mesaj trimis de utilizator
    public static String lastMessageText;

    // receiver pentru schimbarile de conectivitate
    private NetworkStateReceiver networkStateReceiver;

    // adaptorul pentru lista din centru, care afiseaza istoria de mesaje
    static MainHistoryAdapter adapter;

    // contextul activitatii, accesibil static
    public static Context mContext;
    // daca se porneste inregistrarea la onResume
    public static boolean recordOnResume = false;
    // folosit impreuna cu recordOnResume pentru a sari peste o inregistrare
    public static boolean notRecordOnResume = false;
    // mesajul "fara internet" de la pornire, adaugat in istorie dupa ce aceasta a fost incarcata
    ChatMessage offlineMessage;
    // daca ultimul mesaj a fost trimis de utilizator cu microfon
    public static boolean wasInputFromVoice = false;
    // daca ultimul mesaj este previzualizare
    boolean lastMessageWasPreview = false;
    // lungimea ecranului
    int screenWidth;

    // daca activitatea este activa
    boolean activityIsActive;

    // elementele din layout
    ListView listView;
    /**
     * Views looked up once in setupLayout; leftFrame, centerLayout and rightFrame are the three
     * columns that setupHorizontalScroll sizes to the display width.
     */
    RelativeLayout centerLayout;
    FrameLayout leftFrame;
    FrameLayout rightFrame;
    LinearLayout linearContainer;
    /**
     * Scrolling this to 0, screenWidth or 2 * screenWidth brings the left, center or right column
     * into view; every jump in this class uses one of those three offsets.
     */
    public CustomHorizontalScrollView horizontalScrollView;
    ImageView allview_button;
    /**
     * The two ring images behind the main button: startAnimation and startFastAnimation pulse
     * them, onEndOfSpeech resets them, and RecordManager.record receives them on every recording.
     */
    ImageView allview_button_bg;
    ImageView allview_button_bg2;
    ImageView allview_button_small;
    /**
     * At most one of view_speak and view_type is shown at a time: switchSpeak shows the first,
     * while switchType and switchTypeStatic show the second.
     */
    RelativeLayout view_speak;
    LinearLayout view_type;
    ImageView send_button;
    EditText editText;
    Button wifiButton;
    ImageView openMarket;
    ImageView keyboard;
    /**
     * The right column's list; indexRight holds the joystick cursor row inside it.
     */
    ListView listaEcranDreapta;
    /**
     * The left column's scroll view and its container, whose children leftFragmentSelection walks
     * to move the joystick focus between lists and items.
     */
    ScrollView scrollViewLeft;
    LinearLayout linearLayoutLeft;
    /**
     * Static copies of view_speak and view_type, so the static switchTypeStatic can reach them;
     * they hold the views of the most recently created activity.
     */
    private static RelativeLayout sViewSpeak;
    private static LinearLayout sViewType;

    /**
     * The VoiceManager singleton, cached in onCreate; setupVoiceManager attaches this activity's
     * listener on every resume and onPause calls destroy on it.
     */
    VoiceManager voiceManager;

    // mesajul intarziat al asistentului
    Handler delayed_message_handler;
    /**
     * Pending assistant reply built in onMessage; refreshMessageList cancels it, so a reply queued
     * before a full list replacement is not appended afterwards.
     */
    Runnable delayed_message_runnable;

    // ultimul mesaj a fost apasarea unei sugestii
    public static boolean wasSuggestionPressed;

    // seteaza sugestia
    public static void setWasSuggestionPressed(boolean shouldSet) {
        wasSuggestionPressed = shouldSet;
    }

    // obtine sugestia
    public static boolean getWasSuggestionPressed() {
        return wasSuggestionPressed;
    }

    // refresh-uieste adresa editata
    public static boolean shouldUpdateEditedAddress;

    // seteaza refresh-uirea adresei
    public static void setShouldUpdateEditedAddress(boolean editedAddress) {
        // When set, the next onResume runnable issues the 'repeta adresa editata' invisible
        // command once and then clears the flag again.
        shouldUpdateEditedAddress = editedAddress;
    }

    // preferintele aplicatiei
    static SharedPreferences mySharedPreferences;

    /**
     * myGetSharedPreferences
     * Returneaza preferintele SharedPreferences ale aplicatiei
     *
     * @return SharedPreferences
     */
    public static SharedPreferences myGetSharedPreferences() {
        // Null until the first onCreate stores the "avi" preferences here.
        if (mySharedPreferences == null) {
            return null;
        }
        return mySharedPreferences;
    }

    /**
     * setTheme
     * Schimba tema in fuctie de tema salvata in SharedPreferences
     *
     * @param context contextul activitatii
     */
    public static void setTheme(Context context) {
        // A missing theme_name reads as an empty string, which, like any unknown name, falls
        // through to the Default style. The context is also kept in the static mContext, which
        // later dialogs and package lookups use. onCreate calls this before setContentView, so the
        // chosen style applies to the inflated layout.
        String themeName = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
        mContext = context;
        if (themeName.equalsIgnoreCase("default")) {
            context.setTheme(R.style.Default);
        }
        else if (themeName.equalsIgnoreCase("mint")) {
            context.setTheme(R.style.Mint);
        }
        else if (themeName.equalsIgnoreCase("white")) {
            context.setTheme(R.style.White);
        }
        else {
            context.setTheme(R.style.Default);
        }
    }

    /**
     * updateUiForSelectedTheme
     * Seteaza preferintele din UI in fuctie de tema selectata
     */
    void updateUiForSelectedTheme() {
        // Only the white theme changes anything here: it swaps the preferences icon for its white
        // drawable; every other theme keeps the icon from the layout.
        String themeName = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", "");
        if (themeName.equalsIgnoreCase("white")) {
            ImageView preferencesIcon = findViewById(R.id.preferences_icon);
            preferencesIcon.setImageResource(R.drawable.preferences_white);
        }
    }

    // tranzactia pentru fragmente
    // managerul de fragmente
    // fragmentul de asteptare
    private static FragmentTransaction fragmentTransaction;
    /**
     * Static fragment state: fragmentTransaction is replaced on every show of a waiting bubble,
     * and waitingFragment holds the last typing bubble added.
     */
    static FragmentManager fragmentManager;
    private static WaitingFragment waitingFragment;

    // fundalurile butonului principal
    static ImageView allview_button_bg_static;
    /**
     * Static copies of the two button rings, assigned in setupLayout next to the instance fields.
     */
    static ImageView allview_button_bg2_static;

    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // apeleaza onCreate al superclasei
        super.onCreate(savedInstanceState);

        // seteaza tema activitatii
        setTheme(this);

        // seteaza xml-ul ca layout
        setContentView(R.layout.activity_main);

        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Static handle to the latest created instance, used by buildAlertMessageNoGPS and
        // destroyWaitingBubble.
        mActivity = this;

        // actualizam ferastra pentru preferintele in fuctie de tema aplicatiei
        updateUiForSelectedTheme();

        // adaugam valori la flag-urile static
        recordOnResume = true;
        // With both flags true, the first onResume records at once, unless the launch intent or
        // checkNeedForTutorial clears recordOnResume before the decision is made.
        notRecordOnResume = true;

        // orientarea pe orientarea salvata in preferinte
        int device_orientation = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0);
        mySharedPreferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
        // device_portrait_landscape 0, which is also the default when the key is absent, locks
        // portrait; any other stored value locks landscape.
        if (device_orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Asks the left column to rebuild its content the next time it updates.
        LeftScreenFragment.setShouldUpdateLeftScreen(true);

        // pornim service-ul
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MainActivity.this == null) {
                    return;
                }
                // Both services start five seconds after creation, posted on the main thread; the
                // floating-button service starts right after AviService.
                Intent serviceIntent = new Intent(MainActivity.this.getBaseContext(), AviService.class);
                MainActivity.this.startService(serviceIntent);
                // butonul plutitor, afisat daca este activat in setari
                MainActivity.this.startService(new Intent(MainActivity.this.getBaseContext(), NotificationVisualService.class));
            }
        }, 5000);

        // An intent without a 'source' extra is a normal launch and records on resume; one
        // carrying a source is handled by generateMessageFromNotification in onResume instead of a
        // recording.
        if (getIntent().getStringExtra("source") == null) {
            recordOnResume = true;
        }
        else {
            recordOnResume = false;
        }

        //citeste orice comanda de la intent
        final String invisibleCommand = getIntent().getStringExtra("invisibleCommand");
        // Commands from intent extras run one second later, silently or as visible text; posting
        // them means they run only after onCreate has finished wiring the layout and adapter
        // below.
        if (invisibleCommand != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callInvisibleCommand(invisibleCommand);
                }
            }, 1000);
        }
        final String visibleCommand = getIntent().getStringExtra("visibleCommand");
        if (visibleCommand != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callVisibleCommand(visibleCommand);
                }
            }, 1000);
        }


        voiceManager = VoiceManager.getInstance();

        // Marks in the shared lifecycle helper that the main screen has been reached.
        MyLifecycleHandler.passed_login = true;

        //setup-uim layout-ul din activitate
        MainHistoryAdapter.setIsInOnResume(false);
        // setupLayout must run before setupHorizontalScroll and before the adapter is built,
        // because both read the view fields it assigns; the adapter also needs
        // horizontalScrollView.
        setupLayout();
        setupHorizontalScroll();
        // The adapter starts empty; onResume replaces its contents with VoiceManager's stored
        // history through setArray.
        adapter = new MainHistoryAdapter(MainActivity.this, new ArrayList<ChatMessage>(), listView, horizontalScrollView);
        adapter.showSuggestions();
        listView.setAdapter(adapter);

        // On every layout pass the list selects its last row, so the newest message stays in view
        // whenever the list is laid out again.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                listView.setSelection(adapter.getCount() - 1);
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

            }
        });

        //retine sursa notificarii, daca exista
        generateMessageInfoFromNotification();

        // adauga layout-ul de profil
        addProfileView();
        //verifica conexiunea la internet
        checkInternet();

        //handleaza schimbarea textului in edit text
        handleTextChangedEvent();

        //ne pregatim pentru fragment-uri
        fragmentManager = getFragmentManager();

        setWasSuggestionPressed(false);

        //centram ecranul daca intent-ul cere asta
        if (getIntent().getStringExtra("recenter") != null) {
            // A 'recenter' extra scrolls to the center column after one second, and in joystick
            // mode gives the main button the highlight colour that marks the joystick cursor.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    horizontalScrollView.smoothScrollTo(screenWidth, 0);
                    allview_button.requestFocus();
                    if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
                        allview_button.setBackgroundColor(Color.parseColor("#6612489e"));
                    }
                }
            }, 1000);
        }

        // Joystick positions in the right list and in the left lists start at their first rows on
        // each creation.
        indexRight = 0;
        indexLeft = 0;
        subindexLeft = 0;
        SuggestionManager.getInstance().setIsAdapterSelected(false);

        // Schedules the statistics alarm; mContext was set by setTheme earlier in this method.
        sendStatisticsOfApps(mContext);
    }


    /**
     * checkForBuildVersion
     * Daca selectia limbii este activa si versiunea android >= 6, cere permisiunea
     * de a desena peste alte aplicatii
     */
    public void checkForBuildVersion() {
        // Only when device_language_selection_enabled is 1, on Android 6 or later and without
        // overlay rights, does this open the overlay settings; clearing recordOnResume makes the
        // resume after that screen start the hot-word recognizer instead of a recording.
        int device_language_enabled = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_language_selection_enabled", 0);
        if (device_language_enabled == 1) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(MainActivity.this)) {
                    Intent draw_over_app_intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(draw_over_app_intent, DRAW_OVER_OTHER_APP_PERMISSION_REQUEST_CODE);
                    recordOnResume = false;
                }
            }
        }
    }

    /**
     * assistPerm
     * Deschide setarile de intrare vocala
     */
    public void assistPerm() {
        // Opens the system voice input settings screen for a result with request code 0.
        Intent voiceInputSettings = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
        startActivityForResult(voiceInputSettings, 0);
    }

    /**
     * checkForPermissions
     * Functia de verificare pentru permisiunile in print-un request
     */
    public void checkForPermissions() {
        // If any one permission in the checked list is missing, the whole request list is asked
        // for in a single system dialog. This runs from onResume's one-second task, after the 500
        // ms task has already set recordOnResume to true, so clearing it here makes the resume
        // that follows the dialog start the hot-word recognizer instead of recording.
        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CHANGE_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SET_WALLPAPER)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SET_WALLPAPER_HINTS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BIND_VOICE_INTERACTION)
                != PackageManager.PERMISSION_GRANTED ) {
            recordOnResume = false;
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[] { android.Manifest.permission.INTERNET,
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_CONTACTS,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.WAKE_LOCK,
                            android.Manifest.permission.CHANGE_WIFI_STATE,
                            android.Manifest.permission.BLUETOOTH_ADMIN,
                            android.Manifest.permission.BLUETOOTH,
                            android.Manifest.permission.WRITE_CALENDAR,
                            android.Manifest.permission.READ_CALENDAR,
                            android.Manifest.permission.CALL_PHONE,
                            android.Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.SET_WALLPAPER,
                            Manifest.permission.SET_WALLPAPER_HINTS,
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    MY_PERMISSIONS_REQUEST);
        }
    }

    /**
     * Performs the same check and the same request as checkForPermissions.
     */
    public void checkForPermissionsWithSms() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WAKE_LOCK)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CHANGE_WIFI_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BLUETOOTH_ADMIN)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SET_WALLPAPER)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.SET_WALLPAPER_HINTS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BIND_VOICE_INTERACTION)
                != PackageManager.PERMISSION_GRANTED ) {
            recordOnResume = false;
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[] { android.Manifest.permission.INTERNET,
                            android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_CONTACTS,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.WAKE_LOCK,
                            android.Manifest.permission.CHANGE_WIFI_STATE,
                            android.Manifest.permission.BLUETOOTH_ADMIN,
                            android.Manifest.permission.BLUETOOTH,
                            android.Manifest.permission.WRITE_CALENDAR,
                            android.Manifest.permission.READ_CALENDAR,
                            android.Manifest.permission.CALL_PHONE,
                            android.Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.SET_WALLPAPER,
                            Manifest.permission.SET_WALLPAPER_HINTS,
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    MY_PERMISSIONS_REQUEST);
        }
    }


    /**
     * handleTextChangedEvent
     * Adauga listener pentru editText, in fuctie de setting-ul de "joystick" din setari
     * intra pe un branch, sau pe altul
     */
    public void handleTextChangedEvent() {
        // The joystick preference is read on every edit, so changing that setting takes effect
        // without registering the watcher again.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
                    // In joystick mode a trailing newline ends the entry: the newline is stripped,
                    // the rest is sent as a text command, and the screen returns to the speak row
                    // with the cursor back on the main button (selection 0, row 0). A single
                    // character, including a lone newline, is never sent.
                    if (editText.getText().toString().length() > 1) {
                        if (s.toString().charAt(s.length()-1) == '\n') {
                            // setText fires this watcher again; the stripped text no longer ends
                            // in a newline, so the nested call leaves this branch without acting.
                            editText.setText(editText.getText().toString().substring(0, editText.getText().toString().length()-1));
                            voiceManager.textCommand(editText.getText().toString());
                            closeKeyboard();
                            view_speak.setVisibility(View.VISIBLE);
                            findViewById(R.id.allview_button).requestFocus();
                            view_type.setVisibility(View.INVISIBLE);

                            openMarket.setBackgroundColor(Color.parseColor("#0012489e"));
                            keyboard.setBackgroundColor(Color.parseColor("#0012489e"));
                            allview_button.setBackgroundColor(Color.parseColor("#6612489e"));

                            previousSelection = 0;
                            previousVerticalSelection = 0;

                        }

                    }
                }
                else {
                    // Without the joystick, a line separator anywhere in the field sends it;
                    // sendText clears the field, which re-enters this watcher with empty text and
                    // restores the buttons.
                    if (editText.getText().toString().contains(System.getProperty("line.separator"))) {
                        sendText(null);
                    }

                    // A non-empty field shows the send button in place of allview_button_small; an
                    // empty field brings the small button back.
                    if (editText.getText().length() > 0) {
                        send_button.setVisibility(View.VISIBLE);
                        allview_button_small.setVisibility(View.GONE);
                    }
                    else {
                        send_button.setVisibility(View.GONE);
                        allview_button_small.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * onResume
     * La fiecare revenire in activitate se actualizeaza preferintele, istoria de mesaje,
     * inregistrarea sau cuvantul de activare si se cer permisiunile
     */
    @Override
    public void onResume() {

        // A 'doNotRecord' key, whatever its value, suppresses recording for this one resume and is
        // then removed from the preferences.
        SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        SharedPreferences sharedPref = getSharedPreferences("avi", Context.MODE_PRIVATE);

        if (sharedPref.contains("doNotRecord")) {
            recordOnResume = false;
            editor.remove("doNotRecord");
        }

        // First-run defaults: setari_notificari and call_initial become 1 only when absent, with
        // -1 standing for absent; both are written by the single commit below.
        if (sharedPref.getInt("setari_notificari", -1) == -1) {
            editor.putInt("setari_notificari", 1);
        }
        if (sharedPref.getInt("call_initial", -1) == -1) {
            editor.putInt("call_initial", 1);
        }
        editor.commit();

        // setupHotWord returns early while this is false, so callbacks arriving after onPause
        // cannot start the recognizer.
        activityIsActive = true;

        LeftScreenFragment.setShouldUpdateLeftScreen(true);

        isVisible = true;
        // Resets VoiceManager's open-app value; hideWaitingBubbleSound shows the suggestions when
        // getOpenApp() returns 0.
        VoiceManager.getInstance().resetOppenApp();

        MainHistoryAdapter.setIsInOnResume(false);

        // Posted with a 50 ms delay, so it runs only after onResume, including super.onResume, has
        // returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Order matters: checkNeedForTutorial may clear recordOnResume and add tutorial
                // messages, so it runs before the history is copied into the adapter and before
                // the record-or-hot-word choice below.
                playSoundAtSecondResume();
                generateMessageFromNotification();
                checkNeedForTutorial();

                setupVoiceManager();


                // The offline notice built by checkInternet during onCreate is added to
                // VoiceManager's history once and then dropped, so later resumes do not repeat it.
                if (offlineMessage != null) {
                    VoiceManager.getInstance().addMessageToHistory(offlineMessage);
                    offlineMessage = null;
                }
                // Replaces the adapter contents with VoiceManager's full history, including
                // anything added just above.
                adapter.setArray(VoiceManager.getInstance().getMessageHistory());
                if (shouldUpdateEditedAddress) {
                    VoiceManager.getInstance().invisibleCommand(35, 24, "repeta adresa editata");
                    setShouldUpdateEditedAddress(false);
                }


                // Recording starts only when both flags are true. With recordOnResume true and
                // notRecordOnResume false, nothing is recorded and the second flag flips to true,
                // so the next such resume records. With recordOnResume false, the hot-word
                // recognizer starts instead.
                if (recordOnResume) {
                    if (notRecordOnResume) {
                        RecordManager.record(allview_button_bg, allview_button_bg2, recordOnResume, false, false);
                    }
                    else {
                        notRecordOnResume = !notRecordOnResume;
                    }
                }
                else {

                    setupHotWord();

                }
            }
        }, 50);

        // centram ecranul si afisam sugestiile
        allow_horizontal_jump = System.currentTimeMillis();
        // allow_horizontal_jump was stamped just before, so the scroll listener lets this
        // full-width jump to the center through for the next five seconds.
        horizontalScrollView.scrollTo(screenWidth, 0);
        adapter.showSuggestions();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Half a second later recordOnResume goes back to true, after the 50 ms task has
                // already used it, so a flag cleared before leaving the screen only affects a
                // single resume.
                recordOnResume = true;
                horizontalScrollView.scrollTo(screenWidth, 0);
            }
        }, 500);

        SuggestionManager.getInstance().setIsAdapterSelected(false);

        // numara pornirile si, in functie de numarul lor, cere permisiuni sau accesul la notificari
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // profile_initial_permission counts resumes and is read before the increment: at 0
                // permissions are requested, at 1 overlay rights are checked, at 2 the
                // notification-reading dialog appears if is_notifications_enabled is 1. For
                // example, the third resume reads 2, stores 3 and shows the dialog.
                int setari_initial = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("profile_initial_permission", 0);
                SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                editor.putInt("profile_initial_permission", setari_initial + 1);
                editor.commit();
                if ((getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("is_notifications_enabled", 0) == 1)
                        && setari_initial == 2) {
                    try {
                        // The dialog is built on the static mContext, which setTheme pointed at
                        // this activity; any exception while building or showing it is only
                        // logged.
                        new AlertDialog.Builder(MainActivity.mContext)
                                .setTitle("Citire notificări")
                                .setMessage("Vrei să activezi citirea notificărilor?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                                        editor.putInt("setari_notificari", 1);
                                        editor.commit();
                                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                        startActivity(intent);
                                    }})
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                                        editor.putInt("setari_notificari", 0);
                                        editor.commit();
                                        // Declining stores 0 and destroys VoiceManager; the
                                        // dismiss listener below also destroys it, and it fires
                                        // after either button as well, because a button press
                                        // dismisses the dialog.
                                        VoiceManager.getInstance().destroy();
                                    }})
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        VoiceManager.getInstance().destroy();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }


                }
                if (setari_initial == 1) {
                    checkForBuildVersion();
                }

                if (setari_initial == 0) {
                    checkForPermissions();
                }

            }
        }, 1 * 1000);

        // Disables and then re-enables ServiceReceiver on every resume; DONT_KILL_APP keeps the
        // app process running through both state changes.
        ComponentName receiver = new ComponentName(mContext, ServiceReceiver.class);
        PackageManager pm = mContext.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // super.onResume runs after all the scheduling above; the posted tasks run only after this
        // method returns.
        super.onResume();
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * setupHotWord
     * Porneste recunoasterea cuvantului de activare daca activitatea este activa
     */
    public void setupHotWord() {
        if (activityIsActive == false) {
            return;
        }
        // The recognizer receives this activity and reports a detection through onResult.
        HotWordRecognizer.getInstance().start(this, new HotWordRecognizer.HotWordListener() {
            @Override
            public void onResult() {
                // A detected hot word starts a recording with the same arguments as the record
                // button.
                RecordManager.record(allview_button_bg, allview_button_bg2, false, false, true);
            }
        });
    }

    /**
     * playSoundAtSecondResume
     * Dupa tutorial reda mesajul de inceput, apoi
     * incearca sa detecteze locatia utilizatorului
     */
    public void playSoundAtSecondResume() {
        // The flag is set by checkNeedForTutorial during the first-run resume, which calls this
        // method before the tutorial check, so the spoken tutorial plays on the following resume;
        // clearing the flag first makes it play once.
        if (play_sound_at_second_resume == true) {
            play_sound_at_second_resume = false;

            TTS.getInstance().playText(getResources().getString(R.string.incearca_o_comanda_apasa) + " " +
                    getResources().getString(R.string.pentru_a_revedea_lista), null,
                    MainActivity.this, new TTSListener() {
                        @Override
                        public void onStart(String utteranceId) {

                        }

                        @Override
                        public void onCompletion(String utteranceId) {
                            // Location lookup starts only after the spoken text ends; an error
                            // shows the no-GPS alert, and a successful result is ignored here.
                            AviLocationManager.getInstance(MainActivity.this).setupLocationListener(new AviLocationListener() {
                                @Override
                                public void onError() {
                                    AviLocationManager.getInstance(MainActivity.this).buildAlertMessageNoGps(MainActivity.this);
                                }

                                @Override
                                public void onCompletion(Location location, Address address) {

                                }
                            });
                        }
                    });
        }
    }

    /**
     * refreshLocation
     * Porneste ascultarea locatiei; daca nu reuseste, afiseaza alerta pentru GPS.
     */
    public void refreshLocation() {
        // Restarts location listening; the result is ignored here, and an error shows the no-GPS
        // alert.
        AviLocationManager.getInstance(this).setupLocationListener(new AviLocationListener() {
            @Override
            public void onError() {
                AviLocationManager.getInstance(MainActivity.this).buildAlertMessageNoGps(MainActivity.this);
            }

            @Override
            public void onCompletion(Location location, Address address) {

            }
        });

    }

    /**
     * Joystick cursor: previousSelection is the column or button, with -2 for the left lists, -1
     * the market button, 0 the main button, 1 the keyboard button and 2 the right list;
     * previousVerticalSelection is the center row, with 0 the bottom buttons, 1 the suggestions
     * and 2 the preferences icon.
     */
    int previousSelection = 0;
    int previousVerticalSelection = 0;
    /**
     * indexRight is the row in the right list; indexLeft picks the list in the left column and
     * subindexLeft the item inside it.
     */
    int indexRight = 0;
    int indexLeft = 0;
    int subindexLeft = 0;


    int previousListType = -1;

    /**
     * Time of the last permitted full-width scroll; the scroll listener lets large rightward jumps
     * through for five seconds after it.
     */
    long allow_horizontal_jump = 0;

    /**
     * Time the user's last message was added to the adapter; the reply delay in onMessage is
     * measured from it, and it is 0 until the first user message.
     */
    private static long currentTime;

    //metoda de pornire a managerului de voce
    public void setupVoiceManager() {
        // Re-attached on every resume; the callbacks below drive the button animation, the waiting
        // bubbles, speech output and the adapter.
        voiceManager.setup(this, new VoiceManagerListener() {
            @Override
            public void onBeginningOfSpeech() {
                // Speech detected: the rings switch to the faster, larger pulse.
                startFastAnimation();
            }

            @Override
            public void onEndOfSpeech() {
                Log.i(TAG, "SpeechRecognition onEndOfSpeech");
                // Hot-word listening resumes as soon as speech ends, and the rings stop and return
                // to their idle images.
                setupHotWord();
                allview_button_bg.clearAnimation();
                allview_button_bg2.clearAnimation();
                allview_button_bg.setImageResource(R.drawable.ic_anim_shape5);
                allview_button_bg2.setImageResource(R.drawable.ic_anim_shape6);

            }

            @Override
            public void onMessage(final ChatMessage message) {

                // Every message brings the center column back into view, and the stamp lets this
                // full-width scroll past the jump guard.
                allow_horizontal_jump = System.currentTimeMillis();
                horizontalScrollView.smoothScrollTo(screenWidth, 0);

                if (message.is_from_user() == false) {

                    // Delay is min(|600 − elapsed|, 600) ms, where elapsed is the time since the
                    // user's message was added. For example, elapsed 200 gives 400 ms, elapsed 0
                    // gives 600 ms, elapsed 900 gives 300 ms, and with currentTime still 0 the
                    // result is 600 ms.
                    delayed_message_handler = new Handler();
                    delayed_message_runnable = new Runnable() {
                        @Override
                        public void run() {

                            // Two preview boxes in a row: the second only plays the notification
                            // sound and is not spoken.
                            if (lastMessageWasPreview && message.getJsonObject() != null && message.getJsonObject().has("prev_box")) {
                                TTS.getInstance().playSound(TTS.SOUND_NOTIFICATION, MyApplication.getAppContext(), null);
                            }

                            else {

                                JSONObject jsonObject;
                                try {
                                    jsonObject = message.getJsonObject();
                                    if(jsonObject != null){

                                        // Spoken text comes from text_to_vocalise, else from
                                        // message; text of 0 or 1 characters and messages with a
                                        // 'muted' key are shown but not spoken.
                                        String str = "";
                                        if(jsonObject.has("text_to_vocalise")){
                                            str = jsonObject.getString("text_to_vocalise");
                                        }
                                        else if(jsonObject.has("message")){
                                            str =  jsonObject.getString("message");
                                        }

                                        if(str.length()>1){
                                            if(jsonObject.has("muted")){

                                            }else{

                                                // shouldDisplay makes the hideWaitingBubble call at
                                                // the end of this task swap in the sound bubble. The
                                                // hot-word recognizer is stopped during playback;
                                                // onCompletion restarts it unless the utterance id
                                                // is 'record'.
                                                shouldDisplay = true;
                                                HotWordRecognizer.getInstance().destroy();

                                                TTS.getInstance().playText(str, message.getJsonObject(), MainActivity.this, new TTSListener() {
                                                    @Override
                                                    public void onStart(String utteranceId) {
                                                        // A non-null utterance id means playback has
                                                        // started, and the sound bubble is removed at that
                                                        // moment.
                                                        if (utteranceId != null) {
                                                            hideWaitingBubbleSound();
                                                        }
                                                    }

                                                    @Override
                                                    public void onCompletion(String utteranceId) {
                                                        Log.i(TAG, "TTS onCompletion " + utteranceId);
                                                        // An utterance id of 'record' starts a new recording
                                                        // right after the speech; any other id restarts
                                                        // hot-word listening.
                                                        if (utteranceId.equalsIgnoreCase("record")) {
                                                            RecordManager.record(allview_button_bg, allview_button_bg2, false, utteranceId.equalsIgnoreCase("record"), false);
                                                        } else {
                                                            setupHotWord();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }


                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            //mark when last message was preview
                            if (message.getJsonObject() != null && message.getJsonObject().has("prev_box")) {
                                lastMessageWasPreview = true;
                            }
                            else {
                                lastMessageWasPreview = false;
                            }

                            // The reply is appended after the speech decision; hideWaitingBubble
                            // then removes the typing bubble and, when shouldDisplay is set, shows
                            // the sound bubble instead.
                            adapter.addElement(message);
                            hideWaitingBubble();
                        }
                    };
                    // raspunsul apare la cel mult 600 ms dupa mesajul utilizatorului
                    delayed_message_handler.postDelayed(delayed_message_runnable, Math.min(Math.abs(600 - (System.currentTimeMillis() - currentTime)), 600));
                }
                else {
                    // A user message stores its text and whether it came by voice, then appears
                    // after 75 ms per character, capped at 10 characters: 'salut' waits 375 ms,
                    // and anything of 10 or more characters waits 750 ms.
                    lastMessageText = message.getMessage();
                    wasInputFromVoice = false;
                    if (message.getmInputType() != null
                            && message.getmInputType().equalsIgnoreCase("voice")) {
                        wasInputFromVoice = true;
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (message.getmInputType() != null) {
                                if (message.getmInputType().equalsIgnoreCase("voice")) {
                                    // For voice input the typing bubble waits a further 100 ms per
                                    // character, capped at one second; for typed input, or when
                                    // there is no input type, it shows at once.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // An IllegalStateException from the fragment commit,
                                                // as after the activity state has been saved, is
                                                // logged and the bubble is skipped.
                                                showWaitingBubble();
                                            }
                                            catch (IllegalStateException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, Math.min(message.getMessage().length(), 10) * 100);
                                }
                                else {
                                    try {
                                        showWaitingBubble();
                                    }
                                    catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            else {
                                try {
                                    showWaitingBubble();
                                }
                                catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The reply delay in onMessage is measured from this moment, when the
                            // user's message appears in the adapter.
                            currentTime = System.currentTimeMillis();
                            adapter.addElement(message);
                        }
                    }, Math.min(message.getMessage().length(), 10) * 75);

                }
            }

            @Override
            public void refreshMessageList(ArrayList<ChatMessage> list) {
                // A full replacement cancels any pending reply; before the first assistant message
                // the handler is still null, and the exception this raises is caught and logged.
                hideWaitingBubble();
                try {
                    delayed_message_handler.removeCallbacks(delayed_message_runnable);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                adapter.replaceElements(list);
            }

            @Override
            public void onComand() {

            }
        });
    }

    /**
     * callInvisibleCommand
     * Functie statica pentru a apela o comanda speciala, invizibila
     *
     * @param command comada de executat
     */
    public static void callInvisibleCommand(String command) {
        // Static: it only forwards to the VoiceManager singleton and needs no activity instance.
        VoiceManager.getInstance().invisibleCommand(command);
    }

    /**
     * callVisibleCommand
     * Similar cu callInvisibleCommand dar comanda este trimisa ca text vizibil
     *
     * @param command comada de executat
     */
    public static void callVisibleCommand(String command) {
        VoiceManager.getInstance().textCommand(command);
    }

    /**
     * generateMessageInfoFromNotification
     * Retine sursa notificarii din intent
     */
    public void generateMessageInfoFromNotification() {
        // Kept until the next onResume consumes it in generateMessageFromNotification.
        dataSource = getIntent().getStringExtra("source");
    }

    //aici o sa tinem sursa de unde am primit mesaj
    String dataSource = null;
    /**
     * generateMessageFromNotification
     * Genereaza mesajele primite din notificari
     */
    public void generateMessageFromNotification() {
        // Each known source maps to one command: weather goes straight to ComandManager as an
        // inline JSON action, the rest are invisible text commands, and an unknown source does
        // nothing. The source is cleared afterwards, so it fires once.
        if (dataSource != null) {
            if (dataSource.equalsIgnoreCase("weather")) {
                String response = "{\"status\":\"ok\", \"open_app\" : \"0\" , \"action\":\"SHOW-WEATHER-NOW\"}";
                try {
                    ComandManager.runCommand(this, new JSONObject(response));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (dataSource.equalsIgnoreCase("news")) {
                VoiceManager.getInstance().invisibleCommand("porneste stiri");
            }
            else if (dataSource.equalsIgnoreCase("calendar-crestin")) {
                VoiceManager.getInstance().invisibleCommand("ce sfant e azi");
            }
            else if (dataSource.equalsIgnoreCase("horoscop")) {
                VoiceManager.getInstance().invisibleCommand("arata horoscop");
            }
            else if (dataSource.equalsIgnoreCase("seteaza_data_nastere")) {
                VoiceManager.getInstance().invisibleCommand("seteaza data de nastere");
            }
            else if (dataSource.equalsIgnoreCase("subscribe_todo")) {
                VoiceManager.getInstance().invisibleCommand(getString(R.string.silent_notification_todo_list));
            }
            else if (dataSource.equalsIgnoreCase("subscribe_shopping")) {
                VoiceManager.getInstance().invisibleCommand(getString(R.string.silent_notification_shopping_list));
            }
            dataSource = null;
        }

    }

    /**
     * checkNeedForTutorial
     * Verifica daca trebuia sau nu un tutorial, in cazul in care tutorialul nu
     * a fost deja facut
     */
    public void checkNeedForTutorial() {
        // la prima rulare marcam tutorialul ca facut, afisam termenii si adaugam mesajele de tutorial
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getString("tutorial", null) == null && recordOnResume) {
            // Runs only on first launch (no 'tutorial' key) and only when this resume would
            // record; recording is cancelled for it. If no 'terms' key is stored, TermsActivity
            // starts in a new task that clears this one.
            recordOnResume = false;
            SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            editor.putString("tutorial", "done");
            editor.commit();

            if(mContext.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("terms", null) == null){
                Intent intent = new Intent(MainActivity.this, TermsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            // Tutorial messages go into VoiceManager's history, so the setArray later in the same
            // onResume task shows them; the spoken version waits for a later resume.
            addTutorial();
            play_sound_at_second_resume = true;
        }
        else{
            // In every case other than the first-run tutorial, location listening restarts on
            // resume.
            refreshLocation();
        }

    }

    /**
     * setupLayout
     * Seteaza layout-ul activitatii
     */
    public void setupLayout() {

        // face referire la elementele din ecranul principal
        listView = findViewById(R.id.mainList);
        centerLayout = findViewById(R.id.centerLayout);
        leftFrame = findViewById(R.id.leftFrame);
        rightFrame = findViewById(R.id.rightFrame);
        linearContainer = findViewById(R.id.linearLayout1);
        horizontalScrollView = findViewById(R.id.horizontalScrollView);
        allview_button = findViewById(R.id.allview_button);
        allview_button_bg = findViewById(R.id.allview_button_bg);
        allview_button_bg2 = findViewById(R.id.allview_button_bg2);
        allview_button_bg_static = findViewById(R.id.allview_button_bg);
        allview_button_bg2_static = findViewById(R.id.allview_button_bg2);
        view_speak = findViewById(R.id.view_speak);
        sViewSpeak = findViewById(R.id.view_speak);
        view_type = findViewById(R.id.view_type);
        sViewType = findViewById(R.id.view_type);
        allview_button_small = findViewById(R.id.allview_button_small);
        send_button = findViewById(R.id.send_button);
        editText = findViewById(R.id.editText);
        wifiButton = findViewById(R.id.button1);
        openMarket = findViewById(R.id.open_market);
        keyboard = findViewById(R.id.keyboard);
        // The waiting container is also stored statically, so the static
        // hideWaitingBubbleSoundRecordManager can empty it.
        sWaiting = findViewById(R.id.waiting);

        // Press and release swap the pushed image; the shop opens on release, wherever the finger
        // ends up. Returning true claims the gesture, so the release reaches this listener.
        openMarket.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        openMarket.setImageResource(R.drawable.market_bigger_push);
                        return true;
                    case MotionEvent.ACTION_UP:
                        openMarket.setImageResource(R.drawable.market_bigger);
                        openMarket(v);
                        return true;
                }

                return false;
            }
        });

        // The market button stays only when the stored locale, defaulting to the device language,
        // is 'ro' and device_market is non-zero.
        if(!getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale",Locale.getDefault().getLanguage()).equalsIgnoreCase("ro") || getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_market", 0)==0) {
            openMarket.setVisibility(View.GONE);
        }
        
        listaEcranDreapta = findViewById(R.id.listaEcranDreapta);
        scrollViewLeft = findViewById(R.id.scrollViewLeft);
        linearLayoutLeft = findViewById(R.id.linearLayoutLeft);

    }


    /**
     * setupHorizontalScroll
     * Face setup-ul pentru faptul ca 3 elemente de pe ecran sunt una langa alta
     * pe orizontal, deci fiecare coloana primeste latimea ecranului
     */
    public void setupHorizontalScroll() {
        // Each column gets exactly the display width, so scroll offsets 0, screenWidth and 2 *
        // screenWidth line up with the left, center and right columns.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)leftFrame.getLayoutParams();
        layoutParams.width=screenWidth;
        leftFrame.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams2=(LinearLayout.LayoutParams)centerLayout.getLayoutParams();
        layoutParams2.width=screenWidth;
        centerLayout.setLayoutParams(layoutParams2);

        LinearLayout.LayoutParams layoutParams4=(LinearLayout.LayoutParams)listView.getLayoutParams();
        layoutParams4.width=screenWidth;
        listView.setLayoutParams(layoutParams4);

        LinearLayout.LayoutParams layoutParams3=(LinearLayout.LayoutParams)rightFrame.getLayoutParams();
        layoutParams3.width=screenWidth;
        rightFrame.setLayoutParams(layoutParams3);

        // Releasing a touch inside any column tells the custom scroll view that scrolling has
        // stopped; returning false still lets the touched view handle the event.
        View.OnTouchListener stopScrollingOnRelease=new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    horizontalScrollView.setScrolling(false);
                }
                return false;
            }
        };

        // OnScrollChangeListener exists only from Android 6, so on older versions no jump guard is
        // installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            horizontalScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // blocheaza saltul peste un ecran intreg, daca nu a fost permis recent
                    if (scrollX - oldScrollX > screenWidth - 100) {
                        // A rightward step wider than screenWidth − 100 px (over 980 px on a 1080
                        // px screen) is undone unless the jump was stamped within the last five
                        // seconds; leftward jumps give a negative difference and pass.
                        if (System.currentTimeMillis() > allow_horizontal_jump + 5000) {

                            horizontalScrollView.scrollTo(oldScrollX, 0);
                        }
                    }
                }
            });
        }

        leftFrame.setOnTouchListener(stopScrollingOnRelease);
        leftFrame.findViewById(R.id.scrollViewLeft).setOnTouchListener(stopScrollingOnRelease);

        rightFrame.findViewById(R.id.listaEcranDreapta).setOnTouchListener(stopScrollingOnRelease);
        listView.setOnTouchListener(stopScrollingOnRelease);

        // The custom scroll view gets the column width used for the offsets above.
        horizontalScrollView.setScreenWidth(screenWidth);

        centerLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {

            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });

    }

    /**
     * checkInternet
     * Verifica daca device-ul are conexiune la internet, iar daca nu afisam
     * butonul de wifi din main activity
     */
    public void checkInternet() {
        // The reachability check runs on a worker thread; view and adapter changes are posted back
        // with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!NetworkManager.isInternetAvailable(MainActivity.this)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            wifiButton.setVisibility(View.VISIBLE);

                            ChatMessage message = new ChatMessage(getResources().getString(R.string.nu_am_conexiune_la_internet), false, System.currentTimeMillis(), "CHAT", false, null, null);
                            // onResume adds it to the history once it has loaded the stored one
                            offlineMessage = message;
                            adapter.addElement(message);
                        }
                    });

                }
            }
        }).start();

        networkStateReceiver = new NetworkStateReceiver();
        // networkAvailable only hides the Wi-Fi button; networkUnavailable re-checks reachability
        // on a worker thread and adds the offline message only while the app is visible and the
        // screen is on.
        networkStateReceiver.addListener(new NetworkStateReceiver.NetworkStateReceiverListener() {
            @Override
            public void networkAvailable() {
                try {
                    wifiButton.setVisibility(View.GONE);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void networkUnavailable() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!NetworkManager.isInternetAvailable(MainActivity.this) &&
                                MyLifecycleHandler.isApplicationVisible() &&
                                ((PowerManager) getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatMessage message = new ChatMessage(getResources().getString(R.string.nu_am_conexiune_la_internet), false, System.currentTimeMillis(), "CHAT", false, null, null);
                                    adapter.addElement(message);
                                    wifiButton.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        else {

                            try {
                                wifiButton.setVisibility(View.GONE);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }
                }).start();
            }
        });

        // Registered here and unregistered in onDestroy, so each created instance holds one
        // receiver.
        registerReceiver(networkStateReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * record
     * Porneste inregistrarea vocala
     *
     * @param v view-ul apasat
     */
    public void record(View v) {
        // The joystick code calls this with a null view.
        RecordManager.record(allview_button_bg, allview_button_bg2, false, false, true);
    }

    /**
     * Set when leftFragmentSelection lands on an empty list's add button; the next Up then jumps
     * to the last item of the previous list.
     */
    boolean currentListIsEmpty = false;

    /**
     * Set when a reply starts being spoken; hideWaitingBubble consumes it to keep suggestions
     * hidden and show the sound bubble, and hideWaitingBubbleSound clears it.
     */
    boolean shouldDisplay = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        new Handler();
        // Joystick handling reacts to ACTION_UP only; each key code comes from a string resource
        // read with Integer.parseInt, so those resources must hold plain integers or parsing
        // throws.
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) {
            if (event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_record))) {
                record(null);
                horizontalScrollView.smoothScrollTo(screenWidth, 0);
                return true;
            }

            if (event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_right))) {

                // From the left lists (-2), Right goes straight back to the main button in the
                // center.
                if (previousSelection == -2) {
                    horizontalScrollView.smoothScrollTo(screenWidth, 0);

                    openMarket.setBackgroundColor(Color.parseColor("#0012489e"));
                    keyboard.setBackgroundColor(Color.parseColor("#0012489e"));
                    allview_button.setBackgroundColor(Color.parseColor("#6612489e"));

                    previousSelection = 0;
                    previousVerticalSelection = 0;
                }
                else if (previousVerticalSelection == 0) {
                    // Removes the current button highlight before the cursor moves one step right,
                    // capped at 2 for the right list.
                    if (previousSelection >= -1 && previousSelection <= 1) {
                        if (previousSelection == -1) {
                            openMarket.setBackgroundColor(Color.parseColor("#0012489e"));
                        }
                        else if (previousSelection == 0) {
                            allview_button.setBackgroundColor(Color.parseColor("#0012489e"));
                        }
                        else if (previousSelection == 1) {
                            keyboard.setBackgroundColor(Color.parseColor("#0012489e"));
                        }
                    }

                    // For example, from the keyboard (1) Right gives 2 and scrolls to the right
                    // column; from the main button (0) it gives 1 and highlights the keyboard.
                    previousSelection++;
                    if (previousSelection > 2) {
                        previousSelection = 2;
                    }

                    if (previousSelection == -1) {
                        openMarket.setBackgroundColor(Color.parseColor("#0012489e"));
                        keyboard.setBackgroundColor(Color.parseColor("#0012489e"));
                        allview_button.setBackgroundColor(Color.parseColor("#6612489e"));
                        horizontalScrollView.smoothScrollTo(screenWidth, 0);

                    }

                    if (previousSelection == 2) {
                        horizontalScrollView.smoothScrollTo(screenWidth * 2, 0);
                    }

                    if (previousSelection == -1 && openMarket.getVisibility() != View.VISIBLE) {
                        previousSelection++;
                    }

                    if (previousSelection >= -1 && previousSelection <= 1) {
                        if (previousSelection == -1) {
                            if (openMarket != null) {
                                openMarket.setBackgroundColor(Color.parseColor("#6612489e"));
                            }
                        }
                        else if (previousSelection == 0) {
                            if (allview_button != null) {
                                allview_button.setBackgroundColor(Color.parseColor("#6612489e"));
                            }
                        }
                        else if (previousSelection == 1) {
                            if (keyboard != null) {
                                keyboard.setBackgroundColor(Color.parseColor("#6612489e"));
                            }
                        }
                    }

                }
                else if (previousVerticalSelection == 1) {

                        // With the suggestions row selected, Right moves inside the suggestions
                        // through SuggestionManager.
                        SuggestionManager.getInstance().goToRight();

                }
                else if (previousVerticalSelection == 2) {
                    if (previousSelection == -2) {
                        previousSelection = 0;
                        horizontalScrollView.smoothScrollTo(screenWidth, 0);
                    }
                    else if (previousSelection >= -1 && previousSelection <= 1) {
                        // From the preferences row, a center button moves the cursor to the right
                        // column.
                        previousSelection = 2;
                        horizontalScrollView.smoothScrollTo(screenWidth * 2, 0);
                    }
                }
                // Every Right press also resets the right list to its first row.
                listaEcranDreapta.smoothScrollToPosition(0);
                indexRight = 0;
                return true;
            }

            if (event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_left))) {

                // From the right list (2), Left returns the cursor to the main button on row 0.
                if (previousSelection == 2) {

                    previousVerticalSelection = 0;
                    previousSelection = 0;

                    openMarket.setBackgroundColor(Color.parseColor("#0012489e"));
                    keyboard.setBackgroundColor(Color.parseColor("#0012489e"));
                    allview_button.setBackgroundColor(Color.parseColor("#6612489e"));

                    horizontalScrollView.smoothScrollTo(screenWidth, 0);
                }
                else if (previousVerticalSelection == 0) {

                    if (previousSelection >= -1 && previousSelection <= 1) {
                        if (previousSelection == -1) {
                            openMarket.setBackgroundColor(Color.parseColor("#0012489e"));

                        }
                        else if (previousSelection == 0) {
                            allview_button.setBackgroundColor(Color.parseColor("#0012489e"));

                        }
                        else if (previousSelection == 1) {
                            keyboard.setBackgroundColor(Color.parseColor("#0012489e"));


                        }
                    }

                    // One step left; a hidden market button is skipped. For example, from the main
                    // button (0) with the market hidden, Left goes 0 to -1 to -2, scrolls to the
                    // left column and focuses its first list.
                    previousSelection--;

                    if (previousSelection == -1 && openMarket.getVisibility() != View.VISIBLE) {
                        previousSelection--;
                    }

                    if (previousSelection < -2) {
                        previousSelection = -2;

                    }

                    if (previousSelection == -2) {
                        horizontalScrollView.smoothScrollTo(0, 0);
                        indexLeft = 0;
                        subindexLeft = 0;
                        LeftScreenFragment.setIsInInitialView(true);
                        LeftScreenFragment.setShouldUpdateLeftScreen(false);
                        LeftScreenFragment.getInstance().refreshView();
                        findViewById(R.id.textView4).requestFocus();
                        leftFragmentSelection(indexLeft, subindexLeft);
                    }
                    else if (previousSelection == 1) {
                        horizontalScrollView.smoothScrollTo(screenWidth, 0);
                    }

                    if (previousSelection >= -1 && previousSelection <= 1) {
                        if (previousSelection == -1) {
                            openMarket.setBackgroundColor(Color.parseColor("#6612489e"));

                        }
                        else if (previousSelection == 0) {
                            allview_button.setBackgroundColor(Color.parseColor("#6612489e"));

                        }
                        else if (previousSelection == 1) {
                            keyboard.setBackgroundColor(Color.parseColor("#6612489e"));


                        }
                    }

                }

                else if (previousVerticalSelection == 1) {



                        // With the suggestions row selected, Left moves inside the suggestions
                        // through SuggestionManager.
                        SuggestionManager.getInstance().goToLeft();


                }
                else if (previousVerticalSelection == 2) {
                    // din setari se trece la lista din stanga
                    if (previousSelection == 2) {
                        previousSelection = 0;
                        horizontalScrollView.smoothScrollTo(screenWidth, 0);
                    }
                    else if (previousSelection >= -1 && previousSelection <= 1) {
                        previousSelection = -2;
                        horizontalScrollView.smoothScrollTo(0, 0);
                        LeftScreenFragment.setIsInInitialView(true);
                        LeftScreenFragment.setShouldUpdateLeftScreen(false);
                        LeftScreenFragment.getInstance().refreshView();
                    }
                }

                return true;
            }

            if (event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_up) )) {

                if (previousSelection == 2) {
                    // inseamna ca s-a selectat lista din dreapta
                    if (indexRight > 0) {
                        // In the right list, Up moves one row up and stops at row 0.
                        indexRight--;
                        listaEcranDreapta.smoothScrollToPosition(indexRight);
                    }
                }
                else if (previousSelection == -2) {

                    // In the left lists, Up moves to the previous item; a negative index makes
                    // leftFragmentSelection move to the last entry of the previous list, and an
                    // empty list forces that jump.
                    subindexLeft--;
                    if (currentListIsEmpty) {
                        subindexLeft = -1;
                    }
                    leftFragmentSelection(indexLeft, subindexLeft);


                }
                else {
                    // In the center, Up climbs from the buttons (0) to the suggestions (1) to the
                    // preferences icon (2); if suggestions are hidden, row 1 is skipped, so 0 goes
                    // straight to 2. SuggestionManager is told whether the suggestions row holds
                    // the cursor.
                    if (previousSelection == 0 || previousSelection == 1 || previousSelection == -1) {
                        previousVerticalSelection++;
                        if (previousVerticalSelection == 1) {
                            if (adapter.areSuggestionsShowing() == false) {
                                previousVerticalSelection++;
                            }
                            else {
                                SuggestionManager.getInstance().setIsAdapterSelected(true);
                            }
                        }
                        if (previousVerticalSelection > 2) {
                            previousVerticalSelection = 2;
                        }
                        if (previousVerticalSelection == 2) {
                            SuggestionManager.getInstance().setIsAdapterSelected(false);
                        }
                    }
                    if (previousVerticalSelection == 2){
                        findViewById(R.id.preferences_icon).setBackgroundColor(Color.parseColor("#6612489e"));
                    }
                    // Off row 0, the bottom button loses its highlight, while previousSelection
                    // keeps its value.
                    if (previousVerticalSelection != 0) {
                        if (previousSelection == -1) {
                            if (openMarket != null) {
                                openMarket.setBackgroundColor(Color.parseColor("#0012489e"));
                            }
                        }
                        else if (previousSelection == 0) {
                            if (allview_button != null) {
                                allview_button.setBackgroundColor(Color.parseColor("#0012489e"));
                            }
                        }
                        else if (previousSelection == 1) {
                            if (keyboard != null) {
                                keyboard.setBackgroundColor(Color.parseColor("#0012489e"));
                            }
                        }
                    }
                }


                return true;
            }

            if (event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_down))) {

                if (previousSelection == 2) {
                    // inseamna ca s-a selectat lista din dreapta
                    if (indexRight < listaEcranDreapta.getAdapter().getCount() - 1) {
                        // indexRight stays below the adapter count; with five rows it stops at 4.
                        indexRight++;
                        listaEcranDreapta.smoothScrollToPosition(indexRight);
                    }
                }
                else if (previousSelection == -2) {

                    // Down has no bound here; leftFragmentSelection handles running past the end
                    // of a list by moving to the next one.
                    subindexLeft++;
                    leftFragmentSelection(indexLeft, subindexLeft);


                }
                else {
                    // Only with previousSelection 0 or 1 does Down change the row: preferences (2)
                    // to suggestions (1) to buttons (0), skipping row 1 when suggestions are
                    // hidden, and never below 0.
                    if (previousSelection == 0 || previousSelection == 1) {
                        previousVerticalSelection--;
                        if (previousVerticalSelection == 1) {
                            if (adapter.areSuggestionsShowing() == false) {
                                previousVerticalSelection--;
                            }
                            else {
                                SuggestionManager.getInstance().setIsAdapterSelected(true);
                            }
                        }
                        if (previousVerticalSelection < 0) {
                            previousVerticalSelection = 0;
                        }
                        if (previousVerticalSelection == 0) {
                            SuggestionManager.getInstance().setIsAdapterSelected(false);
                        }
                    }
                    if (previousVerticalSelection != 2){
                        findViewById(R.id.preferences_icon).setBackgroundColor(Color.parseColor("#0012489e"));
                    }


                    if (previousSelection == -1) {
                        openMarket.setBackgroundColor(Color.parseColor("#0012489e"));

                    }
                    else if (previousSelection == 0) {
                        allview_button.setBackgroundColor(Color.parseColor("#0012489e"));

                    }
                    else if (previousSelection == 1) {
                        keyboard.setBackgroundColor(Color.parseColor("#0012489e"));


                    }


                    // Reaching row 0 puts the cursor on the main button, whichever button it was
                    // on before.
                    if (previousVerticalSelection == 0) {
                        previousSelection = 0;
                        allview_button.setBackgroundColor(Color.parseColor("#6612489e"));

                    }

                }


                return true;
            }

            if (event.getAction()==KeyEvent.ACTION_UP && event.getKeyCode() == Integer.parseInt(getApplicationContext().getResources().getString(R.string.button_ok))) {
                // In the left lists OK either sends the add command for the focused list type and
                // returns the cursor to the main button, or toggles the focused checkbox and
                // stores its new state.
                if (previousSelection == -2) {
                    if (previousAddButton != null) {
                        if (previousListType == 1) {
                            VoiceManager.getInstance().invisibleCommand(MyApplication.getAppContext().getResources().getString(R.string.adauga_memento));
                        }
                        else if (previousListType == 2) {
                            VoiceManager.getInstance().invisibleCommand(MyApplication.getAppContext().getResources().getString(R.string.adauga_todo));
                        }
                        else if (previousListType == 3) {
                            VoiceManager.getInstance().invisibleCommand(MyApplication.getAppContext().getResources().getString(R.string.adauga_comparaturi));
                        }
                        if (previousListType >= 1 && previousListType <= 3) {
                            horizontalScrollView.smoothScrollTo(screenWidth, 0);

                            openMarket.setBackgroundColor(Color.parseColor("#0012489e"));
                            keyboard.setBackgroundColor(Color.parseColor("#0012489e"));
                            allview_button.setBackgroundColor(Color.parseColor("#6612489e"));

                            previousSelection = 0;
                            previousVerticalSelection = 0;

                        }
                    }
                    else if (previousCheckBox != null) {
                        if (previousCheckBox.isChecked()) {
                            previousCheckBox.setChecked(false);
                            updateElementInLeftFragment(previousListType, subindexLeft, false);
                        }
                        else {
                            previousCheckBox.setChecked(true);
                            updateElementInLeftFragment(previousListType, subindexLeft, true);
                        }
                    }
                }
                // In the center, OK acts by row: on row 0 it records for the main button or opens
                // typing for the keyboard; on row 1 it sends the selected suggestion's text; on
                // row 2 it opens settings.
                if (previousVerticalSelection == 0) {
                    if (previousSelection == 0) {
                        record(null);
                    }
                    if (previousSelection == 1) {
                        switchType(null);

                    }

                }
                else if (previousVerticalSelection == 1) {
                    VoiceManager.getInstance().textCommand(SuggestionManager.getInstance().getSuggestionText());
                }
                else if (previousVerticalSelection == 2) {
                    setari(null);
                }


                return true;
            }
        }
        // Without the joystick the keys (Back, the keyboard's) go on as usual.
        return (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_joystick_enabled", 0) == 1) || super.dispatchKeyEvent(event);
    }

    /**
     * updateElementInLeftFragment
     * Schimba starea "done" a elementului selectat din lista salvata in SharedPreferences.
     * Elementul este cautat printre cele care au inca starea veche.
     *
     * @param listType tipul listei: 1 memento, 2 todo, 3 cumparaturi
     * @param subindexLeft pozitia elementului in lista
     * @param done noua stare a elementului
     */
    void updateElementInLeftFragment(int listType, int subindexLeft, boolean done) {
        // Turns the 0-based UI index into the 1-based count matched below. With done true the
        // search looks for entries whose done is still 'false'. For example, subindexLeft 1
        // becomes 2, and entries '1' to '4' marked false, true, false, false give entry '3' as the
        // second false one, which becomes true.
        subindexLeft++;
        JSONObject myObject = null;
        String key = "";
        String doneValue = "false";
        if (done == false) {
            doneValue = "true";
        }
        // Each list type reads its JSON from its own preferences key, defaulting to an empty
        // object; an unknown type or unparsable stored JSON leaves myObject null, and nothing
        // changes.
        if (listType == 1) {
            try {
                myObject = new JSONObject(getSharedPreferences("avi", Context.MODE_PRIVATE).getString("REMINDER_LIST",
                        "{}"));
                key = "REMINDER_LIST";
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if (listType == 2) {
            try {
                myObject = new JSONObject(getSharedPreferences("avi", Context.MODE_PRIVATE).getString("TODO_LIST", "{}"));
                key = "TODO_LIST";
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (listType == 3) {
            try {
                myObject = new JSONObject(getSharedPreferences("avi", Context.MODE_PRIVATE).getString("SHOPPING_LIST",
                        "{}"));
                key = "SHOPPING_LIST";
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (myObject != null) {
            // Entries are keyed '1', '2' and so on, and the scan stops at the first missing
            // number, so entries after a gap are never reached.
            String pos = 1 + "";
            int counter = 0;
            int posCounter = 1;
            while (myObject.has(pos)) {

                try {
                    JSONObject jsonObject = new JSONObject(myObject.getString(pos));
                    if (jsonObject.getString("done").equalsIgnoreCase(doneValue)) {
                        counter++;
                        if (counter == subindexLeft) {
                            String posCounterString = 1+"";

                            // reconstruim lista cu elementul gasit modificat
                            String jsonString = "{";
                            // The object is rebuilt as text in key order, copying every entry
                            // unchanged except the one at posCounter, whose done flag is flipped
                            // by string replacement; the replacement only matches the exact text
                            // "done":"false" or "done":"true" with no spaces.
                            int newPos = 1;

                            while (myObject.has(posCounterString)) {
                                if (newPos > 1) {
                                    jsonString += ",";
                                }
                                jsonString += "\"" + posCounterString + "\"";
                                jsonString += ":";
                                if (newPos != posCounter) {
                                    jsonString += myObject.get(posCounterString).toString();
                                }
                                else {
                                    String tmp = myObject.get(posCounterString).toString();
                                    if (done) {
                                        tmp = tmp.replace("\"done\":\"false\"", "\"done\":\"true\"");
                                    }
                                    else {
                                        tmp = tmp.replace("\"done\":\"true\"", "\"done\":\"false\"");
                                    }
                                    jsonString += tmp;
                                }
                                newPos++;
                                posCounterString = newPos + "";
                            }

                            jsonString += "}";

                            // Saved synchronously with commit; the scan goes on after the match,
                            // but counter has passed subindexLeft, so no second write happens.
                            SharedPreferences.Editor saveSharedPref = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                            saveSharedPref.putString(key, jsonString);
                            saveSharedPref.commit();

                        }
                    }
                    posCounter++;
                    pos = posCounter + "";
                }
                catch (JSONException e) {
                    // A malformed entry stops the scan; if no match was written before it, the
                    // stored list stays as it was.
                    e.printStackTrace();
                    break;
                }

            }

        }

    }

    /**
     * The focused left item: after leftFragmentSelection at most one of these is set, either the
     * checkbox or the list's add button.
     */
    CheckBox previousCheckBox;
    ImageView previousAddButton;


    /**
     * leftFragmentSelection
     * Face animatia de focus pe butonul de add sau pe checkboxuri, dupa
     * ce se apasa o tasta precum sus, jos
     *
     * @param index indexul listei din ecranul din stanga
     * @param subIndex indexul elementului din lista
     */
    void leftFragmentSelection(int index, int subIndex) {

        // Expected layout: child 0 of linearLayoutLeft is skipped, and each later child wraps a
        // LinearLayout whose child 0 is the header (title TextView at index 1), child 1 holds the
        // item rows and child 2 is the add ImageView. The list type is recognised by comparing the
        // title with string resources.
        LinearLayout linearLayoutLeft = findViewById(R.id.linearLayoutLeft);
        int childCount = linearLayoutLeft.getChildCount();

        // Clears the previous highlight, focus target and list type before choosing the new
        // target.
        previousListType = -1;

        if (previousAddButton != null) {
            previousAddButton.setBackgroundColor(Color.parseColor("#0012489e"));
            previousAddButton = null;
        }
        previousCheckBox = null;
        if (currentListIsEmpty) {
            currentListIsEmpty = !currentListIsEmpty;
        }


        // A negative subIndex means the cursor moved above the first item: go to the previous list
        // with 99999 marking its last entry, or clamp to the first item of list 0.
        if (subIndex < 0) {
            if (index > 0) {
                index--;
                subIndex = 99999;
            }
            else {
                index = 0;
                subIndex = 0;
            }

        }

        // indexLeft is clamped to childCount − 2, the last list index once child 0 is skipped;
        // with 4 children, lists 0 to 2 are valid.
        indexLeft = Math.min(index, Math.max(0, linearLayoutLeft.getChildCount() - 2));
        subindexLeft = subIndex;


        // Scrolls so the bottom of child indexLeft, which is the top edge of the selected list at
        // indexLeft + 1, sits at the top of the view.
        scrollViewLeft.smoothScrollTo(0, linearLayoutLeft.getChildAt(Math.min(indexLeft, linearLayoutLeft.getChildCount())).getBottom());

        // lista selectata este copilul urmator dupa indexLeft
        int pos = indexLeft + 1;
        if (pos < childCount + 1) {
            LinearLayout outter = (LinearLayout) linearLayoutLeft.getChildAt(pos);

            LinearLayout linearLayout = (LinearLayout) outter.getChildAt(0);

            LinearLayout linearLayoutCheckboxes = (LinearLayout) linearLayout.getChildAt(1);
            LinearLayout list_header = (LinearLayout) linearLayout.getChildAt(0);
            CheckBox checkBox = null;
            TextView textView = (TextView) list_header.getChildAt(1);

            if (linearLayoutCheckboxes.getChildCount() >= 0) {

                // The 99999 marker becomes the row count, which the branch further down treats as
                // the add button.
                if (subIndex == 99999) {
                    //select the last item
                    subIndex = linearLayoutCheckboxes.getChildCount();
                    subindexLeft = subIndex;
                }

                // With n rows: indices below n − 1 are checkbox rows; n − 1 is the last row or the
                // add image; n is the add button; anything beyond goes to the next list. For
                // example, with 3 rows, 0 and 1 are checkboxes, 2 the last row, 3 add, and 4 moves
                // on.
                if (subIndex < linearLayoutCheckboxes.getChildCount() - 1) {
                    if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.reminder))) {
                        LinearLayout innerLinearLayout = (LinearLayout) linearLayoutCheckboxes.getChildAt(subIndex);
                        LinearLayout linearLayout2 = (LinearLayout) innerLinearLayout.getChildAt(0);
                        // The checkbox sits at child 1 of each row's first inner layout.
                        checkBox = (CheckBox) linearLayout2.getChildAt(1);
                    }
                    else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.todo)) ||
                            textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.shopping_list))) {
                        LinearLayout innerLinearLayout = (LinearLayout) linearLayoutCheckboxes.getChildAt(subIndex);
                        LinearLayout linearLayout2 = (LinearLayout) innerLinearLayout.getChildAt(0);
                        checkBox = (CheckBox) linearLayout2.getChildAt(1);
                    }
                    if (checkBox != null) {
                        checkBox.requestFocus();
                        previousCheckBox = checkBox;
                        if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.reminder))) {
                            previousListType = 1;
                        }
                        else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.todo))) {
                            previousListType = 2;
                        }
                        else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.shopping_list))) {
                            previousListType = 3;
                        }
                    }

                }
                else if (subIndex == linearLayoutCheckboxes.getChildCount() - 1) {
                    if (linearLayoutCheckboxes.getChildAt(subIndex) instanceof ImageView) {
                        ImageView imageView = (ImageView) linearLayout.getChildAt(2);
                        imageView.requestFocus();
                        imageView.setBackgroundColor(Color.parseColor("#6612489e"));
                        previousAddButton = imageView;
                        if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.reminder))) {
                            previousListType = 1;
                        }
                        else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.todo))) {
                            previousListType = 2;
                        }
                        else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.shopping_list))) {
                            previousListType = 3;
                        }
                    }
                    else if (linearLayoutCheckboxes.getChildAt(subIndex) instanceof LinearLayout) {
                        LinearLayout innerLinearLayout = (LinearLayout) linearLayoutCheckboxes.getChildAt(subIndex);
                        LinearLayout linearLayout2 = (LinearLayout) innerLinearLayout.getChildAt(0);
                        checkBox = (CheckBox) linearLayout2.getChildAt(1);
                        if (checkBox != null) {
                            checkBox.requestFocus();
                            previousCheckBox = checkBox;
                            if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.reminder))) {
                                previousListType = 1;
                            }
                            else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.todo))) {
                                previousListType = 2;
                            }
                            else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.shopping_list))) {
                                previousListType = 3;
                            }

                        }
                        else {
                            // A last row without a checkbox marks the list as empty: the add
                            // button takes focus, currentListIsEmpty is set and subindexLeft is
                            // fixed at 1.
                            ImageView imageView = (ImageView) linearLayout.getChildAt(2);
                            imageView.requestFocus();
                            imageView.setBackgroundColor(Color.parseColor("#6612489e"));
                            previousAddButton = imageView;

                            currentListIsEmpty = true;
                            subindexLeft = 1;
                            if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.reminder))) {
                                previousListType = 1;
                            }
                            else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.todo))) {
                                previousListType = 2;
                            }
                            else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.shopping_list))) {
                                previousListType = 3;
                            }
                        }
                    }

                }
                else if (subIndex == linearLayoutCheckboxes.getChildCount()) {

                    ImageView imageView = (ImageView) linearLayout.getChildAt(2);
                    imageView.requestFocus();
                    imageView.setBackgroundColor(Color.parseColor("#6612489e"));
                    previousAddButton = imageView;
                    if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.reminder))) {
                        previousListType = 1;
                    }
                    else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.todo))) {
                        previousListType = 2;
                    }
                    else if (textView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.shopping_list))) {
                        previousListType = 3;
                    }
                }
                else {
                    // Past the end, the cursor moves to the first row of the next list if there is
                    // one; otherwise it steps back one row by recursing into this same list.
                    if (pos < linearLayoutLeft.getChildCount() - 1) {
                        indexLeft = pos;
                        subindexLeft = 0;
                        leftFragmentSelection(pos, 0);
                    }
                    else {
                        subindexLeft = subIndex - 1;
                        leftFragmentSelection(indexLeft, subindexLeft);
                    }
                }
            }
        }

    }

    /**
     * sendText
     * Trimite textul introdus ca si comanda
     *
     * @param v
     */
    public void sendText(View v) {
        // Sends the field's text, clears it and moves focus to the preferences icon, then hides
        // the keyboard for whichever view holds focus at that point.
        voiceManager.textCommand(editText.getText().toString());

        editText.setText("");
        findViewById(R.id.preferences_icon).requestFocus();

        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {

            InputMethodManager inputManager = (InputMethodManager)
                    this.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                    0);
        }
    }

    /**
     * sendTextNoClear
     * Actioneaza similar cu sendText dar fara a muta focusul pe iconita de preferinte
     *
     * @param v
     */
    public void sendTextNoClear(View v) {
        // Same as sendText but focus stays where it was, so the keyboard is hidden for the
        // currently focused view.
        voiceManager.textCommand(editText.getText().toString());

        editText.setText("");

        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {

            InputMethodManager inputManager = (InputMethodManager)
                    this.getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                    0);
        }
    }

    /**
     * switchSpeak
     * Schimba intre tastatura si speak
     *
     * @param view
     */
    public void switchSpeak(View view) {
        // GONE removes the typing row from the layout, while the joystick newline path uses
        // INVISIBLE, which keeps its space.
        closeKeyboard();

        view_speak.setVisibility(View.VISIBLE);
        allview_button.requestFocus();
        view_type.setVisibility(View.GONE);

    }

    /**
     * switchType
     * Schimba intre tastatura si type
     *
     * @param view
     */
    public void switchType(View view) {
        // Recentres on the center column so the text field is on screen, then forces the soft
        // keyboard open for it.
        editText.setText("");
        view_type.setVisibility(View.VISIBLE);
        editText.requestFocus();
        view_speak.setVisibility(View.GONE);
        horizontalScrollView.scrollTo(screenWidth, 0);
        editText.requestFocus();
        showKeyboard();

    }

    /**
     * showKeyboard
     * Arata tastatura la click
     */
    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * closeKeyboard
     * Inchide tastatura la click
     */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    public void openMarket(View v) {
        Intent openMarket = new Intent(MainActivity.this, ShopActivity.class);
        startActivity(openMarket);
    }

    /**
     * killMe
     * Reporneste aplicatia
     *
     * @param v
     */
    public void killMe(View v) {
        // Restarts the app: an alarm 100 ms ahead fires the launch intent and System.exit ends the
        // process; if any link in that chain is missing, it is only logged and the app keeps
        // running. The local mContext shadows the static field and holds the application context.
        Context mContext = getApplicationContext();

        try {
            if (null != mContext) {
                PackageManager mPackageManager = mContext.getPackageManager();
                if (null != mPackageManager) {
                    Intent mStartActivity = mPackageManager.getLaunchIntentForPackage(mContext.getPackageName());
                    if (null != mStartActivity) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // FLAG_CANCEL_CURRENT replaces any pending intent already registered under
                        // this request code.
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, mPendingIntentId, mStartActivity,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                    else {
                        Log.e("Errx", "Was not able to restart application, mStartActivity null");
                    }
                }
                else {
                    Log.e("Errx", "Was not able to restart application, PM null");
                }
            }
            else {
                Log.e("Errx", "Was not able to restart application, Context null");
            }
        }
        catch (Exception ex) {
            Log.e("Errx", "Was not able to restart application");
        }


    }

    /**
     * switchTypeStatic
     * Ascunde zona de speak si afiseaza zona de scriere
     */
    public static void switchTypeStatic() {
        // After 250 ms swaps the rows through the static view copies, which belong to the most
        // recently created activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sViewSpeak.setVisibility(View.GONE);
                sViewType.setVisibility(View.VISIBLE);

            }
        }, 250);

    }

    /**
     * Pulses the view between startScale and endScale around its centre. The repeat count is 2000
     * / animLength, so animLength must be non-zero; 1000 ms gives 2 repeats, three runs and about
     * three seconds in all, and fillAfter keeps the last scale.
     */
    public void scaleView(View v, float startScale, float endScale, long animLength, Interpolator inter) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f // Pivot point of Y scaling
        );
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setRepeatCount((int) (2000 / animLength));

        anim.setInterpolator(inter);

        anim.setDuration(animLength);

        v.startAnimation(anim);

    }

    /**
     * startAnimation
     * Porneste animatia de ascultare a butonului de record
     */
    public void startAnimation() {
        // Listening pulse: the rings scale from 0.6 to 0.75 and 0.82, smaller than the 0.7 to 0.92
        // and 1.0 of startFastAnimation, each with its own interpolator.
        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.6f, 0.75f, 1000, new OnListenInterpolator());
        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.6f, 0.82f, 1000, new OnListenInterpolator());
    }

    /**
     * startFastAnimation
     * Porneste animatia dupa inceperea lui onBeginningOfSpeech
     */
    public void startFastAnimation() {
        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.7f, 0.92f, 1000, new OnSpeekInterpolator());
        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.7f, 1.0f, 1000, new OnSpeekInterpolator());
    }

    /**
     * pornesteWifi
     * Porneste conexiunea wifi pe device si deschide setarile wifi
     *
     * @param view
     */
    public void pornesteWifi(View view) {

        // Turns Wi-Fi on and opens the Wi-Fi settings; clearing recordOnResume makes the return to
        // this screen start the hot-word recognizer instead of a recording.
        WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
        recordOnResume = false;
    }

    /**
     * setari
     * Deschide ecranul de setari
     *
     * @param view
     */
    public void setari(View view) {
        // Opens settings; clearing recordOnResume makes the return to this screen start the
        // hot-word recognizer instead of a recording.
        Intent i = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(i);
        recordOnResume = false;
    }

    public static MainActivity mActivity;

    /**
     * Static entry point working on mActivity, the latest created instance; it is null before any
     * onCreate.
     */
    public static void buildAlertMessageNoGPS() {
        AviLocationManager.getInstance(mActivity).buildAlertMessageNoGps(mActivity);
    }

    /**
     * Pause activitatii
     */
    @Override
    protected void onPause() {
        // Clearing activityIsActive first makes any later setupHotWord return early; the
        // recognizer, VoiceManager and media player are released, and isVisible false turns off
        // the visibility-gated parts of the bubble methods, which hideWaitingBubble above still
        // ran with.
        activityIsActive = false;
        hideWaitingBubble();
        HotWordRecognizer.getInstance().destroy();
        voiceManager.destroy();
        isVisible = false;
        PlayMedia.DestroyMediaPlayer();
        super.onPause();
    }

    /**
     * Ce se intampla la distrugerea activitatii
     */
    @Override
    protected void onDestroy() {
        // Pairs with the registration in checkInternet.
        this.unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }

    /**
     * Set during the first-run tutorial resume; the next resume speaks the tutorial text once.
     */
    boolean play_sound_at_second_resume = false;

    public void addTutorial() {

        // Adds the two tutorial strings as assistant messages to VoiceManager's history rather
        // than to the adapter; onResume's setArray then shows them.
        String[] tutorial = new String[2];

        tutorial[0] = getResources().getString(R.string.incearca_o_comanda_apasa);
        tutorial[1] = getResources().getString(R.string.pentru_a_revedea_lista);

        VoiceManager.getInstance().addMessageToHistory(new ChatMessage(tutorial[0], false, System.currentTimeMillis(), "CHAT",
                false, null, null));
        VoiceManager.getInstance().addMessageToHistory(new ChatMessage(tutorial[1], false, System.currentTimeMillis(), "CHAT",
                false, null, null));
    }

    // verifica daca aplicatia are acces la notificari
    private void enableNotifications() {
        // Reads the secure setting that lists enabled notification listeners as colon-separated
        // flattened component names; if any belongs to this package nothing happens, otherwise,
        // and also when the setting is empty or absent, the confirm dialog is shown.
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
                "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return;
                    }
                }
            }
        }
        // daca nu are acces, cerem utilizatorului sa il activeze
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        // OK opens the notification listener settings; Cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage("Please enable NotificationMonitor access")
                .setTitle("Notification Access")
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startActivity(new Intent(
                                        Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));

                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                            }
                        }).create().show();
    }

    /**
     * The adapter of the most recently created activity; null before the first onCreate.
     */
    public static MainHistoryAdapter getAdapter(){
        return adapter;
    }



    /**
     * Static copy of the waiting container, set in setupLayout.
     */
    private static LinearLayout sWaiting;

    /**
     * Only while visible: adds a WaitingSoundFragment into the waiting container and hides
     * suggestions. Each call adds a new fragment, and the hide methods remove every child; an
     * IllegalStateException from the commit is logged.
     */
    public void showWaitingBubbleSound() {

        try {
            if(MainActivity.isVisible) {
                findViewById(R.id.waiting).setVisibility(View.VISIBLE);
                fragmentTransaction = getFragmentManager().beginTransaction();
                waitingSoundFragment = new WaitingSoundFragment();
                fragmentTransaction.add(R.id.waiting, waitingSoundFragment, "bubble").commit();
                try {
                    adapter.hideSuggestions();
                }
                catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    private static WaitingSoundFragment waitingSoundFragment;

    /**
     * Stops the sound fragment through its static flag and empties the container, without touching
     * the suggestions or any activity instance.
     */
    public static void hideWaitingBubbleSoundRecordManager() {

        WaitingSoundFragment.setShouldRun(false);
        if (sWaiting != null) {
            sWaiting.setVisibility(View.GONE);
            if (sWaiting.getChildCount() > 0) {
                sWaiting.removeAllViews();
            }
        }
    }

    /**
     * The view work goes through runOnUiThread, so it is safe to call from the TTS callback thread
     * as well.
     */
    public void hideWaitingBubbleSound() {

        WaitingSoundFragment.setShouldRun(false);
        if (MainActivity.isVisible) {

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        findViewById(R.id.waiting).setVisibility(View.GONE);
                    }
                    catch (Exception e) {

                    }
                    WaitingFragment.shouldRun = false;
                    if (((LinearLayout) findViewById(R.id.waiting)).getChildCount() > 0) {
                        ((LinearLayout) findViewById(R.id.waiting)).removeAllViews();
                    }

                    // Walks back from the newest item to the latest assistant message; suggestions
                    // return only if its JSON has a 'suggestions' key, and a null item ends the
                    // walk.
                    if (adapter.getItem(adapter.getCount() - 1) != null) {
                        ChatMessage currentMessage = (ChatMessage) adapter.getItem(adapter.getCount() - 1);
                        int offset = 2;
                        if (currentMessage != null) {
                            // cautam ultimul mesaj care nu este de la utilizator
                            while (currentMessage.is_from_user()) {
                                currentMessage = (ChatMessage) adapter.getItem(adapter.getCount() - offset);
                                offset++;
                                if (currentMessage == null) {
                                    break;
                                }
                            }
                        }

                            try {

                                if (currentMessage != null && currentMessage.getJsonString() != null
                                        && new JSONObject(currentMessage.getJsonString()).has("suggestions")) {
                                    adapter.showSuggestions();
                                }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        adapter.showSuggestions();
                    }


                    // When VoiceManager reports no open app (0), suggestions are shown regardless
                    // of the check above.
                    if (voiceManager.getOpenApp() == 0) {
                        adapter.showSuggestions();
                    }
                    shouldDisplay = false;
                }
            });

        }
    }



    /**
     * If the stored next time, -1 when absent, is less than ten seconds from now, a new one a day
     * plus ten seconds ahead is saved and the alarm fires in ten seconds; otherwise the alarm uses
     * the stored time. On first run, -1 is below now + 10 s, so the alarm fires in ten seconds.
     */
    public void sendStatisticsOfApps(Context context){
        Calendar calendar = Calendar.getInstance();
        long nextSendStatisticsMillis = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getLong("nextStatisticsMillis", -1);
        if (nextSendStatisticsMillis < calendar.getTimeInMillis()+10000) { // set alarm in future
            SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            nextSendStatisticsMillis = calendar.getTimeInMillis()+10000 + AlarmManager.INTERVAL_DAY;
            editor.putLong("nextStatisticsMillis", nextSendStatisticsMillis);
            editor.commit();
            sendStatisticsOfAppsRequest(context, true);
        }
        else {
            sendStatisticsOfAppsRequest(context, false);
        }
    }


    public void sendStatisticsOfAppsRequest(Context context, boolean shouldReset){
        Intent myIntent = new Intent(context, StatisticsBroadcastReceiver.class);
        long timeInMillis = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getLong("nextStatisticsMillis", -1);
        if(shouldReset ){
            timeInMillis = System.currentTimeMillis() + 10000;
        }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent, so each call
        // replaces the earlier alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 13133, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        PendingIntent pendingAlarmIntent = PendingIntent.getActivity(context, 13134,
        new Intent(context, StatisticsBroadcastReceiver.class),
         PendingIntent.FLAG_UPDATE_CURRENT);

        // setAlarmClock fires at the exact time, even while the device is idle.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeInMillis, pendingAlarmIntent), pendingIntent);
    }

    /**
     * Only while visible: shows the typing bubble fragment and hides suggestions; hasShownBubbles
     * lets hideWaitingBubble skip its work when no bubble was shown. Callers catch
     * IllegalStateException from the commit.
     */
    public void showWaitingBubble() {

        // deschide waiting
        if(MainActivity.isVisible) {
            hasShownBubbles = true;

            findViewById(R.id.waiting).setVisibility(View.VISIBLE);
            fragmentTransaction = getFragmentManager().beginTransaction();
            waitingFragment = new WaitingFragment();
            fragmentTransaction.add(R.id.waiting, waitingFragment, "bubble").commit();
            adapter.hideSuggestions();
        }
    }
    boolean hasShownBubbles = false;

    /**
     * The removal runs once per shown bubble. Suggestions come back only if the newest assistant
     * message has a 'suggestions' key and shouldDisplay is clear; when shouldDisplay is set, it is
     * cleared and the sound bubble replaces the typing bubble.
     */
    public void hideWaitingBubble() {

        if(MainActivity.isVisible) {
            if (hasShownBubbles) {
                hasShownBubbles = false;

                try {
                    findViewById(R.id.waiting).setVisibility(View.GONE);
                }
                catch (Exception e) {

                }

                WaitingFragment.shouldRun = false;
                if (((LinearLayout) findViewById(R.id.waiting)).getChildCount() > 0) {
                    ((LinearLayout) findViewById(R.id.waiting)).removeAllViews();
                }
                if (adapter.getItem(adapter.getCount() - 1) != null) {
                    ChatMessage currentMessage = (ChatMessage) adapter.getItem(adapter.getCount() - 1);
                    // Looks back one step only: if the newest item is the user's, the item before
                    // it is checked.
                    if (currentMessage.is_from_user()) {
                        currentMessage = (ChatMessage) adapter.getItem(adapter.getCount() - 2);
                    }
                    try {
                        if (currentMessage != null && currentMessage.getJsonString() != null &&
                                new JSONObject(currentMessage.getJsonString()).has("suggestions") && shouldDisplay == false) {
                            adapter.showSuggestions();
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else if (shouldDisplay == false) {
                    adapter.showSuggestions();
                }
            }
        }
        if (shouldDisplay) {
            shouldDisplay = false;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.hideSuggestions();
                    showWaitingBubbleSound();
                }
            });
        }
    }

    /**
     * Static route to hideWaitingBubble on the latest instance; mActivity must already have been
     * set by onCreate.
     */
    public static void destroyWaitingBubble() {

        mActivity.hideWaitingBubble();

    }

    public void addProfileView() {


    }
}
