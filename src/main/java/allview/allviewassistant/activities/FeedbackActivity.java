/*
 * Shows a five-star rating row and a free-text feedback box, and sends each to the server. Tapping
 * a star fills that many star images, sends the rating, and stores it under "rating" in the "avi"
 * preferences. onCreate reads that stored value so a user who has already rated sees textView1
 * instead of the stars. Each section replaces its input layout with a confirmation text once used.
 * Both requests are GET calls that carry their value in the query string and a bearer token
 * header.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.NetworkManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.Map;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * The five star images in screen order, so index i is star i+1; star() relies on this order
     * when filling.
     */
    ArrayList<ImageView> stars;
    EditText editText;
    TextView textView1, textView2;
    LinearLayout linearLayout1, linearLayout2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_feedback);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
        editText = findViewById(R.id.editText1);
        textView1 = findViewById(R.id.textView1);
        textView2 = findViewById(R.id.textView2);
        linearLayout1 = findViewById(R.id.linearLayout1);
        linearLayout2 = findViewById(R.id.linearLayout2);
        stars = new ArrayList<ImageView>();
        stars.add(findViewById(R.id.imageView1));
        stars.add(findViewById(R.id.imageView2));
        stars.add(findViewById(R.id.imageView3));
        stars.add(findViewById(R.id.imageView4));
        stars.add(findViewById(R.id.imageView5));

        SharedPreferences settings = getSharedPreferences("avi", Context.MODE_PRIVATE);
        // -1 is the default when nothing was saved; star() only stores 1 to 5, so any positive
        // value means a rating was already given.
        int rating = settings.getInt("rating", -1);
        if(rating>0){
            linearLayout1.setVisibility(View.GONE);
            textView1.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each starN handler passes its fixed level to star(); the View parameter lets it serve as a
     * click handler.
     */
    public void star1(View view) {
        star(1);
    }


    public void star2(View view) {
        star(2);
    }


    public void star3(View view) {
        star(3);
    }


    public void star4(View view) {
        star(4);
    }


    public void star5(View view) {
        star(5);
    }

    /**
     * nivel is the 1-based number of stars chosen, from 1 to 5.
     */
    public void star(int nivel) {

        // Fills only stars 0 to nivel-1; for nivel 3 the first three become full and stars 4 and 5
        // keep their current image.
        for (int i = 0; i < nivel; i++) {
            stars.get(i).setImageResource(R.drawable.rating_star_full);
        }


        RequestQueue queue = Volley.newRequestQueue(this);
        String link = NetworkManager.BASE_URL + "api/record_rating?rating=" + nivel;
        // Uri.encode percent-escapes every character of the whole link that is not in
        // ALLOWED_URI_CHARS.
        link = Uri.encode(link, NetworkManager.ALLOWED_URI_CHARS);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The success and error listeners do the same thing, so the stars are
                        // hidden whatever the server answers.
                        linearLayout1.setVisibility(View.GONE);
                        textView1.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                linearLayout1.setVisibility(View.GONE);
                textView1.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String token = NetworkManager.getToken(FeedbackActivity.this);
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        queue.add(stringRequest);

        // The same "avi" file read in onCreate. The rating is saved as
        // soon as the request is queued, so it counts as given even if the request later fails.
        SharedPreferences settings = getSharedPreferences("avi", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("rating", nivel);
        editor.commit();

    }


    public void send(View view) {
        RequestQueue queue = Volley.newRequestQueue(this);
        // The typed text goes into the query string as it is and is only escaped by the encode on
        // the next line; empty text is still sent.
        String link = NetworkManager.BASE_URL + "api/record_feedback?text=" + editText.getText().toString();
        link = Uri.encode(link, NetworkManager.ALLOWED_URI_CHARS);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, link,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String token = NetworkManager.getToken(FeedbackActivity.this);
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };


        queue.add(stringRequest);
        // The confirmation is shown as soon as the request is queued, before any response, and
        // both listeners above ignore the outcome.
        linearLayout2.setVisibility(View.GONE);
        textView2.setVisibility(View.VISIBLE);
    }


    /**
     * Closes the screen with the same transition used on entry.
     */
    public void anulare(View view) {
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
}
