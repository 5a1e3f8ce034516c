// Stand-in for Google Places SDK (com.google.android.gms.location.places.PlacesOptions,
// play-services-places): client options; the app passes none.
package com.google.android.gms.location.places;

public final class PlacesOptions {

    private PlacesOptions() {
    }
}
