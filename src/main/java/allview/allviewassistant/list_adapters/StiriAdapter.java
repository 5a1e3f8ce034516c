/*
 * Binds RSS feed messages to stiri_item rows that show the title, the site with a relative age,
 * and the category. Tapping a row pauses media playback and opens the message link with an
 * ACTION_VIEW intent. Duplicate titles are removed once, in the constructor, directly from the
 * list passed in, so the caller's list shrinks too.
 */
package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;
import allview.allviewassistant.util.PlayMedia;
import allview.allviewassistant.util.rssfeed.RSSFeedMessage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A binder for RSS feeds
 */
public class StiriAdapter extends BaseAdapter {

    List<RSSFeedMessage> listOfItems;
    Context context;

    public StiriAdapter(Context context, List<RSSFeedMessage> listOfItems) {
        this.context = context;
        this.listOfItems = listOfItems;

        removeDuplicates();
    }

    /**
     * Keeps the first item of each case-insensitive title and removes later ones. Example: titles
     * A, b, a, B become A, b, B when i is 0, then A, b when i is 1. A null title throws
     * NullPointerException.
     */
    private void removeDuplicates() {

        String currentTitle;

        // The bound is re-read as items are removed; an empty list gives a bound of -1, so the
        // loop does not run.
        for(int i = 0; i < listOfItems.size() - 1; i++) {
            currentTitle = listOfItems.get(i).getTitle();
            // Only advance when nothing was removed, so the shifted item is checked too
            for(int j = i + 1; j < listOfItems.size(); ) {
                if(currentTitle.toLowerCase().equalsIgnoreCase(listOfItems.get(j).getTitle().toLowerCase()))
                    listOfItems.remove(j);
                else
                    j++;
            }
        }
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
        return listOfItems.indexOf(getItem(position));
    }

    /**
     * epoch is in milliseconds. Under 3,600,000 ms of age the result is whole minutes, otherwise
     * whole hours, both truncated: 59.9 minutes gives "Acum 59m" and 90 minutes gives "Acum 1h". A
     * future timestamp gives a negative minute count.
     */
    private String epochToDetails(Long epoch){

        if(System.currentTimeMillis() - epoch < 3600000) {

            return "Acum " + (System.currentTimeMillis() - epoch)/(1000*60) + "m";

        } else
            return "Acum " + (System.currentTimeMillis() - epoch)/(1000*60*60) + "h";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused, but the holder is rebuilt by findViewById on every call
        // instead of being stored as a tag.
        View rowView = convertView;

        if (convertView == null)
            rowView = inflater.inflate(R.layout.stiri_item, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.title = rowView.findViewById(R.id.title);
        holder.source = rowView.findViewById(R.id.source);
        holder.category = rowView.findViewById(R.id.category);

        final RSSFeedMessage rss = listOfItems.get(position);

        holder.title.setText(rss.getTitle());
        holder.source.setText(rss.getSite() + " - " + epochToDetails(rss.getPublicationDateEpoch()));
        holder.category.setText(rss.getCategory());

        // Setting the listener again on every bind replaces the one a recycled row carried, so the
        // tap opens this position's message.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // An IllegalStateException from pausing is printed, and the link still opens.
                    PlayMedia.pausePause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(rss.getLink()));

                // If no installed activity handles the link, startActivity throws
                // ActivityNotFoundException.
                context.startActivity(intent);
            }
        });

        return rowView;
    }

    private class ViewHolder {
        TextView title, source, category;
    }
}
