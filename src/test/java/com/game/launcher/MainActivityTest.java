/*
 * Checks what MainActivity gives the game after a normal start. This covers app and channel info,
 * device ids that persist across starts, the OpenUDID service, clipboard, launch and deep-link
 * data, and the SMS, mail and app-launch intents. Every test starts from the MainActivity that
 * AppTestBase already brought through setup. Other apps are faked with installApp, and missing
 * apps are detected through the toast or the absence of a started intent.
 */
package com.game.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;

import com.game.AppTestBase;
import com.game.utils.OpenUDIDService;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startLogsTheDeviceFeatures() {
        // The log line must already exist after setup, so it is written during start.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Any single line holding both "device: " and the MANUFACTURER key passes the check.
            logged |= item.msg.contains("device: ") && item.msg.contains("\"MANUFACTURER\"");
        }
        assertTrue(logged);
    }

    @Test
    public void appInfo() {
        // The version code comes back as text, while the channel id is an int.
        assertEquals("com.megabucks.slots", activity._getPackageName());
        assertEquals("1.5.5", activity._getVersionName());
        assertEquals("155", activity._getVersionCode());
        assertEquals(63001, activity._getChannelId());
    }

    @Test
    public void deviceIdsStayAcrossStarts() throws Exception {
        String uuid = activity._getUUID();
        // Asking twice gives the same value, so the id is not regenerated per call.
        assertEquals(uuid, activity._getUUID());
        // Reads OpenUDID's store directly to prove the id was written during start.
        SharedPreferences prefs = activity.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        String openUdid = prefs.getString("openudid", null);
        assertNotNull(openUdid);

        // A second MainActivity in the same test acts as a restart on the same app data.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(uuid, again._getUUID());
        // The restart reused the stored OpenUDID rather than writing a new one.
        assertEquals(openUdid, prefs.getString("openudid", null));

        // Another OpenUDID app binds to the service and reads the id.
        IBinder binder = Robolectric.buildService(OpenUDIDService.class).create().get()
                .onBind(new Intent("org.OpenUDID.GETUDID"));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The int is written first, then the parcel is rewound so the binder reads from the start.
        data.writeInt(7);
        data.setDataPosition(0);
        // Transaction code 1; the reply echoes the int back and then carries the id.
        binder.transact(1, data, reply, 0);
        // The reply is rewound before reading, just as the request parcel was.
        reply.setDataPosition(0);
        assertEquals(7, reply.readInt());
        assertEquals(openUdid, reply.readString());

        // _getIMSI answers with the secure ANDROID_ID, shown by setting a known value.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", activity._getIMSI());
        // In this environment _getGAID answers "0".
        assertEquals("0", activity._getGAID());
    }

    @Test
    public void clipboardGivesBackTheCopiedText() {
        // An empty clipboard reads as "", not null.
        assertEquals("", activity._getClipboard());
        activity._setClipboard("abc");
        // Between set and get the test runs the main looper, as StartExample does.
        idle();
        assertEquals("abc", activity._getClipboard());
    }

    @Test
    public void launchAndDeepLinkData() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("slots://bonus?id=3"));
        intent.putExtra("from", "push");
        // The intent arrives as a new intent to the running activity, not as a fresh start.
        controller.newIntent(intent);

        // The launch JSON carries the uri and an "ext" object built from the intent's extras.
        JSONObject launch = new JSONObject(activity._getLaunchJson());
        assertEquals("slots://bonus?id=3", launch.getString("uri"));
        assertEquals("push", launch.getJSONObject("ext").getString("from"));
        // A second read gives "", so the launch data is handed out once.
        assertEquals("", activity._getLaunchJson());

        // Scheme data stays until _clearSchemeData, unlike the launch JSON.
        assertEquals("slots://bonus?id=3", activity._getSchemeData());
        activity._clearSchemeData();
        assertEquals("", activity._getSchemeData());
    }

    @Test
    public void smsComposer() throws Exception {
        // With no SMS app nothing is started, and the user gets a toast instead.
        activity._sendSMS("code 1234", "5550100");
        assertNull(nextStarted());
        assertEquals("SMS app not found!", ShadowToast.getTextOfLatestToast());

        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The filter takes the MMS/SMS data type the composer intent uses.
        filter.addDataType("vnd.android-dir/mms-sms");
        installApp("com.example.sms", filter);
        activity._sendSMS("code 1234", "5550100");
        Intent sms = nextStarted();
        // The number travels as "address" and the text as "sms_body".
        assertEquals("5550100", sms.getStringExtra("address"));
        assertEquals("code 1234", sms.getStringExtra("sms_body"));

        activity._openSmsView("5550111");
        assertEquals("5550111", nextStarted().getStringExtra("address"));
    }

    @Test
    public void mailComposer() throws Exception {
        // Without a mailto handler the call ends in a toast.
        activity._sendMail("Hi", "Body", "a@b.c");
        assertEquals("Mail app not found!", ShadowToast.getTextOfLatestToast());

        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addDataScheme("mailto");
        installApp("com.example.mail", filter);
        activity._sendMail("Hi", "Body", "a@b.c");
        Intent mail = nextStarted();
        assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));

        // An empty address leaves EXTRA_EMAIL out entirely.
        activity._sendMail("Hi", "Body", "");
        assertFalse(nextStarted().hasExtra(Intent.EXTRA_EMAIL));

        File log = new File(activity.getFilesDir(), "report.txt");
        try (FileWriter w = new FileWriter(log)) {
            w.write("report");
        }
        activity._sendMailWithAttachment("Report", "See file", log.getPath(), "a@b.c");
        Uri stream = nextStarted().getParcelableExtra(Intent.EXTRA_STREAM);
        // Attachments go through the ".fileprovider" authority.
        assertEquals("com.megabucks.slots.fileprovider", stream.getAuthority());
        // Reading through the resolver shows that the uri resolves to the file's content.
        assertEquals("report", new java.util.Scanner(activity.getContentResolver().openInputStream(stream)).nextLine());
    }

    @Test
    public void openApplication() {
        // An app that is not installed leads to no start at all.
        activity._openApplication("com.example.absent");
        assertNull(nextStarted());

        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        installApp("com.example.game", filter);
        activity._openApplication("com.example.game");
        // The launch is started from the application context, so it is read from the application's
        // shadow.
        Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.example.game", launch.getComponent().getPackageName());
    }
}
