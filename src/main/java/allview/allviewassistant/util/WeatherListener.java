/*
 * Callback that hands over a weather result as a JSON object on completion.
 */
package allview.allviewassistant.util;

import org.json.JSONObject;

public interface WeatherListener {
    void onCompletion(JSONObject jsonObject);
}
