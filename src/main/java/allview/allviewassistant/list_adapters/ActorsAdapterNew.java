package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActorsAdapterNew extends BaseAdapter {
    Context context;
    /**
     * Static, so every instance shares it and the most recently constructed adapter's inflater is
     * used by all of them.
     */
    private static LayoutInflater inflater = null;
    ArrayList<ActorsAdapter.Actor> actorsList;

    public ActorsAdapterNew(Context context, ArrayList<ActorsAdapter.Actor> actorsList){
        this.context = context;
        this.actorsList = actorsList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return actorsList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the Actor, so callers get an Integer back.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder
    {
        TextView name;
        ImageView profile;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The holder lives only for this call; it is not attached to the row for reuse.
        Holder holder = new Holder();
        View rowView;
        rowView = inflater.inflate(R.layout.actor_element, null);

        holder.profile = rowView.findViewById(R.id.profile_image);
        holder.name = rowView.findViewById(R.id.name);

        holder.name.setText(actorsList.get(position).name );
        try {
            Picasso.with(context).load(Uri.parse(actorsList.get(position).photo_url)).into(holder.profile);
        } catch (Exception e){
            e.printStackTrace();
        }

        return rowView;
    }
}
