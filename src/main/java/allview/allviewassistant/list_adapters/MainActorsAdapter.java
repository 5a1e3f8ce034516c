package allview.allviewassistant.list_adapters;

import allview.allviewassistant.util.ActorsManager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * A single row renders content: the view ActorsManager builds from actorsJson. actorsList
 * supplies the items only, and an empty list gives no row.
 */
public class MainActorsAdapter extends BaseAdapter {

    Activity activity;
    Context context;
    ArrayList <ActorsAdapter.Actor> actorsList;
    /**
     * Created from this adapter's activity.
     */
    LayoutInflater inflater;
    JSONArray actorsJson;

    public MainActorsAdapter(Activity activity, ArrayList <ActorsAdapter.Actor> actorsList, Context context, JSONArray actorsJson){
        this.activity = activity;
        this.actorsList = actorsList;
        this.context = context;
        if (inflater == null)
            inflater = LayoutInflater.from(activity);
        this.actorsJson = actorsJson;
    }

    @Override
    public int getCount() {
        return Math.min(actorsList.size(), 1);
    }

    @Override
    public ActorsAdapter.Actor getItem(int i) {
        return actorsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View alt_view, ViewGroup viewGroup) {

        View view;

        // only the first row holds the generated actors view
        if (i == 0){
            view = ActorsManager.getInstance().generateView(activity, inflater, actorsJson);
            // Every other position returns alt_view unchanged.
            return view;
        } else
            return alt_view;
    }
}
