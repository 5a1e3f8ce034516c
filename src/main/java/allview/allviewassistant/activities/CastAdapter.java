/*
 * Supplies the rows of the cast chooser from a MyCast list, which it sorts in place by name,
 * ignoring case, when constructed. Because the list object is shared with the caller, the caller's
 * indexes match the row positions. Each row shows porecla as its main text when it is non-empty,
 * plus a settings icon that opens CastRenameActivity for that device.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.MyCast;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class CastAdapter extends BaseAdapter {
    ArrayList<MyCast> cast;
    Context context;
    LayoutInflater inflter;

    public CastAdapter(ArrayList<MyCast> cast, Context context) {
        this.cast = cast;
        sortContacts();
        this.context = context;
        inflter = (LayoutInflater.from(context));
    }

    /**
     * Orders by name even when a row displays porecla, so the visible order can differ from the
     * alphabetical order of the shown text.
     */
    public void sortContacts() {
        Collections.sort(this.cast, new Comparator<MyCast>() {
            public int compare(MyCast a, MyCast b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
    }

    @Override
    public int getCount() {
        return cast.size();
    }

    @Override
    public Object getItem(int i) {
        return cast.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0; callers identify rows by position instead.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, and the view passed in is not reused.
        view = inflter.inflate(R.layout.cast_chooser_element, null);

        final TextView tv1 = view.findViewById(R.id.textView1);
        TextView tv2 = view.findViewById(R.id.textView2);
        ImageView setting = view.findViewById(R.id.imageView);

        // With an empty porecla, the secondary text receives that empty string and stays blank.
        if (cast.get(position).porecla.length() < 1) {
            tv1.setText(cast.get(position).name);
            tv2.setText(cast.get(position).porecla);
        } else {
            tv1.setText(cast.get(position).porecla);
            tv2.setText(cast.get(position).name);
        }

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes id, name and the current porecla as extras; the rename screen keys the
                // stored label by id.
                Intent renameIntent = new Intent(context, CastRenameActivity.class);
                renameIntent.putExtra("id", cast.get(position).id);
                renameIntent.putExtra("name", cast.get(position).name);
                renameIntent.putExtra("porecla", cast.get(position).porecla);
                context.startActivity(renameIntent);
            }
        });
        return view;
    }
}
