/*
 * Holds one chat entry in fields set only by the constructor and read through getters. They hold
 * the text, a from-user flag, a timestamp, type, feedback flag, input type and a raw JSON string
 * that getJsonObject parses on demand.
 */
package allview.allviewassistant.util;

import org.json.JSONObject;

public class ChatMessage {


    private String message;
    private boolean is_from_user;
    long timestamp;
    private boolean feedback;
    String type;
    String mInputType;
    private String jsonString;


    public ChatMessage(String message,boolean is_from_user, long timestamp, String type, boolean feedback, String jsonString, String mInputType) {
        this.message = message;
        this.timestamp = timestamp;
        this.is_from_user = is_from_user;
        this.type = type;
        this.feedback=feedback;
        this.jsonString = jsonString;
        this.mInputType = mInputType;
    }

    public String getJsonString(){
        return jsonString;
    }

    /**
     * Parses jsonString again on every call, so each caller gets a new JSONObject; any exception
     * during parsing is printed and the method returns null.
     */
    public JSONObject getJsonObject(){
        JSONObject object = null;
        try {
            object = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    public String getMessage() {

        return message;
    }

    /**
     * Returns the same field as getIsFromUser.
     */
    public boolean is_from_user() {
        return is_from_user;
    }

    public boolean hasFeedabck(){
        return feedback;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getType() {return type;}

    public String getmInputType() {
        return mInputType;
    }

    public boolean getIsFromUser(){
        return is_from_user;
    }
}
