/*
 * Shows a TV programme screen: nine rows built from a JSON payload, a YouTube player for the
 * featured programme, voice or typed commands, reminders, a full channel schedule, a details view
 * fetched by id, and casting of the chosen video id to a Cast receiver. Nearly all state is
 * static, and public static setters let other classes change it: setMainJsn rebuilds the rows on
 * the UI thread, setRoute and setHasDevice mark a chosen cast route, and changeVideo swaps the
 * playing id. onCreate stores the instance and reads the intent extras before makeTheSetup runs.
 * makeTheSetup fills the live-video fields that handleNewTextbox, alarma and the cast channel read
 * later. Dates are parsed as local yyyy-MM-dd'T'HH:mm:ss strings.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.broadcast.ReminderBroadcastReceiver;
import allview.allviewassistant.list_adapters.ActorsAdapter;
import allview.allviewassistant.list_adapters.MainActorsAdapter;
import allview.allviewassistant.list_adapters.MainTvAdapter;
import allview.allviewassistant.list_adapters.ProgramTvAdapter;
import allview.allviewassistant.list_adapters.TvAdapter;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.VoiceManagerListener;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the YouTube base activity so a YouTubePlayerView can be initialised inside it; its own
 * onMessageReceived, like the nested channel's, leaves incoming cast messages unhandled.
 */
public class ProgramTvActivity extends YouTubeBaseActivity implements Cast.MessageReceivedCallback {
    /**
     * hasDevice means a cast device was asked for, through the "device" extra, setHasDevice or
     * cast(). sRouteWasSet means a concrete route was chosen; setRoute sets it, and
     * disconnectFromCast and each onCreate clear it. Only when both are true does changeVideo cue
     * locally and hand the id to the receiver.
     */
    private static boolean hasDevice, sRouteWasSet;

    /**
     * Stored and returned by the accessors below; nothing else in this class reads it.
     */
    private static TvAdapter.Tv previousSelectedElement;

    // youtube player
    static YouTubePlayerView youTubePlayerView;
    /**
     * Stays null until a playNewVideo initialisation succeeds; changeVideo reads that null to
     * choose between reusing the player and initialising a new one.
     */
    static YouTubePlayer mYouTubePlayer;
    /**
     * Stream address passed to the cast receiver by buildMediaInfo when a session connects; the
     * programme's own video id travels separately over the custom channel.
     */
    String url = "https://v3.iw.ro/video/v/ZmlsZVNvdXJjZT1odHRwJTNBJTJGJTJG/c3RvcmFnZTA3dHJhbnNjb2Rlci5yY3Mt/cmRzLnJvJTJGc3RvcmFnZSUyRjIwMTcl/MkYwNyUyRjEwJTJGNzk2OTYyXzc5Njk2/Ml8xMF83dHJlbi5tcDQuNDgwcC5tcDQm/ZnI9MSZoYXNoPTU5NDI2MjU0NDNjZjczYTAxODQ4MmMzODA5MmNkMDZk.mp4.480p.mp4";
    /**
     * Set to true by every makeTheSetup run; within this class it is only read through
     * getIsFirstElementBigger.
     */
    public static boolean isFirstElementBigger;
    /**
     * Application context stored in onCreate; the static helpers parseTime and setsViewOfLiveVideo
     * read resources through it, so they need an onCreate to have run first.
     */
    public static Context context;

    private MediaRouter.Callback mMediaRouterCallback;
    private static CastSession mCastSession;

    private MediaRouteSelector mMediaRouteSelector;
    public static MediaRouter mMediaRouter;

    /**
     * Created lazily by startCustomMessageChannel and reset to null after a failed send, so the
     * next call builds a fresh one.
     */
    private static HelloWorldChannel mHelloWorldChannel;

    /**
     * The most recently built adapter; makeTheSetup, the details view and the schedule view each
     * reassign it.
     */
    public static MainTvAdapter mainTvAdapter;
    /**
     * The row adapters from the latest makeTheSetup, in row order, for resetAllSelectedItems to
     * walk; a row whose JSON fails to parse adds no entry.
     */
    public static ArrayList<MainTvAdapter> mainTvAdapterArray;
    static RelativeLayout featuredLayout;
    private JSONObject firstElement;
    static TextView currentVideo;
    /**
     * Describe the featured programme. A null or "-" start date means it has no schedule times,
     * which makes getVideoTime return -2 and the banner show just the name.
     */
    private static String sNameOfLiveVideo, sLocationOfLiveVideo, sDateOfLiveVideo, sDateEndOfLiveVideo, sVideoId,
            sTitleOfLiveVideo;
    /**
     * Fixed request codes: because alarma reuses them with FLAG_UPDATE_CURRENT, a new reminder
     * replaces the pending one instead of adding a second alarm.
     */
    public static int REMINDER_REQUEST_CODE = 724, REMINDER_REQUEST_CODE_EDIT = 725;

    /**
     * The adapter and position last highlighted; setPreviousTvAdapter redraws that position before
     * the adapter is replaced.
     */
    private static TvAdapter previousTvAdapter;
    private static int previousTvAdapterIndex;
    /**
     * sRouteId is matched case-insensitively against MediaRouter route ids in connectToCastDevice;
     * sRouteName is only stored.
     */
    private static String sRouteName, sRouteId;

    public static Activity activity;
    static TextView noProgrammeText;
    /**
     * The row item currently enlarged as live and its progress bar, swapped together by
     * setsViewOfLiveVideo.
     */
    private static View sViewOfLiveVideo;
    private static ProgressBar sPb;

    /**
     * Text shown at the top of the screen; wasInputFromVoice decides whether makeTheSetup types it
     * out gradually or sets it at once.
     */
    static String lastMessageText;
    static TextView textViewNew;
    static boolean wasInputFromVoice;

    /**
     * mCastContext stays null when makeTheSetup never ran, as in the fullscreen branch, which is
     * why onDestroy checks it; mSelectedDevice is updated only by MyMediaRouterCallback.
     */
    private CastContext mCastContext;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastDevice mSelectedDevice;

    EditText editText;
    ImageView send_button;
    ImageView allview_button_bg;
    ImageView allview_button_bg2;
    ImageView allview_button_small;

    /**
     * Id sent to the details endpoint; while it is null the description panel stays hidden.
     */
    static String elasticId;

    private static String filledText;
    /**
     * Sentence rebuilt by parseTimeForMillis on each getVideoTime call and shown by
     * handleNewTextbox.
     */
    private static String videoInfo;
    /**
     * One layout per channel that has scheduled items, rebuilt on each programRequest and handed
     * to ProgramTvAdapter.
     */
    static ArrayList<RelativeLayout> sRelativeViewCanale;
    LinearLayout view_speak, view_type;
    VoiceManager voiceManager;
    static ScrollView scrollView;
    static TextView titlu;
    /**
     * Both lists hold the nine rows and their header images in the same order as the "results"
     * array, since makeTheSetup indexes all three with the same i.
     */
    static ArrayList<ListView> listView;
    static ArrayList<ImageView> listHeader;
    static String APP_ID;
    /**
     * Set in onCreate; the static entry points setMainJsn and setRoute reach the live screen
     * through getInstance.
     */
    private static ProgramTvActivity ourInstance;

