/*
 * Watches status-bar notifications and keeps two shared static lists: newNotifications, a queue
 * read aloud from its head, and newNotificationsCanceled, entries already read or dismissed that
 * block repeats. onNotificationPosted filters each notification by "avi" preference flags, ringer
 * state, active calls tracked by ServiceReceiver and per-app settings. It then either hands a
 * dialer call to ServiceReceiver or queues the notification through addNewNotification, which
 * starts MediaPlayerService when the queue gains its first entry. Readers take entries through
 * getNextNotification and handleNotificationRead. cancelNotifications and delayNotifications pause
 * the flow, and a delayed resumeNotifications rebuilds the queue from the notifications the system
 * still shows.
 */
package allview.allviewassistant.services;

import allview.allviewassistant.R;
import allview.allviewassistant.util.Audio;
import allview.allviewassistant.util.InstalledApp;
import allview.allviewassistant.util.TTS;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends NotificationListenerService {

    /**
     * Application context set in onCreate; isPhoneLoud and isInIgnoredAppsList use it, so both
     * need onCreate to have run.
     */
    Context context;
    /**
     * Set by serviceConnection once MediaPlayerService connects; it is only meaningful while
     * serviceBound is true.
     */
    private MediaPlayerService player;
    /**
     * Becomes true only in onServiceConnected, not when bindService is called, so playAudio can
     * start and bind again before the connection arrives.
     */
    static boolean serviceBound;
    /**
     * Pending notifications; index 0 is the next one read, and handleNotificationRead removes it
     * from there.
     */
    static ArrayList<NewNotification> newNotifications;
    /**
     * Read or canceled entries, matched against new ones either by title, text and subtext or by
     * id, depending on the caller.
     */
    static ArrayList<NewNotification> newNotificationsCanceled;
    /**
     * Emptied in onCreate and refilled with four fixed packages on each getSpecialAppList call.
     */
    static ArrayList<String> specialAppList;
    /**
     * Assigned in onCreate, so it holds the instance the system created most recently.
     */
    static NotificationService ourInstance;
    /**
     * Snapshot taken by the last getActiveNotificationsNew call.
     */
    static StatusBarNotification[] activeNotifications;
    /**
     * False during a pause; onNotificationPosted queues nothing while it is false.
     */
    static boolean isNotificationFlowActive;

    static TTS currentInstance;
    static Audio activeAudio;

    /**
     * Lowercase action titles that isCallNotification compares, after removeDiacritics, against
     * the buttons of a two-action notification.
     */
    static ArrayList<String> listaRespingeApel;
    static ArrayList<String> listaAcceptaApel;


    public static void setServiceBound(boolean serviceBound) {
        NotificationService.serviceBound = serviceBound;
    }

    public static boolean getServiceBound() {
        return serviceBound;
    }

    public static NotificationService getInstance() {
        // Falls back to a new object when onCreate has not yet stored ourInstance.
        return ourInstance == null ? new NotificationService() : ourInstance;
    }

    public static ArrayList<String> getSpecialAppList() {
        // Rebuilt on every call, so callers always get the same four packages in the same order.
        specialAppList = new ArrayList<String>();
        specialAppList.add("com.whatsapp");
        specialAppList.add("com.google.android.apps.messaging");
        specialAppList.add("com.google.android.calendar");
        specialAppList.add("allview.allviewassistant");
        return specialAppList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts unbound; playAudio starts and binds MediaPlayerService on the first notification
        // it queues.
        setServiceBound(false);
        this.context = getApplicationContext();
        listaAcceptaApel = new ArrayList<String>();
        listaRespingeApel = new ArrayList<String>();
        setIsNotificationFlowActive(true);

        // Kept lowercase and without diacritics, as isCallNotification compares the titles.
        listaAcceptaApel.add("raspundeti");
        listaAcceptaApel.add("answer");

        listaRespingeApel.add("refuzati");
        listaRespingeApel.add("decline");
        listaRespingeApel.add("respinge");
        listaRespingeApel.add("respingere");
        listaRespingeApel.add("respingeti");

        // The queue is static, so a recreated service keeps entries that are still pending.
        initializeNewNotifications();
        ourInstance = this;
        specialAppList = new ArrayList<String>();
    }



    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        // An empty queue means nothing is being read, so the bound flag is reset and the next
        // queued entry starts and binds the player again.
        if (newNotifications != null && newNotifications.size() == 0) {
            setServiceBound(false);
        }
        // Forget active contacts if no notification arrived for 15 minutes
        if (System.currentTimeMillis() - ServiceReceiver.getLastCallTimestamp() > 15 * 60 * 1000) {
            ServiceReceiver.contacteActive = new ArrayList<>();
        }
        // Every posted notification refreshes the timestamp, so the 15-minute reset above needs 15
        // quiet minutes.
        ServiceReceiver.setLastCallTimestamp(System.currentTimeMillis());
        // System and search-app notifications are dropped before any call or reading logic runs.
        if (sbn.getPackageName().equalsIgnoreCase("android")) {
            return;
        }
        if (sbn.getPackageName().equalsIgnoreCase("com.google.android.googlequicksearchbox")) {
            return;
        }
        // Runs 1000 ms later on the main looper, giving ServiceReceiver time to record the caller
        // before getUltimulContact is checked.
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("is_phonecall_enabled", 0) == 1) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ServiceReceiver.getUltimulContact() != null) {
                        if (isPhoneLoud(context)) {
                            if (!callWasNotInitialisedByMe(sbn)) {
                                long lastNotification = getSharedPreferences("avi", Context.MODE_PRIVATE).getLong("last_call_notification", 0L);
                                // Throttles call announcements to one per 2000 ms; with a stored
                                // 10000 and now 11500 the gap is 1500, so nothing plays.
                                if (System.currentTimeMillis() - lastNotification > 2000) {
                                    SharedPreferences.Editor editor = getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                                    editor.putLong("last_call_notification", System.currentTimeMillis());
                                    // commit writes synchronously, so the next delayed run already
                                    // sees the new timestamp.
                                    editor.commit();
                                    AviService.playCallNotification(sbn);
                                }
                            }
                        }
                    }
                }
            }, 1000);
        }
        // While ServiceReceiver holds any active contact, no notification is read.
        boolean hasActivePhoneCall = false;
        if (ServiceReceiver.contacteActive != null) {
            if (ServiceReceiver.contacteActive.size() > 0) {
                hasActivePhoneCall = true;
            }
        }
        if (getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("is_notifications_enabled", 0) == 1 && !hasActivePhoneCall) {
            boolean isReadingEnabled = getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("setari_notificari", 0) == 1;
            if (isNotificationFlowActive) {
                if (isPhoneLoud(this.context)) {
                    if (isReadingEnabled) {
                        // Snapshot built from the standard title, text and subText extras; any of
                        // them can be null.
                        NewNotification theCurrentNotification = new NewNotification(sbn.getId(), sbn.getPackageName(), sbn.getNotification().extras.getString("android.title"), sbn.getNotification().extras.getString("android.text"), sbn.getNotification().extras.getString("android.subText"), sbn.getNotification().actions, System.currentTimeMillis(), false, false);
                        if (newNotificationsCanceled == null) {
                            newNotificationsCanceled = new ArrayList<>();
                        }
                        // Matching ignores case, treats two nulls as equal and does not compare
                        // package names.
                        boolean isAlreadyInList = false;
                        for (NewNotification notification : newNotificationsCanceled) {
                            if (equalsIgnoreCaseWithNull(notification.getTitle(), theCurrentNotification.getTitle())
                                    && equalsIgnoreCaseWithNull(notification.getText(), theCurrentNotification.getText())
                                    && equalsIgnoreCaseWithNull(notification.getSubtext(), theCurrentNotification.getSubtext())) {
                                isAlreadyInList = true;
                            }
                        }
                        for (NewNotification notification : newNotifications) {
                            if (equalsIgnoreCaseWithNull(notification.getTitle(), theCurrentNotification.getTitle())
                                    && equalsIgnoreCaseWithNull(notification.getText(), theCurrentNotification.getText())
                                    && equalsIgnoreCaseWithNull(notification.getSubtext(), theCurrentNotification.getSubtext())) {
                                isAlreadyInList = true;
                            }
                        }
                        if (!isAlreadyInList) {
                            if (!isInIgnoredAppsList(theCurrentNotification.getPackageName())) {
                                //Check if OS Version is Oreo
                                if (sbn.getPackageName().equalsIgnoreCase("com.google.android.dialer") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (isPhoneNumber(sbn.getNotification().extras.getString("android.title"))) {
                                        // Drops the most recently queued entry before the call is
                                        // handed on; on an empty queue nothing is removed.
                                        int lastIndex = newNotifications.size() - 1;
                                        if (lastIndex <= 0) {
                                            lastIndex = 0;
                                        }
                                        if (newNotifications.size() > 0)
                                            newNotifications.remove(lastIndex);

                                        // Strips spaces, parentheses and plus signs, so "+1 (555)
                                        // 123 4567" becomes "15551234567".
                                        String callerNumber = sbn.getNotification().extras.getString("android.title").replace(" ", "").replace("(", "").replace(")", "").replace("+", "");
                                        if (!callWasNotInitialisedByMe(sbn)) {
                                            ServiceReceiver.getInstance().handleNewCall(getApplicationContext(), callerNumber, 1);
                                        }

                                    }
                                } else {
                                    if (!callWasNotInitialisedByMe(sbn))
                                        addNewNotification(sbn);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the stripped title is exactly 10 or 11 digits; "+1 (555) 123-4567" keeps its
     * hyphen and fails.
     */
    boolean isPhoneNumber(String title) {
        if (title.replace(" ", "").replace("(", "").replace(")", "").replace("+", "").matches("\\d{10}|\\d{11}"))
            return true;
        return false;
    }

    /**
     * Returns true when the notification looks like an ongoing call or overlay: one or two actions
     * where any title equals one of two fixed strings, or text or subText starting with or
     * containing fixed phrases. Callers skip a notification when this returns true.
     */
    public boolean callWasNotInitialisedByMe(StatusBarNotification sbn) {
        if (sbn.getNotification().actions != null) {
            if (sbn.getNotification().actions.length > 0) {
                Notification notification = sbn.getNotification();
                if (notification.actions.length == 2 || notification.actions.length == 1) {
                    for (Notification.Action action : notification.actions) {
                        if (action.title.toString().equalsIgnoreCase("\u00ceNCHEIA\u021aI APELUL") || action.title.toString().equalsIgnoreCase("OPRI\u021aI DIFUZORUL")) {
                            return true;
                        }
                    }
                }
            }
        }
        // The same phrase checks run on text and then on subText, so a match in either field is
        // enough.
        if (sbn.getNotification().extras.getString("android.text") != null) {
            if (sbn.getNotification().extras.getString("android.text").startsWith("Se apeleaz") || sbn.getNotification().extras.getString("android.text").startsWith("Apelare") || sbn.getNotification().extras.getString("android.text").startsWith("Ongoing voice call") || sbn.getNotification().extras.getString("android.text").startsWith("Apel vocal \u00een desf") || sbn.getNotification().extras.getString("android.text").contains("apete de chat active") || sbn.getNotification().extras.getString("android.text").contains("Chat heads active") || sbn.getNotification().extras.getString("android.text").contains("Intrare apel vocal")) {
                return true;
            }
        }
        if (sbn.getNotification().extras.getString("android.subText") != null) {
            if (sbn.getNotification().extras.getString("android.subText").startsWith("Se apeleaz") || sbn.getNotification().extras.getString("android.subText").startsWith("Apelare") || sbn.getNotification().extras.getString("android.subText").startsWith("Ongoing voice call") || sbn.getNotification().extras.getString("android.subText").startsWith("Apel vocal \u00een desf") || sbn.getNotification().extras.getString("android.subText").contains("apete de chat active") || sbn.getNotification().extras.getString("android.subText").contains("Chat heads active") || sbn.getNotification().extras.getString("android.subText").contains("Intrare apel vocal")) {
                return true;
            }
        }
        return false;
    }

    /**
     * False in silent or vibrate mode, at zero ring volume, during an active contact or when
     * zen_mode is non-zero; true otherwise.
     */
    public boolean isPhoneLoud(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return false;
            case AudioManager.RINGER_MODE_VIBRATE:
                return false;
        }
        if (audio.getStreamVolume(AudioManager.STREAM_RING) == 0)
            return false;
        if (ServiceReceiver.getContacteActive().size() > 0)
            return false;
        int currentMode = 0;
        try {
            // Reads the global zen_mode setting; when it is absent the exception is logged and the
            // phone still counts as loud.
            currentMode = android.provider.Settings.Global.getInt(getContentResolver(), "zen_mode");
            if (currentMode != 0) {
                return false;
            }
        } catch (android.provider.Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return true;
    }


    /**
     * Stops the current TTS, if one is set, without touching either queue.
     */
    public static void shutUp() {
        if (currentInstance != null) {
            currentInstance.cancel();
        }
    }

    /**
     * Pops the head of the queue and moves it to the canceled list, first dropping any canceled
     * entry with the same package, title and subtext (text is ignored). Each such group therefore
     * keeps only its latest read entry.
     */
    public static void handleNotificationRead() {
        ArrayList<Integer> forRemoving = new ArrayList<Integer>();
        int readNo = 0;

        if (newNotifications.size() > 0) {
            NewNotification readNotification = newNotifications.get(readNo);
            newNotifications.remove(readNo);
            if (newNotificationsCanceled == null) {
                newNotificationsCanceled = new ArrayList<>();
            }
            int i = 0;
            for (NewNotification notification : newNotificationsCanceled) {
                if (notification.getPackageName().equalsIgnoreCase(readNotification.getPackageName())) {
                    if (equalsIgnoreCaseWithNull(notification.getTitle(), readNotification.getTitle())) {
                        if (equalsIgnoreCaseWithNull(notification.getSubtext(), readNotification.getSubtext())) {
                            forRemoving.add(i);
                        }
                    }
                }
                i++;
            }
            // Remove from the end so the collected indices stay valid
            for (i = forRemoving.size() - 1; i >= 0; i--) {
                // The cast to int picks remove(int index) rather than remove(Object), which would
                // look up an Integer value in the list.
                newNotificationsCanceled.remove((int) forRemoving.get(i));
            }
            newNotificationsCanceled.add(readNotification);
        }

    }

    /**
     * Two nulls are equal and one null is unequal; otherwise String.equalsIgnoreCase decides.
     */
    static boolean equalsIgnoreCaseWithNull(String value1, String value2) {

        if (value1 == null && value2 == null) {
            return true;
        } else if (value1 == null && value2 != null) {
            return false;
        } else {
            if (value1 != null && value2 == null) {
                return false;
            } else {
                if (value1.equalsIgnoreCase(value2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The four fixed labels are the keys under which lista_notificari stores these apps. Other
     * packages are looked up in the installed-app list and get their visible label; an uninstalled
     * package gives null.
     */
    String getAppNameFromPackageName(String packageName) {
        if (packageName.equalsIgnoreCase("com.google.android.apps.messaging")) {
            return "Messages";
        } else if (packageName.equalsIgnoreCase("com.whatsapp")) {
            return "WhatsApp";
        } else if (packageName.equalsIgnoreCase("com.google.android.calendar") || packageName.equalsIgnoreCase("com.android.calendar")) {
            return "Calendar";
        } else if (packageName.equalsIgnoreCase("allview.allviewassistant")) {
            return "Allview AVI";
        } else {
            List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (int i = 0; i < packages.size(); i++) {
                ApplicationInfo packageInfo = packages.get(i);
                if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
                    return packageInfo.loadLabel(getPackageManager()).toString();
                }
            }
        }
        return null;
    }

    /**
     * True means skip. Call packages are shown only when call_initial is 1. Other apps are shown
     * only when lista_notificari holds an entry under their app name whose getAnnounceNotifications() is true. A
     * missing entry or a JSON error counts as ignored.
     */
    boolean isInIgnoredAppsList(String packageName) {
        if (packageName == null)
            return true;

        // Call packages are decided by call_initial alone, with a default of -1 when the key is
        // absent.
        if (packageName.contains("android.incallui") || packageName.contains("com.google.android.dialer")) {
            SharedPreferences nSharedPref = context.getSharedPreferences("avi", Context.MODE_PRIVATE);
            int initial = nSharedPref.getInt("call_initial", -1);
            if (initial == 1) {
                //lets show it
                return false;
            } else {
                //never show it
                return true;
            }
        } else {
            String appListJson = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("lista_notificari", "{}");
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(appListJson);
                if (jsonObject.has(getAppNameFromPackageName(packageName))) {
                    // Each app entry is itself stored as a JSON string, so it is parsed a second
                    // time before InstalledApp reads it.
                    InstalledApp currentApp = new InstalledApp(new JSONObject(jsonObject.getString(getAppNameFromPackageName(packageName))));
                    if (!currentApp.getAnnounceNotifications()){
                        return true;
                    }else{
                        return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Queues a notification unless an identical title, subtext and text is already pending. A
     * canceled entry with the same id is dropped first, so removeDiscardedNotifications will not
     * discard the new entry by id.
     */
    void addNewNotification(StatusBarNotification sbn) {
        int sbnId = sbn.getId();
        if (newNotificationsCanceled != null) {
            NewNotification toRemove = null;
            for (NewNotification notification : newNotificationsCanceled) {
                if (notification.getId() == sbnId) {
                    toRemove = notification;
                }
            }
            if (toRemove != null) {
                newNotificationsCanceled.remove(toRemove);
            }
        }
        boolean isAlreadyInList = false;
        for (NewNotification notification : newNotifications) {
            if (equalsIgnoreCaseWithNull(notification.getTitle(), sbn.getNotification().extras.getString("android.title"))
                    && equalsIgnoreCaseWithNull(notification.getSubtext(), sbn.getNotification().extras.getString("android.subText"))
                    && equalsIgnoreCaseWithNull(notification.getText(), sbn.getNotification().extras.getString("android.text"))) {
                isAlreadyInList = true;
            }
        }
        if (!isAlreadyInList) {
            newNotifications.add(new NewNotification(sbn.getId(), sbn.getPackageName(), sbn.getNotification().extras.getString("android.title"), sbn.getNotification().extras.getString("android.text"), sbn.getNotification().extras.getString("android.subText"), sbn.getNotification().actions, System.currentTimeMillis(), false, false));
            // Only the first queued entry starts playback; later entries wait for the player to
            // work through the queue.
            if (newNotifications.size() == 1) {
                if (getSharedPreferences("avi", MODE_PRIVATE).getInt("setari_notificari", 0) == 1)
                    playAudio();
            }
        }
    }

    /**
     * Peeks without removing; handleNotificationRead does the removal.
     */
    public static NewNotification getNextNotification() {
        if (newNotifications != null) {
            if (newNotifications.size() > 0) {
                return newNotifications.get(0);
            }
        }
        return null;
    }

    /**
     * Unbinds and stops the player only while bound, so a second call does nothing.
     */
    public void unsubscribeFromMediaPlayerService() {
        if (serviceBound) {
            setServiceBound(false);
            unbindService(serviceConnection);
            player.stopSelf();
        }
    }

    /**
     * Stores the player once the bind completes and clears the flag on disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the binder returned is MediaPlayerService's LocalBinder type.
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            setServiceBound(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            setServiceBound(false);
        }
    };

    /**
     * Broadcast action that playAudio sends when the player is already bound.
     */
    public static final String Broadcast_PLAY_NEW_AUDIO = "allview.allviewassistant.services.PlayNewAudio";

    /**
     * When unbound, the player is both started and bound so it keeps running after unbind; when
     * bound, a broadcast asks it to play the next entry.
     */
    public void playAudio() {
        if (!getServiceBound()) {
            Intent playerIntent = new Intent(this, MediaPlayerService.class);
            startService(playerIntent);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            //Service is active
            sendBroadcast(new Intent(Broadcast_PLAY_NEW_AUDIO));
        }
    }

    /**
     * Picks the speech language for the head of the queue: limba_romana when the app's stored
     * language is 0, otherwise limba_engleza. limba_engleza is also the result on an empty queue,
     * a missing app entry or a JSON error.
     */
    String getLanguageFromNotification() {
        String language = getString(R.string.limba_engleza);
        if (newNotifications != null) {
            if (newNotifications.size() > 0) {
                String appName = getAppNameFromPackageName(newNotifications.get(0).getPackageName());
                String appListJson = getSharedPreferences("avi", Context.MODE_PRIVATE).getString("lista_notificari", "{}");
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(appListJson);
                    if (jsonObject.has(appName)) {
                        InstalledApp theCurrentApp = new InstalledApp(new JSONObject(jsonObject.getString(appName)));
                        if (theCurrentApp.getLanguage() == 0) {
                            language = getString(R.string.limba_romana);
                        } else {
                            language = getString(R.string.limba_engleza);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return language;
    }

    public static Audio getActiveAudio() {
        return activeAudio;
    }

    /**
     * Creates the queue only when it is null, so calling it again never clears pending entries.
     */
    public void initializeNewNotifications() {
        if (newNotifications == null) {
            newNotifications = new ArrayList<>();
        }
    }

    /**
     * Drops queued entries whose id matches any canceled entry, comparing ids only. Matches are
     * collected first and removed afterwards, because removing inside the loop over the same list
     * would throw ConcurrentModificationException.
     */
    void removeDiscardedNotifications() {
        ArrayList<NewNotification> toRemove = new ArrayList<>();
        ArrayList<Integer> canceledIds = new ArrayList<>();
        if (NotificationService.newNotifications != null) {
            if (NotificationService.newNotificationsCanceled != null) {
                for (NewNotification notification : NotificationService.newNotificationsCanceled) {
                    canceledIds.add(notification.getId());
                }
                for (NewNotification notification : NotificationService.newNotifications) {
                    if (canceledIds.contains(notification.getId())) {
                        toRemove.add(notification);
                    }
                }
                for (NewNotification notification : toRemove) {
                    NotificationService.newNotifications.remove(notification);
                }
            }
        }
    }

    /**
     * On API 23 and later, appends every notification still shown that isNotificationGood accepts,
     * skipping package "android". Reading starts if the queue is then non-empty.
     */
    void getActiveNotificationsNew() {
        initializeNewNotifications();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // getActiveNotifications throws SecurityException while the listener is not
                // connected; that case is logged and the queue is left as it was.
                activeNotifications = getActiveNotifications();

                for (StatusBarNotification notif : activeNotifications) {
                    NewNotification currentPotencialNotification = new NewNotification(notif.getId(), notif.getPackageName(), notif.getNotification().extras.getString("android.title"), notif.getNotification().extras.getString("android.text"), notif.getNotification().extras.getString("android.subText"), notif.getNotification().actions, System.currentTimeMillis(), false, false);
                    if (isNotificationGood(currentPotencialNotification)) {
                        if (!currentPotencialNotification.getPackageName().equalsIgnoreCase("android")) {
                            newNotifications.add(currentPotencialNotification);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (newNotifications.size() > 0) {
            playAudio();
        }

    }

    /**
     * Rejects a notification when a canceled entry has the same package, title and subtext; text
     * is not compared. Creates the canceled list if it is still null.
     */
    boolean isNotificationGood(NewNotification theCurrentNotification) {
        boolean isGood = true;
        if (newNotificationsCanceled == null) {
            newNotificationsCanceled = new ArrayList<NewNotification>();
        }
        for (NewNotification notification : newNotificationsCanceled) {
            if (notification.getPackageName().equalsIgnoreCase(theCurrentNotification.getPackageName()) &&
                    equalsIgnoreCaseWithNull(notification.getTitle(), theCurrentNotification.getTitle()) &&
                    equalsIgnoreCaseWithNull(notification.getSubtext(), theCurrentNotification.getSubtext())) {
                    isGood = false;
            }
        }
        return isGood;
    }

    /**
     * Moves every queued entry to the canceled list and marks it. shouldResume pauses reading for
     * 300000 ms; otherwise playback stops at once.
     */
    public static void cancelNotifications(boolean shouldResume) {
        if (newNotificationsCanceled == null) {
            newNotificationsCanceled = new ArrayList<>();
        }
        for (NewNotification notification : newNotifications) {
            notification.setWasCanceled(true);
            newNotificationsCanceled.add(notification);
        }
        newNotifications.clear();
        if (shouldResume) {
            setIsNotificationFlowActive(false);
            resumeNotificationDelay(5 * 60 * 1000);
        } else {
            MediaPlayerService.stopNow();
        }
    }

    /**
     * Pauses without clearing the queue; after 300000 ms resumeNotifications reloads what the
     * system still shows.
     */
    static void delayNotifications() {
        setIsNotificationFlowActive(false);
        resumeNotificationDelay(1000 * 5 * 60);
    }

    /**
     * Stops playback at once, then runs resumeNotifications after milis on the main looper, on
     * whatever instance getInstance returns at that moment.
     */
    static void resumeNotificationDelay(long milis) {
        MediaPlayerService.stopNow();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationService.getInstance().resumeNotifications();
            }
        }, milis);
    }

    /**
     * Order matters: the flow is re-enabled, active notifications are reloaded, and only then are
     * entries whose id was canceled removed.
     */
    void resumeNotifications() {
        setIsNotificationFlowActive(true);
        getActiveNotificationsNew();
        removeDiscardedNotifications();
    }

    static void setIsNotificationFlowActive(boolean isActive) {
        isNotificationFlowActive = isActive;
    }

    /**
     * Replaces the listed diacritic letters one by one; input must not be null.
     */
    public static String removeDiacritics(String input) {
        return input.replace("\u0103", "a").replace("\u021b", "t").replace("\u00e2", "a").replace("\u00ee", "i").replace("\u0103", "a").replace("\u021b", "t").replace("\u0219", "s").replace("\u0102", "a").replace("\u021b", "t").replace("\u00c2", "a").replace("\u00ce", "i").replace("\u0103", "a").replace("\u021a", "t").replace("\u0218", "\u0219");
    }

    /**
     * Call packages always count. Otherwise a null actions array gives false. Two actions count
     * only if both titles, lowercased and without diacritics, are in listaAcceptaApel or
     * listaRespingeApel. Any other actions array, including an empty one, gives true.
     */
    public static boolean isCallNotification(StatusBarNotification mSbn) {
        if (mSbn.getPackageName().contains("android.incallui") || mSbn.getPackageName().contains("com.google.android.dialer")) {
            return true;
        } else {
            if (mSbn.getNotification().actions != null) {
                if (mSbn.getNotification().actions.length > 0) {
                    Notification notification = mSbn.getNotification();
                    if (notification.actions.length == 2) {
                        for (Notification.Action action : notification.actions) {
                            // Lowercasing runs before removeDiacritics, so the lowercase entries
                            // in both lists are enough for a match.
                            String actionTitle = removeDiacritics(action.title.toString().toLowerCase());
                            if (!listaAcceptaApel.contains(actionTitle) && !listaRespingeApel.contains(actionTitle)) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg", "Notification Removed");
        if (sbn == null)
            return;
        // Only a dialer removal on Android O and later clears the active contacts, which lets
        // isPhoneLoud and reading work again; the queue is only created here if it is null.
        if (sbn.getPackageName().equalsIgnoreCase("com.google.android.dialer")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceReceiver.resetContacteActive();
                initializeNewNotifications();
            }
        }
    }
}
