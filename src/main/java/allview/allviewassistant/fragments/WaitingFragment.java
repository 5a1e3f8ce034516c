/*
 * Shows three dots that bounce in a wave while the assistant waits. Each dot's container gets a
 * four-step top-padding animation, staggered by 100 ms between dots. startHandler replays them
 * every second until shouldRun is cleared or three seconds have passed since construction, then
 * asks MainActivity to remove the waiting bubble. The views and the start time are static, so the
 * newest instance's values are the ones used.
 */
package allview.allviewassistant.fragments;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class WaitingFragment extends Fragment {

    /**
     * Checked once per second, so setting it false stops the loop at the next tick. Note that
     * startHandler sets it back to true each time it runs.
     */
    public static boolean shouldRun = true;

    private static ImageView shapeOne, shapeTwo, shapeThree;
    private static LinearLayout linearLayoutOne, linearLayoutTwo, linearLayoutThree;
    /**
     * Every constructor call overwrites this, which restarts the three-second window.
     */
    private static long currentTime;

    public WaitingFragment() {
        // Required empty public constructor
        this.currentTime = System.currentTimeMillis();
    }

    /**
     * Builds one container's sequence: hold at its current top padding for time1 ms, move to 5
     * over time2, return to the start value over time3, then hold for time4. The start value is
     * read when the set is built, not when it plays.
     */
    private AnimatorSet setTimes(final LinearLayout linearLayout, int time1, int time2, int time3, int time4){
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator valueAnimator1 = ValueAnimator.ofInt(linearLayout.getPaddingTop(), linearLayout.getPaddingTop());
        valueAnimator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                linearLayout.setPadding(0, value, 0, 0);
            }
        });
        valueAnimator1.setDuration(time1);

        ValueAnimator valueAnimator2 = ValueAnimator.ofInt(linearLayout.getPaddingTop(), 5);
        valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                linearLayout.setPadding(0, value, 0, 0);
            }
        });
        valueAnimator2.setDuration(time2);

        ValueAnimator valueAnimator3 = ValueAnimator.ofInt(5, linearLayout.getPaddingTop());
        valueAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                linearLayout.setPadding(0, value, 0, 0);
            }
        });
        valueAnimator3.setDuration(time3);

        ValueAnimator valueAnimator4 = ValueAnimator.ofInt(linearLayout.getPaddingTop(), linearLayout.getPaddingTop());
        valueAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                linearLayout.setPadding(0, value, 0, 0);
            }
        });

        valueAnimator4.setDuration(time4);

        animatorSet.playSequentially(valueAnimator1, valueAnimator2, valueAnimator3, valueAnimator4);
        return animatorSet;
    }

    private void startHandler(){
        shouldRun = true;
        // Each dot's durations add up to 1000 ms (0+300+300+400, 100+300+300+300,
        // 200+300+300+200). This matches the one-second repost, while the 0, 100 and 200 ms leads
        // create the wave.
        AnimatorSet setOne = setTimes(linearLayoutOne, 0, 300, 300, 400);
        AnimatorSet setTwo = setTimes(linearLayoutTwo, 100, 300, 300, 300);
        AnimatorSet setThree = setTimes(linearLayoutThree, 200, 300, 300, 200);

        setOne.start();
        setTwo.start();
        setThree.start();

        final Handler handler = new Handler();
        setOne.start();
        setTwo.start();
        setThree.start();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Example: for a fragment built at time 0, the ticks near 1, 2 and 3 seconds
                // replay the animation while the elapsed time is at most 3000 ms. The first tick
                // past 3000 ms removes the bubble.
                if (shouldRun && System.currentTimeMillis() - currentTime <= 3000) {
                    startHandler();
                } else {
                    MainActivity.destroyWaitingBubble();
                }

            }
        };
        handler.postDelayed(runnable, 1000);
    }

    public void startAnimationNow() {
        startHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_waiting, container, false);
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
     * In the white theme all three dots get the red background; otherwise the layout's own
     * backgrounds stay. Requires an attached activity.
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
