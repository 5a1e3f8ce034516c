// Stand-in for Google Places SDK (com.google.android.gms.location.places.Places,
// play-services-places), which is not served: the entry point to the place detection client.
package com.google.android.gms.location.places;

import android.content.Context;

public class Places {

    private Places() {
    }

    public static PlaceDetectionClient getPlaceDetectionClient(Context context, PlacesOptions options) {
        return new PlaceDetectionClient(context);
    }
}
