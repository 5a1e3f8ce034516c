/*
 * Builds a city weather forecast for the chat assistant, from the network request through to
 * spoken text and a forecast card. setupWeatherListener stores the city and queues a GET to the
 * forecast endpoint on the shared Volley queue, and notifyAllListeners passes the parsed JSON
 * object to every waiting listener. getTextToVocalise turns that object into a Romanian sentence
 * with the current, low and high temperatures, the hourly summary and one random phrase chosen by
 * time of day and condition code. generateView inflates the card from a ChatMessage's JSON and
 * fills a header plus six daily slots. The icon helpers depend on the static image list, which is
 * filled only when the singleton is constructed, so getInstance or checkInstance must run before
 * any icon is set.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.MyApplication;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.NumberToText;
import allview.allviewassistant.util.WeatherListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one lazily created instance that owns the listener queue, plus static helpers that read
 * the forecast JSON with the keys currently, hourly, daily, data, icon, time, temperature,
 * temperatureLow, temperatureHigh and cityName.
 */
public class WeatherSkill {
    /**
     * Drawable ids indexed by the condition code from getConditionCode, 0 to 12. The list is null
     * until the first constructor call, so getWeatherImages returns null before then.
     */
    private static ArrayList<Integer> sWeatherImages;
    /**
     * Listeners waiting for the next successful forecast. The list is replaced with a new empty
     * one after each notification, so each listener is called at most once.
     */
    ArrayList<WeatherListener> mWeatherListeners = new ArrayList<>();
    /**
     * Lower-cased form of the last non-null location passed to setupWeatherListener. A null
     * location leaves the old value in place.
     */
    String mLastLocationAttempt;

    /**
     * Six-slot view lists for the daily forecast row. populateArrays rebuilds them on each call,
     * so they always point at the children of the most recently filled card.
     */
    static private ArrayList<TextView> arrayOfViewDays;
    static private ArrayList<TextView> arrayOfViewTemperature;
    static private ArrayList<ImageView> arrayOfViewIcon;

    /**
     * The single instance that getInstance and checkInstance create on first use.
     */
    private static WeatherSkill sOurInstance;

    private static final String TAG = WeatherSkill.class.getSimpleName();

    /**
     * Condition-code sets that getTextToVocalise tests with Arrays.asList(...).contains, where the
     * int code is boxed and compared by equals. Some sets share codes, for example 0 and 2, so the
     * order of the if-chain decides which phrase pool is used.
     */
    private static final Integer[] sClearCondition = { 0 };
    private static final Integer[] sCloudyCondition = { 6, 7, 8, 9};
    private static final Integer[] sHailCondition = { 10 };
    private static final Integer[] sHeavySnowCondition = { 3 };
    private static final Integer[] sNormalCondition = { 0 };
    private static final Integer[] sPrecipitationsCondition = { 2 };
    private static final Integer[] sRainyCondition = { 2 };
    private static final Integer[] sSnowCondition = { 3, 4 };
    private static final Integer[] sSunnyCondition = { 0 };
    private static final Integer[] sWindCondition = { 5 };

    /**
     * Phrase pools, one of which is sampled with rand.nextInt(length). Every pool must stay
     * non-empty, because nextInt(0) throws IllegalArgumentException.
     */
    private static final String[] sRoClearPhrases = {"Un cer senin nu se teme de fulgere, urmează-i exemplul.",
            "Asemeni cerului senin să-ți fie astăzi ziua!",
            "Păstrează cerul senin deasupra ta oriunde mergi.",
            "Lasă grijile astăzi, afară e cer senin."};

    private static final String[] sRoCloudyPhrases = {"Soarele nu a dispărut de pe cer de tot, doar se joacă după nori",
            "Astăzi e posibil să te simţi ușor cu capul în nori",
            "Soarele din tine străluceşte mereu, norii doar îl temperează",
            "Chiar dacă norii sunt pe cer, în suflet e senin"};

    /**
     * Used when the local hour is from 18 up to but not including 21, whatever the weather.
     */
    private static final String[] sRoEveningPhrases = {"O seară placută!",
            "Lasă seara să-ţi alunge orice nedumerire de peste zi.",
            " Pe înserat, timpul curge mai lin, aşa că nu te grăbi."};

    private static final String[] sRoHailPhrases = {"Se anunţă grindină astăzi, păstrează-te la adăpost",
            "În tumultul vremii de afară, rămâi relaxat"};

