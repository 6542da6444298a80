/*
 * Wraps three Google Play services features in static helpers: reading the advertising id, picking
 * a phone number from the hint picker, and reading a verification SMS with SmsRetriever. The phone
 * and SMS flows hold the caller's IResp in a static field until the answer arrives, reply with a
 * Bundle whose "code" is 0 on success and -1 with "err" on failure, and then clear the field. The
 * host activity must forward onActivityResult for the phone flow. It must also call onResume and
 * onPause, which register and unregister the SMS receiver, so SMS results only arrive while the
 * activity is resumed.
 */
package com.game.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.game.utils.callback.IResp;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayService {
    private static String TAG = "GooglePlayService";

    /**
     * Both codes come from the shared counter, so they do not clash with codes used by the other
     * helpers.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = Constants.getUniqueReqCode();
    //phone number
    private static final int PLAY_SERVICES_PHONE_NUMBER_REQUEST = Constants.getUniqueReqCode();

    /**
     * Written by the background thread in init and read from any thread through getGAID, hence
     * volatile. It stays "0" until the lookup succeeds, and for good if the lookup fails.
     */
    private static volatile String mGAID = "0";
    private static volatile boolean isLimitAdTracking = false;

    //phone number callback
    private static IResp mRespPhoneNumber = null;

    //sms callback
    private static IResp mRespSms = null;

    private static String mPatternSms = null;


    /**
     * Returns without a lookup when Play services are unavailable. getAdvertisingIdInfo blocks and
     * may not be called on the main thread, so it runs on a new thread. Priority 9 is just under
     * Thread.MAX_PRIORITY.
     */
    public static void init(final Activity context) {
        if (!isAvailable(context))
            return;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    mGAID = adInfo.getId();
                    isLimitAdTracking = adInfo.isLimitAdTrackingEnabled();

                    Log.d(TAG, "GAID: "+mGAID + " isLimitAdTracking:"+isLimitAdTracking);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.setPriority(9);
        t.start();
    }

    /**
     * Any result other than SUCCESS, such as missing, disabled or outdated services, gives false.
     */
    public static boolean isAvailable(Activity context) {
        //google service
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Log.e(TAG,"Google Play Services not available.");
            return false;
        }
        return true;
    }


    /**
     * May still return "0" right after init, because the lookup finishes asynchronously.
     */
    public static String getGAID() {
        return mGAID;
    }

	
    /**
     * The callback is stored before the picker starts, and the result arrives through
     * onActivityResult. If the intent cannot be sent, the callback gets code -1 with the exception
     * message and is released at once.
     */
    public static void requestHint(final Activity activity, IResp resp) {
        HintRequest hintRequest = new HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build();

        CredentialsClient credentialsClient = Credentials.getClient(activity);
        PendingIntent intent = credentialsClient.getHintPickerIntent(hintRequest);
        try {
            GooglePlayService.mRespPhoneNumber = resp;
            activity.startIntentSenderForResult(
                    intent.getIntentSender(),
                    GooglePlayService.PLAY_SERVICES_PHONE_NUMBER_REQUEST,
                    null, 0, 0, 0
                    );
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            Bundle m = new Bundle();
            m.putInt("code", -1);
            m.putString("err", e.getMessage());
            resp.onResponse(m);
            mRespPhoneNumber = null;
        }
    }

    /**
     * Does nothing when no callback is waiting. On SUCCESS the first match of the stored pattern
     * in the message is sent as "data" with code 0, and the callback is cleared. If nothing
     * matches, the callback stays held for a later message. On TIMEOUT the callback is dropped
     * without any response, and other status codes leave it in place.
     */
    private static BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                Log.d(TAG, "onReceive: " + status.getStatusCode());

                if (mRespSms == null) {
                    Log.d(TAG, "onReceive: callback is null");
                    return;
                }

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // The first match of the held pattern is the code, as SmsObserver finds it.
                        Matcher matcher = Pattern.compile(mPatternSms).matcher(message);
                        if (matcher.find()) {
                            Bundle feedback = new Bundle();
                            feedback.putInt("code", 0);
                            feedback.putString("data", matcher.group(0));
                            mRespSms.onResponse(feedback);
                            mRespSms = null;
                        }
                        break;

                    case CommonStatusCodes.TIMEOUT:
                        mRespSms = null;
                        break;
                }
            }
        }
    };

    public static void onResume(Activity context) {
        //on resume
        IntentFilter intent = new IntentFilter();
        intent.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
        // Passing SmsRetriever.SEND_PERMISSION means only broadcasters holding that permission can
        // reach the receiver.
        context.registerReceiver(mSmsReceiver, intent, SmsRetriever.SEND_PERMISSION, null);
    }

    public static void onPause(Activity context) {
        // Must be paired with onResume, since unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        context.unregisterReceiver(mSmsReceiver);
    }

    /**
     * Only the phone-number request code is handled, and only while a callback is waiting.
     * RESULT_OK gives code 0 with the credential id, no hints gives 1, and another account gives
     * 2. Any other result, for example the user cancelling, sends a Bundle with no "code" entry at
     * all.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLAY_SERVICES_PHONE_NUMBER_REQUEST) {
            if (mRespPhoneNumber == null)
                return;

            Bundle feedback = new Bundle();
            if (resultCode == Activity.RESULT_OK) {
                // Obtain the phone number from the result
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                Log.d(TAG, "onActivityResult: " + credential.getId());
                feedback.putInt("code", 0);
                feedback.putString("data", credential.getId());
            } else if (resultCode == CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE) {
                Log.d(TAG, "onActivityResult: no phone numbers found");
                feedback.putInt("code", 1);
            } else if (resultCode == CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT) {
                Log.d(TAG, "onActivityResult: other number");
                feedback.putInt("code", 2);
            }

            mRespPhoneNumber.onResponse(feedback);
            mRespPhoneNumber = null;
        }
    }

    /**
     * The callback and pattern are stored only once the retriever has started, so a message that
     * arrives before onSuccess finds no callback. On failure the caller gets code -1 and the error
     * message, and any earlier held callback is cleared.
     */
    public static void retrieveSms(final Activity context, String pattern, final IResp resp) {

        SmsRetrieverClient client = SmsRetriever.getClient(context);
        Task<Void> task = client.startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "SmsRetrieverClient onSuccess: ");

                GooglePlayService.mRespSms = resp; /***hold for response*/
                mPatternSms = pattern;
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "SmsRetrieverClient onFailure: " + e.getMessage());
                mRespSms = null;

                Bundle result = new Bundle();
                result.putInt("code", -1);
                result.putString("err", e.getMessage());
                resp.onResponse(result);
            }
        });
    }

}
