/*
 * Fills a horoscope box from the message JSON's title and content, and adds a fixed source label
 * that opens a web page through ACTION_VIEW. The title is read first, so a missing title throws
 * before content and the link are set. A missing content leaves the link unset too, and the view
 * is still returned.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class HoroscopSkill {

    private static final String TAG = HoroscopSkill.class.getSimpleName();

    public static View generateView(final Context context, LayoutInflater inflater, ChatMessage chatMessage)
    {
        JSONObject horoscope = chatMessage.getJsonObject();
        View view = inflater.inflate(R.layout.horoscop_box, null);
        try {
            TextView description = view.findViewById(R.id.textView2);
            TextView source = view.findViewById(R.id.textView3);
            TextView title = view.findViewById(R.id.sub_title);

            title.setText(horoscope.getString("title"));
            description .setText(horoscope.getString("content").toString());
            // The URL is kept in the view's tag and the click reads it back, so the listener needs
            // no captured string.
            source .setTag("https://www.eva.ro/horoscop/");
            source.setText("eva.ro");
            source.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse((String) v.getTag()));
                    context.startActivity(intent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

}
