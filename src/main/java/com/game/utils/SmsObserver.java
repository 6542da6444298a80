package com.game.utils;

import android.Manifest;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.game.utils.callback.IPermissionResp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsObserver extends ContentObserver {
    private static String TAG = "SmsObserver";

    /**
     * Only one observer is registered; later register calls replace the callback and pattern it
     * reads but add no second observer.
     */
    private static SmsObserver mObserver = null;
    private static String mPattern = "";
    private static String CALLBACK;
    private static String CALLBACK_KEY;

    private Context mContext;
    /** The inbox row last read, which later changes for the same message don't read again. */
    private long mLastId = -1;

    public static void register(final Context context, String jsonStr) {
        try {
            JSONObject jsObj = new JSONObject(jsonStr);
            // "callback" and "cbkey" are required; a parse failure returns before any permission
            // is requested.
            CALLBACK = jsObj.getString("callback");
            CALLBACK_KEY = jsObj.getString("cbkey");
            mPattern = jsObj.optString("pattern", "");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.d(TAG, "register: pattern="+mPattern);
        PermissionRequest.requestPermission(new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, new IPermissionResp() {
            @Override
            public void onPermissionsGranted() {
                if (SmsObserver.mObserver == null) {
                    SmsObserver.mObserver = new SmsObserver(context);
                    Uri uriSMS = Uri.parse("content://sms");
                    context.getContentResolver().registerContentObserver(uriSMS, true, SmsObserver.mObserver);
                }
            }

            @Override
            public void onPermissionsDenied(String[] deniedPermissions) {
                String permissionWarning = context.getString(R.string.sms_permission_warning);
                Toast.makeText(context, permissionWarning, Toast.LENGTH_LONG).show();
            }
        });
    }

    public SmsObserver(Context context) {
        // The Handler on the main looper makes onChange, and so the inbox query, run on the main
        // thread.
        super(new Handler(context.getMainLooper()));
        mContext = context;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.d(TAG, "onChange: "+uri.toString() + " selfChange=" + selfChange);
        if(uri.toString().contains("content://sms/raw")) {
            return;
        }
        Uri inboxUri = Uri.parse("content://sms/inbox");
        // Sorted newest first, and only the first row is examined, once.
        Cursor c = mContext.getContentResolver().query(inboxUri, null, null, null, "date desc");
        if (c != null) {
            // Comparing _id with mLastId makes several notifications for one message report it
            // once, while a new message's different id lets it be read.
            if (c.moveToFirst() && c.getLong(c.getColumnIndex("_id")) != mLastId) {
                mLastId = c.getLong(c.getColumnIndex("_id"));
                String address = c.getString(c.getColumnIndex("address"));
                String body = c.getString(c.getColumnIndex("body"));
                Log.d(TAG, "From:" + address);
                Pattern pattern = Pattern.compile(mPattern);
                Matcher matcher = pattern.matcher(body);
                if (matcher.find()) {
                    // group(0) is the whole match, so a pattern such as \d{6} sends just the six
                    // digits to JS.
                    String otp = matcher.group(0);
                    Log.d(TAG, "otp found");
                    Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY, otp);
                }
            }
            c.close();//关闭游标
        }
    }
}
