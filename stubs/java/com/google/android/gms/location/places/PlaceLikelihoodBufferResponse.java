// Stand-in for Google Places SDK (com.google.android.gms.location.places.
// PlaceLikelihoodBufferResponse, play-services-places): the likely places around the device, to
// be released after reading.
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceLikelihoodBufferResponse implements Iterable<PlaceLikelihood> {

    private final List<PlaceLikelihood> likelihoods = new ArrayList<>();

    PlaceLikelihoodBufferResponse() {
    }

    @Override
    public Iterator<PlaceLikelihood> iterator() {
        return likelihoods.iterator();
    }

    public void release() {
        likelihoods.clear();
    }
}
