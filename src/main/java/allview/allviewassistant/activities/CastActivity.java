/*
 * Lets the user pick a Cast device from the routes of the shared media router, either by tapping a
 * list row or by voice, and passes the chosen route id and name to ProgramTvActivity.setRoute
 * before closing. populateList builds the device list from the router and from the labels saved
 * under CAST_RENAMED. It binds that list to a CastAdapter, which sorts the same list object in
 * place. When there is more than one device, it plays a spoken prompt whose completion callback
 * can start listening through record. record gathers the spoken labels into listaFinala in adapter
 * order, so onName can map a recognized phrase back to an index of cast. With a single device the
 * choice is made automatically after a delay.
 */
package allview.allviewassistant.activities;

import allview.allviewassistant.R;
import allview.allviewassistant.util.MyCast;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.TTSListener;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.VoiceNameListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CastActivity extends AppCompatActivity {
    /**
     * Taken from ProgramTvActivity in onCreate and reused by onResume to rebuild the list.
     */
    public static MediaRouter mMediaRouter;
    ArrayList<MyCast> cast;
    ListView listView;
    CastAdapter adapter;
    Context context;
    VoiceManager voiceManager;
    /**
     * Holds one spoken label per device, in the same order as cast: porecla when it is non-empty,
     * otherwise name. It stays null until record runs, so matching by name in onName finds nothing
     * before then.
     */
    ArrayList<String> listaFinala;
    ImageView allview_button_bg, allview_button_bg2;
    /**
     * Runs the delayed single-device selection; onPause clears every callback pending on it.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JSONObject jobj = new JSONObject();
        super.onCreate(savedInstanceState);

        MainActivity.setTheme(this);
        setContentView(R.layout.activity_cast);
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);

        context = getApplicationContext();
        listView = findViewById(R.id.listView);
        // The adapter sorted cast in place, so a row position indexes cast directly. Unlike back,
        // this path leaves MainActivity.recordOnResume untouched.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, final View view, int position, long id) {
                ProgramTvActivity.setRoute(cast.get(position).id, cast.get(position).name);
                finish();
            }
        });

        allview_button_bg = findViewById(R.id.allview_button_bg);
        allview_button_bg2 = findViewById(R.id.allview_button_bg2);
        mMediaRouter = ProgramTvActivity.getMediaRouter();
        populateList(mMediaRouter);

        voiceManager = VoiceManager.getInstance();
        voiceManager.setOpenApp(49);
        voiceManager.setState(1);
        voiceManager.setup(this, new VoiceNameListener() {

            @Override
            public void onName(String name) {
                // Ordinal words take precedence. The whole phrase is compared, ignoring case, with
                // each label in listaFinala only when no ordinal was found (0). A phrase that
                // matches no label leaves the screen open.
                int pos = nameToPosition(name);
                if (pos == 0) {
                    if (listaFinala != null) {
                        for (int i = 0; i < listaFinala.size(); i++) {
                            if (listaFinala.get(i).equalsIgnoreCase(name)) {
                                ProgramTvActivity.setRoute(cast.get(i).id, cast.get(i).name);

                                back(new View(context));

                                return;
                            }
                        }
                    }
                } else {
                    // -1 stands for the last device in the list; an ordinal past the list's end
                    // (or last in an empty list) leaves the screen open.
                    if (pos == -1)
                        pos = cast.size();
                    if (pos < 1 || pos > cast.size())
                        return;
                    // Ordinals count from 1, so "second" with three devices selects cast.get(1).
                    ProgramTvActivity.setRoute(cast.get(pos - 1).id, cast.get(pos - 1).name);
                    back(new View(context));
                }
            }

            @Override
            public void onAction(String intent, JSONObject data) {
                // Only the cancel intent is handled; any other action is ignored.
                if (intent.equalsIgnoreCase("cancel")) {
                    finish();
                    overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
                }
            }

            @Override
            public void onBeginningOfSpeech() {
                startFastAnimation();
            }

            @Override
            public void onEndOfSpeech() {
                // Stops the pulse started at the beginning of speech and restores the two fixed
                // shape drawables.
                allview_button_bg.clearAnimation();
                allview_button_bg2.clearAnimation();
                allview_button_bg.setImageResource(R.drawable.ic_anim_shape5);
                allview_button_bg2.setImageResource(R.drawable.ic_anim_shape6);
            }

            @Override
            public int getOpenApp() {
                return 49;
            }
        });
    }

    /**
     * Splits the phrase on single spaces and checks the words from left to right, ignoring case;
     * the first word that is an ordinal decides the result. Romanian and English forms map to 1
     * through 3, only Romanian forms map to 4 through 6, and the words for last map to -1; no
     * match gives 0. For example, "the second one" gives 2, and "first or last" gives 1 because
     * "first" comes earlier.
     */
    int nameToPosition(String name) {
        String[] parts = name.split(" ");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equalsIgnoreCase("prima") || parts[i].equalsIgnoreCase("primul") || parts[i].equalsIgnoreCase("first"))
                return 1;
            else if (parts[i].equalsIgnoreCase("doua") || parts[i].equalsIgnoreCase("doilea") || parts[i].equalsIgnoreCase("second"))
                return 2;
            else if (parts[i].equalsIgnoreCase("treia") || parts[i].equalsIgnoreCase("trilea") || parts[i].equalsIgnoreCase("third"))
                return 3;
            else if (parts[i].equalsIgnoreCase("patra") || parts[i].equalsIgnoreCase("patrulea"))
                return 4;
            else if (parts[i].equalsIgnoreCase("cincea") || parts[i].equalsIgnoreCase("cincilea"))
                return 5;
            else if (parts[i].equalsIgnoreCase("sasea") || parts[i].equalsIgnoreCase("saselea"))
                return 6;
            else if (parts[i].equalsIgnoreCase("ultima") || parts[i].equalsIgnoreCase("ultimul") || parts[i].equalsIgnoreCase("last"))
                return -1;
        }
        return 0;
    }

    /**
     * Rebuilds the list on every call, so labels saved by CastRenameActivity appear when this
     * screen resumes.
     */
    public void populateList(MediaRouter customMediaRouter) {
        cast = getCastListFromMediaRouter(customMediaRouter);
        adapter = new CastAdapter(cast, this);
        listView.setAdapter(adapter);

        // The prompt plays only with at least two devices. A single device is chosen by the
        // delayed runnable instead, and an empty list just shows nothing.
        if (adapter.getCount() > 1) {
            try {
                TTS.getInstance().playText(getResources().getString(R.string.alege_dispozitiv), new JSONObject("{\"no-completion\":false}"), this, new TTSListener() {
                    @Override
                    public void onCompletion(String utteranceId) {
                        // Listening starts only when the finished utterance id is no-completion;
                        // any other id ends the prompt without recording.
                        if (utteranceId.equalsIgnoreCase("no-completion"))
                            record(null);
                    }

                    @Override
                    public void onStart(String utteranceId) {

                    }
                });
            } catch (JSONException e) {
                // If the option string fails to parse, playText is never reached and the prompt is
                // skipped, but the list stays shown.
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps only routes whose description is set and is not the literal text null, and whose
     * extras yield a CastDevice. Each kept route becomes a MyCast with its name, its id, and the
     * label stored for that id in CAST_RENAMED, or an empty label when the id has no entry.
     */
    public ArrayList<MyCast> getCastListFromMediaRouter(MediaRouter customMediaRouter) {
        ArrayList<MyCast> mylist = new ArrayList<MyCast>();
        // The avi preferences hold CAST_RENAMED, a JSON object mapping route id to label, which
        // CastRenameActivity writes.
        sharedPreferences = getSharedPreferences("avi", MODE_PRIVATE);

        try {
            JSONObject castRenamed = new JSONObject(sharedPreferences.getString("CAST_RENAMED", "{}"));
            for (int i = 0; i < customMediaRouter.getRoutes().size(); i++) {
                if (customMediaRouter.getRoutes().get(i).getDescription() != null && !customMediaRouter.getRoutes().get(i).getDescription().equalsIgnoreCase("null") && CastDevice.getFromBundle(customMediaRouter.getRoutes().get(i).getExtras()) != null) {
                    if (!castRenamed.has(customMediaRouter.getRoutes().get(i).getId())) {
                        mylist.add(new MyCast(customMediaRouter.getRoutes().get(i).getName(), customMediaRouter.getRoutes().get(i).getId(), ""));
                    } else {
                        mylist.add(new MyCast(customMediaRouter.getRoutes().get(i).getName(), customMediaRouter.getRoutes().get(i).getId(), castRenamed.get(customMediaRouter.getRoutes().get(i).getId()).toString()));
                    }
                }
            }
        } catch (JSONException e) {
            // Parsing CAST_RENAMED happens before the loop, so a stored value that cannot be
            // parsed leaves the list empty.
            e.printStackTrace();
        }

        // With exactly one device, it is chosen after 2000 ms unless the screen is left before
        // (onPause drops it, onResume posts it again). The runnable reads the field cast, which
        // populateList has set to this returned list by then.
        if (mylist.size() == 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProgramTvActivity.setRoute(cast.get(0).id, cast.get(0).name);
                    back(new View(context));
                }
            }, 2000);
        }

        return mylist;
    }

    @Override
    protected void onResume() {
        super.onResume();
        populateList(mMediaRouter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing with a null token drops every pending runnable, including the single-device
        // auto selection.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    /**
     * Clears MainActivity.recordOnResume before closing; this is also the exit used after a voice
     * or automatic selection.
     */
    public void back(View view) {
        MainActivity.recordOnResume = false;
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    /**
     * Passes false to ProgramTvActivity.setsRouteWasSet and closes without selecting;
     * recordOnResume is left as it is.
     */
    public void anulare(View view) {
        ProgramTvActivity.setsRouteWasSet(false);
        finish();
        overridePendingTransition(R.anim.transition_in, R.anim.transition_out);
    }

    SharedPreferences sharedPreferences;

    /**
     * Builds listaFinala from the adapter items before listening so that onName can match by
     * index. It then cancels any speech still playing.
     */
    public void record(View view) {
        listaFinala = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            MyCast mycast = (MyCast) adapter.getItem(i);
            if (mycast.porecla.length() >= 1) {
                listaFinala.add(mycast.porecla);
            } else {
                listaFinala.add(mycast.name);
            }
        }

        TTS.getInstance().cancel();
        startAnimation();
        voiceManager.startRecording(1);
    }

    /**
     * Pulses both rings from scale 0.6 up to 0.75 and 0.82 once recording starts;
     * startFastAnimation switches to wider ranges when speech begins.
     */
    public void startAnimation() {
        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.6f, 0.75f, 1000, new OnListenInterpolator());
        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.6f, 0.82f, 1000, new OnListenInterpolator());
    }

    public void startFastAnimation() {
        allview_button_bg.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg, 0.7f, 0.92f, 1000, new OnSpeekInterpolator());
        allview_button_bg2.setImageResource(R.drawable.circle_call_around);
        scaleView(allview_button_bg2, 0.7f, 1.0f, 1000, new OnSpeekInterpolator());
    }

    /**
     * Scales the view equally on both axes around its center, from startScaleFinal to
     * endScaleFinal. The repeat count is 2000 / time, so with time 1000 the animation repeats
     * twice after the first run, giving three runs of 1000 ms. A time above 2000 gives no repeats,
     * and a time of 0 throws on the division. Fill-after keeps the final scale until
     * clearAnimation is called.
     */
    public void scaleView(View v, float startScaleFinal, float endScaleFinal, long time, Interpolator interpolator) {
        Animation anim = new ScaleAnimation(startScaleFinal, endScaleFinal, startScaleFinal, endScaleFinal, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        anim.setRepeatCount((int) (2000 / time));
        anim.setInterpolator(interpolator);
        anim.setDuration(time);
        v.startAnimation(anim);
    }
}
