/*
 * Runs Android runtime-permission requests for one stored Activity and routes each result back to
 * the caller's IPermissionResp. requestPermission checks the permissions and may show a rationale
 * dialog. It then files the callback and the asked permissions under a fresh request code before
 * calling ActivityCompat.requestPermissions. The host activity must forward its result to
 * onRequestPermissionsResult, which looks the code up, reports granted or denied, and drops both
 * entries. setContext must run first, since every other method reads the static Activity; the rest
 * open system settings screens.
 */
package com.game.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.game.utils.callback.IPermissionResp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PermissionRequest {
    private static String TAG = "PermissionRequest";

    /**
     * Shared by every static method; requestPermission and getAppDetaialSettingIntent use it
     * without a null check, so it must be set before they are called.
     */
    private static Activity context = null;

    /**
     * Pending callbacks keyed by request code; an entry lives from the request until its result is
     * handled in onRequestPermissionsResult.
     */
    private static Map<Integer, IPermissionResp> callbacks = new HashMap<Integer, IPermissionResp>();
    /**
     * The permissions asked under each pending request code, for a request that is interrupted.
     */
    private static Map<Integer, String[]> askedPermissions = new HashMap<Integer, String[]>();

    /**
     * 设置android上下文
     * @param context
     */
    public static void setContext(Activity context){
        PermissionRequest.context = context;
    }

    /**
     * 请求运行时权限
     * @param permissions 要请求的权限字符串数组
     * @param callback 请求结果回调
     */
    public static void requestPermission(final String[] permissions, final IPermissionResp callback){
        // Passing an empty message means the rationale dialog is never shown for this call.
        requestPermission(permissions, "", callback);
    }

    /**
     * 请求运行时权限
     * @param permissions 要请求的权限字符串数组
     * @param rationaleMsg 需要向用户解释权限用途时弹出的提示，空字符串则不弹框
     * @param callback 请求结果回调
     */
    public static void requestPermission(final String[] permissions, final String rationaleMsg, final IPermissionResp callback){
        // The whole check runs on the UI thread because it may build and show a dialog; an
        // already-granted result is also reported on that thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!Utils.checkPermission(context, permissions)){
                    // 如果系统此前询问过用户是否同意权限，而用户又没有同意，在申请此权限的时候，需要告诉用户这个权限的用法
                    if (rationaleMsg.length() > 0) {
                        for (String permission : permissions) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionRequest.context, permission)) {
                                // With cancel disabled, the dialog ends only through OK or Cancel,
                                // so exactly one of those two paths runs.
                                new AlertDialog.Builder(PermissionRequest.context)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                int reqCode = Constants.getUniqueReqCode();
                                                callbacks.put(reqCode, callback);
                                                askedPermissions.put(reqCode, permissions);
                                                Log.d(TAG, "request:" + TextUtils.join(",", permissions) + " code:" + reqCode);
                                                ActivityCompat.requestPermissions(PermissionRequest.context, permissions, reqCode);
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                callback.onPermissionsRationaleDenied(permissions);
                                            }
                                        })
                                        .setMessage(rationaleMsg)
                                        .setCancelable(false)
                                        .create().show();
                                // Returning here keeps the plain request below from also firing.
                                // Example: for {CAMERA} after an earlier refusal, the dialog shows
                                // and requestPermissions runs only from the OK handler.
                                return;
                            }
                        }
                    }

                    // No rationale was needed or none was given: register the callback and
                    // permissions under a new code, then ask the system, whose answer arrives
                    // through onRequestPermissionsResult.
                    int reqCode = Constants.getUniqueReqCode();
                    callbacks.put(reqCode, callback);
                    askedPermissions.put(reqCode, permissions);
                    Log.d(TAG, "request:" + TextUtils.join(",",permissions) + " code:" + reqCode);
                    ActivityCompat.requestPermissions(PermissionRequest.context, permissions, reqCode);
                }else{
                    // Everything is already granted, so no system dialog is shown and no request
                    // code is allocated.
                    callback.onPermissionsGranted();
                }
            }
        });
    }

    /**
     * 跳转到应用详情设置页面
     */
    public static void getAppDetaialSettingIntent() {
        // Opens this app's details page in system settings; FLAG_ACTIVITY_NEW_TASK starts it as a
        // separate task.
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", context.getApplication().getPackageName(), null);
        localIntent.setData(uri);

        context.startActivity(localIntent);
    }

    /**
     * 权限请求结果回调
     * @param requestCode 请求的id
     * @param permissions 请求的权限
     * @param grantResults 请求的权限的结果
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Concatenates the raw result ints only for the log line; with PERMISSION_GRANTED as 0 and
        // PERMISSION_DENIED as -1, results {0, -1} log as "0-1".
        String res = "";
        for (int r:grantResults){
            res += r;
        }

        Log.d(TAG, "response:" + TextUtils.join(",", permissions)+ " result:" + res + " code:" + requestCode);

        // Works like a containsKey lookup; -1 marks a code that no pending requestPermission call
        // registered, and such results are ignored.
        int cbCode = -1;
        for (Integer i : callbacks.keySet()){
            if (i.equals(requestCode)){
                cbCode = i;
                break;
            }
        }

        if (cbCode == -1){
            return;
        }

        IPermissionResp  callback = callbacks.get(cbCode);

        ArrayList<String> denPerms = new ArrayList<>();
        // permissions and grantResults are parallel arrays. An empty grantResults is an interrupted
        // request, which Android documents as a cancellation: every permission asked is denied.
        for (int i=0; i<grantResults.length; i++){
            // Example: permissions {CAMERA, RECORD_AUDIO} with results {0, -1} give denPerms
            // {RECORD_AUDIO}, so onPermissionsDenied receives only the refused one.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                denPerms.add(permissions[i]);
            }
        }
        if (grantResults.length == 0) {
            denPerms.addAll(Arrays.asList(askedPermissions.get(cbCode)));
        }

        if (denPerms.isEmpty()){
            callback.onPermissionsGranted();
        }else{
            callback.onPermissionsDenied(denPerms.toArray(new String[denPerms.size()]));
        }

        // Removing both entries after reporting means each request is answered once; a repeated
        // result with the same code fails the lookup above.
        callbacks.remove(cbCode);
        askedPermissions.remove(cbCode);
    }

    public static void startInstallPermissionSettingActivity() {
        if (context == null){
            return;
        }

        Intent intent = new Intent();
        // From Android 8.0 there is a per-app screen for installing unknown apps. Older versions
        // only offer the general security settings, which take no package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        }else {
            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
        }
        // The result of the settings screen goes to the stored activity's onActivityResult;
        // nothing in this class reads it.
        context.startActivityForResult(intent, Constants.getUniqueReqCode());
    }

    public static void startNotificationSettingActivity() {
        if (context == null){
            return;
        }

        // Opens the app's notification settings, using the platform extras from Android 8.0 and
        // the "app_package" and "app_uid" extras before it.
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
            } else {
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            }
            // If no activity handles the intent, startActivity throws and the catch opens the app
            // details page instead.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // 出现异常则跳转到应用设置界面
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        }
    }
}
