/*
 * Drives a RecyclerView carousel of suggestions in which the item at index 0 is the current one.
 * goToRight and goToLeft rotate the shared list in place and redraw every row, so the highlight
 * moves to the new first item whenever SuggestionManager reports the adapter as selected. Tapping
 * a row cancels voice recording and then either sends the suggestion's text as a command or opens
 * its URL.
 */
package allview.allviewassistant.list_adapters;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.util.SuggestionManager;
import allview.allviewassistant.util.VoiceManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.SuggestionViewHolder> {

    /**
     * Kept by reference and rotated in place, so the caller sees the new order.
     */
    ArrayList<Suggestion> suggestionsList;
    Context context;

    public SuggestionsAdapter(ArrayList<Suggestion> suggestionsList, Context context) {
        this.suggestionsList = suggestionsList;
        this.context = context;
    }

    /**
     * Moves the first item to the end: [A, B, C] becomes [B, C, A], making B current; an empty
     * list is left alone.
     */
    public void goToRight() {

        if(suggestionsList.size() > 0) {

            Suggestion first = suggestionsList.get(0);
            suggestionsList.remove(0);
            suggestionsList.add(first);
            // Rebinds every row, because the highlighted position 0 now holds a different item.
            notifyDataSetChanged();

        }
    }

    /**
     * Returns the current suggestion's text, or null when the list is empty or that text is null.
     */
    public String getSuggestionText() {
        if(suggestionsList.size() > 0) {
            if (suggestionsList.get(0).text != null)
                return suggestionsList.get(0).text;
        }

        return null;
    }

    /**
     * Moves the last item to the front: [A, B, C] becomes [C, A, B], making C current.
     */
    public void goToLeft() {

        if(suggestionsList.size() > 0) {

            Suggestion last = suggestionsList.get(suggestionsList.size() - 1);
            suggestionsList.remove(suggestionsList.size() - 1);
            suggestionsList.add(0, last);
            notifyDataSetChanged();

        }
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.suggestion_view, parent, false);

        return new SuggestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SuggestionViewHolder holder, int position) {

        holder.text.setText(suggestionsList.get(position).text);
        // The tag carries the Suggestion bound right now, so the click handler reads it from the
        // view instead of relying on a position that rotation may have changed.
        holder.view.setTag(suggestionsList.get(position));

        // Both colours share the same RGB; the selected one has alpha 0x66, and the other has
        // alpha 0x00, which is fully transparent.
        if(position == 0 && SuggestionManager.getInstance().getIsAdapterSelected())
            holder.suggestion_layout.setBackgroundColor(Color.parseColor("#6612489e"));
        else
            holder.suggestion_layout.setBackgroundColor(Color.parseColor("#0012489e"));

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before recording is cancelled and the command or link is dispatched.
                MainActivity.setWasSuggestionPressed(true);
                Suggestion suggestion = (Suggestion) v.getTag();
                VoiceManager.getInstance().cancelRecording();
                // A null url sends the text as a command tagged "suggestion"; otherwise the url
                // opens through an ACTION_VIEW intent.
                if(suggestion.url == null)
                    VoiceManager.getInstance().textCommand(suggestion.text, "suggestion");
                else {
                    Uri uri = Uri.parse(suggestion.url);
                    Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(youtubeIntent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return suggestionsList.size();
    }

    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {

        protected TextView text;
        protected LinearLayout suggestion_layout;
        protected View view;

        public SuggestionViewHolder(View itemView) {
            super(itemView);

            text = itemView.findViewById(R.id.textView);
            suggestion_layout = itemView.findViewById(R.id.suggestion_layout);
            view = itemView;
        }
    }

    /**
     * text is shown and used as the voice command; a non-null url makes a tap open that address
     * instead.
     */
    public static class Suggestion {
        String text, url;

        public Suggestion(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }
}
