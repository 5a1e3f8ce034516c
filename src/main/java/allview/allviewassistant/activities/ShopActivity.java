/*
 * Loads a list of items from the server's get_user_skills endpoint and shows it in a ListView
 * whose scrolling shrinks the central round button, slides it right and shrinks the keyboard icon
 * beside it. onCreate applies the theme, stores the views in static fields, queues an
 * authenticated Volley GET and then sets the starting layout in initialSetup. The response arrives
 * later, where createJsonFromArray turns the body into JSON objects for ShopAdapter and the scroll
 * listener is attached. The back, record and keyboard handlers all clear
 * MainActivity.recordOnResume before leaving.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.list_adapters.ShopAdapter;
import allview.allviewassistant.util.NetworkManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends AppCompatActivity {

    private static final String TAG = "ShopActivity";
    /**
     * Views and context are kept in static fields so the anonymous listeners and static helpers
     * can reach them; each onCreate overwrites them with the newest instance's views.
     */
    static ListView sListView;
    /**
     * firstLeft stays -1 until the first non-zero scroll measures the button, and because it is
     * static it keeps that measurement for later instances of this screen.
     */
    static int width = -1, height = -1, firstLeft = -1, secondLeft = -1;
    static RelativeLayout sFirstRelative;
    static ImageView sAllviewButton, sKeyboard;
    static Context sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setTheme(this);
        setContentView(R.layout.activity_shop);

        // Runs before sKeyboard is assigned below, so it looks up the keyboard view itself.
        updateUiForSelectedTheme();

        sContext = this;
        sListView = findViewById(R.id.listView);
        sFirstRelative = findViewById(R.id.firstRelative);
        sAllviewButton = findViewById(R.id.allview_button);
        sKeyboard = findViewById(R.id.keyboard);
        // Centers the button at start. Scrolling later replaces these
        // params with fresh ones that lack this rule.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sAllviewButton.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        sAllviewButton.setLayoutParams(lp);

        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

        // The whole URL is percent-encoded except for the characters listed in ALLOWED_URI_CHARS.
        String url = NetworkManager.BASE_URL + "api/get_user_skills";
        url = Uri.encode(url, NetworkManager.ALLOWED_URI_CHARS);
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The first and last characters are dropped so that the text handed to
                        // createJsonFromArray starts directly with an object, which that method
                        // needs to parse its first element.
                        response = response.substring(1, response.length() - 1);

                        ArrayList<JSONObject> listOfElements = createJsonFromArray(response);

                        // The adapter gets the same theme_name preference that
                        // updateUiForSelectedTheme reads, with "" when it is unset.
                        ShopAdapter shopAdapter = new ShopAdapter(sContext, listOfElements, getSharedPreferences("avi", Context.MODE_PRIVATE).getString("theme_name", ""));

                        sListView.setAdapter(shopAdapter);
                        sListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            public void onScrollStateChanged(AbsListView view, int scrollState) {

                            }

                            // Maps scrolling to an offset pos = firstVisibleItem*200 + |top of
                            // first child|, clamped to 400. For example, item 1 with its top 50 px
                            // above the padding gives 200+50 = 250. The row height of 200 is a
                            // constant, not a measured value.
                            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                View firstChild = sListView.getChildAt(0);
                                int y = 0;
                                if (firstChild == null) {
                                    y = 0;
                                } else {
                                    y = firstChild.getTop() - sListView.getPaddingTop();
                                }

                                if (y < 0)
                                    y = -1 * y;
                                int pos = firstVisibleItem * 200 + y;

                                if (pos > 400) {
                                    pos = 400;
                                }
                                // At pos 0 nothing is changed, so the button keeps whatever layout
                                // the last non-zero scroll gave it.
                                if (pos != 0) {
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                    // The button's left edge is read once, minus 50 px, and reused
                                    // as the base of every later left margin.
                                    if (firstLeft == -1) {
                                        Rect rect = new Rect();
                                        sAllviewButton.getGlobalVisibleRect(rect);
                                        firstLeft = rect.left - 50;
                                    }
                                    // Half of pos is added to the left margin, so the button
                                    // slides right by up to 200 px; with pos 250 it sits 125 px
                                    // past firstLeft.
                                    lp.setMargins(firstLeft + (pos) / 2, 0, 0, 0);
                                    sAllviewButton.setLayoutParams(lp);
                                    // The size in dp falls from 100 by pos/4 and stops at 83,
                                    // which it reaches once pos passes 68; pos 40 gives 90 dp.
                                    int dps = 100 - pos / 4;
                                    if (dps < 83) {
                                        dps = 83;
                                    }
                                    // Density is cast to int before multiplying, so on a density
                                    // of 2.75 a size of 90 dp becomes 180 px.
                                    sAllviewButton.getLayoutParams().height = dps * (int) Resources.getSystem().getDisplayMetrics().density;
                                    sAllviewButton.getLayoutParams().width = dps * (int) Resources.getSystem().getDisplayMetrics().density;

                                    // The keyboard icon is sized to a fifth of the button's dp
                                    // value, which ranges from 16 to 20 dp.
                                    ViewGroup.LayoutParams keyboardParams = sKeyboard.getLayoutParams();
                                    keyboardParams.height = (dps / 5) * (int) Resources.getSystem().getDisplayMetrics().density;
                                    sKeyboard.getLayoutParams().width = (dps / 5) * (int) Resources.getSystem().getDisplayMetrics().density;
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls this when it builds the request headers, and the Bearer token is
                // fetched from NetworkManager at that moment.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + NetworkManager.getToken(getApplicationContext()));
                return headers;
            }
        };


        // The response is delivered asynchronously, so initialSetup below runs before the list has
        // an adapter.
        requestQueue.add(stringRequest);

        initialSetup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cleared after the default back handling, as back() and the two click handlers also do.
        MainActivity.recordOnResume=false;
    }

    /**
     * Sets the starting layout: the list gets 65 dp top and 103 dp bottom margins, the button
     * starts 103 dp square, and the keyboard icon sits 41 dp from the top, right of the button and
     * against the parent's right edge. It uses the same int density factor as the scroll code.
     */
    public void initialSetup() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(0, (int) Resources.getSystem().getDisplayMetrics().density * 65, 0, (int) Resources.getSystem().getDisplayMetrics().density * 103);
        sListView.setLayoutParams(lp);
        sAllviewButton.getLayoutParams().height = 103 * (int) Resources.getSystem().getDisplayMetrics().density;
        sAllviewButton.getLayoutParams().width = 103 * (int) Resources.getSystem().getDisplayMetrics().density;

        Rect rect = new Rect();
        sKeyboard.getGlobalVisibleRect(rect);

        lp2.setMargins(0, (int) Resources.getSystem().getDisplayMetrics().density * 41, 0, 0);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.RIGHT_OF, R.id.allview_button);
        sKeyboard.setLayoutParams(lp2);

    }

    /**
     * Splits text of the form {...},{...} at each '}' and parses each piece, so it relies on every
     * object being flat, with no '}' inside any value. Pieces that fail to parse are printed and
     * skipped, and text with no '}' yields an empty list.
     */
    public static ArrayList<JSONObject> createJsonFromArray(String list) {
        ArrayList<JSONObject> listOfElements = new ArrayList<>();
        while (list.length() > 0) {
            if (list.indexOf("}") == -1) {
                break;
            }
            // Trace for {"a":1},{"b":2}. The first pass cuts {"a":1, appends '}' and parses it,
            // then the remainder becomes ,{"b":2} and loses its comma. The second pass parses
            // {"b":2} and leaves "}". The third pass finds '}' at index 0, gets an empty piece and
            // stops.
            String jsonString = list.substring(0, list.indexOf("}"));
            if (jsonString.length() == 0) {
                break;
            }

            jsonString += "}";
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(jsonString);
                listOfElements.add(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When the '}' is the last character, the remainder is kept as "}" rather than
            // emptied, and the empty-piece check above ends the loop on the next pass.
            if (list.indexOf("}") + 1 < list.length()) {
                list = list.substring(list.indexOf("}") + 1);
            }
            else {
                list = list.substring(list.indexOf("}"));
            }

            if (list.length() > 0 && list.charAt(0) == ',') {
                list = list.substring(1);
            }
        }
        return listOfElements;
    }

    public void back(View view) {
        MainActivity.recordOnResume=false;
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    /**
     * Restarts MainActivity as the root of a new task, clearing this screen and anything else in
     * the task.
     */
    public void recordClick(View view){
        MainActivity.recordOnResume = false;
        Intent intent=new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    /**
     * Same restart as recordClick, with MainActivity.switchTypeStatic called after startActivity
     * and before this screen finishes.
     */
    public void keyboardClick(View view) {
        MainActivity.recordOnResume = false;
        Intent intent=new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        MainActivity.switchTypeStatic();
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    /**
     * Only the theme "white", in any case, changes the icons; any other value keeps the layout's
     * default images.
     */
    void updateUiForSelectedTheme(){
        SharedPreferences sharedPreferences = getSharedPreferences("avi", Context.MODE_PRIVATE);
        String theme = sharedPreferences.getString("theme_name","");
        if (theme.equalsIgnoreCase("white")){
            ImageView imageView = findViewById(R.id.back_button);
            imageView.setImageResource(R.drawable.back_icon_white);
            // If the keyboard view is missing, the NullPointerException is swallowed, and the back
            // icon has already been changed by then.
            try{
                sKeyboard = findViewById(R.id.keyboard);
                sKeyboard.setImageResource(R.drawable.keyboard_white);
            }catch (NullPointerException e){

            }
        }
    }
}
