/*
 * Receives TTS completion events; onCompletion gets a type string such as "record" or "ok".
 */
package allview.allviewassistant.util;

public interface TTSListener {
    public void onStart(String soundCompletionType);
    public void onCompletion(String soundCompletionType);
}
