package allview.allviewassistant.services;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.SmsActivity;
import allview.allviewassistant.util.Audio;
import allview.allviewassistant.util.InstalledApp;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.PlaybackStatus;
import allview.allviewassistant.util.SettingsContentObserver;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.VoiceNameListener;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Shared by every instance and exposed through getMediaPlayer; it is created lazily in
     * initMediaPlayer or the playNewAudio receiver, replaced whenever reset throws
     * IllegalStateException, and released in onDestroy.
     */
    public static MediaPlayer mediaPlayer = null;
    private ArrayList<Audio> audioList;
    private int audioIndex = -1;
    private Audio activeAudio; //an object on the currently playing audio
    private PhoneStateListener phoneStateListener;


    /**
     * Doubles as the marker that the media session exists: initMediaSession returns early while it
     * is non-null, and onUnbind, onDestroy and destroyMediaSessionManager set it to null so the
     * next onStartCommand builds a session and generates audio again.
     */
    private static MediaSessionManager mediaSessionManager;
    private MediaSessionCompat mediaSession;
    /**
     * Controller-side handle on mediaSession; calls on it from handleIncomingActions are delivered
     * to the MediaSessionCompat.Callback set in initMediaSession. It stays null until
     * initMediaSession has run.
     */
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Handed to bound clients by onBind; its getService returns this running service.
     */
    private final IBinder iBinder = new LocalBinder();
    private AudioManager audioManager;
    Context context;
    private TelephonyManager telephonyManager;
    private boolean ongoingCall = false; //needed to handle phone calls and pause the audio
    static SettingsContentObserver mSettingsContentObserver ;

    /**
     * Playback offset in milliseconds saved by pauseMedia and sought back to by resumeMedia; it
     * starts at 0, so resuming without an earlier pause starts from the beginning of the file.
     */
    private int resumePosition;

    /**
     * These action strings travel in the PendingIntents built by playbackAction and come back
     * through onStartCommand to handleIncomingActions, which compares them ignoring case.
     */
    public static final String ACTION_PLAY = "allview.allviewassistant.services.ACTION_PLAY";
    public static final String ACTION_PAUSE = "allview.allviewassistant.services.ACTION_PAUSE";
    public static final String ACTION_PREVIOUS = "allview.allviewassistant.services.ACTION_PREVIOUS";
    public static final String ACTION_NEXT = "allview.allviewassistant.services.ACTION_NEXT";
    public static final String ACTION_STOP = "allview.allviewassistant.services.ACTION_STOP";

    public static final String CHANNEL_ID_1 = "channel1";
    public static final String CHANNEL_NAME_1 = "FIRSTCHANNEL";

    /**
     * Static guard for the floating widget: showSpokenNotification shows it only while this is
     * false and then sets it, and hideSpokenNotification hides it only while it is true, so
     * repeated calls of one do nothing until the other runs. It only changes on Android M and
     * later with overlay permission granted.
     */
    private static boolean isNotificationShowing;

    static NotificationChannel channel;

    /**
     * Set in onCreate to the running service; getInstance, and through it stopNow, depend on it.
     */
    static MediaPlayerService ourInstance;

    /**
     * State of the notification being spoken, written by getTextFromNotification or
     * getTextFromSpecialApp while its text is built and read later by onCompletion: the flag
     * decides whether a voice command is listened for at all, and the state code is then passed to
     * VoiceManager.startRecording.
     */
    private static int currentNotificationState;
    private static boolean currentNotificationHasActions;
    /**
     * Actions of the spoken notification, stored only when getTextFromSpecialApp finds a non-null
     * array and voice reply is enabled for the app; getTextFromSpecialApp resets it to null first,
     * while getTextFromNotification leaves it as it was.
     */
    private static Notification.Action[] currentNotificationActions;

    private static final int NOTIFICATION_ID = 4244; //We set an id for our notification

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;//return the iBinder on the onBind method
    }

    /**
     * Returns the instance recorded by onCreate; when none exists yet it returns a newly
     * constructed object that is not stored in ourInstance and was not started by the system.
     */
    static MediaPlayerService getInstance(){
        if(ourInstance == null){
            return new MediaPlayerService();
        } else
            return ourInstance;
    }

    /**
     * Lets other classes make the next onStartCommand rebuild the media session and regenerate
     * audio, because that path only runs while mediaSessionManager is null.
     */
    public static void destroyMediaSessionManager(){
        mediaSessionManager = null;
    }

    /**
     * Runs once per service creation: clears the widget flag and the session marker, records this
     * service in ourInstance, then starts the call-state listener and registers the becoming-noisy
     * and new-audio receivers that onDestroy unregisters.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        isNotificationShowing = false;

        mediaSessionManager = null;
        ourInstance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_1, CHANNEL_NAME_1,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);


            channel.enableLights(true);



        }

        // Application context kept for the contact lookups made from the voice-command callback in
        // onCompletion.
        context = this.getApplicationContext();
        //Handle incoming phone calls
        callStateListener();
        //ACTION_AUDIO_BECOMING_NOISY -- change in audio outputs -- BroadcastReceiver
        registerBecomingNoisyReceiver();
        //Listen for new Audio to play -- BroadcastReceiver
        register_playNewAudio();
    }

    //Handle incoming intents

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //A .requestAudioFocus() must be called before your app begins
        // playing or a recording.
        //This request is always followed by a call to .abandonAudioFocus()

        if (!requestAudioFocus()) {
            //Could not gain focus
            stopSelf();
        }

        // Only when no session exists, that is on the first start or after mediaSessionManager was
        // cleared, is the session created and the next notification's audio generated; later
        // starts, such as taps on the notification buttons, go straight on to the notification and
        // the action. A refused focus request above only asks the service to stop; this call still
        // runs to its end.
        if (mediaSessionManager == null) {
            try {
                initMediaSession();
                generateNotificationAudio();

            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
        }

        // Rebuilt with PLAYING before the intent's action is handled, so it is posted even for a
        // pause or next tap; buildNotification does nothing when NotificationService has no next
        // notification.
        buildNotification(PlaybackStatus.PLAYING);

        //Handle the notification Actions.
        handleIncomingActions(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Releases the media session and removes the media notification when the last client unbinds;
     * clearing mediaSessionManager makes the next onStartCommand create a new session. It expects
     * initMediaSession to have run, since mediaSession is null before that.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mediaSession.release();
        removeNotification();
        mediaSessionManager = null;
        return super.onUnbind(intent);
    }




    /**
     * Finishes the notification just spoken and moves on: clears VoiceManager's listener, hides
     * the widget, cancels the media notification, marks the notification read, then either asks
     * NotificationService to play the next one or unsubscribes from this service when none is
     * left. Almost every outcome of onCompletion, a failed download and a failed prepare end here.
     */
    public void logicToGoToNextNotification() {
        VoiceManager.getInstance().resetVoiceNameListener();

        hideSpokenNotification();
        removeNotification();

        // Runs NotificationService.handleNotificationRead before the check below, so
        // getNextNotification is read as that call leaves the queue; when nothing remains,
        // handleNotificationRead also stops the media and this service.
        handleNotificationRead();

        if (NotificationService.getNextNotification() != null){
            NotificationService.getInstance().playAudio();
        } else NotificationService.getInstance().unsubscribeFromMediaPlayerService();

    }

    /**
     * Same clean-up as logicToGoToNextNotification but without resetting VoiceManager's listener,
     * and it ends with NotificationService.delayNotifications instead of playing the next item;
     * the reply branches in onCompletion call it right before opening SmsActivity.
     */
    public void logicToGoToNextNotificationDelay() {

        hideSpokenNotification();
        removeNotification();

        handleNotificationRead();

        NotificationService.delayNotifications();

   }

    /**
     * Marks the current notification read in NotificationService and prepares for what follows:
     * with another notification queued, the player is reset for a new data source and the widget
     * is shown for it; otherwise playback stops, the media notification is removed and the service
     * is stopped.
     */
    private void handleNotificationRead(){

        NotificationService.handleNotificationRead();
        if (NotificationService.getNextNotification() != null){
            if (mediaPlayer != null) {
                try {
                    // If reset throws IllegalStateException, a fresh MediaPlayer replaces the
                    // shared one; initMediaPlayer attaches the listeners again before it is used.
                    mediaPlayer.reset();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    mediaPlayer = new MediaPlayer();
                }
            }

            // The widget only appears if it was hidden, since showSpokenNotification checks
            // isNotificationShowing, which the hideSpokenNotification call in
            // logicToGoToNextNotification has just cleared.
            showSpokenNotification();
        }
        else {
            stopMedia();
            removeNotification();
            stopSelf();
        }
    }



    /**
     * Tears down what onCreate and onStartCommand set up: stops and releases the player, abandons
     * audio focus, stops call-state updates, cancels the notification, unregisters the two
     * receivers registered in onCreate and clears the session marker.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
        }
        removeAudioFocus();

        //Disable the PhoneStateListener
        if (phoneStateListener != null) {
            // LISTEN_NONE detaches the listener registered in callStateListener, so call events
            // stop pausing or resuming the released player.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        removeNotification();

        //unregister BroadcastReceivers
        unregisterReceiver(becomingNoisyReceiver);
        unregisterReceiver(playNewAudio);

        mediaSessionManager = null;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        //Invoked when the audio focus of the system is updated

    }

    //MediaPlayer actions
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        //Invoked when playback of a media source has completed



        if (currentNotificationHasActions) {
            // currentNotificationHasActions is only set true by getTextFromSpecialApp when voice
            // reply is enabled for the app and the notification has at least one action; every
            // other notification goes directly to logicToGoToNextNotification in the else branch.
            // The flag is cleared here so the timeout below can tell whether a voice action
            // arrived.
            wasActionInvoked = false;
            // The Handler uses the looper of the thread delivering this callback; after 15000 ms
            // its runnable moves on unless onAction has set wasActionInvoked. Each completion
            // posts its own runnable, and all of them read the same static flag.
            final Handler handler = new Handler();
            // Moves on if no voice action arrives within 15 seconds
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (wasActionInvoked == false) {
                        logicToGoToNextNotification();
                    }
                }
            }, 15000);
            // VoiceManager is a shared singleton: setup installs a new listener for this
            // notification, and logicToGoToNextNotification clears it again with
            // resetVoiceNameListener.
            VoiceManager voiceManager = VoiceManager.getInstance();
            voiceManager.setup(MyApplication.getAppContext(), new VoiceNameListener() {
                @Override
                public void onName(String name) {

                }

                @Override
                public void onBeginningOfSpeech() {

                }

                @Override
                public void onEndOfSpeech() {

                }

                @Override
                public int getOpenApp() {
                    return 1;
                }

                @Override
                public void onAction(String recognizedAction, JSONObject entities) {
                    // Set first so the pending timeout runnable finds it true and does not advance
                    // a second time; recording is then cancelled because one recognized action is
                    // enough.
                    wasActionInvoked = true;

                    VoiceManager.getInstance().cancelRecording();

                    try {
                        // Action names are compared ignoring case, and each branch ends in
                        // logicToGoToNextNotification or logicToGoToNextNotificationDelay; an
                        // action that matches no branch also just advances.
                        if (recognizedAction.equalsIgnoreCase("WHATSAPP_NOTIFICATION_REPLY")) {
                            {
                                // Read before any of the advancing calls below, which run
                                // NotificationService.handleNotificationRead, so it refers to the
                                // notification whose audio has just finished. A null here throws
                                // on getTitle and the outer catch advances instead.
                                final NewNotification newNotification = NotificationService.getNextNotification();
                                {
                                    String phone = null;
                                    String name = null;

                                    // The title counts as a number when isPhoneNumber accepts it,
                                    // and the name is then looked up from contacts; otherwise it
                                    // is taken as a name and the number is looked up, which gives
                                    // null with no matching contact or no READ_CONTACTS
                                    // permission.
                                    if (isPhoneNumber(newNotification.getTitle())) {
                                        phone = newNotification.getTitle();
                                        name = getContactName(phone, context);
                                    } else {
                                        name = newNotification.getTitle();
                                        phone = getContactNumber(name, context);

                                    }
                                    // Without a number there is nobody to reply to, so the
                                    // notification is simply finished; with one, the queue is
                                    // delayed first and SmsActivity is opened with the name,
                                    // number and chosen app.
                                    if (phone != null) {
                                        logicToGoToNextNotificationDelay();
                                        Intent intent = new Intent(MediaPlayerService.this, SmsActivity.class);
                                        intent.putExtra("name", name);
                                        intent.putExtra("phone", phone);
                                        intent.putExtra("chosen_app", "whatsapp");
                                        // A Service is not an Activity context, so starting an
                                        // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } else {
                                        logicToGoToNextNotification();
                                    }
                                }
                            }
                        } else if (recognizedAction.equalsIgnoreCase("WHATSAPP_NOTIFICATION_DISMISS")) {
                            logicToGoToNextNotification();
                        } else if (recognizedAction.equalsIgnoreCase("WHATSAPP_NOTIFICATION_DEFAULT")) {
                            logicToGoToNextNotification();
                        } else if (recognizedAction.equalsIgnoreCase("SMS_NOTIFICATION_REPLY")) {
                            // Same lookup and launch as the reply branch above, differing only in
                            // the chosen_app extra, with its own catch so that a failure still
                            // advances to the next notification.
                            try {
                                {
                                    final NewNotification newNotification = NotificationService.getNextNotification();
                                    {
                                        String phone = null;
                                        String name = null;
                                        if (isPhoneNumber(newNotification.getTitle())) {
                                            phone = newNotification.getTitle();
                                            name = getContactName(phone, context);
                                        } else {
                                            name = newNotification.getTitle();
                                            phone = getContactNumber(name, context);
                                        }
                                        if (phone != null){
                                            logicToGoToNextNotificationDelay();
                                            Intent intent = new Intent(MediaPlayerService.this, SmsActivity.class);
                                            intent.putExtra("name", name);
                                            intent.putExtra("phone", phone);
                                            intent.putExtra("chosen_app", "sms");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        } else {
                                            logicToGoToNextNotification();
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                                logicToGoToNextNotification();
                            }
                        } else if (recognizedAction.equalsIgnoreCase("SMS_NOTIFICATION_DISMISS")) {
                            logicToGoToNextNotification();
                        } else if (recognizedAction.equalsIgnoreCase("SMS_NOTIFICATION_DEFAULT")) {
                            logicToGoToNextNotification();
                        } else if (recognizedAction.equalsIgnoreCase("CALENDAR_NOTIFICATION_POSTPONE")) {
                            logicToGoToNextNotification();
                        } else if (recognizedAction.equalsIgnoreCase("CALENDAR_NOTIFICATION_CANCEL")) {

                            // Only the first action is sent
                            boolean didDismiss = false;
                            // Sends only the first action of the spoken notification, whatever its
                            // title, and advances whether or not the PendingIntent had been
                            // cancelled; a null action array throws here and the outer catch
                            // advances instead.
                            for (Notification.Action action : currentNotificationActions) {
                                String title = action.title.toString();
                                if (didDismiss == false) {
                                    try {
                                        action.actionIntent.send();
                                        logicToGoToNextNotification();

                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                        logicToGoToNextNotification();
                                    }
                                    didDismiss = true;
                                }
                            }

                            // Counts the actions; only with an empty array did the loop above send
                            // nothing, so only then does this advance. With 3 actions, count ends
                            // at 3 and nothing more happens here.
                            int count = 0;
                            for (Notification.Action action : currentNotificationActions) {
                                count += 1;
                            }
                            if (count == 0) {
                                logicToGoToNextNotification();
                            }
                        } else if (recognizedAction.equalsIgnoreCase("CALENDAR_NOTIFICATION_DEFAULT")) {
                            logicToGoToNextNotification();
                        } else if (recognizedAction.equalsIgnoreCase("GENERAL_NOTIFICATION")) {
                            // Fires every action whose title equals the recognized
                            // notification_text ignoring case, advancing after each one sent, and
                            // advances once more when none matched. Without that entity it just
                            // advances.
                            boolean didSwipe = false;
                            if (entities.has("notification_text")) {
                                for (Notification.Action action : currentNotificationActions) {
                                    String title = action.title.toString();
                                    try {
                                        if (title.equalsIgnoreCase(entities.getString("notification_text"))) {
                                            try {
                                                action.actionIntent.send();
                                                didSwipe = true;
                                                logicToGoToNextNotification();
                                            } catch (PendingIntent.CanceledException e) {
                                                e.printStackTrace();
                                                logicToGoToNextNotification();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        logicToGoToNextNotification();
                                    }

                                }
                                if (didSwipe == false) {
                                    logicToGoToNextNotification();
                                }
                            } else logicToGoToNextNotification();
                        } else {
                            logicToGoToNextNotification();
                        }
                    } catch (Exception e) {
                        // Any exception in the branches above, including a null notification or
                        // action array, is logged and the queue still advances so playback does
                        // not stop at this notification.
                        e.printStackTrace();
                        logicToGoToNextNotification();
                    }
                }
            });
            // Starts listening with the state code set per package in getTextFromSpecialApp, the
            // only path that turns currentNotificationHasActions on; for a special-list package
            // outside its three checks, the code left by the previous notification is used.
            voiceManager.startRecording(currentNotificationState);
        } else logicToGoToNextNotification();
    }

    /**
     * Shared between the timeout runnable and the voice callback in onCompletion: cleared when
     * listening starts and set by onAction.
     */
    static boolean wasActionInvoked;

    /**
     * Only logs the error code; returning false tells MediaPlayer the error was not handled, which
     * makes it call onCompletion, so a broken file still leads on to the next-notification logic.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        //Invoked when there has been an error during an asynchronous operation
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }

        return false;
    }

    /**
     * Called when prepareAsync in initMediaPlayer finishes; playback starts at once.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        playMedia();
    }
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        //Invoked indicating buffering status of
        //a media resource being streamed over the network.


    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        //Invoked indicating the completion of a seek operation.
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }
    //Audio Focus
    private boolean requestAudioFocus() {
        // Caches the AudioManager in a field that removeAudioFocus also uses, so removeAudioFocus
        // needs this method to have run first.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Asks for lasting focus on the music stream with this service as the change listener;
        // only AUDIOFOCUS_REQUEST_GRANTED counts as success.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Focus gained
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the platform confirms the focus was given up.
     */
    private boolean removeAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Loads a downloaded speech file into the shared player and prepares it asynchronously, so
     * onPrepared starts playback later; a null path does nothing. A failure while setting the data
     * source or preparing is logged and hands over to logicToGoToNextNotification.
     */
    private void initMediaPlayer(String path) {
        if(path == null) {
        return;
        }

        if (mediaPlayer == null) {

            mediaPlayer = new MediaPlayer();


        }
        //Reset so that the MediaPlayer is not pointing to another data source
        try {
            // reset moves the player back to the idle state, the only state in which setDataSource
            // is accepted; a player that throws instead is replaced.
            mediaPlayer.reset();
        } catch (IllegalStateException e) {
            mediaPlayer = new MediaPlayer();
            e.printStackTrace();
        }

        //Set up MediaPlayer event listeners

        mediaPlayer.setOnCompletionListener(this);
        // Listeners are attached on every call because a replacement player, created above or in
        // handleNotificationRead, has none.
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);

        // Plays on the music stream, the same stream the focus request in requestAudioFocus names.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        FileInputStream fileInputStream;
        try {
            // The file descriptor of the freshly written .wav file becomes the data source.
            fileInputStream = new FileInputStream(path);
            mediaPlayer.setDataSource(fileInputStream.getFD());

        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();

            //Could not be played
            mediaPlayer.reset();
            logicToGoToNextNotification();

        }

        try {
            // Preparation runs asynchronously, so the calling main thread is not held; completion
            // arrives in onPrepared and errors in onError.
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();

            //Could not be played
            mediaPlayer.reset();
            logicToGoToNextNotification();
        }
    }

    /**
     * Hides the floating widget only when isNotificationShowing says it is shown, on Android M or
     * later, and when FloatingWidgetService reports overlay permission; the flag is cleared only
     * in that case. A NullPointerException from FloatingWidgetService is logged and the widget
     * still counts as hidden.
     */
    void hideSpokenNotification() {
        if (isNotificationShowing) {
        FloatingWidgetService floatingWidgetService = FloatingWidgetService.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Check if the permission is granted or not.
            if (floatingWidgetService.checkDrawOverlayPermission()) {
                try {
                    FloatingWidgetService.hideSpokenNotification(getApplicationContext());
                } catch (NullPointerException e){
                    e.printStackTrace();
                }
                isNotificationShowing = false;
            }
        }
        }
    }

    /**
     * Builds the spoken text for NotificationService's next notification and starts its download:
     * packages in the special app list get getTextFromSpecialApp, all others
     * getTextFromNotification. An empty text skips to the next notification, and a null one, from
     * no next notification or nothing to say, also hides the widget first.
     */
    void generateNotificationAudio(){
        // Se declara notificarea
        final NewNotification newNotification = NotificationService.getNextNotification();
        String text = null;
        if (newNotification != null) {
            ArrayList<String> specialAppList = NotificationService.getSpecialAppList();
            if (specialAppList.contains(newNotification.getPackageName())){
            text = getTextFromSpecialApp(newNotification);
            } else text = getTextFromNotification(newNotification);
        }
        if (text != null) {

            if (text.length() > 0) {
                // The media session is also created here when missing, for calls that do not come
                // through onStartCommand, such as skipToNext, skipToPrevious or the playNewAudio
                // receiver.
                if (mediaSessionManager == null) {
                    try {
                        initMediaSession();

                    } catch (RemoteException e) {
                        e.printStackTrace();
                        stopSelf();
                    }
                }

                // Removes one invisible formatting character before the text is rewritten.
                text = text.replace("\u200e", "");
                RetrieveFeedTask retrieveFeedTask = new RetrieveFeedTask();
                // Spells out a few phrases that start with the digits 1 or 2, turns degree signs
                // into words and replaces <, >, %, & and / with spaces; the result is both the
                // query text and the base of the file name, and a / left in it would point the
                // file path into a subdirectory of getFilesDir().
                String toUse = text.replace(" 2 mesaje", " două mesaje")
                        .replace(" 2 notifi", " două notifi")
                        .replace(" 2 aplica", " două aplica")
                        .replace(" 2 conver", " două conver")
                        .replace(" 1 conver", " o conver")
                        .replace("°C", " grade celsius ")
                        .replace("°", " grade ")
                        .replace("<", " ")
                        .replace(">", " ")
                        .replace("%", " ")
                        .replace("&", " ")
                        .replace("/", " ");

                // The replacements above only match a digit preceded by a space, so a phrase at
                // the very start of the text needs these separate checks; replace then rewrites
                // every occurrence of it, not only the leading one.
                if (toUse.startsWith("2 conver")) {
                    toUse = toUse.replace("2 conver", "Două conver");
                }

                if (toUse.startsWith("1 conver")) {
                    toUse = toUse.replace("1 conver", "O conver");
                }

                // A text beginning with that phrase has every occurrence removed and the phrase,
                // spelled out, put in front once.
                if (toUse.equalsIgnoreCase("2 mesaje noi") || toUse.startsWith("2 mesaje noi")) {
                    toUse = toUse.replace("2 mesaje noi", "");
                    toUse = "Două mesaje noi " + toUse;
                }

                // Runs on the shared thread pool, so several downloads can overlap; the first
                // argument is the request URL with the text as query, the second the .wav path in
                // getFilesDir() named after the text, so the same text always maps to the same
                // file, which each download overwrites.
                retrieveFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "http://tts.example:8989/generate_voice?text=" + toUse, getFilesDir().getPath() + "/" + toUse + ".wav");
                buildNotification(PlaybackStatus.PLAYING);
            } else {
             // An empty text leaves nothing to say for this notification, so it is finished at
             // once.
             logicToGoToNextNotification();
            }
        } else {
            hideSpokenNotification();
            logicToGoToNextNotification();
        }

    }

    /**
     * Caps the length of long spoken text. As called from getTextFromSpecialApp with more than 150
     * characters, the loop trims a copy two characters at a time until it is 5 or shorter and then
     * returns baseString itself, cut to 180 characters when longer; for example a 200-character
     * text comes back as its first 180 characters and a 160-character one unchanged.
     */
    String handleItIsTooBigDaddy(String baseString){
        String returnString = baseString;
        if (returnString.contains(".") || returnString.contains("?") ||returnString.contains("!")||returnString.contains(";")) {
            while (returnString.length() > 0) {
                String endString = baseString.substring(baseString.length() - 2);
                if (endString.equalsIgnoreCase(".")) {
                    return returnString;
                } else if (endString.equalsIgnoreCase("?")) {
                    return returnString;
                } else if (endString.equalsIgnoreCase("!")) {
                    return returnString;
                } else if (endString.equalsIgnoreCase(";")) {
                    return returnString;
                }
                returnString = returnString.substring(0, returnString.length() - 2);
                if (returnString.length() <= 5){
                    if (baseString.length() > 180){
                        return baseString.substring(0, 180);
                    } else {
                        return baseString;
                    }
                }
            }
        }
        if (baseString.length() > 180){
            return baseString.substring(0, 180);
        } else {
            return baseString;
        }
    }


    //Downloads the generated speech from the first argument into the file
    //given as the second argument, then plays it on the main thread; on an error
    //it goes on to the next notification.
    private class RetrieveFeedTask extends AsyncTask<String, Void, String> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the main thread: percent-encodes the URL except for the characters
         * NetworkManager.ALLOWED_URI_CHARS keeps, streams the response into the target file in
         * 1024-byte chunks, and returns the file path, or null after any IOException.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                int bytesRead;

                int len = 1024;

                byte[] buffer = new byte[len];

                String encodedURI = Uri.encode(strings[0], NetworkManager.ALLOWED_URI_CHARS);
                URL url = new URL(encodedURI);

                BufferedInputStream bufferedInputStream = new BufferedInputStream(url.openStream());
                File cacheFile = new File(strings[1]);

                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }

                // FileOutputStream truncates an existing file, so an earlier download for the same
                // text is overwritten rather than appended to.
                FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
                while ((bytesRead = bufferedInputStream.read(buffer)) != -1) {

                    fileOutputStream.write(buffer, 0, bytesRead);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                bufferedInputStream.close();
                return strings[1];


            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread: a null path means the download failed, so the notification is
         * skipped; otherwise the file becomes activeAudio, whose fixed labels updateMetaData
         * shows, and is handed to initMediaPlayer.
         */
        @Override
        protected void onPostExecute(String path) {
            if (path == null) {
                logicToGoToNextNotification();
                return;
            }
            activeAudio = new Audio(path, "Title", "Album", "Artist");
            initMediaPlayer(path);
        }
    }

    /**
     * Case-insensitive equality where two nulls are equal and a single null is not, e.g. (null,
     * null) gives true and ("a", null) gives false.
     */
    boolean equalsIgnoreCaseWithNull(String string, String toCompare){
        if (string == null && toCompare == null){
            return true;
        } else if (string == null || toCompare == null){
            return false;
        } else return string.equalsIgnoreCase(toCompare);
    }

    /**
     * Gives the display label used as the key of the per-app settings: four packages have fixed
     * labels, and any other is looked up among installed applications by package name ignoring
     * case. An unknown package yields null; the scan does not stop at a match, so with several
     * matches the last one wins.
     */
    String getAppNameFromPackageName(String packageName){
        String appName = null;
        if (packageName.equalsIgnoreCase("com.google.android.apps.messaging")){
            appName = "Messages";
        } else if (packageName.equalsIgnoreCase("com.whatsapp")){
            appName = "WhatsApp";
        } else if (packageName.equalsIgnoreCase("com.google.android.calendar")
                || packageName.equalsIgnoreCase("com.android.calendar")){
            appName = "Calendar";
        } else if (packageName.equalsIgnoreCase("allview.allviewassistant")){
            appName = "Allview AVI";
        } else {
            final PackageManager pm = getPackageManager();
            //get a list of installed apps.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            for (int i = 0; i < packages.size(); i++) {
                ApplicationInfo packageInfo = packages.get(i);
                if(packageInfo.packageName.equalsIgnoreCase(packageName))
                    appName = packageInfo.loadLabel(getPackageManager()).toString();
            }
        }

        return appName;
    }

    /**
     * Decides whether a package's notifications stay silent, answering true by default: for a null
     * package, when the app's label is not a key of the stored lista_notificari JSON, or when that
     * JSON cannot be parsed. Only a stored entry whose announce flag is set returns false.
     */
    boolean isInIgnoredAppsList(String packageName){
        if (packageName == null){
            return true;
        } else {
            SharedPreferences settings = this.getSharedPreferences(
                    "avi", Context.MODE_PRIVATE);
            // The settings list is a JSON object keyed by app label, each value parsed again as a
            // JSON object for InstalledApp; a missing preference reads as an empty object, so
            // every app then counts as ignored.
            String lista = settings.getString("lista_notificari", "{}");
            try {
                JSONObject jsonObject = new JSONObject(lista);
                if (jsonObject.has(getAppNameFromPackageName(packageName))) {
                    InstalledApp installedApp = new InstalledApp(new JSONObject(jsonObject.getString(getAppNameFromPackageName(packageName))));
                    return !installedApp.getAnnounceNotifications();
                } return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Builds plain spoken text for apps outside the special list: the app label, then title, text
     * and subtext when reading the body is enabled, each skipped when null or the literal string
     * "null". It clears the action flag, so onCompletion advances at once for these notifications,
     * and it returns null for ignored apps.
     */
    String getTextFromNotification(NewNotification newNotification) {
        currentNotificationState = 13244;
        /*The object can have:
        Title = Who it is it is from
        Content = What it is
        Icon
         */

        currentNotificationHasActions = false;

        String mainText = null;


        mainText = getAppNameFromPackageName(newNotification.getPackageName());

        if (newNotification.getPackageName().equalsIgnoreCase("allview.allviewassistant")){
            mainText = "Allview AVI";
        }

        if (isInIgnoredAppsList(newNotification.getPackageName())){
            mainText = null;
        } else {

            // With the body disabled only the app label is spoken. With it enabled the pieces are
            // joined by single spaces, e.g. label "Clock", title "Alarm" and text "Now" give
            // "Clock Alarm Now" before the clean-up below.
            if (readNotificationBody(newNotification.getPackageName())) {
                if (newNotification.getTitle() != null && !newNotification.getTitle().equalsIgnoreCase("null")) {
                    if (mainText != null) {
                        mainText = mainText + " " + newNotification.getTitle();
                    } else {
                        mainText = newNotification.getTitle();
                    }
                }
                if (newNotification.getText() != null && !newNotification.getText().equalsIgnoreCase("null")) {
                    if (mainText != null) {
                        mainText = mainText + " " + newNotification.getText();
                    } else {
                        mainText = newNotification.getText();
                    }
                }
                if (newNotification.getSubtext() != null && !newNotification.getSubtext().equalsIgnoreCase("null")) {
                    if (mainText != null) {
                        mainText = mainText + " " + newNotification.getSubtext();
                    } else {
                        mainText = newNotification.getSubtext();
                    }

                }
            }
        }
        if (mainText == null) {
            return null;
        } else {
            // Prepares the text for speech: degree signs become words, the pause marker used by
            // getTextFromSpecialApp is dropped, a few characters are swapped for others, and
            // finally every character outside letters, digits, -, ., ? and ! and a set of accented
            // letters becomes a space.
            mainText = mainText.replace("\u00b0C", " grade celsius ")
                    .replace("\u00b0", " grade ")
                    .replace(" .  .  .", "")
                    .replace("\u0163", "\u021b")
                    .replace("\u015f", "\u0219")
                    .replace("\u015f", "\u0219")
                    .replaceAll("[^-.?!\u0103\u00e2\u00ee\u0219\u021bA-Za-z0-9\u00c0-\u00ff]", " ");
        }

        return mainText;
    }

    /**
     * True only when the app's stored entry exists and its read-content flag is set; missing
     * entries and unparsable settings read as false, so the body is then not spoken.
     */
    boolean readNotificationBody(String packageName){
        SharedPreferences settings = this.getSharedPreferences(
                "avi", Context.MODE_PRIVATE);
        String lista = settings.getString("lista_notificari", "{}");
        try {
            JSONObject jsonObject = new JSONObject(lista);
            if (jsonObject.has(getAppNameFromPackageName(packageName))) {
                InstalledApp installedApp = new InstalledApp(new JSONObject(jsonObject.getString(getAppNameFromPackageName(packageName))));
                if (installedApp.getReadContent() == true) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same lookup as readNotificationBody but reading the voice-reply flag, false unless an entry
     * exists with that flag set; getTextFromSpecialApp uses it to decide whether actions are
     * collected and offered.
     */
    boolean readNotificationActions(String packageName){
        SharedPreferences settings = this.getSharedPreferences(
                "avi", Context.MODE_PRIVATE);
        String lista = settings.getString("lista_notificari", "{}");
        try {
            JSONObject jsonObject = new JSONObject(lista);
            if (jsonObject.has(getAppNameFromPackageName(packageName))) {
                InstalledApp installedApp = new InstalledApp(new JSONObject(jsonObject.getString(getAppNameFromPackageName(packageName))));
                if (installedApp.getVoiceReply() == true) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds fuller spoken text for packages in NotificationService's special list and sets up
     * voice actions. The title is prefixed with a per-app string resource and followed by ". ",
     * body parts are joined with the " .  .  ." marker, and that marker is shortened to " . " on
     * return; ignored apps give null, and an otherwise empty result gives a fixed sentence so
     * something is still spoken.
     */
    String getTextFromSpecialApp(NewNotification newNotification) {
        currentNotificationActions = null;
        currentNotificationHasActions = false;

        String mainText = null;

        getAppNameFromPackageName(newNotification.getPackageName());

        // State code per package for VoiceManager; a package other than these three keeps whatever
        // code the previous notification left.
        if (newNotification.getPackageName().equalsIgnoreCase("com.google.android.apps.messaging")){
            currentNotificationState = 13250;
        } else if (newNotification.getPackageName().equalsIgnoreCase("com.whatsapp")){
            currentNotificationState = 13246;
        } else if (newNotification.getPackageName().equalsIgnoreCase("com.android.calendar")
                || newNotification.getPackageName().equalsIgnoreCase("com.google.android.calendar")){
            currentNotificationState = 13248;
        }

        if (isInIgnoredAppsList(newNotification.getPackageName())){
            return null;
        } else {
            if (newNotification.getTitle() != null && !newNotification.getTitle().equalsIgnoreCase("null")) {
                String textForTitle = null;
                if (newNotification.getPackageName().equalsIgnoreCase("com.google.android.apps.messaging")) {
                    textForTitle = getString(R.string.mesaj_de_la) + " ";
                } else if (newNotification.getPackageName().equalsIgnoreCase("com.whatsapp")) {
                    textForTitle = getString(R.string.mesaj_whatsapp_de_la) + " ";
                } else if (newNotification.getPackageName().equalsIgnoreCase("com.android.calendar")
                        || newNotification.getPackageName().equalsIgnoreCase("com.google.android.calendar")) {
                    textForTitle = getString(R.string.calendar) + " ";
                }
                // A package without a prefix resource still gets a leading space before its title.
                if (textForTitle == null) {
                    mainText = " " + newNotification.getTitle() + ". ";
                } else mainText = textForTitle + newNotification.getTitle() + ". ";
            }


            // Text, subtext and actions are only considered when reading the body is enabled for
            // the app; otherwise only the title part is spoken.
            if (readNotificationBody(newNotification.getPackageName())) {

                if (newNotification.getText() != null && !newNotification.getText().equalsIgnoreCase("null")) {
                    if (mainText != null) {
                        mainText = mainText + " .  .  ." + newNotification.getText();
                    } else {
                        mainText = newNotification.getText();
                    }
                }
                if (newNotification.getSubtext() != null && !newNotification.getSubtext().equalsIgnoreCase("null")) {
                    if (mainText != null) {
                        mainText = mainText + " .  .  ." + newNotification.getSubtext();
                    } else {
                        mainText = newNotification.getSubtext();
                    }

                }

                // Texts over 150 characters are capped by handleItIsTooBigDaddy, which as traced
                // there returns at most 180 characters; the action prompt below is appended after
                // this cap.
                if (!(mainText == null) && mainText.length() > 150) {
                    mainText = handleItIsTooBigDaddy(mainText);
                }

                // Actions are stored and announced only when voice reply is enabled; the flag
                // turns true only for a non-empty array, and that flag is what makes onCompletion
                // listen for a command.
                if (readNotificationActions(newNotification.getPackageName())) {
                    //Get all actions
                    Notification.Action[] notificationActions = newNotification.getActions();


                    if (notificationActions != null) {
                        currentNotificationActions = notificationActions;
                        int count = 0;
                        for (Notification.Action action : notificationActions) {
                            count += 1;
                        }

                        if (count > 0){
                            currentNotificationHasActions = true;
                        }

                        // The appended prompt resource depends on the package; a special-list
                        // package outside these three gets its actions stored without any prompt.
                        if (newNotification.getPackageName().equalsIgnoreCase("com.google.android.apps.messaging")) {
                            if (mainText == null) {
                                mainText = getString(R.string.mesaj_actiuni);
                            } else {
                                mainText = mainText + " .  .  ." + getString(R.string.mesaj_actiuni);
                            }
                        } else if (newNotification.getPackageName().equalsIgnoreCase("com.whatsapp")) {
                            if (mainText == null) {
                                mainText = getString(R.string.mesaj_whatsapp_actiuni);
                            } else {
                                mainText = mainText + " .  .  ." + getString(R.string.mesaj_whatsapp_actiuni);
                            }
                        } else if (newNotification.getPackageName().equalsIgnoreCase("com.android.calendar")
                                || newNotification.getPackageName().equalsIgnoreCase("com.google.android.calendar")) {
                            if (mainText == null) {
                                mainText = getString(R.string.calendar_actiuni);
                            } else {
                                mainText = mainText + " .  .  ." + getString(R.string.calendar_actiuni);
                            }
                        }
                    }
                }
            }
        }
        // Returns a fixed sentence instead of null for an empty notification, so
        // generateNotificationAudio still downloads and plays audio for it.
        if (mainText == null) {
            return "Continutul notificarii este gol";
        } else {
            return mainText.replace(" .  .  .", " . ");
        }
    }


    /**
     * Static shutdown for use from other classes: stops playback, hides the widget, cancels the
     * media notification, stops the service and unsubscribes NotificationService, acting on the
     * instance that getInstance returns.
     */
    static void stopNow(){
        MediaPlayerService mediaPlayerService = getInstance();
        mediaPlayerService.stopMedia();
        mediaPlayerService.hideSpokenNotification();
        mediaPlayerService.removeNotification();
        mediaPlayerService.stopSelf();
        NotificationService.getInstance().unsubscribeFromMediaPlayerService();

    }

    /**
     * Starts only if not already playing; looping is turned off so onCompletion fires once the
     * file ends.
     */
    private void playMedia() {
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            mediaPlayer.setLooping(false);

        }

    }
    /**
     * Does nothing without a player; an IllegalStateException from a player in an unsuitable state
     * is logged. After stop the player needs reset before it takes a new data source, which
     * callers such as skipToNext do next.
     */
    private void stopMedia() {
        if (mediaPlayer == null) return;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();

            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses and records the position for resumeMedia; a player that is not playing is left alone
     * and resumePosition keeps its old value.
     */
    private void pauseMedia() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    resumePosition = mediaPlayer.getCurrentPosition();

                }
            }
        } catch (IllegalStateException e) {
            e.toString();
        }
    }

    /**
     * Seeks back to the position saved by pauseMedia and restarts; it expects the shared player to
     * exist, and state errors are swallowed.
     */
    private void resumeMedia() {

        try {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(resumePosition);
                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            e.toString();
        }

    }

    /**
     * Used by the session's skip-to-next callback: delays the queue in NotificationService, stops
     * and resets the player, then generates audio for whatever NotificationService reports next.
     */
    private void skipToNext() {
        NotificationService.delayNotifications();
        stopMedia();
        //Reset so that the MediaPlayer is not pointing to another data source
        mediaPlayer.reset();
        generateNotificationAudio();

    }

    /**
     * Like skipToNext but without delaying the queue, so the audio generated is for the
     * notification NotificationService reports next at this moment.
     */
    private void skipToPrevious() {
        stopMedia();

        mediaPlayer.reset();

        generateNotificationAudio();
    }

    //Broadcast receivers

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        // ACTION_AUDIO_BECOMING_NOISY arrives when the audio output changes, such as headphones
        // being unplugged; playback pauses instead of going on through the speaker.
        @Override
        public void onReceive(Context context, Intent intent) {
            //pause audio on Broadcast
            pauseMedia();
            buildNotification(PlaybackStatus.PAUSED);
        }
    };

    /**
     * Triggered by NotificationService.Broadcast_PLAY_NEW_AUDIO: when the next notification's app
     * is announced, current playback is stopped and the player reset, or created, before new audio
     * is generated; otherwise that notification is finished without speaking.
     */
    private BroadcastReceiver playNewAudio = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                NewNotification nextNewNotification = NotificationService.getNextNotification();
                if (!isInIgnoredAppsList(nextNewNotification.getPackageName())) {
                    if (mediaPlayer != null) {
                        stopMedia();
                        mediaPlayer.reset();
                        generateNotificationAudio();
                        buildNotification(PlaybackStatus.PLAYING);
                    } else {
                        // No player exists yet, so one is created here; initMediaPlayer attaches
                        // its listeners later.
                        mediaPlayer = new MediaPlayer();
                        generateNotificationAudio();
                        buildNotification(PlaybackStatus.PLAYING);

                    }
                } else {
                    // not read aloud: it makes way for the next one instead of holding the queue
                    logicToGoToNextNotification();
                }
            } catch (Exception e){
                // Any failure, including a null next notification, only hides the widget; the
                // queue is not advanced here.
                hideSpokenNotification();
                e.printStackTrace();
            }

        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private void registerBecomingNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(becomingNoisyReceiver, intentFilter);
    }

    /**
     * Finds the display name for a phone number by scanning every phone row of the contacts
     * provider and comparing with PhoneNumberUtils.compare; the first match wins. Stored numbers
     * have spaces and + removed first, e.g. "+1 555 010 1234" is compared as "15550101234".
     * Returns the fixed text "Necunoscut" without READ_CONTACTS, with a null cursor or when
     * nothing matches.
     */
    public static String getContactName(String phoneNumber, Context context) {
        //Se verifica daca setarea read contacts este in true
        String contactName = "Necunoscut";
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor != null && cursor.moveToNext()) {
                    //Get contact name
                    String name = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    //Get contact phone number
                    String phoneNo = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                    phoneNo = phoneNo.replace(" ", "").replace("+", "");

                    if (PhoneNumberUtils.compare(phoneNumber, phoneNo)) {
                        contactName = name;
                        break;


                    }

                }
            }
            if (cursor != null) {
                cursor.close();
            } else
                return "Necunoscut";
        } else return "Necunoscut";
        return contactName;
    }

    /**
     * Finds a phone number for a name by scanning every phone row; a row matches when either name
     * contains the other, e.g. a title "Ana Pop" matches a contact "Ana". The first match is
     * returned with spaces and + removed, and null comes back without READ_CONTACTS, with a null
     * cursor or with no match.
     */
    public static String getContactNumber(String name, Context ctx) {
        String number = null;

        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            final ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null, null);
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor != null && cursor.moveToNext()) {
                    //Get contact name
                    String tempName = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    //Get contact phone number
                    String tempNumber = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER));
                    tempNumber = tempNumber.replace(" ", "").replace("+", "");

                    if (name.contains(tempName) || tempName.contains(name)) {
                        number = tempNumber;
                        break;
                    }

                }
            }
            if (cursor != null) {
                cursor.close();
            } else
                return number;
        } else return number;
        return number;
    }


    //Handle incoming phone calls
    private void callStateListener() {
        //Get the telephony manager
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //Start listening for PhoneState changes
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Pauses on ringing or an active call and remembers that in ongoingCall; on idle,
                // playback resumes only if a call paused it, so idle events without an earlier
                // call change nothing. Nothing happens while no player exists.
                switch (state) {
                    //if at least one call exists or the phone is ringing
                    //pause the MediaPlayer
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            pauseMedia();
                            ongoingCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        //Phone idle. start playing.
                        if (mediaPlayer != null) {
                            if (ongoingCall) {
                                ongoingCall = false;
                                resumeMedia();
                            }
                        }
                        break;
                }
            }

        };
        //Register the listener wit the telephony manager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Exposes the shared player, which is null until the first audio has been set up.
     */
    public static MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Creates the MediaSession once while mediaSessionManager is null: marks it active, declares
     * that it handles transport controls, publishes metadata and installs callbacks that map play,
     * pause, skip and stop onto the media helpers. transportControls comes from the session's own
     * controller, so commands issued through it land in these callbacks.
     */
    private void initMediaSession() throws RemoteException {
        if (mediaSessionManager != null) return; //mediaSessionManager exists
        mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Create a new MediaSession
        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        //Get MediaSession's transport controls
        transportControls = mediaSession.getController().getTransportControls();
        //set MediaSession -> ready to receive media commands
        mediaSession.setActive(true);
        //indicate that the MediaSession handles transport control commands
        // through its MediaSessionCompat.Callback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        //Set mediaSession's MetaData
        updateMetaData();

        //attach Callback to receive MediaSession updates
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            //Implement Callbacks

            @Override
            public void onPlay() {
                // Each callback updates the media notification after acting; buildNotification
                // skips posting when NotificationService has nothing next.
                super.onPlay();
                resumeMedia();
                buildNotification(PlaybackStatus.PLAYING);
            }

            @Override
            public void onPause() {
                super.onPause();

                pauseMedia();
                buildNotification(PlaybackStatus.PAUSED);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                skipToNext();
                // Metadata is refreshed right after skipToNext starts an asynchronous download, so
                // at this point it still reflects activeAudio from the previous file.
                updateMetaData();
                buildNotification(PlaybackStatus.PLAYING);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                skipToPrevious();
                updateMetaData();
                buildNotification(PlaybackStatus.PLAYING);
            }

            @Override
            public void onStop() {
                // Stop only removes the notification and asks the service to stop; the player is
                // released later in onDestroy.
                super.onStop();
                //Stop the service
                removeNotification();
                stopSelf();
            }

            @Override
            public void onSeekTo(long position) {
                super.onSeekTo(position);
            }
        });
    }

    /**
     * Publishes metadata for the session: the voice_idle drawable as art, with activeAudio's
     * labels once a file has been downloaded, or fixed labels before that.
     */
    private void updateMetaData() {
        Bitmap albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.voice_idle);
        if (activeAudio != null){
            //Update the current metadata
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, activeAudio.getArtist())
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, activeAudio.getAlbum())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, activeAudio.getTitle())
                    .build());
        } else {
            //Update the current metadata
            mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Allview AVI")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Notificare")
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Notificare")
                    .build());
        }
    }

    /**
     * Posts or replaces the media-style notification for NotificationService's next notification,
     * using its title and text, with pause and next buttons wired through playbackAction and both
     * shown in compact view; nothing is posted when no notification is next. It then shows the
     * floating widget.
     */
    private void buildNotification(PlaybackStatus playbackStatus) {
        NewNotification nextNewNotification = NotificationService.getNextNotification();
        if (nextNewNotification != null) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)

                    .setShowWhen(false)
                    .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1))
                    //Set the notification color
                    .setColor(getResources().getColor(R.color.colorAccent))
                    //Set the small icon
                    .setSmallIcon(R.drawable.night_clear)
                    //Set Notification content information
                    .setContentInfo("Notificare")
                    .setContentTitle(nextNewNotification.getTitle())
                    .setContentText(nextNewNotification.getText())
                    //Add playback actions
                    .addAction(android.R.drawable.ic_media_pause, "pause",
                            playbackAction(1))
                    .addAction(android.R.drawable.ic_media_next, "next",
                            playbackAction(2));

            notificationBuilder.setAutoCancel(false);

            // Uses the application context's NotificationManager; the fixed NOTIFICATION_ID means
            // each call replaces the previous notification and removeNotification cancels it.
            NotificationManager notifyManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder.setChannelId(CHANNEL_ID_1);


            // The static channel is built once per process by buildChannel and registered on
            // Android O and later; on older versions it stays null and the channel id has no
            // effect.
            if (channel == null) {
                buildChannel();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channel != null) {
                    notifyManager.createNotificationChannel(channel);
                }
            }
            notifyManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            showSpokenNotification();
        }
    }


    /**
     * Creates the shared high-importance channel with id CHANNEL_ID_1 on Android O and later,
     * private on the lock screen and with lights enabled; on older versions channel stays null.
     */
    static void buildChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel(CHANNEL_ID_1, CHANNEL_NAME_1,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.enableLights(true);


        }
    }
    /**
     * Builds a PendingIntent that starts this service with one of the ACTION_ strings: 0 play, 1
     * pause, 2 next, 3 previous, and any other number gives null. The request code equals the
     * number, so each button gets its own PendingIntent; buildNotification uses 1 and 2.
     */
    private PendingIntent playbackAction(int actionNumber) {
        Intent playbackAction = new Intent(this, MediaPlayerService.class);
        switch (actionNumber) {
            case 0:
                // Play
                playbackAction.setAction(ACTION_PLAY);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 1:
                // Pause
                playbackAction.setAction(ACTION_PAUSE);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 2:
                // Next track
                playbackAction.setAction(ACTION_NEXT);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            case 3:
                // Previous track
                playbackAction.setAction(ACTION_PREVIOUS);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);
            default:
                break;
        }
        return null;
    }

    /**
     * Accepts text that, after removing spaces, parentheses and +, is exactly 10 or 11 digits;
     * e.g. "+1 (555) 010 1234" becomes "15550101234" and passes, while dashes or letters make it
     * fail. A null argument throws.
     */
    static boolean isPhoneNumber(String number){
        number = number.replace(" ", "");
        number = number.replace("(", "");
        number = number.replace(")", "");
        number = number.replace("+", "");



        // 10 or 11 digits
        if (number.matches("\\d{10}|\\d{11}"))
            return true;

        return false;
    }

    //Media Session actions
    private void handleIncomingActions(Intent playbackAction) {
        // Dispatches a notification button or other start intent; an intent without an action is
        // ignored. Play, previous and stop go through transportControls to the session callbacks,
        // while pause and next act directly on FloatingWidgetService and NotificationService.
        if (playbackAction == null || playbackAction.getAction() == null) return;

        String actionString = playbackAction.getAction();
        if (actionString.equalsIgnoreCase(ACTION_PLAY)) {
            transportControls.play();
        } else if (actionString.equalsIgnoreCase(ACTION_PAUSE)) {
            // Pause hides the widget, calls FloatingWidgetService.opreste and cancels
            // notifications in NotificationService with false.
            hideSpokenNotification();
            FloatingWidgetService.opreste();
            NotificationService.cancelNotifications(false);
        } else if (actionString.equalsIgnoreCase(ACTION_NEXT)) {
            // Next hides the widget, calls FloatingWidgetService.amana and delays the notification
            // queue.
            hideSpokenNotification();
            FloatingWidgetService.amana();
            NotificationService.delayNotifications();
        } else if (actionString.equalsIgnoreCase(ACTION_PREVIOUS)) {
            transportControls.skipToPrevious();
        } else if (actionString.equalsIgnoreCase(ACTION_STOP)) {
            transportControls.stop();
        }
    }

    /**
     * Binder returned by onBind so clients in the same process can reach the running service
     * directly.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            //Return this instance of MediaPlayerService so clients can call public methods
            return MediaPlayerService.this;
        }
    }

    /**
     * Shows the widget for NotificationService's next notification only when it is not already
     * showing, on Android M or later with overlay permission, and only if a next notification
     * exists; the flag is then set so hideSpokenNotification can undo it.
     */
    void showSpokenNotification() {
        FloatingWidgetService floatingWidgetService = FloatingWidgetService.getInstance();
        if (isNotificationShowing == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Check if the permission is granted or not.
                if (floatingWidgetService.checkDrawOverlayPermission()) {
                    NewNotification nextNewNotification = NotificationService.getNextNotification();
                    if (nextNewNotification != null){
                        FloatingWidgetService.showSpokenNotification(getApplicationContext(), nextNewNotification);
                        isNotificationShowing = true;
                    }
                }
            }
        }
    }

    /**
     * Cancels the media notification posted under NOTIFICATION_ID; a NullPointerException from the
     * lookup is logged and ignored.
     */
    private void removeNotification(){
        try{
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(NOTIFICATION_ID);
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * Subscribes playNewAudio to NotificationService's play-new-audio broadcast; called from
     * onCreate and undone in onDestroy.
     */
    private void register_playNewAudio (){
        //Register playNewMedia receiver
        IntentFilter filter = new IntentFilter(NotificationService.Broadcast_PLAY_NEW_AUDIO);
        registerReceiver(playNewAudio, filter);
    }
}
