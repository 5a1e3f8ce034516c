package allview.allviewassistant.util;

import org.json.JSONException;
import org.json.JSONObject;

public class InstalledApp {
    String appName;
    String appPackage;
    boolean announceNotifications;
    boolean readContent;
    boolean voiceReply;
    int language;


    public InstalledApp(String appName, String appPackage, boolean announceNotifications, boolean readContent, boolean voiceReply, int language){
        this.appName = appName;
        this.appPackage = appPackage;
        this.announceNotifications = announceNotifications;
        this.readContent = readContent;
        this.voiceReply = voiceReply;
        this.language = language;
    }

    /**
     * A missing or mistyped key stops parsing at that key. Later fields keep their defaults: null,
     * false or 0.
     */
    public InstalledApp(JSONObject r){
        try {
            this.appName = r.getString("appName");
            this.appPackage = r.getString("appPackage");
            this.announceNotifications = r.getBoolean("b0");
            this.readContent = r.getBoolean("b1");
            this.voiceReply = r.getBoolean("b2");
            this.language = r.getInt("language");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public String getAppName(){
        return appName;
    }

    public String getAppPackage(){
        return appPackage;
    }

    /**
     * The JSON keys b0, b1 and b2 hold announceNotifications, readContent and voiceReply.
     */
    public boolean getAnnounceNotifications(){
        return announceNotifications;
    }

    public boolean getReadContent(){
        return readContent;
    }

    public boolean getVoiceReply(){
        return voiceReply;
    }

    public int getLanguage(){
        return language;
    }

    public void setAnnounceNotifications(boolean b){
        announceNotifications = b;
    }

    public void setReadContent(boolean b){
        readContent = b;
    }

    public void setVoiceReply(boolean b){
        voiceReply = b;
    }

    public void setLanguageValue(int value){
        language = value;
    }

    @Override
    public String toString(){
        // Flags and language are written as quoted strings. org.json's getBoolean and getInt
        // accept such strings, so the JSONObject constructor can read this text back. The name
        // and package are escaped, so a quote or backslash in them reads back as written.
        return "{\"appName\":" + JSONObject.quote(appName) + ",\"appPackage\":" + JSONObject.quote(appPackage) + ",\"b0\":" + "\"" + announceNotifications + "\"" + ",\"b1\":" + "\"" + readContent + "\"" + ",\"b2\":" + "\"" + voiceReply + "\"" + ",\"language\":" + "\"" + language + "\"" + "}";
    }
}