    /**
     * Returns the screen stored by the latest onCreate.
     */
    public static ProgramTvActivity getInstance() {
        if (ourInstance == null) {
            ourInstance = new ProgramTvActivity();
        }
        return ourInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so static callbacks arriving during setup already reach
        // this screen.
        ourInstance = this;
        activity = this;

        // Stays empty when there is no "js" extra or it fails to parse; makeTheSetup then throws a
        // JSONException in each of its nine iterations, each caught, so every row keeps no
        // adapter.
        JSONObject initialJSON = new JSONObject();
        // Cast state is reset on every creation, so a route chosen for an earlier screen is not
        // reused until setRoute runs again.
        sRouteWasSet = false;
        hasDevice = false;
        previousTvAdapter = null;
        previousTvAdapterIndex = 0;

        super.onCreate(savedInstanceState);

        MainActivity.setTheme(this);
        if (showsProgram()) {
            // inițializează app-ul cu intent-ul potrivit
            context = getApplicationContext();
            final Intent intent = getIntent();
            Bundle extras = getIntent().getExtras();
            // Only the presence of the "device" extra decides hasDevice.
            if (intent.hasExtra("device")) {
                extras.getString("device");
                hasDevice = true;
            } else {
                hasDevice = false;
            }
            // Cleared so the details view cannot fetch the previous screen's programme before
            // makeTheSetup sets a new id.
            elasticId = null;
            if (intent.hasExtra("js")) {
                try {
                    initialJSON = new JSONObject(extras.getString("js"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (intent.hasExtra("lastMessageText")) {
                lastMessageText = extras.getString("lastMessageText");
            }
            // Defaults to false so the incoming text appears at once unless the caller says it
            // came from voice.
            if (intent.hasExtra("wasInputFromVoice")) {
                wasInputFromVoice = extras.getBoolean("wasInputFromVoice");
            } else {
                wasInputFromVoice = false;
            }

            setContentView(R.layout.activity_tv);
            overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

            youTubePlayerView = findViewById(R.id.player_youtube);
            view_speak = findViewById(R.id.view_speak);
            view_type = findViewById(R.id.view_type);
            editText = findViewById(R.id.editText);
            allview_button_small = findViewById(R.id.allview_button_small);
            send_button = findViewById(R.id.send_button);
            textViewNew = findViewById(R.id.editTextNew);
            scrollView = findViewById(R.id.mainScroll);
            currentVideo = findViewById(R.id.currentVideo);
            allview_button_bg = findViewById(R.id.allview_button_bg);
            allview_button_bg2 = findViewById(R.id.allview_button_bg2);

            // The order here must match the "results" array, since row i of the JSON fills list
            // i+1 and header i+1.
            listView = new ArrayList<>();
            listView.add(findViewById(R.id.list1));
            listView.add(findViewById(R.id.list2));
            listView.add(findViewById(R.id.list3));
            listView.add(findViewById(R.id.list4));
            listView.add(findViewById(R.id.list5));
            listView.add(findViewById(R.id.list6));
            listView.add(findViewById(R.id.list7));
            listView.add(findViewById(R.id.list8));
            listView.add(findViewById(R.id.list9));

            listHeader = new ArrayList<>();
            listHeader.add(findViewById(R.id.leftimg1));
            listHeader.add(findViewById(R.id.leftimg2));
            listHeader.add(findViewById(R.id.leftimg3));
            listHeader.add(findViewById(R.id.leftimg4));
            listHeader.add(findViewById(R.id.leftimg5));
            listHeader.add(findViewById(R.id.leftimg6));
            listHeader.add(findViewById(R.id.leftimg7));
            listHeader.add(findViewById(R.id.leftimg8));
            listHeader.add(findViewById(R.id.leftimg9));

            featuredLayout = findViewById(R.id.relative_1);
            noProgrammeText = findViewById(R.id.invisibleTextview);
            titlu = findViewById(R.id.titlu);

            // Focusing the input clears any previous command so a new one starts blank.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        editText.setText("");
                    }
                }
            });
            // Read before makeTheSetup, which builds the MediaRouteSelector from this cast
            // application id.
            APP_ID = getResources().getString(R.string.app_id);
            makeTheSetup(initialJSON, false);
        } else {
            // Fullscreen branch: no rows are built, and it plays sVideoId, which, being static,
            // still holds the id set by an earlier setup in this process.
            setContentView(R.layout.activity_tv_landscape);
            overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

            context = getApplicationContext();
            youTubePlayerView = findViewById(R.id.player_youtube);
            playNewVideoFullscreen(sVideoId);
        }

        // In the fullscreen branch editText is never looked up, so this call returns early.
        handleTextChangedEvent();
    }

