package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.VoiceManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generate a list of reminders, todo or shopping.
 */
class ListGeneratorView {

	private static final String TAG = ListGeneratorView.class.getSimpleName();
	Context mContext;
	/**
	 * Keys follow JSONObject.keys() order; the row index in populateView and poz in the listeners
	 * both index into this list.
	 */
	ArrayList<String> mKeys;
	JSONObject mItems;
	int mType;
	LayoutInflater mInflater;
	/**
	 * mIsActive allows editing outside the left fragment; mWasGeneratedInLeftFragment hides done
	 * items and switches the checkbox to the save-locally-then-sync path.
	 */
	boolean mIsActive, mWasGeneratedInLeftFragment;

	public ListGeneratorView(int type, Context mContext, JSONObject mItems, boolean isActive, boolean wasGeneratedInLeftFragment) {
		mType = type;
		this.mContext = mContext;
		this.mItems = mItems;
		mInflater = LayoutInflater.from(mContext);
		mIsActive = isActive;
		mWasGeneratedInLeftFragment = wasGeneratedInLeftFragment;
		mKeys = new ArrayList<>();
		for(Iterator<String> iterator = mItems.keys(); iterator.hasNext();) {
			mKeys.add(iterator.next());
		}
	}

	/**
	 * Populate the layout with the list items
	 * 
	 * @param linearLayout
	 * @param isFirst
	 */
	public void populateView(LinearLayout linearLayout, boolean isFirst) {
		linearLayout.removeAllViews();
		View view = null;
		boolean isGone = false;
		for (int i = 0; i < mKeys.size(); i++) {
			switch (mType) {
			case 1:
				view = mInflater.inflate(R.layout.reminder_element, null);
				break;
			case 2:
				view = mInflater.inflate(R.layout.todo_element, null);
				break;
			case 3:
				view = mInflater.inflate(R.layout.todo_element, null);
				break;
			}
			isGone = false;
			try {
				// In the left fragment a done item is skipped entirely: no text is set, no
				// listeners are attached and no row is added.
				if (mItems.getJSONObject(mKeys.get(i)).getBoolean("done") && mWasGeneratedInLeftFragment) {
					isGone = true;
				}
				if (!isGone) {

					((TextView) view.findViewById(R.id.textView1)).setText(mItems.getJSONObject(mKeys.get(i)).getString("info"));

					// "date" is read as seconds since the epoch; getFormattedDate converts it to
					// milliseconds.
					if (mType == 1) {
						((TextView) view.findViewById(R.id.textView2)).setText(getFormattedDate(mItems.getJSONObject(mKeys.get(i)).getLong(
								"date")));
					}

					populateViewWithBoxes(mType, view, i);
				}
			} catch (JSONException e1) {
				// If reading the item fails, isGone stays false and the row is still added with
				// whatever fields were set before the failure.
				e1.printStackTrace();
			}

			// Done items hidden in the left fragment are skipped entirely
			if ((isGone == false)) {
				linearLayout.addView(view);

				// Outside the left fragment an inactive list shows only its first visible row, and
				// isFirst limits any list to one row. For example, with isFirst true in the left
				// fragment and the first item done, the first not-done item is the single row
				// added.
				if(!mWasGeneratedInLeftFragment && !mIsActive){
					break;
				}
				if(isFirst){
					break;
				}
			}
		}
	}
	
	/**
	 * isFirst is ignored; this overload behaves exactly like the single-argument one.
	 */
	public void populateViewWarning(LinearLayout linearLayout, boolean isFirst) {
		populateViewWarning(linearLayout);
	}

