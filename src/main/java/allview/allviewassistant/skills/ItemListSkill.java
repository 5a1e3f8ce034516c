/*
 * Renders the command_confirmation array as item rows, each with title, extra and price text and
 * an optional delete button. A delete tap does not change the list here; it sends a hidden voice
 * command naming the item's 1-based position through VoiceManager. A row whose fields fail to
 * parse is skipped on its own. A missing array makes the method return null instead of a view,
 * since the exception comes before the layout is inflated.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.VoiceManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListSkill {
    private static final String TAG = ItemListSkill.class.getSimpleName();

    public static View generateView(final Context context, final boolean showDelete, ChatMessage chatMessage)  {
        JSONObject itemListResponse = chatMessage.getJsonObject();
        View itemListView = null;
        try {
            JSONArray itemListArray = itemListResponse.getJSONArray("command_confirmation");

            itemListView = LayoutInflater.from(context).inflate(R.layout.item_list_box, null);
            LinearLayout genericBox = itemListView.findViewById(R.id.itemVerticalBox);

            for (int i = 0; i < itemListArray.length(); i++) {
                try {
                    final View itemListElement = LayoutInflater.from(context).inflate(R.layout.item_list_element, null);
                    JSONObject tempItem = itemListArray.getJSONObject(i);
                    TextView title = itemListElement.findViewById(R.id.textView1);
                    // Each field gets its first character upper-cased, for example "paine" becomes
                    // "Paine"; an empty field stays empty.
                    title.setText(tempItem.getString("title").isEmpty() ? "" : tempItem.getString("title").substring(0, 1).toUpperCase() + tempItem.getString("title").substring(1));
                    TextView description = itemListElement.findViewById(R.id.textView2);
                    description.setText(tempItem.getString("extra").isEmpty() ? "" : tempItem.getString("extra").substring(0, 1).toUpperCase() + tempItem.getString("extra").substring(1));
                    TextView price = itemListElement.findViewById(R.id.textView3);
                    price.setText(tempItem.getString("price").isEmpty() ? "" : tempItem.getString("price").substring(0, 1).toUpperCase() + tempItem.getString("price").substring(1));

                    ImageView deleteItem = itemListElement.findViewById(R.id.deleteItem);
                    if (showDelete) {
                        // The index is copied into a final local for the listener. Example: the
                        // third row, i = 2, sends "Sterge produsul 3".
                        final int position = i;
                        deleteItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                VoiceManager.getInstance().invisibleCommand("Sterge produsul " + (position + 1));
                            }
                        });
                    }
                    else deleteItem.setVisibility(View.GONE);

                    // A row is added only after all three fields parse, so a missing field drops
                    // the whole row, never half of it.
                    genericBox.addView(itemListElement);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemListView;
    }
}
