/*
 * Shows three dots that light up in turn while sound is awaited. setTimes greys one dot, schedules
 * its themed colour to return after a delay, and schedules the same step for the next dot. This
 * gives an endless cycle of one, two, three, one on the shared main-thread handler. The chain runs
 * until shouldRun is set false, and startHandler drops any pending steps before starting again
 * from the first dot.
 */
package allview.allviewassistant.fragments;

import allview.allviewassistant.R;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class WaitingSoundFragment extends Fragment {

    /**
     * Read at the start of every step, so clearing it ends the chain after at most one more colour
     * restore.
     */
    public static boolean shouldRun = true;

    private static ImageView shapeOne, shapeTwo, shapeThree;
    private static LinearLayout linearLayoutOne, linearLayoutTwo, linearLayoutThree;
    private static long currentTime;
    /**
     * Static like the views, so the steps of every instance are posted here and one chain runs at
     * a time.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Writes the construction time into the static field shared by all instances.
     */
    public WaitingSoundFragment() {
        this.currentTime = System.currentTimeMillis();
    }

    /**
     * Static, so any code can stop the chain without holding a reference to the fragment.
     */
    public static void setShouldRun(boolean value){
        shouldRun = value;
    }

    public boolean getShouldRun(){
        return shouldRun;
    }

    /**
     * Both runnables use the same delay, and the restore is posted first. So after the delay the
     * current dot gets its colour back just before the next dot turns grey. A noOfShape of 0 moves
     * to shapeTwo, 1 moves to shapeThree, and anything else wraps to shapeOne with 0.
     */
    private void setTimes(final ImageView shape, final int millisAfter, final int noOfShape){
        if (getShouldRun()) {
            shape.setBackgroundResource(R.drawable.gray_circle_full_shape);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The white theme restores red; any other theme, a detached fragment or an
                        // error restores white.
                        if (getActivity() != null) {
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("avi", Context.MODE_PRIVATE);
                            String theme_name = sharedPreferences.getString("theme_name", "");

                            if (theme_name.equalsIgnoreCase("white")) {
                                shape.setBackgroundResource(R.drawable.red_circle_full_shape);
                            } else {
                                shape.setBackgroundResource(R.drawable.white_circle_full_shape);
                            }
                        } else {
                            shape.setBackgroundResource(R.drawable.white_circle_full_shape);
                        }
                    } catch (Exception e){
                        shape.setBackgroundResource(R.drawable.white_circle_full_shape);
                    }
                }
            }, millisAfter);

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (noOfShape == 0){
                        setTimes(shapeTwo, millisAfter, noOfShape + 1);
                    } else if (noOfShape == 1){
                        setTimes(shapeThree, millisAfter,noOfShape + 1);
                    } else {
                        setTimes(shapeOne,millisAfter, 0);
                    }
                }
            };
            handler.postDelayed(runnable, millisAfter);
        }
    }

    private void startHandler(){
        // Sets the flag again, since setShouldRun(false) may have cleared it, and drops the steps
        // of an earlier chain, e.g. of a view created before, before starting at the first dot.
        shouldRun = true;
        handler.removeCallbacksAndMessages(null);

        // 250 ms per dot, so a full round of three dots takes 750 ms.
        setTimes(shapeOne, 250, 0);
    }

    public void startAnimationNow() {
        startHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_waiting_sound, container, false);
        shapeOne = view.findViewById(R.id.shape_one);
        shapeTwo = view.findViewById(R.id.shape_two);
        shapeThree = view.findViewById(R.id.shape_three);

        linearLayoutOne = view.findViewById(R.id.shape_one_layout);
        linearLayoutTwo = view.findViewById(R.id.shape_two_layout);
        linearLayoutThree = view.findViewById(R.id.shape_three_layout);

        updateUiForSelectedTheme(view);
        startAnimationNow();
        return view;
    }

    /**
     * Sets the starting dot colours: red in the white theme, the layout's defaults otherwise.
     * Requires an attached activity.
     */
    void updateUiForSelectedTheme(View view) {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("avi", Context.MODE_PRIVATE);
        String theme_name = sharedPreferences.getString("theme_name", "");

        if (theme_name.equalsIgnoreCase("white")) {
            ImageView dot_1 = view.findViewById(R.id.shape_one);
            dot_1.setBackgroundResource(R.drawable.red_circle_full_shape);
            ImageView dot_2 = view.findViewById(R.id.shape_two);
            dot_2.setBackgroundResource(R.drawable.red_circle_full_shape);
            ImageView dot_3 = view.findViewById(R.id.shape_three);
            dot_3.setBackgroundResource(R.drawable.red_circle_full_shape);
        }
    }
}