	/**
	 * Show a warning element in the layout depending on the list type
	 * 
	 * @param linearLayout
	 */
	public void populateViewWarning(LinearLayout linearLayout) {
		linearLayout.removeAllViews();
		View warningView;
		warningView = mInflater.inflate(R.layout.warning_element, null);
		// A type outside 1 to 3 still adds the warning row, keeping the layout's default text.
		switch (mType) {
		case 1:
			try {
				((TextView) warningView.findViewById(R.id.textView1)).setText(R.string.memento_lista_goala);
			} catch (Exception e) {
				Log.e("ALLVIEW " + TAG + "1", e.toString());
			}
			break;
		case 2:
		case 3:
			try {
				if (mType == 2) {
					((TextView) warningView.findViewById(R.id.textView1)).setText(R.string.todo_lista_goala);
				} else {
					((TextView) warningView.findViewById(R.id.textView1)).setText(R.string.shopping_lista_goala);
				}
			} catch (Exception e) {
				Log.e("ALLVIEW " + TAG + "2", e.toString());
			}
			break;
		}
		linearLayout.addView(warningView);
	}

	/**
	 * Set Views and onclick listeners on them
	 * 
	 * @param type
	 * @param view
	 * @param poz
	 */
	private void populateViewWithBoxes(final int type, View view, final int poz) {
		// Layouts without a checkbox view get no done state and no listeners.
		CheckBox checkbox = view.findViewById(R.id.checkbox);
		if (checkbox != null) {
			try {

				final JSONObject jsonObject = mItems.getJSONObject(mKeys.get(poz));
				// One-based position as a string, so poz 0 gives "1"; the left-fragment handler
				// stores the item back into mItems under this key rather than under
				// mKeys.get(poz).
				final String poz2 = poz + 1 + "";
				((CheckBox) view.findViewById(R.id.checkbox)).setChecked(mItems.getJSONObject(mKeys.get(poz)).getBoolean("done"));

				if (!mWasGeneratedInLeftFragment) {

					// Only active lists can be changed here
					if (mIsActive) {
						// "done" is written back as the string "true" or "false". org.json's
						// getBoolean accepts those strings, so repeated clicks keep toggling:
						// false becomes "true", then "false".
						checkbox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								System.out.println("checkbox click");
								try {

									// Toggle the done state
									mItems.put(mKeys.get(poz), jsonObject.put("done", "" + !jsonObject.getBoolean("done")));

									// The type selects the chat broadcast name, the preference key
									// and the endpoint passed to updateRemoteListSkill.
									if (type == 1) {
										updateRemoteListSkill("REMINDER_BOX", "REMINDER_LIST", "/api/reminder/update", poz);
									} else if (type == 2) {
										updateRemoteListSkill("TODO_BOX", "TODO_LIST", "/api/TODO/update", poz);
									} else if (type == 3) {
										updateRemoteListSkill("SHOPPING_BOX", "SHOPPING_LIST", "/api/shopping/update", poz);
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						});
						// Gaining focus on an unchecked box runs the click handler once and then
						// forces the box checked.
						checkbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									CheckBox checkbox = (CheckBox) v;
									if (!checkbox.isChecked()) {
										checkbox.callOnClick();
										checkbox.setChecked(true);
									}
								}
							}
						});
					} else {
						// Inactive lists outside the left fragment show the done state read-only.
						checkbox.setEnabled(false);
					}
				} else {
					// Generated in the left fragment: toggle, save locally and sync
					checkbox.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							{
								try {
									System.out.println("checkbox click 2");

									// Toggle the done state
									jsonObject.put("done", "" + !jsonObject.getBoolean("done"));
									mItems.put(poz2, jsonObject);

									// The list is saved locally before the request is built, so
									// the toggle is kept even when the upload fails.
									ListSkill.saveListWithoutRefresh(type, mContext, mItems);

									if (type == 1) {
										updateRemoteListSkillInLeftFragment("/api/reminder/update", "REMINDER_LIST", jsonObject, poz);
									} else if (type == 2) {
										updateRemoteListSkillInLeftFragment("/api/TODO/update", "TODO_LIST", jsonObject, poz);
									} else if (type == 3) {
										updateRemoteListSkillInLeftFragment("/api/shopping/update", "SHOPPING_LIST", jsonObject, poz);
									}

								} catch (Exception e1) {
									e1.printStackTrace();
									Log.e("ALLVIEW " + TAG + "3", e1.toString());

								}
							}

						}
					});

					// This is the same checkbox view, fetched again for use inside the focus
					// listener below.
					final CheckBox checkboxFinal = view.findViewById(R.id.checkbox);

					checkbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								CheckBox cb = (CheckBox) v;
								if (!cb.isChecked()) {
									checkboxFinal.callOnClick();
									cb.setChecked(true);
								}
							}
						}
					});
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes a POST call to synch current list with the server.
	 * 
	 * @param nameBroadcastUpdate
	 * @param nameSharedPreferenceList
	 * @param urlUpdateList
	 * @param poz
	 */
	private void updateRemoteListSkill(String nameBroadcastUpdate, String nameSharedPreferenceList, String urlUpdateList, final int poz) {

		try {
			JSONObject item = mItems.getJSONObject(mKeys.get(poz));

			// Only this path refreshes the last chat message, replacing it with the whole toggled
			// list as JSON text under the type's broadcast name.
			VoiceManager.getInstance().updateLastMessageWithoutRefresh(
					new ChatMessage("", false, System.currentTimeMillis(), nameBroadcastUpdate, false, mItems.toString(), "text"));

			SharedPreferences prefs = mContext.getSharedPreferences("avi", mContext.MODE_PRIVATE);
			// This is the stored list, or an empty object if none is saved; only this item's key
			// is replaced, and other stored items keep their saved values.
			JSONObject listObject = new JSONObject(prefs.getString(nameSharedPreferenceList, "{}"));

			// item was already toggled by the click handler. This put only re-stores "done"
			// as a string and does not toggle it again.
			listObject.put(mKeys.get(poz), item.put("done", "" + item.getBoolean("done")));
			ListSkill.saveListWithoutRefresh(mType, mContext, listObject);

			// Every call uses the app's shared request queue.
			RequestQueue queue = NetworkManager.getQueue(mContext);
			String url = NetworkManager.BASE_URL + urlUpdateList;
			// The full URL is percent-encoded, except for the characters
			// NetworkManager.ALLOWED_URI_CHARS permits.
			String encodedURL = Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);

			// The body wraps the entire stored list, not only the changed item, as {"updateJSON":
			// {...}}.
			String requestBody = "{ \"updateJSON\":" + listObject.toString() + "}";

			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, encodedURL, new JSONObject(requestBody), new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					// A success clears the pending-sync flag and an error sets it, so the flag
					// reflects whichever request finished last.
					SharedPreferences prefs = mContext.getSharedPreferences("avi", mContext.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("NEED_TO_UPDATE_NO_INTERNET", false);
					edit.commit();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					SharedPreferences prefs = mContext.getSharedPreferences("avi", mContext.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("NEED_TO_UPDATE_NO_INTERNET", true);
					edit.commit();
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					// The token is read when Volley asks for headers, not when the request is
					// built.
					headers.put("Authorization", "Bearer " + NetworkManager.getToken(mContext));
					return headers;
				}
			};
			queue.add(request);
		} catch (Exception e) {
			// Any failure before queuing, such as a missing key or unparsable stored JSON, marks
			// the list as needing a later sync and logs it.
			SharedPreferences prefs = mContext.getSharedPreferences("avi", mContext.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("NEED_TO_UPDATE_NO_INTERNET", true);
			edit.commit();
			Log.e("ALLVIEW " + TAG + "4", e.toString());
		}

	}

	/**
	 * Make async request to server to update the list with a certain item ( done or not done )
	 * 
	 * @param urlUpdateList
	 */
	private void updateRemoteListSkillInLeftFragment(String urlUpdateList, String nameSharedPreferenceList, JSONObject jsonObject, int poz) {
		try {
			SharedPreferences prefs = mContext.getSharedPreferences("avi", mContext.MODE_PRIVATE);
			JSONObject listObject = new JSONObject(prefs.getString(nameSharedPreferenceList, "{}"));
			// jsonObject was already toggled by the caller; this put only stores its "done" value
			// as a string. Unlike updateRemoteListSkill, no chat message is updated here.
			listObject.put(mKeys.get(poz), jsonObject.put("done", "" + jsonObject.getBoolean("done")));
			ListSkill.saveListWithoutRefresh(mType, mContext, listObject);

			RequestQueue queue = NetworkManager.getQueue(mContext);
			String url = NetworkManager.BASE_URL + urlUpdateList;
			String encodedURL = Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);

			String requestBody = "{ \"updateJSON\":" + listObject.toString() + "}";
			JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, encodedURL, new JSONObject(requestBody), new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					SharedPreferences prefs = mContext.getSharedPreferences("avi", mContext.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("NEED_TO_UPDATE_NO_INTERNET", false);
					edit.commit();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					SharedPreferences prefs = mContext.getSharedPreferences("avi", mContext.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("NEED_TO_UPDATE_NO_INTERNET", true);
					edit.commit();
				}
			}) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Authorization", "Bearer " + NetworkManager.getToken(mContext));
					return headers;
				}
			};
			queue.add(request);
		} catch (Exception e) {
			SharedPreferences prefs = mContext.getSharedPreferences("avi", mContext.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("NEED_TO_UPDATE_NO_INTERNET", true);
			edit.commit();
			Log.e("ALLVIEW " + TAG + "5", e.toString());
		}
	}

	/**
	 * Returns a date in this format: Luni, 11 Noiembrie, ora 23:42
	 * 
	 * @param inputDate
	 * @return
	 */
	String getFormattedDate(long inputDate) {
		String formatedDate = "";

		// The Calendar uses the default time zone and locale.
		Calendar cal = Calendar.getInstance();
		// The input is reassigned from seconds to milliseconds, e.g. 90 becomes 90000, so getHour
		// below also receives milliseconds.
		inputDate = inputDate * 1000;
		cal.setTimeInMillis(inputDate); // sets calendar time/date

		// Monday maps to day_1 through Sunday to day_7, whatever the locale's first day of the
		// week.
		if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			formatedDate += mContext.getResources().getString(R.string.day_1);
		} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			formatedDate += mContext.getResources().getString(R.string.day_2);
		} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
			formatedDate += mContext.getResources().getString(R.string.day_3);
		} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			formatedDate += mContext.getResources().getString(R.string.day_4);
		} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			formatedDate += mContext.getResources().getString(R.string.day_5);
		} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			formatedDate += mContext.getResources().getString(R.string.day_6);
		} else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			formatedDate += mContext.getResources().getString(R.string.day_7);
		}

		formatedDate += ", " + cal.get(Calendar.DAY_OF_MONTH) + "";

		// Calendar.MONTH is zero-based, so 0 maps to month_1 and 11 maps to month_12.
		if (cal.get(Calendar.MONTH) == 0) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_1);
		} else if (cal.get(Calendar.MONTH) == 1) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_2);
		} else if (cal.get(Calendar.MONTH) == 2) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_3);
		} else if (cal.get(Calendar.MONTH) == 3) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_4);
		} else if (cal.get(Calendar.MONTH) == 4) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_5);
		} else if (cal.get(Calendar.MONTH) == 5) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_6);
		} else if (cal.get(Calendar.MONTH) == 6) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_7);
		} else if (cal.get(Calendar.MONTH) == 7) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_8);
		} else if (cal.get(Calendar.MONTH) == 8) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_9);
		} else if (cal.get(Calendar.MONTH) == 9) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_10);
		} else if (cal.get(Calendar.MONTH) == 10) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_11);
		} else if (cal.get(Calendar.MONTH) == 11) {
			formatedDate += " " + mContext.getResources().getString(R.string.month_12);
		}

		// The result is the weekday, the day of month and the month name, then the ora string and
		// the HH:mm time.
		formatedDate += ", " + mContext.getResources().getString(R.string.ora) + " " + getHour(inputDate);
		return formatedDate;
	}

	private String getHour(long inputDate) {
		// "xx" is returned if formatting throws.
		String formatedDate = "xx";
		try {
			// HH is the 24-hour clock, so 9:05 in the evening yields "21:05".
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
			formatedDate = simpleDateFormat.format(new Date(inputDate));
		} catch (Exception e) {
			Log.e("ALLVIEW " + TAG + "6", e.toString());
			return formatedDate;
		}
		return formatedDate;
	}

	public void populateViewWithBoxes(int i, int j) {
	}
}
