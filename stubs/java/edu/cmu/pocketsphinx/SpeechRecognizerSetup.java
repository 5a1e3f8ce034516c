// Stand-in for CMU PocketSphinx (edu.cmu.pocketsphinx.SpeechRecognizerSetup): builds a
// SpeechRecognizer. The model files are recorded but not loaded (no native decoder here).
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {

    private File acousticModel;
    private File dictionary;

    private SpeechRecognizerSetup() {
    }

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        acousticModel = model;
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer(acousticModel, dictionary);
    }
}
