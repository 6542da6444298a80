/*
 * Watches connectivity broadcasts and passes the current network type, as text from NetworkUtil,
 * to a JavaScript callback. setContext must run before onResume, onPause or getStatus, because
 * they all use the static context. register stores the callback names; onResume and onPause
 * register and unregister one shared receiver, which calls back only when both names are
 * non-empty.
 */
package com.game.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatusHelper {
    private static String TAG = "NetworkStatusHelper";
    /**
     * Static, so it holds the last Activity passed to setContext until it is replaced.
     */
    private static Context mContext;

    public static void setContext(Activity cx) {
        mContext = cx;
    }
    private static String mCallback = "";
    private static String mCallbackKey = "";

    public static void onResume() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mRecv, intentFilter);
    }

    public static void onPause() {
        // Must follow a matching onResume, since Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        mContext.unregisterReceiver(mRecv);
    }

    public static void register(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // A missing key stores "", which turns callbacks off until a later register supplies
            // both names.
            mCallback = jsonObject.optString("callback");
            mCallbackKey = jsonObject.optString("cbkey");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static BroadcastReceiver mRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkType networkType = NetworkUtil.getNetworkType(context);
                Log.d(TAG, "onReceive: " + networkType.toString());
                if (!TextUtils.isEmpty(mCallback) && !TextUtils.isEmpty(mCallbackKey)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", networkType.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    Utils.runJsCodeWithCallback(mCallback, mCallbackKey, jsonObject.toString());
                }
            }
        }
    };

    public static String getStatus() {
        return NetworkUtil.getNetworkType(mContext).toString();
    }
}
