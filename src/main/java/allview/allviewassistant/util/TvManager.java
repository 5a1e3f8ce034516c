/*
 * Builds a horizontal scrolling list of TV items. A JSON array is turned into TvAdapter.Tv
 * objects, picking a constructor by which keys each object has; with no data, ten placeholder
 * items are used instead. Both paths end in the static generateView, which inflates the layout and
 * binds a RecyclerView to a TvAdapter over the list. The manager is a lazily created singleton.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.R;
import allview.allviewassistant.list_adapters.TvAdapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvManager {

    private static TvManager instance = null;
    public static TvManager getInstance() {
        if (instance == null)
            instance = new TvManager();
        return instance;
    }

    Context context;

    private TvManager(){

    }

    /**
     * Ten placeholder items titled "title", with empty texts, no video id and "-" for image and
     * elastic id, none marked as updating.
     */
    public View generateView(Context context, LayoutInflater inflater) {
        ArrayList<TvAdapter.Tv> tvChannelsList = new ArrayList<>();

        for (int i = 0; i < 10; i ++) {
            tvChannelsList.add(new TvAdapter.Tv("title", "", "", "", null, "-", "-", false));
        }

        return generateView(context, inflater, tvChannelsList);
    }

    /**
     * Objects without "default_img_url" get no image; otherwise "high_img_url" is used.
     * "time_start" selects the scheduled form, which also needs "time_stop". "location" is
     * optional only when an image is present, and "name" only when an image is present without a
     * start time. Only index 0 can be marked as updating.
     */
    public View generateView(Context context, LayoutInflater inflater, JSONArray json, boolean firstIsUpdating) {
        ArrayList<TvAdapter.Tv> tvChannelsList = new ArrayList<>();

        for (int i = 0; i < json.length(); i++) {
            // A non-object element, or one missing a key, is skipped; the entries after it are
            // still read.
            try {
                boolean updating = false;
                if(i == 0 && firstIsUpdating){
                    updating = true;
                }

                JSONObject obj = (JSONObject) json.get(i);

                // Any object without "elastic_id" gets "-".
                String elastic_id = "-";
                if (obj.has("elastic_id")){
                    elastic_id = obj.getString("elastic_id");
                }

                if (obj.has("default_img_url") == false) {
                    if (obj.has("time_start")) {
                        tvChannelsList.add(new TvAdapter.Tv(obj.getString("name"), obj.getString("time_start"), obj.getString("time_stop"), obj.getString("location"), obj.getString("youtube_id"), "-", elastic_id, updating));
                    } else {
                        tvChannelsList.add(new TvAdapter.Tv(obj.getString("name"), obj.getString("youtube_id"), "-", elastic_id, updating));
                    }
                } else {
                    if (obj.has("time_start") == false) {
                        if (obj.has("name") == false) {

                            // For example,
                            // {"youtube_id":"x","default_img_url":"d","high_img_url":"h"} gives a
                            // Tv with an empty name, "x" and "h".
                            tvChannelsList.add(new TvAdapter.Tv("", obj.getString("youtube_id"), obj.getString("high_img_url"), elastic_id, updating));

                        } else {
                            tvChannelsList.add(new TvAdapter.Tv(obj.getString("name"), obj.getString("youtube_id"), obj.getString("high_img_url"), elastic_id, updating));
                        }
                    } else {
                        if (obj.has("location")) {
                            tvChannelsList.add(new TvAdapter.Tv(obj.getString("name"), obj.getString("time_start"), obj.getString("time_stop"), obj.getString("location"), obj.getString("youtube_id"), obj.getString("high_img_url"), elastic_id, updating));
                        } else {
                            tvChannelsList.add(new TvAdapter.Tv(obj.getString("name"), obj.getString("time_start"), obj.getString("time_stop"), "", obj.getString("youtube_id"), obj.getString("high_img_url"), elastic_id, updating));
                        }
                    }
                }

            } catch (ClassCastException | JSONException e) {
                e.printStackTrace();
            }
        }

        return generateView(context, inflater, tvChannelsList);
    }

    /**
     * Static, so it needs no instance and can take any prepared list.
     */
    public static View generateView(Context context, LayoutInflater inflater, ArrayList<TvAdapter.Tv> tvChannelsList) {

        // Inflated with a null parent, so the caller must attach the returned view.
        View view = inflater.inflate(R.layout.tvs_layout, null);

        RecyclerView recyclerView = view.findViewById(R.id.tvList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        RecyclerView.Adapter tvAdapter = new TvAdapter(tvChannelsList, context);
        recyclerView.setAdapter(tvAdapter);

        // Returning false leaves touches unconsumed, so they still reach the view's other
        // handlers.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // Setting even an empty click listener makes the root view clickable.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        return view;
    }
}
