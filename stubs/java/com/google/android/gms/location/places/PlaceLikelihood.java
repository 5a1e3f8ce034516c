// Stand-in for Google Places SDK (com.google.android.gms.location.places.PlaceLikelihood,
// play-services-places): one place and how likely the device is there.
package com.google.android.gms.location.places;

public interface PlaceLikelihood {

    Place getPlace();
}
