/*
 * Builds the name-day box from a chat message: it sets a fixed title, then lets
 * ListGeneratorOnomasticView fill the inner linear layout.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OnomasticSkill
{
    private static final String TAG = "OnomasticSkill";

    public OnomasticSkill()
    {

    }

    public static View generateView(Context context, LayoutInflater inflater, ChatMessage message)
    {
        View view = inflater.inflate(R.layout.onomastic_box, null);

        TextView titlu = view.findViewById(R.id.titlu);
        titlu.setText(context.getString(R.string.titlu_box_crestin));

        LinearLayout boxOnomastic = view.findViewById(R.id.onomastic_box_linear);
        
        // If the layout lacks this container, the box is returned with only its title.
        if(boxOnomastic != null)
        {
            new ListGeneratorOnomasticView(context, inflater, message).populateView(boxOnomastic);
        }

        return view;
    }
}
