/*
 * Checks that NetworkStatusHelper follows connectivity broadcasts. While the activity is resumed,
 * each change is sent to the registered callback; while it is paused, getStatus still changes but
 * no message is sent.
 */
package com.game.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.game.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkStatusHelperTest extends AppTestBase {

    /**
     * A negative type stands for no active network, which is set as null NetworkInfo.
     */
    private void connect(ConnectivityManager manager, int type) {
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void connectivityChangesReachTheGameWhileResumed() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkStatusHelper.register("{\"callback\":\"Net\",\"cbkey\":\"onNetwork\"}");
        connect(manager, ConnectivityManager.TYPE_WIFI);
        assertEquals("Net.onNetwork: {\"type\":\"NETWORK_WIFI\"}", lastGameMessage());
        connect(manager, ConnectivityManager.TYPE_MOBILE);
        assertEquals("NETWORK_MOBILE", NetworkStatusHelper.getStatus());
        assertEquals("Net.onNetwork: {\"type\":\"NETWORK_MOBILE\"}", lastGameMessage());

        controller.pause();
        connect(manager, -1);
        assertEquals("NETWORK_NO", NetworkStatusHelper.getStatus());
        // After the pause, the last game message is still the mobile one from before the pause.
        assertEquals("Net.onNetwork: {\"type\":\"NETWORK_MOBILE\"}", lastGameMessage());
    }
}
