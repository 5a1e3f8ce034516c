/*
 * Singleton that turns speech or typed text into requests to the assistant backend and routes each
 * JSON reply either to a name listener or to command execution and chat messages. The setup
 * overloads rebuild the SpeechRecognizer after a 100 ms delay, and startRecording waits for that
 * through the setup and startRecordingAfterSetup flags. onResults censors the best transcript,
 * joins the alternatives with "|" and hands them to getReply, which sends a Volley GET carrying a
 * bearer token. open_app and state go out with every request and are replaced by every reply, so
 * they carry context from one turn to the next. Chat messages are kept in a static history of at
 * most 30 entries, saved as JSON in the "avi" preferences.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.activities.ProgramTvActivity;
import allview.allviewassistant.activities.ProgramTvActivityLandscape;
import allview.allviewassistant.fragments.LeftScreenFragment;
import allview.allviewassistant.list_adapters.MainHistoryAdapter;
import allview.allviewassistant.skills.AlarmSkill;
import allview.allviewassistant.skills.CallSkill;
import allview.allviewassistant.skills.ListSkill;
import allview.allviewassistant.skills.SmsSkill;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceManager implements RecognitionListener {

    private static final String TAG = VoiceManager.class.getSimpleName();
    /**
     * Lazily created by getInstance; every caller shares its recognizer, listeners and
     * conversation state.
     */
    private static VoiceManager ourInstance = null;

    SpeechRecognizer speech;
    VoiceManagerListener voiceManagerListener;
    VoiceNameListener voiceNameListener;
    Intent recognizerIntent;
    Context context;
    /**
     * Sent as a query parameter with each request and overwritten from each reply's "open_app";
     * resetOppenApp sets it back to 0.
     */
    int open_app = 0;
    /**
     * Sent with each request; set from the reply's "state", or to 0 when the reply has none.
     */
    int state = 0;
    HashMap<String, String> app_state = new HashMap<>();
    /**
     * False from the start of setup() until its delayed runnable has built the recognizer and
     * intent; startRecording only listens while this is true.
     */
    boolean setup = false;
    /**
     * Set when startRecording is called before setup has finished, so the delayed setup runnable
     * starts recording itself.
     */
    boolean startRecordingAfterSetup = false;
    /**
     * Time of the last accepted startRecording call, used to ignore presses less than 600 ms
     * apart.
     */
    long last_time_record_pressed = 0;
    /**
     * Non-null while a listening session is running; startRecording treats a non-null timer as a
     * request to stop, and onEndOfSpeech and onError clear it.
     */
    CountDownTimer countDownTimer;
    /**
     * Makes onResults act once per startListening: set after listening starts and cleared after
     * any result bundle.
     */
    boolean isExpectingResults = false;
    /**
     * Static so the static history methods can reach it; addMessageToHistory caps it at 30
     * entries, and most changes are written to preferences under "message_history".
     */
    static ArrayList<ChatMessage> messageHistory = new ArrayList<>();
    /**
     * Locale read from preferences during setup; getReply turns "romana" into "ro" before putting
     * it in the URL.
     */
    String language;

    /**
     * Words that censor replaces with asterisks of the same length when they stand alone between
     * spaces in the transcript.
     */
    private static List<String> censorWordsRO = Arrays.asList(
            "coi",
            "coaie",
            "cur",
            "curva",
            "pizda",
            "pizde",
            "pula",
            "pulea",
            "puli",
            "muie",
            "muist",
            "muista",
            "labagiu",
            "cacanar",
            "partar",
            "gaoaza",
            "gaozar",
            "futut",
            "fututa",
            "cretin",
            "jigodie",
            "libidinos",
            "idiot",
            "oligofren",
            "muiere",
            "imbecil",
            "scrot",
            "sictir");
    private static List<String> censorWordsEN = Arrays.asList(
            "fuck",
            "motherfucker",
            "fucker",
            "fucked");

    /**
     * Runs only on the first getInstance call: it releases the media player and flags the left
     * screen for an update.
     */
    private VoiceManager() {
        PlayMedia.DestroyMediaPlayer();
        LeftScreenFragment.setShouldUpdateLeftScreen(true);
    }

    public static VoiceManager getInstance() {
        if (ourInstance == null)
            ourInstance = new VoiceManager();
        return ourInstance;
    }

    /**
     * Clears the conversation context and detaches the name listener, so the next results show up
     * in the chat again.
     */
    public void resetOppenApp() {
        open_app = 0;
        state = 0;
        voiceNameListener = null;
        isExpectingResults = false;
    }

    public void resetVoiceNameListener() {
        voiceNameListener = null;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getOpenApp() {
        return open_app;
    }

    public int getState() {
        return state;
    }

    public void setOpenApp(int open_app) {
        this.open_app = open_app;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Chat overload: it reloads the saved history before rebuilding the recognizer, so the
     * in-memory list becomes the stored copy.
     */
    public void setup(Context context, VoiceManagerListener voiceManagerListener) {
        this.context = context;
        this.voiceManagerListener = voiceManagerListener;
        messageHistory = new ArrayList<>();
        retrieveMessageHistory();
        setup();
    }

    /**
     * Replaces the history with an empty list and saves it, which overwrites the stored copy.
     */
    public void clearMessageHistory() {
        messageHistory = new ArrayList<>();
        saveMessageHistory();
    }

    /**
     * While voiceNameListener is set, results and replies go to it instead of the chat; this
     * overload leaves the history untouched.
     */
    public void setup(Context context, VoiceNameListener voiceNameListener) {
        this.context = context;
        this.voiceNameListener = voiceNameListener;
        setup();
    }

    /**
     * Marks the manager as not ready, stops any running session, destroys the old recognizer, then
     * builds a new one 100 ms later on the Handler of the calling thread, which needs a Looper.
     */
    public void setup() {
        setup = false;
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
                speech.stopListening();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // On the first setup speech is still null, so the NullPointerException is caught and
        // printed, and creation goes on.
        try {
            speech.cancel();
            speech.stopListening();
            speech.destroy();
            speech = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                speech = SpeechRecognizer.createSpeechRecognizer(context);
                speech.setRecognitionListener(VoiceManager.this);
                // Language comes from the "locale" preference and defaults to the device language;
                // the same value is also stored for getReply.
                final String locale = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());
                language = locale;

                context.getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("NEED_TO_UPDATE_WHEN_INTERNET", 0);

                // Free-form model with up to 3 alternatives; onResults joins all of them for the
                // backend.
                recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale);
                recognizerIntent.putExtra("calling_package", context.getPackageName());
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, locale);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, locale);
                recognizerIntent.putExtra("calling_package", locale);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_RESULTS, locale);
                // Set before the pending-recording check so that startRecording gets past its
                // setup guard.
                setup = true;
                try {
                    if (startRecordingAfterSetup) {
                        startRecording();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    /**
     * Only stops listening; the recognizer itself stays until the next setup call replaces it.
     */
    public void destroy() {
        cancelRecording();
    }

    /**
     * Stops the timeout timer and asks the recognizer to stop; isExpectingResults is left as is,
     * so results from the stopped session are still handled.
     */
    public void cancelRecording() {
        try {
            if (countDownTimer != null) countDownTimer.cancel();
        } catch (NullPointerException ignored) {
            ignored.printStackTrace();
        }
        countDownTimer = null;
        try {
            if (speech != null)
                speech.stopListening();
        } catch (NullPointerException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Stores the state first, so the request built from this recording carries it.
     */
    public void startRecording(int state) {
        this.state = state;
        startRecording();
    }

    /**
     * Works as a toggle. Example: a press at t=0 starts listening, a press at t=400 ms is ignored
     * by the debounce, and a press at t=1000 ms while the timer is still set cancels the session.
     */
    public void startRecording() {
        if (!setup) {
            startRecordingAfterSetup = true;
            return;
        }
        startRecordingAfterSetup = false;

        // Debounce: the press is dropped if it comes within 600 ms of the last accepted one.
        if (System.currentTimeMillis() - last_time_record_pressed < 600)
            return;

        last_time_record_pressed = System.currentTimeMillis();
        // A session is already running, so this press stops it instead of starting another.
        if (countDownTimer != null) {
            cancelRecording();
            return;
        }
        // A single 10 s timer, since the interval equals the total: it caps a session at 10
        // seconds by stopping the recognizer in onFinish.
        countDownTimer = new CountDownTimer(10000, 10000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    speech.stopListening();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        try {
            speech.startListening(recognizerIntent);
            // Set only if startListening did not throw, so a failed start leaves results ignored.
            isExpectingResults = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        // Only the name listener is told that speech has begun; the chat listener is not.
        if (voiceNameListener != null)
            voiceNameListener.onBeginningOfSpeech();
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {
        Log.i(TAG, "VoiceManager onEndOfSpeech");

        // Clearing the timer here lets the next startRecording begin a new session instead of
        // being treated as a stop.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (voiceNameListener != null) {
            voiceNameListener.onEndOfSpeech();
        }
        // Expects voiceManagerListener to have been set by the chat setup overload.
        voiceManagerListener.onEndOfSpeech();
    }

    @Override
    public void onError(int errorCode) {
        // The connectivity check runs on a background thread; a "no internet" chat message is
        // posted on the main thread only when the device is offline.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkManager.isInternetAvailable(context)) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            //do nothing
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            voiceManagerListener.onMessage(new ChatMessage(context.getResources().getString(R.string.nu_am_conexiune_la_internet), false, System.currentTimeMillis(), "CHAT", false, null, "text"));
                        }
                    });
                }
            }
        }).start();

        // Same cleanup as onEndOfSpeech, so the UI leaves its listening state whatever the error.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (voiceNameListener != null) {
            voiceNameListener.onEndOfSpeech();
        }
        voiceManagerListener.onEndOfSpeech();
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
            case SpeechRecognizer.ERROR_CLIENT:
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                break;
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onResults(Bundle results) {
        // Example: alternatives ["set alarm", "set a larm"] give text "set alarm" after censoring
        // and text_alt "set alarm|set a larm"; only the first alternative is censored.
        if (isExpectingResults) {
            Log.i(TAG, "VoiceManager on results");
            String text;
            String text_alt;
            List<String> results_recognition = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            text = results_recognition.get(0);
            text = censor(text);

            text_alt = text;

            for (int i = 1; i < results_recognition.size(); i++) {
                text_alt += "|" + results_recognition.get(i);
            }

            // With a name listener nothing is shown in the chat and open_app is taken from the
            // listener; otherwise the transcript is shown as "voice" but stored in history as
            // "text".
            if (voiceNameListener != null) {
                open_app = voiceNameListener.getOpenApp();
            } else {
                voiceManagerListener.onMessage(new ChatMessage(text, true, System.currentTimeMillis(), "CHAT", false, null, "voice"));
                addMessageToHistory(new ChatMessage(text, true, System.currentTimeMillis(), "CHAT", false, null, "text"));
            }

            getReply(text_alt, "voice");
        }
        // Cleared in both branches, so any further result bundle is ignored until the next
        // startListening.
        isExpectingResults = false;
    }

    /**
     * Takes a backend reply: it adds contact suggestions for the two suggestion actions, shows the
     * message text or an empty spell-checked card, then an EXTRA_BOX card; each card shown is also
     * added to history.
     */
    public void addMessage(final JSONObject jsonObject) {

        Log.i(TAG, jsonObject.toString());
        try {
            if (jsonObject.has("action") && jsonObject.getString("action").equalsIgnoreCase("SUGGEST_LAST_CALL_CONTACTS")) {
                // The skill returns a JSON array string; a parse failure jumps to the catch and
                // skips every later card.
                String suggestions = CallSkill.getContactSuggestions(context);
                jsonObject.put("suggestions", new JSONArray(suggestions));
            } else if (jsonObject.has("action") && jsonObject.getString("action").equalsIgnoreCase("SUGGEST_LAST_SMS_CONTACTS")) {
                String suggestions = SmsSkill.getContactSuggestions(context);
                jsonObject.put("suggestions", new JSONArray(suggestions));
            }
            if (jsonObject.has("message")) {
                voiceManagerListener.onMessage(new ChatMessage(jsonObject.getString("message"), false, System.currentTimeMillis(), "CHAT", true, jsonObject.toString(), "text"));
                addMessageToHistory(new ChatMessage(jsonObject.getString("message"), false, System.currentTimeMillis(), "CHAT", true, jsonObject.toString(), "text"));
            } else if (jsonObject.has("spell_checked")) {
                voiceManagerListener.onMessage(new ChatMessage("", false, System.currentTimeMillis(), "CHAT", true, jsonObject.toString(), "text"));
                addMessageToHistory(new ChatMessage("", false, System.currentTimeMillis(), "CHAT", true, jsonObject.toString(), "text"));
            }

            // The EXTRA_BOX card takes its message type from EXTRA_BOX.type and its payload from
            // EXTRA_BOX.value, plus any suggestions added above.
            if (jsonObject.has("EXTRA_BOX")) {
                JSONObject jsonObjectType = jsonObject.getJSONObject("EXTRA_BOX").getJSONObject("value");
                if (jsonObject.has("suggestions")) {
                    jsonObjectType.put("suggestions", jsonObject.getJSONArray("suggestions"));
                }
                voiceManagerListener.onMessage(new ChatMessage("", false, System.currentTimeMillis(), jsonObject.getJSONObject("EXTRA_BOX").getString("type"), false, jsonObjectType.toString(), "text"));
                addMessageToHistory(new ChatMessage("", false, System.currentTimeMillis(), jsonObject.getJSONObject("EXTRA_BOX").getString("type"), false, jsonObjectType.toString(), "text"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the context before sending, so the backend sees the given open_app and state.
     */
    public void invisibleCommand(final int open_app, final int state, final String text) {
        this.open_app = open_app;
        this.state = state;

        invisibleCommand(text);
    }

    /**
     * Sent with input type "invisible" and with no chat echo of the command.
     */
    public void invisibleCommand(final String text) {
        getReply(text, "invisible");
    }

    /**
     * With a name listener open_app is set to 2 and nothing is echoed; otherwise the text is shown
     * and stored as a user message.
     */
    public void textCommand(final String text, String input_type) {
        if (voiceNameListener != null) {
            open_app = 2;
        } else {
            voiceManagerListener.onMessage(new ChatMessage(text, true, System.currentTimeMillis(), "CHAT", false, null, "text"));
            addMessageToHistory(new ChatMessage(text, true, System.currentTimeMillis(), "CHAT", false, null, "text"));
        }

        getReply(text, input_type);
    }

    /**
     * Same as the two-argument overload, with input type "text".
     */
    public void textCommand(final String text) {
        if (voiceNameListener != null) {
            open_app = 2;
        } else {
            voiceManagerListener.onMessage(new ChatMessage(text, true, System.currentTimeMillis(), "CHAT", false, null, "text"));
            addMessageToHistory(new ChatMessage(text, true, System.currentTimeMillis(), "CHAT", false, null, "text"));
        }

        getReply(text, "text");
    }

    /**
     * Reads the top task: when the landscape TV screen is in front, the first alternative (the
     * text before the first "|") becomes its search term.
     */
    void getReply(final String command, final String input_type) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

        if (taskInfo.get(0).topActivity.getShortClassName().endsWith("ProgramTvActivityLandscape")) {
            if (command.contains("|")) {
                ProgramTvActivityLandscape.setsLookFor(command.substring(0, command.indexOf("|")));
            } else {
                ProgramTvActivityLandscape.setsLookFor(command);
            }
        }
        try {
            if (context.getSharedPreferences("avi", Context.MODE_PRIVATE).getBoolean("NEED_TO_UPDATE_NO_INTERNET", true)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
                JSONObject jsonObject = new JSONObject(sharedPreferences.getString("REMINDER_LIST", "{}"));
                ListSkill.updateRemoteListSkill(context, jsonObject, "/api/reminder/update");
                jsonObject = new JSONObject(sharedPreferences.getString("TODO_LIST", "{}"));
                ListSkill.updateRemoteListSkill(context, jsonObject, "/api/TODO/update");
                jsonObject = new JSONObject(sharedPreferences.getString("SHOPPING_LIST", "{}"));
                ListSkill.updateRemoteListSkill(context, jsonObject, "/api/shopping/update");
                jsonObject = new JSONObject(sharedPreferences.getString("alarm_list", "{}"));
                AlarmSkill.updateRemoteAlarm(context, jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The request is built and queued 1500 ms later on the calling thread's Handler; open_app
        // and state are read at that moment, not when getReply was called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                RequestQueue requestQueue = NetworkManager.getQueue(context);
                // The language value comes from the locale preference that setup stored.
                if (language.toLowerCase().equalsIgnoreCase("romana"))
                    language = "ro";

                String URL = NetworkManager.BASE_URL + "api/send_message?message_options=" + Uri.encode(command) + "&language=" + language + "&open_app=" + open_app + "&state=" + state + "&manufacturer=" + Build.MANUFACTURER + "&model=" + Build.MODEL + "&timezone=" + TimeZone.getDefault().getID() + "&input_type=" + input_type + "&version_name=0.11.37";

                // The command is encoded on its own first, so an "&" or "=" in it stays inside
                // message_options. The whole URL is then encoded in one pass; "%" is allowed, so
                // the command's escapes pass through as written.
                URL = Uri.encode(URL, NetworkManager.ALLOWED_URI_CHARS);

                StringRequest stringRequest = new StringRequest(Request.Method.GET,
                        URL,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                final JSONObject jsonObject;
                                try {
                                    jsonObject = new JSONObject(response);
                                    // open_app is required: if it is missing, getInt throws, the
                                    // catch runs, and nothing else in the reply is handled.
                                    open_app = jsonObject.getInt("open_app");
                                    if (jsonObject.has("state")) {
                                        state = jsonObject.getInt("state");
                                    } else {
                                        state = 0;
                                    }

                                    // Name-listener path: "name" and "device" both go to onName,
                                    // name first, so a reply with both calls it twice.
                                    if (voiceNameListener != null) {
                                        if (jsonObject.has("action")) {
                                            voiceNameListener.onAction(jsonObject.getString("action"), jsonObject);
                                        }
                                        if (jsonObject.has("name")) {
                                            voiceNameListener.onName(jsonObject.getString("name"));
                                        }
                                        if (jsonObject.has("device")) {
                                            voiceNameListener.onName(jsonObject.getString("device"));
                                        }
                                    } else {
                                        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                                        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);

                                        // Chat path: a TV screen in front is closed unless the
                                        // action is "TV"; a reply with no action always closes it.
                                        ComponentName componentInfo = taskInfo.get(0).topActivity;
                                        if (jsonObject.has("action")) {
                                            final String action = jsonObject.getString("action");
                                            if (componentInfo.getShortClassName().endsWith("ProgramTvActivity") && !action.equalsIgnoreCase("TV")) {
                                                ProgramTvActivity.getInstance().finishTv(new View(context));
                                            } else if (componentInfo.getShortClassName().endsWith("ProgramTvActivityLandscape") && !action.equalsIgnoreCase("TV")) {
                                                ProgramTvActivityLandscape.getInstance().finishTv(new View(context));
                                            }

                                            // Commands run at once unless the reply has "delay";
                                            // in that case only the chat message is added here.
                                            if (!jsonObject.has("delay"))
                                                ComandManager.runCommand(context, jsonObject);

                                        } else if (!jsonObject.has("action")) {
                                            if (componentInfo.getShortClassName().endsWith("ProgramTvActivity")) {
                                                ProgramTvActivity.getInstance().finishTv(new View(context));
                                            } else if (componentInfo.getShortClassName().endsWith("ProgramTvActivityLandscape")) {
                                                ProgramTvActivityLandscape.getInstance().finishTv(new View(context));
                                            }
                                        }
                                        // addMessage runs 500 ms after the command has been
                                        // started.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                addMessage(jsonObject);
                                            }
                                        }, 500);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request only shows a toast; open_app and state keep their
                        // previous values.
                        Toast.makeText(context, context.getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                        return params;
                    }
                };
                requestQueue.add(stringRequest);
            }
        }, 1500);
    }

    /**
     * Pads the text with spaces so that words at the start and end match too; contains finds
     * substrings, but replace only masks whole space-separated words, case-sensitive, so a word
     * with punctuation attached stays.
     */
    private String censor(String text) {
        String mask = "";

        text = " " + text + " ";
        for (int i = 0; i < censorWordsRO.size(); i++) {
            if (text.contains(censorWordsRO.get(i))) {
                mask = "";
                for (int j = 0; j < censorWordsRO.get(i).length(); j++) {
                    mask += "*";
                }
                text = text.replace(" " + censorWordsRO.get(i) + " ", " " + mask + " ");
            }
        }

        for (int i = 0; i < censorWordsEN.size(); i++) {
            if (text.contains(censorWordsEN.get(i))) {
                mask = "";
                for (int j = 0; j < censorWordsEN.get(i).length(); j++) {
                    mask += "*";
                }
                text = text.replace(" " + censorWordsEN.get(i) + " ", " " + mask + " ");
            }
        }

        // Example: "duma acasa" is padded to " duma acasa ", becomes " du-ma acasa ", and is
        // trimmed to "du-ma acasa".
        text = text.replace(" duma ", " du-ma ").replace(" Duma ", " Du-ma ");
        // An empty input pads to "  " of length 2 and returns ""; any longer text loses only the
        // two padding spaces.
        if (text.length() > 2)
            text = text.substring(1, text.length() - 1);
        else
            text = "";
        return text;
    }

    /**
     * If the UI listener fails, the error is caught and the message is still added to history.
     */
    public void addExternalMessage(ChatMessage chatMessage) {
        try {
            voiceManagerListener.onMessage(chatMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        addMessageToHistory(chatMessage);
    }

    /**
     * Example: adding a 31st message drops the oldest, leaving 30; each add saves the whole list
     * synchronously.
     */
    public void addMessageToHistory(ChatMessage chatMessage) {
        messageHistory.add(chatMessage);
        if (messageHistory.size() > 30)
            messageHistory.remove(0);

        saveMessageHistory();
    }

    /**
     * Throws on an empty history.
     */
    public ChatMessage getLastMessage() {
        return messageHistory.get(messageHistory.size() - 1);
    }

    /**
     * Scans the whole list and returns true if any entry came from the user, not only the newest
     * one.
     */
    public boolean hasLastMessageFromUser() {
        boolean lastMessageFromUser = false;
        for (int i = 0; i < messageHistory.size(); i++) {
            if (messageHistory.get(i).is_from_user()) {
                lastMessageFromUser = true;
            }
        }
        return lastMessageFromUser;
    }

    /**
     * Walks back from the newest entry to the first one from the user; it needs
     * hasLastMessageFromUser to be true, or the index goes below zero and throws.
     */
    public ChatMessage getLastMessageFromUser() {
        int count_search = 1;
        while (true) {
            if (messageHistory.get(messageHistory.size() - count_search).getIsFromUser()) {
                break;
            }
            count_search++;
        }

        return messageHistory.get(messageHistory.size() - count_search);
    }

    /**
     * Replaces the newest entry, saves the list, and asks the chat listener to redraw the whole
     * list.
     */
    public void updateLastMessage(ChatMessage chatMessage) {
        messageHistory.remove(messageHistory.size() - 1);
        messageHistory.add(chatMessage);
        saveMessageHistory();
        try {
            voiceManagerListener.refreshMessageList(messageHistory);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the newest entry in both the history and MainActivity's adapter, saves, then
     * returns the left screen to its initial view when the two flag checks call for it.
     */
    public void updateLastMessageWithoutRefresh(ChatMessage chatMessage) {
        messageHistory.remove(messageHistory.size() - 1);
        messageHistory.add(chatMessage);

        MainHistoryAdapter mainHistoryAdapter = MainActivity.getAdapter();
        mainHistoryAdapter.removeLastElement();
        mainHistoryAdapter.addElement(chatMessage);

        saveMessageHistory();

        if (!LeftScreenFragment.getShouldUpdateLeftScreen() && LeftScreenFragment.getInstance() != null)
            LeftScreenFragment.getInstance().initialView();
        if (!LeftScreenFragment.getIsInInitialView())
            LeftScreenFragment.getInstance().initialView();

        // The flag is set to true after the refresh checks, so the next call here starts from that
        // value.
        LeftScreenFragment.setShouldUpdateLeftScreen(true);
    }

    /**
     * Needs at least two entries: it swaps them for result followed by errorMessage in both the
     * list and the adapter, without saving until the next save call.
     */
    public static void updateLastTwoMessagesWithoutRefresh(ChatMessage result, ChatMessage errorMessage) {
        messageHistory.remove(messageHistory.size() - 1);
        messageHistory.remove(messageHistory.size() - 1);

        MainHistoryAdapter mainHistoryAdapter = MainActivity.getAdapter();
        mainHistoryAdapter.removeLastElement();
        mainHistoryAdapter.removeLastElement();
        mainHistoryAdapter.addElement(result);
        mainHistoryAdapter.addElement(errorMessage);

        messageHistory.add(result);
        messageHistory.add(errorMessage);
    }

    /**
     * Same as updateLastMessageWithoutRefresh, except that the left screen is not touched.
     */
    public void updateLastMessageWithoutRefreshMainFragment(ChatMessage chatMessage) {
        messageHistory.remove(messageHistory.size() - 1);
        messageHistory.add(chatMessage);

        MainHistoryAdapter mainHistoryAdapter = MainActivity.getAdapter();
        mainHistoryAdapter.removeLastElement();
        mainHistoryAdapter.addElement(chatMessage);

        saveMessageHistory();
    }

    /**
     * Drops the newest entry in memory only; the stored copy changes on the next save.
     */
    public static void removeLastElementHistory(){
        messageHistory.remove(messageHistory.size() -1);
    }

    /**
     * Falls back to the application context when no context has been set yet, for example after a
     * static change before setup; commit writes synchronously.
     */
    private void saveMessageHistory() {
        if (context == null)
            context = MyApplication.getAppContext();

        if (context != null) {
            SharedPreferences.Editor sp = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            Gson gson = new Gson();
            sp.putString("message_history", gson.toJson(messageHistory));
            sp.commit();
        }
    }

    private void retrieveMessageHistory() {
        Gson gson = new Gson();
        SharedPreferences sp = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
        String json = sp.getString("message_history", "");
        java.lang.reflect.Type listType = new TypeToken<List<ChatMessage>>() {
        }.getType();
        try {
            // An empty stored string makes Gson return null, the ArrayList copy then throws, and
            // the catch leaves an empty list; malformed JSON ends the same way.
            messageHistory = new ArrayList<>((ArrayList<ChatMessage>) gson.fromJson(json, listType));
        } catch (Exception e) {
            messageHistory = new ArrayList<>();
        }
        if (messageHistory == null)
            messageHistory = new ArrayList<>();
    }

    /**
     * Returns the live list, so a caller's changes edit the history directly.
     */
    public ArrayList<ChatMessage> getMessageHistory() {
        return messageHistory;
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }
}
