/*
 * Animation curve: output follows input to 0.5, holds there until 0.65, climbs to 0.75 by 0.9,
 * then drops from 1 to 0.
 */
package allview.allviewassistant.activities;

import android.view.animation.Interpolator;

class OnListenInterpolator implements Interpolator {
    public OnListenInterpolator() {
        super();
    }

    public float getInterpolation(float input) {
        if(input < 0.5)
               return input;
        else if(input < 0.65) {
                return 0.5f;
        } else if(input < 0.9) {
            return input - 0.15f;
        } else {
            return (1 - input) * 10;
        }
    }

}
