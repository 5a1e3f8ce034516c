/*
 * Speaks text aloud in two ways, chosen by the "locale" value in the "avi" preferences, which
 * defaults to the device language. For "ro", text is cleaned, split at sentence marks into pieces
 * of at most 140 characters and handed to PlayMedia. For any other locale, a new TextToSpeech
 * engine speaks it and reports completion on the main thread. playSound maps a sound id either to
 * a bundled asset played by MediaPlayer (Romanian, or the notification) or to a string resource
 * passed to playText. The one shared instance holds the last text, message JSON, engine and
 * player, which cancel and playSound stop and release.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.R;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class TTS {

    private static final String TAG = "TTS";

    /**
     * Sound ids for playSound. Outside "ro", only the ids listed in playSound's switch are spoken;
     * in "ro", only those with a sound file there are played. Any other id returns without calling
     * the listener.
     */
    public static final int SOUND_APELEZ = 1, SOUND_LA_CINE_TE_REFERI = 2, SOUND_NU_AM_GASIT = 3, SOUND_DE_PE_CE_SIM = 4, SOUND_TRIMIT_MESAJUL = 5,
            SOUND_GATA_TRIMIT_SAU_RESCRIU = 6, SOUND_DICTEAZA_MESAJUL = 7, SOUND_INTRO_2 = 8, SOUND_PE_CINE_VREI_SA_SUNI = 9, SOUND_CUI_VREI_SA_II_SCRII = 10,
            SOUND_AM_INTELES_VORBIM_IN_ROMANA = 11, SOUND_CAND_SA_ADAUG_ALARMA = 12, SOUND_ALARMA_CONFIGURATA = 13, SOUND_NU_AM_CONEXIUNE = 14, SOUND_NU_AM_INTELES = 15,
            SOUND_UITE_CE_AM_GASIT = 16, SOUND_WIFI_ACTIV = 17, SOUND_WIFI_INACTIV = 18, SOUND_BLTUETOOTH_ACTIV = 19, SOUND_BLTUETOOTH_INACTIV = 20, SOUND_MESAJUL_A_FOST_TRIMIS = 21,
            SOUND_CE_VREI_SA_ASCULTI = 22, SOUND_UNDE_VREI_SA_AJUNGI = 23, SOUND_MEMENTO_CONFIGURAT = 24, SOUND_INTALNIRE_CONFIGURATA = 25,
            SOUND_CAND_SA_ADAUG_INTALNIREA = 26, SOUND_CAND_SA_ADAUG_MEMENTO = 27, SOUND_OK_AM_ANULAT = 28, SOUND_DESCHID_YOUTUBE = 29, SOUND_PORNESC_NAVIGATIA = 30,
            SOUND_INTRO_3 = 31, SOUND_NU_AM_INTELES_LA_CINE_TE_REFERI = 32, SOUND_INTRO_1 = 33, SOUND_CE_APLICATIE_SA_FOLOSESC = 34, SOUND_NOTIFICATION = 35;

    private static TTS ourInstance;

    /**
     * Made on the first call and kept afterwards; the constructor is private, so this is the only
     * way to get the object.
     */
    public static TTS getInstance() {
        if (ourInstance == null)
            ourInstance = new TTS();
        return ourInstance;
    }

    /**
     * The last engine made by playText's non-Romanian path; cancel and playSound stop and shut it
     * down.
     */
    TextToSpeech textToSpeech;
    /**
     * Set only by playSound; after a sound completes, the field still refers to the released
     * player.
     */
    MediaPlayer player;
    /**
     * Set by playSound and cleared by cancel; playText uses its own parameter instead.
     */
    TTSListener ttsListener;
    /**
     * Written by playText; completion callbacks read it later to choose "record" or "ok", so a
     * newer playText call changes what an older callback reports.
     */
    JSONObject currentMessageJs;
    /**
     * Read by the engine's onInit rather than captured, so cancel or playSound clearing it before
     * the engine is ready means nothing is spoken.
     */
    String toSpeak;

    /**
     * Each step has its own try, so an exception from the engine still lets the player be
     * released.
     */
    public void cancel() {

        ttsListener = null;
        toSpeak = null;

        try {
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
            }
        } catch (Exception e) {
            Log.e("ALLVIEW " + TAG + "1", "" + e.toString());
        }

        try {

            if (player != null) {
                player.stop();
                player.reset();
                player.release();
            }
        } catch (Exception e) {
            Log.e("ALLVIEW " + TAG + "2", "" + e.toString());
        }
    }

    /**
     * The last PlayMedia started by the Romanian path; playTextWithoutInterrupting checks it to
     * decide whether to wait.
     */
    static PlayMedia playAudio;
    private TTS() {

    }

    /**
     * If PlayMedia has been used and its player is not destroyed, speaks only after that player
     * completes, replacing its completion listener; otherwise speaks at once.
     */
    public void playTextWithoutInterrupting(final String text, final JSONObject js, final Context context, final TTSListener ttsListener){
        if(playAudio!=null && PlayMedia.getMediaPlayer() != null) {
            PlayMedia.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The text, message and listener are those captured when this listener was
                    // set.
                    playText(text, js,context,ttsListener);
                }
            });
        }else {
            playText(text, js,context,ttsListener);
        }
    }
    /**
     * Stores the text and message for later callbacks, then branches on the locale. In the "ro"
     * branch nothing happens without a listener, and any exception there is logged with nothing
     * played.
     */
    public void playText(String toSpeak, final JSONObject currentMessageJs, final Context context, final TTSListener ttsListener) {

        this.currentMessageJs = currentMessageJs;
        this.toSpeak = toSpeak;

        String locale = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());

        if (locale.equalsIgnoreCase("ro")) {
            if (ttsListener != null) {
                try {
                    // Drops thousands separators, e.g. "1.500" becomes "1500", so the dot is not
                    // taken as a sentence end by the tokenizer below.
                    String text = removePointsInNumbers(toSpeak);

                    // The delimiters ; . ! ? : are dropped, not returned as tokens.
                    StringTokenizer stringTokenizer = new StringTokenizer(text, ";.!?:");

                    ArrayList<String> text_pieces = new ArrayList<String>();
                    String str = "";
                    // Each outer pass builds one piece, appending tokens until it holds at least
                    // two characters. For example, "Da. Bine!" gives "Da" and " Bine", while "A.
                    // Bun" gives "A Bun". Tokens that are exactly " " are skipped, and a final
                    // fragment under two characters is not kept.
                    nextPiece:
                    while (true) {
                        str = "";

                        while (stringTokenizer.hasMoreElements()) {
                            String toAdd = stringTokenizer.nextElement().toString();
                            String toAddAux = textForUrl(toAdd);
                            if (toAddAux.length() > 0 && toAddAux.equalsIgnoreCase(" ") == false)
                                str += toAddAux;
                            if (str.length() >= 2) {
                                // Pipes and slashes are removed and each comma gets a space before
                                // it, the same cleaning filterArrayByMaxLength applies.
                                text_pieces.add(str.replace("|", "").replace(",", " ,").replace("/", ""));
                                continue nextPiece;
                            }
                        }
                        String tmp_text = str.trim();
                        if (tmp_text.length() >= 2 && tmp_text.equalsIgnoreCase(" ") == false)
                            text_pieces.add(stringTokenizer.nextElement().toString().replace("|", "").replace(",", " ,").replace("/", "").trim());
                        break;
                    }

                    String sound_oncompletion_type = "record";
                    // With no message JSON, or one without a "record" key, the type is "no-sound".
                    // A "no-completion" key then overrides either value, e.g.
                    // {"record":1,"no-completion":1} gives "no-completion".
                    if (this.currentMessageJs == null || this.currentMessageJs.has("record") == false) {
                        sound_oncompletion_type = "no-sound";
                    }
                    if (this.currentMessageJs != null && this.currentMessageJs.has("no-completion")) {
                        sound_oncompletion_type = "no-completion";
                    }
                    if (text_pieces.size() > 0) {
                        if (text_pieces.size() == 1) {
                            // playAudio keeps this PlayMedia so that a later
                            // playTextWithoutInterrupting waits for it.
                            playAudio = new PlayMedia(context, filterArrayByMaxLength(text_pieces,140), ttsListener, sound_oncompletion_type);
                            playAudio.execute();
                        } else {
                            playAudio = new PlayMedia(context, filterArrayByMaxLength(text_pieces,140), ttsListener, sound_oncompletion_type);
                            playAudio.execute();
                        }
                    }else return;

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ALLVIEW " +TAG+"3", e.toString());
                }
            }
        } else {
            // A new engine is made on every call and shut down after its utterance, so it is never
            // reused. Its callbacks act on it alone, not on a newer engine in textToSpeech.
            final TextToSpeech[] engine = new TextToSpeech[1];
            textToSpeech = engine[0] = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // If initialisation fails, nothing is spoken and the listener is never called.
                    if (status != TextToSpeech.ERROR) {
                        engine[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                            }

                            // onDone arrives off the UI thread. The listener is posted to the UI
                            // thread, whatever kind of context was given.
                            @Override
                            public void onDone(String utteranceId) {

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            Log.i(TAG, "onCompletion 2");
                                            // Reads the message current at completion time, which
                                            // a later playText call may have replaced.
                                            if (TTS.this.currentMessageJs != null && TTS.this.currentMessageJs.has("record")) {
                                                ttsListener.onCompletion("record");
                                            } else {
                                                ttsListener.onCompletion("ok");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e("ALLVIEW " + TAG + "4", e.toString());
                                        }
                                    }
                                });

                                // Runs on the callback thread right after posting, so the engine
                                // is usually shut down before the listener runs.
                                try {
                                    engine[0].stop();
                                    engine[0].shutdown();
                                } catch (Exception e) {
                                    Log.e("ALLVIEW " + TAG + "5", e.toString());
                                }
                            }

                            @Override
                            public void onError(String utteranceId) {
                            }
                        });

                        // Read again at init time and applied as a language tag, e.g. "en" gives
                        // Locale "en".
                        String locale = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());

                        engine[0].setLanguage(Locale.forLanguageTag(locale));
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        // A fixed utterance id; the progress listener's callbacks are tied to an
                        // id given in these params.
                        hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID*333");
                        // QUEUE_FLUSH drops anything still queued on this engine. If toSpeak was
                        // cleared, nothing is spoken, onDone never fires and the engine is not
                        // shut down here.
                        if (TTS.this.toSpeak != null)
                            engine[0].speak(TTS.this.toSpeak, TextToSpeech.QUEUE_FLUSH, hashMap);
                    }
                }
            });
        }
    }

    /**
     * Splits each entry longer than the max at its last space within the first max characters, or
     * at the max when no space past the first character is there (a long link).
     * Example with max 10: "ana are mere multe" gives "ana are", " mere", " multe". Short entries
     * under two characters after cleaning are dropped, but pieces cut from long entries are kept
     * at any length.
     */
    public static ArrayList<String> filterArrayByMaxLength(ArrayList<String> arrayList, int maxLenghtSentence) {

        ArrayList<String> temp = new ArrayList<>();

        String aux, auxSub;
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).length() > maxLenghtSentence) {
                aux = arrayList.get(i);
                // Each pass removes at least one character, because a cut at a space index above
                // zero is at least one long, so the loop ends.
                while (aux.length() > maxLenghtSentence) {
                    auxSub = aux.substring(0, Math.min(maxLenghtSentence, aux.length()));
                    // A space at index 0 does not count as a cut point. The space at the cut stays
                    // at the front of the remainder, which is why later pieces begin with a space.
                    auxSub = auxSub.substring(0, auxSub.lastIndexOf(" ") > 0 ? auxSub.lastIndexOf(" ") : auxSub.length());
                    temp.add(auxSub.replace("|", "").replace(",", " ,").replace("/", ""));
                    aux = aux.substring(auxSub.length(), aux.length());
                }
                temp.add(aux.replace("|", "").replace(",", " ,").replace("/", ""));
            }else{
                String newString = arrayList.get(i).replace("|", "").replace(",", " ,").replace("/", "");
                if (newString.length() >= 2)
                    temp.add(newString);
            }
        }
        return temp;
    }

    /**
     * Storing the listener and clearing toSpeak first means an engine from playText that is still
     * initialising will speak nothing.
     */
    public void playSound(int soundId, final Context context, final TTSListener ttsListener) {

        this.ttsListener = ttsListener;

        toSpeak = null;


        // When the fields are null, as on the first call, or the engine or player is already
        // released, the exception is caught and logged, and the method goes on.
        try {
            textToSpeech.stop();
            textToSpeech.shutdown();
        } catch (Exception e) {
            Log.e("ALLVIEW " + TAG + "6", "" + e.toString());
        }

        try {
            player.stop();
            player.reset();
            player.release();
        } catch (Exception e) {
            Log.e("ALLVIEW " + TAG +"7", "" + e.toString());
        }

        String locale = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());

        // The notification sound always plays from its asset, whatever the locale.
        if (locale.equalsIgnoreCase("ro") || soundId == SOUND_NOTIFICATION) {

            AssetFileDescriptor assetFileDescriptor = null;
            try {
                switch (soundId) {
                    case SOUND_AM_INTELES_VORBIM_IN_ROMANA:
                        assetFileDescriptor = context.getAssets().openFd("sound/am_inteles_vorbim_in_romana.wav");
                        break;
                    case SOUND_WIFI_ACTIV:
                        assetFileDescriptor = context.getAssets().openFd("sound/wifi_activ.wav");
                        break;
                    case SOUND_WIFI_INACTIV:
                        assetFileDescriptor = context.getAssets().openFd("sound/wifi_inactiv.wav");
                        break;
                    case SOUND_NU_AM_CONEXIUNE:
                        assetFileDescriptor = context.getAssets().openFd("sound/nu_am_conexiune_la_internet_verifica.wav");
                        break;
                    case SOUND_NOTIFICATION:
                        assetFileDescriptor = context.getAssets().openFd("sound/notification.mp3");
                        break;
                    default:
                        // no sound file for other sounds
                        return;
                }

                player = new MediaPlayer();

                // The asset is read from its offset and length inside the app package, not as a
                // separate file.
                player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());

                // prepare is synchronous and blocks the calling thread until the file is ready.
                player.prepare();
                player.start();

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (ttsListener != null) {
                            Log.i(TAG, "onCompletion 3");
                            // The message comes from the last playText call, since playSound does
                            // not set it.
                            if (currentMessageJs != null && currentMessageJs.has("record")) {
                                ttsListener.onCompletion("record");
                            } else {
                                ttsListener.onCompletion("ok");
                            }
                        }

                        try {
                            player.stop();
                            player.reset();
                            player.release();
                        } catch (Exception e) {
                            Log.e("ALLVIEW " + TAG +"8", "" + e.toString());
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            // Both "la cine te referi" ids speak the same string. SOUND_INTRO_1 joins three
            // tutorial strings, and SOUND_INTRO_3 two, with spaces.
            String ttsText = "";
            switch (soundId) {
                case SOUND_APELEZ:
                    ttsText = context.getResources().getString(R.string.apelez);
                    break;
                case SOUND_LA_CINE_TE_REFERI:
                    ttsText = context.getResources().getString(R.string.la_cine_te_referi);
                    break;
                case SOUND_NU_AM_GASIT:
                    ttsText = context.getResources().getString(R.string.nu_am_gasit_contact);
                    break;
                case SOUND_DE_PE_CE_SIM:
                    ttsText = context.getResources().getString(R.string.de_pe_ce_sim);
                    break;
                case SOUND_TRIMIT_MESAJUL:
                    ttsText = context.getResources().getString(R.string.trimit_mesajul);
                    break;
                case SOUND_GATA_TRIMIT_SAU_RESCRIU:
                    ttsText = context.getResources().getString(R.string.trimit_sau_rescriu);
                    break;
                case SOUND_DICTEAZA_MESAJUL:
                    ttsText = context.getResources().getString(R.string.dicteaza_mesaj);
                    break;
                case SOUND_INTRO_1:
                    ttsText = context.getResources().getString(R.string.tutorial1) + " " + context.getResources().getString(R.string.tutorial2) + " " + context.getResources().getString(R.string.tutorial3);
                    break;
                case SOUND_INTRO_2:
                    ttsText = context.getResources().getString(R.string.descopera);
                    break;
                case SOUND_INTRO_3:
                    ttsText = context.getResources().getString(R.string.incearca_o_comanda_apasa) + " " + context.getResources().getString(R.string.pentru_a_revedea_lista);
                    break;
                case SOUND_MESAJUL_A_FOST_TRIMIS:
                    ttsText = context.getResources().getString(R.string.mesajul_a_fost_trimis);
                    break;
                case SOUND_CE_APLICATIE_SA_FOLOSESC:
                    ttsText = context.getResources().getString(R.string.ce_aplicatie_sa_folosesc);
                    break;
                case SOUND_NU_AM_INTELES_LA_CINE_TE_REFERI:
                    ttsText = context.getResources().getString(R.string.la_cine_te_referi);
                    break;
                default:
                    // no spoken text for other sounds
                    return;
            }

            // A null message makes completion report "ok"; since this branch is not "ro", playText
            // takes its engine path.
            playText(ttsText, null, context, ttsListener);
        }
    }

    /**
     * A dot is dropped when a digit is before it and three digits follow. For example, "1.500.000"
     * gives "1500000" and "3.14" stays, but "2.5000" gives "25000". The index check keeps i+3
     * inside the string, and an empty string gives "".
     */
    public static String removePointsInNumbers(String s) {
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            boolean addToResult = true;
            if (s.charAt(i) == '.') {
                if (i > 0 && Character.isDigit(s.charAt(i - 1))) {
                    if (i < s.length() - 3 && Character.isDigit(s.charAt(i + 1)) && Character.isDigit(s.charAt(i + 2)) && Character.isDigit(s.charAt(i + 3))) {
                        addToResult = false;
                    }
                }
            }
            if (addToResult) {
                result += s.charAt(i);
            }
        }
        return result;
    }

    /**
     * Returns its input unchanged.
     */
    private String textForUrl(String text) {
        return text;
    }
}
