/*
 * Keeps one shared tracker that connects a Google API client for location services and, once
 * connected, asks the fused provider for periodic high-accuracy fixes. Control runs start,
 * trackLocation, connect, then onConnected, startLocationUpdate and finally locationCallback. Each
 * fix is put in the static myLocation and its latitude and longitude are saved as preference
 * strings. stop removes the callback and disconnects.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import permission.AppPermission;

import srimax.outputmessenger.MyApplication;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Created once, with the context of the first start call; later contexts passed to start are
     * ignored.
     */
    private static LocationTracker locationTracker;

    private Context myContext;
    private GoogleApiClient googleApiClient;
    private Location mLocation;

    public static Location myLocation;
    private LocationRequest mLocationRequest;
    // Location updates intervals in milliseconds
    private final long UPDATE_INTERVAL = 2 * 60 * 1000; /* 2 minutes */
    private final long FASTEST_INTERVAL = 1 * 60 * 1000; /* 1 minute */
    /**
     * Zero means no fix has arrived yet, which makes trackLocation connect at once.
     */
    private long last_tracked_time_in_millis;

    public static void start(Context context)
    {
        if(locationTracker == null)
        {
            locationTracker = new LocationTracker(context);
        }
        // Calling start again while connected does nothing, so repeated calls never reconnect or
        // re-request updates.
        if(!locationTracker.isConnected()){
            locationTracker.trackLocation();
        }
    }

    public static void stop(){
        // Calling stop before any start, or while disconnected, is a no-op.
        if(locationTracker != null && locationTracker.isConnected()){
            locationTracker.stopTrackLocation();
        }
    }

    public LocationTracker(Context context){
        myContext = context;
        last_tracked_time_in_millis = 0;
        googleApiClient = new GoogleApiClient.Builder(myContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
    }

    private boolean isConnected(){
        return googleApiClient.isConnected();
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(myContext);
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    private void trackLocation()
    {
        if(last_tracked_time_in_millis == 0)
        {
            connect();
        } else{
            // Elapsed time is truncated to whole minutes, so 8 minutes 59 seconds gives 8, which
            // is not above 8; a reconnect needs at least 9 whole minutes since the last fix.
            long diff_in_in_minute = ((System.currentTimeMillis()-last_tracked_time_in_millis)/1000)/60;
            if(diff_in_in_minute > 8){
                connect();
            }
        }
    }
    private void connect()
    {
        // Without location permission or Play Services the client never connects, onConnected
        // never fires and no updates start.
        if(AppPermission.isLocationPermissionEnabled(myContext))
        {
            if(!checkPlayServices()){
                return;
            }
            googleApiClient.connect();
        }
    }

    private void stopTrackLocation()
    {
        // The callback is removed before disconnecting; any exception from either step is
        // swallowed.
        try {
            stopLocationUpdate();
            googleApiClient.disconnect();
        } catch (Exception e){}
    }
    @Override
    public void onConnectionFailed(ConnectionResult arg0) {

    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Updates are requested only here, so nothing is tracked until the client reports a
        // connection.
        startLocationUpdate();
    }

    private void startLocationUpdate()
    {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY); // HIGH POWER CONSUME
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // Updates come about every 2 minutes but never closer than 1 minute apart, even when other
        // requests produce fixes sooner.
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        FusedLocationProviderClient mLocationProviderClient = LocationServices.getFusedLocationProviderClient(myContext);
        // Callbacks are delivered on the looper of the thread running onConnected.
        mLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
    }

    private void stopLocationUpdate(){
        FusedLocationProviderClient mLocationProviderClient = LocationServices.getFusedLocationProviderClient(myContext);
        mLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the newest location of a batched result is kept; a null result changes nothing.
            final Location location = locationResult.getLastLocation();
            if(location != null)
            {
                // The shared fields and preferences are written on a new thread per fix, off the
                // callback's looper thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        myLocation = location;
                        last_tracked_time_in_millis = System.currentTimeMillis();

                        MyApplication.appInstance.saveToPreference("pref_location_lattitude", ""+ myLocation.getLatitude());
                        MyApplication.appInstance.saveToPreference("pref_location_longitude", ""+ myLocation.getLongitude());

                    }
                });
                thread.start();
            }
        }
    };
}
