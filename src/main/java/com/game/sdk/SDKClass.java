/*
 * Base class for SDK integrations that SDKWrapper drives. init stores the context and creates a
 * Handler on its main looper, and showToast relies on both. The lifecycle and FCM hooks do nothing
 * unless a subclass overrides them. A subclass exposes API calls as public methods that take a
 * single JSONObject, and SDKWrapper finds these by name through reflection. setAttr and getAttr
 * hold string settings, keyed by the ATTR_ constants, that the wrapper pushes to every SDK.
 */
package com.game.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public abstract class SDKClass {

    public static final String ATTR_CHANNEL_ID = "channel_id";
    public static final String ATTR_FCM_SENDER_ID = "fcm_sender_id";

    /**
     * Null until init. getActivity and getApplication cast it to Activity, so init must receive an
     * Activity or those calls throw ClassCastException.
     */
    private Context mainActive = null;
    protected Handler mHandler = null;
    protected HashMap<String, String> mAttr = new HashMap<>();

    public Context getContext() {
        return this.mainActive;
    }

    public Activity getActivity() {
        return (Activity)this.mainActive;
    }

    public Application getApplication() {
        return ((Activity)this.mainActive).getApplication();
    }

    public Context getApplicationContext() {
        return this.getApplication().getApplicationContext();
    }

    public void setAttr(String name, String value) {
        mAttr.put(name, value);
    }

    public String getAttr(String name, String def) {
        // containsKey is checked, so a name stored with a null value returns null rather than def.
        if (mAttr.containsKey(name)) {
            return mAttr.get(name);
        }
        return def;
    }

    protected void showToast(final String msg, final int dur) {
        // Before init, mHandler is null and the toast is silently dropped. Posting to the main
        // looper lets callers on any thread use it.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mainActive, msg, dur).show();
                }
            });
        }
    }

    //
    // Method override by sub sdk class
    //

    public void init(Context context) {
        // A subclass that overrides init must call this, or getContext stays null and showToast
        // does nothing.
        mainActive = context;
        mHandler = new Handler(mainActive.getMainLooper());
    }

    public void setGLSurfaceView(GLSurfaceView view) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onNewIntent(Intent intent) {}

    public void onRestart() {}

    public void onStop() {}

    public void onBackPressed() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onStart() {}

    public void onFcmNewToken(String token) {}

    public void onFcmMessage(Map<String, String> data) {}
}
