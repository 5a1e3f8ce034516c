/*
 * Builds a chat card for one video result: the message's JSON supplies the video id under "song",
 * the thumbnail URL and the title, and the card opens the video when tapped. The root view's touch
 * listener separates taps from horizontal swipes and passes swipes to the enclosing scroll view,
 * while the title has its own click handler. Both open the video the same way: the YouTube app
 * scheme first, then the web watch URL when no activity handles the app intent.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.CustomHorizontalScrollView;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeSkill {
    private static final String TAG = "YoutubeSkill";

    /**
     * Returns the inflated card even when a JSON key is missing; the JSONException is only
     * printed, so fields set before the failing lookup keep their values and later ones keep the
     * layout defaults.
     */
    public static View generateView(final Context context, LayoutInflater layoutInflater, ChatMessage chatMessage, final CustomHorizontalScrollView horizontalScrollView){
        final JSONObject jsonObject = chatMessage.getJsonObject();
        final View view = layoutInflater.inflate(R.layout.youtube_box, null);

        try {
            final TextView titlu = view.findViewById(R.id.titlu);//titlu
            final ImageView preview = view.findViewById(R.id.thumbnail);//preview
            final TextView denumire_video = view.findViewById(R.id.denumire_video);//denumire_video
            TextView sursa = view.findViewById(R.id.sursa);//sursa
            sursa.setText(context.getString(R.string.source)+": youtube.com");
            titlu.setText("Youtube");
            // The video id is kept as the thumbnail's tag because the touch listener reads it from
            // there at ACTION_UP, while the root view's own tag holds the touch start X.
            preview.setTag(jsonObject.getString("song"));
            // Picasso loads the image asynchronously, so the card is returned before the thumbnail
            // appears.
            Picasso.with(context).load(jsonObject.getString("thumbnail")).into(preview);
            denumire_video.setText(jsonObject.getString("title"));
            denumire_video.setTag(jsonObject.getString("song"));




            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, final MotionEvent event) {
                    // the tag holds the touch start X, taken at each down, used to tell a
                    // horizontal scroll from a tap
                    if(v.getTag()==null || event.getAction() == MotionEvent.ACTION_DOWN)
                        v.setTag(event.getX());
                    else if(Math.abs((float)v.getTag()-event.getX())>30){
                        // Movement of more than 30 px from the recorded X is handed to the
                        // enclosing scroll view as a scroll, and an infinite start point hands it
                        // the rest of the gesture too.
                        horizontalScrollView.setScrolling(true);
                        horizontalScrollView.onTouchEvent(event);
                        v.setTag(Float.POSITIVE_INFINITY);
                    }
                    else {
                        // Reached only while the finger stays within 30 px of the recorded start.
                        // Example: down at x=100 and up at x=120 gives 20, so the video opens; a
                        // move to x=135 would have made it a scroll instead.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            ImageView preview = v.findViewById(R.id.thumbnail);
                            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + preview.getTag().toString()));
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + preview.getTag().toString()));
                            try {
                                context.startActivity(appIntent);
                            } catch (ActivityNotFoundException ex) {
                                context.startActivity(webIntent);
                            }
                            // Clearing the tag makes the next event record a fresh start X.
                            v.setTag(null);
                        }
                    }
                    // Every event is consumed, so the card itself never gets a click from these
                    // touches.
                    return true;
                }
            });

            // A tap on the title opens the video using the id stored in the title's own tag.
            denumire_video.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + v.getTag().toString()));
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + v.getTag().toString()));
                    try {
                        context.startActivity(appIntent);
                    } catch (ActivityNotFoundException ex) {
                        context.startActivity(webIntent);
                    }

                }
            });


        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return view;
    }
}
