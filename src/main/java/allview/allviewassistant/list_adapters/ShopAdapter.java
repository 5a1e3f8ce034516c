/*
 * Shows shop items given as JSON objects, one themed shop_item row per position, and lets the user
 * switch each item's active flag on the server. getView fills the row from the app_name,
 * app_description and active fields and attaches two click handlers. One handler expands or
 * collapses the description and flips the arrow icon. The other posts a set_user_skill request
 * built from the latest JSON for that position. When the response arrives, the entry with the same
 * id replaces the stored item in both lists, and the buy label switches between install and
 * uninstall.
 */
package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.ShopActivity;
import allview.allviewassistant.util.NetworkManager;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shop adapter.
 */
public class ShopAdapter extends BaseAdapter {

    /**
     * The caller's list, kept by reference; toggle responses write updated items back into it, so
     * the caller sees the new objects too.
     */
    List<JSONObject> listOfItems;
    Context context;

    private ArrayList<JSONObject> mListOfJsons;

    /**
     * Static, so every ShopAdapter instance shares it. Each getView and each toggle response
     * overwrites it.
     */
    static JSONObject boundItemJson;

    /**
     * Compared case-insensitively with "white" and "mint", and any other value selects the default
     * drawables; it must not be null, since getView calls equalsIgnoreCase on it.
     */
    String themeName;

    public ShopAdapter(Context context, ArrayList<JSONObject> listOfItems, String themeName) {
        this.context = context;
        this.listOfItems = listOfItems;
        this.themeName = themeName;

        // Holds the latest known JSON for each position, starting from the items. getView fills it
        // and toggle responses update it. Click handlers read it rather than listOfItems.
        mListOfJsons = new ArrayList<>(listOfItems);
    }

    @Override
    public int getCount() {
        return listOfItems.size();
    }

