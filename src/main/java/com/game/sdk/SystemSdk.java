package com.game.sdk;

import android.Manifest;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.game.utils.Constants;
import com.game.utils.PermissionRequest;
import com.game.utils.SystemShare;
import com.game.utils.Utils;
import com.game.utils.callback.IPermissionResp;

import org.json.JSONObject;

/**
 * The system's own services: the share sheet and the notification permission.
 */
public class SystemSdk extends SDKClass {
    /**
     * Request code passed with every share. All activity results are handed to mShare along with
     * their codes.
     */
    private static final int REQ_SHARE = Constants.getUniqueReqCode();

    /**
     * Holds share state across the round trip to the chosen app, so it must be the same instance
     * that later sees onActivityResult.
     */
    private SystemShare mShare = new SystemShare();

    /**
     * Shares through the chooser, or straight to the package named under "pkg".
     */
    public void share(JSONObject params) {
        // Without "pkg" the empty string is passed, which the description above ties to the
        // chooser path.
        mShare.detect(getActivity(), params, params.optString("pkg", ""), REQ_SHARE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on unfiltered; telling share results apart by REQ_SHARE is left
        // to mShare.
        mShare.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for the notification permission where Android asks for it (API 33 and up), then answers
     * the callback with whether notifications may be shown.
     */
    public void registerForRemoteNotification(JSONObject params) {
        final String callback = params.optString("callback");
        final String cbkey = params.optString("cbkey");
        // Below API 33 notifications need no runtime permission, so the current setting is
        // reported at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            answerNotificationsEnabled(callback, cbkey);
            return;
        }
        // Grant and denial both report the same way, so the game gets exactly one answer per
        // request either way.
        PermissionRequest.requestPermission(new String[]{Manifest.permission.POST_NOTIFICATIONS}, new IPermissionResp() {
            @Override
            public void onPermissionsGranted() {
                answerNotificationsEnabled(callback, cbkey);
            }

            @Override
            public void onPermissionsDenied(String[] permissions) {
                answerNotificationsEnabled(callback, cbkey);
            }
        });
    }

    /**
     * Reports the system's notification switch rather than the permission outcome, since the two
     * can differ, for example when the user turned notifications off in settings.
     */
    private void answerNotificationsEnabled(String callback, String cbkey) {
        boolean enabled = NotificationManagerCompat.from(getActivity()).areNotificationsEnabled();
        // The game receives the text "true" or "false".
        Utils.runJsCodeWithCallback(callback, cbkey, String.valueOf(enabled));
    }
}
