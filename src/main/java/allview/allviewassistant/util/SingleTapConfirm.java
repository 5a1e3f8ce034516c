/*
 * Gesture listener that reports every single tap as handled when the finger lifts.
 */
package allview.allviewassistant.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }
}
