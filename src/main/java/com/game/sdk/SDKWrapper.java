/*
 * Process-wide singleton that owns the list of SDKClass instances and connects them to the
 * activity. loadSDKClass rebuilds the list and init then gives each instance the context, so the
 * two must run in that order. Lifecycle and FCM callbacks are fanned out to each instance in list
 * order. operate, operateString and check pick an instance whose simple class name equals the
 * requested sdk name. They then reflect on a public method of that name taking one JSONObject.
 */
package com.game.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SDKWrapper {
    private static String TAG = "SDKWrapper";

    private static SDKWrapper mInstance = null;
    private Context mainActive = null;
    private List<SDKClass> sdkClasses = new ArrayList<SDKClass>();

    /**
     * Created lazily on first use, with no locking.
     */
    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }

        return mInstance;
    }

    public void loadSDKClass() {
        // SystemSdk is the one SDK class this project has.
        sdkClasses.clear();
        sdkClasses.add(new SystemSdk());
    }

    public void setChannelId(String id) {
        // Only reaches the instances loaded at the time of the call, so it must follow
        // loadSDKClass.
        for (SDKClass sdkc : sdkClasses) {
            sdkc.setAttr(SDKClass.ATTR_CHANNEL_ID, id);
        }
    }

    public void setFcmSenderId(String id) {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.setAttr(SDKClass.ATTR_FCM_SENDER_ID, id);
        }
    }

    public void init(Context context) {
        this.mainActive = context;
        for (SDKClass sdkc : sdkClasses) {
            // The try is per SDK, so one failing init is logged and the remaining SDKs still
            // initialise.
            try {
                sdkc.init(this.mainActive);
            } catch (Exception ex) {
                Log.e(TAG, "init error: " + ex.getMessage());
            }
        }
    }

    public Context getContext() {
        return this.mainActive;
    }

    public void setGLSurfaceView(GLSurfaceView view, Context context) {
        this.mainActive = context;
        // This reloads the list, so the instances receiving the view are new ones that have not
        // been through init.
        loadSDKClass();
        for (SDKClass sdkc : sdkClasses) {
            sdkc.setGLSurfaceView(view);
        }
    }

    public void onResume() {
        // The lifecycle fan-outs have no try, so an exception from one SDK stops the later ones
        // and reaches the caller.
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onResume();
        }
    }

    public void onPause() {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onPause();
        }
    }

    public void onDestroy() {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onNewIntent(intent);
        }
    }

    public void onRestart() {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onRestart();
        }
    }

    public void onStop() {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onStop();
        }
    }

    public void onBackPressed() {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onConfigurationChanged(newConfig);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onSaveInstanceState(outState);
        }
    }

    public void onStart() {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onStart();
        }
    }

    public void onFcmNewToken(String token) {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onFcmNewToken(token);
        }
    }

    public void onFcmMessage(Map<String, String> data) {
        for (SDKClass sdkc : sdkClasses) {
            sdkc.onFcmMessage(data);
        }
    }

    //
    // api invoke
    //

    private SDKClass findSdk(String sdkName) throws Exception {
        // Null or empty names give null. Otherwise the first instance whose simple class name
        // matches wins; for example "SystemSdk" matches a class named SystemSdk in any package.
        if (sdkName != null && !sdkName.isEmpty()) {
            for (SDKClass sdkc : sdkClasses) {
                if (sdkc.getClass().getSimpleName().equals(sdkName)) {
                    return sdkc;
                }
            }
        }
        return null;
    }

    // void
    public void operate(String method, JSONObject json) throws Exception {
        // getString throws JSONException when "sdk" is absent. getMethod sees only public methods
        // whose single parameter type equals the runtime class of json. An exception inside the
        // target arrives wrapped in InvocationTargetException.
        SDKClass sdkc = findSdk(json.getString("sdk"));
        if (sdkc != null) {
            Method func = sdkc.getClass().getMethod(method, json.getClass());
            func.invoke(sdkc, json);
        } else {
            throw new Exception("sdk." + method + " not found");
        }
    }

    // return json string
    public String operateString(String method, JSONObject json) throws Exception {
        SDKClass sdkc = findSdk(json.getString("sdk"));
        if (sdkc != null) {
            Method func = sdkc.getClass().getMethod(method, json.getClass());
            // The target must return a JSONObject, or the cast throws ClassCastException. A void
            // target yields null and so "".
            JSONObject ret = (JSONObject)func.invoke(sdkc, json);
            return ret != null ? ret.toString() : "";
        } else {
            throw new Exception("sdk." + method + " not found");
        }
    }

    public boolean check(String sdkName, String method) throws Exception {
        // An unknown SDK gives false, but a known SDK without the method throws, so callers have
        // to catch.
        SDKClass sdkc = findSdk(sdkName);
        if (sdkc != null) {
            // throws NoSuchMethodException when the sdk lacks the method
            sdkc.getClass().getMethod(method, JSONObject.class);
            return true;
        }
        Log.d(TAG, "check: "+sdkName+"."+method+" not found");
        return false;
    }
}
