/*
 * Lists command groups from a JSON object in which each key is a group name whose value holds an
 * int "color" and a "values" array. Position 0 is a title row, and position i shows the key at
 * index i-1, so there is one row more than there are keys. Every row is inflated fresh. When
 * MainActivity has a horizontal scroll view, each row also forwards its touches to it.
 */
package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandListAdapter extends BaseAdapter {

    Context context;
    JSONObject elements;
    private String text;
    ArrayList<String> keys;

    /**
     * Keys are copied once in the iterator's order, so the row count and order are fixed at
     * construction.
     */
    public CommandListAdapter(Context context, JSONObject rez) {
        this.context = context;
        this.elements = rez;
        keys = new ArrayList<>();
        Iterator<String> it = rez.keys();
        while (it.hasNext()) {
            keys.add(it.next());
        }
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public int getCount() {
        // The extra row is the title at position 0. For example, three keys give four rows, and
        // row 2 shows keys.get(1).
        return keys.size() + 1;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, final ViewGroup viewGroup) {
        // get inflated layout
        LayoutInflater mInflater = LayoutInflater.from(context);
        // The passed view is discarded, so every call inflates a new row.
        view = mInflater.inflate(R.layout.right_view_list_item_new, viewGroup, false);
        // check position, inflate appropriate layout, set text from the matching element
        if (i == 0) {
            // When a root is given, the title layout is attached to the row and the row itself is
            // returned. Lookups on titleRow therefore search the whole row.
            View titleRow = View.inflate(context, R.layout.right_view_title_new,(ViewGroup) view);
            RelativeLayout currentLayout = titleRow.findViewById(R.id.rightViewInner);
            // Resource id 0 removes the background of the title layout and of its circle.
            currentLayout.setBackgroundResource(0);
            ImageView circle = titleRow.findViewById(R.id.imagineTitlu);
            circle.setBackgroundResource(0);
        }
        else
        {
            try {
                text=keys.get(i-1);
                ImageView circle=view.findViewById(R.id.imagineTitlu);
                int color = elements.getJSONObject(keys.get(i-1)).getInt("color");
                // Values 1 to 9 pick a circle drawable; any other value leaves the layout's own
                // image.
                if(color == 1){ circle.setImageResource(R.drawable.circle_youtube);}
                else if(color == 2){ circle.setImageResource(R.drawable.circle_weather);}
                else if(color == 3){ circle.setImageResource(R.drawable.circle_christian);}
                else if(color == 4){ circle.setImageResource(R.drawable.circle_horoscop);}
                else if(color == 5){ circle.setImageResource(R.drawable.circle_wiki);}
                else if(color == 6){ circle.setImageResource(R.drawable.circle_alarme);}
                else if(color == 7){ circle.setImageResource(R.drawable.circle_shopping);}
                else if(color == 8){ circle.setImageResource(R.drawable.circle_call);}
                else if(color == 9){ circle.setImageResource(R.drawable.circle_memento);}
                TextView title = view.findViewById(R.id.titluDreapta);
                // Uppercases only the first character of the key for display.
                String textt = text.substring(0, 1).toUpperCase() + text.substring(1);
                title.setText(textt);
                TextView lista = view.findViewById(R.id.listaDreapta);
                JSONArray jsonArray = elements.getJSONObject(keys.get(i - 1)).getJSONArray("values");
                StringBuilder val = new StringBuilder();
                for (int j = 0; j < jsonArray.length(); j++) {
                    val.append(jsonArray.get(j).toString()).append("\n");
                }
                // Each value is followed by a newline, and the last one is trimmed only when the
                // builder is longer than 3 characters. For example, ["a"] gives "a\n" (length 2),
                // which is kept, while ["abc"] gives "abc\n" (length 4), which becomes "abc".
                if (val.length() > 3)
                    val.deleteCharAt(val.length() - 1);
                lista.setText(val);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        // Checked when the row is built; the listener reads mActivity again on each touch.
        if (MainActivity.mActivity != null && MainActivity.mActivity.horizontalScrollView != null)
        {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    MainActivity.mActivity.horizontalScrollView.setScrolling(true);
                    MainActivity.mActivity.horizontalScrollView.onTouchEvent(motionEvent);
                    // Returning false leaves the event unconsumed, so the row and the list still
                    // handle it as usual.
                    return false;
                }
            });
        }
        return view;
    }
}
