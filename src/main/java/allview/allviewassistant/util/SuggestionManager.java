/*
 * Supplies suggestion lists for a horizontal RecyclerView, either from a cache in the avi shared
 * preferences or from the suggestions array of a chat message. getDefaultSuggestions reads the
 * cache. When the cache is stale, empty or for another locale, it starts updateSuggestions, which
 * fetches a fresh list over Volley and overwrites the cache. The refreshed list is only seen by a
 * later call. Each generated view replaces the static adapter, and the static navigation methods
 * act on the most recent one.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.R;
import allview.allviewassistant.list_adapters.SuggestionsAdapter;
import allview.allviewassistant.list_adapters.SuggestionsAdapter.Suggestion;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionManager {

    /**
     * Created lazily on the first getInstance call and shared from then on.
     */
    private static SuggestionManager instance;
    Context context;
    boolean isAdapterSelected = false;

    private SuggestionManager(){

    }

    public static SuggestionManager getInstance(){
        if(instance == null)
            instance = new SuggestionManager();
        return instance;
    }

    /**
     * Returns the cache as it is now; if the cache is missing or not a JSON array, the exception
     * is printed and the list is empty.
     */
    public ArrayList<String> getDefaultSuggestions(Context ctx){
        ArrayList<String> suggestions = new ArrayList<String>();

        SharedPreferences preferences = ctx.getSharedPreferences("avi", Context.MODE_PRIVATE);

        try {
            JSONArray array = new JSONArray(preferences.getString("suggestions_cache", ""));
            for(int i=0; i < array.length(); i++){
                suggestions.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String locale = ctx.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());
        // Refreshes when the cached locale differs from the current one, the cache is more than
        // 86,400,000 ms (24 hours) old, or it yields nothing. For example, a cache written 25
        // hours ago starts a refresh, but this call still returns the old list.
        if(!preferences.getString("suggestions_cache_locale", "").equalsIgnoreCase(locale) ||
                (preferences.getLong("suggestions_cache_timestamp", 0) + 86400000) <System.currentTimeMillis() ||
                        suggestions.size() == 0)
            updateSuggestions(ctx);
        return suggestions;
    }

    /**
     * Adapter of the most recently built view; the static navigation methods need at least one
     * generateView call first, or they reach a null adapter.
     */
    static SuggestionsAdapter adapter;
    /**
     * Stores the flag and redraws the current adapter, if there is one, so its items can reflect
     * the new state.
     */
    public void setIsAdapterSelected(boolean isSelected){
        this.isAdapterSelected = isSelected;
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }
    public boolean getIsAdapterSelected(){
        return this.isAdapterSelected;
    }

    public View generateView(Context ctx, LayoutInflater inflater){
        ArrayList<String> suggestions = getDefaultSuggestions(ctx);
        ArrayList<Suggestion> data = new ArrayList<>();
        // Default suggestions carry no URL.
        for (int i = 0; i<suggestions.size(); i++){
            data.add(new Suggestion(suggestions.get(i), null));
        }
        return generateView(ctx, inflater, data);
    }

    public View generateView(Context ctx, LayoutInflater inflater, ChatMessage chatMessage){
        // Uses the message's own suggestions when its JSON has them, with an optional url per
        // item. On a JSON error, the items parsed before it are still shown.
        if(chatMessage.getJsonObject()!=null && chatMessage.getJsonObject().has("suggestions")) {
            ArrayList<Suggestion> data = new ArrayList<>();
            try {

                JSONArray jsonArray = chatMessage.getJsonObject().getJSONArray("suggestions");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (object.has("url"))
                        data.add(new Suggestion(object.getString("text"), object.getString("url")));
                    else
                        data.add(new Suggestion(object.getString("text"), null));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return generateView(ctx, inflater, data);
        }
        // Messages without suggestions fall back to the cached defaults.
        return generateView(ctx, inflater);
    }

    public static void goToRight(){
        adapter.goToRight();
    }

    public static void goToLeft(){
        adapter.goToLeft();
    }

    public static String getSuggestionText(){
        return adapter.getSuggestionText();
    }

    public static View generateView(Context c, LayoutInflater inflater,  ArrayList<Suggestion> suggestions){
        // Inflated without a parent, so the caller has to attach the returned view.
        View v = inflater.inflate(R.layout.suggestions_layout, null);
        RecyclerView recyclerView = v.findViewById(R.id.suggestionList);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(c);

        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Replaces the static adapter, so goToLeft, goToRight and getSuggestionText follow this
        // view from now on.
        adapter = new SuggestionsAdapter(suggestions,c);

        recyclerView.setAdapter(adapter);

        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touches unconsumed.
                return false;
            }
        });

        // An empty click listener still makes the view clickable.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return v;
    }



    public void updateSuggestions(Context ctx){
        // The worker thread and callbacks read this field, so a later call replaces the context
        // that an earlier pending request uses.
        this.context = ctx;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String locale = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage());
                RequestQueue queue = NetworkManager.getQueue(context);
                // The whole URL, not only the query values, goes through Uri.encode, with the
                // allowed characters kept as they are.
                StringRequest postRequest = new StringRequest(StringRequest.Method.GET, Uri.encode(NetworkManager.BASE_URL + "/api/get_suggestions?language=" + locale + "&manufacturer=" + Build.MANUFACTURER + "&model=" + Build.MODEL, NetworkManager.ALLOWED_URI_CHARS),
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response) {

                                SharedPreferences.Editor editor = context.getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
                                // The raw response body is stored as is; getDefaultSuggestions
                                // later parses it as a JSON array of strings.
                                editor.putString("suggestions_cache", response);
                                editor.putLong("suggestions_cache_timestamp", System.currentTimeMillis());
                                // The locale is read again at response time, so it records the
                                // preference as it is then, not when the request was made.
                                editor.putString("suggestions_cache_locale", context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()));
                                // commit writes synchronously, so the next read sees the new
                                // cache.
                                editor.commit();
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                        return headers;
                    }
                };
                queue.add(postRequest);
            }
        }).start();
    }


}
