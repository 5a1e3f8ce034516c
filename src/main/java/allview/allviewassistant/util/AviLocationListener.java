/*
 * Callbacks for a location request: a fix with its geocoded address, or a failure.
 */
package allview.allviewassistant.util;

import android.location.Address;
import android.location.Location;

public interface AviLocationListener {
    public void onCompletion(Location location, Address address);

    public void onError();
}
