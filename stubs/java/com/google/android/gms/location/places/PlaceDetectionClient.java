// Stand-in for Google Places SDK (com.google.android.gms.location.places.PlaceDetectionClient,
// play-services-places). Place detection runs in the Google Play services app, which is absent
// here, so getCurrentPlace answers a failed Task (ApiException, API_NOT_CONNECTED) and no place.
package com.google.android.gms.location.places;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlaceDetectionClient {

    PlaceDetectionClient(Context context) {
    }

    public Task<PlaceLikelihoodBufferResponse> getCurrentPlace(PlaceFilter filter) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
