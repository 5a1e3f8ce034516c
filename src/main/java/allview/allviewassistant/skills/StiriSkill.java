/*
 * Shows a news screen that speaks a short intro, lists the articles and reads each title aloud in
 * turn, with a progress bar that advances one segment per spoken piece. Nearly all state is held
 * in static fields, so static methods called from outside the activity (the feed loader and
 * PlayMedia callbacks) can drive the views that onCreate stored. Control runs from
 * prepareListOfArticles (intro audio) to setListOfArticles (binds the list) to mediaToBePlayed
 * (speaks one title), and notifyEndOfTitle advances to the next title. onCreate must run first,
 * because every static method reads sContext, sSubject or the stored views.
 */
package allview.allviewassistant.skills;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;
import allview.allviewassistant.list_adapters.StiriAdapter;
import allview.allviewassistant.util.ChatMessage;
import allview.allviewassistant.util.NetworkManager;
import allview.allviewassistant.util.PlayMedia;
import allview.allviewassistant.util.TTS;
import allview.allviewassistant.util.VoiceManager;
import allview.allviewassistant.util.rssfeed.RSSFeedMessage;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;

public class StiriSkill extends AppCompatActivity{

    private static final String TAG = StiriSkill.class.getSimpleName();
    /**
     * Number of progress segments started so far; each spoken piece owns 1000 units of the bar.
     */
    static int sCurrentIndex;
    /**
     * Number of pieces the current title was split into; prepareProgressBar multiplies it by 1000
     * to get the bar maximum.
     */
    static int sToBePlayedSize;
    public static ValueAnimator animator;
    static PlayMedia sPlayMedia;
    static Context sContext;
    static ImageView sImg;
    static TextView sTv;
    static TextView sTvPlaceholder;
    static View sItemView;
    static ProgressBar sPb;
    static ImageView sBackStiri;
    static ListView sListView;
    static Timer sTimer;
    static String sSubject;

    /**
     * Articles being read; stays null until setListOfArticles runs.
     */
    static ArrayList<RSSFeedMessage> sListOfArticles;
    /**
     * Position of the article being read; reset to 0 in onCreate and advanced by notifyEndOfTitle.
     */
    static int sIndex;
    /**
     * Gates automatic reading of the next title; cleared by both exit paths so no further article
     * starts once the screen is left.
     */
    static boolean sIsActive;

    /**
     * Reset to 0 for every new article, while sMaxPozProp takes that article's piece count.
     */
    static int sPozProp;
    static int sMaxPozProp;

    /**
     * Dots inside numbers are removed first so a value like 3.5 is not split. The title is then
     * cut at ; . ! ? and :, with the delimiters dropped and each piece trimmed, e.g. "Vreme rea:
     * ploi. Vant!" gives ["Vreme rea", "ploi", "Vant"]; an empty title gives an empty list.
     */
    private static ArrayList<String> splitTitle(String toSplit){
        toSplit = TTS.removePointsInNumbers(toSplit);
        StringTokenizer tk = new StringTokenizer(toSplit, ";.!?:");
        ArrayList<String> lista = new ArrayList<>();
        while(tk.hasMoreElements()){
            lista.add(tk.nextToken().trim());
        }
        return lista;
    }

    /**
     * Builds the chat bubble for news; tapping it sends the "Porneste stiri" command without
     * showing it, which opens the news screen again.
     */
    public static View generateView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        final View stiriUiMessage = inflater.inflate(R.layout.stiri_box, null);

        ImageView playIcon = stiriUiMessage.findViewById(R.id.playButton);
        playIcon.setImageResource(android.R.drawable.ic_media_play);

        stiriUiMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceManager.getInstance().invisibleCommand("Porneste stiri");
            }
        });
        return stiriUiMessage;
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //oprirea sugestiilor
        VoiceManager.getInstance().destroy();
        // The theme is applied before setContentView so the inflated layout picks it up.
        MainActivity.setTheme(this);
        overridePendingTransition(R.anim.transition_in,R.anim.transition_out);

        // Set before any reading can start, so notifyEndOfTitle goes on to the next title.
        sIsActive = true;
        setContentView(R.layout.activity_stiri_lista);

        // Stored statically because the static playback and list methods have no activity
        // reference of their own.
        sContext = this;
        sIndex = 0;
        sListView = findViewById(R.id.listView);
        sPb = findViewById(R.id.progressBar);
        sTv = findViewById(R.id.title);
        sTvPlaceholder = findViewById(R.id.placeholderText);
        sItemView = findViewById(R.id.innerRelativeLayout);



        sPb.setInterpolator(sContext, android.R.anim.bounce_interpolator);
        // Resets progress and segment index; the maximum uses whatever sToBePlayedSize holds until
        // mediaToBePlayed recomputes it for the first title.
        prepareProgressBar();
        sBackStiri = findViewById(R.id.backStiri);
        // Back stays disabled until updateView runs after the articles arrive.
        sBackStiri.setClickable(false);

        sImg = findViewById(R.id.playPause);
        sImg.setImageResource(android.R.drawable.ic_media_play);
        sItemView.setVisibility(View.GONE);

        MainActivity.recordOnResume = false;

        SharedPreferences settings = getSharedPreferences("avi", Context.MODE_PRIVATE);

        // A stored 0 (also the default) locks portrait; any other value locks landscape.
        int orientation = settings.getInt("device_portrait_landscape", 0);

        if (orientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Adds a chat message of type STIRI_BOX carrying one suggestion, "Preferințe știri", so
        // the user can open the news preferences.
        String json = "{\"suggestions\":[{\"text\":\"" + "Preferin\u021be \u0219tiri" + "\"}]}";
        VoiceManager.getInstance().addExternalMessage(new ChatMessage("", false, System.currentTimeMillis(), "STIRI_BOX", false,
                json, "text"));
        updateUiForSelectedTheme();

        // The subject is lowercased and the Romanian letters ă â î ș ț are folded to plain ASCII,
        // e.g. "sănătate" becomes "sanatate", before it is matched and spoken in
        // prepareListOfArticles.
        sSubject = getIntent().getStringExtra("subiect").toLowerCase();
        sSubject = sSubject.replace('\u0103', 'a').replace('\u00e2', 'a').replace('\u00ee', 'i').replace('\u0219', 's').replace('\u021b', 't');
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables continued playback, which both exit paths switch off.
        PlayMedia.setShouldContinue(true);
        sIsActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed(){
        // Both flags are cleared before the player is destroyed, so an end-of-title callback
        // arriving late does not start another article.
        sIsActive = false;
        PlayMedia.setShouldContinue(false);
        PlayMedia.DestroyMediaPlayer();
        sImg.setImageResource(android.R.drawable.ic_media_play);
        finish();
    }

    public void back(View view){
        MainActivity.recordOnResume = false;
        sIsActive = false;
        PlayMedia.setShouldContinue(false);
        PlayMedia.DestroyMediaPlayer();
        finish();
        overridePendingTransition(R.anim.transition_in,R.anim.transition_out);
    }

    public void playPause(View view){
        PlayMedia.playPause(sImg);
    }

    /**
     * Only the "white" theme swaps the back icon; any other or missing theme keeps the layout's
     * default.
     */
    void updateUiForSelectedTheme() {
        SharedPreferences settings = getSharedPreferences("avi", Context.MODE_PRIVATE);
        String selectedTheme = settings.getString("theme_name", "");

        if (selectedTheme.equalsIgnoreCase("white")) {
            ImageView back = findViewById(R.id.backStiri);
            back.setImageResource(R.drawable.back_icon_white);
        }
    }

    //Getter
    public static int getCurrentIndex() {return sCurrentIndex;}

    //Getter
    public static int getToBePlayedSize() {return sToBePlayedSize;}

    //Setter
    public static void setCurrentIndex(int param) {sCurrentIndex = param;}

    //Setter
    public static void setToBePlayedSize(int param) {sToBePlayedSize = param;}

    /**
     * Called when a title has finished speaking. With three articles, after the third title sIndex
     * becomes 3, which is not below 3, so reading stops; it also stops once sIsActive is false.
     */
    public static void notifyEndOfTitle(){
        sIndex++;

        if(sListOfArticles != null)
            if (sIndex < sListOfArticles.size() && sIsActive)
                mediaToBePlayed();
    }

    /**
     * Shows and speaks the article at sIndex. A title under 40 characters is shown whole; a longer
     * one shows its first 37 characters plus "...", e.g. a 50-character title is shown as 40
     * characters. The title is split into pieces, the progress bar is resized to the piece count,
     * and a PlayMedia task speaks the pieces.
     */
    public static void mediaToBePlayed() {
        sPozProp = 0;

        if (sListOfArticles != null)
            if (sListOfArticles.size()!=0 )
                if (sIndex != sListOfArticles.size()) {
                    if (sListOfArticles.get(sIndex).getTitle().length() < 40)
                        sTv.setText(sListOfArticles.get(sIndex).getTitle());
                    else
                        sTv.setText(sListOfArticles.get(sIndex).getTitle().substring(0,37) + "...");

                    // Keeps the current article visible in the list.
                    sListView.smoothScrollToPosition(sIndex);

                    // The listener reads sIndex when tapped, so it opens the link of whichever
                    // article is current at that moment; the bounds check covers taps after the
                    // last title, when sIndex equals the list size.
                    sTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(sIndex < sListOfArticles.size()) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(sListOfArticles.get(sIndex).getLink()));
                                sContext.startActivity(intent);
                            }
                        }
                    });
                    // Pipe and slash characters are stripped before speaking, and each comma gets
                    // a space before it.
                    String currentTitle = sListOfArticles.get(sIndex).getTitle();
                    currentTitle = currentTitle.replace("|", "");
                    currentTitle = currentTitle.replace(",", " ,");
                    currentTitle = currentTitle.replace("/", "");
                    ArrayList<String> listaStiri = splitTitle(currentTitle);
                    // A title split into 3 pieces sets the bar maximum to 3000.
                    sMaxPozProp = listaStiri.size();
                    setToBePlayedSize(listaStiri.size());
                    prepareProgressBar();
                    // The pieces pass through TTS.filterArrayByMaxLength with a limit of 120
                    // before being handed to PlayMedia; no start or end listeners are attached.
                    sPlayMedia = new PlayMedia(sContext, //context
                            TTS.filterArrayByMaxLength(listaStiri,120), //words to be spelled
                            null, //listener of start of media
                            null);  //listener of end of media


                    sImg.setImageResource(android.R.drawable.ic_media_pause);
                    PlayMedia.setSrc("stiri");
                    sPlayMedia.execute();
                }
    }

    /**
     * Builds a spoken intro naming the subject, downloads it as generated WAV audio, saves and
     * plays it, and shows the articles only when the intro has finished. Any failure on the way
     * skips the intro.
     */
    public static void prepareListOfArticles(final ArrayList<RSSFeedMessage> list) {
        int len;
        byte data[] = new byte[1024];
        // permitAll lifts StrictMode checks on the calling thread, so the blocking network and
        // file work below does not trip them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            String phrase;
            // The English category keys map to Romanian words, "local" maps to "Romania", and any
            // other subject is spoken as it stands; with an empty subject the found-articles
            // phrase has no topic.
            if (list.size() > 0) {
                phrase = "Acestea sunt principalele \u015ftiri de ast\u0103zi";
                if (sSubject.length() > 0) {
                    phrase += " despre ";
                    if (sSubject.equalsIgnoreCase("business"))
                        phrase += "afaceri";
                    else if (sSubject.equalsIgnoreCase("entertainment"))
                        phrase += "divertisment";
                    else if (sSubject.equalsIgnoreCase("health"))
                        phrase += "sanatate";
                    else if (sSubject.equalsIgnoreCase("local"))
                        phrase += "Romania";
                    else if (sSubject.equalsIgnoreCase("science"))
                        phrase += "stiinta";
                    else if (sSubject.equalsIgnoreCase("sport"))
                        phrase += "sport";
                    else if (sSubject.equalsIgnoreCase("technology"))
                        phrase += "tehnologie";
                    else if (sSubject.equalsIgnoreCase("world"))
                        phrase += "subiecte internationale";
                    else
                        phrase += sSubject;
                }
            }
            else {
                phrase = "Nu am gasit stiri despre ";
                if (sSubject.length() > 0) {
                    if (sSubject.equalsIgnoreCase("business"))
                        phrase += "afaceri";
                    else if (sSubject.equalsIgnoreCase("entertainment"))
                        phrase += "divertisment";
                    else if (sSubject.equalsIgnoreCase("health"))
                        phrase += "sanatate";
                    else if (sSubject.equalsIgnoreCase("local"))
                        phrase += "Romania";
                    else if (sSubject.equalsIgnoreCase("science"))
                        phrase += "stiinta";
                    else if (sSubject.equalsIgnoreCase("sport"))
                        phrase += "sport";
                    else if (sSubject.equalsIgnoreCase("technology"))
                        phrase += "tehnologie";
                    else if (sSubject.equalsIgnoreCase("world"))
                        phrase += "subiecte internationale";
                    else
                        phrase += sSubject;
                }
            }

            // The token and the phrase are sent as query parameters, with the phrase encoded
            // except for NetworkManager.ALLOWED_URI_CHARS.
            URL url = new URL("http://voiceassistant.example:8989/generate_voice?token=" +
                    NetworkManager.getToken(sContext) +
                    "&text=" + Uri.encode(phrase, NetworkManager.ALLOWED_URI_CHARS));

            // The file is named after the phrase itself. The canonical path must stay inside the
            // app files directory, so a subject containing "../" is rejected; the IOException
            // lands in the catch below.
            File f = new File(sContext.getFilesDir().getPath().toString() + "/" + phrase + ".wav");
            String baseDir = sContext.getFilesDir().getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(baseDir))
                throw new IOException("Invalid file name: " + f.getPath());

            InputStream input = new BufferedInputStream(url.openStream());

            // An existing file of the same name is overwritten, so the audio is fetched again on
            // every call.
            if (!f.exists())
                f.createNewFile();
            OutputStream output = new FileOutputStream(f);


            // Copies the response to the file 1024 bytes at a time until read returns -1.
            while ((len = input.read(data)) != -1)
                output.write(data, 0, len);

            output.flush();
            output.close();
            input.close();

            // prepare is synchronous, so the file must be fully written and closed before this
            // point.
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(sContext.getFilesDir().getPath().toString() + "/" + phrase + ".wav");
            mp.prepare();
            mp.start();

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setListOfArticles(list);
                }
            });

        } catch (Exception e) {
            Log.e("ACME " + TAG, e.toString());
            // Without the spoken intro the articles are still shown and read, if the news
            // screen is up.
            if (sIsActive)
                setListOfArticles(list);
        }
    }

    /**
     * Resets the bar to zero and restarts the segment count; segment n then fills from (n-1)*1000
     * to n*1000.
     */
    public static void prepareProgressBar(){
        sPb.setProgress(0);   // Main Progress
        sPb.setMax(StiriSkill.getToBePlayedSize() * 1000); // size
        setCurrentIndex(0);
        sTimer = new Timer();
    }

    /**
     * Binds the articles to the list, switches the screen from placeholder to player, and starts
     * reading at sIndex, which onCreate set to 0.
     */
    public static void setListOfArticles(final ArrayList<RSSFeedMessage> list) {
        sListOfArticles = list;
        if (sListOfArticles != null) {
            StiriAdapter adapter;
            adapter = new StiriAdapter(sContext, sListOfArticles);
            sListView.setAdapter(adapter);
        }
        updateView();
        if (sListOfArticles.size() > 0)
            mediaToBePlayed();
    }

    /**
     * Advances to the next segment and animates the bar across it over timeMillis; moving from
     * segment 1 to 2 animates from 1001 to 2000.
     */
    public static void updateProgressBar(long timeMillis)  {
        setCurrentIndex(getCurrentIndex() + 1);

            animator = ValueAnimator.ofInt((getCurrentIndex() - 1) * 1000 + 1, getCurrentIndex() * 1000).setDuration(timeMillis);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    sPb.setProgress((int) animation.getAnimatedValue());
                }
            });
            animator.start();
    }

    /**
     * Starts the first segment, animating from 0 to 1000; a negative duration is clamped to 0, and
     * the icon shows pause because speech is running.
     */
    public static void updateProgressBarInitial(long timeMillis)  {

        setCurrentIndex(getCurrentIndex() + 1);
        sImg.setImageResource(android.R.drawable.ic_media_pause);
        animator = ValueAnimator.ofInt(0, 1 * 1000).setDuration(Math.max(0,timeMillis));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sPb.setProgress((int) animation.getAnimatedValue());
            }
        });

        animator.start();
    }

    /**
     * With articles, the placeholder is hidden and the player area shown; with none, the
     * placeholder explains that no recent articles match and that saying "Preferinte stiri"
     * changes the filters. Back becomes usable in both cases.
     */
    private static void updateView() {
        if (sListOfArticles.size() > 0){
            sTvPlaceholder.setVisibility(View.GONE);
            sItemView.setVisibility(View.VISIBLE);
            setCurrentIndex(0);
        } else {
            sTvPlaceholder.setText("Nu exista articole recente care sa satisfaca filtrele de stiri.\n" +
                    "Puteti modifica preferintele spunand: \"Preferinte stiri\".");
        }
        sBackStiri.setClickable(true);
    }
}