    private static final String[] sRoHeavySnowPhrases = {"Nu ocoli zăpada, bucură-te de ea!",
            "O lopată pentru omăt nu ţi-ar strica să ai în dotare zilele acestea.",
            "Iarna înseamnă zăpadă, primeşte-o în suflet!"};

    /**
     * Used when the local hour is 21 or later, or before 7.
     */
    private static final String[] sRoNightPhrases = {"Oricât de lungă ar fi noaptea, după ea vin zorile.",
            "Noaptea este consilierul de nădejde al zilei.",
            "Noaptea este un sfetnic bun, ascultă-i tainele."};

    private static final String[] sRoNormalPhrases = {"Astăzi poţi să faci tot ce-ţi doreşti, e vreme frumoasă.",
            "Vremea de astăzi inspiră succes, aşadar o zi cu spor!",
            "Să ai o zi plăcută, cu multe realizări."};

    private static final String[] sRoPrecipitationsPhrases = {"Se anunţă vreme cu precipitaţii mixte, asadar îmbracă-te adecvat",
            "Nu lăsa vremea să-ţi schimbe starea de spirit",
            "Fii linişţit, vremea capricioasă doar îţi testează simţurile"};

    private static final String[] sRoRainyPhrases = {"Fie că e vânt sau ploaie, nu uita să zâmbeşti",
            "E momentul să-ţi iei umbrela cu tine",
            "Chiar dacă afară plouă, în suflet poate fi mereu soare",
            "După ploaie întotdeauna iese soarele, nu-ţi fă griji",
            "Umbrela ta de azi este bucuria"};

    private static final String[] sRoSnowPhrases = {"Pentru a putea aprecia frumuseţea unui fulg de nea, merită să înfrunţi frigul!",
            "Cristalele mici de zăpadă pot să-ţi aducă multă inspiraţie!",
            "Câţiva fulgi de nea vor vizita astăzi împrejurimile, bucură-te de ei!"};

    private static final String[] sRoSunnyPhrases = {"Nu uita de hidratare. Pe vreme caldă e indicat să bei multe lichide",
            "Poate ar fi în regulă să-ţi iei loţiunea solară astăzi",
            "Nu-ţi uita ochelarii de soare, sunt întodeauna un accesoriu la modă",
            "O zi însorită îţi alungă toate grijile",
            "Pe vreme cu soare, totul îţi zâmbeşte"};

    private static final String[] sRoWindPhrases = {"Nu te lăsa dus de vânt, păstrează-ţi echilibrul",
            "Vântul e cel ce hotărăşte astăzi direcţia de mers a norilor",
            "- Chiar dacă afară este vânt, tu nu-ţi pierde din avânt"};

    /**
     * Fills the image list in code order, from index 0 for clear-day to 12 for tornado, to match
     * getConditionCode and setIcon. Codes 6 and 7 share a drawable, and codes 10 to 12 share
     * another. Each construction replaces the static list.
     */
    private WeatherSkill() {
        sWeatherImages = new ArrayList<>();
        sWeatherImages.add(R.drawable.sunny);
        sWeatherImages.add(R.drawable.night_clear);
        sWeatherImages.add(R.drawable.rain);
        sWeatherImages.add(R.drawable.snow_small_cloud);
        sWeatherImages.add(R.drawable.rain_cloudy_snow);
        sWeatherImages.add(R.drawable.windy);
        sWeatherImages.add(R.drawable.cloud);
        sWeatherImages.add(R.drawable.cloud);
        sWeatherImages.add(R.drawable.cloud_sun);
        sWeatherImages.add(R.drawable.moon_cloudy);
        sWeatherImages.add(R.drawable.rain_lightning);
        sWeatherImages.add(R.drawable.rain_lightning);
        sWeatherImages.add(R.drawable.rain_lightning);
    }

