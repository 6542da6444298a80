/*
 * Keeps the device's latest location fix and its reverse-geocoded address in static fields and
 * reports them as JSON through getLocation. setContext must run first, because it creates the
 * LocationManager, the listeners and the geocoding callback that every other method uses. Until a
 * fix exists, getLocation drives setup: it asks for location permission, may send the user to the
 * location settings, then marks the helper initialised and calls updateLocation. updateLocation
 * reads last-known fixes and requests live updates when none is recent. Every fix goes through
 * setLocation, which stores it, starts GetAddressTask and stops updates. The host must forward
 * onActivityResult, onResume and onPause.
 */
package com.game.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.game.utils.callback.IGetAddressContext;
import com.game.utils.callback.IPermissionResp;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

    private static String TAG = "LocationHelper";
    //onActivityResult
    private static int REQCODE_SETTING = Constants.getUniqueReqCode();

    private static Activity context = null;
    private static String cbkey = "";
    private static String callback = "";

    /**
     * The cached fix. Once set it is only ever replaced by a newer fix and never cleared.
     */
    private static Location sLocation = null;
    /**
     * Filled asynchronously by GetAddressTask, so for a while it can belong to the previous fix or
     * still be null.
     */
    private static Address sAddress = null;

    private static LocationManager sLocationManager = null;
    /**
     * Set only by onInitFinished, after permission is granted and a provider is enabled.
     * updateLocation returns at once until then.
     */
    private static boolean isInit = false;

    private static LocationListener sLocationListener = null;
    private static GpsStatus.Listener sGpsListener = null;

    private static IGetAddressContext sGetAddressContext = null;

    /**
     * Must be called before any other method here, since they dereference context and
     * sLocationManager without checks. Calling it again replaces the listeners, and an older
     * listener still registered would no longer be removed by removeLocationListener.
     */
    public static void setContext(Activity act) {

        context = act;

        sLocationManager = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);

        sLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged");
                if (location != null) {
                    setLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
                Log.d(TAG, "onStatusChanged: " + i);
                switch(i) {
                    case LocationProvider.OUT_OF_SERVICE:
                        Log.i(TAG, s + " OUT_OF_SERVICE");
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        Log.i(TAG, s + " TEMPORARILY_UNAVAILABLE");
                        break;
                    case LocationProvider.AVAILABLE:
                        Log.i(TAG, s + " AVAILABLE");
                        break;
                }
            }

            @Override
            public void onProviderEnabled(String s) {
                Log.d(TAG, "onProviderEnabled: " + s);
            }

            @Override
            public void onProviderDisabled(String s) {
                Log.d(TAG, "onProviderDisabled: " + s);
            }
        };

        // Registered only below API 24 by onInitFinished, and it only logs.
        sGpsListener = new GpsStatus.Listener(){
            @Override
            public void onGpsStatusChanged(int event) {
                switch (event){
                    case GpsStatus.GPS_EVENT_STARTED:
                        Log.i(TAG,"GPS_EVENT_STARTED");
                        break;

                    case GpsStatus.GPS_EVENT_STOPPED:
                        Log.i(TAG,"GPS_EVENT_STOPPED");
                        break;

                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                        Log.i(TAG,"GPS_EVENT_FIRST_FIX");
                        break;

                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                        Log.i(TAG,"GPS_EVENT_SATELLITE_STATUS");
                        GpsStatus gpsStatus = sLocationManager.getGpsStatus(null);

                        int maxSatellites = gpsStatus.getMaxSatellites();
                        Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                        int count = 0;
                        // Walks the satellites only to log how many there are. The walk stops once
                        // count passes the reported maximum.
                        while (iters.hasNext() && count <= maxSatellites) {
                            iters.next();
                            count ++;
                        }
                        Log.i(TAG,"Found：" + count +" gps satellites");
                        break;
                    default:
                        break;
                }
            }
        };

        // Keeps the first geocoded address. An empty list leaves the previous address in place,
        // and a null list (geocoder failure or null location) only logs a warning.
        sGetAddressContext = new IGetAddressContext() {

            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public void onResult(List<Address> list) {
                Log.d(TAG, "get address response");
                if (list != null) {
                    if (list.size() > 0) {
                        for (int x = 0; x < list.size(); x++) {
                            Log.d(TAG, "getAddress" + x + ":" + list.get(x).toString());
                        }
                        sAddress = list.get(0);
                    }
                } else {
                    Log.w(TAG, "address locate failed");
                }
            }
        };
    }


    /**
     * Codes in the returned JSON: 0 with "longitude", "latitude" and "time" (epoch milliseconds)
     * once a fix is cached, plus the address keys if an address is known. -2 when setup has just
     * been started because initMode > 0. -1 when not set up and initMode <= 0. -3 when set up but
     * no fix yet, which also triggers updateLocation. For example, a first call getLocation(1)
     * returns {"code":-2}, and after a fix arrives the next call returns code 0. Each call with
     * initMode > 0 before setup finishes asks for permission again.
     */
    public static String getLocation(int initMode) {

        JSONObject res = new JSONObject();
        try {
            if (sLocation != null) {
                res.put("code", 0);
                res.put("longitude", sLocation.getLongitude());
                res.put("latitude", sLocation.getLatitude());
                res.put("time", sLocation.getTime());

                if (sAddress != null) {
                    res.put("countryCode", sAddress.getCountryCode());
                    res.put("country", sAddress.getCountryName());
                    res.put("provice", sAddress.getAdminArea());
                    res.put("city", sAddress.getLocality());
                    res.put("street", sAddress.getAddressLine(0));
                    res.put("name", sAddress.getAddressLine(1));
                }

                return res.toString();
            }

            if (!isInit) {
                if (initMode > 0) {
                    res.put("code", -2);
                    init(initMode);
                }
                else {
                    res.put("code", -1);
                }
            }
            else {
                res.put("code", -3);
                updateLocation();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return res.toString();
    }

    /**
     * True only when both location permissions are held and the network or GPS provider is
     * enabled. It is false before setContext, while sLocationManager is still null.
     */
    public static boolean isActive() {

        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        if (Utils.checkPermission(context, permissions)) {
            if (sLocationManager != null) {
                if (sLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                        sLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A mode of 2 suppresses the toast when permission is denied. If permission is granted but
     * both providers are off, the location settings screen opens, falling back to the general
     * settings screen when that activity is missing. If that also fails, nothing happens and setup
     * stays unfinished.
     */
    private static void init(final int mode) {


        //request permissions
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        String msg = context.getString(R.string.location_permission_warning);

        PermissionRequest.requestPermission(permissions, msg, new IPermissionResp() {
            @Override
            public void onPermissionsGranted() {
                Log.d(TAG, "onPermissionsDenied");
                if (sLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                        sLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    onInitFinished();
                    updateLocation();

                } else {
                    Log.w(TAG, "Location Setting is off");

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    try {
                        context.startActivityForResult(intent, REQCODE_SETTING);
                    } catch (ActivityNotFoundException e) {
                        intent.setAction(Settings.ACTION_SETTINGS);
                        try {
                            context.startActivityForResult(intent, REQCODE_SETTING);
                        } catch (Exception ex) {

                        }
                    }
                }
            }

            @Override
            public void onPermissionsDenied(String[] denied_permissions) {
                Log.w(TAG, "onPermissionsDenied");
                if (mode != 2) {
                    String msg = context.getString(R.string.location_permission_warning);
                    Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            @Override
            public void onPermissionsRationaleDenied(String[] permissions) {
                Log.w(TAG, "onPermissionsRationaleDenied");
            }
        });
    }



    /**
     * Checks the providers again after the settings screen closes. If both are still off, a
     * warning is shown and isInit stays false, so a later getLocation with initMode > 0 starts
     * over.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQCODE_SETTING) {
            Log.d(TAG, "onActivityResult: ");
            if (sLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    sLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                onInitFinished();

                updateLocation();
            } else {
                String msg = context.getString(R.string.gps_permission_warning);
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Registers a status callback that only logs: GnssStatus on API 24 and up, the older GpsStatus
     * listener below that. It then marks setup done, which unlocks updateLocation.
     */
    private static void onInitFinished()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sLocationManager.registerGnssStatusCallback(new GnssStatus.Callback() {


                @Override
                public void onStarted() {
                    super.onStarted();
                    Log.i(TAG,"GPS_EVENT_STARTED");
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    Log.i(TAG,"GPS_EVENT_STOPPED");
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    super.onFirstFix(ttffMillis);
                    Log.i(TAG,"GPS_EVENT_FIRST_FIX");
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    super.onSatelliteStatusChanged(status);
                    Log.i(TAG,"GPS_EVENT_SATELLITE_STATUS");
                    int count = status.getSatelliteCount();
                    Log.i(TAG,"Found：" + count +" gps satellites");
                }
            });
        } else {
            sLocationManager.addGpsStatusListener(sGpsListener);
        }

        isInit = true;
    }

    private static void updateLocation() {

        if (!isInit)
            return;

        Log.d(TAG, "update location");
        // Clears any pending request first, so the requests made below do not pile up across
        // calls.
        removeLocationListener();

        // Moves network, then GPS, to the front, so GPS is tried first. For example, enabled
        // [passive, network, gps] becomes [network, passive, gps] and then [gps, network,
        // passive].
        final List<String> providerList = sLocationManager.getProviders(true);
        if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
            providerList.remove(LocationManager.NETWORK_PROVIDER);
            providerList.add(0, LocationManager.NETWORK_PROVIDER);
        }

        if (providerList.contains(LocationManager.GPS_PROVIDER)) {
            providerList.remove(LocationManager.GPS_PROVIDER);
            providerList.add(0, LocationManager.GPS_PROVIDER);
        }

        // The first provider with a non-null last-known fix wins, and the loop stops there.
        for (String type : providerList) {
            Location location = sLocationManager.getLastKnownLocation(type);
            Log.d(TAG, "type:" + type);

            if (location != null) {
                setLocation(location);
                break;
            } else {
                Log.d(TAG, "no data");
            }
        }

        // request fresh updates when there is no fix or it is older than 30 minutes
        if (sLocation == null || (new Date().getTime() - sLocation.getTime() > 1800000)) {
            // requestLocationUpdates without a Looper uses the calling thread's looper, so it is
            // posted to the UI thread, which has one. Each enabled provider is asked for updates
            // at most every 3000 ms, with no minimum distance.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (String type : providerList) {
                        Log.d(TAG, type + " requestLocationUpdates");
                        sLocationManager.requestLocationUpdates(type, 3000, 0, sLocationListener);
                    }
                }
            });
        }
    }

    /**
     * Stores the fix even if it is older than the cached one, starts a new geocoding task for it,
     * and stops all location updates.
     */
    private static void setLocation(Location location) {

        if (location == null)
            return;

        Log.d(TAG, "new location：" + location.toString());
        Log.d(TAG, "time:" + location.getTime());
        Log.d(TAG, "lati:" + location.getLatitude());
        Log.d(TAG, "longi:" + location.getLongitude());

        sLocation = location;

        GetAddressTask task = new GetAddressTask(sGetAddressContext);
        task.execute(location);

        removeLocationListener();
    }

    private static void removeLocationListener() {

        Log.d(TAG, "removeLocationListener");
        sLocationManager.removeUpdates(sLocationListener);
    }

    /**
     * Has no effect until setup has finished, because updateLocation checks isInit.
     */
    public static void onResume() {
        updateLocation();
    }

    /**
     * Relies on setContext having run, since removeUpdates is called on sLocationManager directly.
     */
    public static void onPause() {

        removeLocationListener();
    }

}
