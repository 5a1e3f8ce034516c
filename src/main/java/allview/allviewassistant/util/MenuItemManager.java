package allview.allviewassistant.util;

import allview.allviewassistant.R;
import allview.allviewassistant.list_adapters.MenuItemRestaurantListAdapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Builds the MENU_ITEMS_BOX: the products of "product_list" (img, title, description, price) in
 * the restaurant menu list. Tapping a product sends its title as a command.
 */
public class MenuItemManager {
    private static MenuItemManager ourInstance;

    public static MenuItemManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new MenuItemManager();
        }
        return ourInstance;
    }

    private MenuItemManager() {
    }

    /**
     * Always returns the box. Products that fail to parse are left out, and without
     * "product_list" the list stays empty.
     */
    public View generateView(Context context, LayoutInflater inflater, ChatMessage chatMessage) {
        View view = inflater.inflate(R.layout.menu_item_restaurant_box, null);
        RecyclerView recyclerView = view.findViewById(R.id.itemList);

        ArrayList<MenuItemRestaurantListAdapter.MenuItem> menuItems = new ArrayList<>();
        try {
            JSONArray productJsonArray = chatMessage.getJsonObject().getJSONArray("product_list");
            for (int i = 0; i < productJsonArray.length(); i++) {
                try {
                    JSONObject productJson = productJsonArray.getJSONObject(i);
                    menuItems.add(new MenuItemRestaurantListAdapter.MenuItem(productJson.getString("img"),
                            productJson.getString("title"), productJson.getString("description"),
                            productJson.getString("price")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new MenuItemRestaurantListAdapter(context, menuItems));
        return view;
    }
}
