/*
 * Stops any speech and hotword listening, then after a short delay starts voice recording with a
 * pulsing animation on two button images. Both record overloads destroy the hotword recognizer,
 * cancel TTS and destroy the shared PlayMedia player. They then post the start of recording 500 ms
 * later. The first overload keeps the image views in static fields so the animation can use them.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class RecordManager {

    private static VoiceManager voiceManager;
    private static ImageView mAllviewButtonBg;
    private static ImageView mAllviewButtonBg2;

    /**
     * Does nothing unless at least one flag is true; the three flags are not told apart. new
     * Handler() binds to the calling thread's Looper, so this must be called on a thread that has
     * one.
     */
    public static void record(ImageView aviButton, ImageView background, boolean shouldClearQueue, boolean shouldDestroyHotwordRecognizer, boolean shouldCancelTTS) {
        mAllviewButtonBg = aviButton;
        mAllviewButtonBg2 = background;

        voiceManager = VoiceManager.getInstance();

        if(shouldClearQueue || shouldDestroyHotwordRecognizer || shouldCancelTTS) {
            HotWordRecognizer.getInstance().destroy();
            TTS.getInstance().cancel();

            PlayMedia.DestroyMediaPlayer();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAnimation();
                    MainActivity.hideWaitingBubbleSoundRecordManager();
                    voiceManager.startRecording();
                }
            }, 500);
        }

    }

    /**
     * Does not set the image views, so startAnimation uses those from an earlier call of the other
     * overload and needs that call to have happened.
     */
    public static void record(boolean shouldClearQueue, boolean shouldDestroyHotwordRecognizer, boolean shouldCancelTTS) {

        voiceManager = VoiceManager.getInstance();
        if(shouldClearQueue || shouldDestroyHotwordRecognizer || shouldCancelTTS) {
            HotWordRecognizer.getInstance().destroy();
            TTS.getInstance().cancel();
            PlayMedia.DestroyMediaPlayer();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAnimation();
                    MainActivity.hideWaitingBubbleSoundRecordManager();
                    voiceManager.startRecording();
                }
            }, 500);
        }
    }

    public static void startAnimation() {

        mAllviewButtonBg.setImageResource(R.drawable.circle_call_around);
        RecordManager.scaleView(mAllviewButtonBg, (float) 0.6, (float) 0.75, 1000, new RecordManager.OnListenInterpolator());

        mAllviewButtonBg2.setImageResource(R.drawable.circle_call_around);
        RecordManager.scaleView(mAllviewButtonBg2, (float) 0.6, (float) 0.82, 1000, new RecordManager.OnListenInterpolator());

    }

    /**
     * Scales about the view's centre and repeats 2000 / time times using integer division. A time
     * of 1000 gives 2 repeats, 3 runs in all; any time above 2000 gives none.
     */
    public static void scaleView(View v, float startScale, float endScale, long time, Interpolator interpolator) {

        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setRepeatCount((int) (2000 / time));
        anim.setInterpolator(interpolator);
        anim.setDuration(time);

        v.startAnimation(anim);

    }


    /**
     * Maps progress t to a pulse: linear up to 0.5 at t 0.5, held at 0.5 until t 0.65, rising to
     * 0.75 at t 0.9, then jumping to 1 and falling to 0 at t 1. With scales 0.6 to 0.75, the full
     * 0.75 scale is reached only at t 0.9.
     */
    static class OnListenInterpolator implements Interpolator
    {
        public OnListenInterpolator() {}

        @Override
        public float getInterpolation(float t)
        {
            if( t < 0.5)
                return t;
            if( t < 0.65)
                return (float) 0.5;
            if( t < 0.9)
                return t - (float) 0.15;

            return (1 - t) *  10;

        }
    }

}
