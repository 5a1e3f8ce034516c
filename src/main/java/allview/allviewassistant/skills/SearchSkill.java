/*
 * Renders a web search result from a chat message as a tappable box showing a title, the result
 * text and the source domain. A touch listener tells taps from horizontal swipes: swipes go to the
 * surrounding scroll view, and taps open the result URL. The full URL is stored in the source
 * view's tag for that tap handler, while the view shows only the shortened domain.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.CustomHorizontalScrollView;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSkill
{
    private static final String TAG = "SearchSkill";

    public SearchSkill()
    {

    }

    public static View generateView(final Context context, LayoutInflater inflater, ChatMessage message,
                                    final CustomHorizontalScrollView customHorizontalScrollView)
    {
        JSONObject searchResultJSON = message.getJsonObject();

        View view = inflater.inflate(R.layout.wiki_box, null);

        // The tag holds the X where the touch began (ACTION_DOWN). A horizontal move of more than
        // 30 px hands the event to the scroll view, and an infinite start X hands it the rest of
        // the gesture too. A release without such a move opens the URL kept in textView3's tag.
        // Returning true makes the box consume every touch.
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Any event that arrives while the tag is null, as well as every ACTION_DOWN,
                // starts a new gesture at the current X.
                if(view.getTag() == null || motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.setTag(motionEvent.getX());
                }
                else if (Math.abs(motionEvent.getX() - (Float) view.getTag()) > 30)
                {
                    customHorizontalScrollView.setScrolling(true);
                    customHorizontalScrollView.onTouchEvent(motionEvent);

                    view.setTag(Float.POSITIVE_INFINITY);
                }
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                {
                    TextView textView3 = view.findViewById(R.id.textView3);

                    // This reads the full URL that is stored in this tag further down.
                    Uri uri = Uri.parse(textView3.getTag().toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);

                    view.setTag(null);
                }

                return true;
            }
        });

        try
        {
            TextView titleTextView = view.findViewById(R.id.textView1);
            TextView resultTextView = view.findViewById(R.id.textView2);
            TextView sourceTextView = view.findViewById(R.id.textView3);
            TextView subTitleTextView = view.findViewById(R.id.sub_title);

            String source = searchResultJSON.getString("url");

            // delete any part before "://"
            if(source.contains("://"))
                source = source.split("://")[1];

            // delete 'www.' if it is present
            source = source.replace("www.", "");

            // delete any / from ... on
            if(source.contains("/"))
                source = source.split("/")[0];

            source = context.getString(R.string.source) + ":" + source;

            titleTextView.setText(context.getResources().getString(R.string.cautare));
            subTitleTextView.setText(searchResultJSON.getString("title"));

            String text = searchResultJSON.getString("text");

            // Longer blank-line runs are replaced first so each collapses to one newline; the
            // newlines then become <br> and <em> becomes bold, because Html.fromHtml ignores plain
            // newlines. For example, "a\n \nb" becomes "a<br>b".
            text = text.replace("\n \n \n", "\n");
            text = text.replace("\n \n", "\n");
            text = text.replace("\n\n", "\n");
            text = text.replace("\n", "<br>");

            text = text.replace("<em>", "<b>");
            text = text.replace("</em>", "</b>");



            resultTextView.setText(Html.fromHtml(text));

            sourceTextView.setTag(searchResultJSON.getString("url"));
            sourceTextView.setText(source);
        }
        catch (JSONException e)
        {
            // A missing field stops filling at that point, and the box is still returned with the
            // fields already set.
            e.printStackTrace();
        }

        return view;
    }
}
