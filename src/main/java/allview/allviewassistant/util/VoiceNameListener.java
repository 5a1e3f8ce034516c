/*
 * Callbacks from voice input that yield a name or an action with its JSON message, plus an int
 * supplied through getOpenApp.
 */
package allview.allviewassistant.util;

import org.json.JSONObject;

public interface VoiceNameListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onName(String name);

    void onAction(String action, JSONObject message);

    int getOpenApp();
}
