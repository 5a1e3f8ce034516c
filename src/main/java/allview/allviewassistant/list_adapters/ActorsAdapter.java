/*
 * Binds a list of Actor entries, each a name and a photo URL, to RecyclerView rows inflated from
 * actor_element. Each bind sets the name, tags the row with its Actor and starts a Picasso load of
 * the photo into the row's image. The list comes either from the caller or from a single actor
 * that the second constructor wraps in a new list.
 */
package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ActorsAdapter extends RecyclerView.Adapter<ActorsAdapter.ActorsViewHolder> {

    /**
     * Plain item holding the name and the photo address. The fields are package-private, so the
     * adapters in this package read them directly.
     */
    public static class Actor {
        String name;
        String photo_url;

        public Actor(String name, String photo_url) {
            this.name = name;
            this.photo_url = photo_url;
        }

        public Actor(){
            name = "Puiu Puiuxon";
            photo_url = "https://www.cartoonbrew.com/wp-content/uploads/2017/04/bossbaby_boxoffice.jpg";
        }
    }

    /**
     * Looks up the name and image views once per inflated row, so each bind avoids further
     * findViewById calls.
     */
    public static class ActorsViewHolder extends RecyclerView.ViewHolder {

        protected TextView name;
        protected ImageView mainImage;
        protected View view;

        public ActorsViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            mainImage = v.findViewById(R.id.profile_image);
            view = v;
        }
    }

    static float scale = -1.0f;
    Context context;
    ArrayList<Actor> actorsList;
    String name;
    String view;

    /**
     * Keeps the caller's list itself rather than a copy, so items the caller adds later count
     * toward getItemCount.
     */
    public ActorsAdapter(ArrayList<Actor> actors, Context context) {
        actorsList = actors;
        this.context = context;
    }

    /**
     * actorsList is always null in a new instance, so this branch always creates a one-element
     * list.
     */
    public ActorsAdapter(Actor actor, Context context) {
        if (actorsList == null)
            actorsList = new ArrayList<>();
        actorsList.add(actor);
        this.context = context;
    }

    @Override
    public ActorsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.actor_element, parent, false);

        return new ActorsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ActorsViewHolder holder, int position) {
        if (holder.name != null)
            holder.name.setText(actorsList.get(position).name);

        if (holder.view != null)
            holder.view.setTag(actorsList.get(position));

        // Any exception from parsing the URL or starting the load is printed and the bind
        // continues with the listener below.
        try {
            Picasso.with(context).load(Uri.parse(actorsList.get(position).photo_url)).into(holder.mainImage);
        } catch (Exception e){
            e.printStackTrace();
        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return actorsList.size();
    }
}
