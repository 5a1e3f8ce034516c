/*
 * Fills the product RecyclerView of a restaurant menu box from a JSON array of products, giving
 * each product object to a MenuItemRestaurantListAdapter.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.list_adapters.MenuItemRestaurantListAdapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MenuItemRestaurantGeneratorView
{
    public MenuItemRestaurantGeneratorView()
    {
    }

    /**
     * Each pass sets an adapter on the same itemList view. An empty array sets none, and an
     * element that is not an object is logged and skipped.
     */
    public void populateView(View view, JSONArray jsonArray, Context context)
    {
        for (int i = 0; i < jsonArray.length(); i++)
        {
            try {
                JSONObject productJson = jsonArray.getJSONObject(i);

                MenuItemRestaurantListAdapter adapter = new MenuItemRestaurantListAdapter(context, productJson);

                RecyclerView recyclerView = view.findViewById(R.id.itemList);
                recyclerView.setAdapter(adapter);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
