package allview.allviewassistant.broadcast;

import allview.allviewassistant.util.InstalledApp;
import allview.allviewassistant.util.NetworkManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts to log_active_apps every key of the "lista_notificari" preference as "all_apps". It also
 * posts, as "notifications_on", the keys whose InstalledApp reports getAnnounceNotifications() true.
 */
public class StatisticsBroadcastReceiver extends BroadcastReceiver {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    OkHttpClient client = new OkHttpClient();


    @Override
    public void onReceive(final Context context, Intent intent) {
        System.out.println("statisticsboardcast");
        final String url= NetworkManager.BASE_URL + "api/log_active_apps";

        JSONArray appsList=new JSONArray();
        JSONArray appsNotifications=new JSONArray();

        final JSONObject params= new JSONObject();

        // A missing preference gives "{}", so two empty arrays are posted.
        String value = context.getSharedPreferences("avi", Context.MODE_PRIVATE).getString("lista_notificari", "{}");

        try {
            JSONObject jsonObject= new JSONObject(value);

            // A JSON error on any entry stops the loop. Keys collected before it are still posted.
            for(Iterator<String> iter = jsonObject.keys(); iter.hasNext();){
                String key = iter.next();

                //lista cu toate aplicatiile
                appsList.put(key);

                InstalledApp app = new InstalledApp(new JSONObject(jsonObject.getString(key)));

                //lista cu aplicatiile care au notificari urmarite
                if(app.getAnnounceNotifications()){
                    appsNotifications.put(key);
                }

            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        // The request is sent even when parsing failed above.
        try{
            params.put("all_apps", appsList);
            params.put("notifications_on", appsNotifications);

            System.out.println(params.toString());

            // The post runs on its own thread so the main thread does not wait for the server;
            // the receiver is kept alive until it is done.
            final PendingResult pendingResult = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        postRequest(url, params.toString(), context);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        pendingResult.finish();
                    }
                }
            }).start();
        }catch(JSONException e){
            e.printStackTrace();
        }
    }


    String postRequest(String url, String json, Context context) throws IOException {

        // onReceive calls this on its own worker thread; the relaxed thread policy applies to that
        // thread only.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", "Bearer " + NetworkManager.getToken(context))
                .build();
        // execute() blocks the worker thread until the response arrives. An IOException
        // propagates to the worker, where it is only logged. The returned body text is not used
        // by the caller.
        Response response = client.newCall(request).execute();
        String responseText = response.body().string();
        System.out.print(responseText);
        return responseText;
    }

}
