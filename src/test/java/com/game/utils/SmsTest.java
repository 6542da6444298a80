package com.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import com.game.AppTestBase;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class SmsTest extends AppTestBase {
    private final List<String> answers = new ArrayList<>();

    /** The SMS inbox, newest message first. */
    public static class Inbox extends ContentProvider {
        /**
         * Shared static state: receive() sets it before notifying, and every query then returns it
         * as the only row.
         */
        static String newest = "";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "body"});
            // The row id comes from the body's hash, so every message yields a single row with
            // that id.
            cursor.addRow(new Object[]{newest.hashCode(), "BANK", newest});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void receive(String body) {
        Inbox.newest = body;
        // The change notification is what makes SmsObserver query the inbox again.
        activity.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        idle();
    }

    @Test
    public void inboxCodeReachesTheGame() {
        Robolectric.setupContentProvider(Inbox.class, "sms");
        // After JSON and Java unescaping, the pattern is \d{6}, six digits.
        SmsObserver.register(activity, "{\"callback\":\"Otp\",\"cbkey\":\"onCode\",\"pattern\":\"\\\\d{6}\"}");
        idle();
        // Denying both SMS permissions leaves no observer and shows sms_permission_warning.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.sms_permission_warning), ShadowToast.getTextOfLatestToast());

        grant(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        SmsObserver.register(activity, "{\"callback\":\"Otp\",\"cbkey\":\"onCode\",\"pattern\":\"\\\\d{6}\"}");
        idle();
        receive("Your code is 482913, valid 5 minutes");
        assertEquals("Otp.onCode: 482913", lastGameMessage());
        // A body with no match sends nothing, so the previous code stays the last message.
        receive("No code here");
        assertEquals("Otp.onCode: 482913", lastGameMessage());
    }

    private void retrieved(int status, String message) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(status));
        intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        // Sent with SmsRetriever's send permission, as Play services would send it.
        activity.sendBroadcast(intent, SmsRetriever.SEND_PERMISSION);
        idle();
    }

    private void record(Bundle data) {
        // Each answer is written as "code data err", with 99 standing in for a missing code, e.g.
        // "0 123456 null".
        answers.add(data.getInt("code", 99) + " " + data.getString("data") + " " + data.getString("err"));
    }

    @Test
    public void retrievedSmsAnswersTheHeldCallbackOnce() throws Exception {
        retrieved(CommonStatusCodes.SUCCESS, "<#> 123456 is your code");
        // With no retriever started, the broadcast is ignored.
        assertTrue(answers.isEmpty());

        // Without Play services, starting the retriever fails and says why.
        GooglePlayService.retrieveSms(activity, "\\d{6}", this::record);
        waitUntil(() -> !answers.isEmpty());
        assertTrue(answers.get(0).startsWith("-1 null "));

        // Play services started the retriever: it holds the callback and the pattern.
        Field resp = GooglePlayService.class.getDeclaredField("mRespSms");
        resp.setAccessible(true);
        resp.set(null, (com.game.utils.callback.IResp) this::record);
        Field pattern = GooglePlayService.class.getDeclaredField("mPatternSms");
        pattern.setAccessible(true);
        pattern.set(null, "\\d{6}");
        retrieved(CommonStatusCodes.SUCCESS, "<#> 123456 is your code");
        retrieved(CommonStatusCodes.SUCCESS, "<#> 654321 is your code");
        // Only the first SMS is answered; the second one finds no callback and adds nothing.
        assertEquals(List.of(answers.get(0), "0 123456 null"), answers);
    }

    @Test
    public void phoneHintAnswersItsCallback() {
        GooglePlayService.requestHint(activity, this::record);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = new Intent().putExtra(Credential.EXTRA_KEY, new Credential.Builder("+15550100").build());
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);

        GooglePlayService.requestHint(activity, this::record);
        // The request code from the first request is reused, and the no-hints result answers with
        // code 1 and no data.
        shadowOf(activity).callOnActivityResult(request.requestCode, CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE, null);
        assertEquals(List.of("0 +15550100 null", "1 null null"), answers);
    }
}
