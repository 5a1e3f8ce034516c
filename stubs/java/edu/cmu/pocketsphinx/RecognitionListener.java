// Stand-in for CMU PocketSphinx (edu.cmu.pocketsphinx.RecognitionListener): the callbacks of the
// offline recogniser.
package edu.cmu.pocketsphinx;

public interface RecognitionListener {

    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
