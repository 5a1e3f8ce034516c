/*
 * Listens in the background for a fixed keyphrase with PocketSphinx and calls a HotWordListener
 * when it is heard. start checks two prefs and, one second later, syncs the model assets once and
 * builds the recognizer on a background task. The keyphrase search is restarted after each partial
 * result, end of speech and timeout. destroy sets shouldStop, which every setup stage checks, so a
 * stop during setup still ends in shutdown. All this state sits on the one eager instance.
 */
package allview.allviewassistant.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;

public class HotWordRecognizer implements RecognitionListener {

    private static final String TAG = HotWordRecognizer.class.getSimpleName();

    private static HotWordRecognizer instance = new HotWordRecognizer();

    public static HotWordRecognizer getInstance(){
        return instance;
    }

    private HotWordRecognizer(){

    }


    private SpeechRecognizer recognizer;
    private String KEYPHRASE = "whats up avi";

    File assetDir = null;

    Context context;
    HotWordListener hotWordListener;
    Boolean setupStarted = false;

    boolean shouldStop = false;
    boolean recording = false;

    /**
     * recording is set before the pref checks, so if a check returns early, later calls also
     * return at once until destroy clears it. Both prefs must be on: vocal_activation true and
     * device_whatsup_avi non-zero.
     */
    public void start(Context context, HotWordListener hotWordListener){
        if(recording){
            return;
        }
        recording = true;
        Log.i(TAG, "start");
        shouldStop = false;
        if(!context.getSharedPreferences("avi", Context.MODE_PRIVATE).getBoolean("vocal_activation", false)){
            return;
        }
        if(context.getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("device_whatsup_avi", 0) == 0) {
            return;
        }
        this.context = context;
        this.hotWordListener = hotWordListener;
        // Bound to the calling thread's looper, which the delayed setup runs on.
        Handler mainThreadHandler = new Handler();
        // If destroy and then start come while a setup is pending, the new start clears shouldStop
        // and swaps in its context and listener. The pending setup then goes ahead, and no second
        // one is scheduled.
        if(!setupStarted) {
            setupStarted = true;
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!shouldStop) {
                        runRecognizerSetup();
                    }else{
                        setupStarted = false;
                    }
                }
            }, 1000);
        }
    }

    /**
     * The asset copy happens only on the first successful setup and is cached in assetDir. An
     * IOException goes to onPostExecute, which then skips starting the search but still clears
     * setupStarted.
     */
    private void runRecognizerSetup(){
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                Log.i(TAG, "doInBackground");
                try {
                    if(!shouldStop) {
                        if (assetDir == null) {
                            Assets assets = new Assets(context);
                            assetDir = assets.syncAssets();
                        }
                        setupRecognizer(assetDir);
                    }
                } catch (IOException e) {
                    return e;
                }
                return null;
            }
            @Override
            protected void onPostExecute(Exception result) {
                Log.i(TAG, "onPostExecute");
                // If destroy ran while the task was in the background, the recognizer just built
                // is shut down here by calling destroy again.
                if(!shouldStop) {
                    Log.i(TAG, "onPostExecute active");
                    if (result == null) {
                        switchSearch("ok");
                    }
                } else {
                    destroy();
                }
                setupStarted  = false;
            }
        }.execute();
        
    }

    public void destroy(){
        recording = false;
        Log.i(TAG, "destroy");
        // With vocal_activation off in prefs and no recognizer built or being set up, destroy
        // only clears recording and leaves shouldStop unchanged.
        if(context != null && recognizer == null && !setupStarted && !context.getSharedPreferences("avi", Context.MODE_PRIVATE).getBoolean("vocal_activation", false)){
            return;
        }
        // Set before shutdown so a setup still in progress sees it and tears down its own
        // recognizer when it finishes.
        shouldStop = true;
        if (recognizer != null) {
            Log.i(TAG, "destroy not null");
            recognizer.cancel();
            recognizer.shutdown();
            recognizer = null;
        }
    }

    /**
     * With a keyphrase search a partial hypothesis means the phrase matched. switchSearch stops
     * listening, which delivers the final hypothesis to onResult, then starts again.
     */
    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis == null)
            return;
        String text = hypothesis.getHypstr();
        switchSearch("ok");
    }

    /**
     * Fires only for a non-null hypothesis and a listener given to start.
     */
    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null && hotWordListener != null) {
            hotWordListener.onResult();
        }
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onEndOfSpeech() {
        switchSearch("ok");
    }

    /**
     * Any exception, including the one from a null recognizer after destroy, is printed and
     * ignored, so callbacks after shutdown have no effect.
     */
    private void switchSearch(String searchName) {
        Log.i(TAG, "switchSearch");
        try {
            recognizer.stop();
            recognizer.startListening(searchName);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on the background task; registers the single keyphrase search under the name "ok", the
     * name every switchSearch call uses.
     */
    private void setupRecognizer(File assetsDir) throws IOException {
        recognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(assetsDir, "en-us-ptm"))
                .setDictionary(new File(assetsDir, "cmudict-en-us.dict"))
                .getRecognizer();
        recognizer.addListener(this);

        recognizer.addKeyphraseSearch("ok", KEYPHRASE);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onTimeout() {
       switchSearch("ok");
    }

    public interface HotWordListener{
        void onResult();
    }
}
