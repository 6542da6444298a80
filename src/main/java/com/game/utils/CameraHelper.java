/*
 * Parses a JSON request, keeps its callback name, callback key and camera options in static
 * fields, asks for the CAMERA permission, and on grant starts CameraActivity for a result. The
 * host activity must forward its results to onActivityResult, which hands the returned uri's path
 * to Utils.runJsCodeWithCallback with the stored callback and key. Only one pending request is
 * held: a second startActivity overwrites the first one's callback, so the earlier caller never
 * gets an answer.
 */
package com.game.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.game.cameraview.CameraActivity;
import com.game.utils.callback.IPermissionResp;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraHelper {
    private static Activity CONTEXT;
    private static String TAG = "CameraHelper";
    /**
     * Drawn from the shared counter when the class is first loaded, so the exact value depends on
     * which helper classes load first.
     */
    public static int REQ_CODE = Constants.getUniqueReqCode();

    private static String CALLBACK = null;
    private static String CALLBACK_KEY = null;
    private static int TYPE = 0;
    private static String TITLE = "";
    private static String DESC = "";
    private static int MAX_BYTES = 0;

    public static void startActivity(String callData, final Activity context) {

        String cbk;
        String cb;

        // "cbkey" and "callback" are required, and getString throws when either is missing, so the
        // method returns without asking for permission. The other fields fall back to 0 or an
        // empty string.
        try {
            JSONObject j = new JSONObject(callData);
            cbk = j.getString("cbkey");
            cb = j.getString("callback");
            TYPE = j.optInt("type", 0);
            TITLE = j.optString("title", "");
            DESC = j.optString("desc", "");
            MAX_BYTES = j.optInt("maxBytes", 0);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        CALLBACK = cb;
        CALLBACK_KEY = cbk;

        CONTEXT = context;

        String[] permissions = {Manifest.permission.CAMERA};

        PermissionRequest.requestPermission(permissions, new IPermissionResp() {
            @Override
            public void onPermissionsGranted() {
                Intent intent = new Intent(context, CameraActivity.class);
                intent.putExtra("type", TYPE);
                intent.putExtra("title", TITLE);
                intent.putExtra("desc", DESC);
                intent.putExtra("maxBytes", MAX_BYTES);
                context.startActivityForResult(intent, REQ_CODE);
            }

            @Override
            public void onPermissionsDenied(String[] denied_permissions) {
                Log.w(TAG, "onPermissionsDenied");
                String msg = context.getString(R.string.camera_permission_warning);
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for every request are forwarded here, so any other request code is ignored.
        if (REQ_CODE != requestCode)
            return;

        if (data == null)
            return;

        // Without a "uri" extra the stored callback is never called.
        Uri uri = data.getParcelableExtra("uri");
        if (uri != null) {
            String path = uri.getPath();

            Log.d(TAG, "pass path：" + path);
            Utils.runJsCodeWithCallback(CALLBACK, CALLBACK_KEY,  path);
        }
    }
}
