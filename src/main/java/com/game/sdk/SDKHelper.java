/*
 * Static entry points that forward a JSON string to an SDK method of the same name. Each public
 * method passes its params to invoke or invokeString. These read the calling method's name from
 * the stack, parse params, and ask SDKWrapper to call that-named method on the SDK named by the
 * "sdk" field. Failures are logged and swallowed, so callers get nothing back, or "" and false
 * from the returning variants.
 */
package com.game.sdk;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class SDKHelper {

    private static void invoke(String params) {
        String method = "";

        try {
            // Frame 1 is the public method that called invoke. For example, share(...) produces
            // "share", and SDKWrapper then calls share(JSONObject) on the chosen SDK. A new entry
            // point must call invoke directly, or the wrong name is picked up.
            method = (new Exception()).getStackTrace()[1].getMethodName();
            // Null or empty params become {}. operate then fails on the missing "sdk" key, and the
            // failure is caught and logged below.
            JSONObject json = !TextUtils.isEmpty(params) ? new JSONObject(params) : new JSONObject();
            SDKWrapper.getInstance().operate(method, json);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SDKHelper", "sdk invoke failed: " + method + " " + params);
        }
    }

    private static String invokeString(String params) {
        String method = "";

        try {
            method = (new Exception()).getStackTrace()[1].getMethodName();
            JSONObject json = !TextUtils.isEmpty(params) ? new JSONObject(params) : new JSONObject();
            // The target's returned JSONObject comes back as text, or "" when it returned null.
            // Any failure also ends in "" below.
            return SDKWrapper.getInstance().operateString(method, json);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SDKHelper", "sdk invokeString failed: " + method + " " + params);
        }
        return "";
    }

    public static void onPageStart(String params) {
        invoke(params);
    }

    public static void onPageEnd(String params) {
        invoke(params);
    }

    public static void trackEvent(String params) {
        invoke(params);
    }

    public static void share(String params) {
        invoke(params);
    }

    public static void login(String params) {
        invoke(params);
    }

    public static void pay(String params) {
        invoke(params);
    }

    public static void withdraw(String params) {
        invoke(params);
    }

    public static void preparePayment(String params) {
        invoke(params);
    }

    public static void getFriendList(String params) {
        invoke(params);
    }

    public static void invite(String params) {
        invoke(params);
    }

    public static void showAd(String params) {
        invoke(params);
    }

    public static void show(String param) {
        invoke(param);
    }

    public static void hide(String param){
        invoke(param);
    }
    public static  void checkAccount(String param){
        invoke(param);
    }
    public static  void getUUID(String param){
        invoke(param);
    }
    public static String getDeepLink(String param){
        return invokeString(param);
    }
    
    public static boolean isSupport(String params) {
        try {
            // Expects {"sdk":...,"method":...}. It returns false when either key is missing, the
            // SDK is unknown, or the SDK has no such method (the NoSuchMethodException from check
            // lands in the catch).
            JSONObject json = new JSONObject(params);
            return SDKWrapper.getInstance().check(json.getString("sdk"), json.getString("method"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SDKHelper", "sdk api check failed: " + params);
        }
        return false;
    }

    //
    // FCM
    //

    public static void registerForRemoteNotification(String params) {
        try {
            JSONObject json = new JSONObject(params);
            // Any "sdk" value in params is overwritten, and the method name is fixed instead of
            // being read from the stack. Params that are not valid JSON, including "", are dropped
            // with only a stack trace.
            json.put("sdk", "SystemSdk");
            SDKWrapper.getInstance().operate("registerForRemoteNotification", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void csInitUser(String params) {
        // Each of the cs methods reaches the SDK method with its own name, exactly as the others
        // above do.
        invoke(params);
    }

    public static void csLogEvents(String params) {
        invoke(params);
    }

    public static void csResetUser(String params) {
        invoke(params);
    }

    public static void csShow(String params) {
        invoke(params);
    }

    public static void csGetUnreadCountAsync(String params) {
        invoke(params);
    }
}
