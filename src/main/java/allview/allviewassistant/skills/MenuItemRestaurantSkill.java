/*
 * Turns a chat message whose JSON carries a "product_list" array into an inflated menu box, then
 * has MenuItemRestaurantGeneratorView fill its product list.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItemRestaurantSkill
{
    public MenuItemRestaurantSkill()
    {

    }

    /**
     * Returns null when "product_list" is missing or is not an array, because the layout is
     * inflated only after that lookup succeeds.
     */
    public static View generateView(Context context, LayoutInflater inflater, ChatMessage message)
    {
        JSONObject result = message.getJsonObject();

        View view = null;

        try
        {
            JSONArray productJsonArray = result.getJSONArray("product_list");

            view = LayoutInflater.from(context).inflate(R.layout.menu_item_restaurant_box, null);

            RecyclerView recyclerView = view.findViewById(R.id.itemList);

            MenuItemRestaurantGeneratorView menuItemRestaurantGeneratorView = new MenuItemRestaurantGeneratorView();
            menuItemRestaurantGeneratorView.populateView(view, productJsonArray, context);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return view;
    }
}
