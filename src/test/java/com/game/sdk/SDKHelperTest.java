/*
 * Calls SDKHelper with JSON strings as the game does and checks the routing by "sdk" name. This
 * covers system sharing through the chooser, to a given package and with an image, support
 * queries, a missing SDK, and the notification-permission answer. Results come back through faked
 * activity results and permission answers. Each outcome is read as the last game message, in the
 * form "callback.cbkey: data".
 */
package com.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.game.AppTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SDKHelperTest extends AppTestBase {

    @Test
    public void shareThroughTheChooserAnswersTheGame() throws Exception {
        // Two apps take text, so the share goes through a chooser.
        installApp("com.example.chat", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        installApp("com.example.mail", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // The "sdk" value selects SystemSdk, and its share runs with this JSON as params.
        SDKHelper.share("{\"sdk\":\"SystemSdk\",\"callback\":\"Share\",\"cbkey\":\"onShare\",\"content\":\"Play with me\"}");

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play with me", first.getStringExtra(Intent.EXTRA_TEXT));
        // With these two apps installed the chooser carries one initial intent.
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // RESULT_OK reaches the game as code 0.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("Share.onShare: {\"code\":0}", lastGameMessage());
        SDKHelper.share("{\"sdk\":\"SystemSdk\",\"callback\":\"Share\",\"cbkey\":\"onShare\",\"content\":\"Again\"}");
        // A cancelled share reaches the game as code -2.
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        assertEquals("Share.onShare: {\"code\":-2}", lastGameMessage());
    }

    @Test
    public void shareToAPackageAndAnImage() throws Exception {
        // No app takes text: the game hears a cancel.
        SDKHelper.share("{\"sdk\":\"SystemSdk\",\"pkg\":\"com.example.chat\",\"content\":\"Hi\",\"callback\":\"U\",\"cbkey\":\"k\"}");
        assertEquals("U.k: {\"code\":-2}", lastGameMessage());
        installApp("com.example.chat", new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        // Without callback keys, only the started intent is checked.
        SDKHelper.share("{\"sdk\":\"SystemSdk\",\"pkg\":\"com.example.chat\",\"content\":\"Hi\"}");
        // With "pkg" set, the send goes straight to that package's component.
        assertEquals("com.example.chat", nextStarted().getComponent().getPackageName());
        // A package that isn't installed: the game hears a cancel.
        SDKHelper.share("{\"sdk\":\"SystemSdk\",\"pkg\":\"com.example.absent\",\"content\":\"Hi\",\"callback\":\"T\",\"cbkey\":\"k\"}");
        assertNull(nextStarted());
        assertEquals("T.k: {\"code\":-2}", lastGameMessage());

        File image = new File(activity.getFilesDir(), "win.jpg");
        // The image is an empty file; only its path and uri matter here.
        new FileOutputStream(image).close();
        // The arguments are title, text and image path. The text arrives with a trailing newline.
        activity._openShareView("Big win", "I won", image.getPath());
        // The send intent sits inside a chooser as its EXTRA_INTENT.
        Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.megabucks.slots.fileprovider", stream.getAuthority());
        assertEquals("I won\n", send.getStringExtra(Intent.EXTRA_TEXT));

        // No app of that package takes images: the game hears a cancel.
        SDKHelper.share("{\"sdk\":\"SystemSdk\",\"type\":2,\"pic\":\"" + image.getPath() + "\",\"pkg\":\"com.example.chat\",\"callback\":\"S\",\"cbkey\":\"k\"}");
        assertEquals("S.k: {\"code\":-2}", lastGameMessage());
    }

    @Test
    public void supportAndMissingSdks() {
        // Support is true only for a method the named SDK has; share is supported, pay is not.
        assertTrue(SDKHelper.isSupport("{\"sdk\":\"SystemSdk\",\"method\":\"share\"}"));
        assertFalse(SDKHelper.isSupport("{\"sdk\":\"SystemSdk\",\"method\":\"pay\"}"));
        // An SDK name that is not present gives false, not an error.
        assertFalse(SDKHelper.isSupport("{\"sdk\":\"FacebookSdk\",\"method\":\"share\"}"));

        // SystemSdk has no deep link, so the answer is "".
        assertEquals("", SDKHelper.getDeepLink("{\"sdk\":\"SystemSdk\"}"));
        // Calling through a missing SDK starts nothing and only logs the failed method and its
        // JSON.
        SDKHelper.login("{\"sdk\":\"FacebookSdk\"}");
        assertNull(nextStarted());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDKHelper");
        assertEquals("sdk invoke failed: login {\"sdk\":\"FacebookSdk\"}", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void registerForRemoteNotificationAnswers() {
        // A JSON without "sdk" still reaches SystemSdk's registerForRemoteNotification.
        SDKHelper.registerForRemoteNotification("{\"callback\":\"Push\",\"cbkey\":\"onRegister\"}");
        idle();
        // The permission is asked for, so the runtime here is API 33 or later.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        // The "true" comes from areNotificationsEnabled after the answer, not from the grant
        // itself.
        assertEquals("Push.onRegister: true", lastGameMessage());
    }
}
