/*
 * Drives LocationHelper from a cold start to a located address under Robolectric: a first query
 * fails, a second one with both providers off asks for both location permissions and then opens
 * the location settings screen. After the settings screen returns, LocationHelper becomes active.
 * The shadowed geocoder turns the GPS reading into an address, which shows up later in the JSON
 * that getLocation returns. The test also checks that location listeners are removed on pause and
 * added again on resume.
 */
package com.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.game.AppTestBase;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Installing the geocoder shadow for the whole class means address lookup never needs a real
 * geocoding backend.
 */
@Config(shadows = LocationHelperTest.ShadowGeocoderService.class)
public class LocationHelperTest extends AppTestBase {

    /** The geocoding service: every point is in Manila. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderService {
        /**
         * Coordinates and maxResults are ignored, so any reading resolves to this single address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setCountryCode("PH");
            address.setLocality("Manila");
            address.setAddressLine(0, "1 Rizal Avenue");
            return List.of(address);
        }
    }

    @Test
    public void fixWithAddressAfterTheSettingsScreen() throws Exception {
        assertFalse(LocationHelper.isActive());
        // Before anything is set up, getLocation with argument 0 answers with code -1.
        assertEquals(-1, new JSONObject(LocationHelper.getLocation(0)).getInt("code"));

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers disabled, argument 1 answers code -2 and leaves a permission request
        // queued.
        assertEquals(-2, new JSONObject(LocationHelper.getLocation(1)).getInt("code"));
        // The queued request must run before answerPermissions can answer it; the answers follow
        // the order fine, then coarse.
        idle();
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // Granting both permissions is not enough while every provider is still off.
        assertFalse(LocationHelper.isActive());

        // Location is off: its settings screen opens, and the user turns GPS on there.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(14.6);
        fix.setLongitude(121.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Delivering the settings result makes the helper look at the providers again, and GPS now
        // has a recent last-known reading.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(LocationHelper.isActive());

        // The address arrives after the coordinates, so the test polls until the JSON carries a
        // city.
        waitUntil(() -> LocationHelper.getLocation(1).contains("city"));
        JSONObject location = new JSONObject(LocationHelper.getLocation(1));
        assertEquals(0, location.getInt("code"));
        assertEquals(14.6, location.getDouble("latitude"), 1e-9);
        assertEquals("Manila", location.getString("city"));
        assertEquals("1 Rizal Avenue", location.getString("street"));

        // With the fix grown old, updates run while the game is in front and stop while it is paused.
        fix.setTime(System.currentTimeMillis() - 3600000);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        controller.pause();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        controller.resume();
        assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }
}
