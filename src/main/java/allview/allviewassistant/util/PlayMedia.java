/*
 * Downloads speech audio for a list of text pieces and plays the pieces in order through one
 * shared MediaPlayer. doInBackground fetches each piece into a .wav file in the app files
 * directory and publishes its path. onProgressUpdate records that path on the main thread and
 * resumes any step that was waiting for it. Piece 0 is started from the background loop, and each
 * later piece is started by the completion listener, which advances idx and waits when the next
 * file is not fetched yet. The static src chooses the mode. When it is set, playback starts after
 * every piece is fetched and progress goes to StiriSkill. When it is null, playback starts after
 * the second piece, or after the only one.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.skills.StiriSkill;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Params are ignored. Progress values are file paths of fetched pieces. The result is null on
 * success or the text of the exception that stopped fetching.
 */
public class PlayMedia extends AsyncTask<String, String, String> {

    Context context;

    /**
     * Static so the static controls below and other classes act on the current speech; each new
     * task replaces it, and DestroyMediaPlayer sets it to null.
     */
    private static MediaPlayer mediaPlayer;


    private final static String TAG = PlayMedia.class.getSimpleName();

    // Filled on the main thread (onProgressUpdate), where the players' completions read it.
    ArrayList<String> filesToBePlayed = new ArrayList<String>();

    // Set when a piece ended before the next one was fetched: plays that one once it is.
    Runnable waiting;

    /**
     * Index in toBePlayed of the next piece the completion listener will play; it starts at 1
     * because doInBackground starts piece 0 directly.
     */
    int idx = 1;

    private static ArrayList<ByteArrayInputStream> listOfAudios = new ArrayList<ByteArrayInputStream>();

    /**
     * Read in onPostExecute; when false, the initial progress-bar update is skipped.
     */
    private static boolean shouldContinue = true;

    /**
     * Non-null selects the StiriSkill mode: play only after every piece is fetched and report
     * durations to its progress bar. The constructor resets it to null, so it has to be set after
     * construction.
     */
    static String src = null;

    /**
     * Holds the caller's own list, not a copy, so the rewrites in doInBackground and the
     * truncation in onPostExecute change the caller's list too.
     */
    ArrayList<String> toBePlayed = new ArrayList<String>();

    TTSListener ttsListener;

    /**
     * Handed back unchanged to ttsListener.onCompletion when the speech ends.
     */
    String shouldRecord;

    Map<String, String> headers = new HashMap<String, String>();


    public static void setSrc( String src ) {
        PlayMedia.src = src;
    }

    /**
     * Duration in milliseconds of the first piece, set only in StiriSkill mode when playback
     * starts.
     */
    public static long firstTimer = 0;


    /**
     * Creates a fresh static player, so the static controls act on this task's speech from now on.
     */
    public PlayMedia(Context context, ArrayList<String> toBePlayed, TTSListener ttsListener, String shouldRecord) {
        setSrc(null);
        this.context = context;
        this.toBePlayed = toBePlayed;
        mediaPlayer = new MediaPlayer();
        this.ttsListener = ttsListener;
        this.shouldRecord = shouldRecord;
    }