    @Override
    public Object getItem(int position) {
        return listOfItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first element equal to the item at position, which is position
        // itself unless an equal item sits earlier in the list.
        return listOfItems.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // convertView is ignored and a new row is inflated on every call, so each set of listeners
        // below belongs to this row's holder alone.
        final View view = inflater.inflate(R.layout.shop_item, parent, false);

        // Inflate and setup the holder
        final ShopViewHolder holder = new ShopViewHolder(view);

        // Current item, used to make the data
        boundItemJson = listOfItems.get(position);

        // Keep the item as a json per position, this way we always get the updated item
        if (position < mListOfJsons.size()) {
            // Replaces the stored JSON with the item, which toggle responses keep up to date.
            mListOfJsons.set(position, boundItemJson);
        } else {
            // Only reached for an item added to the list after the adapter was made; add(position,
            // ...) succeeds when position equals the current size.
            mListOfJsons.add(position, boundItemJson);
        }

        // This is the area where the image for dropping down is set
        if(themeName.equalsIgnoreCase("white")) {

            // custom drawable background and down arrow for custom mode - white
            holder.buy.setBackground(ContextCompat.getDrawable(context, R.drawable.buy_bg_white));

            holder.img.setImageResource(R.drawable.drop_down_white);

        } else if (themeName.equalsIgnoreCase("mint")) {

            // custom drawable background and down arrow for custom mode - mint
            holder.buy.setBackground(ContextCompat.getDrawable(context, R.drawable.buy_bg_mint));

            holder.img.setImageResource(R.drawable.drop_down_mint);

        } else {

            // default drawable background and down arrow
            holder.buy.setBackground(ContextCompat.getDrawable(context, R.drawable.buy_bg));

            holder.img.setImageResource(R.drawable.drop_down);

        }

        // Fill in the data; JSON errors are only printed.
        try {

            // A missing key makes getString throw, which jumps to the catch and leaves every later
            // field of this row, including the buy label, as the layout inflated it.
            holder.title.setText(boundItemJson.getString("app_name"));
            holder.description.setText(boundItemJson.getString("app_description"));

            // An active value of 1 shows the uninstall label; any other value keeps the layout's
            // default text.
            if(listOfItems.get(position).getInt("active") == 1) {

                holder.buy.setText(R.string.uninstall);

                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.colorPriceActive, typedValue, true);
                int color = typedValue.data;

            } else {

                TypedValue typedValue = new TypedValue();
                context.getTheme().resolveAttribute(R.attr.colorPriceInactive, typedValue, true);
                int color = typedValue.data;

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Toggles the description between GONE and VISIBLE and shows the up arrow while it is
        // visible and the down arrow while it is hidden, choosing the themed variant the same way
        // as above.
        holder.information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Expand/Minimize parts of the views
                // Check the init image and change depending on that

                if(holder.description.getVisibility() == View.GONE) {

                    holder.description.setVisibility(View.VISIBLE);

                    if(themeName.equalsIgnoreCase("white")) {

                        holder.img.setImageResource(R.drawable.drop_up_white);

                    } else if (themeName.equalsIgnoreCase("mint")) {

                        holder.img.setImageResource(R.drawable.drop_up_mint);

                    } else {
                        holder.img.setImageResource(R.drawable.drop_up);
                    }

                } else {

                    holder.description.setVisibility(View.GONE);

                    if(themeName.equalsIgnoreCase("white")) {

                        holder.img.setImageResource(R.drawable.drop_down_white);

                    } else if (themeName.equalsIgnoreCase("mint")) {

                        holder.img.setImageResource(R.drawable.drop_down_mint);

                    } else {

                        holder.img.setImageResource(R.drawable.drop_down);
                    }

                }
            }
        });

        // Each tap sends one toggle request for this position, reading the stored JSON at tap time
        // so that a second tap uses the state returned by the first.
        holder.buyClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: an item with id 7 and active 0 gives BASE_URL +
                // "api/set_user_skill?skill_id=7&active_value=1"; an active value of 1, or any
                // other non-zero value, gives active_value=0.
                RequestQueue queue;
                String url;

                // The catch covers building the URL; if id or active is missing, no request is
                // sent.
                try {

                    // Toggle the skill: activate it if inactive, deactivate it otherwise
                    if(mListOfJsons.get(position).getInt("active") == 0)
                        url = NetworkManager.BASE_URL + "api/set_user_skill?skill_id=" +
                            mListOfJsons.get(position).getInt("id")
                                + "&active_value=1";
                    else
                        url = NetworkManager.BASE_URL + "api/set_user_skill?skill_id=" +
                            mListOfJsons.get(position).getInt("id")
                                + "&active_value=0";

                    // Create the request queue
                    queue = Volley.newRequestQueue(context);
                    // Percent-encodes every character not listed in
                    // NetworkManager.ALLOWED_URI_CHARS and leaves the listed ones as they are.
                    url = Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);

                    // A POST with no body, so the data travels in the query string and the
                    // Authorization header only.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    // Drops exactly one leading and one trailing character before
                                    // parsing, so a response shorter than two characters throws
                                    // StringIndexOutOfBoundsException inside the callback.
                                    String strippedJson = response.substring(1, response.length()-1);

                                    ArrayList<JSONObject> listOfJsons = ShopActivity.createJsonFromArray(strippedJson);

                                    // Starts from this row's own item, kept when no id matches.
                                    boundItemJson = mListOfJsons.get(position);
                                    // Only gates the theme colour step below; the label and both
                                    // lists are updated either way.
                                    boolean wasFound = false;
                                    // Scans every returned entry, so if several share the id, the
                                    // last match wins; an entry without an id is skipped through
                                    // the catch.
                                    for (int i = 0; i < listOfJsons.size(); i++) {

                                        try {

                                            if(listOfJsons.get(i).getInt("id") ==
                                                    mListOfJsons.get(position).getInt("id")) {

                                                boundItemJson = listOfJsons.get(i);

                                                wasFound = true;

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // When no id matched, this row's item is stored again
                                    // unchanged.
                                    mListOfJsons.remove(position);
                                    // Putting the item back at the same index keeps row order, and
                                    // setting it in listOfItems too makes the next getView show
                                    // the new state.
                                    mListOfJsons.add(position, boundItemJson);
                                    listOfItems.set(position, boundItemJson);

                                    try {

                                        // The label follows the stored item, so an unmatched
                                        // response sets it from the row's previous state.
                                        if(boundItemJson.getInt("active") != 0) {
                                            holder.buy.setText(R.string.uninstall);
                                        } else {
                                            holder.buy.setText(R.string.install);
                                        }

                                        if(wasFound) {

                                            try {

                                                if(boundItemJson.getInt("active") != 0) {

                                                    TypedValue typedValue = new TypedValue();
                                                    context.getTheme().resolveAttribute(R.attr.colorPriceActive, typedValue, true);
                                                    int color = typedValue.data;

                                                } else {

                                                    TypedValue typedValue = new TypedValue();
                                                    context.getTheme().resolveAttribute(R.attr.colorPriceInactive, typedValue, true);
                                                    int color = typedValue.data;

                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                // Errors are ignored, which leaves both lists and the label
                                // unchanged, so another tap retries with the same values.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            }
                    ) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = new HashMap<String, String>();
                            // Volley calls getHeaders when the request is performed, so the token
                            // is read then rather than when the tap happens.
                            params.put("Authorization", "Bearer " +
                                    NetworkManager.getToken(context));
                            return params;
                        }
                    };

                    // Start the request
                    queue.add(stringRequest);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return view;
    }

    /**
     * Looks up the views of one shop_item row by id, once per inflated row; the adapter uses it as
     * a plain holder, not through a RecyclerView.
     */
    public static class ShopViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView description;

        TextView price;
        TextView buy;
        TextView currency;

        LinearLayout information;
        LinearLayout buyClick;

        ImageView img;

        public ShopViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.title);

            description = view.findViewById(R.id.description);

            buy = view.findViewById(R.id.buy);

            information = view.findViewById(R.id.information);

            // The expand/collapse arrow, whose image both the theme branch and the information
            // click handler swap.
            img = view.findViewById(R.id.drop);

            buyClick = view.findViewById(R.id.buyClick);

        }
    }
}
