/*
 * Announces incoming calls by voice. A BroadcastReceiver registers one phone state listener, which
 * checks ringer mode, ring volume and the tracked-call list and passes ringing and idle events to
 * handleNewCall. On ringing it looks up the caller's contact name and records the call in the
 * shared static list. Two seconds later it plays a sound asset, lowers the ring stream, raises the
 * music stream and speaks the name through TTS. Saved volumes live in static fields, and
 * restoreVolumeState puts them back on idle, on the next broadcast while calls are tracked, or one
 * second after cancelEverything.
 */
package allview.allviewassistant.services;

import allview.allviewassistant.R;
import allview.allviewassistant.util.DateContact;
import allview.allviewassistant.util.PlayMedia;
import allview.allviewassistant.util.SettingsContentObserver;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;
import allview.allviewassistant.util.VoiceManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An {@link BroadcastReceiver} subclass for receiving call info and content observers for cancellation while playing vocalizations.
 */

public class ServiceReceiver extends BroadcastReceiver {

    /**
     * Calls currently tracked. While it holds any entry, generalLogicForVocalization refuses to
     * announce and the next onReceive restores volumes first; idle replaces it with an empty list.
     */
    static ArrayList<DateContact> contacteActive;
    /**
     * Most recently built call record; the delayed announcement reads it when it fires, not when
     * it is posted.
     */
    static DateContact dc;
    /**
     * Context from the latest broadcast. Static helpers such as restoreVolumeState and
     * cancelEverything get AudioManager through it, so a broadcast must have arrived first.
     */
    static Context mContext;
    static long lastCallTimestamp;
    /**
     * Time of the last sound started by playTextFirstPart, used to skip announcements that come
     * within 10 seconds of each other.
     */
    static long lastCall;
    static SettingsContentObserver mSettingsContentObserver;
    /**
     * True when lowerVolumeState actually moved the ring volume away from its saved value.
     */
    static boolean wasVolumeChanged;
    /**
     * Saved ring stream volume; -1 means nothing is saved, and restoreVolumeState acts only when
     * both saved values are 0 or more.
     */
    static int currentVolumeCall = -1;
    /**
     * Holds the saved STREAM_MUSIC volume, with -1 meaning none is saved.
     */
    static int currentVolumeNotification = -1;
    /**
     * Set to each ringing call's record in handleNewCall.
     */
    static DateContact ultimulContact;
    static String textToBePlayed;
    static ServiceReceiver ourInstance;
    /**
     * Registered by the first broadcast; it hears every later call state change itself, so later
     * broadcasts add no other listener.
     */
    static PhoneStateListener phoneStateListener;

    public static void setLastCallTimestamp(long lastCallTimestamp) {
        ServiceReceiver.lastCallTimestamp = lastCallTimestamp;
    }

    public static long getLastCallTimestamp() {
        return lastCallTimestamp;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ServiceReceiver getInstance() {
        if (ourInstance == null) {
            ourInstance = new ServiceReceiver();
        }
        return ourInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // When calls are still tracked from earlier, the saved volumes are put back before
        // anything else, using the new context.
        if (contacteActive != null) {
            mContext = context;
            if (contacteActive.size() > 0) {
                restoreVolumeState(mContext);
            }
        }

        mContext = context;
        TelephonyManager telephony = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);

        if (contacteActive == null) {
            contacteActive = new ArrayList<>();
        }

        if (phoneStateListener != null) {
            return;
        }
        // The listener keeps the context of the broadcast that created it for handleNewCall, while
        // mContext follows the latest broadcast.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                if (mContext != null) {
                    // Idle ends the tracked calls, so the next call is announced again.
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        contacteActive = new ArrayList<>();
                    }
                    if (generalLogicForVocalization(mContext)) {
                        // Spaces and '+' are stripped so the number compares with contact numbers
                        // normalized the same way in getContactNameNew. Idle may come without one.
                        incomingNumber = incomingNumber == null ? "" : incomingNumber.replace(" ", "").replace("+", "");

                        // Offhook is filtered out here, so only ringing and idle reach
                        // handleNewCall.
                        if (state != TelephonyManager.CALL_STATE_OFFHOOK)
                            handleNewCall(context, incomingNumber, state);
                    }

