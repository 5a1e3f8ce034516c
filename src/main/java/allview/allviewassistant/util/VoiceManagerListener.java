/*
 * Callbacks from voice input: start and end of speech, a refreshed chat list, a command or a
 * single message.
 */
package allview.allviewassistant.util;

import java.util.ArrayList;

public interface VoiceManagerListener {
    public void onBeginningOfSpeech();
    public void onEndOfSpeech();
    public void refreshMessageList(ArrayList<ChatMessage> chatMessages);
    public void onComand();
    public void onMessage(ChatMessage message);
}
