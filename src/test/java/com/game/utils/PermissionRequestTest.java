/*
 * Exercises PermissionRequest through a recorder that lists each callback in order. It covers a
 * plain grant, a denial, a cancelled request, and an already granted permission. It also covers
 * the rationale dialog with its two buttons, and the settings screens for app details, unknown
 * sources and notifications, including the older-SDK branch.
 */
package com.game.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.game.AppTestBase;
import com.game.utils.callback.IPermissionResp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class PermissionRequestTest extends AppTestBase {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * Filled by recorder in the order the callbacks fire; the tests compare against the whole
     * list.
     */
    private final List<String> answers = new ArrayList<>();

    private final IPermissionResp recorder = new IPermissionResp() {
        @Override
        public void onPermissionsGranted() {
            answers.add("granted");
        }

        @Override
        public void onPermissionsDenied(String[] permissions) {
            answers.add("denied " + String.join(",", permissions));
        }

        @Override
        public void onPermissionsRationaleDenied(String[] permissions) {
            answers.add("rationale denied " + String.join(",", permissions));
        }
    };

    /**
     * The idle call lets any request or dialog that requestPermission posted actually appear
     * before a test answers it.
     */
    private void request(String rationale) {
        PermissionRequest.requestPermission(CAMERA, rationale, recorder);
        idle();
    }

    @Test
    public void grantedDeniedAndInterrupted() {
        request("");
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        request("");
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // An interrupted request comes back with empty arrays: a cancellation.
        request("");
        // Null results are sent for the last request code, and the recorder reports them as a
        // denial of CAMERA.
        dispatchPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, null);
        // Each code answers once.
        answerPermissions(PackageManager.PERMISSION_GRANTED);

        // Once granted up front, the next request calls onPermissionsGranted without an answer
        // step, giving the fourth entry.
        grant(Manifest.permission.CAMERA);
        request("");
        assertEquals(List.of("granted", "denied android.permission.CAMERA", "denied android.permission.CAMERA", "granted"), answers);
    }

    @Test
    public void rationaleDialog() {
        // With a rationale due, a dialog showing the given text comes first, and the system
        // request is not made yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        request("The camera takes your photo.");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The camera takes your photo.", shadowOf(dialog).getMessage());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The negative button ends in onPermissionsRationaleDenied and never reaches the system
        // request.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("rationale denied android.permission.CAMERA"), answers);

        request("The camera takes your photo.");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", answers.get(1));
    }

    @Test
    public void settingsScreens() {
        PermissionRequest.getAppDetaialSettingIntent();
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.megabucks.slots", details.getDataString());

        PermissionRequest.startInstallPermissionSettingActivity();
        Intent install = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install.getAction());
        assertEquals("package:com.megabucks.slots", install.getDataString());
        // Before Android 8 the general security screen opens, and it takes no package.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 25 only for this call and restored at once, so later code sees the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        PermissionRequest.startInstallPermissionSettingActivity();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        Intent security = nextStarted();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, security.getAction());
        assertNull(security.getData());

        PermissionRequest.startNotificationSettingActivity();
        Intent notifications = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // Notification settings take the package as an extra, not as a package: data URI.
        assertEquals("com.megabucks.slots", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
