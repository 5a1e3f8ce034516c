/*
 * Lets the user add a new profile address or edit an existing one, then saves it on the server.
 * onCreate sets the theme, the orientation and the header, and in edit mode fills the title and
 * the nine address fields from the intent extras. salveaza checks that the title and the first
 * three fields are filled. It then builds a JSON body with the new title, the previous title and
 * the address object, and POSTs it with a bearer token. On success it flags the main screen to
 * refresh and closes; on error it shows a toast and keeps the form open.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.NetworkManager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Adauga sau editeaza o adresa din profil. Extras: "case" = "new" sau "edit"; la editare
 * "titlu" este cheia adresei si "info" adresa ca JSON (oras, strada, numar_strada, nume_bloc,
 * scara, etaj, apartament, interfon, punct_de_referinta). Adresa se salveaza pe server, iar
 * ProfilActivity o reciteste in onResume.
 */
public class AddAddressActivity extends AppCompatActivity {

    // cheile adresei, in ordinea campurilor din ecran
    private static final String[] ADDRESS_KEYS = {"oras", "strada", "numar_strada", "nume_bloc", "scara", "etaj", "apartament", "interfon", "punct_de_referinta"};
    /**
     * Parallel to ADDRESS_KEYS: index i of this array is the field for key i, so both arrays must
     * keep the same length and order, and MANDATORY_FIELDS counts from the start of both.
     */
    private static final int[] ADDRESS_FIELDS = {R.id.adresa_oras, R.id.adresa_strada, R.id.adresa_numar_strada, R.id.adresa_nume_bloc, R.id.adresa_scara, R.id.adresa_etaj, R.id.adresa_apartament, R.id.adresa_interfon, R.id.adresa_punct_de_referinta};
    // oras, strada si numar_strada sunt obligatorii (ProfilActivity nu afiseaza adresa fara ele)
    private static final int MANDATORY_FIELDS = 3;

    /**
     * Held so the anonymous Volley listener and header override can show toasts and read the token
     * with this activity.
     */
    Context context;
    EditText titluEditText;
    // titlul initial al adresei editate; null pentru o adresa noua
    String titluVechi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.setTheme(this);
        setContentView(R.layout.activity_add_address);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

        // orientarea se ia din preferinte
        if (getSharedPreferences("avi", MODE_PRIVATE).getInt("device_portrait_landscape", 0) == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Must be set before salveaza can run, because the request callbacks read it.
        context = this;
        titluEditText = findViewById(R.id.adresa_titlu);
        TextView header = findViewById(R.id.adresa_header);

        // Any value other than "edit", including a missing extra, is treated as a new address, so
        // titluVechi stays null.
        String caz = getIntent().getStringExtra("case");
        if (caz != null && caz.equalsIgnoreCase("edit")) {
            header.setText(getResources().getString(R.string.adresa_editeaza));
            titluVechi = getIntent().getStringExtra("titlu");
            titluEditText.setText(titluVechi);
            String info = getIntent().getStringExtra("info");
            if (info != null) {
                try {
                    JSONObject adresa = new JSONObject(info);
                    for (int i = 0; i < ADDRESS_KEYS.length; i++) {
                        // A missing key yields "" and leaves the field empty, so a partial JSON
                        // object still fills whatever keys it has.
                        String value = adresa.optString(ADDRESS_KEYS[i], "");
                        // valorile "null" sunt campuri necompletate
                        if (!value.equalsIgnoreCase("null")) {
                            ((EditText) findViewById(ADDRESS_FIELDS[i])).setText(value);
                        }
                    }
                } catch (JSONException e) {
                    // On malformed JSON, fields already set before the failing step keep their
                    // text and the rest stay empty.
                    e.printStackTrace();
                }
            }
        } else {
            header.setText(getResources().getString(R.string.adresa_adauga));
        }
    }

    public void salveaza(View view) {
        String titlu = titluEditText.getText().toString().trim();
        // The title and the first MANDATORY_FIELDS fields must be non-blank after trimming. For
        // example, title "Acasa" with city and street filled but the number typed as " " fails,
        // the toast is shown and nothing is sent.
        boolean complet = titlu.length() > 0;
        for (int i = 0; i < MANDATORY_FIELDS; i++) {
            if (((EditText) findViewById(ADDRESS_FIELDS[i])).getText().toString().trim().length() == 0) {
                complet = false;
            }
        }
        if (!complet) {
            Toast.makeText(this, getResources().getString(R.string.adresa_campuri_obligatorii), Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject body = new JSONObject();
        try {
            JSONObject adresa = new JSONObject();
            for (int i = 0; i < ADDRESS_KEYS.length; i++) {
                // Values are trimmed before sending, so a field of only spaces is sent as null.
                String value = ((EditText) findViewById(ADDRESS_FIELDS[i])).getText().toString().trim();
                // un camp gol se trimite ca null, pe care ProfilActivity il sare la afisare
                adresa.put(ADDRESS_KEYS[i], value.length() > 0 ? value : JSONObject.NULL);
            }
            body.put("titlu", titlu);
            // null marks a new address; when editing, this carries the original key so the server
            // knows which entry the possibly renamed title replaces.
            body.put("titlu_vechi", titluVechi != null ? titluVechi : JSONObject.NULL);
            body.put("updateJSON", adresa);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new request queue is created on each save.
        RequestQueue queue = Volley.newRequestQueue(this);
        // Characters listed in ALLOWED_URI_CHARS are left unescaped, so the scheme and path
        // separators of the base URL survive encoding.
        final String url = Uri.encode(NetworkManager.BASE_URL + "api/update_address", NetworkManager.ALLOWED_URI_CHARS);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // ecranul principal repeta adresa editata la revenire
                MainActivity.setShouldUpdateEditedAddress(true);
                // The form is closed only after a successful reply; on error the typed data stays
                // for another try.
                finish();
                overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, getResources().getString(R.string.adresa_eroare_salvare), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = new HashMap<String, String>();
                // The token is read each time the headers are built, not cached in this activity.
                headers.put("Authorization", "Bearer " + NetworkManager.getToken(context));
                return headers;
            }
        };
        queue.add(jsonObjectRequest);
    }

    /**
     * Cancel closes without contacting the server, using the same transition as the other exits.
     */
    public void anulare(View view) {
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }
}
