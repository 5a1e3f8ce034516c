/*
 * Builds the name-day rows for a chat message: each top-level key of the message's JSON object is
 * one entry, whose "name" fills a row and whose "number" and "chosen_app" drive that row's call
 * and SMS buttons. The constructor snapshots the keys once. populateView then clears the target
 * layout and rebuilds it from them, so it can be called again for the same data. When the object
 * has no keys, one placeholder row with hidden buttons is shown instead.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.SmsActivity;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.MyApplication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generate a list of name days with call and SMS buttons.
 */
class ListGeneratorOnomasticView {

	private static final String TAG = ListGeneratorOnomasticView.class.getSimpleName();
	Context mContext;
	ArrayList<String> mKeys;
	JSONObject mItems;
	LayoutInflater mInflater;

	public ListGeneratorOnomasticView(Context mContext, LayoutInflater inflater, ChatMessage chatMessage) {
		super();
		this.mContext = mContext;
		mItems = chatMessage.getJsonObject();
		mInflater = inflater;
		mKeys = new ArrayList<>();
		// Keys are copied in the order JSONObject.keys() yields them, and index i in populateView
		// refers to this list, so rows appear in that order.
		for(Iterator<String> iterator = mItems.keys(); iterator.hasNext();) {
			mKeys.add(iterator.next());
		}
	}

	void updateUiForSelectedTheme(View view) {
		SharedPreferences prefs = mContext.getSharedPreferences("avi", Context.MODE_PRIVATE);
		String themeName = prefs.getString("theme_name", "");
		// Only a stored theme_name equal to "white", in any case, swaps the button icons; a
		// missing preference reads as "" and keeps the layout's default icons.
		if (themeName.equalsIgnoreCase("white")) {
			((ImageView) view.findViewById(R.id.buttonCall)).setImageResource(R.drawable.icon_telefon_white);
			((ImageView) view.findViewById(R.id.buttonSms)).setImageResource(R.drawable.icon_plic_white);

		}
	}

	public void populateView(LinearLayout linearLayout) {
		linearLayout.removeAllViews();
		for (int i = 0; i < mKeys.size(); i++) {
			try {
				View onomasticView = mInflater.inflate(R.layout.onomastic_element, null);
				try {
					((TextView) onomasticView.findViewById(R.id.lista_onomastici)).setText(mItems.getJSONObject(mKeys.get(i)).getString("name"));
					updateUiForSelectedTheme(onomasticView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The row's item object is stored as the button tag, so the listener reads the
				// data of its own row from the clicked view instead of from the loop index.
				onomasticView.findViewById(R.id.buttonCall).setTag(mItems.getJSONObject(mKeys.get(i)));
				onomasticView.findViewById(R.id.buttonCall).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							JSONObject jsonTag = (JSONObject) v.getTag();
							Intent intent = new Intent(Intent.ACTION_CALL);
							// NEW_TASK is set because the intent is started from the application
							// context, not from an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.parse("tel:" + jsonTag.getString("number")));
							int permissionCallPhone = ActivityCompat.checkSelfPermission(MyApplication.getAppContext(),
									Manifest.permission.CALL_PHONE);
							// Without the CALL_PHONE grant the click returns silently, with no
							// prompt and no call.
							if (permissionCallPhone != PackageManager.PERMISSION_GRANTED) {
								return;
							}
							MyApplication.getAppContext().startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				onomasticView.findViewById(R.id.buttonSms).setTag(mItems.getJSONObject(mKeys.get(i)));
				onomasticView.findViewById(R.id.buttonSms).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						JSONObject jsonTag;
						try {
							jsonTag = (JSONObject) v.getTag();

							// A missing "chosen_app", "number" or "name" throws before
							// startActivity, so the SMS screen does not open.
							Intent intent = new Intent(mContext, SmsActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("chosen_app", jsonTag.getString("chosen_app"));
							intent.putExtra("phone", jsonTag.getString("number"));
							intent.putExtra("name", jsonTag.getString("name"));
							MyApplication.getAppContext().startActivity(intent);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						return;

					}
				});
				// Any exception outside the inner handler skips addView, so a malformed entry
				// drops out while later entries are still added.
				linearLayout.addView(onomasticView);
			} catch (Exception e) {
				Log.e("ALLVIEW " + TAG + "1", e.toString());
			}
		}
		// With zero keys the loop adds nothing, so this placeholder becomes the only row.
		if (mKeys.size() == 0) {
			try {
				View onomasticView = mInflater.inflate(R.layout.onomastic_element, null);
				try {
					((TextView) onomasticView.findViewById(R.id.lista_onomastici)).setText(R.string.fara_onomastici);
					onomasticView.findViewById(R.id.buttonCall).setVisibility(View.GONE);
					onomasticView.findViewById(R.id.buttonSms).setVisibility(View.GONE);

				} catch (Exception e) {
					e.printStackTrace();
					Log.e("ALLVIEW " + TAG + "2", e.toString());
				}
				linearLayout.addView(onomasticView);
			} catch (Exception e) {
				Log.e("ALLVIEW " + TAG + "3", e.toString());

			}
		}
	}

}
