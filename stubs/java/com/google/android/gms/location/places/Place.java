// Stand-in for Google Places SDK (com.google.android.gms.location.places.Place,
// play-services-places): a place and its coordinates.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