                    // Runs whether or not the vocalization checks above passed, so idle also
                    // restores volumes in silent or vibrate mode.
                    if (state == TelephonyManager.CALL_STATE_IDLE) {
                        restoreVolumeState(mContext);
                    }
                }

            }
        };
        telephony.listen(phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Reacts to one call state. A number of five characters or fewer, or a muted music stream,
     * skips everything except that idle still cancels playback. For example, idle with a null
     * number arrives here as "", which has length 0, so the else branch calls cancelEverything.
     */
    public void handleNewCall(final Context context, String incomingNumber, int state) {
        AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int musicVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);

        if (incomingNumber.length() > 5 && musicVolume > 0) {
            String contact = getContactNameNew(incomingNumber, context);

            dc = new DateContact(contact, incomingNumber, System.currentTimeMillis());

            // Marks the record for announcement according to the stored preference; only records
            // marked this way get the delayed sound and speech.
            if (initialLogicForVocalization(context)) {
                dc.setInitialState(true);
            }

            // Idle clears the tracked calls and stops any speech, media or recording in progress.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                contacteActive = new ArrayList<>();
                cancelEverything();
            }

            // The assignment stores dc as the last contact; the null test always passes because dc
            // was just created.
            if (state == TelephonyManager.CALL_STATE_RINGING && (ultimulContact = dc) != null) {
                if (contacteActive == null) {
                    contacteActive = new ArrayList<>();
                }

                contacteActive.add(dc);
                setLastCallTimestamp(System.currentTimeMillis());

                if (dc.getInitialState()) {
                    final Handler handler = new Handler();
                    // Two seconds after ringing, the name is read from the shared dc, which a
                    // later event may have replaced by then.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playTextFirstPart(context, dc.getName());
                        }
                    }, 2000);
                }
            }


            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (contacteActive == null) {
                    contacteActive = new ArrayList<>();
                }

                // Refreshes the timestamp of every tracked record whose name and number both
                // match, ignoring case.
                for (DateContact dateContact : contacteActive) {
                    if (dateContact.getName().equalsIgnoreCase(contact) && dateContact.getPhoneNumber().equalsIgnoreCase(incomingNumber)) {
                        dateContact.setTimestamp(System.currentTimeMillis());
                    }
                }
            }

            // Notifies local receivers of action "Msg", with the number as both ticker and title,
            // for every state that reaches this point.
            Intent msgrcv = new Intent("Msg");
            msgrcv.putExtra("package", "");
            msgrcv.putExtra("ticker", incomingNumber);
            msgrcv.putExtra("title", incomingNumber);
            msgrcv.putExtra("text", "");
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);

            if (state == TelephonyManager.CALL_STATE_IDLE) {
                boolean adaugaContact = false;
                if (contacteActive != null) {
                    for (DateContact dateContact : contacteActive) {
                        if (dateContact.getName().equalsIgnoreCase(contact) && dateContact.getPhoneNumber().equalsIgnoreCase(incomingNumber)) {
                            adaugaContact = true;
                            dc = dateContact;
                        }
                    }
                }

                if (adaugaContact && dc != null)
                    contacteActive.remove(dc);
            }
        } else {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                cancelEverything();
            }
        }

    }

    /**
     * Registers a content observer on Settings.System and all its descendant URIs. Each call
     * stores a new observer in mSettingsContentObserver, and only the one stored last is
     * unregistered later.
     */
    public void listenForMinusPressed(Context context) {
        Handler handler = new Handler();

        mSettingsContentObserver = new SettingsContentObserver(context, handler, 0);
        context.getContentResolver().registerContentObserver(
                android.provider.Settings.System.CONTENT_URI, true,
                mSettingsContentObserver);
    }

    /**
     * Plays the call sound from assets, then on its completion builds the announcement, saves and
     * adjusts volumes and speaks it. Runs at most once per 10 seconds: a second ring 4 seconds
     * after the first returns without sound.
     */
    void playTextFirstPart(final Context context, final String name) {

        if (System.currentTimeMillis() - lastCall > 10000) {

            // Stamped before playback starts, so a failed asset load still blocks another attempt
            // for 10 seconds.
            lastCall = System.currentTimeMillis();

            MediaPlayer mp = new MediaPlayer();
            try {

                AssetFileDescriptor afd = context.getAssets().openFd("sound/call_sound.wav");
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                mp.prepare();
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // A name of zero or one character, including the "" that getContactNameNew
                        // returns when nothing matches, gives the unknown-caller phrase instead.
                        if (name != null && name.length() > 1) {
                            textToBePlayed = context.getString(R.string.primire_apel) + " " + name + ".";
                        } else {
                            textToBePlayed = context.getString(R.string.primire_apel) + " " + context.getString(R.string.primire_apel_necunoscut) + ".";
                        }

                        // Saving must come before lowering, since lowerVolumeState caps the ring
                        // volume at the saved value and compares against it.
                        saveVolumeState();
                        lowerVolumeState(context);

                        try {
                            TTS.getInstance().playText(ServiceReceiver.textToBePlayed, new JSONObject("{\"no-completion\":false}"), context, new TTSListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    // The observer is registered only once speech actually starts.
                                    listenForMinusPressed(context);
                                }

                                @Override
                                public void onCompletion(String utteranceId) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean getWasVolumeChanged() {
        return wasVolumeChanged;
    }

    /**
     * Clearing the flag also unregisters the current settings observer. A NullPointerException,
     * such as one before any context is stored, is caught and printed.
     */
    public static void setWasVolumeChanged(boolean wasVolumeChanged) {
        ServiceReceiver.wasVolumeChanged = wasVolumeChanged;

        if (!wasVolumeChanged) {
            try {
                mContext.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }
    }

    /**
     * Resets the changed flag and saves ring and music volumes for restoreVolumeState.
     */
    public void saveVolumeState() {
        AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        wasVolumeChanged = false;
        currentVolumeCall = aManager.getStreamVolume(AudioManager.STREAM_RING);
        currentVolumeNotification = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void lowerVolumeState(Context context) {
        try {
            // Volumes change only when the global zen_mode setting reads 0. If the setting is
            // missing, the exception is printed and nothing changes.
            if (Settings.Global.getInt(context.getContentResolver(), "zen_mode") == 0) {
                AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // Ring goes to 51% of its maximum, at least 1, but never above the saved level.
                // With a maximum of 7 and a saved 5: 7 × 0.51 = 3.57 becomes 3, min(3, 5) = 3, so
                // the ring drops to 3 and wasVolumeChanged becomes true. With a saved 2 the ring
                // stays at 2 and the flag stays false.
                int volumeLevel = Math.max((int) (aManager.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.51f), 1);
                volumeLevel = Math.min(volumeLevel, currentVolumeCall);
                aManager.setStreamVolume(AudioManager.STREAM_RING, volumeLevel, 0);

                if (currentVolumeCall == aManager.getStreamVolume(AudioManager.STREAM_RING)) {
                    wasVolumeChanged = false;
                } else {
                    wasVolumeChanged = true;
                }

                // Music is raised to 80% of its maximum unless it is already higher: a maximum of
                // 15 and a saved 5 give max(12.0, 5), which is 12.
                volumeLevel = (int) Math.max(aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8f, currentVolumeNotification);
                aManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts back the saved volumes, then marks them as not saved (-1) and unregisters the observer.
     * A second call therefore does nothing until saveVolumeState runs again.
     */
    public static void restoreVolumeState(Context context) {
        try {
            if (Settings.Global.getInt(context.getContentResolver(), "zen_mode") == 0) {
                if (currentVolumeCall >= 0 && currentVolumeNotification >= 0) {
                    AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    // Each stream returns to the larger of its saved level and 51% of its maximum.
                    // Music with a maximum of 15 and a saved 5 goes to max(5, 7) = 7; ring with a
                    // saved 5 and a maximum of 7 goes to max(5, 3) = 5.
                    int volumeLevel = Math.max(currentVolumeCall, (int) (aManager.getStreamMaxVolume(AudioManager.STREAM_RING) * 0.51f));
                    aManager.setStreamVolume(AudioManager.STREAM_RING, volumeLevel, 0);
                    volumeLevel = Math.max(currentVolumeNotification, (int) (aManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.51f));
                    aManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);

                    currentVolumeNotification = -1;
                    currentVolumeCall = -1;

                    try {
                        mContext.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                    }

                }
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Never returns null; before any broadcast it returns a fresh empty list that is not stored.
     */
    public static ArrayList<DateContact> getContacteActive() {
        if (contacteActive == null) {
            return new ArrayList<>();
        }

        return contacteActive;
    }

    public static void resetContacteActive() {
        contacteActive = new ArrayList<>();
    }

    public static DateContact getUltimulContact() {
        return ultimulContact;
    }

    public static void setUltimulContact(DateContact ultimulContact) {
        ServiceReceiver.ultimulContact = ultimulContact;
    }

    /**
     * Scans every phone row in the contacts provider, stripping spaces and '+' from each stored
     * number, and returns the display name of the first row that matches. Returns "" without the
     * READ_CONTACTS permission or when no row matches; the cost grows with the number of phone
     * rows.
     */
    public String getContactNameNew(String phone, Context context) {
        String name = "";

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {

            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
            int count = (cursor != null ? cursor.getCount() : 0);

            if (count > 0) {
                while (cursor != null && cursor.moveToNext()) {
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    contactNumber = contactNumber.replace(" ", "").replace("+", "");
                    // A row matches when the numbers agree in their last digits (at least 7, or all
                    // of them), so a stored number without a country prefix still matches one that
                    // has it, and a short service number inside the caller's number does not.
                    if (PhoneNumberUtils.compare(phone, contactNumber)){
                        name = contactName;
                        break;
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }

        }

        return name;
    }

    /**
     * Looks up the number through the PhoneLookup filter URI and returns the first display name,
     * or "" when none is found; a null number gives a fixed unknown-number text instead.
     */
    public String getContactName(final String phoneNumber, Context context)
    {
        if (phoneNumber != null) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

            String contactName = "";
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(0);
                }
                cursor.close();
            }

            return contactName;
        } else {
            return "Număr necunoscut";
        }
    }

    /**
     * Allows vocalization only in normal ringer mode, with a ring volume above zero and no call
     * already tracked, so a second call ringing during the first is not announced. Any other
     * ringer mode value falls through to the volume check.
     */
    public boolean generalLogicForVocalization(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                break;
            case AudioManager.RINGER_MODE_SILENT:
                return false;
            case AudioManager.RINGER_MODE_VIBRATE:
                return false;
        }

        int ringVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
        if (ringVolume == 0) {
            return false;
        }

        if (contacteActive != null && contacteActive.size() > 0) {
            return false;
        }

        return true;
    }

    /**
     * Reads the "call_initial" preference from the "avi" file. If it is absent (-1), it stores 1
     * and returns true; 1 returns true, and 0 or any other value returns false.
     */
    public boolean initialLogicForVocalization(Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        int initialState = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("call_initial", -1);

        if (initialState == -1) {
            editor.putInt("call_initial", 1).apply();
            return true;
        } else if (initialState == 0) {
            return false;
        } else if (initialState == 1) {
            return true;
        }

        return false;
    }

    /**
     * Stops TTS, media playback and recording at once and reads the music volume now. One second
     * later it restores the saved volumes, but only if that volume was above zero.
     */
    public static void cancelEverything() {
        TTS.getInstance().cancel();
        PlayMedia.DestroyMediaPlayer();
        VoiceManager.getInstance().cancelRecording();
        final AudioManager aManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        final int audioVolume = aManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioVolume > 0) {
                    restoreVolumeState(mContext);
                }
            }
        }, 1000);
    }
}
