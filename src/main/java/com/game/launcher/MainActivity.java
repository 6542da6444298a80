/*
 * Hosts the game inside the Unity player activity and wires it to the device helpers and the SDK
 * layer. onCreate stores the activity in sContext and runs init, which hands the activity to each
 * helper, installs a crash handler once per process, and then loads and initialises the SDK
 * classes through SDKWrapper. The lifecycle, permission, new-intent and activity-result callbacks
 * are forwarded to those same helpers and to SDKWrapper. The underscore methods give the game
 * strings such as package, version and device ids, and start mail, SMS, share and picker screens.
 * onNewIntent writes sLaunchJson, and _getLaunchJson reads it once and clears it.
 */
package com.game.launcher;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.AppUtils;
import com.game.sdk.SDKHelper;
import com.game.sdk.SDKWrapper;
import com.game.utils.CameraHelper;
import com.game.utils.Constants;
import com.game.utils.GooglePlayService;
import com.game.utils.LocationHelper;
import com.game.utils.LogcatHelper;
import com.game.utils.NetworkStatusHelper;
import com.game.utils.PermissionRequest;
import com.game.utils.ShowImagePicker;
import com.game.utils.SystemShare;
import com.game.utils.TimePickerHelper;
import com.game.utils.Utils;
import com.game.utils.callback.Device;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MessagingUnityPlayerActivity {
    public static final String TAG = "MainActivity";

    /**
     * The most recently created MainActivity, set in onCreate before init runs.
     */
    public static Activity sContext;
    /**
     * JSON of the data uri and extras of the last intent delivered through onNewIntent. It stays
     * "" until then and is emptied again by _getLaunchJson, so each payload is handed out once.
     */
    public static String sLaunchJson = "";

    /**
     * Both request codes are drawn once when the class loads and are passed to
     * startActivityForResult. onActivityResult here does not filter on them.
     */
    private static int sCodeMail = Constants.getUniqueReqCode();
    private static int sCodeSms = Constants.getUniqueReqCode();
    /**
     * Being static, it outlives a recreated activity in the same process, so a later onCreate
     * finds it set and does not wrap the handler a second time.
     */
    private static Thread.UncaughtExceptionHandler sCrashHandler = null;

    //
    // Life
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        init();
    }

    protected void init() {
        Logger.addLogAdapter(new AndroidLogAdapter());
        Logger.d("device: "+ Device.getFeatures());

        Device.init(this);
        GooglePlayService.init(this);

        PermissionRequest.setContext(this);
        ShowImagePicker.setContext(this);
        LocationHelper.setContext(this);
        NetworkStatusHelper.setContext(this);

        // The handler below keeps a reference to this LogcatHelper instance, so crash logs go
        // through the helper of the activity that installed the handler.
        final LogcatHelper logcat = LogcatHelper.getInstance(this);
        logcat.start();
        // Set once per process: a crash is saved to files/crash before it goes on to the handler
        // that was there.
        if (sCrashHandler == null) {
            // Read before the replacement is installed, so the crash still reaches the earlier
            // handler. When there was none, the crash is only saved.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            sCrashHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    logcat.saveCrashLog(e);
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(sCrashHandler);
        }

        // loadSDKClass must come first: it fills the list that init then walks. Without it, init
        // would find an empty list on a first launch.
        SDKWrapper.getInstance().loadSDKClass();
        SDKWrapper.getInstance().init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkStatusHelper.onResume();
        LocationHelper.onResume();
        GooglePlayService.onResume(this);
        SDKWrapper.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetworkStatusHelper.onPause();
        LocationHelper.onPause();
        GooglePlayService.onPause(this);
        SDKWrapper.getInstance().onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go to PermissionRequest only after the activity's own handling.
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // _getSchemeData reads the intent that last reached the activity.
        setIntent(intent);
        SDKWrapper.getInstance().onNewIntent(intent);

        JSONObject jo = new JSONObject();

        try {
            Uri uri = intent.getData();
            if (uri != null) {
                jo.put("uri", uri.toString());
            }
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.size() > 0) {
                JSONObject extJo = Utils.bundle2Json(bundle);
                if (extJo != null) {
                    jo.put("ext", extJo);
                }
            }
            MainActivity.sLaunchJson = jo.toString();
            Log.d(TAG, "onNewIntent: "+MainActivity.sLaunchJson);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        Log.d(TAG, "onActivityResult: req="+requestCode+" result="+resultCode+" data="+(data==null?"":data.toString()));
        // Every result goes to all four receivers in this order, and each one decides from
        // requestCode whether it is meant for it.
        CameraHelper.onActivityResult(requestCode, resultCode, data);
        LocationHelper.onActivityResult(requestCode, resultCode, data);
        GooglePlayService.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    //
    // Device Info
    //

    // Utils
    public String _getPackageName() {
        return AppUtils.getAppPackageName();
    }
    public String _getVersionName() {
        return AppUtils.getAppVersionName();
    }
    public String _getVersionCode() {
        // The version code is returned as a decimal string, not an int.
        return String.valueOf(AppUtils.getAppVersionCode());
    }

    // Device
    public String _getUUID() {
        return Device.getUUID();
    }
    public String _getGAID() {
        return GooglePlayService.getGAID();
    }
    public String _getIMSI() {
        return Device.getAndroidID();
    }

    // Clipboard
    public void _setClipboard(String data) {
        // The write is posted to the UI thread, so this method returns before the clipboard has
        // changed.
        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                ClipboardManager cbMgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cbMgr.setPrimaryClip(ClipData.newPlainText("Label", data));
                Logger.d("write clipboard:", data);
            }
        });
    }
    public String _getClipboard() {
        // Read on the caller's thread. Any failure, including a clip with no items, leaves the
        // result as "".
        String clip = "";
        try {
            ClipboardManager cbMgr = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData cbData = cbMgr.getPrimaryClip();

            // The copied text of the first item. With no clip, getPrimaryClip returns null, and the
            // exception that follows leaves the empty string.
            clip = cbData.getItemAt(0).coerceToText(this).toString();
            Logger.d("read clipboard:", clip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clip;
    }

    //
    // event
    //

    public String _getLaunchJson() {
        // Read-and-clear: a second call returns "" until the next onNewIntent. No locking guards
        // the read and the reset.
        String r = MainActivity.sLaunchJson;
        MainActivity.sLaunchJson = "";
        return r;
    }

    public void _sendSMS(String data, String phone) {
        Uri smsUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
        intent.setType("vnd.android-dir/mms-sms");
        // An empty or null phone leaves the recipient out, and the user picks one in the SMS app.
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("address",phone);
        }
        intent.putExtra("sms_body",data);
        // resolveActivity returns null when no installed app accepts the intent. The toast then
        // replaces the ActivityNotFoundException that startActivityForResult would throw.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, sCodeSms);
        } else {
            Toast.makeText(this,"SMS app not found!",Toast.LENGTH_SHORT).show();
        }
    }

    public void _sendMail(String title, String content, String toEmail) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("*/*");
        intent.setData(Uri.parse("mailto:"));
        if (!TextUtils.isEmpty(toEmail)) {
            // EXTRA_EMAIL takes an array of addresses, so the single recipient is wrapped in a
            // one-element array.
            intent.putExtra(Intent.EXTRA_EMAIL,new String[]{toEmail});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, sCodeMail);
        } else {
            Toast.makeText(this,"Mail app not found!",Toast.LENGTH_SHORT).show();
        }
    }

    public void _sendMailWithAttachment(String title, String content, String path, String toEmail) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("*/*");
        intent.setData(Uri.parse("mailto:"));
        if (!TextUtils.isEmpty(toEmail)) {
            intent.putExtra(Intent.EXTRA_EMAIL,new String[]{toEmail});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // The file is shared as a content uri under the authority "<package>.fileprovider".
        // getUriForFile throws IllegalArgumentException for a path outside the provider's
        // configured roots, and nothing here catches it.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path)));
        // The read grant lets the receiving mail app open the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, sCodeMail);
        } else {
            Toast.makeText(this,"Mail app not found!",Toast.LENGTH_SHORT).show();
        }
    }

    public void _showDatepicker(String data) {
        TimePickerHelper.showDataPickerView(data,this);
    }
    public void _showTimepicker(String config) {
        ShowImagePicker.pickImage(config,this);
    }

    public void _openApplication(String packageName) {
        AppUtils.launchApp(packageName);
    }

    public void _openShareView(String title, String content, String path) {
        try {
            // The result is {"sdk":"SystemSdk","title":...,"content":...}, plus "type" and "pic"
            // only when a path is given. The "sdk" value is what SDKWrapper uses to route the
            // share to SystemSdk's share method.
            JSONObject jo = new JSONObject();
            jo.put("sdk", "SystemSdk");
            jo.put("title", title);
            jo.put("content", content);
            if (!TextUtils.isEmpty(path)) {
                jo.put("type", SystemShare.COMBINE);
                jo.put("pic", path);
            }
            SDKHelper.share(jo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void _openSmsView(String phoneNumber) {
        // Opens the SMS screen with an empty body.
        _sendSMS("", phoneNumber);
    }

    public void _clearSchemeData() {
        // This clears the data of the current intent, so _getSchemeData returns "" until
        // onNewIntent installs a new intent with setIntent.
        getIntent().setData(null);
    }

    public String _getSchemeData() {
        Uri uri = getIntent().getData();
        return uri == null ? "" : uri.toString();
    }

    public int _getChannelId() {
        // A build-time constant, not read from any SDK attribute.
        return BuildConfig.CHANNEL_ID;
    }
}
