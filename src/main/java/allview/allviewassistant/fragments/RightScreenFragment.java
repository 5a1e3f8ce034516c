/*
 * Shows the list of suggested commands on the right-hand screen. Five seconds after its view is
 * created, it loads the suggestions cached in the "avi" preferences and, when needed, asks the
 * server for fresh ones through updateCommandList. It fills the list view from the latest server
 * response if one exists in this process, otherwise from the cache. The response and its arrival
 * time are static, so a later instance reuses them.
 */
package allview.allviewassistant.fragments;

import allview.allviewassistant.R;
import allview.allviewassistant.list_adapters.CommandListAdapter;
import allview.allviewassistant.util.NetworkManager;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


public class RightScreenFragment extends Fragment {
    private View view;
    private JSONObject jsonObj;
    JSONObject cachedSuggestions;
    Context context;
    /**
     * Arrival time of the last response in milliseconds; 0 means no response has arrived in this
     * process yet.
     */
    private static long timeResponse = 0;
    private static String jsonResponse = null;

    /**
     * The given context is kept in a field that the thread and the callbacks read later, so a
     * newer call replaces it for them too.
     */
    public void updateCommandList(Context context) {

        this.context = context;

        // The queue and request are only built on this thread; Volley performs the network work on
        // its own threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (RightScreenFragment.this.context != null) {
                    SharedPreferences sharedPreferences = RightScreenFragment.this.context.getSharedPreferences("avi", Context.MODE_PRIVATE);
                    // The language falls back to the device default when none is saved.
                    String locale = sharedPreferences.getString("locale", Locale.getDefault().getLanguage());

                    RequestQueue queue = Volley.newRequestQueue(RightScreenFragment.this.context);
                    String url = NetworkManager.BASE_URL + "/api/get_detailed_suggestions?language=" + locale + "&manufacturer=" + Build.MANUFACTURER + "&model=" + Build.MODEL;
                    // Uri.encode escapes every character outside the allowed set passed in, so
                    // that set decides which URL separators are kept as they are.
                    url = Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);
                    StringRequest request = new StringRequest
                            (Request.Method.GET, url, new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    // Volley delivers this callback on the main thread, so the
                                    // list view can be updated here. The response is kept both in
                                    // memory and in preferences, along with its time and the
                                    // language it was requested for.
                                    jsonResponse = response;
                                    timeResponse = System.currentTimeMillis();

                                    SharedPreferences sharedPreferences = RightScreenFragment.this.context.getSharedPreferences("avi", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("get_detailed_suggestions", response);
                                    editor.putLong("get_detailed_suggestions_timestamp", System.currentTimeMillis());
                                    editor.putString("get_detailed_suggestions_locale", RightScreenFragment.this.context.getSharedPreferences("avi",Context.MODE_PRIVATE).getString("locale", Locale.getDefault().getLanguage()));

                                    editor.commit();


                                    try {
                                        jsonObj = new JSONObject(jsonResponse);

                                        CommandListAdapter commandListAdapter = new CommandListAdapter(getActivity(), jsonObj);
                                        // Uses the view saved by onCreateView, so a response must
                                        // not arrive before that view exists.
                                        ListView listView = view.findViewById(R.id.listaEcranDreapta);
                                        listView.setAdapter(commandListAdapter);


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                }
                            }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            }) {

                        // Every request carries the token from NetworkManager as a bearer
                        // authorization header.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Authorization", "Bearer " + NetworkManager.getToken(RightScreenFragment.this.context));
                            return headers;
                        }
                    };
                    queue.add(request);
                }


            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_right_screen, container, false);
        // Created in onCreateView on the main thread, so this handler runs the delayed step on the
        // main thread, where views may be changed.
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TextView h = view.findViewById(R.id.holder);
                if (h != null)
                    h.setVisibility(View.GONE);
                try {
                    SharedPreferences sharedPreferences = null;

                    long timestamp = 0;
                    if (getActivity() != null) {
                        sharedPreferences = getActivity().getSharedPreferences("avi", Context.MODE_PRIVATE);
                        timestamp = sharedPreferences.getLong("get_detailed_suggestions_timestamp", 0);
                    }
                    // Without an activity, sharedPreferences stays null; the call throws and is
                    // caught. A missing or empty cache also fails to parse. In both cases
                    // cachedSuggestions keeps its previous value.
                    cachedSuggestions = new JSONObject(sharedPreferences.getString("get_detailed_suggestions", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // refresh the cached suggestions once a day
                if (cachedSuggestions == null || System.currentTimeMillis() - timeResponse > 24 * 60 * 60 * 1000L || timeResponse > System.currentTimeMillis()) {
                    updateCommandList(getActivity());
                }

                List<String> listaLista = new ArrayList<>();
                List<String> listaListaIntermediara = new ArrayList<>();

                try {
                    // The in-memory response takes precedence over the stored cache. If neither
                    // exists, the list is left as it was.
                    if (jsonResponse != null) {
                        jsonObj = new JSONObject(jsonResponse);
                        CommandListAdapter commandListAdapter = new CommandListAdapter(getActivity(), jsonObj);
                        ListView listView = view.findViewById(R.id.listaEcranDreapta);
                        listView.setAdapter(commandListAdapter);
                    } else if (cachedSuggestions != null) {
                        CommandListAdapter commandListAdapter = new CommandListAdapter(getActivity(), cachedSuggestions);
                        ListView listView = view.findViewById(R.id.listaEcranDreapta);
                        listView.setAdapter(commandListAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        // The step runs only once, five seconds after the view is created.
        handler.postDelayed(runnable, 5 * 1000);
        return view;

    }
}