    /**
     * True when onCreate builds the programme screen (rows and player) rather than the fullscreen
     * player. ProgramTvActivityLandscape always builds the programme screen.
     */
    protected boolean showsProgram() {
        // True in portrait, or when the "avi" preference "device_portrait_landscape" equals the
        // portrait constant; its default of 0 matches neither orientation constant, so without it
        // only the real orientation counts.
        return (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) || (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_portrait_landscape", 0) == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Redraws the old adapter at the index stored so far, then replaces the adapter. Callers must
     * therefore set the new index after this call; setting it first would redraw the old adapter
     * at the new position.
     */
    public static void setPreviousTvAdapter(TvAdapter adapter) {
        if (getPreviousTvAdapter() != null) {
            previousTvAdapter.notifyItemChanged(getPreviousTvAdapterIndex());
        }
        previousTvAdapter = adapter;
    }

    public static TvAdapter getPreviousTvAdapter() {
        return previousTvAdapter;
    }

    public static void setPreviousTvAdapterIndex(int index) {
        previousTvAdapterIndex = index;
    }

    public static int getPreviousTvAdapterIndex() {
        return previousTvAdapterIndex;
    }

    /**
     * Clears the flag on every item of every row adapter but notifies none of them, so the change
     * shows only when the rows next rebind. Needs makeTheSetup to have created mainTvAdapterArray.
     */
    public static void resetAllSelectedItems() {
        for (int i = 0; i < mainTvAdapterArray.size(); i++) {
            MainTvAdapter mainTvAdapterTemp = mainTvAdapterArray.get(i);
            for (int j = 0; j < mainTvAdapterTemp.getCount(); j++) {
                mainTvAdapterTemp.getItem(j).isSelectedElement = false;
            }
        }
    }

    public static void setPreviousSelectedElement(TvAdapter.Tv elementSelected) {
        previousSelectedElement = elementSelected;
    }

    public static TvAdapter.Tv getPreviousSelectedElement() {
        return previousSelectedElement;
    }

    /**
     * Also tries to connect straight away; connectToCastDevice does nothing until a route has been
     * set.
     */
    public static void setHasDevice(boolean b) {
        hasDevice = b;
        connectToCastDevice();
    }

    /**
     * makeTheSetup touches views, so it is posted to the UI thread; updateLayout true makes it
     * swap the video in the existing player instead of initialising one.
     */
    public static void setMainJsn(final JSONObject jsn) {
        ProgramTvActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgramTvActivity.getInstance().makeTheSetup(jsn, true);
            }
        });
    }

    public static void setIsFirstElementBigger(boolean b) {
        isFirstElementBigger = b;
    }

    public static boolean getIsFirstElementBigger() {
        return isFirstElementBigger;
    }

    /**
     * Rebuilds the nine rows from jsn "results", picks the featured programme, starts or swaps its
     * video and registers the cast listeners. Each row is handled in its own try, so a malformed
     * or missing row only skips that row: with seven entries, get(7) and get(8) throw and lists 8
     * and 9 keep whatever adapter they had.
     */
    public void makeTheSetup(JSONObject jsn, boolean updateLayout) {
        //casting and youtube player init
        mainTvAdapterArray = new ArrayList<MainTvAdapter>();

        // A device was asked for but no route chosen yet, so the route picker opens two seconds
        // later.
        if (hasDevice && !sRouteWasSet) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(ProgramTvActivity.this, CastActivity.class);
                    startActivity(i);
                }
            }, 2000);
        }
        // Voice replies are typed out in chunks; typed commands show the text at once.
        if (!wasInputFromVoice) {
            textViewNew.setText(lastMessageText);
        } else {
            progressiveText(textViewNew, lastMessageText);
        }

        // Reset on each run so an empty first row from an earlier payload does not keep the
        // featured area hidden.
        featuredLayout.setVisibility(View.VISIBLE);
        noProgrammeText.setVisibility(View.GONE);
        setIsFirstElementBigger(true);

        //initializing the adapter
        for (int i = 0; i < 9; i++) {
            // Only the adapter of row 0 gets modifyLayoutParams set to true.
            boolean modifyLayoutParams = false;
            if (i == 0) {
                modifyLayoutParams = true;
            }
            ArrayList<TvAdapter.Tv> listOfItems = new ArrayList<TvAdapter.Tv>();
            // Each adapter starts from one placeholder item with empty strings and "-" dates; the
            // row JSON is passed separately.
            listOfItems.add(new TvAdapter.Tv("", "", "", "", "", "-", "-", false));

            try {
                JSONArray results_array = jsn.getJSONArray("results");

                mainTvAdapter = new MainTvAdapter(this, listOfItems, context, (JSONObject) results_array.get(i), modifyLayoutParams);
                mainTvAdapterArray.add(mainTvAdapter);

                // Always read from row 0, so iterations 0 and 1 both test whether the first row is
                // empty.
                JSONArray firstRowResults = ((JSONObject) results_array.get(0)).getJSONArray("results");
                boolean showOnAdapter = true, showTextOnPage = false;
                // An empty first row hides featuredLayout, shows noProgrammeText, and keeps row
                // 0 out of its list.
                if (i == 0 || i == 1) {
                    // The first row counts as empty when it holds a single entry whose text is
                    // shorter than three characters: "{}" has length 2 and counts, while {"a":1}
                    // does not. The featured area is then replaced by the no-programme text.
                    if (firstRowResults.length() == 1 && (firstRowResults.get(0).toString()).length() < 3) {
                        showOnAdapter = false;
                        showTextOnPage = true;
                        featuredLayout.setVisibility(View.GONE);
                        noProgrammeText.setVisibility(View.VISIBLE);
                    }
                }
                // On iteration 1 with an empty first row, row 1 still gets its adapter and also
                // supplies the featured programme below.
                if (i == 1 && showTextOnPage) {
                    showOnAdapter = true;
                }

                // when the first row is empty, the data of the second row is used
                if ((i == 0 && showOnAdapter) || (i == 1 && showTextOnPage)) { //aici se pune data de la 1st
                    // The featured programme is the first item of the chosen row; "name" and
                    // "youtube_id" are required, or the JSONException skips the rest of this row.
                    firstElement = (JSONObject) ((JSONObject) results_array.get(i)).getJSONArray("results").get(0);
                    titlu.setText(firstElement.getString("name"));
                    // Without "time_start" the start date becomes null, so getVideoTime returns -2
                    // and the banner shows only the name; the end date and location keep their
                    // earlier values.
                    if (firstElement.has("time_start")) {
                        sDateOfLiveVideo = (firstElement.getString("time_start"));
                        sTitleOfLiveVideo = (firstElement.getString("name"));
                        sDateEndOfLiveVideo = (firstElement.getString("time_stop"));
                        sLocationOfLiveVideo = (firstElement.getString("location"));
                    } else {
                        sDateOfLiveVideo = null;
                    }
                    String youtubeID = (firstElement.getString("youtube_id"));
                    setVideoId(youtubeID);
                    if (firstElement.has("elastic_id")) {
                        elasticId = firstElement.getString("elastic_id");
                    } else {
                        elasticId = null;
                    }

                    // The first setup initialises the player; payloads posted later through
                    // setMainJsn swap the video in the existing one.
                    if (!updateLayout) {
                        playNewVideo(youtubeID);
                    } else {
                        changeVideo(youtubeID);
                    }

                    // Name, location and end are stored before setsDateOfLiveVideo, because that
                    // setter redraws the banner and needs all of them current.
                    setsNameOfLiveVideo(firstElement.getString("name"));

                    if (firstElement.has("time_start")) {
                        setsLocationOfLiveVideo(firstElement.getString("location"));
                        setsDateEndOfLiveVideo(firstElement.getString("time_stop"));
                        setsDateOfLiveVideo(firstElement.getString("time_start"));
                    }
                }

                // Maps each row_id to its header drawable, "desene" to the animatie image; any
                // other id leaves the header's current image.
                if (((JSONObject) results_array.get(i)).getString("row_id").equalsIgnoreCase("urmeaza")) {
                    listHeader.get(i).setImageResource(R.drawable.urmeaza);
                } else if (((JSONObject) results_array.get(i)).getString("row_id").equalsIgnoreCase("filme")) {
                    listHeader.get(i).setImageResource(R.drawable.filme);
                } else if (((JSONObject) results_array.get(i)).getString("row_id").equalsIgnoreCase("seriale")) {
                    listHeader.get(i).setImageResource(R.drawable.seriale);
                } else if (((JSONObject) results_array.get(i)).getString("row_id").equalsIgnoreCase("emisiuni")) {
                    listHeader.get(i).setImageResource(R.drawable.emisiuni);
                } else if (((JSONObject) results_array.get(i)).getString("row_id").equalsIgnoreCase("stiri")) {
                    listHeader.get(i).setImageResource(R.drawable.stiri);
                } else if (((JSONObject) results_array.get(i)).getString("row_id").equalsIgnoreCase("sport")) {
                    listHeader.get(i).setImageResource(R.drawable.sport);
                } else if (((JSONObject) results_array.get(i)).getString("row_id").equalsIgnoreCase("muzica")) {
                    listHeader.get(i).setImageResource(R.drawable.muzica);
                } else if (((JSONObject) results_array.get(i)).getString("row_id").equalsIgnoreCase("desene")) {
                    listHeader.get(i).setImageResource(R.drawable.animatie);
                } else if (((JSONObject) results_array.get(i)).getString("row_id").equalsIgnoreCase("retete")) {
                    listHeader.get(i).setImageResource(R.drawable.retete);
                }

                // With an empty first row, list 1 is not given the new adapter.
                if (i == 0) {
                    if (showOnAdapter) {
                        listView.get(i).setAdapter(mainTvAdapter);
                    }
                } else {
                    listView.get(i).setAdapter(mainTvAdapter);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // If getting the shared CastContext throws, mCastContext stays null and the listener
        // registration below fails into its own catch.
        try {
            mCastContext = CastContext.getSharedInstance(this);
            mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            setupCastListener();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //chromecast init
        mMediaRouter = MediaRouter.getInstance(context);
        mMediaRouteSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(APP_ID))
                .build();

        mMediaRouterCallback = new MyMediaRouterCallback();
        try {
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
            // The screen's one session listener is registered once, however often the setup runs.
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
            mCastContext.getSessionManager().addSessionManagerListener(
                    mSessionManagerListener, CastSession.class);

            // Retries the current session in case none existed before the listener was registered.
            if (mCastSession == null) {
                mCastSession = mCastContext.getSessionManager().getCurrentCastSession();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Redraws the banner after the live-video fields have been set for this payload.
        handleNewTextbox();
    }

    /**
     * getVideoTime rebuilds videoInfo as a side effect, so it must run before videoInfo is read.
     * Code -2 shows the bare name; the other codes show that sentence.
     */
    public static void handleNewTextbox() {
        int startTime = getVideoTime();
        if (startTime == -2) {
            currentVideo.setText(sNameOfLiveVideo);
        } else if (startTime == 0 || startTime == -1) {
            currentVideo.setText(videoInfo);
        } else {
            currentVideo.setText(videoInfo);
        }
    }

    /**
     * Returns -2 with no schedule times or on a parse failure, 0 while the programme is airing, 1
     * before it starts, and -1 after it ends.
     */
    public static int getVideoTime() {
        if (sDateOfLiveVideo == null || sDateOfLiveVideo.equalsIgnoreCase("-")) {
            return -2;
        }
        return parseTimeForMillis(ProgramTvActivity.sDateOfLiveVideo, sDateEndOfLiveVideo);
    }

    public static void setsRouteWasSet(boolean b) {
        sRouteWasSet = b;
    }

    /**
     * The voice manager is set up again on each resume with this screen's listener. Only messages
     * from the user update lastMessageText, but every message marks the next text as voice input.
     */
    @Override
    protected void onResume() {

        super.onResume();

        voiceManager = VoiceManager.getInstance();
        voiceManager.resetOppenApp();
        voiceManager.setup(this, new VoiceManagerListener() {
            @Override
            public void onMessage(ChatMessage message) {
                if (message.is_from_user()) {
                    lastMessageText = message.getMessage();
                }
                wasInputFromVoice = true;
            }

            @Override
            public void onComand() {

            }

            @Override
            public void refreshMessageList(ArrayList<ChatMessage> messages) {
            }

            @Override
            public void onBeginningOfSpeech() {

                startFastAnimation();
            }

            @Override
            public void onEndOfSpeech() {
                allview_button_bg.clearAnimation();
                allview_button_bg2.clearAnimation();
                allview_button_bg.setImageResource(R.drawable.ic_anim_shape5);
                allview_button_bg2.setImageResource(R.drawable.ic_anim_shape6);
            }
        });
        // Reselects a route chosen while the screen was away.
        connectToCastDevice();
    }

    /**
     * Selects the route whose id matches sRouteId and, two seconds later, sends the current video
     * id if hasDevice is still true then. Needs mMediaRouter from makeTheSetup.
     */
    public static void connectToCastDevice() {
        if (sRouteWasSet && hasDevice) {
            for (int i = 0; i < mMediaRouter.getRoutes().size(); i++) {
                if (mMediaRouter.getRoutes().get(i).getId().equalsIgnoreCase(sRouteId)) {
                    mMediaRouter.selectRoute(mMediaRouter.getRoutes().get(i));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (hasDevice) {
                                startCustomMessageChannel();
                            }
                        }
                    }, 2000);
                }
            }
        }
    }

    /**
     * Removes the router callback so discovery stops while paused, and writes "doNotRecord" =
     * "true" to the "avi" preferences synchronously with commit.
     */
    @Override
    protected void onPause() {
        if (mMediaRouterCallback != null) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
        }
        MainActivity.recordOnResume = false;
        super.onPause();
        SharedPreferences preferences = getSharedPreferences("avi", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("doNotRecord", "true");
        edit.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Be sure to call the super class.
        super.onCreateOptionsMenu(menu);
        // Inflate the menu and configure the media router action provider.
        getMenuInflater().inflate(R.menu.main, menu);
        // The catch covers a menu item without a MediaRouteActionProvider, where the cast result
        // is null.
        MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.media_route_menu_item));
        try {
            mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Return true to show the menu.
        return true;
    }

    /**
     * Shared by changeVideo, makeTheSetup and startCustomMessageChannel; the custom channel sends
     * whatever id is stored here.
     */
    private static void setVideoId(String vid) {
        sVideoId = vid;
    }

    /**
     * Initialises the player view with the key from resources. Without a cast device the video
     * loads and plays from 0 ms; with one it is only cued before play is called. A failed
     * initialisation leaves mYouTubePlayer null, so the next changeVideo tries again.
     */
    public static void playNewVideo(final String initialVideoId) {
        youTubePlayerView.initialize(context.getString(R.string.app_secret),
                new YouTubePlayer.OnInitializedListener() {

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                        YouTubePlayer player, boolean wasRestored) {
                        mYouTubePlayer = player;
                        if (!hasDevice) {
                            player.loadVideo(initialVideoId, 0);
                            player.play();
                        } else {
                            player.cueVideo(initialVideoId);
                            player.play();
                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult errorReason) {
                    }
                });
    }

    /**
     * Used by the fullscreen branch: it always loads, goes fullscreen and plays, whatever the cast
     * state.
     */
    public static void playNewVideoFullscreen(final String initialVideoId) {
        youTubePlayerView.initialize(context.getString(R.string.app_secret),
                new YouTubePlayer.OnInitializedListener() {

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                        YouTubePlayer player, boolean wasRestored) {
                        mYouTubePlayer = player;
                        player.loadVideo(initialVideoId, 0);
                        player.setFullscreen(true);
                        player.play();
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult errorReason) {
                    }
                });
    }

    /**
     * The id is stored first so that startCustomMessageChannel sends the new one. With a route and
     * a device the local player only cues it and the receiver gets the id; otherwise it loads
     * locally from 0 ms, and an IllegalStateException from the player is caught. Without a player,
     * one is initialised.
     */
    public static void changeVideo(String id) {
        setVideoId(id);
        if (mYouTubePlayer != null) {
            if (sRouteWasSet && hasDevice) {
                mYouTubePlayer.cueVideo(id);
                startCustomMessageChannel();
            } else {
                try {
                    mYouTubePlayer.loadVideo(id, 0);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } else {
            playNewVideo(id);
        }
    }

    /**
     * Like changeVideo(String) but also sets the details id and title; the title changes only when
     * a player already exists.
     */
    public static void changeVideo(String id, String title, String eId) {
        elasticId = eId;
        setVideoId(id);
        if (mYouTubePlayer != null) {
            if (sRouteWasSet && hasDevice) {
                mYouTubePlayer.cueVideo(id);
                startCustomMessageChannel();
            } else {
                try {
                    mYouTubePlayer.loadVideo(id, 0);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            titlu.setText(title);
        } else {
            playNewVideo(id);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener that makeTheSetup registered, so the session manager no longer
        // calls into a destroyed screen.
        if (mCastContext != null)
            mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        super.onDestroy();
    }

    /**
     * Clears MainActivity.recordOnResume and drops the cast route before closing.
     */
    public void back(View v) {
        MainActivity.recordOnResume = false;
        disconnectFromCast();
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    public void finishTv(View v) {
        disconnectFromCast();
        finish();
    }

    /**
     * Session events drive the receiver. A started or resumed session loads buildMediaInfo onto
     * the remote client with autoplay from 0 ms; a started session is also stored and gets the
     * current video id on the custom channel.
     */
    private void setupCastListener() {
        // The listener made for this screen is kept: makeTheSetup registers it and onDestroy removes it.
        if (mSessionManagerListener != null)
            return;
        mSessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
                mCastSession = session;
                startCustomMessageChannel();
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
            }

            // Adds a status listener and starts remote playback of buildMediaInfo with autoplay at
            // position 0.
            private void onApplicationConnected(CastSession castSession) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                remoteMediaClient.addListener(new RemoteMediaClient.Listener() {
                    @Override
                    public void onStatusUpdated() {
                        return;
                    }

                    @Override
                    public void onMetadataUpdated() {
                    }

                    @Override
                    public void onQueueStatusUpdated() {
                    }

                    @Override
                    public void onPreloadStatusUpdated() {
                    }

                    @Override
                    public void onSendingRemoteMediaRequest() {
                    }

                    @Override
                    public void onAdBreakStatusUpdated() {
                    }
                });
                remoteMediaClient.load(buildMediaInfo(), true, 0);
            }

            private void onApplicationDisconnected() {
            }
        };
    }

    /**
     * Describes a buffered movie stream at url with fixed title, subtitle and two images, and a
     * stream duration of 20000 ms.
     */
    private MediaInfo buildMediaInfo() {
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "key_subtitle");
        movieMetadata.putString(MediaMetadata.KEY_TITLE, "key_title");
        movieMetadata.addImage(new WebImage(Uri.parse("https://images.pexels.com/photos/248797/pexels-photo-248797.jpeg?auto=compress&cs=tinysrgb&h=350")));
        movieMetadata.addImage(new WebImage(Uri.parse("https://images.pexels.com/photos/248797/pexels-photo-248797.jpeg?auto=compress&cs=tinysrgb&h=350")));

        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("videos/mp4")
                .setMetadata(movieMetadata)
                .setStreamDuration(20000).build();
    }

    /**
     * Keeps mSelectedDevice in step with the route the MediaRouter reports as selected or
     * unselected.
     */
    private class MyMediaRouterCallback extends MediaRouter.Callback {

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            mSelectedDevice = null;
        }
    }

    /**
     * Holds the namespace used for the custom text channel; messages arriving on it are not
     * handled.
     */
    static class HelloWorldChannel implements Cast.MessageReceivedCallback {
        private final String mNamespace;

        HelloWorldChannel(String namespace) {
            mNamespace = namespace;
        }

        public String getNamespace() {
            return mNamespace;
        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace,
                                      String message) {
        }
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    /**
     * The receiver gets only the current video id as the message body on this namespace. An
     * IOException drops the channel so the next call builds a new one. Without a session yet
     * nothing is sent here; onSessionStarted sends the id once the session starts.
     */
    private static void startCustomMessageChannel() {
        if (mCastSession == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
        }
        // Built once and reused until a send fails.
        if (mHelloWorldChannel == null) {
            mHelloWorldChannel = new HelloWorldChannel("urn:x-cast:com.google.cast.sample.helloworld");
        }

        if (mCastSession != null) {
            try {
                // The callbacks are registered again before each send, and the message body is the
                // bare video id.
                mCastSession.setMessageReceivedCallbacks(mHelloWorldChannel.getNamespace(), mHelloWorldChannel);
                mCastSession.sendMessage(mHelloWorldChannel.getNamespace(), sVideoId);
            } catch (IOException e) {
                e.printStackTrace();
                mHelloWorldChannel = null;
            }
        }
    }

    /**
     * Same send as startCustomMessageChannel but never creates a channel, so it sends nothing when
     * either the session or the channel is null.
     */
    private static void sendMessageOnCustomMessageChannel() {
        if (mCastSession != null && mHelloWorldChannel != null) {
            try {
                mCastSession.setMessageReceivedCallbacks(mHelloWorldChannel.getNamespace(), mHelloWorldChannel);
                mCastSession.sendMessage(mHelloWorldChannel.getNamespace(), sVideoId);
            } catch (IOException e) {
                e.printStackTrace();
                mHelloWorldChannel = null;
            }
        }
    }

    /**
     * Opens the settings screen.
     */
    public void setari(View v) {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);
    }

    /**
     * Redraws the banner at once, so name, location and end date must already be set; makeTheSetup
     * follows that order.
     */
    public static void setsDateOfLiveVideo(String date) {
        sDateOfLiveVideo = date;
        handleNewTextbox();
    }

    public static void setsDateEndOfLiveVideo(String date) {
        sDateEndOfLiveVideo = date;
    }

    public static void setsNameOfLiveVideo(String name) {
        sNameOfLiveVideo = name;
    }

    public static void setsLocationOfLiveVideo(String location) {
        sLocationOfLiveVideo = location;
    }

    /**
     * The previous live item shrinks to 150 by 135 dp with a 15 dp top padding and its progress
     * bar is hidden; the new one grows to 160 by 135 dp with no padding. At density 2.0 the
     * padding is (int)(15 * 2.0 + 0.5) = 30 px and 160 dp is 320 px.
     */
    public static void setsViewOfLiveVideo(View view, ProgressBar progressBar) {
        Resources r = context.getResources();

        if (sViewOfLiveVideo != null) {
            ViewGroup.LayoutParams params = sViewOfLiveVideo.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, r.getDisplayMetrics());
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());
            sViewOfLiveVideo.setLayoutParams(params);
            int px = (int) (15 * context.getResources().getDisplayMetrics().density + 0.5f);
            sViewOfLiveVideo.setPadding(0, px, 0, 0);
            sPb.setVisibility(View.GONE);
        }
        sViewOfLiveVideo = view;
        sPb = progressBar;
        ViewGroup.LayoutParams params = sViewOfLiveVideo.getLayoutParams();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 135, r.getDisplayMetrics());
        params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
        sViewOfLiveVideo.setLayoutParams(params);
        sViewOfLiveVideo.setPadding(0, 0, 0, 0);
    }

    /**
     * Sets only the view, so setSpb must also have supplied a progress bar before the next
     * setsViewOfLiveVideo, which hides the old bar.
     */
    public static void setsViewOfLiveVideoInitial(View view) {
        sViewOfLiveVideo = view;
    }

    public static void setSpb(ProgressBar progressBar) {
        sPb = progressBar;
    }

    public static View getsViewOfLiveVideo() {
        return sViewOfLiveVideo;
    }

    /**
     * With a start date, shows a toast with parseTime's text and sets an alarm clock at the start
     * time whose broadcast carries the reminder text and whose show intent opens MainActivity. A
     * "-" start does nothing, and a null start shows the impossible-reminder toast.
     */
    public void alarma(View v) {
        if (sDateOfLiveVideo != null) {
            if (!sDateOfLiveVideo.equalsIgnoreCase("-")) {
                Toast.makeText(this, getResources().getString(R.string.reminder_added) + " " + parseTime(sDateOfLiveVideo), Toast.LENGTH_LONG).show();
                String txt = "Incepe  ";
                txt += sNameOfLiveVideo;

                Intent reminderIntent = new Intent(context, ReminderBroadcastReceiver.class);
                reminderIntent.putExtra("reminder_name", txt);
                PendingIntent reminderPendingIntent = PendingIntent.getBroadcast(context, REMINDER_REQUEST_CODE, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

                Intent startIntent = new Intent(context, MainActivity.class);
                PendingIntent showIntent = PendingIntent.getActivity(context, REMINDER_REQUEST_CODE_EDIT, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(getStartTimeInMillis(sDateOfLiveVideo), showIntent), reminderPendingIntent);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.reminder_impossible), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns " pe " unchanged for strings of seven characters or fewer, or when parsing fails.
     * Otherwise the last six characters are dropped and the rest parsed: day 5, month index 2 at
     * 9:07 gives " pe 5 " + month_3 + " la ora 9:07", with minutes padded to two digits and hours
     * not.
     */
    public static String parseTime(String timeOfLiveVideo) {
        String formattedTime = " pe ";
        if (timeOfLiveVideo.length() > 7) {
            timeOfLiveVideo = timeOfLiveVideo.substring(0, timeOfLiveVideo.length() - 6);

            Date date = null;
            Calendar calendar = null;
            Timestamp timestamp;
            String dateFormat;
            try {
                //initial conversion
                dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
                date = new SimpleDateFormat(dateFormat).parse(timeOfLiveVideo);
                calendar = Calendar.getInstance();
                calendar.setTime(date);
                timestamp = new Timestamp(date.getTime());

                //Date
                formattedTime = " pe " + calendar.get(Calendar.DAY_OF_MONTH);

                //Month

                if (calendar.get(Calendar.MONTH) == 0) {
                    formattedTime += " " + context.getResources().getString(R.string.month_1);
                } else if (calendar.get(Calendar.MONTH) == 1) {
                    formattedTime += " " + context.getResources().getString(R.string.month_2);
                } else if (calendar.get(Calendar.MONTH) == 2) {
                    formattedTime += " " + context.getResources().getString(R.string.month_3);
                } else if (calendar.get(Calendar.MONTH) == 3) {
                    formattedTime += " " + context.getResources().getString(R.string.month_4);
                } else if (calendar.get(Calendar.MONTH) == 4) {
                    formattedTime += " " + context.getResources().getString(R.string.month_5);
                } else if (calendar.get(Calendar.MONTH) == 5) {
                    formattedTime += " " + context.getResources().getString(R.string.month_6);
                } else if (calendar.get(Calendar.MONTH) == 6) {
                    formattedTime += " " + context.getResources().getString(R.string.month_7);
                } else if (calendar.get(Calendar.MONTH) == 7) {
                    formattedTime += " " + context.getResources().getString(R.string.month_8);
                } else if (calendar.get(Calendar.MONTH) == 8) {
                    formattedTime += " " + context.getResources().getString(R.string.month_9);
                } else if (calendar.get(Calendar.MONTH) == 9) {
                    formattedTime += " " + context.getResources().getString(R.string.month_10);
                } else if (calendar.get(Calendar.MONTH) == 10) {
                    formattedTime += " " + context.getResources().getString(R.string.month_11);
                } else if (calendar.get(Calendar.MONTH) == 11) {
                    formattedTime += " " + context.getResources().getString(R.string.month_12);
                }

                //hour
                formattedTime += " la ora " + calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return formattedTime;
    }

    /**
     * Reads the string as local time; text after the seconds is ignored by the parse, and a parse
     * failure returns -1.
     */
    public static long getStartTimeInMillis(String startTime) {
        long startTimeInMillis = -1;
        try {
            Date date = null;
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(startTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            startTimeInMillis = calendar.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return startTimeInMillis;
    }

    /**
     * Compares now with the inclusive start-to-end range and rebuilds videoInfo to match. Before
     * the start it also names the day: "azi" for the same day of year, "mâine" for the next, else
     * d.M.yyyy; e.g. a start at 20:05 later today gives "Pe <location> azi la ora 20:05 vei putea
     * urmări <name>". A parse failure of either string returns -2 and leaves videoInfo from the
     * previous call.
     */
    public static int parseTimeForMillis(String timeOfLiveVideoStart, String timeOfLiveVideoEnd) {
        int returnedValue = -2;
        try {

            Date date1 = null;
            date1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timeOfLiveVideoStart);
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTime(date1);

            Date date2 = null;
            date2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timeOfLiveVideoEnd);
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTime(date2);

            if (calendarStart.getTimeInMillis() <= System.currentTimeMillis() && System.currentTimeMillis() <= calendarEnd.getTimeInMillis()) {
                returnedValue = 0;
                videoInfo = "Pe " + sLocationOfLiveVideo + " in acest moment ruleaza " + sNameOfLiveVideo + ".";
            } else if (System.currentTimeMillis() <= calendarStart.getTimeInMillis()) {
                returnedValue = 1;
                videoInfo = "Pe " + sLocationOfLiveVideo;
                if (calendarStart.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
                    videoInfo += " azi";
                } else if (calendarStart.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + 1) {
                    videoInfo += " m\u00e2ine";
                } else {
                    videoInfo += " \u00een data de " + calendarStart.get(Calendar.DAY_OF_MONTH) + "." + (calendarStart.get(Calendar.MONTH) + 1) + "." + calendarStart.get(Calendar.YEAR);
                }

                videoInfo += " la ora " + calendarStart.get(Calendar.HOUR_OF_DAY) + ":";
                // Minutes below 10 get a leading zero, so 5 prints as "05".
                if (calendarStart.get(Calendar.MINUTE) < 10) {
                    videoInfo += "0";
                }
                videoInfo += calendarStart.get(Calendar.MINUTE) + " vei putea urm\u0103ri " + sNameOfLiveVideo;
            } else {
                returnedValue = -1;
                videoInfo = "Pe " + sLocationOfLiveVideo + " la ora " + calendarStart.get(Calendar.HOUR_OF_DAY) + ":";
                if (calendarStart.get(Calendar.MINUTE) < 10) {
                    videoInfo += "0";
                }
                videoInfo += calendarStart.get(Calendar.MINUTE) + " a fost " + sNameOfLiveVideo;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return returnedValue;
    }

    /**
     * With no route the picker opens, and the route picked there is connected on return; with
     * one, the same button disconnects.
     */
    public void cast(View v) {
        if (!sRouteWasSet) {
            setHasDevice(true);
            Intent i = new Intent(this, CastActivity.class);
            startActivity(i);
        } else {
            disconnectFromCast();
        }
    }

    /**
     * The route flag is cleared first so later changeVideo calls play locally; setupCastListener
     * keeps the existing listener if one was built.
     */
    public void disconnectFromCast() {
        setsRouteWasSet(false);
        try {
            mMediaRouter.unselect(MediaRouter.UNSELECT_REASON_DISCONNECTED);
            setupCastListener();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any speech still playing before recording starts.
     */
    public void record(View v) {
        TTS.getInstance().cancel();
        startAnimation();
        voiceManager.startRecording();
    }

    public void switchType(View v) {
        view_speak.setVisibility(View.GONE);
        view_type.setVisibility(View.VISIBLE);
    }

    public void switchSpeak(View v) {
        view_speak.setVisibility(View.VISIBLE);
        view_type.setVisibility(View.GONE);
    }

    /**
     * Marks the input as typed so the reply text appears at once, hides the keyboard and returns
     * to the speak view; the TextWatcher calls it with a null view.
     */
    public void sendText(View v) {
        wasInputFromVoice = false;
        voiceManager.textCommand(editText.getText().toString());
        editText.clearFocus();
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        switchSpeak(v);
    }

    public void info(View v) {
        onclickInformatii();
    }

    /**
     * Hides the rows and the schedule list. Without a details id the description is hidden too;
     * with one, get_movie_info is requested and its "desc", optional "actor" list and
     * "youtube_suggestions" fill the panel. A JSON error stops at the failing field, so a missing
     * "desc" also leaves actors and suggestions unset.
     */
    void onclickInformatii() {
        scrollView.setVisibility(View.GONE);
        findViewById(R.id.mainList).setVisibility(View.GONE);

        if (elasticId == null) {
            findViewById(R.id.description_layout).setVisibility(View.GONE);
            findViewById(R.id.descriptionScroll).setVisibility(View.GONE);

        } else {
            findViewById(R.id.description_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.descriptionScroll).setVisibility(View.VISIBLE);

            RequestQueue queue = Volley.newRequestQueue(this);
            StringRequest stringRequest = new StringRequest(Request.Method.GET, NetworkManager.BASE_URL + "/api/get_movie_info?elastic_id=" + elasticId,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject allJSon = new JSONObject(response.toString());
                                TextView descriptionView = findViewById(R.id.description);
                                descriptionView.setText(allJSon.getString("desc"));

                                if (allJSon.has("actor")) {
                                    JSONArray actori = allJSon.getJSONArray("actor");
                                    if (actori.length() > 0) {
                                        findViewById(R.id.rel_actori).setVisibility(View.VISIBLE);
                                        ArrayList<ActorsAdapter.Actor> actor_tvs = new ArrayList<ActorsAdapter.Actor>();

                                        for (int i = 0; i < actori.length(); i++) {
                                            actor_tvs.add(new ActorsAdapter.Actor(((JSONObject) actori.get(i)).getString("name"), ((JSONObject) actori.get(i)).getString("image")));
                                        }
                                        MainActorsAdapter mainActorsAdapter = new MainActorsAdapter(ProgramTvActivity.this, actor_tvs, context, actori);
                                        ListView listView = findViewById(R.id.lista_actori);
                                        listView.setAdapter(mainActorsAdapter);
                                        // Consuming every touch keeps the actor list from
                                        // scrolling on its own inside the outer scroll view.
                                        findViewById(R.id.lista_actori).setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event) {
                                                return true;
                                            }
                                        });
                                    }
                                }

                                ArrayList<TvAdapter.Tv> listOfItems = new ArrayList<TvAdapter.Tv>();
                                listOfItems.add(new TvAdapter.Tv("", "", "", "", "", "-", "-", false));

                                mainTvAdapter = new MainTvAdapter(ProgramTvActivity.this, listOfItems, context, allJSon.getJSONArray("youtube_suggestions"), false);
                                ListView listView = findViewById(R.id.list_suggestions);
                                listView.setAdapter(mainTvAdapter);
                                ((ImageView) findViewById(R.id.leftimg_suggestions)).setImageResource(R.drawable.sugestii);

                                // Scrolls the description back to the top after 200 ms, once the
                                // new lists have been laid out.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ScrollView scrollView = findViewById(R.id.descriptionScroll);
                                        scrollView.scrollTo(0, 0);
                                    }
                                }, 200);

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(ProgramTvActivity.this, "Connection error - initialRequest - v0.2", Toast.LENGTH_LONG).show();
                }
            });
            queue.add(stringRequest);
        }
    }

    public void program(View v) {
        programRequest();
    }

    /**
     * Requests get_tv_schedule, a JSON array of channels with "name" and optional "schedule". Each
     * channel whose schedule yields items becomes a 160 dp block with its name, a 140 dp list and
     * an arrow on the right.
     */
    void programRequest() {
        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, NetworkManager.BASE_URL + "/api/get_tv_schedule",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ListView listView = findViewById(R.id.mainList);
                            listView.setVisibility(View.VISIBLE);
                            scrollView.setVisibility(View.GONE);
                            findViewById(R.id.description_layout).setVisibility(View.GONE);
                            findViewById(R.id.descriptionScroll).setVisibility(View.GONE);

                            JSONArray allJSon = new JSONArray(response);
                            Resources r = context.getResources();
                            sRelativeViewCanale = new ArrayList<RelativeLayout>();
                            for (int i = 0; i < allJSon.length(); i++) {

                                RelativeLayout parentCanal = new RelativeLayout(context);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics()));
                                parentCanal.setLayoutParams(params);

                                TextView numeCanal = new TextView(context);
                                numeCanal.setText(((JSONObject) allJSon.get(i)).getString("name"));
                                numeCanal.setTextSize(20);
                                numeCanal.setTextColor(Color.parseColor("#ffffff"));
                                RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                nameParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics()), 0, 0, 0);
                                numeCanal.setLayoutParams(nameParams);

                                ImageView arrowCanal = new ImageView(context);
                                arrowCanal.setImageResource(R.drawable.forward_arrow);
                                arrowCanal.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics()), 0);
                                RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, r.getDisplayMetrics()));
                                arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                arrowParams.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics()), 0, 0);
                                arrowCanal.setLayoutParams(arrowParams);
                                arrowCanal.setBackgroundColor(Color.parseColor("#88cccccc"));

                                ListView listCurrent = new ListView(context);
                                RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, r.getDisplayMetrics()));
                                listParams.setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics()), 0, 0);
                                listCurrent.setLayoutParams(listParams);

                                ArrayList<TvAdapter.Tv> listOfItems = new ArrayList<TvAdapter.Tv>();
                                listOfItems.add(new TvAdapter.Tv("", "", "", "", "", "-", "-", false));
                                if (((JSONObject) allJSon.get(i)).has("schedule")) {
                                    mainTvAdapter = new MainTvAdapter(ProgramTvActivity.this, listOfItems, context, ((JSONObject) allJSon.get(i)).getJSONArray("schedule"), false);
                                    listCurrent.setAdapter(mainTvAdapter);
                                }
                                // Testing has("schedule") first keeps a channel without one from
                                // being judged by the previous channel's adapter.
                                if (((JSONObject) allJSon.get(i)).has("schedule") && mainTvAdapter.getTrueCount() > 0) {
                                    try {
                                        parentCanal.addView(numeCanal);
                                        parentCanal.addView(listCurrent);
                                        parentCanal.addView(arrowCanal);
                                        sRelativeViewCanale.add(parentCanal);
                                    } catch (UnsupportedOperationException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            listView.setAdapter(new ProgramTvAdapter(context, sRelativeViewCanale));

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ProgramTvActivity.this, "Connection error - initialRequest - v0.1", Toast.LENGTH_LONG).show();
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Splits the text into at most ten chunks, and at least one, so empty text is set once.
     */
    private void progressiveText(final TextView tvViewFinal, final String text) {
        progressiveText(tvViewFinal, text, 0, Math.max(1, Math.min(10, text.length())));

    }

    /**
     * Shows the first length / chunkNo * (piece + 1) characters, and the full text on the last
     * piece. For 25 characters and 10 chunks: 2, 4, up to 18, then 25. Each step waits a random 50
     * to 149 ms.
     */
    private void progressiveText(final TextView tvViewFinal, final String text, final int piece, final int chunkNo) {
        tvViewFinal.setText(text.substring(0,
                piece != (chunkNo - 1) && chunkNo != 0 ? text.length() / chunkNo * (piece + 1) : text.length()));
        if (piece < chunkNo - 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressiveText(tvViewFinal, text, piece + 1, chunkNo);
                }
            }, (long) (Math.floor(Math.random() * 100.0) + 50.0));
        }
    }

    /**
     * A line separator in the input sends the command, so pressing enter submits it. The send
     * button replaces the small mic button while there is text.
     */
    public void handleTextChangedEvent() {
        if (editText == null) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (editText.getText().toString().contains(System.getProperty("line.separator"))) {
                    sendText(null);
                }
                if (editText.getText().length() > 0) {
                    send_button.setVisibility(View.VISIBLE);
                    allview_button_small.setVisibility(View.GONE);
                } else {
                    send_button.setVisibility(View.GONE);
                    allview_button_small.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Each ring scales up from 0.6 over 1000 ms; scaleView repeats it twice more.
     */
    public void startAnimation() {
        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.6f, 0.75f, 1000, new OnListenInterpolator());
        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.6f, 0.82f, 1000, new OnListenInterpolator());
    }

    /**
     * Larger, faster-looking scaling used while speech is detected.
     */
    public void startFastAnimation() {
        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.7f, 0.92f, 1000, new OnSpeekInterpolator());
        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.7f, 1.0f, 1000, new OnSpeekInterpolator());
    }

    /**
     * The repeat count is 2000 / duration in integer division: 1000 ms gives 2 repeats, about
     * three seconds in all, 3000 ms gives none, and 0 ms would divide by zero.
     */
    public void scaleView(View v, float startScale, float endScale, long duration, Interpolator interpolator) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setRepeatCount((int) (2000 / duration));
        anim.setInterpolator(interpolator);
        anim.setDuration(duration);
        v.startAnimation(anim);
    }

    /**
     * Marks a route as chosen and stores its id; connectToCastDevice on the next resume selects
     * it. The voice manager is set up again on the stored screen.
     */
    public static void setRoute(String id, String name) {
        sRouteWasSet = true;
        sRouteId = id;
        sRouteName = name;
        getInstance().reinitializeVoiceManager();
    }

    /**
     * Same setup as in onResume, except every message, not just the user's, overwrites
     * lastMessageText.
     */
    public void reinitializeVoiceManager() {
        voiceManager = VoiceManager.getInstance();
        voiceManager.resetOppenApp();
        voiceManager.setup(this, new VoiceManagerListener() {
            @Override
            public void onMessage(ChatMessage message) {
                lastMessageText = message.getMessage();
                wasInputFromVoice = true;
            }

            @Override
            public void onComand() {

            }

            @Override
            public void refreshMessageList(ArrayList<ChatMessage> messages) {
            }

            @Override
            public void onBeginningOfSpeech() {

                startFastAnimation();
            }

            @Override
            public void onEndOfSpeech() {
                allview_button_bg.clearAnimation();
                allview_button_bg2.clearAnimation();
                allview_button_bg.setImageResource(R.drawable.ic_anim_shape5);
                allview_button_bg2.setImageResource(R.drawable.ic_anim_shape6);
            }
        });
    }

    /**
     * Null until makeTheSetup has run.
     */
    public static MediaRouter getMediaRouter() {
        return mMediaRouter;
    }
}
