/*
 * Obtains the device position, turns it into a city name and shares it. Fixes come from the fused
 * provider through a GoogleApiClient or from the platform LocationManager. onLocationChanged
 * stores the coordinates and the geocoded locality under the "avi" preferences, notifies every
 * registered AviLocationListener and then stops further updates. Each request that starts the 10 s
 * timer has a fallback: if no fix arrives first, the timer removes LocationManager updates and
 * falls back to the stored city. The static shouldDisplayWeather flag, set by
 * startLocationUpdatesNoLocation, is cleared by whichever path ends first, so the fullscreen
 * weather is shown once per such request, and updatesRequested keeps setupLocationListener from
 * requesting again while network or GPS updates are pending.
 */
package allview.allviewassistant.util;

import allview.allviewassistant.R;
import allview.allviewassistant.activities.MainActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.PlaceDetectionClient;
import com.google.android.gms.location.places.PlaceLikelihood;
import com.google.android.gms.location.places.PlaceLikelihoodBufferResponse;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AviLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static AviLocationManager ourInstance;

    /**
     * Listeners get onCompletion on a fix, in insertion order; requestUpdates also sends onError
     * when no provider is enabled. Null entries are skipped.
     */
    ArrayList<AviLocationListener> aviLocationListeners = new ArrayList<>();
    /**
     * True while network or GPS updates from LocationManager are pending; set only by the network
     * branch of requestUpdates and by the GPS dialog, and cleared after a geocoded fix.
     */
    boolean updatesRequested = false;
    /**
     * Runs once after 10 000 ms; the tick interval equals the total, so onTick has no work. On
     * finish it removes LocationManager updates, not fused ones, and falls back to the stored
     * city.
     */
    CountDownTimer locationTimeout = new CountDownTimer(10000, 10000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        public void onFinish() {
            locationManager.removeUpdates(AviLocationManager.this);

            getLastKnownLocationNew();
        }
    };

    private GoogleApiClient googleApiClient;
    LocationManager locationManager;
    SharedPreferences sharedPreferences;
    private Location location;
    private LocationRequest locationRequest;
    /**
     * 2 * 3600 * 1000 = 7 200 000 ms, or two hours, used as both the normal and the fastest
     * interval.
     */
    private static final long UPDATE_INTERVAL = 2 * 3600 * 1000;
    private static final long FASTEST_INTERVAL = 2 * 3600 * 1000;
    /**
     * Static and set on the first getInstance; a later call with another context does not replace
     * it.
     */
    static Context myContext;
    private static PlaceDetectionClient mPlaceDetectionClient;
    Geocoder geocoder;
    /**
     * Static, so it outlives a single request; true means the current request should end by
     * showing the fullscreen weather.
     */
    public static boolean shouldDisplayWeather = false;

    /**
     * The first call's context is the one used; later arguments are ignored once the instance
     * exists.
     */
    public static AviLocationManager getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new AviLocationManager(context);
            myContext = context;

        }
        return ourInstance;
    }

    /**
     * With a null context nothing is set up. The client built here is not connected: only
     * setupGoogleApiClient calls connect, and onConnected runs after that.
     */
    private AviLocationManager(Context context) {
        if (context != null) {
            locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            geocoder = new Geocoder(context, Locale.getDefault());

            myContext = context;

            googleApiClient = new GoogleApiClient.Builder(myContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A fix cached by the fused provider is only stored in the location field and listeners
        // are not told of it; fused updates start only when there is no cached fix.
        location = LocationServices.FusedLocationApi.getLastLocation(
                googleApiClient);

        if (location == null) {
            startLocationUpdates();
        }
    }

    /**
     * Retry that runs 5 s after startLocationUpdatesNoLocation rebuilt the client. If the client
     * is still not connected, or location is not permitted, it shows the weather for the stored
     * city instead.
     */
    public void startLocationUpdatesNoLocationSecondStep() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(myContext, "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
        }

        // Without permission nothing is requested, as with a client that is not connected.
        if (googleApiClient.isConnected() && (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                // The timer starts before the request, so the stored-city fallback runs if no fix
                // comes within 10 s.
                locationTimeout.start();
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this::onLocationChanged);
        } else {
            // Only the first path to see the flag shows the weather; resetting it first stops a
            // repeat.
            if (shouldDisplayWeather) {
                shouldDisplayWeather = false;
                Toast.makeText(MyApplication.getAppContext(), "Location required!", Toast.LENGTH_LONG).show();
                showWeatherNow();
            }

        }
    }

    /**
     * Shows the stored city, or the default string when none is stored, then writes the same value
     * back so the key exists afterwards. Example: empty preferences show the default and leave it
     * stored.
     */
    public void showWeatherNow() {
        sharedPreferences = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
        ComandManager.showWeatherFullscreen(sharedPreferences.getString("last_known_location", "Bucuresti"));
        SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        editor.putString("last_known_location", sharedPreferences.getString("last_known_location", "Bucuresti"));
        editor.commit();
    }

    /**
     * Starts a request that should end in the fullscreen weather: it sets shouldDisplayWeather so
     * whichever of the fix, the timeout or the retry ends first shows it once.
     */
    public void startLocationUpdatesNoLocation() {
        shouldDisplayWeather = true;
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(myContext, "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
        }

        // This fast path needs fine permission; with coarse permission alone the call goes to the
        // rebuild-and-retry branch.
        if (googleApiClient.isConnected() && ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this::onLocationChanged);
            locationTimeout.start();
        } else {
            // The timer also starts here. If the rebuild throws, the fallback runs at once and the
            // later timeout finds the flag already cleared.
            locationTimeout.start();
            try {
                setupGoogleApiClient();
                // give the new client time to connect before retrying
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLocationUpdatesNoLocationSecondStep();
                    }
                }, 5000);
            } catch (Exception e) {
                getLastKnownLocationNew();
            }

        }
    }

    /**
     * Requests fused updates only when permission exists and the client is connected. It starts no
     * timer itself, so callers that want a fallback start locationTimeout.
     */
    public void startLocationUpdates() {
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        if (ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(myContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(myContext, "You need to enable permissions to display location !", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without permission, or when the client is not connected, this method requests nothing.
        if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this::onLocationChanged);
        }
    }

    public void setUpdatesRequested(boolean updatesRequested) {
        this.updatesRequested = updatesRequested;
    }

    /**
     * Picks a source: GPS goes through fused updates, otherwise the network provider goes through
     * LocationManager, and with neither it tries fused updates anyway and tells the listeners
     * (onError). Only the network branch sets updatesRequested.
     */
    void requestUpdates() {
        Log.i("avi", "requestUpdates");
        // Without an application context nothing is requested and updatesRequested stays false.
        if (MyApplication.getAppContext() == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MyApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Without permission nothing is requested. The toast appears only once the stored
            // "profile_initial_permission" count is above 3 (for example 4) and stays silent for 0
            // to 3.
            if (MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).getInt("profile_initial_permission", 0)
                            > 3) {
                Toast.makeText(MyApplication.getAppContext(),MyApplication.getAppContext().getResources().getString(R.string.location_permission_required), Toast.LENGTH_LONG).show();

            }


        } else {
            {
                try {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        Log.i("avi", "GPS_PROVIDER");
                        // GPS branch: the fused updates below need a connected client, so without
                        // a connection only the timer's fallback follows.
                        locationTimeout.start();

                        startLocationUpdates();
                    } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        // With "device_joystick_enabled" set to anything but 0, this branch
                        // requests nothing and starts no timer.
                        if (MainActivity.myGetSharedPreferences().getInt("device_joystick_enabled", 0) == 0) {
                            Log.i("avi", "NETWORK_PROVIDER");
                            updatesRequested = true;
                            // Zero minimum time and distance deliver every update; they are
                            // removed by the first geocoded fix or by the timeout.
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                    0,
                                    0, this);
                            locationTimeout.start();
                        }
                    } else {
                        Log.i("avi", "getLastKnownLocationNew");
                        startLocationUpdates();
                        locationTimeout.start();
                        // Listeners hear onError even though fused updates and the timer were just
                        // started, so a later fix can still reach them through onCompletion.
                        for (int i = 0; i < aviLocationListeners.size(); i++) {
                            if (aviLocationListeners.get(i) != null) {
                                aviLocationListeners.get(i).onError();
                            }
                        }
                    }

                } catch (NullPointerException e) {
                    // A null locationManager, as after construction with a null context, lands
                    // here and falls back to the stored city.
                    e.printStackTrace();
                    Log.i("avi", "getLastKnownLocationNew");
                    getLastKnownLocationNew();
                }
            }

        }
    }

    /**
     * Replaces the client and starts connecting. connect returns before the connection is made, so
     * isConnected is still false right after, which is why startLocationUpdatesNoLocation retries
     * 5 s later.
     */
    public void setupGoogleApiClient() {

        if (myContext != null) {
            googleApiClient = new GoogleApiClient.Builder(myContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            googleApiClient.connect();
        }
    }

    /**
     * The listener is added before any request, so it also gets the result of a request already
     * pending; adding the same listener twice notifies it twice.
     */
    public void setupLocationListener(AviLocationListener locationListener) {
        aviLocationListeners.add(locationListener);
        if (!updatesRequested) {

            requestUpdates();
        }
    }

    /**
     * Reads no location: it makes sure a city is stored, writing the default when the key is
     * missing or empty, and shows the weather if the flag is still set. Listeners are not
     * notified.
     */
    private void getLastKnownLocationNew() {
        Log.i("avi", "getLastKnownLocationNew");
        if (MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).getString("last_known_location", "").equalsIgnoreCase("")) {
            SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            editor.putString("last_known_location", "Bucuresti");
            editor.commit();

        }
        if (shouldDisplayWeather) {
            shouldDisplayWeather = false;
            Toast.makeText(MyApplication.getAppContext(), "Location required!", Toast.LENGTH_LONG).show();
            showWeatherNow();
        }
    }

    /**
     * Asks the Places API for likely current places and feeds the first one's coordinates into
     * onLocationChanged as if they were a fix; failures, including those from getResult, are only
     * printed.
     */
    private void getLastKnownLocationGoogle() {
        Log.i("avi", "getLastKnownLocationGoogle");
        final Location bestLocation = new Location("");
        if (myContext != null) {
            mPlaceDetectionClient = Places.getPlaceDetectionClient(myContext, null);
            Task<PlaceLikelihoodBufferResponse> placeResult = mPlaceDetectionClient.getCurrentPlace(null);
            placeResult.addOnCompleteListener
                    (new OnCompleteListener<PlaceLikelihoodBufferResponse>() {
                        @Override
                        public void onComplete(@NonNull Task<PlaceLikelihoodBufferResponse> task) {
                            try {
                                PlaceLikelihoodBufferResponse likelyPlaces = task.getResult();


                                for (PlaceLikelihood placeLikelihood : likelyPlaces) {
                                    if (bestLocation != null) {
                                        bestLocation.setLatitude(placeLikelihood.getPlace().getLatLng().latitude);
                                        bestLocation.setLongitude(placeLikelihood.getPlace().getLatLng().longitude);

                                        onLocationChanged(bestLocation);
                                        break;
                                    }
                                }
                                // The likelihood buffer is released once the loop ends, whether or
                                // not a place was found.
                                likelyPlaces.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * Picks the last known fix with the smallest accuracy radius among the enabled providers.
     * Example: GPS at 20 m and network at 500 m gives the GPS fix.
     */
    private Location getLastKnownLocation() {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }

        // With no provider fix, the coordinates stored by onLocationChanged are used; a stored
        // latitude of 0, which is also the default when none is stored, yields null.
        if (bestLocation == null) {
            try {
                SharedPreferences sharedPreferences = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE);
                bestLocation = new Location("");
                bestLocation.setLatitude(sharedPreferences.getFloat("last_location_lat", 0));
                bestLocation.setLongitude(sharedPreferences.getFloat("last_location_lng", 0));
                if (sharedPreferences.getFloat("last_location_lat", 0) == 0) {
                    bestLocation = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bestLocation;
    }

    /**
     * Does nothing when GPS is on; otherwise asks the user through a dialog that back presses and
     * outside taps cannot dismiss.
     */
    public void buildAlertMessageNoGps(Activity activity) {
        final android.location.LocationManager manager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if (manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
            return;
        final AlertDialog.Builder builder =  new AlertDialog.Builder(activity);
        builder.setMessage(MyApplication.getAppContext().getResources().getString(R.string.gps_activeaza_locatia))
                .setCancelable(false)
                .setPositiveButton(MyApplication.getAppContext().getResources().getString(R.string.da), new DialogInterface.OnClickListener() {
                    @SuppressLint("MissingPermission")
                    public void onClick(final DialogInterface dialog, final int id) {

                        // Opening settings and requesting GPS updates happen together, so updates
                        // are registered before the user enables GPS; no timer is started on this
                        // path.
                        MyApplication.getAppContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        updatesRequested = true;
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, AviLocationManager.this);
                    }
                });
        builder.setNegativeButton(MyApplication.getAppContext().getResources().getString(R.string.nu), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Suspension and connection failure are ignored; a request left without a fix ends only
     * through the timer, where one was started.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    @Override
    public void onLocationChanged(Location location) {

        // Coordinates are stored before geocoding, so getLastKnownLocation can reuse them even
        // when geocoding fails.
        SharedPreferences.Editor editor = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
        editor.putFloat("last_location_lat", (float) location.getLatitude());
        editor.putFloat("last_location_lng", (float) location.getLongitude());
        editor.commit();

        try {
            List<Address> addresses = null;

            // An IOException from the geocoder, or no address found for the fix, skips everything
            // below. No locality is stored, listeners are not notified and the timeout keeps
            // running, so its fallback still fires.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);


            SharedPreferences.Editor lastLocationEditor = MyApplication.getAppContext().getSharedPreferences("avi", Context.MODE_PRIVATE).edit();
            // Same "avi" file as the editor above; after the commit below, reads through it see
            // the new city.
            sharedPreferences = myContext.getSharedPreferences("avi", Context.MODE_PRIVATE);

            // Example: a locality of "Cluj" is stored as is; a null locality keeps the stored
            // city, or writes the default when none exists.
            if (addresses.get(0).getLocality() != null) {
                lastLocationEditor.putString("last_known_location", addresses.get(0).getLocality().toString());
            } else {
                Toast.makeText(MyApplication.getAppContext(), "Location required!", Toast.LENGTH_LONG).show();
                lastLocationEditor.putString("last_known_location", sharedPreferences.getString("last_known_location", "Bucuresti"));
            }
            lastLocationEditor.commit();
            // The weather screen and the notification both use the city just committed.
            if (shouldDisplayWeather) {
                shouldDisplayWeather = false;
                showWeatherNow();
                NotificationsManager.sendWeatherNotification(sharedPreferences.getString("last_known_location", "Bucuresti"));
            }
            for (int i = 0; i < aviLocationListeners.size(); i++) {
                if (aviLocationListeners.get(i) != null) {
                    // Each listener gets the raw fix and the first geocoded address.
                    aviLocationListeners.get(i).onCompletion(location, addresses.get(0));
                }
            }

            // Cancelling the timeout stops the fallback from running after a successful fix. The
            // network or GPS updates end with it, and a later listener requests them again.
            locationTimeout.cancel();
            locationManager.removeUpdates(this);
            updatesRequested = false;
            // After this, startLocationUpdates finds the client unconnected and requests nothing
            // until setupGoogleApiClient connects a new one.
            googleApiClient.disconnect();
        } catch (IOException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

    }

    /**
     * Provider status changes are ignored; only onLocationChanged acts.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
