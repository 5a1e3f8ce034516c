package allview.allviewassistant.util;

import org.json.JSONException;
import org.json.JSONObject;

public class InstalledApp {
    String appName;
    String appPackage;
    boolean flagOne;
    boolean flagTwo;
    boolean flagThree;
    int language;


    public InstalledApp(String appName, String appPackage, boolean flagOne, boolean flagTwo, boolean flagThree, int language){
        this.appName = appName;
        this.appPackage = appPackage;
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.flagThree = flagThree;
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
            this.flagOne = r.getBoolean("b0");
            this.flagTwo = r.getBoolean("b1");
            this.flagThree = r.getBoolean("b2");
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
     * b0, b1 and b2 follow the JSON keys and map to flagOne, flagTwo and flagThree.
     */
    public boolean getB0(){
        return flagOne;
    }

    public boolean getB1(){
        return flagTwo;
    }

    public boolean getB2(){
        return flagThree;
    }

    public int getLanguage(){
        return language;
    }

    public void setB0(boolean b){
        flagOne = b;
    }

    public void setB1(boolean b){
        flagTwo = b;
    }

    public void setB2(boolean b){
        flagThree = b;
    }

    public void setLanguageValue(int value){
        language = value;
    }

    @Override
    public String toString(){
        // Flags and language are written as quoted strings. org.json's getBoolean and getInt
        // accept such strings, so the JSONObject constructor can read this text back. The name
        // and package are escaped, so a quote or backslash in them reads back as written.
        return "{\"appName\":" + JSONObject.quote(appName) + ",\"appPackage\":" + JSONObject.quote(appPackage) + ",\"b0\":" + "\"" + flagOne + "\"" + ",\"b1\":" + "\"" + flagTwo + "\"" + ",\"b2\":" + "\"" + flagThree + "\"" + ",\"language\":" + "\"" + language + "\"" + "}";
    }
}