    /**
     * Releases the shared player and clears the reference; playPause and pausePause then find null
     * and do nothing.
     */
    public static void DestroyMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    public static MediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }

    /**
     * Installs the listener that chains playback: when a piece ends, it prepares and starts piece
     * idx on the same player and installs itself again. With three pieces: piece 0 ends, idx is 1
     * and its file is fetched, so piece 1 plays and idx becomes 2. If piece 2 is still downloading
     * when piece 1 ends, the step is parked in waiting. When piece 2 ends, idx is 3, equal to the
     * size, so the listener is told the speech is over.
     */
    public void setNextMediaForMediaPlayer(final MediaPlayer mediaPlayer1){

        mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                try {

                    // Checked before the branch below, so the end of the last piece notifies the
                    // listener and then also reaches notifyEndOfTitle.
                    if (ttsListener != null && idx == toBePlayed.size())
                        ttsListener.onCompletion(shouldRecord);

                    if(idx < toBePlayed.size()) {
                        // The path must be built exactly as in doInBackground's publishProgress,
                        // since only a string match in filesToBePlayed shows that the piece is
                        // fully written.
                        if (filesToBePlayed.contains(context.getFilesDir().getPath().toString() + "/" + toBePlayed.get(idx).trim() + ".wav")) {

                            if (toBePlayed.size() > idx) {
                                player.reset();
                                try {
                                    player.setDataSource(context.getFilesDir().getPath().toString() + "/" + toBePlayed.get(idx).trim() + ".wav");
                                    player.prepare();
                                    if (src != null) {
                                        // In StiriSkill mode, each new piece resets the progress
                                        // bar to that piece's duration.
                                        StiriSkill.updateProgressBar(player.getDuration());
                                    }
                                    setNextMediaForMediaPlayer(player);
                                    player.start();
                                    // Advanced only after start succeeds; an IOException leaves
                                    // idx and waiting unchanged.
                                    idx++;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                if (src != null)
                                    StiriSkill.notifyEndOfTitle();
                            }
                        } else {
                            // The next file is not fetched yet, so this step is remembered.
                            // onProgressUpdate, or onPostExecute after a failure, re-runs it with
                            // the same player.
                            waiting = () -> onCompletion(player);
                        }
                    }
                    else {
                        StiriSkill.notifyEndOfTitle();
                    }

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Toggles the shared player and StiriSkill's animator together, and sets the button icon to
     * the action now available: play while paused, pause while playing.
     */
    public static void playPause(ImageView imageView) {
        if (mediaPlayer == null)
            return;
        if( mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (StiriSkill.animator != null)
                StiriSkill.animator.pause();
            imageView.setImageResource(android.R.drawable.ic_media_play);
        }
        else{
            mediaPlayer.start();
            if (StiriSkill.animator != null)
                StiriSkill.animator.resume();
            imageView.setImageResource(android.R.drawable.ic_media_pause);
        }
    }

    /**
     * Same toggle as above, but leaves any icon alone.
     */
    public static void playPause () {
        if( mediaPlayer != null ) {
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (StiriSkill.animator != null)
                    StiriSkill.animator.pause();

            }
            else{
                mediaPlayer.start();
                if (StiriSkill.animator != null)
                    StiriSkill.animator.resume();

            }
        }
    }

    /**
     * Pauses only; a player that is paused or missing is left as it is, so repeated calls change
     * nothing.
     */
    public static void pausePause () {
        if( mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (StiriSkill.animator != null)
                StiriSkill.animator.pause();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Maps a piece's text to its .wav file in the files directory. Text whose canonical path
     * leaves that directory, such as text holding ../ segments, is rejected with an IOException.
     */
    private File audioFile(String text) throws IOException {
        File base = context.getFilesDir();
        File file = new File(base.getPath() + "/" + text + ".wav");
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid audio file name: " + text);
        }
        return file;
    }

    /**
     * Deletes only the direct children whose names contain .wav; subdirectories are not entered.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
        {   String[] mList;
            mList = fileOrDirectory.list();

            for (int i = 0; i < mList.length; i++) {
                if(mList[i].toString().contains(".wav")) {
                    new File(fileOrDirectory, mList[i]).delete();
                }
            }
        }

    }

    @Override
    protected String doInBackground(String... params) {
        try {

            deleteRecursive(new File(context.getFilesDir().getPath().toString()));
            for (int i = 0; i < toBePlayed.size(); i++){
                // A trimmed piece equal to dr in any case is replaced in place by doctor, so the
                // order of pieces is kept.
                if (toBePlayed.get(i).trim().equalsIgnoreCase("dr")) {
                    toBePlayed.remove(i);
                    toBePlayed.add(i,"doctor");
                }
            }
            // -1: not decided yet, 1: waiting bubble must be hidden at first playback, 0: already hidden
            int hintState = -1;
            for (int i = 0; i < toBePlayed.size(); i++) {

                Log.i(TAG, toBePlayed.get(i).trim());
                // Each piece is trimmed and URI-encoded, and the same trimmed text later names its
                // file.
                URL url = new URL("http://tts.assistant.example:8989/generate_voice?token=" + NetworkManager.getToken(context) + "&text=" + Uri.encode(toBePlayed.get(i).trim(), NetworkManager.ALLOWED_URI_CHARS));

                Log.d("XXXXX", url.getHost() + url.getPath());
                InputStream input = new BufferedInputStream(url.openStream());

                // Only the first iteration can change this, and only when src is null, so the
                // bubble hint is sent at most once.
                if(hintState == -1 && src==null) {
                    hintState = 1;
                }

                File file;
                try {
                    file = audioFile(toBePlayed.get(i).trim());
                } catch (IOException e) {
                    // The stream is closed before rethrowing; the outer catch then ends the task
                    // with the error text.
                    input.close();
                    throw e;
                }

                if (!file.exists()) {
                    file.createNewFile();
                }
                OutputStream output = new FileOutputStream(file);

                // Copies the response in 1024-byte chunks until read returns -1 at the end of the
                // stream.
                byte data[] = new byte[1024];
                int count;

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                // Published only after the file is closed, so the main thread never sees a partly
                // written piece.
                publishProgress(context.getFilesDir().getPath().toString() + "/" + toBePlayed.get(i).trim() + ".wav");

                // In StiriSkill mode, piece 0 starts only once the last piece is fetched, so the
                // completion chain never has to wait.
                if(i == (toBePlayed.size() -1)  && src != null)  {
                    setNextMediaForMediaPlayer(mediaPlayer);
                    mediaPlayer.setDataSource(context.getFilesDir().getPath().toString() + "/" + toBePlayed.get(0).trim() + ".wav");
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    firstTimer = mediaPlayer.getDuration();
                }
                else
                    if (src == null) {
                        // When src is null, piece 0 starts once piece 1 is also fetched, which
                        // keeps one piece ready ahead of playback.
                        if(i==1) {
                            setNextMediaForMediaPlayer(mediaPlayer);
                            mediaPlayer.setDataSource(context.getFilesDir().getPath().toString() + "/" + toBePlayed.get(0).trim() + ".wav");
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            if (hintState == 1) {
                                ttsListener.onStart("hideWaitingBubbleSound");
                                hintState = 0;
                            }
                        }
                        else {

                            // With a single piece, i is 0 here, and a new player plays it with a
                            // listener that only notifies ttsListener. For longer lists, this
                            // branch runs at a last index other than 1 and only reinstalls the
                            // chain listener.
                            if(i == (toBePlayed.size() -1)) {
                                setNextMediaForMediaPlayer(mediaPlayer);
                                if (i == 0) {
                                    mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setDataSource(context.getFilesDir().getPath().toString() + "/" + toBePlayed.get(0).trim() + ".wav");
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                    if (hintState == 1) {
                                        ttsListener.onStart("hideWaitingBubbleSound");
                                        hintState = 0;
                                    }
                                    if (src == null) {
                                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer player) {
                                                if (ttsListener != null)
                                                    ttsListener.onCompletion(shouldRecord);
                                            }
                                        });

                                    }
                                }
                            }
                        }
                }
            }

        } catch (Exception e) {
            // Any failure, including a failed download, ends fetching; the returned text goes to
            // onPostExecute.
            e.printStackTrace();
            Log.d( "XXXXX",e.toString());
            return e.toString();
        }

        return null;
    }

    /**
     * s is null when every piece was fetched. Otherwise the speech ends after the pieces fetched
     * before the failure, and the listener hears of it then; a destroyed player ends it silently.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
            if (s != null && src == null && mediaPlayer != null) {
                // Cuts the list down to the pieces already fetched, so idx reaching the new size
                // ends the speech. For example, with 4 pieces and a failure on the third, the list
                // shrinks to 2, and the end of piece 1 notifies the listener.
                toBePlayed.subList(filesToBePlayed.size(), toBePlayed.size()).clear();
                // A parked step now sees idx at the new size and notifies. If no step is parked
                // and the player is not playing, no listener will fire, so the end is reported
                // directly.
                if (waiting != null) {
                    waiting.run();
                } else if (!mediaPlayer.isPlaying() && ttsListener != null) {
                    ttsListener.onCompletion(shouldRecord);
                }
            }
            if(src != null && getShouldContinue()) {
                try {
                    // An IllegalStateException from a player in the wrong state is logged instead
                    // of ending the app.
                    StiriSkill.updateProgressBarInitial(mediaPlayer.getDuration());
                }
                catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Runs on the main thread. waiting is cleared before the parked step runs, because running
        // it may park a new step.
        filesToBePlayed.add(values[0]);
        Runnable next = waiting;
        waiting = null;
        if (next != null)
            next.run();
    }


    public static boolean getShouldContinue() {
        return shouldContinue;
    }

    public static void setShouldContinue(boolean shouldContinue) {
        PlayMedia.shouldContinue = shouldContinue;
    }

}
