/*
 * Animation curve that climbs to about 1, dips to 0.7 and then 0.9 and back, then falls linearly
 * to 0.
 */
package allview.allviewassistant.activities;

import android.view.animation.Interpolator;

class OnSpeekInterpolator implements Interpolator {
    public OnSpeekInterpolator() {
        super();
    }

    public float getInterpolation(float t) {
        // three parabolic segments over scaled time, then a linear tail and a fast drop
        double simpleTime = t * 1.1226;

        // At t = 0.31489 scaled time is about 0.3535 and 8 × 0.3535² ≈ 1.0, which is also where
        // the next two segments start.
        if (t < 0.31489) {
            return (float) (8.0 * simpleTime * simpleTime);

        } else if (t < 0.6599) {
            simpleTime -= 0.54719;
            return (float) (8.0 * simpleTime * simpleTime + 0.7);
        } else if(t < 0.85908) {
            simpleTime -= 0.8526;
            return (float) (8.0 * simpleTime * simpleTime + 0.9);
        } else {
            if(t < 0.9)
                return t;
            else
                return (1 - t) * 10;
        }
    }

}
