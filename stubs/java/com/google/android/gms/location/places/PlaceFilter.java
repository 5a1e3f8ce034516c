// Stand-in for Google Places SDK (com.google.android.gms.location.places.PlaceFilter,
// play-services-places): which places getCurrentPlace may return; the app passes none.
package com.google.android.gms.location.places;

public final class PlaceFilter {

    private PlaceFilter() {
    }
}
