/*
 * Horizontal scroll view that only scrolls while enabled through setScrolling and that, on each
 * finger lift, snaps to a whole page one screen width wide. enableScrolling gates both
 * interception and touch handling, and is cleared on every ACTION_UP, so each drag needs a fresh
 * setScrolling(true). The snap runs only once setScreenWidth has given a positive width. It
 * records the page in last_screen and in a static flag read through getIsInLeftScreen. On page 0
 * it may schedule a refresh of LeftScreenFragment, based on that fragment's static flags.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.fragments.LeftScreenFragment;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    /**
     * Starts false, so drags are ignored until setScrolling(true).
     */
    private boolean enableScrolling = false;
    int screenWidth = 0;
    /**
     * Index of the page the view last snapped to; starts at 1, one screen width right of page 0.
     */
    int last_screen = 1;
    /**
     * Static, so every instance shares it and callers can read it without a view reference.
     */
    private static boolean isInLeftScreen = false;

    public CustomHorizontalScrollView(Context context) {
        super(context);

    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // When disabled, returning false leaves events to the children; an
        // IllegalArgumentException from the superclass is printed and also ends in false.
        if(scrollingEnabled()) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Don't do anything with intercepted touch events if we're not scrolling
        return false;
    }

    public void setIsInLeftScreen(boolean left){
        isInLeftScreen = left;
    }

    public static boolean getIsInLeftScreen(){
        return isInLeftScreen;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Bound to the thread handling the touch, so the delayed refresh below runs on that same
        // thread.
        final Handler handler = new Handler();
        if (ev.getAction() == MotionEvent.ACTION_UP) {

            if(screenWidth > 0) {
                // Posted so the scroll position is read after this ACTION_UP has also gone through
                // super.onTouchEvent below.
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        int scrollX = getScrollX();
                        int featureWidth = screenWidth;
                        float currentScreenFloat = scrollX / (float) featureWidth;
                        // shift by a quarter screen so a short drag already snaps to the neighbouring screen
                        if (currentScreenFloat > last_screen && currentScreenFloat < last_screen + 1) {
                            currentScreenFloat += 0.25;
                        } else if (currentScreenFloat < last_screen && currentScreenFloat > last_screen - 1) {
                            currentScreenFloat -= 0.25;
                        }
                        // Worked example with width 1000 and last_screen 1: scrollX 1300 gives 1.3
                        // + 0.25 = 1.55, rounding to page 2; scrollX 1200 gives 1.45, back to page
                        // 1; scrollX 700 gives 0.45, page 0.
                        int currentScreen = Math.round(currentScreenFloat);
                        smoothScrollTo(currentScreen * featureWidth, 0);
                        last_screen = currentScreen;
                        if(currentScreen == 0){
                            setIsInLeftScreen(true);
                        }else{
                            setIsInLeftScreen(false);
                        }

                        // Both LeftScreenFragment flags are reset inside the delayed task, so
                        // later landings on page 0 skip the refresh until one of them changes
                        // again; the refresh runs 750 ms after the snap starts.
                        if (currentScreen == 0 && (LeftScreenFragment.getShouldUpdateLeftScreen() || !LeftScreenFragment.getIsInInitialView())) {
                            if (LeftScreenFragment.getInstance() != null) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LeftScreenFragment.setIsInInitialView(true);
                                        LeftScreenFragment.setShouldUpdateLeftScreen(false);
                                        LeftScreenFragment.getInstance().refreshView();
                                    }
                                }, 750);

                            }
                        }
                    }
                });
            }


            // The lift is still passed to the superclass even though scrolling is now off for the
            // next gesture.
            enableScrolling = false;
            return super.onTouchEvent(ev);
        }
        // Do nothing with the touch event if we're not scrolling
        if(scrollingEnabled()) {
            return super.onTouchEvent(ev);
        } else
            return false;
    }

    private boolean scrollingEnabled() {
        return enableScrolling;
    }


    public void setScrolling(boolean enable) {
        enableScrolling = enable;
    }

    /**
     * Until this is set to a value above zero, a lift does not snap to a page.
     */
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }
}
