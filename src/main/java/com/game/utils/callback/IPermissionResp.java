/*
 * Permission callbacks with empty defaults, so subclasses override only the outcomes they need.
 */
package com.game.utils.callback;

public abstract class IPermissionResp {
    public void onPermissionsGranted() {

    }
    public void onPermissionsDenied(String[] permissions) {

    }
    public void onPermissionsRationaleDenied(String[] permissions) {

    }
}
