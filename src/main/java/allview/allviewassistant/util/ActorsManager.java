/*
 * Builds a horizontally scrolling list of actors, each with a name and an image, from either
 * placeholder entries or a JSON array. The JSON form parses into the singleton's actorList field,
 * and both forms end in the static builder, which inflates the layout and attaches an
 * ActorsAdapter.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.R;
import allview.allviewassistant.list_adapters.ActorsAdapter;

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

public class ActorsManager {
    Context context;

    private static ActorsManager instance;
    ArrayList<ActorsAdapter.Actor> actorList;
    public static ActorsManager getInstance(){
        if(instance==null)
            instance=new ActorsManager();
        return instance;
    }

    private ActorsManager(){

    }

    public View generateView(Context context, LayoutInflater layoutInflater){
        ArrayList<ActorsAdapter.Actor> actorItemList=new ArrayList<>();
        // Ten default-constructed actors, used when there is no data.
        for(int i =0;i<10;i++)
            actorItemList.add(new ActorsAdapter.Actor());
        return generateView(context, layoutInflater, actorItemList);
    }
    /**
     * Parsing stops at the first element that is not an object or lacks "name" or "image", and
     * actors read before it are kept. Example: three elements with the second missing "image" give
     * a list of one.
     */
    public View generateView(Context context, LayoutInflater layoutInflater, JSONArray jsonArray){
        // Each call replaces the stored list.
        actorList=new ArrayList<>();

        try {
            for(int i =0;i<jsonArray.length();i++){
                actorList.add(new ActorsAdapter.Actor(((JSONObject)jsonArray.get(i)).getString("name"),((JSONObject)jsonArray.get(i)).getString("image")));
            }
        } catch (JSONException | ClassCastException e) {
            e.printStackTrace();
        }

        return generateView(context, layoutInflater, actorList);
    }

    public static View generateView(final Context context, LayoutInflater layoutInflater, ArrayList<ActorsAdapter.Actor> actorList){
        View view=layoutInflater.inflate(R.layout.actors_layout,null);

        final RecyclerView horizontalList = view.findViewById(R.id.actorList);
        horizontalList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        if(horizontalList.getAdapter()==null){

            ActorsAdapter horizontalAdapter = new ActorsAdapter(actorList, context);
            horizontalList.setAdapter(horizontalAdapter);
        }else{
            return null;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the root view handle its touches normally.
                return false;
            }
        });
        return view;
    }
}
