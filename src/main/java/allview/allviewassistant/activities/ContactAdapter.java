/*
 * Feeds a list view with contact rows, sorting the given contact list in place by distance and
 * then by name when the adapter is built. Each row gets a freshly inflated layout with the
 * contact's name, their first phone number, and a rounded photo taken from the contacts provider,
 * or a default profile image when there is none. Certain label strings at the end of a name are
 * removed from the name, and some of them are appended to the number line instead.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.MyContact;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class ContactAdapter extends BaseAdapter {

    /**
     * The caller's list itself; the constructor reorders it, so the caller sees the sorted order
     * as well.
     */
    ArrayList<MyContact> contacts;
    Context context;
    LayoutInflater inflter;

    public ContactAdapter(ArrayList<MyContact> contacts, Context context) {
        this.contacts = contacts;
        sortContacts();
        this.context = context;
        inflter = (LayoutInflater.from(context));
    }

    /**
     * Metoda se ocupa cu sortarea listei de contacte crescator dupa distanta, apoi dupa nume.
     */
    public void sortContacts(){
        // Orders by ascending distance, and equal distances fall back to name order. Example:
        // distances 2 and 5 put the distance-2 contact first; two contacts at distance 3 are
        // ordered by compareTo on their names.
        Collections.sort(contacts, new Comparator<MyContact>(){
            public int compare(MyContact obj1, MyContact obj2) {
                if (obj1.distance > obj2.distance) {
                    return 1;
                } else if (obj1.distance == obj2.distance) {
                    return obj1.name.compareTo(obj2.name);
                } else {
                    return -1;
                }
            }
        });
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int i) {
        return contacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell the rows apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on each call, and any recycled view passed in is ignored.
        view = inflter.inflate(R.layout.contact_chooser_element, null);

        TextView textView1 = view.findViewById(R.id.textView1);
        TextView textView2 = view.findViewById(R.id.textView2);
        ImageView imageView = view.findViewById(R.id.imageView);
        String contact_name = contacts.get(i).name;
        // Expects each contact to have at least one phone entry; an empty phone list makes get(0)
        // throw.
        String contact_number = contacts.get(i).phones.get(0);
        // A name may end with the label directly or just before a closing bold tag, since names
        // can carry HTML that Html.fromHtml renders. replace removes every occurrence of the
        // label, not only the trailing one, and the label is then shown after the number.
        if(contact_name.endsWith(context.getResources().getString(R.string.servici)) || contact_name.endsWith(context.getResources().getString(R.string.servici) + "</b>")){
            contact_name = contact_name.replace(context.getResources().getString(R.string.servici), "");
            contact_number += " " +  context.getResources().getString(R.string.servici);
        }
        if(contact_name.endsWith(context.getResources().getString(R.string.fix)) || contact_name.endsWith(context.getResources().getString(R.string.fix) + "</b>")){
            contact_name = contact_name.replace(context.getResources().getString(R.string.fix), "");
            contact_number += " " +  context.getResources().getString(R.string.fix);
        }
        // This label is removed from the name but, unlike the two above, is not added to the
        // number line.
        if(contact_name.endsWith(context.getResources().getString(R.string.secundar)) || contact_name.endsWith(context.getResources().getString(R.string.secundar) + "</b>")){
            contact_name = contact_name.replace(context.getResources().getString(R.string.secundar), "");
        }
        textView1.setText(Html.fromHtml((contact_name)));
        textView2.setText(contact_number);

        // Looks up the photo by the contact's id; a null stream means there is no photo, so the
        // bundled profile image is used instead.
        InputStream photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contacts.get(i).id)));
        RoundedBitmapDrawable dr;
        if(photo_stream != null)
            dr = RoundedBitmapDrawableFactory.create(context.getResources(), photo_stream);
        else {
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.profil);
            dr = RoundedBitmapDrawableFactory.create(context.getResources(), icon);
        }
        // Rounds the corners with a fixed radius of 50 pixels, whatever the image size.
        dr.setCornerRadius(50.0f);
        dr.setAntiAlias(true);
        imageView.setImageDrawable(dr);

        return view;
    }
}