    /**
     * Queues the listener and starts one forecast request for the city. Listeners are one-shot: a
     * successful response calls every queued listener once and then clears the list; a failed
     * request drops its own listener without a call.
     */
    public void setupWeatherListener(String location, WeatherListener listener){
        // Stores the lowercase form only for the in-memory field. The preference and the URL below
        // use the location exactly as it was passed.
        if(location != null){
            mLastLocationAttempt = location.toLowerCase();
        }

        if(listener != null)
            mWeatherListeners.add(listener);

        // The app's one Volley queue carries every forecast request.
        RequestQueue queue = NetworkManager.getQueue(MyApplication.getAppContext());
        // Writes the requested city to the app's private "avi" preferences under
        // last_known_location. commit() writes to disk synchronously on the calling thread.
        SharedPreferences conf = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = conf.edit();
        prefEditor.putString("last_known_location", location);
        prefEditor.commit();
        // The city is joined into the query string before encoding, and the whole URL is then
        // encoded with NetworkManager.ALLOWED_URI_CHARS as the characters left unescaped.
        String url = Uri.encode(NetworkManager.BASE_URL + "api/get_forecast" + "?cityName=" + location, NetworkManager.ALLOWED_URI_CHARS);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            // Listeners run on Volley's delivery thread. If the body is not JSON,
                            // no listener is called and, as on a failed request, this request's own
                            // listener is dropped.
                            notifyAllListeners(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mWeatherListeners.remove(listener);
                        }
                    }
                }, new Response.ErrorListener() {
            // A failed request gives no forecast: its listener is dropped, so a later request's
            // forecast does not reach it.
            @Override
            public void onErrorResponse(VolleyError error) {
                mWeatherListeners.remove(listener);
            }
        }
        );
        queue.add(stringRequest);
    }

    /**
     * Calls the listeners in the order they were queued, all with the same JSONObject instance, so
     * a listener that changes the object affects the listeners after it.
     */
    void notifyAllListeners(JSONObject jsonObject){
        for(int i = 0; i < mWeatherListeners.size(); i++){
            mWeatherListeners.get(i).onCompletion(jsonObject);
        }
        // A new list is assigned instead of clearing the old one, which empties the queue before
        // the next request can add to it.
        mWeatherListeners = new ArrayList<>();
    }

    /**
     * Converts the passed time in milliseconds to the day of the week,
     * followed by the hour and minute.
     *
     * @return The day of the week and time that correspond to the input time.
     */
    static String getDay(Context context, long dt) {
        // The Calendar uses the device's default time zone and locale, so the weekday and hour are
        // local to the device.
        String s;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dt);

        // Day names come from string resources day_1 to day_7, Monday to Sunday. The empty-string
        // branch is never reached, because DAY_OF_WEEK always returns one of these seven values.
        if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            s = context.getResources().getString(R.string.day_1);
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
            s = context.getResources().getString(R.string.day_2);
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
            s = context.getResources().getString(R.string.day_3);
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
            s = context.getResources().getString(R.string.day_4);
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            s = context.getResources().getString(R.string.day_5);
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            s = context.getResources().getString(R.string.day_6);
        } else if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            s = context.getResources().getString(R.string.day_7);
        } else {
            s = "";
        }

        // Only the minutes are zero-padded, and the hour is not. For example, 9 h 5 min gives ",
        // 9:05" and 14 h 30 min gives ", 14:30".
        if (c.get(Calendar.MINUTE) >= 10) {
            s = s + ", " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
        } else {
            s = s + ", " + c.get(Calendar.HOUR_OF_DAY) + ":0" + c.get(Calendar.MINUTE);
        }

        return s;
    }

    /**
     * Builds the spoken forecast and returns it. The result is an empty string when the stored
     * language is not "ro" or when any required field is missing before the first sentence is
     * built.
     */
    public static String getTextToVocalise(Context context, JSONObject jsonObject) {
        SharedPreferences conf = context.getSharedPreferences(
                "avi", Context.MODE_PRIVATE);
        // The "locale" preference overrides the device language, and the match against "ro"
        // ignores case.
        String localeLang = conf.getString(
                "locale",
                Locale.getDefault().getLanguage());
        // Stays empty unless the Romanian branch runs. When the JSON is read part way, the text
        // built so far is returned.
        String vocaliseText = "";
        try {
            String city = jsonObject.getString("cityName");
            Double temperature = jsonObject.getJSONObject("currently").getDouble("temperature");
            JSONObject hourly = jsonObject.getJSONObject("hourly");
            JSONObject daily = jsonObject.getJSONObject("daily");
            // Daily entry 0 supplies today's low and high. A missing or empty data array throws
            // JSONException, and the method then returns an empty string.
            Double temperatureLow = ((JSONObject) daily.getJSONArray("data").get(0)).getDouble("temperatureLow");
            Double temperatureHigh = ((JSONObject) daily.getJSONArray("data").get(0)).getDouble("temperatureHigh");
            // An unknown or missing icon gives code 0, so it takes the clear-day phrase path.
            int code = getConditionCode(jsonObject.getJSONObject("currently"));

            // Temperatures are truncated toward zero with intValue before NumberToText converts
            // them, so 21.8 is spoken as 21 and -3.6 as -3.
            if(localeLang.equalsIgnoreCase("ro")) {
                vocaliseText = "În " + city + " sunt " +
                        NumberToText.intToStringGrade(temperature.intValue()) +
                        " celsius" + ", minima fiind de " +
                        NumberToText.intToStringGrade(temperatureLow.intValue()) +
                        " celsius și maxima de " +
                        NumberToText.intToStringGrade(temperatureHigh.intValue()) +
                        " celsius" +
                        " . . .";
                // If the hourly summary is missing, the JSONException is thrown before this
                // assignment, so the temperature sentence alone is returned.
                vocaliseText += hourly.getString("summary") +
                        " . . .";
                // A new generator is seeded with the clock on every call, so repeated calls in the
                // same millisecond pick the same phrase.
                Random rand = new Random(System.currentTimeMillis());
                // Uses the device's current hour, not the forecast's time, to choose the phrase
                // group.
                int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Hour ranges are 18 to 20 for evening, 7 to 17 for a weather phrase, and 21 to 6
                // for night. For example, 19 h gives evening, 12 h gives a condition phrase and 23
                // h gives night.
                if(hourOfDay >= 18 && hourOfDay < 21) {
                    vocaliseText += sRoEveningPhrases[rand.nextInt(sRoEveningPhrases.length)];
                }
                else if(hourOfDay < 21 && hourOfDay >= 7) {
                    // The first matching branch wins. Code 0 takes a sunny phrase only when the
                    // high is above 26, and otherwise takes a clear phrase. A code that is in no
                    // array adds no phrase.
                    if (Arrays.asList(sSunnyCondition).contains(code) && temperatureHigh > 26) {
                        vocaliseText += sRoSunnyPhrases[rand.nextInt(sRoSunnyPhrases.length)];
                    } else if (Arrays.asList(sRainyCondition).contains(code)) {
                        vocaliseText += sRoRainyPhrases[rand.nextInt(sRoRainyPhrases.length)];
                    } else if (Arrays.asList(sCloudyCondition).contains(code)) {
                        vocaliseText += sRoCloudyPhrases[rand.nextInt(sRoCloudyPhrases.length)];
                    } else if (Arrays.asList(sWindCondition).contains(code)) {
                        vocaliseText += sRoWindPhrases[rand.nextInt(sRoWindPhrases.length)];
                    } else if (Arrays.asList(sPrecipitationsCondition).contains(code)) {
                        vocaliseText += sRoPrecipitationsPhrases[rand.nextInt(sRoPrecipitationsPhrases.length)];
                    } else if (Arrays.asList(sHailCondition).contains(code)) {
                        vocaliseText += sRoHailPhrases[rand.nextInt(sRoHailPhrases.length)];
                    } else if (Arrays.asList(sSnowCondition).contains(code)) {
                        vocaliseText += sRoSnowPhrases[rand.nextInt(sRoSnowPhrases.length)];
                    } else if (Arrays.asList(sHeavySnowCondition).contains(code)) {
                        vocaliseText += sRoHeavySnowPhrases[rand.nextInt(sRoHeavySnowPhrases.length)];
                    } else if (Arrays.asList(sClearCondition).contains(code)) {
                        vocaliseText += sRoClearPhrases[rand.nextInt(sRoClearPhrases.length)];
                    } else if (Arrays.asList(sNormalCondition).contains(code)) {
                        vocaliseText += sRoNormalPhrases[rand.nextInt(sRoNormalPhrases.length)];
                    }
                }
                else{
                    vocaliseText += sRoNightPhrases[rand.nextInt(sRoNightPhrases.length)];
                }
            }
        } catch (JSONException e){
            // The exception is only printed, and the caller gets whatever text was built before
            // it.
            e.printStackTrace();
        }
        return vocaliseText;
    }

    /**
     * Creates the instance on first call, which also fills the static image list that setIcon
     * reads.
     */
    public static WeatherSkill getInstance() {
        if(sOurInstance == null)
            sOurInstance = new WeatherSkill();
        return sOurInstance;
    }

    /**
     * Used only to make sure the static image list exists. It does the same as getInstance without
     * returning the instance.
     */
    public static void checkInstance(){
        if(sOurInstance == null)
            sOurInstance = new WeatherSkill();
    }

    public static ArrayList<Integer> getWeatherImages() {
        return sWeatherImages;
    }

    /**
     * Expects time in Unix seconds, unlike getDay, which takes milliseconds. It writes the same
     * day_1 to day_7 resources into the view.
     */
    static void setDayOfWeek(TextView view, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time * 1000L); // Note that Calendar deals with millis, not unix time
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                view.setText(MyApplication.getAppContext().getResources().getString(R.string.day_7));
                break;
            case Calendar.MONDAY:
                view.setText(MyApplication.getAppContext().getResources().getString(R.string.day_1));
                break;
            case Calendar.TUESDAY:
                view.setText(MyApplication.getAppContext().getResources().getString(R.string.day_2));
                break;
            case Calendar.WEDNESDAY:
                view.setText(MyApplication.getAppContext().getResources().getString(R.string.day_3));
                break;
            case Calendar.THURSDAY:
                view.setText(MyApplication.getAppContext().getResources().getString(R.string.day_4));
                break;
            case Calendar.FRIDAY:
                view.setText(MyApplication.getAppContext().getResources().getString(R.string.day_5));
                break;
            case Calendar.SATURDAY:
                view.setText(MyApplication.getAppContext().getResources().getString(R.string.day_6));
                break;
        }
    }

    /**
     * Shows "high°/low°" for one daily entry. For example, 23.9 and 12.2 become "23°/12°". A
     * missing key leaves the view's text unchanged.
     */
    static void setHighLow(TextView view, JSONObject daily) {
        try {
            // The cast binds before the multiplication, so the double is truncated toward zero and
            // the rest is integer arithmetic.
            int tempMax = (int) daily.getDouble("temperatureHigh") * 100 / 100;
            int tempMin = (int) daily.getDouble("temperatureLow") * 100 / 100;
            view.setText(tempMax + "°" + "/" + tempMin + "°");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the icon string to the drawable at the same index getConditionCode would return. The
     * image list must already be filled by a constructor call, or get() is called on null.
     */
    static void setIcon(ImageView view, JSONObject jsonObject) {
        try {
            String icon = jsonObject.getString("icon");
            switch (icon) {
                case "clear-day":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(0));
                    break;
                case "clear-night":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(1));
                    break;
                case "rain":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(2));
                    break;
                case "snow":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(3));
                    break;
                case "sleet":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(4));
                    break;
                case "wind":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(5));
                    break;
                case "fog":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(6));
                    break;
                case "cloudy":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(7));
                    break;
                case "partly-cloudy-day":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(8));
                    break;
                case "partly-cloudy-night":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(9));
                    break;
                case "hail":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(10));
                    break;
                case "thunderstorm":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(11));
                    break;
                case "tornado":
                    view.setImageResource(WeatherSkill.getWeatherImages().get(12));
                    break;
                // An unknown icon leaves the view's current image in place, whereas
                // getConditionCode maps it to 0.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the icon string into a code from 0 to 12. generateView uses the code as an index into
     * R.array.weather_array, so that array needs an entry for each of the 13 codes.
     */
    public static int getConditionCode(JSONObject jsonObject) {
        try {
            String icon = jsonObject.getString("icon");
            switch (icon) {
                case "clear-day":
                    return 0;
                case "clear-night":
                    return 1;
                case "rain":
                    return 2;
                case "snow":
                    return 3;
                case "sleet":
                    return 4;
                case "wind":
                    return 5;
                case "fog":
                    return 6;
                case "cloudy":
                    return 7;
                case "partly-cloudy-day":
                    return 8;
                case "partly-cloudy-night":
                    return 9;
                case "hail":
                    return 10;
                case "thunderstorm":
                    return 11;
                case "tornado":
                    return 12;
                // Unknown icons fall through to the final return, the same as a missing icon key.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both the fallback and a real clear-day return 0, so callers cannot tell them apart.
        return 0; // Clear day
    }

    /**
     * Looks up the six day, temperature and icon views in slot order 1 to 6. Lookups that find
     * nothing add null, which the fill loop would then dereference.
     */
    static void populateArrays(View view) {
        arrayOfViewDays = new ArrayList<>();
        arrayOfViewTemperature = new ArrayList<>();
        arrayOfViewIcon = new ArrayList<>();

        arrayOfViewDays.add(view.findViewById(R.id.textViewD1));
        arrayOfViewDays.add(view.findViewById(R.id.textViewD2));
        arrayOfViewDays.add(view.findViewById(R.id.textViewD3));
        arrayOfViewDays.add(view.findViewById(R.id.textViewD4));
        arrayOfViewDays.add(view.findViewById(R.id.textViewD5));
        arrayOfViewDays.add(view.findViewById(R.id.textViewD6));

        arrayOfViewTemperature.add(view.findViewById(R.id.textViewW1));
        arrayOfViewTemperature.add(view.findViewById(R.id.textViewW2));
        arrayOfViewTemperature.add(view.findViewById(R.id.textViewW3));
        arrayOfViewTemperature.add(view.findViewById(R.id.textViewW4));
        arrayOfViewTemperature.add(view.findViewById(R.id.textViewW5));
        arrayOfViewTemperature.add(view.findViewById(R.id.textViewW6));

        arrayOfViewIcon.add(view.findViewById(R.id.imageViewW1));
        arrayOfViewIcon.add(view.findViewById(R.id.imageViewW2));
        arrayOfViewIcon.add(view.findViewById(R.id.imageViewW3));
        arrayOfViewIcon.add(view.findViewById(R.id.imageViewW4));
        arrayOfViewIcon.add(view.findViewById(R.id.imageViewW5));
        arrayOfViewIcon.add(view.findViewById(R.id.imageViewW6));
    }


    /**
     * Fills the six forecast slots from daily data entries 1 to 6. Entry 0 is today and is shown
     * in the card header by generateView.
     */
    static void populateWeatherBox(View view, JSONArray jData) {
        populateArrays(view);

        try {
            // Slot i-1 gets entry i. The array needs at least 7 entries, because a missing index
            // makes jData.get throw and stop the loop with only the earlier slots filled.
            for (int i = 1; i <= 6; i++) {
                setDayOfWeek(arrayOfViewDays.get(i - 1), ((JSONObject) jData.get(i)).getLong("time"));
                setHighLow(arrayOfViewTemperature.get(i - 1), (JSONObject) jData.get(i));
                setIcon(arrayOfViewIcon.get(i - 1), (JSONObject) jData.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the weather card for one chat message. If any required JSON key is missing, it
     * returns an empty TextView.
     */
    public static View generateView(Context context, LayoutInflater inflater, ChatMessage chatMessage){
        // Inflated with no parent, so the layout's root layout parameters are not applied until
        // the caller attaches the view.
        View weatherView = inflater.inflate(R.layout.chat_weather, null);
        TextView textViewCity = weatherView.findViewById(R.id.textView1);
        TextView textViewDay = weatherView.findViewById(R.id.textView2);
        TextView textViewTemperature = weatherView.findViewById(R.id.textView3);
        TextView textViewSource = weatherView.findViewById(R.id.sursa);
        ImageView imageView = weatherView.findViewById(R.id.image_right);
        try {
            // Must run before setIcon below, because the icon lookup reads the static image list
            // that the constructor fills.
            WeatherSkill.checkInstance();
            JSONObject jCurrently = chatMessage.getJsonObject().getJSONObject("currently");
            JSONObject jDaily = chatMessage.getJsonObject().getJSONObject("daily");
            JSONArray jData = jDaily.getJSONArray("data");
            Double temperature = jCurrently.getDouble("temperature");
            Double tempMin = Double.valueOf(((JSONObject) jDaily.getJSONArray("data").get(0)).getDouble("temperatureLow"));
            Double tempMax = Double.valueOf(((JSONObject) jDaily.getJSONArray("data").get(0)).getDouble("temperatureHigh"));
            // Fallback city name used when the JSON has no cityName key.
            String city = "Bucuresti";
            if(chatMessage.getJsonObject().has("cityName")){
                city = chatMessage.getJsonObject().getString("cityName");
                // Capitalizes only the first character. For example, "cluj" becomes "Cluj", and an
                // empty name stays empty so substring is not called.
                city = city.isEmpty() ? city : city.substring(0, 1).toUpperCase() + city.substring(1);
            }

            textViewSource.setText("darksky.com");
            textViewCity.setText(city);
            // The header day and time come from the chat message's timestamp in milliseconds, not
            // from the forecast. The next line holds the condition name indexed by the code from
            // getConditionCode.
            textViewDay.setText(WeatherSkill.getDay(context, chatMessage.getTimestamp()) + "\n"
                    + context.getResources().getStringArray(R.array.weather_array)[WeatherSkill.getConditionCode(jCurrently)]);
            WeatherSkill.setIcon(imageView, jCurrently);
            // The temperature is truncated toward zero, so 7.9 shows as "7°C".
            textViewTemperature.setText(temperature.intValue() + "°" + "C");
            WeatherSkill.populateWeatherBox(weatherView, jData);
        } catch (JSONException e) {
            e.printStackTrace();
            weatherView = new TextView(context);
        }
        return weatherView;
    }
}
