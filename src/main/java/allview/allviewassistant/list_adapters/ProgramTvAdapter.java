/*
 * Turns each supplied RelativeLayout into one ListView row by copying that layout's title text and
 * its nested list adapter into a newly inflated tv_list_item view. Each source layout must hold a
 * TextView as child 0 and a ListView as child 1, because the adapter reads those children by index
 * and keeps no data of its own.
 */
package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Program TV adapter.
 */
public class ProgramTvAdapter extends BaseAdapter {

    Context context;
    /**
     * Source layouts, one per row, kept by reference, so the row count follows the caller's list.
     */
    ArrayList<RelativeLayout> sRelativeViewCanale;

    public ProgramTvAdapter(Context context, ArrayList<RelativeLayout> sRelativeViewCanale) {
        this.context = context;
        this.sRelativeViewCanale = sRelativeViewCanale;
    }

    @Override
    public RelativeLayout getItem(int position) {
        return sRelativeViewCanale.get(position);
    }

    /**
     * Returns the adapter of the ListView at child index 1 of the layout at position; any other
     * view type at that index throws ClassCastException.
     */
    public ListAdapter getAdapter(int position) {
        return ((ListView) sRelativeViewCanale.get(position).getChildAt(1)).getAdapter();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // convertView is ignored, so every call builds a fresh row that shares the source
        // ListView's adapter rather than holding a copy of it.
        View mainView = inflater.inflate(R.layout.tv_list_item, parent, false);

        ((ListView) mainView.findViewById(R.id.list1)).setAdapter(
                ((ListView) sRelativeViewCanale.get(position).getChildAt(1)).getAdapter());

        ((TextView) mainView.findViewById(R.id.text)).
                setText(((TextView) sRelativeViewCanale.get(position).getChildAt(0)).getText());

        return mainView;
    }

    @Override
    public int getCount() {
        return sRelativeViewCanale.size();
    }
}
