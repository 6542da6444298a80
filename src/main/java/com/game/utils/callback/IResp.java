/*
 * Single-method callback that receives its response data as a Bundle.
 */
package com.game.utils.callback;

import android.os.Bundle;

public interface IResp {
    void onResponse(Bundle data);
}
