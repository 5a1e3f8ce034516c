package allview.allviewassistant.list_adapters;

import allview.allviewassistant.util.TvManager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the tv. Holds a list of Tvs
 */

public class MainTvAdapter extends BaseAdapter {
    Activity activity;
    ArrayList<TvAdapter.Tv> tvList;
    Context context;
    /**
     * Created from this adapter's activity.
     */
    LayoutInflater inflater = null;
    JSONObject rowJson;
    JSONArray resultsArray;

    boolean isFirstList;

    public MainTvAdapter(Activity activity, ArrayList<TvAdapter.Tv> tvList, Context context, JSONObject rowJson,
                         boolean isFirstList) {
        this.activity = activity;
        this.tvList = tvList;
        this.context = context;
        if (inflater == null) {
            inflater = LayoutInflater.from(activity);
        }
        this.rowJson = rowJson;
        this.isFirstList = isFirstList;

        this.resultsArray = null;
    }

    public MainTvAdapter(Activity activity, ArrayList<TvAdapter.Tv> tvList, Context context, JSONArray resultsArray,
                         boolean isFirstList) {
        this.activity = activity;
        this.tvList = tvList;
        this.context = context;
        if (inflater == null) {
            inflater = LayoutInflater.from(activity);
        }
        this.rowJson = null;
        this.isFirstList = isFirstList;

        this.resultsArray = resultsArray;
    }

    @Override
    public int getCount() {
        return tvList.size();
    }

    @Override
    public TvAdapter.Tv getItem(int position) {
        return tvList.get(position);
    }

    //getting the number of items
    public int getTrueCount() {
        // This counts the JSON results, not tvList. A missing "results" key gives 0.
        if ((resultsArray == null)) {
            try {
                return rowJson.getJSONArray("results").length();
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            return resultsArray.length();
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reads from the first result. Returns an empty string if the key, the first result or the
     * results array is missing.
     */
    public String getElasticId() {
        JSONArray myJsonArray = this.resultsArray;

        if ((resultsArray == null)) {
            try {
                myJsonArray = rowJson.getJSONArray("results");
            } catch (JSONException e) {
                e.printStackTrace();
                myJsonArray = new JSONArray();
            }
        }

        String elasticId = "";
        try {
            JSONObject firstObj = (JSONObject) myJsonArray.get(0);
            elasticId = firstObj.getString("elastic_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return elasticId;
    }

    public String getYoutubeId() {
        JSONArray myJsonArray = this.resultsArray;

        if ((resultsArray == null)) {
            try {
                myJsonArray = rowJson.getJSONArray("results");
            } catch (JSONException e) {
                e.printStackTrace();
                myJsonArray = new JSONArray();
            }
        }

        String youtubeId = "";
        try {
            JSONObject firstObj = (JSONObject) myJsonArray.get(0);
            youtubeId = firstObj.getString("youtube_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return youtubeId;
    }

    public String getName() {
        JSONArray myJsonArray = this.resultsArray;

        if ((resultsArray == null)) {
            try {
                myJsonArray = rowJson.getJSONArray("results");
            } catch (JSONException e) {
                e.printStackTrace();
                myJsonArray = new JSONArray();
            }
        }

        String name = "";
        try {
            JSONObject firstObj = (JSONObject) myJsonArray.get(0);
            name = firstObj.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return name;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // The position is ignored. Every row gets a view built from the whole JSON array; a missing
        // results array gives an empty row.
        TvManager tvM = TvManager.getInstance();
        try {
            if (this.resultsArray == null)
                return tvM.generateView(activity, inflater, rowJson.getJSONArray("results"), isFirstList);
            else
                return tvM.generateView(activity, inflater, this.resultsArray, isFirstList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tvM.generateView(activity, inflater, new JSONArray(), isFirstList);
    }

    //rotating the json array: index 0 moves the first element to the end, any other index moves the last element to the front
    public void remove(int index) {
        JSONArray myJsonArray = this.resultsArray;

        if ((resultsArray == null)) {
            try {
                myJsonArray = rowJson.getJSONArray("results");
            } catch (JSONException e) {
                e.printStackTrace();
                myJsonArray = new JSONArray();
            }
        }

        // Out-of-range indexes leave both arrays unchanged.
        if (index >= 0 && index < myJsonArray.length()) {
            if (index == 0) {
                try {
                    Object elemToRemove = myJsonArray.get(index);
                    // When resultsArray is null this also removes the element from rowJson's
                    // "results" array, because that array is changed in place.
                    myJsonArray.remove(index);
                    // Example: [a, b, c] becomes "[b,c" + ", " + a + "]", which parses to [b, c,
                    // a]. The result is stored in resultsArray, so later calls read resultsArray
                    // instead of rowJson.
                    String margeString =
                            myJsonArray.toString().substring(0, myJsonArray.toString().length() - 1) +
                            (myJsonArray.length() > 0 ? ", " : "") + elemToRemove.toString() + "]";

                    resultsArray = new JSONArray(margeString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Object elemToRemove = myJsonArray.get(myJsonArray.length() - 1);
                    myJsonArray.remove(myJsonArray.length() - 1);
                    String margeString =
                            "[" + elemToRemove.toString() + ", " + myJsonArray.toString().substring(1);

                    resultsArray = new JSONArray(margeString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }
    }
}
