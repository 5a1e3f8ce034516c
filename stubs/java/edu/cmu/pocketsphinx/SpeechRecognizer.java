// Stand-in for CMU PocketSphinx (edu.cmu.pocketsphinx.SpeechRecognizer), the offline keyphrase
// recogniser that runs a native decoder on the microphone. Here the microphone is played by
// whoever calls hear(words) (a test or a run): while a search is listening, the words are matched
// against that search's keyphrase and the listeners get onBeginningOfSpeech, onPartialResult with
// the keyphrase when the words hold it, and onEndOfSpeech. stop() ends the utterance and delivers
// onResult with the keyphrase heard since startListening (null when none). Callbacks are posted to
// the main looper, as the library does from its recording thread.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SpeechRecognizer {

    private static final List<SpeechRecognizer> live = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, String> keyphrases = new HashMap<>();
    private final File acousticModel;
    private final File dictionary;

    private String activeSearch;
    private Hypothesis heardHypothesis;
    private int utterance;

    SpeechRecognizer(File acousticModel, File dictionary) {
        this.acousticModel = acousticModel;
        this.dictionary = dictionary;
        synchronized (live) {
            live.add(this);
        }
    }

    public synchronized void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public synchronized void addKeyphraseSearch(String name, String keyphrase) {
        keyphrases.put(name, keyphrase);
    }

    public synchronized boolean startListening(String searchName) {
        if (activeSearch != null) {
            return false;
        }
        if (!keyphrases.containsKey(searchName)) {
            throw new IllegalArgumentException("No search named " + searchName);
        }
        activeSearch = searchName;
        heardHypothesis = null;
        utterance++;
        return true;
    }

    public synchronized boolean stop() {
        if (activeSearch == null) {
            return false;
        }
        final Hypothesis result = heardHypothesis;
        activeSearch = null;
        heardHypothesis = null;
        utterance++;
        final List<RecognitionListener> targets = new ArrayList<>(listeners);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RecognitionListener listener : targets) {
                    listener.onResult(result);
                }
            }
        });
        return true;
    }

    public synchronized boolean cancel() {
        boolean wasListening = activeSearch != null;
        activeSearch = null;
        heardHypothesis = null;
        utterance++;
        return wasListening;
    }

    public void shutdown() {
        cancel();
        synchronized (live) {
            live.remove(this);
        }
    }

    /**
     * Plays the microphone for every recogniser that exists and has not been shut down. Returns
     * true when at least one of them was listening.
     */
    public static boolean hear(String words) {
        List<SpeechRecognizer> recognizers;
        synchronized (live) {
            recognizers = new ArrayList<>(live);
        }
        boolean heard = false;
        for (SpeechRecognizer recognizer : recognizers) {
            if (recognizer.hearWords(words)) {
                heard = true;
            }
        }
        return heard;
    }

    /** Plays the microphone for this recogniser only. Returns false when it is not listening. */
    public synchronized boolean hearWords(String words) {
        if (activeSearch == null) {
            return false;
        }
        final int heardIn = utterance;
        String keyphrase = normalize(keyphrases.get(activeSearch));
        final Hypothesis partial;
        if (!keyphrase.isEmpty() && (" " + normalize(words) + " ").contains(" " + keyphrase + " ")) {
            heardHypothesis = new Hypothesis(keyphrase);
            partial = heardHypothesis;
        } else {
            partial = null;
        }
        final List<RecognitionListener> targets = new ArrayList<>(listeners);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!stillListening(heardIn)) {
                    return;
                }
                for (RecognitionListener listener : targets) {
                    listener.onBeginningOfSpeech();
                }
                if (partial != null) {
                    for (RecognitionListener listener : targets) {
                        if (stillListening(heardIn)) {
                            listener.onPartialResult(partial);
                        }
                    }
                }
                for (RecognitionListener listener : targets) {
                    if (stillListening(heardIn)) {
                        listener.onEndOfSpeech();
                    }
                }
            }
        });
        return true;
    }

    private synchronized boolean stillListening(int heardIn) {
        return activeSearch != null && utterance == heardIn;
    }

    private static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT).replace("'", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
