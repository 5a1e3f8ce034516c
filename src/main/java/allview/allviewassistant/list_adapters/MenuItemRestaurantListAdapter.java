/*
 * Displays restaurant menu items in a RecyclerView. Each row shows an image loaded with Picasso, a
 * title, a shortened description and a price in lei. Tapping a row sends the item's title to
 * VoiceManager as an invisible command.
 */
package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;
import allview.allviewassistant.util.VoiceManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

public class MenuItemRestaurantListAdapter
        extends RecyclerView.Adapter<MenuItemRestaurantListAdapter.ItemViewHolder> {
    Context context;
    ArrayList<MenuItem> menuItems;
    private String text;
    JSONObject elements;


    /**
     * Holds the four row views found in item_view once, so binding does not search the layout
     * again; view is kept as the click target for the whole row.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        protected ImageView img;
        protected TextView text;
        protected TextView descriere;
        protected TextView pret;
        protected View view;

        public ItemViewHolder(View view) {
            super(view);
            img = view.findViewById(R.id.img);
            text = view.findViewById(R.id.textView);
            descriere = view.findViewById(R.id.description);
            pret = view.findViewById(R.id.price);
            this.view = view;
        }
    }

    public MenuItemRestaurantListAdapter(Context ctx, ArrayList<MenuItem> menuItems) {
        this.context = ctx;
        this.menuItems = menuItems;
    }

    public MenuItemRestaurantListAdapter(Context ctx, JSONObject jsn) {
        this.context = ctx;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_view, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int poz) {
        // Rows are filled only when the inflated layout has the textView id; otherwise the holder
        // is left as inflated.
        if (holder.text != null) {
            // The listener reads menuItems with the bound position when tapped, so it sends
            // whatever title is at that index at click time.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //send the item title as a command
                    VoiceManager.getInstance()
                            .invisibleCommand(menuItems.get(poz).getTitle());
                }
            });

            Picasso.with(context).load(menuItems.get(poz).getImg()).into(holder.img);
            holder.text.setText(menuItems.get(poz).getTitle());
            // Descriptions of up to 32 characters show in full; longer ones keep their first 30
            // characters plus "...", so a 40-character description shows as 33 characters.
            if (menuItems.get(poz).getDescription().length() < 33)
                holder.descriere.setText(menuItems.get(poz).getDescription());
            else
                holder.descriere.setText(menuItems.get(poz).getDescription().substring(0, 30) + "...");

            // The price string is shown as given with " lei" appended, so "25" becomes "25 lei".
            holder.pret.setText(menuItems.get(poz).getPrice() + " " + "lei");
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return menuItems != null ? menuItems.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    /**
     * Holds the four strings one row displays; img is passed to Picasso as the image source.
     */
    public static class MenuItem {
        String img;
        String title;
        String description;
        String price;

        public MenuItem(String img, String title, String description, String price) {
            this.img = img;
            this.title = title;
            this.description = description;
            this.price = price;
        }

        public String getTitle() {
            return title;
        }

        public String getImg() {
            return img;
        }


        public String getDescription() {
            return description;
        }

        public String getPrice() {
            return price;
        }
    }


}
